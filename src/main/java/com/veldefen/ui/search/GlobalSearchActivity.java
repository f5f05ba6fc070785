/*
 * Runs a debounced instrument search. Each text edit clears the shown results and cancels any
 * running task and pending search, then posts a new search 500 ms later with the trimmed text.
 * runSearch starts a LoadInstrumentsTask scoped to the workspace or global. It shows results only
 * if they belong to the current query. Workspace groups can also arrive through workspaceListener,
 * which merges them into shownGroups on the UI thread. Each task start in this class cancels the
 * previous task first, so searchTask holds at most one running task. Subclasses decide what
 * tapping a result does, and a long press opens a two-item popup.
 */
package com.veldefen.ui.search;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.HoloRadioButton;
import com.veldefen.ui.views.editableTabs.TabItem;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.AlertListView;
import unnamed.AppNavigator;
import unnamed.ColorStyle;
import unnamed.DrawableUtils;
import unnamed.FilterItem;
import unnamed.InstrumentAdapter;
import unnamed.LoadInstrumentsTask;
import unnamed.LoadMoreTask;
import unnamed.LocalQuoteListLoadTask;
import unnamed.PopupMenu;
import unnamed.QuoteGroup;
import unnamed.QuoteSymbol;
import unnamed.R;
import unnamed.ResultGroup;
import unnamed.SearchManager;
import unnamed.SearchSession;
import unnamed.StringUtils;
import unnamed.InstrumentInfo;
import unnamed.WatchlistPickerClick;
import unnamed.WorkspaceBase;

public abstract class GlobalSearchActivity extends BaseActivity {

	protected ProgressBar progressBar;
	private ImageView statusIcon;
	protected ListView resultList;
	private TextView placeholderText;
	protected RadioGroup scopeGroup;
	private EditText searchInput;
	private View resultsContainer;
	/**
	 * The running search or load-more task, or null when none is running; cancelSearchTask resets
	 * it.
	 */
	private AbstractAsyncTask<?, ?> searchTask;
	/**
	 * The debounced search posted on searchInput, kept so a later edit can remove it before it
	 * runs.
	 */
	private Runnable pendingSearch;
	private PopupMenu actionPopup;
	private InstrumentAdapter resultsAdapter;
	
	protected WorkspaceBase workspace;
	protected SearchManager.ResultListener workspaceListener;

	/**
	 * Sessions from the last successful search; loadMoreResults does nothing while this is null,
	 * and every edit clears it.
	 */
	public Collection<SearchSession> searchResults;
	/**
	 * Workspace groups collected for the current query from listener callbacks; cleared on every
	 * edit.
	 */
	private final List<ResultGroup> shownGroups = new ArrayList<ResultGroup>();
	/**
	 * Set only when the debounced search fires, and nulled on each edit, so results tagged with
	 * any other query are ignored.
	 */
	public String searchQuery = null;
	protected boolean searchInWorkspace = true;
	
	protected GlobalSearchActivity() {
	}
	
