/*
 * Shows calendar events either one week at a time or as a list of search results, depending on
 * whether the launching intent is a search. In week mode it keeps a list of loaded week blocks
 * with later weeks first, and weekOffset indexes the week on screen. Next and previous walk that
 * list, adding new seven-day blocks at either end and asking the shared CalendarManager to load
 * any block it does not already hold. Loads report back through one EventCallback, which sorts the
 * events, adds unseen currencies to the events filter, updates the list view and re-enables the
 * day buttons that are disabled while a load runs. The filter goes to and comes back from a filter
 * screen, is applied to the list adapter, and is saved per connection in shared preferences.
 */
package com.veldefen.ui.calendar;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Layout;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.actionbar.ActionBarView;
import com.veldefen.ui.calendar.filter.CalendarFilterActivity;
import com.veldefen.ui.calendar.filter.EventsFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppUtils;
import unnamed.BaseEventList;
import unnamed.CalendarEventList;
import unnamed.CalendarManager;
import unnamed.ColorStyle;
import unnamed.EventBatch;
import unnamed.EventBlock;
import unnamed.PopupMenuItem;
import unnamed.PagedEventList;
import unnamed.R;
import unnamed.StringUtils;
import unnamed.QuoteListSaver;

public class CalendarActivity extends BaseActivity {

	/**
	 * The list view in use: a CalendarEventList in week mode or a PagedEventList in search mode,
	 * and code for each mode casts it to match.
	 */
	private BaseEventList weekView;
	private CalendarManager.EventCallback loadListener;
	/**
	 * Loaded weeks, later weeks at lower indexes; weekOffset is the index of the shown week and
	 * starts at 1 because setup puts the following week at index 0 and the current week at 1.
	 */
	private List<EventBlock> weeks = new ArrayList<EventBlock>();
	private int weekOffset = 1;
	private EventBlock selectedWeek;
	/**
	 * In week mode it is kept at the start of the earliest week in weeks, so previousWeek can step
	 * another seven days back from it.
	 */
	private Calendar calendar;
	private List<View> dayButtons;
	private long startMillis = -1;
	private long endMillis = -1;
	/**
	 * The current week's block, used by thisWeek and today, and to tell when the current week's
	 * data has arrived.
	 */
	private EventBlock thisWeekData;
	private EventsFilter eventsFilter;
	private boolean searchMode;

	/**
	 * Read once, when the class is loaded.
	 */
	public final static String suggestionAuthority = AppContext.getInstance().getSettings().getSuggestionAuthority();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If this returns early no list is built, and onResume then returns early because weekView
		// is still null.
		if (!isActivityVisible()) {
			return;
		}
		searchMode = false;
		ColorStyle style = getAppInstance().getColorStyle();
		setContentView(R.layout.calendar_activity);

