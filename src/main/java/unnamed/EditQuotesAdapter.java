/*
 * Backs a list of quote rows that can be narrowed by typing a name. The rows on screen live in
 * items. The first filter run copies them into unfilteredItems. From then on setItem, insertItem
 * and removeItem edit both lists, so the edits survive clearing the filter. getView draws each
 * row, shows a fixed-height blank row for id 0, and plays the highlight animation once for rows
 * flagged by markChanged. updateFooter sizes the footer from how many rows lie beyond the list's
 * child views, using the list view captured on the first getView call.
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

/**
 * Adapter listing quote rows, filterable by the row names.
 */
public class EditQuotesAdapter extends BaseAdapter implements View.OnClickListener, Filterable {

	public boolean hasMore;

	/**
	 * Shared layout params for inflated row content: full row width, height wrapped to the
	 * content.
	 */
	private static final ViewGroup.LayoutParams MATCH_WRAP_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * Rows currently shown; after a filter run this is the list the filter published, not the full
	 * set.
	 */
	private List<QuoteRow> items = new ArrayList<QuoteRow>();
	/**
	 * Full row set, null until the filter first runs; once set, every edit goes to both lists so
	 * the next filter run starts from current data.
	 */
	private ArrayList<QuoteRow> unfilteredItems;
	private Filter filter;
	/**
	 * Guards unfilteredItems, which the filter reads on its worker thread while the edit methods
	 * change it.
	 */
	private final Object lock = new Object();
	private LayoutInflater inflater;

	public ListView listView;
	public TextView footer;
	/**
	 * True while a non-empty filter constraint is applied; it stops updateFooter from collapsing
	 * the footer.
	 */
	public boolean filtering;

	Animation animation;
	/**
	 * -1 shows the invisible presence icon and 1 the online icon; any other value leaves the
	 * recycled image unchanged.
	 */
	private int visibilityState;

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * position indexes items, not the full list; with a filter active the old row is located in
	 * the full list by equals and replaced there too.
	 */
	public void setItem(int position, QuoteRow item) {
		if (unfilteredItems != null) {
			synchronized (lock) {
				QuoteRow oldItem = items.get(position);
				int index = unfilteredItems.indexOf(oldItem);
				unfilteredItems.set(index, item);
				this.notifyDataSetChanged();
			}
		}
		items.set(position, item);
	}

	/**
	 * The row goes in at position among the shown rows but is appended at the end of the full
	 * list.
	 */
	public void insertItem(int position, QuoteRow item) {
		if (unfilteredItems != null) {
			synchronized (lock) {
				unfilteredItems.add(item);
				this.notifyDataSetChanged();
			}
		}
		items.add(position, item);
		updateFooter();
	}

	/**
	 * Removes the first equal row from both lists, then resizes the footer.
	 */
	public void removeItem(QuoteRow item) {
		if (unfilteredItems != null) {
			synchronized (lock) {
				unfilteredItems.remove(item);
				this.notifyDataSetChanged();
			}
		}
		items.remove(item);
		updateFooter();
	}

	/**
	 * Every row reports id 0, so callers cannot tell rows apart by id.
	 */
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The first parent passed in is kept as the list; it is cast to ListView, and updateFooter
		// needs it.
		if (listView == null) {
			listView = (ListView) parent;
		}

