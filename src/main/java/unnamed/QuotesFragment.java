/*
 * Shows a group of quotes as a list view kept in step with a table of their values. The host
 * activity must implement WorkspaceHost and Callbacks. onAttach binds both, onCreate makes a
 * main-thread handler, and onCreateView loads the workspace, builds the views and list, then
 * clears or fills the table. Quote updates arrive as handler messages and are applied through the
 * QuoteListController only while the list is not scroll-locked. Scrolling locks the list and
 * cancels pending refresh and load work until it goes idle. Taps open a quote or the alert
 * manager, and long presses offer alert actions in a popup.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.quotelist.QuotesListPanel;
import com.veldefen.ui.quotelist.QuotesListView;
import com.veldefen.ui.quotelist.QuotesTableLayout;

import java.util.List;
import java.util.Set;

/**
 * Fragment showing a list of quotes next to a table of their values.
 */
public abstract class QuotesFragment extends BaseFragment implements GridPopup.ItemSource, QuoteListHost {
	/**
	 * Contract the host activity must meet; bindCallbacks throws ClassCastException otherwise.
	 */
	public interface Callbacks {
		public boolean isBusy();
		public boolean shouldRefresh(QuotesFragment quotesFragment);
	}

	protected QuotesFragment() {
	}

	private QuotesListView listView;
	private QuotesTableLayout tableLayout;
	private WorkspaceHost host;
	private Handler handler;
	private Callbacks callbacks;
	private QuotesListPanel panel;

	
	/**
	 * Obtains the data source from the host activity.
	 */
	protected void initDataSource(Bundle savedInstanceState) {
		// Needs host, so it works only after onAttach has bound it; onCreateView passes the
		// fragment arguments here.
		dataSource = host.restoreWorkspace(savedInstanceState);
	}

	protected void pauseUpdates() {
		host.onSuspend();
	}

	protected void resumeUpdates() {
		host.onResumeSession();
	}

	protected abstract Intent createIntent(WorkspaceBase dataSource, QuoteView quote, int listPosition);

