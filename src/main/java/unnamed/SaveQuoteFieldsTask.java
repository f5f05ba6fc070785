/*
 * Saves a market list item's fields by adding its title, workspace id and items as an entry in a
 * MarketListStore opened with the task argument. The taskId is passed on as the change flags.
 */
package unnamed;

import android.app.Activity;

public class SaveQuoteFieldsTask extends ItemActionTask<MarketListItem> {

	public SaveQuoteFieldsTask(Activity activity, MarketListItem item, int taskId, Runnable onComplete, String argument) {
		super(activity, item, taskId, onComplete, argument);
	}

	@Override
	protected void performAction(MarketListItem item, Activity activity, String argument) {
		MarketListStore store = new MarketListStore(activity, argument);
		ItemList<ItemDescriptor> items = item.getItems();
		store.addEntry(item.getTitle(), item.getWorkspaceId(), items);
	}

	@Override
	public String getTaskName() {
		return "Exception while saving the list browser market fields.";
	}

}
