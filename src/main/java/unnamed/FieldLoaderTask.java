/*
 * Loads the list of fields to offer for a workspace as a background task and shows a progress view
 * while it runs. runLoad asks the subscriber to start on a main-thread handler and then waits on
 * the gate. The handler opens the gate when message 0 (a quote) or message 2 arrives. Message 0
 * resolves fields from the quote's codes plus the instruments, and message 2 uses the instruments
 * alone. onFinished hides the progress view and passes the result to the subclass's onFieldsReady.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class FieldLoaderTask extends AbstractAsyncTask
{
	private final ItemLookup fieldProvider;
	private final CodeMap symbolResolver;
	private final WorkspaceBase callback;
	private final View progressView;
	private final Iterable<ItemDescriptor> instruments;
	/**
	 * Starts closed. Once it is open, handleResult skips resolving, but message 2 still replaces
	 * fields with the instruments.
	 */
	private final Gate busyFlag;
	private final QuoteMonitor subscriber;
	/**
	 * Written by the main-thread handler and read in hideProgressAndShowError; it is still null if
	 * runLoad returned without waiting.
	 */
	private List<ItemDescriptor> fields;
	private final Handler mainThreadHandler;

	@Override
	public Object doInBackground(RunState state) throws Exception {
		return runLoad(state);
	}

	@Override
	public void onFinished(Exception exception, Object result) {
		hideProgressAndShowError(exception, (Void) result);
	}

	public FieldLoaderTask(QuoteMonitor subscriber, ItemLookup provider, CodeMap resolver, WorkspaceBase quote, View progress, Iterable<ItemDescriptor> instruments)
	{
		this.fieldProvider = provider;
		this.symbolResolver = resolver;
		this.callback = quote;
		this.progressView = progress;
		this.subscriber = subscriber;
		this.instruments = instruments;
		this.busyFlag = new Gate(false);
		// Bound to the main looper, so handleResult and collectInstruments run on the main thread,
		// not on the thread waiting in runLoad.
		this.mainThreadHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 0)
				{
					QuoteView quote = (QuoteView) msg.obj;
					FieldLoaderTask.this.handleResult(quote);
				}
				else if (msg.what == 2)
				{
					FieldLoaderTask.this.collectInstruments();
					FieldLoaderTask.this.busyFlag.open();
				}
				else
				{
					super.handleMessage(msg);
				}
			}
		};
	}

	@Override
	public final void onPrepare() {
		this.progressView.setVisibility(View.VISIBLE);
	}

	protected final void hideProgressAndShowError(Exception exception, Void result) {
		this.progressView.setVisibility(View.GONE);
		onFieldsReady(exception, callback, fields, instruments);
	}

	protected final Void runLoad(RunState state) throws Exception {
		// Waits only when the workspace has visible entries and startFirstAvailable returns
		// non-null; otherwise it returns at once.
		if ((this.callback.getChanges().getVisibleMap().size() > 0) && (this.subscriber.startFirstAvailable(this.mainThreadHandler, this.callback) != null)) {
			this.busyFlag.await();
		}
		return null;
	}

	private void collectInstruments() {
		this.fields = new ArrayList<>();
		for (ItemDescriptor item : this.instruments) {
			this.fields.add(item);
		}
	}

	private void handleResult(QuoteView quote)
	{
		if (!this.busyFlag.isOpen())
		{
			Set<Integer> ids = new HashSet<Integer>(1);
			ids.add(Integer.valueOf(quote.getQuoteId()));
			subscriber.stopIds(this.mainThreadHandler, ids);
			fields = resolveFields(
					quote.getNameSource().getCodes(),
					this.symbolResolver,
					this.fieldProvider,
					this.instruments);
		}

		this.busyFlag.open();
	}

	/**
	 * Maps each code through mapper and keeps the first occurrence of each mapped code. It adds
	 * the item found for that code, skipping codes with no item, then appends each ignore item
	 * whose id is not yet present. Example: codes {5, 5, 7}, identity mapper, an item only for 5,
	 * and ignore ids {7, 7} give [item 5, item 7].
	 */
	public static List<ItemDescriptor> resolveFields(short[] codes, CodeMap mapper, ItemLookup fields, Iterable<ItemDescriptor> ignore)
	{
		List<ItemDescriptor> res = new ArrayList<>();
		Set<Short> existing = new HashSet<>(codes.length);

		for (int i = 0; i < codes.length; i++)
		{
			short code = mapper.toCode(codes[i]);
			if (existing.add(code))
			{
				ItemDescriptor item = fields.getItem(code);
				if (item != null)
				{
					res.add(item);
				}
			}
		}

		for (ItemDescriptor item : ignore)
		{
			boolean exists = false;
			for (int i = 0; (i < res.size()) && !exists; i++)
			{
				exists = res.get(i).getId() == item.getId();
			}
			if (!exists)
			{
				res.add(item);
			}
		}

		return res;
	}

	@Override
	public final String getTaskName() {
		return "Exception while downloading the available fields.";
	}

	protected abstract void onFieldsReady(Exception exception, WorkspaceBase quoteInfo, List<ItemDescriptor> fields, Iterable<ItemDescriptor> ignore);
}
