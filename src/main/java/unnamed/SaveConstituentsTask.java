/*
 * Saves a constituents list's quote table under its list code and workspace id in a
 * UserConstituentStore opened for the given filter.
 */
package unnamed;

import android.app.Activity;

public class SaveConstituentsTask extends ItemActionTask<ConstituentsList> {

    public SaveConstituentsTask (Activity context, ConstituentsList list, int dialogId, Runnable listener, String instrumentName) {
        super (context, list, dialogId, listener, instrumentName);
    }

    /**
     * A new store is opened for each run, using filter as the instrument name.
     */
    @Override
    protected void performAction(ConstituentsList item, Activity context, String filter) {
        UserConstituentStore store = new UserConstituentStore(context, filter);
        ItemList<ItemDescriptor> codes = item.getBasicWorkspace().getQuotesTable();
        store.addEntry(item.getListCode(), item.getWorkspaceId(), codes);
    }

    @Override
    public String getTaskName() {
        return "Exception while saving the instrument constituent fields.";
    }
}