	@Override
	public void onPause() {
		// exit animation when the activity is closing
		if (isFinishing() == true) {  			
			overridePendingTransition(0, R.anim.searchExit);
		}
		super.onPause();
	}
	
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}
	
	
	/**
	 * Returns null when there are no extras; otherwise resolves the WORKSPACE_NAME extra through
	 * quoteManager.
	 */
	protected WorkspaceBase getWorkspaceFromBundle (Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		
		String ws = bundle.getString("WORKSPACE_NAME");
		return quoteManager.getInstrumentEntry(ws);
	}

	
	protected void initViews() {
		// Does nothing unless the activity is visible, leaving every view field unset.
		if (!isActivityVisible()) {
			return;
		}
		
		setContentView(R.layout.globalSearch);
		workspace = getWorkspaceFromBundle(getIntent().getExtras());	
		scopeGroup = (RadioGroup) findViewById(R.id.searchScope);

		// The scope selector is shown only for a workspace that has a basic workspace; otherwise
		// it is hidden and searchInWorkspace keeps its default of true.
		if (workspace != null && workspace.getBasicWorkspace() != null) {
			
			QuoteGroup ws = workspace.getBasicWorkspace();
			boolean canSearchInWorkspace = getIntent().getBooleanExtra("can.search.in.workspace", false);
			
			scopeGroup.setVisibility(View.VISIBLE);
			HoloRadioButton quotelistButton = (HoloRadioButton) scopeGroup.getChildAt(0);
			HoloRadioButton globalButton = (HoloRadioButton) scopeGroup.getChildAt(1);
			
			quotelistButton.setTextColor(AppNavigator.getQuoteCache().padding());
			globalButton.setTextColor(AppNavigator.getQuoteCache().padding());
			
			// Without the can.search.in.workspace extra, the workspace button is disabled and
			// keeps its layout text; with it, the button shows the caption, or the id when there
			// is no caption.
			if (canSearchInWorkspace == true) {
				quotelistButton.setText(ws.getCaption() != null ? ws.getCaption() : ws.getId());
			} 
			else {
				quotelistButton.setEnabled(false);
			}
			
			// The scope change listener is attached further down, so checking the global button
			// here does not trigger onScopeChanged or a search.
			if (ws.isAutoUpdate() == false) {
				searchInWorkspace = true;
				globalButton.setChecked(true);
				scopeGroup.setVisibility(View.GONE);
			}
		}
		else {
			scopeGroup.setVisibility(View.GONE);
		}

		statusIcon = (ImageView) findViewById(R.id.searchIcon);
		progressBar = (ProgressBar) findViewById(android.R.id.progress);
		// Must follow both view lookups; it leaves the search icon visible and the spinner hidden.
		hideLoading();
		
		
		ColorStyle style = AppNavigator.getQuoteCache();
		findViewById(R.id.searchHeader).setBackgroundColor(style.startColor());
		AlertListView.applyIconStyle(statusIcon, R.drawable.icSearch, style.resolveColorA(),style.resolveColorC());
		
		placeholderText = (TextView) findViewById(R.id.searchPlaceholder);		
		placeholderText.setClickable(false);
		placeholderText.setText(R.string.searchPlaceholder);
		placeholderText.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		if (BaseApplication.regularTypeface != null) {
			placeholderText.setTypeface(BaseApplication.regularTypeface);
		}

		resultList = (ListView) findViewById(R.id.searchResults);
		resultList.setFastScrollEnabled(true);
		resultList.setCacheColorHint(style.startColor());
		// The list and its container stay hidden until showResults makes them visible.
		resultList.setVisibility(View.GONE);
		AlertListView.styleSelector(resultList);
		
		// Starts with quoteManager's entries; each showResults call replaces the items.
		resultsAdapter = new InstrumentAdapter(this, quoteManager.getEntries());
		resultList.setAdapter(resultsAdapter);
		
		resultsContainer = findViewById(R.id.resultsContainer);
		resultsContainer.setVisibility(View.GONE);
		resultsContainer.setBackgroundDrawable(DrawableUtils.createAccentGradient(false));

		scopeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onScopeChanged(group, checkedId);
			}
		});
				
		searchInput = (EditText) findViewById(R.id.searchInput);
		if (BaseApplication.regularTypeface != null) {
			searchInput.setTypeface(BaseApplication.regularTypeface);
		}
		
		// Must run before any search starts, because runSearch passes workspaceListener into the
		// task; searches begin only from the text watcher registered next.
		initWorkspaceListener();		
		searchInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				onQueryChanged(s);
			}
		});
		
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onResultClicked(parent, view, position, id);
			}
		});
		
		resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showItemPopup(parent, view, position, id);
				return true;
			}
		});
		
		// Hook for subclasses; the default only clears the action bar.
		initSearchMode();
	}

	
	/**
	 * sym is null when the row cannot be added, and the workspace name is null when no workspace
	 * is set.
	 */
	protected View.OnClickListener createAddListener (QuoteSymbol sym) {
		return new WatchlistPickerClick(this, sym, workspace == null ? null : workspace.getWorkspaceName());
	}

	private View.OnClickListener createDetailsListener (final AdapterView<?> parent, final View view, final int position, final long id) {
		return new View.OnClickListener() {				
			public void onClick(View v) {				
				onResultClicked(parent, view, position, id);
			}
		};	
	}
	
	
	/**
	 * Requires showItemPopup to have run once; actionPopup stays null until the first long press.
	 */
	public final void dismissPopup() {
		actionPopup.dismiss();
	}
	
	
	/**
	 * The popup is anchored to the row's window rectangle. For example, a row at (10, 200) that is
	 * 300x48 gives Rect(10, 200, 310, 248). Only a InstrumentInfo that is neither an instrument nor
	 * symbol-only, or a QuoteSymbol in a named workspace, yields a symbol to add. Otherwise the
	 * add listener receives null.
	 */
	protected void showItemPopup (AdapterView<?> parent, View view, int position, long id) {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		Rect vr = new Rect(loc[0], loc[1], loc[0]+view.getWidth(), loc[1]+view.getHeight());
		
		actionPopup = new PopupMenu(this, view, vr);
		QuoteSymbol sym = null;
		if (resultList.getItemAtPosition(position) instanceof InstrumentInfo) {
			InstrumentInfo symInfo = (InstrumentInfo) resultList.getItemAtPosition(position);
			if (symInfo.isInstrument == false && symInfo.isSymbolOnly == false) {
				sym = LocalQuoteListLoadTask.createQuoteInfo(symInfo);
			}
		}
		else if (resultList.getItemAtPosition(position) instanceof QuoteSymbol) {
			if(workspace == null || workspace.getWorkspaceName() == null) {
				sym = null; // doesn't support add to quotelist
			}
			else {
				sym = (QuoteSymbol) resultList.getItemAtPosition(position);
			}
		}
		
		// Both popup icons are tinted with the same popupIcon color.
		int bkg = BaseApplication.resources.getColor(R.color.popupIcon);
		Drawable icn = DrawableUtils.createTintedDrawable(R.drawable.icAddToList, bkg);
		View.OnClickListener addClicker = createAddListener(sym);				
		actionPopup.addItem(icn, "Add to Quotelist", addClicker);
		
		View.OnClickListener detailsClicker = createDetailsListener(parent, view, position, id);
		
		// Uses the icon of a tab matching the workspace name when one is found, and the generic
		// details icon otherwise.
		TabItem defItem = AppNavigator.findAnyTabItem(workspace == null ? null : workspace.getWorkspaceName());
		icn = DrawableUtils.createTintedDrawable(defItem == null ? R.drawable.icDetails : defItem.getIconId(), bkg);
		actionPopup.addItem(icn, "Quote Details", detailsClicker);		
		
		actionPopup.show();
	}

	// public stub
	public void startSearch(View target) {
	}
	
	/**
	 * Searches again at once with the existing searchQuery; if the query is blank, runSearch only
	 * cancels and starts nothing.
	 */
	protected void onScopeChanged (RadioGroup group, int buttId) {
		searchInWorkspace = (buttId == R.id.scopeWorkspace);

		clearResults();
		cancelSearchTask();
		cancelPendingSearch();
		runSearch();
	}

	
	/**
	 * Returns the screen to its pre-search look: empty adapter, hidden list and container, and no
	 * empty view attached.
	 */
	public void clearResults() {
		resultList.setEmptyView(null);
		resultList.setVisibility(View.GONE);
		resultsContainer.setVisibility(View.GONE);
		resultList.setBackgroundColor(Color.TRANSPARENT);
		resultsAdapter.clearItems();
	}
	
	/**
	 * Typing "a" then "b" quickly removes the runnable posted for "a", so only one search runs,
	 * 500 ms after the last keystroke.
	 */
	private void onQueryChanged (Editable s) {
		// Nulling the query at once makes late results for the old text fail the query comparison
		// in both onResult and the listener.
		searchQuery = null;
		searchResults = null;
		shownGroups.clear();
		
		// Clears the views only when there is something to clear.
		if (resultsAdapter.getCount() > 0) {
			clearResults();	
		}
		cancelSearchTask();	
		cancelPendingSearch();

		pendingSearch = new Runnable() {
			public void run() {
				// The text is read when the runnable fires, not when it was posted.
				searchQuery = searchInput.getText().toString().trim();										
				runSearch();
			}				
		};
		
		searchInput.postDelayed(pendingSearch, 500);
	}
	
	protected void cancelSearchTask() {
		// The spinner is hidden only when a task existed.
		if (searchTask != null) {
			hideLoading();
			searchTask.cancel();
			searchTask = null;
		}
	}
	
	private void cancelPendingSearch() {
		if (pendingSearch != null) {
			searchInput.removeCallbacks(pendingSearch);
			pendingSearch = null;
		}
	}
	
	protected abstract void onResultClicked (AdapterView<?> parent, View view, int position, long id);

	
	protected void showLoading() {
		statusIcon.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	
	protected void hideLoading() {
		statusIcon.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
	
	/**
	 * Runs only after a successful search and while the spinner is hidden, so two load-more tasks
	 * cannot overlap.
	 */
	protected void loadMoreResults (final FilterItem filter) {
		if (searchResults != null && progressBar.getVisibility() == View.GONE) {
			cancelSearchTask();
			startTask(new LoadMoreTask(searchQuery, filter, searchResults, buildSearchOptions()) {
				protected void onFailed (Exception error, Void result) {
					hideLoading();
					if (error != null) {
						String msg;
						if (searchInWorkspace) {
							msg = getString(R.string.searchErrorWorkspace);
						}
						else {
							msg = getString(R.string.searchErrorGlobal);
						}
						showAlert(msg);
					}		
				}
				
				@Override
				public void onFinished (Exception error, Object result) {
					// Routes both outcomes through onFailed, so the spinner always hides; an alert
					// appears only when error is non-null.
					onFailed(error, (Void)result);
				}
			});
		}
	}
	
	
	/**
	 * Always cancels the previous task, even when the blank-query check then starts nothing.
	 */
	protected void runSearch () {
		cancelSearchTask();
		
		if (!StringUtils.isBlank(searchQuery)) {
			startTask(new LoadInstrumentsTask(searchQuery, null, null, null, 
				workspace, searchInWorkspace, workspaceListener, buildSearchOptions()) {

					@Override
					public void onResult (Exception error, boolean isLoadMore, 
							Collection<SearchSession> searchResponse, List<QuoteSymbol> results, String searchQuery) {
						hideLoading();											
						if (error == null) {
							searchResults = searchResponse;
							
							// only show results when it is not a load-more and the query is still current
							if (searchResults == null && !isLoadMore && searchQuery.equals(GlobalSearchActivity.this.searchQuery)) {												
								showResults(results);
							}
						}
						else {							
							// On error, the list is emptied and the alert wording follows the
							// current scope.
							clearResults();
							String msg;
							if (searchInWorkspace) {
								msg = getString(R.string.searchErrorWorkspace);
							}
							else {
								msg = getString(R.string.searchErrorGlobal);
							}
							showAlert(msg);
						}
					}
			});
		}
	}

	
	/**
	 * Subclasses may override this to hand a different SearchManager to the tasks.
	 */
	protected SearchManager buildSearchOptions() {
		return getAppInstance().getSearchManager();
	}

	/**
	 * Shows the spinner before executing on quoteManager's executor; callers cancel any earlier
	 * task first.
	 */
	protected void startTask(AbstractAsyncTask<?, ?> task) {
		showLoading();
		searchTask = task;
		searchTask.execute(quoteManager.getExecutor());
	}


	private void initWorkspaceListener() {
		workspaceListener = new SearchManager.ResultListener() {
			@Override
			public void onResults(final List<ResultGroup> groups, final String query, boolean complete) {
				// Reposted through searchInput so the views and shownGroups change only on the UI
				// thread.
				searchInput.post(new Runnable() {
					public void run() {
						// Dropped when the scope is global or the text has changed since the
						// search was sent.
						if (searchInWorkspace && query.equals(searchQuery)) {
							// Each directory's session reports only its own groups.
							shownGroups.removeAll(groups);
							// The groups are removed, then appended, so an equal group is replaced
							// and moved to the end. For example, [A, B] plus [B'] equal to B gives
							// [A, B']. This relies on ResultGroup equality.
							shownGroups.addAll(groups);
							showResults(shownGroups);
						}
					}
				});
			}
		};
	}	

	
	protected void initSearchMode() {		
		clearActionBar();
	}
	
	
	/**
	 * Accepts any list type; the adapter takes the items as given.
	 */
	public void showResults (List<?> results) {
		resultsAdapter.setItems(results);
		resultList.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		resultList.setVisibility(View.VISIBLE);
		resultsContainer.setVisibility(View.VISIBLE);
	}

	
	public void closeActivity (View target) {
		// searchQuery is null for 500 ms after each edit, so a tap in that window also finishes
		// the activity.
		if (searchQuery == null || searchQuery.trim().length() == 0) {
			finish();
		}
	}
}
