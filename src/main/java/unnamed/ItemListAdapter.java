/*
 * List adapter that draws NewsProviderItem rows and filters them by name. getView draws the
 * visible list, items. allItems is created from items on the first filter run and is the full set
 * that every later filter pass copies from. Once allItems exists, replaceItem, insertItem and
 * removeItem keep both lists in step, guarding allItems with lock because filtering runs on a
 * worker thread. updateListHeight sizes an optional footer, and requestAnimation marks an item so
 * its next getView plays the animation once.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;


public class ItemListAdapter extends BaseAdapter implements View.OnClickListener, Filterable {
	final private static ViewGroup.LayoutParams matchWrapParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	public ListView listView;
	public boolean filtering, sticky;
	public TextView footer;
	Animation animation;
	int iconRes;
	private List<NewsProviderItem> items = new ArrayList<NewsProviderItem>();
	private ArrayList<NewsProviderItem> allItems;
	private LayoutInflater inflater;
	private int presence;
	private Object lock = new Object();
	private Filter filter;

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
		return 0;
	}

	/**
	 * Swaps the item at a visible position. Once allItems exists, the same old object is found
	 * there by indexOf and replaced, so it must be present or set receives index -1 and throws.
	 */
	public void replaceItem(int position, NewsProviderItem newItem) {
		if (allItems != null) {
			synchronized (lock) {
				NewsProviderItem oldItem = items.get(position);
				int p = allItems.indexOf(oldItem);
				allItems.set(p, newItem);
				notifyDataSetChanged();
			}
		}
		items.set(position, newItem);
	}

	public void insertItem(int position, NewsProviderItem item) {
		if (allItems != null) {
			synchronized (lock) {
				// Appended at the end of the full list rather than at position, so after the
				// filter is cleared the item shows last.
				allItems.add(item);
				notifyDataSetChanged();
			}
		}
		items.add(position, item);
		updateListHeight();
	}

	public void removeItem(NewsProviderItem item) {
		if (allItems != null) {
			synchronized (lock) {
				allItems.remove(item);
				notifyDataSetChanged();
			}
		}
		items.remove(item);
		updateListHeight();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (listView == null)
			listView = (ListView) parent;

		if (convertView == null)
			convertView = inflater.inflate(R.layout.itemContainer, null);

		LinearLayout superPanel = (LinearLayout) convertView;
		NewsProviderItem item = items.get(position);
		// Type 0 items draw as an empty spacer 58 dp tall, e.g. 116 px at density 2. Removing all
		// child views means a recycled spacer row has no panel, which the other branch rebuilds.
		if (item.type == 0) {
			superPanel.removeAllViews();
			superPanel.setMinimumHeight((int) (58 * BaseApplication.density));
		} else {
			View panel = superPanel.findViewById(R.id.panel);
			// A recycled row that was a spacer has no panel, so one is inflated, coloured and
			// added again.
			if (panel == null) {
				superPanel.removeAllViews();
				panel = inflater.inflate(R.layout.itemPanel, null);
				panel.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
				superPanel.addView(panel, matchWrapParams);
			}

			ImageView presenceView = (ImageView) panel.findViewById(R.id.presenceIcon);
			if (presence == -1)
				presenceView.setImageResource(android.R.drawable.presence_invisible);
			else if (presence == 1)
				presenceView.setImageResource(android.R.drawable.presence_online);

			TextView txt = (TextView) panel.findViewById(R.id.itemName);
			if (item.highlighted)
				txt.setTextColor(AppNavigator.getQuoteCache().fillColor());
			else
				txt.setTextColor(AppNavigator.getQuoteCache().padding());
			txt.setText(item.name);

			if (BaseApplication.regularTypeface != null)
				txt.setTypeface(BaseApplication.regularTypeface);

			if (item.iso != null) {
				// The iso code is looked up as a drawable name in the app package. A result of 0
				// means no such drawable, and the icon is then cleared so a recycled row does not
				// keep an old one.
				iconRes = BaseApplication.resources.getIdentifier(item.iso, "drawable", AppNavigator.appContext.getPackageName());
				txt.setCompoundDrawablePadding((int) (5 * BaseApplication.density));
				if (iconRes != 0)
					txt.setCompoundDrawablesWithIntrinsicBounds(BaseApplication.resources.getDrawable(iconRes), null, null, null);
				else
					txt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else
				txt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			// Clears the spacer minimum height a recycled row may still carry.
			superPanel.setMinimumHeight(0);
		}
		superPanel.requestLayout();

		// The animation plays once: the flag is cleared so scrolling back to the row does not
		// replay it.
		if (item.animate) {
			convertView.startAnimation(animation);
			item.animate = false;
		}

		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Shows the 45 dp footer when more than one item lies beyond the child views on screen: 10
	 * items and 8 children give 2, so it shows. Otherwise the footer collapses to 0, unless a
	 * filter is active, in which case its height is left as it was.
	 */
	public void updateListHeight() {
		if (footer == null || listView == null)
			return;

		int count = listView.getChildCount();
		int nItems = getCount();
		ViewGroup.LayoutParams par = footer.getLayoutParams();
		if (nItems - count > 1)
			par.height = (int) (45 * BaseApplication.density);
		else if (!filtering)
			par.height = 0;
		footer.requestLayout();
	}

	public List<NewsProviderItem> getItems() {
		return items;
	}

	@Override
	public Filter getFilter() {
		if (filter != null)
			return filter;

		filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread and replaces items with the new list, so references from
				// getItems taken earlier no longer track the adapter.
				items = (List<NewsProviderItem>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				// The first filter run snapshots the current items as the full set.
				if (allItems == null) {
					synchronized (lock) {
						allItems = new ArrayList<NewsProviderItem>(items);
					}
				}

				// A null or empty constraint returns a copy of the full set and ends filtering
				// mode.
				if (constraint == null || constraint.length() == 0) {
					synchronized (lock) {
						ArrayList<NewsProviderItem> list = new ArrayList<NewsProviderItem>(allItems);
						result.values = list;
						result.count = list.size();
						filtering = false;
					}
				} else {
					filtering = true;
					String filterString = constraint.toString().toLowerCase();

					ArrayList<NewsProviderItem> values;
					synchronized (lock) {
						values = new ArrayList<NewsProviderItem>(allItems);
					}
					int count = values.size();

					ArrayList<NewsProviderItem> newValues = new ArrayList<NewsProviderItem>(count);
					ArrayList<NewsProviderItem> others = new ArrayList<NewsProviderItem>(count);

					// prefix matches first, then the remaining items that contain the text
					NewsProviderItem value;
					for (int i = 0; i < count; i++) {
						value = values.get(i);
						if (value.name.toString().toLowerCase().startsWith(filterString))
							newValues.add(value);
						else
							others.add(value);
					}
					// For "ba", the names Bank, Alba and Cab give Bank then Alba, and Cab is
					// dropped. Each group keeps the order of the full list.
					count = others.size();
					for (int i = 0; i < count; i++) {
						value = others.get(i);
						if (value.name.toString().toLowerCase().contains(filterString))
							newValues.add(value);
					}
					result.values = newValues;
					result.count = newValues.size();
				}
				return result;
			}
		};
		return filter;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Only sets the flag; the animation starts when getView next draws this item.
	 */
	public void requestAnimation(NewsProviderItem item) {
		item.animate = true;
	}
}
