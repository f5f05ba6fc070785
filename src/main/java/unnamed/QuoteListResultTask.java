/*
 * Saves a quote list's parent workspace with that list left out of the sent data. It then reports
 * through handleResult with the item and the server's error flag.
 */
package unnamed;

import android.app.Activity;

public abstract class QuoteListResultTask extends WorkspaceSaveTask {

    private final QuoteListItem item;

    public QuoteListResultTask(Activity act, String user, QuoteListItem item) {
        super(act, 0, user, item.getQuoteList().getParent(), null);

        this.item = item;
    }

    @Override
    public void onFinished(Exception result, Object value) {
        onResult(result, (Void) value);
    }

    @Override
    protected final void onResult(Exception result, Void value) {
        // hasError is still null when no reply parsed, so subclasses must handle three states.
        handleResult(result, this.item, hasError);
    }

    @Override
    protected boolean shouldInclude(OnlineWorkspaceQuoteList quoteList) {
        // Lists are matched by getName(), so every list sharing the item's name is dropped. A null
        // name on the item throws NullPointerException.
        return !this.item.getQuoteList().getName().equals(quoteList.getName());
    }



    protected abstract void handleResult(Exception e, QuoteListItem item, Boolean hasError);

    @Override
    public final void onPrepare() {}
}
