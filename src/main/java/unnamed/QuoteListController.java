/*
 * Adapts an ordered list of QuoteView items, keyed by quote type id, to a quote list view. Each
 * row pairs a name column with a QuoteRowView built by the subclass's createRow. In normal mode
 * that row view sits inside each list row; in compact mode it is a child of the host's separate
 * table layout, kept index-aligned with the list's visible children. Live updates find a row by
 * adapter position minus the first visible position, and skip it unless it is on screen and still
 * bound to the same QuoteSymbol object. Refresh, load and visible-id work is deferred by posting
 * runnables to the list view, and loading goes through the QuoteMonitor with the given handler.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.QuotesListView;
import com.veldefen.ui.quotelist.QuotesTableLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class QuoteListController extends BaseAdapter {
	/**
	 * Keys items by the quote's type id, so getPositionOf lookups and the id sets sent to the
	 * monitor all work in type ids.
	 */
	private static final KeyExtractor<QuoteView, Integer> keyExtractor = new KeyExtractor<QuoteView, Integer>() {
		public Integer extractKey(QuoteView input) {
			return input.getQuote().getTypeId();
		}
	};
	protected final float dividerWidth;

	public Object getItem(int position) {
		return getQuote(position);
	}

	public static class ViewHolder {
		TextView nameText;
		TextView detailText;
		QuoteRowView quoteRow;
		ImageView iconView;
		TextView extraText;

		private ViewHolder() {
		}
	}

	private final Handler handler;
	private Context context;
	private final LayoutInflater inflater;
	private final int layoutResId;
	private final boolean hasSecondaryText;
	protected final int rowHeight;

	private final QuoteListHost host;
	private final QuoteMonitor quoteLoader;

	private final int column2Width;

	protected final int column1Width;

	protected ItemFilter filter;

	/**
	 * -1 means no row is selected.
	 */
	private int selectedPosition;

	private final Runnable updateVisibleTask;
	private final Runnable loadDataTask;
	private final Runnable visibleIdsTask;

	protected IndexedKeyedList<QuoteView, Integer> items;

	/**
	 * Consulted only for FX workspaces in applyQuoteUpdate.
	 */
	boolean allowPriceUpdate;

	/**
	 * The host's list view must already exist, because the context, the parent for inflation and
	 * the measurement all come from it. A throwaway row is inflated without being attached and
	 * measured unconstrained to record rowHeight.
	 */
	protected QuoteListController(Handler handler, int viewId, boolean isUpdatable, QuoteListHost host,
			QuoteMonitor quoteLoader, ItemFilter filter) {
		super();
		this.handler = handler;
		this.quoteLoader = quoteLoader;
		this.host = host;
		this.filter = filter;
		context = host.getListView().getContext();
		selectedPosition = -1;
		inflater = LayoutInflater.from(context);
		layoutResId = viewId;
		hasSecondaryText = isUpdatable;
		View temp = inflater.inflate(viewId, host.getListView(), false);
		int mode = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
		temp.measure(mode, mode);
		rowHeight = temp.getMeasuredHeight();
		items = new IndexedKeyedList<QuoteView, Integer>(keyExtractor);

		updateVisibleTask = new Runnable() {
			public void run() {
				refreshRows(0, false);
			}
		};
		loadDataTask = new Runnable() {
			public void run() {
				loadData();
			}
		};
		visibleIdsTask = new Runnable() {
			public void run() {
				reportVisibleIds();
			}
		};
		Resources res = context.getResources();
		column1Width = res.getDimensionPixelSize(R.dimen.column1Width);
		column2Width = res.getDimensionPixelSize(R.dimen.column2Width);
		dividerWidth = res.getDimension(R.dimen.dividerWidth);
		AlertListView.styleSelector(getListView());
	}

	public final int getCount() {
		return items.size();
	}

	public final QuoteView getQuote(int position) {
		return items.get(position);
	}

	/**
	 * Uses the quote id, not the position, as the row id.
	 */
	public final long getItemId(int position) {
		return items.get(position).getQuoteId();
	}

	/**
	 * Theme colors and typefaces are applied only when a row is first inflated. Recycled rows keep
	 * them and get only new text, visibility and background.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		QuoteView quote = items.get(position);
		QuoteSymbol qt = quote.getQuote();
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);

			holder = new ViewHolder();
			ColorStyle cs = host.getThemeSettings();
			if (hasSecondaryText) {
				holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
				holder.detailText = (TextView) convertView.findViewById(R.id.detailText);
				holder.detailText.setTextColor(cs.margin());

				if (BaseApplication.regularTypeface != null) {
					holder.detailText.setTypeface(BaseApplication.regularTypeface);
				}
			} else {
				holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
			}
			holder.iconView = (ImageView) convertView.findViewById(R.id.iconView);
			Drawable iconDrawable = DrawableUtils.createTintedDrawable(R.drawable.symbolIcon,
					cs.resolveColorA());
			holder.iconView.setImageDrawable(iconDrawable);

			// A radius value of zero counts as unset, and padding is used instead. Likewise, when
			// shadowSpread is zero, extraText falls back to white, or to black for the theme named
			// "White".
			if (cs.radius() != 0) {
				holder.nameText.setTextColor(cs.radius());
			} else {
				holder.nameText.setTextColor(cs.padding());
			}

			if (BaseApplication.regularTypeface != null) {
				holder.nameText.setTypeface(BaseApplication.boldTypeface);
			}
			holder.extraText = (TextView) convertView.findViewById(R.id.extraText);
			if (holder.extraText != null) {
				if (cs.shadowSpread() != 0) {
					holder.extraText.setBackgroundColor(cs.shadowSpread());
				} else {
					if (!cs.getName().equals("White")) {
						holder.extraText.setBackgroundColor(Color.WHITE);
					} else {
						holder.extraText.setBackgroundColor(Color.BLACK);
					}
				}
				holder.extraText.setTypeface(Typeface.DEFAULT_BOLD);
				holder.extraText.setTextColor(cs.padding());

			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// In normal mode a QuoteRowView is created once per inflated row and placed to the right
		// of nameText. A recycled row keeps its old row view until refreshRows rebinds it.
		if (!getTableLayout().isCompact()) {
			if (holder.quoteRow == null) {
				holder.quoteRow = createRow(host, quote);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.RIGHT_OF, R.id.nameText);
				((ViewGroup) convertView).addView(holder.quoteRow, params);
			}
		}
		holder.nameText.setText(this.formatSymbol(qt));
		boolean separator = quote.isSeparator();
		// Separator rows show their name without its first character in extraText, so "-Metals"
		// becomes "Metals", and hide the name and detail.
		if (separator) {
			if (holder.extraText != null) {
				holder.extraText.setText(qt.getName().substring(1));
				holder.extraText.setVisibility(View.VISIBLE);
			}
			holder.nameText.setVisibility(View.INVISIBLE);
			if (holder.detailText != null) {
				holder.detailText.setVisibility(View.INVISIBLE);
			}
			if (holder.iconView != null) {
				holder.iconView.setVisibility(View.GONE);
			}
		} else {
			holder.nameText.setVisibility(View.VISIBLE);
			if (holder.extraText != null) {
				holder.extraText.setVisibility(View.GONE);
			}
			if (holder.detailText != null) {
				holder.detailText.setVisibility(View.VISIBLE);
			}
			if (holder.iconView != null) {
				holder.iconView.setVisibility(View.GONE);
			}
		}

		// Runs for every row, separators included, so icon visibility ends up depending only on
		// whether the host knows the symbol key.
		String key = qt.getSymbolKey();
		int visibility = (host.isKnownSymbol(key)) ? View.VISIBLE : View.GONE;
		holder.iconView.setVisibility(visibility);

		if (hasSecondaryText) {
			bindSecondaryText(holder, quote, true);
		}
		// Striping depends on position, so it must be reapplied on each bind; a recycled view
		// still carries the color of its previous position.
		applyRowBackground(position, convertView);
		return convertView;
	}

	public QuoteListHost getHost() {
		return host;
	}

	private QuoteRowView findRowAt(int position) {
		// Example: adapter position 12 with first visible position 10 maps to child 2.
		int childIndex = position - getListView().getFirstVisiblePosition();
		return getRowViewAt(childIndex);
	}

	/**
	 * In compact mode the row view is the table child at the same index. Otherwise it is held in
	 * the list child's ViewHolder, or is null when no such child exists.
	 */
	private QuoteRowView getRowViewAt(int childIndex) {
		final QuotesListView listView = getListView();
		final QuotesTableLayout table = getTableLayout();
		QuoteRowView rowView;
		if (table.isCompact()) {
			rowView = (QuoteRowView) table.getChildAt(childIndex);
		} else {
			final View child = listView.getChildAt(childIndex);
			rowView = (child != null) ? ((ViewHolder) child.getTag()).quoteRow : null;
		}
		return rowView;
	}

	/**
	 * Does nothing until the table layout reports ready. Child i is matched with item (first
	 * visible + firstIndex + i), and the walk stops at the end of items. A row is rebound when
	 * isIncomplete forces it or when it holds a different QuoteSymbol object, which is a reference
	 * check.
	 */
	public void refreshRows(int firstIndex, boolean isIncomplete) {
		if (!getTableLayout().ready) {
			return;
		}
		int startItem = getListView().getFirstVisiblePosition() + firstIndex;

		for (int childIndex = 0; childIndex < getListView().getChildCount(); childIndex++) {
			int itemIndex = startItem + childIndex;
			if (itemIndex >= items.size()) {
				break;
			}
			QuoteView item = items.get(itemIndex);
			final QuoteRowView rowView;
			if (getTableLayout().isCompact()) {
				rowView = (QuoteRowView) getTableLayout().getChildAt(childIndex);
				// getChildAt returns null from index childCount onward, and the walk goes in
				// order, so the append lands exactly at childIndex and keeps the table aligned.
				// The new row is already bound by createRow.
				if (rowView == null) {
					QuoteRowView newView = createRow(host, item);
					getTableLayout().addView(newView);
					continue;
				}
			} else {
				rowView = ((ViewHolder) getListView().getChildAt(childIndex).getTag()).quoteRow;
				if (rowView == null) {
					continue;
				}
			}
			if ((isIncomplete) || (item.getQuote() != rowView.getQuote().getQuote())) {
				rowView.rebind(getTableLayout(), item);
			}
		}
	}

	public QuotesTableLayout getTableLayout() {
		return host.getTableLayout();
	}

	public WorkspaceBase getQuoteList() {
		return host.getQuoteListModel();
	}

	/**
	 * Posting runs the work later on the list view's thread, and the cancel methods drop a post
	 * that is still pending.
	 */
	public void scheduleRefresh() {
		getListView().post(updateVisibleTask);
	}

	public void cancelRefresh() {
		getListView().removeCallbacks(updateVisibleTask);
	}

	public void scheduleVisibleIds() {
		getListView().post(visibleIdsTask);
	}

	public void scheduleLoad() {
		getListView().post(loadDataTask);
	}

	public void cancelLoad() {
		getListView().removeCallbacks(loadDataTask);
	}

	/**
	 * Sends the ids of every item in the adapter, not only on-screen rows, to the monitor's
	 * stopIds.
	 */
	private void reportVisibleIds() {
		Set<Integer> ids = collectVisibleIds();
		this.quoteLoader.stopIds(handler, ids);
	}

	/**
	 * Hands the subclass's full quote list and the basic workspace to the monitor, together with
	 * the handler.
	 */
	private void loadData() {
		List<QuoteView> unfiltered = getQuotes();
		this.quoteLoader.startAll(handler, getQuoteList().getBasicWorkspace(), unfiltered);
	}

	private Set<Integer> collectVisibleIds() {
		Set<Integer> ids = new HashSet<Integer>(items.size());
		for (int i = 0; i < items.size(); i++) {
			ids.add(items.get(i).getQuote().getTypeId());
		}
		return ids;
	}

	protected abstract List<QuoteView> getQuotes();

	public int getColumn2Width() {
		return column2Width;
	}

	/**
	 * Inserts through the keyed list and notifies the list view so it rebuilds its rows.
	 */
	public void setItem(int index, QuoteView symbol) {
		items.insert(index, symbol);
		this.notifyDataSetChanged();
	}

	/**
	 * Table children are dropped so that compact rows are recreated for the new items. A run of
	 * empty symbols before a real one collapses to the run's last entry, and a trailing run is
	 * dropped: A, e1, e2, B, e3 yields A, e2, B.
	 */
	public void updateFromQuoteList(WorkspaceBase quoteList) {
		getTableLayout().removeAllViews();

		items = new IndexedKeyedList<QuoteView, Integer>(keyExtractor);

		int emptySymbolCount = 0;
		QuoteSymbol lastSymbol = null;
		Iterable<QuoteSymbol> iterable = quoteList.getChanges().getVisibleMap();
		for (QuoteSymbol s : iterable) {

			if (s.isSymbolEmpty()) {
				emptySymbolCount++;
			} else {
				if (emptySymbolCount > 0) {
					items.add(quoteLoader.getOrCreateView(lastSymbol));
				}
				items.add(quoteLoader.getOrCreateView(s));
				emptySymbolCount = 0;
			}
			lastSymbol = s;
		}
		notifyDataSetChanged();
	}

	protected abstract QuoteRowView createRow(QuoteListHost host2, QuoteView quoteView);

	protected final QuotesListView getListView() {
		return host.getListView();
	}

	/**
	 * The selected position takes resolveColorC. Other positions alternate by parity, so position
	 * 4 gets grid and position 3 gets border. A null view, such as an off-screen row, is ignored.
	 */
	private void applyRowBackground(int index, View v) {
		if (v == null) {
			return;
		}
		ColorStyle cs = host.getThemeSettings();
		if (index == selectedPosition) {
			v.setBackgroundColor(cs.resolveColorC());
		} else if (index % 2 == 0) {
			v.setBackgroundColor(cs.grid());
		} else {
			v.setBackgroundColor(cs.border());
		}
	}

	/**
	 * Looks up by type id; callers treat a null result as not listed.
	 */
	public final Integer getPositionOf(QuoteView quote) {
		int typeId = quote.getQuote().getTypeId();
		return items.indexOfKey(typeId);
	}

	/**
	 * Updates only the name text. Returns false when the quote is not listed, is not on screen, or
	 * its row is bound to another QuoteSymbol. Empty symbols show a blank name.
	 */
	public boolean updateRowText(QuoteView quote) {
		Integer position = getPositionOf(quote);
		if (position == null) {
			return false;
		}
		final QuotesListView listView = getListView();
		final View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (child == null) {
			return false;
		}
		QuoteSymbol qt = quote.getQuote();
		QuoteRowView rowView = findRowAt(position);
		if ((rowView == null) || (qt != rowView.getQuote().getQuote())) {
			return false;
		}
		ViewHolder holder = (ViewHolder) child.getTag();
		if (qt.isSymbolEmpty()) {
			holder.nameText.setText("");
		} else {
			String s = this.formatSymbol(qt);
			holder.nameText.setText(s);
		}
		return true;
	}

	/**
	 * Returns false in the same cases as updateRowText. Otherwise it may rename the symbol, then
	 * refreshes the name, the secondary text and the cell values.
	 */
	public boolean applyQuoteUpdate(QuoteView quote, CodeMap rowCodeMap) {
		Integer position = getPositionOf(quote);
		if (position == null) {
			return false;
		}
		final QuotesListView listView = getListView();
		final View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (child == null) {
			return false;
		}
		QuoteSymbol qt = quote.getQuote();
		QuoteRowView rowView = findRowAt(position);

		final QuotesTableLayout table = getTableLayout();
		// Compact table rows can lag behind the list, so missing rows for the visible range are
		// created first. Example: with 8 list children and 5 table rows, rows are created for
		// items first visible + 5 through first visible + 7.
		if ((table.isCompact()) && (rowView == null) && (table.getChildCount() < listView.getChildCount())) {
			int missingViews = listView.getChildCount() - table.getChildCount();
			int firstIndex = table.getChildCount();
			for (int offset = 0; offset < missingViews; offset++) {
				QuoteView item = this.items.get(listView.getFirstVisiblePosition() + firstIndex + offset);
				QuoteRowView newView = this.createRow(host, item);
				table.addView(newView);
			}
			rowView = findRowAt(position);
		}
		if ((rowView == null) || (qt != rowView.getQuote().getQuote())) {
			return false;
		}
		ViewHolder holder = (ViewHolder) child.getTag();
		if (qt.isSymbolEmpty()) {
			holder.nameText.setText("");
		} else {
			NameSource nameSource = quote.getNameSource();
			short codeId = host.getQuoteUpdater().getBaseCode();
			String wsType = host.getQuoteListModel().getBasicWorkspace().getCategory();

			// In FX workspaces the symbol's name is replaced from the base code field only while
			// allowPriceUpdate is set; other workspaces always take the new name.
			if ("FX".equals(wsType)) {
				if (allowPriceUpdate) {
					String str = nameSource.getName(codeId);
					qt.setName(str);
				}
			} else {
				String str = nameSource.getName(codeId);
				qt.setName(str);
			}

			String s = this.formatSymbol(qt);
			holder.nameText.setText(s);
			if (hasSecondaryText) {
				bindSecondaryText(holder, items.get(position), false);
			}
			rowView.updateCellValues(getTableLayout());
		}

		// A row that has not been laid out yet has zero width, so a layout is requested for it to
		// show the new values.
		if (rowView.getWidth() <= 0) {
			rowView.requestLayout();
		}
		return true;
	}

	/**
	 * row is a child index, not an adapter position. The method refreshes the name, secondary text
	 * and cells of whatever quote that row view holds.
	 */
	public void refreshRow(int row) {
		View child = getListView().getChildAt(row);
		if (child == null) {
			return;
		}
		QuoteRowView rowView = getRowViewAt(row);

		if (rowView != null) {
			QuoteView quote = rowView.getQuote();
			QuoteSymbol qt = quote.getQuote();
			ViewHolder holder = (ViewHolder) child.getTag();
			String s = this.formatSymbol(qt);
			holder.nameText.setText(s);
			if (this.hasSecondaryText) {
				this.bindSecondaryText(holder, quote, false);
			}

			rowView.updateCellValues(getTableLayout());
		}
	}

	/**
	 * Defaults to the name. When the host shows exchanges, the result is the symbol plus "/" and
	 * the list's currency, such as "EUR/USD". A blank currency gives the bare symbol, and an empty
	 * symbol gives "".
	 */
	protected String formatSymbol(QuoteSymbol qt) {
		String s = qt.getName();
		if (this.host.shouldShowExchange()) {
			if (qt.isSymbolEmpty()) {
				s = "";
			} else {
				s = qt.getSymbol();
				WorkspaceBase list = this.host.getQuoteListModel();
				String exchange = list.getChanges().getCurrency();
				if (!StringUtils.isBlank(exchange)) {
					s = s + "/" + exchange;
				}
			}
		}
		return s;
	}

	/**
	 * Appends attribute 23 after the label, with a space, when it is present. Colors are set only
	 * when bindLabel is true, as in getView: fillColor when the filter's isDeprecated holds and
	 * the row is enabled, padding otherwise.
	 */
	protected void bindSecondaryText(ViewHolder holder, QuoteView quote, boolean bindLabel) {
		if (holder.detailText == null) {
			return;
		}
		QuoteSymbol qt = quote.getQuote();

		String label = getRowLabel(quote);
		if (qt.getAttributes().get((short) 23) != null) {
			holder.detailText.setText(label + " " + qt.getAttributes().get((short) 23));
		} else {
			holder.detailText.setText(label);
		}
		Integer position = getPositionOf(quote);
		if (bindLabel) {
			ColorStyle cs = this.host.getThemeSettings();
			boolean itemEnabled = (filter.isDeprecated(qt.getSymbol())) && (isEnabled(position));
			if (itemEnabled) {
				holder.detailText.setTextColor(cs.fillColor());
			} else {
				holder.detailText.setTextColor(cs.padding());
			}
		}
	}

	protected abstract String getRowLabel(QuoteView quoteView);

	/**
	 * Detaches the row view from every reclaimed list view and clears the holder, so the next
	 * getView creates a fresh row through createRow.
	 */
	public void recycleRows() {
		final List<View> released = new ArrayList<View>();
		getListView().reclaimViews(released);
		for (View v : released) {
			ViewHolder holder = (ViewHolder) v.getTag();
			QuoteRowView rowView = holder.quoteRow;
			if (rowView == null) {
				continue;
			}
			((ViewGroup) v).removeView(rowView);
			holder.quoteRow = null;
		}
	}

	/**
	 * Repaints both the new row and the previous one. For -1 or an off-screen position getChildAt
	 * yields null, and applyRowBackground skips it.
	 */
	public void setSelectedPosition(int which) {
		int prevChecked = selectedPosition;
		selectedPosition = which;
		if (null != this.getListView()) {
			int offset = this.getListView().getFirstVisiblePosition();
			applyRowBackground(which, getListView().getChildAt(which - offset));
			applyRowBackground(prevChecked, getListView().getChildAt(prevChecked - offset));
		}
	}

	/**
	 * Returning false makes the list view ask isEnabled for each position.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		// Overridden to disable separators and empty rows
		QuoteView item = items.get(position);
		return !item.isSeparator() && !item.getQuote().isSymbolEmpty();
	}

	public void setAllowPriceUpdate(boolean allow) {
		this.allowPriceUpdate = allow;
	}

	public static class ValueLabel {
		public int value;
		public String label;

		public ValueLabel(int value, String label) {
			super();
			this.value = value;
			this.label = label;
		}
	};
}