	@Override
	public void onPause() {
		super.onPause();
		// On pause, pending refresh work is cancelled and the visible ids are scheduled through
		// the adapter.
		if (listView != null) {
			QuoteListController adapter = listView.getQuoteAdapter();
			if (adapter != null) {
				adapter.cancelRefresh();
				adapter.scheduleVisibleIds();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment as the current workspace and releases any list or table lock
		// left over, then asks for a refresh.
		AppNavigator.setWorkspace(this);
		if (listView != null) {
			listView.setScrollLocked(false);
		}
		if (tableLayout != null) {
			tableLayout.setLocked(false);
		}
		refreshQuotes();
	}

	public final void refreshQuotes() {
		// Callbacks may veto the refresh; with no callbacks bound it proceeds. Loading is
		// scheduled only when the list has rows.
		if (callbacks != null && !callbacks.shouldRefresh(this)) {
			return;
		}
		if (listView != null) {
			QuoteListController adapter = listView.getQuoteAdapter();
			if (adapter.getCount() > 0) {
				adapter.scheduleLoad();
			}
		}

	}

	public final void updateQuotes() {
		if (listView != null) {
			QuoteListController adapter = listView.getQuoteAdapter();
			adapter.scheduleVisibleIds();
		}
	}

	public void notifyDataChanged() {
		// Unlike the methods above, this has no null checks on listView or its adapter.
		QuoteListController adapter = listView.getQuoteAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Either bind throws ClassCastException if the activity lacks its interface, so a wrong
		// host fails at attach time.
		bindHost(activity);
		bindCallbacks(activity);
	}

	/**
	 * Creates the handler for quote messages.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHandler();
	}

	/**
	 * Initializes the data source and builds the quotes view.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before setupViews, because setupList reads the group settings from dataSource.
		initDataSource(getArguments());

		final ColorStyle theme = this.getBaseApplication().getColorStyle();
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.quotesFragment, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setBackgroundColor(theme.startColor());

		this.setupViews(view);

		// With no pending changes the table is cleared; otherwise it is filled and the adapter is
		// updated from dataSource.
		if (dataSource.getChanges() == null) {
			clearQuotes();
		} else {
			reloadQuotes();
		}
		return view;

	}

	/**
	 * Creates a Handler on the main thread that applies incoming quote updates.
	 */
	private void initHandler() {
		// Bound to the main looper, so updates touch views on the UI thread whichever thread posts
		// them.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Code 0 carries a QuoteView in obj; it is dropped while detached or
				// scroll-locked, so updates that arrive during scrolling are skipped, not queued.
				case 0:
					if (getActivity() != null && !listView.isScrollLocked()) {
						QuoteView quote = (QuoteView) msg.obj;
						addQuote(quote);
					}
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};
	}

	/** Get application callbacks. */
	@SuppressWarnings("unused")
	protected void bindCallbacks(Activity activity) {
		if (!(activity instanceof Callbacks)) {
			throw new ClassCastException("The '" + activity.getClass().getName() + "' activity" + " class must implement the '" + Callbacks.class.getName() + "' interface.");
		}
		callbacks = (Callbacks) activity;
	}

	/** Get reference to the current workspace. */
	@SuppressWarnings("unused")
	protected void bindHost(Activity activity) {
		if (!(activity instanceof WorkspaceHost)) {
			throw new ClassCastException("The '" + activity.getClass().getName() + "' activity" + " class must implement the '" + WorkspaceHost.class.getName() + "' interface.");
		}
		host = (WorkspaceHost) activity;
	}

	/**
	 * Checks with the callbacks which title this fragment should show.
	 */
	@Override
	public final boolean shouldShowExchange() {
		// Also selects the alternate group title in updateTitle.
		return callbacks != null && callbacks.isBusy();
	}

	/**
	 * Get the ListView containing all rendered quote items.
	 */
	@Override
	public final QuotesListView getListView() {
		return listView;
	}

	public final QuoteGroup getQuoteSettings() {
		return dataSource.getBasicWorkspace();
	}

	/**
	 * -1 means no selection; refreshSelection reapplies it after each reload.
	 */
	private int selectedPosition = -1;

	private WorkspaceBase dataSource;

	@Override
	public List<PopupMenuItem> getItems() {
		return null;
	}

	@Override
	public WorkspaceBase getQuoteListModel() {
		return dataSource;
	}

	/**
	 * Get the shared CodeMap from the application settings.
	 */
	@Override
	public final CodeMap getQuoteUpdater() {
		return AppContext.getInstance().getSettings().getFieldCodes();
	}

	/**
	 * Build a cell renderer used inside the quotes listView.
	 */
	@Override
	public final CellRenderer createRowWithOptions(ItemDescriptor descriptor, QuoteView quote, ValueConverter converter, String prefix) {
		return getBaseApplication().createRowWithOptions(descriptor, quote, converter, prefix);
	}

	/**
	 * Build a cell renderer used inside the quotes listView.
	 */
	@Override
	public final CellRenderer createRow(ItemDescriptor descriptor, QuoteView quote) {
		return getBaseApplication().createRow(descriptor, quote);
	}

	protected final void setDataSource(WorkspaceBase dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Apply the given quote update to the list adapter.
	 */
	private void addQuote(QuoteView quote) {
		CodeMap updater = getBaseApplication().getFieldCodes();
		QuoteListController adapter = listView.getQuoteAdapter();
		adapter.applyQuoteUpdate(quote, updater);
	}

	/**
	 * Notifies the visible rows of the list view.
	 */
	public final void clearListView() {
		listView.notifyVisibleRows();
	}

	/**
	 * Sets up the list adapter and the scroll handling of the list.
	 */
	private void setupList() {
		QuoteGroup settings = dataSource.getBasicWorkspace();

		// Live updates are enabled for groups that are hidden, need updates, or are pinned.
		boolean enableUpdates = settings.isHidden() || settings.needsUpdate() || settings.isPinned();
		int layoutId = getLayoutId();
		QuoteListController quoteListAdapter = getBaseApplication().createQuoteListController(handler, layoutId, enableUpdates, this);

		// Populates the table and starts loading when run by the list view
		Runnable initRunnable = new Runnable() {
			@Override
			public void run() {
				BaseApplication.applyLocale();
				QuoteListController adapter = listView.getQuoteAdapter();
				QuotesTableLayout table = adapter.getTableLayout();
				table.populate(adapter.getQuoteList(), getWatchedIds(), getQuoteUpdater(), getThemeSettings());

				// After the table is populated, rows are recycled, refresh is scheduled, and
				// refreshQuotes may start loading.
				adapter.recycleRows();
				adapter.scheduleRefresh();
				refreshQuotes();
			}
		};
		listView.setAdapterWithTasks(quoteListAdapter, initRunnable, getRefreshTask());
		// The top padding is the scroll offset added in onScroll, so the table lines up with the
		// first row; with padding 10 and a first row top of -30, the table scrolls to y 40.
		listView.scrollPosition = listView.getPaddingTop();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/** Match the ScrollView's scroll position with the TableLayout's. */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0) {
					View firstItem = view.getChildAt(0);
					if (firstItem != null) {
						int top = firstItem.getTop();
						tableLayout.scrollTo(0, (-top) + listView.scrollPosition);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				handleScrollState(scrollState);
			}
		});
	}