		findViewById(R.id.calendar_root).setBackgroundColor(style.startColor());

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			searchMode = true;
			setupSearchResults();
		}
		else {
			setupWeekView();
		}
		
		setupActionBar();
	}
	
	/**
	 * Search mode gets a home button that goes up and a results title; week mode adds account and
	 * search items after the filter item.
	 */
	private void setupActionBar() {
		List<PopupMenuItem> menuItems = new ArrayList<PopupMenuItem>();
		menuItems.add(new PopupMenuItem(getString(R.string.filter), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openFilter();
			}
		}));
		if (searchMode) {
			ActionBarView.HomeClickListener listener = new ActionBarView.HomeClickListener() {
				@Override
				public boolean onHomeClick(View view) {
					goUp(view);
					return true;
				}
			};
			setupActionBarWithHandler(menuItems, 14, getString(R.string.search_results), listener);
		}
		else {
			menuItems.add(createAccountMenuItem());
			PopupMenuItem searchItem = new PopupMenuItem(getString(R.string.search), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					globalSearch(view);
				}
			});
			searchItem.setIndent(R.drawable.search_icon);
			menuItems.add(searchItem);
			setHeaderWithItems(getString(R.string.calendar), menuItems);
		}
	}
	
	// Gives every day button two lines if any label wraps or is cut off, otherwise one.
	private void setButtonLines(boolean firstAttempt) {
		if (dayButtons == null) {
			collectDayButtons();
		}
		int unified = 0;
		if (!firstAttempt) {
			for (View view : dayButtons) {
				Button button = (Button) view;
				int lines = button.getLineCount();
				// A line count of 0 means the buttons have not been laid out yet, so all lines are
				// left unchanged until a later layout change.
				if (lines == 0) {
					return;
				}
				if (lines > 1) {
					unified = 1;
					break;
				}
				// If the text fits on one line but that line ends before the last character, the
				// label was cut off; e.g. a nine-character label whose only line ends at 5 counts
				// as wrapping.
				Layout l = button.getLayout();
				int end = l.getLineEnd(lines - 1);
				if (end < button.getText().length()) {
					unified = 1;
					break;
				}
			}
			// Until here unified is only a flag for a wrapped label; it now becomes the line
			// count, 2 if any label wrapped and 1 otherwise.
			if (unified != 0) {
				unified = 2;
			}
			else {
				unified = 1;
			}
		}
		for (View view : dayButtons) {
			Button button = (Button) view;
			if (firstAttempt) {
				button.setLines(2);
			}
			else {
				button.setLines(unified);
			}
		}
	}
	
	/**
	 * Caches the children of day_buttons once; later calls keep the first list.
	 */
	private void collectDayButtons() {
		if (dayButtons == null) {
			dayButtons = new ArrayList<View>();
			ViewGroup weekRoot = (ViewGroup) findViewById(R.id.day_buttons);
			int childCount = weekRoot.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = weekRoot.getChildAt(i);
				dayButtons.add(child);
			}
		}
	}
	
	/**
	 * When called first it also fills the cache, so enableDayButtons can later reach the same
	 * buttons.
	 */
	private void disableDayButtons() {
		if (dayButtons == null) {
			dayButtons = new ArrayList<View>();
			ViewGroup weekRoot = (ViewGroup) findViewById(R.id.day_buttons);
			int childCount = weekRoot.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = weekRoot.getChildAt(i);
				dayButtons.add(child);
				child.setEnabled(false);
			}
		}
		else {
			for (View view : dayButtons) {
				view.setEnabled(false);
			}
		}
	}
	
	/**
	 * Does nothing until the buttons have been collected.
	 */
	private void enableDayButtons() {
		if (dayButtons != null) {
			for (View view : dayButtons) {
				view.setEnabled(true);
			}
		}
	}
	
	/**
	 * Search mode: the query from the search intent is recorded as a recent suggestion and loaded
	 * into a paged list, and the day buttons are hidden because there are no weeks to move
	 * between.
	 */
	private void setupSearchResults() {
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		// Queries are saved under the calendar's suggestion authority, which the calendar search
		// screen reads them back from.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, suggestionAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.saveRecentQuery(query, null);
		if (this.eventsFilter == null) {
			this.eventsFilter = (EventsFilter) getIntent().getSerializableExtra("com.veldefen.calendar_filter");
		}
		this.loadListener = new CalendarManager.EventCallback() {
			@Override
			public void onEventsLoaded(List<Event> results) {
				// Results are ordered by the event timestamp comparator before the paged list
				// shows them.
				Collections.sort(results, Event.newsTimestampComparator());
				if (weekView instanceof PagedEventList) {
					PagedEventList pagedList = (PagedEventList)weekView;
					pagedList.hideProgress();
					pagedList.onEventsLoaded(results);
				}
				enableDayButtons();
			}
			
			@Override
			public void onBlockLoaded(EventBlock block) {
				
			}
			
			@Override
			public void onBlockRemoved(EventBlock block) {
				if (weekView instanceof PagedEventList) {
					PagedEventList pagedList = (PagedEventList)weekView;
					pagedList.hideProgress();
				}
				enableDayButtons();
			}
			
			@Override
			public void onBatchLoaded(EventBatch batch) {
				
			}
		};
		weekView = new PagedEventList(this, query, loadListener);
		((FrameLayout)findViewById(R.id.list_container)).addView(weekView.rootView);
		findViewById(R.id.day_buttons).setVisibility(View.GONE);
	}
	
	private void setupWeekView() {
		// From Honeycomb on, line counts are rechecked each time the button row's width changes.
		// The check is posted to the main handler so it runs after that layout pass has set the
		// new line counts. Older versions just use two lines.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			findViewById(R.id.day_buttons).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int previousRight = oldRight;
					int currentRight = right;
					if (previousRight != currentRight) {
						BaseApplication.mainHandler.post(new Runnable() {
							@Override
							public void run() {
								setButtonLines(false);
							}
						});
					}
				}
			});
		}
		else {
			setButtonLines(true);
		}
		if (this.eventsFilter == null) {
			this.eventsFilter = (EventsFilter) getIntent().getSerializableExtra("com.veldefen.calendar_filter");
		}
		this.loadListener = new CalendarManager.EventCallback() {
			@Override
			public void onEventsLoaded(List<Event> results) {

			}
			
			@Override
			public void onBlockLoaded(EventBlock block) {
				Collections.sort(block.events);
				addCurrencyItems(block.events);
				// Only the week on screen is refreshed; a block loaded for another week stays in
				// weeks until it is selected.
				if (block == selectedWeek) {
					weekView.hideProgress();
					weekView.setData(block);
				}
				// When the current week arrives, today selects it and scrolls to the present time.
				if (block == thisWeekData) {
					today(null);
				}
				enableDayButtons();
			}
			
			@Override
			public void onBlockRemoved(EventBlock block) {
				if (block == selectedWeek) {
					weekView.hideProgress();
				}
				enableDayButtons();
			}
			
			@Override
			public void onBatchLoaded(EventBatch batch) {

			}
		};

		selectedWeek = new EventBlock();
		weeks.add(selectedWeek);

		// The calendar is moved to midnight on the first day of this week (start S), so the
		// current week runs from S to S+7 days and the next week from S+7 to S+14. After the -14
		// step the calendar is back at S, the start of the earliest loaded week.
		calendar = GregorianCalendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		EventBlock nextWeek = new EventBlock();
		startMillis = calendar.getTimeInMillis();
		calendar.add(Calendar.DAY_OF_MONTH, 7);
		endMillis = calendar.getTimeInMillis();

		nextWeek.startTime = calendar.getTimeInMillis();
		calendar.add(Calendar.DAY_OF_MONTH, 7);
		nextWeek.endTime = calendar.getTimeInMillis();
		// The next week goes in front, leaving weeks as [next, current] to match weekOffset 1.
		weeks.add(0, nextWeek);
		calendar.add(Calendar.DAY_OF_MONTH, -14);

		selectedWeek.endTime = endMillis;
		selectedWeek.startTime = startMillis;
		weekView = new CalendarEventList(this);
		((FrameLayout) findViewById(R.id.list_container)).addView(weekView.rootView);
		weekView.showProgress();
		disableDayButtons();
		// If the manager already holds a block for this range, that block replaces the placeholder
		// in weeks and is shown at once; otherwise the placeholder is handed to the manager to
		// load, and the callback fills it.
		EventBlock weekData = CalendarManager.getInstance().getBlockAt(selectedWeek.startTime, selectedWeek.endTime);
		if (weekData == null) {
			CalendarManager.getInstance().addBlock(selectedWeek, loadListener);
		}
		else {
			EventBlock block = weekData;
			List<Event> weekEvents = CalendarManager.getInstance().getAllEvents();
			addCurrencyItems(weekEvents);
			weeks.set(weeks.indexOf(selectedWeek), block);
			selectedWeek = weekData;
			weekView.hideProgress();
			enableDayButtons();
			weekView.setData(selectedWeek);
		}
		this.weekView.data = selectedWeek;
		this.thisWeekData = selectedWeek;
	}
	
	/**
	 * Adds each currency that is not yet in the filter's ccy map as a checked item, so newly seen
	 * currencies are shown by default. Does nothing while no filter is set.
	 */
	private void addCurrencyItems(List<Event> newEvents) {
		if (this.eventsFilter == null) {
			return;
		}
		for (Event event : newEvents) {
			if (!this.eventsFilter.ccy.containsKey(event.currency)) {
				// The adapter's filter thread reads this map under the adapter's lock.
				synchronized (weekView.adapter) {
					this.eventsFilter.ccy.put(event.currency, new CalendarCheckableItem(event.currency, true));
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (weekView == null) {
			return;
		}
		// Only week mode listens to the shared manager for block changes.
		if (!searchMode) {
			CalendarManager.getInstance().subscribe(loadListener);
		}
		// With no filter from the intent, the one saved for the current connection id in
		// onActivityResult is restored and applied.
		if (eventsFilter == null) {
			SharedPreferences preferences = QuoteListSaver.getPreferencesFor(this, getAppInstance().getConnectionChecker().getConnectionSettings().getId());
			String serFilter = preferences.getString("calendar_filter", null);
			if (serFilter != null) {
				eventsFilter = (EventsFilter) AppUtils.deserializeFromBase64(serFilter);
				weekView.adapter.applyFilter(eventsFilter);
			}
		}
	}

	/**
	 * Moves one week later. Going past index 0 builds a new seven-day block that starts at the
	 * shown week's end and puts it at index 0, unless the shown week has no events, in which case
	 * nothing changes. E.g. at offset 0 the offset drops to -1, is reset to 0, and the new week
	 * becomes weeks[0].
	 */
	public void nextWeek(View view) {
		weekOffset--;
		if (weekOffset < 0) {
			weekOffset = 0;
			if (selectedWeek.events.isEmpty()) {
				return;
			}
			startMillis = selectedWeek.endTime;
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			gregorianCalendar.setTimeInMillis(startMillis);
			gregorianCalendar.add(Calendar.DAY_OF_MONTH, 7);
			endMillis = gregorianCalendar.getTimeInMillis();
			selectedWeek = new EventBlock();
			selectedWeek.endTime = endMillis;
			selectedWeek.startTime = startMillis;
			EventBlock weekData = CalendarManager.getInstance().getBlockAt(selectedWeek.startTime, selectedWeek.endTime);
			if (weekData == null) {
				CalendarManager.getInstance().addBlock(selectedWeek, loadListener);
			}
			else {
				List<Event> weekEvents = CalendarManager.getInstance().getAllEvents();
				addCurrencyItems(weekEvents);
				selectedWeek = weekData;
				weekView.hideProgress();
				weekView.setData(selectedWeek);
			}
			weeks.add(0, selectedWeek);
		}
		else {
			selectedWeek = weeks.get(weekOffset);
		}

		weekView.hideProgress();
		// An empty, incomplete newest week starts a load, with progress shown and day buttons
		// disabled until the callback runs.
		if (weekOffset == 0 && selectedWeek.events.isEmpty()) {
			if (!selectedWeek.complete) {
				weekView.showProgress();
				disableDayButtons();
				CalendarManager.getInstance().addBlock(selectedWeek, loadListener);
			}
		}
		weekView.setData(selectedWeek);
		reloadIfStale(selectedWeek);
	}

	/**
	 * Moves one week earlier. Past the end of weeks, a new block is appended that runs from seven
	 * days before calendar up to calendar, and calendar moves back with it so it stays at the
	 * earliest start.
	 */
	public void previousWeek(View view) {
		weekOffset++;
		weekView.hideProgress();
		if (weekOffset >= weeks.size()) {
			endMillis = calendar.getTimeInMillis();
			calendar.add(Calendar.DAY_OF_MONTH, -7);
			startMillis = calendar.getTimeInMillis();
			selectedWeek = new EventBlock();
			selectedWeek.startTime = startMillis;
			selectedWeek.endTime = endMillis;
			EventBlock weekData = CalendarManager.getInstance().getBlockAt(selectedWeek.startTime, selectedWeek.endTime);
			if (weekData == null) {
				CalendarManager.getInstance().addBlock(selectedWeek, loadListener);
				weekView.showProgress();
				disableDayButtons();
			}
			else {
				List<Event> weekEvents = CalendarManager.getInstance().getAllEvents();
				addCurrencyItems(weekEvents);
				selectedWeek = weekData;
				weekView.hideProgress();
				weekView.setData(selectedWeek);
			}
			weeks.add(selectedWeek);
		}
		else {
			selectedWeek = weeks.get(weekOffset);
			if (selectedWeek.complete) {
				weekView.showProgress();
				disableDayButtons();
			}
		}

		weekView.setData(selectedWeek);
		reloadIfStale(selectedWeek);
	}
	
	/**
	 * Looks up the manager's block covering the present instant; if one is found it is shown and
	 * scrolled to now, with weekOffset taken from thisWeekData. Without one it falls back to
	 * thisWeek. The cast holds only in week mode.
	 */
	public void today(View view) {
		long now = System.currentTimeMillis();
		EventBlock weekData = findWeekAt(now);
		if (weekData == null) {
			thisWeek(null);
		}
		else {
			selectedWeek = weekData;
			weekOffset = weeks.indexOf(thisWeekData);
			this.weekView.setData(selectedWeek);
			CalendarEventList eventList = (CalendarEventList) this.weekView;
			eventList.scrollToTime(now);
			reloadIfStale(selectedWeek);
		}
	}

	public void thisWeek(View view) {
		weekOffset = weeks.indexOf(thisWeekData);
		selectedWeek = thisWeekData;
		this.weekView.setData(selectedWeek);
		reloadIfStale(selectedWeek);
	}
	
	/**
	 * Reloads a block that is not complete and was last fetched at least an hour ago; a fetchTime
	 * of -1 is never reloaded here.
	 */
	private void reloadIfStale(EventBlock block) {
		if (!block.complete) {
			if (block.fetchTime != -1) {
				long diff = System.currentTimeMillis() - block.fetchTime;
				if (diff >= DateUtils.HOUR_IN_MILLIS) {
					CalendarManager.getInstance().addBlock(block, loadListener);
				}
			}
		}
	}
	
	/**
	 * A zero-length range, so the block returned is the one containing time.
	 */
	private EventBlock findWeekAt(long time) {
		return CalendarManager.getInstance().getBlockAt(time, time);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending loads in the shared manager when the screen goes away.
		CalendarManager.getInstance().clearPending();
	}
	
	/**
	 * Sends the current filter to the filter screen; the edited one comes back in onActivityResult
	 * under request code 2000.
	 */
	public void openFilter() {
		Intent intent = new Intent(this, CalendarFilterActivity.class);
		intent.putExtra("com.veldefen.calendar_filter", this.eventsFilter);
		startActivityForResult(intent, 2000);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2000 && resultCode == RESULT_OK) {
			this.eventsFilter = (EventsFilter) data.getSerializableExtra("com.veldefen.calendar_filter");
			this.weekView.adapter.applyFilter(this.eventsFilter);
			SharedPreferences preferences = QuoteListSaver.getPreferencesFor(this, getAppInstance().getConnectionChecker().getConnectionSettings().getId());
			// A null filter removes the saved entry so that onResume does not restore an old one.
			if (this.eventsFilter != null) {
				preferences.edit().putString("calendar_filter", StringUtils.serializeToBase64(this.eventsFilter)).commit();
			}
			else {
				preferences.edit().remove("calendar_filter").commit();
			}
		}
	}
	
	/**
	 * The search screen is not kept in the back stack.
	 */
	public void globalSearch(View view) {
		BaseApplication application = getAppInstance();
		Intent intent = new Intent(this, application.getCalendarSearchActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	
	@Override
	public boolean onSearchRequested() {
		BaseApplication application = getAppInstance();
		Intent intent = new Intent(this, application.getCalendarSearchActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		return false;
	}
	
}
