/*
 * Fetches display names for quotes that lack one. requestQuotes sends one query per quote and
 * records the quote under the request id, then closes the requester. Each reply is posted to the
 * main looper as message 1. There, field 16000, when it is not blank or "N/A", becomes the quote's
 * name and the adapter redraws that row.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.List;

public class QuoteUpdateHandler implements SymbolTableListener {
	private final QuoteListAdapter adapter;
	private final ServerFactory quoteRequester;
	/**
	 * Maps each request id to the quote it was sent for; applyQuote looks the reply up by its id.
	 */
	private final SparseArray<QuoteView> pendingQuotes;
    private final Handler uiHandler;

    public QuoteUpdateHandler(final QuoteListAdapter adapter, final ServerFactory quoteRequester) {
		this.adapter = adapter;
		this.quoteRequester = quoteRequester;
		this.pendingQuotes = new SparseArray<>();
        this.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
					SymbolTable symbolTable = (SymbolTable) msg.obj;
                    applyQuote(symbolTable);
                } else {
                    super.handleMessage(msg);
                }
            }
        };
	}

	public void requestQuotes(List<QuoteView> quotes) {
		for (int i = 0; i < quotes.size(); i++){
			QuoteView quote = quotes.get(i);
			Packet request = quoteRequester.queryItem(quote.getQuote().getSymbolKey(), this);
			pendingQuotes.put(request.getId(), quote);
			quoteRequester.applyConfig(request);
		}
		// Called once after all queries have been queued.
		quoteRequester.close();
	}

    @Override
    public final void handleEvent(int eventType, byte rateInfo) {}

	@Override
	public final void handle(SymbolTable update) {
		// Moves the reply onto the main thread before any quote or row is touched.
		uiHandler.obtainMessage(1, update).sendToTarget();
	}

	private void applyQuote(SymbolTable update){
		String name = update.getName((short) 16000);
		// Blank or "N/A" names leave the quote and its row unchanged.
		if (!StringUtils.isBlank(name) && !name.equalsIgnoreCase("N/A")) {
			QuoteView quoteView = pendingQuotes.get(update.getId());
			quoteView.getQuote().setName(name);
			adapter.updateRowText(quoteView);
		}
	}
}