	/**
	 * Override this method to supply an extra task to the list view. None by
	 * default.
	 */
	protected Runnable getRefreshTask() {
		return null;
	}


	private void handleScrollState(int scrollState) {
		// Every state change cancels pending refresh and load. Only idle releases the lock and
		// restarts them. Touch scrolling and flinging lock the list, and the handler then drops
		// incoming updates.
		listView.getQuoteAdapter().cancelRefresh();
		listView.getQuoteAdapter().cancelLoad();
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			listView.setScrollLocked(false);
			listView.getQuoteAdapter().scheduleRefresh();
			listView.getQuoteAdapter().scheduleLoad();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			listView.setScrollLocked(true);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			listView.setScrollLocked(true);
			break;
		}
	}

	/**
	 * Returns the TableLayout designed for the QuotesListView.
	 */
	@Override
	public final QuotesTableLayout getTableLayout() {
		return tableLayout;
	}

	/**
	 * Get the color setting cache.
	 */
	@Override
	public final ColorStyle getThemeSettings() {
		return AppNavigator.getQuoteCache();
	}

	@Override
	public final boolean isKnownSymbol(String symbolCode) {
		ServiceManager settings = getBaseApplication().getConnectionChecker();
		UserAccount userAccount = settings.getConnectionSettings();
		// A symbol counts as known when the account's count for its code is above zero.
		return (userAccount.getCount(symbolCode) > 0 ? true : false);
	}

	/**
	 * Refresh the group title label.
	 */
	public final void updateTitle() {
		// Finds the title through the list's parent, so listView must already be set; setupViews
		// calls this after assigning it.
		TextView textView = (TextView) ((View) listView.getParent()).findViewById(R.id.groupName);
		textView.setText(this.getString(shouldShowExchange() ? R.string.groupTitleAlt : R.string.groupTitle));
		if (listView != null && listView.getQuoteAdapter() != null) {
			listView.getQuoteAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public QuotesListPanel getListPanel() {
		return panel;
	}

	/**
	 * Set up View objects for this Fragment.
	 */
	private void setupViews(View view) {
		// Cast the view as a listView.
		ColorStyle theme = getBaseApplication().getColorStyle();
		listView = (QuotesListView) view.findViewById(R.id.quotesList);
		listView.setCacheColorHint(theme.startColor());
		listView.setTextFilterEnabled(false);
		listView.setScrollingCacheEnabled(true);
		listView.setFastScrollEnabled(false);
		listView.setDivider(new ColorDrawable(theme.inner()));
		listView.setDividerHeight((int) (1 * BaseApplication.density));

		// Add the header to the listView
		TextView groupNameView = (TextView) view.findViewById(R.id.groupName);
		// The shadow alpha color is used when its hex form is set, otherwise the padding color.
		groupNameView.setTextColor(theme.shadowAlphaHex().length() > 0 ? theme.shadowAlpha() : theme.padding());
		groupNameView.setBackgroundColor(theme.shadowSpread());

		updateTitle();
		if (BaseApplication.regularTypeface != null) {
			groupNameView.setTypeface(BaseApplication.regularTypeface);
		}
		listView.setHeaderView(groupNameView);

		// Add the header to the table layout
		tableLayout = (QuotesTableLayout) view.findViewById(R.id.quotesTable);
		tableLayout.setListView(listView);
		TableRow headerRow = (TableRow) view.findViewById(R.id.tableHeaderRow);
		tableLayout.setHeaderRow(headerRow);
		view.findViewById(R.id.headerBackground).setBackgroundColor(theme.shadowSpread());

		// Set up the quotes panel
		panel = (QuotesListPanel) view.findViewById(R.id.quotesPanel);
		// The panel holds direct references to both views, so it is wired after they are found.
		panel.listView = listView;
		panel.tableLayout = tableLayout;

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup shows only when the table is unlocked; either way both locks are
				// released, and returning true consumes the press so no click follows.
				if (!tableLayout.isLocked()) {
					showPopup(view, position);
				}
				listView.setScrollLocked(false);
				tableLayout.setLocked(false);
				return true;
			}
		});

		// set listView item click handler
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position);
			}
		});

		if (tableLayout != null && listView != null) {
			// The table height is set to the list's measured height so both cover the same span;
			// the cast needs the table's params to be LinearLayout params.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableLayout.getLayoutParams();
			listView.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.height = listView.getMeasuredHeight();
		}
		// Runs last because its init task and scroll listener use listView and tableLayout, set
		// above.
		setupList();
	}

	private void onItemClicked(int position) {

		// A click while either view is locked only unlocks them, so the tap ending a scroll or
		// long press does not open a quote.
		if ((listView.isScrollLocked()) || (tableLayout.isLocked())) {
			listView.setScrollLocked(false);
			tableLayout.setLocked(false);
			return;
		}
		QuoteView quote = listView.getQuoteAdapter().getQuote(position);
		QuoteSymbol symbol = quote.getQuote();
		this.selectedPosition = position;

		UserAccount userAccount = getBaseApplication().getConnectionChecker().getConnectionSettings();
		// A tap inside the list's touch range on a symbol the account counts opens the alert
		// manager; any other tap opens the quote.
		if (listView.touchInRange && userAccount.getCount(symbol.getSymbolKey()) > 0) {
			String action = "com.veldefen.alert.FILTER_ALERT";
			AppNavigator.openAlertManager(getActivity(), quote, action);
		} else {
			openQuote(quote, position);
		}
	}

	private void openQuote(QuoteView quote, int position) {
		
		BaseApplication application = getBaseApplication();
		ServiceManager settings = application.getConnectionChecker();
		
		String symbolCode = quote.getQuote().getSymbol();
		FragmentActivity activity = this.getActivity();
		ItemFilter source = settings.getItemFilter();
		// Locked symbols get the application's own intent; others use the subclass's createIntent
		// with the list position. The launch is handed to the application as a pending action, not
		// started here.
		Intent intent = (source.isLocked(symbolCode) ? application.buildIntent(activity, quote) : createIntent(dataSource, quote, position));
		ActivityLauncher pendingAction = new ActivityLauncher(activity, intent, 0, 0, false);
		application.setPendingAction(pendingAction);
		
	}

	private int getLayoutId() {
		int id = R.layout.quoteRow;
		// Groups that need updates, are pinned, are hidden, or have the id "My List" (ignoring
		// case) use extended rows; others use the plain row layout.
		if (getQuoteSettings().needsUpdate() || getQuoteSettings().isPinned() || getQuoteSettings().getId().equalsIgnoreCase("My List")) {
			id = R.layout.quoteRowExtended;
		} else if (dataSource.getBasicWorkspace().isHidden()) {
			id = R.layout.quoteRowExtended;
		}
		return id;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;

		if (listView != null && listView.getQuoteAdapter() != null) {
			// The adapter highlights the position only when the activity has a detail pane;
			// otherwise it gets -1, while the fragment still remembers the position.
			if (getActivity() != null && (getActivity().findViewById(R.id.detailPane) != null)) {
				listView.getQuoteAdapter().setSelectedPosition(position);
			} else {
				listView.getQuoteAdapter().setSelectedPosition(-1);
			}
		}
	}

	private PopupMenu popupMenu;

	private void showPopup(View view, final int holderPossition) {
		int[] array = new int[2];
		view.getLocationInWindow(array);
		// Anchor rectangle: the row's bounds in window coordinates.
		Rect rect = new Rect(array[0], array[1], array[0] + view.getWidth(), array[1] + view.getHeight());

		popupMenu = new PopupMenu(getActivity(), view, rect);

		buildPopupMenu(holderPossition);

		popupMenu.show();
	}

	private void addPopupItem(Drawable icon, String label, View.OnClickListener action) {
		popupMenu.addItem(icon, label, action);
	}

	private void buildPopupMenu(final int holderPosition) {
		// Each action looks up the quote at the captured position when tapped, not when the menu
		// is built.
		addPopupItem(this.getResources().getDrawable(R.drawable.alertsIcon), listView.getQuoteAdapter().getQuote(holderPosition).getQuote().getName() + " " + this.getString(R.string.alertsLabel), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// When the app manager is enabled, the upgrade dialog replaces the alert screen;
				// the popup is dismissed in both cases.
				if (getBaseApplication().getAppManager().isEnabled()) {
					showUpgradeDialog();
				} else {
					QuoteView quote = listView.getQuoteAdapter().getQuote(holderPosition);
					AppNavigator.openAlertManager(getActivity(), quote, "com.veldefen.alert.FILTER_ALERT");
				}
				dismissPopup();
			}
		});
		addPopupItem(this.getResources().getDrawable(R.drawable.newAlertIcon), this.getString(R.string.newAlertLabel), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getBaseApplication().getAppManager().isEnabled()) {
					showUpgradeDialog();
				} else {
					QuoteView quote = listView.getQuoteAdapter().getQuote(holderPosition);
					AppNavigator.openAlertEditor(quote, getActivity(), null, null);
				}
				dismissPopup();
			}
		});
	}

	private void dismissPopup() {
		popupMenu.dismiss();
	}

	private void showUpgradeDialog() {

		AppContext appManager = getBaseApplication().getAppManager();
		// Does nothing unless the app manager is enabled, the same condition the popup actions
		// test.
		if (!appManager.isEnabled()) {
			return;
		}

		UserAccount userAccount = getBaseApplication().getConnectionChecker().getConnectionSettings();
		ConfirmDialog dialog = new ConfirmDialog(getActivity(), appManager, userAccount);
		dialog.showMessage(this.getString(R.string.upgradeMessage), R.string.upgradeButton, R.string.cancelButton);

	}

	private Set<Integer> getWatchedIds() {
		return AppContext.getInstance().getProfile().getSelectedIds();
	}

	/**
	 * Clear the TableLayout columns and remove all rows from the table.
	 */
	public final void clearQuotes() {
		// The table is marked not ready, populated from the workspace, then stripped of its child
		// views; the adapter then recycles its rows and redraws.
		tableLayout.ready = false;
		tableLayout.populate(dataSource, getWatchedIds(), getQuoteUpdater(), getThemeSettings());
		tableLayout.removeAllViews();

		QuoteListController listAdapter = listView.getQuoteAdapter();
		listAdapter.recycleRows();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Fill the TableLayout from the data source and refresh the list adapter.
	 */
	public final void reloadQuotes() {
		tableLayout.populate(dataSource, getWatchedIds(), getQuoteUpdater(), getThemeSettings());
		refreshSelection();
	}

	public final void refreshSelection() {
		QuoteListController adapter = listView.getQuoteAdapter();
		// The adapter reloads from the workspace first, and then the remembered selection is
		// applied again.
		adapter.updateFromQuoteList(dataSource);
		setSelectedPosition(selectedPosition);
	}

}
