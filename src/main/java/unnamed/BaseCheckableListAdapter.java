package unnamed;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.veldefen.ui.views.CheckableItem;

import java.util.List;

/**
 * Base of the adapters over CheckableItems. The list they serve keeps the checked state of the
 * rows; subclasses build the rows.
 */
public abstract class BaseCheckableListAdapter extends BaseAdapter {

	protected final Context context;
	protected final List<CheckableItem> items;
	protected final ListView listView;
	/**
	 * The item of the row bound last.
	 */
	protected CheckableItem currentItem;

	public BaseCheckableListAdapter(Context context, List<CheckableItem> items, ListView listView) {
		this.context = context;
		this.items = items;
		this.listView = listView;
	}

	public List<CheckableItem> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