		View rowView = convertView;

		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.quoteRowContainer, null);
		}

		LinearLayout layout = (LinearLayout) rowView;
		QuoteRow item = items.get(position);

		// A row with id 0 is drawn as an empty spacer 58 dp tall; its content is removed, so a
		// real row later bound to this container inflates fresh content.
		if (item.getId() == 0) {
			layout.removeAllViews();
			layout.setMinimumHeight((int) (58 * BaseApplication.density));
		} else {
			// A recycled container that already holds content is reused; only a new or emptied
			// container gets content inflated.
			View viewToRecycle = layout.findViewById(R.id.quoteRowView);

			if (viewToRecycle == null) {
				layout.removeAllViews();
				viewToRecycle = inflater.inflate(R.layout.quoteRowContent, null);
				viewToRecycle.setBackgroundColor(AppNavigator.getQuoteCache().grid());
				layout.addView(viewToRecycle, MATCH_WRAP_PARAMS);
			}

			// Status image
			ImageView serverUp = (ImageView) viewToRecycle.findViewById(R.id.statusIcon);
			if (visibilityState == -1) {
				serverUp.setImageResource(android.R.drawable.presence_invisible);
			} else if (visibilityState == 1) {
				serverUp.setImageResource(android.R.drawable.presence_online);
			}

			TextView textView = (TextView) viewToRecycle.findViewById(R.id.quoteRowName);
			textView.setTextColor(AppNavigator.getQuoteCache().padding());
			textView.setText(item.getName());

			if (BaseApplication.regularTypeface != null) {
				textView.setTypeface(BaseApplication.regularTypeface);
			}

			// Clears a spacer's minimum height left over from earlier reuse of this container.
			layout.setMinimumHeight(0);
		}

		layout.requestLayout();

		// The flag is cleared after starting the animation, so later rebinds of the same row do
		// not replay it.
		if (item.isHighlighted()) {
			rowView.startAnimation(animation);
			item.setHighlighted(false);
		}

		return rowView;
	}

	/**
	 * Gives the footer 45 dp when the list has at least two more rows than child views, e.g. 20
	 * rows against 12 children gives 8 > 1. Otherwise the footer collapses to 0, except while
	 * filtering, when its earlier height is kept.
	 */
	public void updateFooter() {
		if (footer == null || listView == null) {
			return;
		}

		int size = listView.getChildCount();
		int size2 = getCount();

		ViewGroup.LayoutParams params = footer.getLayoutParams();
		if (size2 - size > 1) {
			params.height = (int) (45 * BaseApplication.density);
		} else if (!filtering) {
			params.height = 0;
		}
		footer.requestLayout();
	}

	public List<QuoteRow> getItems() {
		return items;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Filter getFilter() {

		// Built once on first call; later calls return the same filter.
		if (filter != null) {
			return filter;
		}
		Filter quoteFilter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The published list becomes the shown list, and later edits change that list
				// object.
				items = (List<QuoteRow>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// Backup possible filtered items
				if (unfilteredItems == null) {
					synchronized (lock) {
						unfilteredItems = new ArrayList<QuoteRow>(items);
					}
				}

				// A null or empty constraint yields a copy of the full list and clears the
				// filtering flag.
				if (constraint == null || constraint.length() == 0) {
					synchronized (lock) {
						ArrayList<QuoteRow> list = new ArrayList<QuoteRow>(unfilteredItems);
						results.values = list;
						results.count = list.size();
						filtering = false;
					}
				} else {
					filtering = true;
					// Both the constraint and each name are lowercased, so matching ignores case.
					String prefixString = constraint.toString().toLowerCase();

					final ArrayList<QuoteRow> values;
					synchronized (lock) {
						values = new ArrayList<QuoteRow>(unfilteredItems);
					}
					final int count = values.size();

					// Prefix matches come first in list order, then other names containing the
					// text; for "ba", "Bank" lands before "Abacus", and "Cold" is dropped.
					final ArrayList<QuoteRow> newValues = new ArrayList<QuoteRow>(count);
					final ArrayList<QuoteRow> modifiedValues = new ArrayList<QuoteRow>(count);

					for (int i = 0; i < count; i++) {
						final QuoteRow value = values.get(i);
						final String valueText = value.getName().toString().toLowerCase();

						// First match against the whole, non-splitted value
						if (valueText.startsWith(prefixString)) {
							newValues.add(value);
						} else {
							modifiedValues.add(value);
						}
					}

					// Then add the remaining values that contain the text elsewhere
					final int modifiedCount = modifiedValues.size();
					for (int i = 0; i < modifiedCount; i++) {

						final QuoteRow value = modifiedValues.get(i);
						final String valueText = value.getName().toString().toLowerCase();

						if (valueText.contains(prefixString)) {
							newValues.add(value);
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}

				return results;
			}
		};

		filter = quoteFilter;
		return quoteFilter;
	}

	/**
	 * Only sets the flag; the animation runs the next time getView binds this row.
	 */
	public void markChanged(QuoteRow row) {
		row.setHighlighted(true);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	public void onClick(View v) {

	}

}
