/*
 * Save task for an item that is built with change flags 0 and no completion callback. It hands the
 * outcome, together with the item and title captured at construction, to a subclass through
 * handleResult.
 */
package unnamed;

import android.app.Activity;

public abstract class ItemResultTask<ItemType extends ListItemConfig> extends WorkspaceSaveTask {

    private final ItemType item;
    private final String title;

    public ItemResultTask(Activity act, String user, ItemType item, OnlineWorkspace ws, String title) {
        // A null onDone means sendRequest raises no change flags and no callback runs.
        super(act, 0, user, ws, null);

        this.item = item;
        this.title = title;
    }

    @Override
    public void onFinished(Exception result, Object value) {
        onResult(result, (Void) value);
    }

    @Override
    protected final void onResult(Exception result, Void value) {
        // Replaces the base onResult, so the base's super.onFinished call and its error toast are
        // skipped.
        handleResult(result, this.item, this.title);
    }

    protected abstract void handleResult(Exception e, ItemType item, String title);

    @Override
    public final void onPrepare() {}
}
