/*
 * Lets the user choose which calendar events to show, by importance and by currency, in a
 * multiple-choice list. onCreate builds the rows from the EventsFilter passed in the intent, or
 * from every event's currency with all rows checked when no filter is given. On back press
 * saveFilter copies the list's checked states into the filter, and the filter is returned to the
 * caller together with the caller's fragId. When every row is checked, the filter is dropped and
 * only the fragId is returned.
 */
package com.veldefen.ui.calendar.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ListView;

import com.veldefen.calendar.Event;
import com.veldefen.calendar.Importance;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.calendar.CalendarCheckableItem;
import com.veldefen.ui.views.CheckableItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.CalendarManager;
import unnamed.CheckableListAdapter;
import unnamed.BaseCheckableListAdapter;
import unnamed.R;

public class CalendarFilterActivity extends BaseActivity {

	private EventsFilter filter = null;
	private ListView listView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As in the other calendar screens, a price scale of -1 redirects to the default activity.
		if (AppContext.getInstance().getPriceScale() == -1) {
    		startActivity(new Intent().setClass(this,
    				getAppInstance().getDefaultActivityClass()));
            finish();
        	return;
    	}
		setContentView(R.layout.u);		
		clearActionBar();
        findViewById(R.id.cZ).setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		filter = (EventsFilter) getIntent().getSerializableExtra("com.veldefen.calendar_filter");
		listView = (ListView) findViewById(R.id.bY);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		List<CheckableItem> items = new ArrayList<CheckableItem>();
		// The order is fixed: high, medium and low importance first, then one row per currency.
		// The checked states below are set by index in this same order.
		items.add(new CalendarCheckableItem(Importance.HIGH, filter == null ? true : filter.high));
		items.add(new CalendarCheckableItem(Importance.MEDIUM, filter == null ? true : filter.medium));
		items.add(new CalendarCheckableItem(Importance.LOW, filter == null ? true : filter.low));
		
		if (filter == null) {
			filter = new EventsFilter();
			// A new filter keys its currencies by code, so repeated currencies among the events
			// give one row each.
			for (Event event : CalendarManager.getInstance().getAllEvents()) {
				filter.ccy.put(event.currency, new CalendarCheckableItem(event.currency, true));
			}
		}
		for (CalendarCheckableItem item : filter.ccy.values()) {
			items.add(item);
		}
		listView.setAdapter(new CheckableListAdapter(this, items, listView));
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		int index = 0;
		for (CheckableItem item : items) {
			listView.setItemChecked(index++, item.isChecked);
		}
	}
	
	@Override
	public void onBackPressed() {
		saveFilter();
		if (filter == null) {
			// A null filter here means every row was checked, so the caller receives no filter and
			// shows all events.
			setResult(Activity.RESULT_OK, new Intent().putExtra("fragId", getIntent().getIntExtra("fragId", 0)));
		} else {
			setResult(Activity.RESULT_OK, new Intent().putExtra("com.veldefen.calendar_filter", filter).
					putExtra("fragId", getIntent().getIntExtra("fragId", 0)));
		}
		super.onBackPressed();
	}
	
	// a filter with every item checked is dropped, as it filters nothing
	private void saveFilter() {
		List<CheckableItem> items = ((BaseCheckableListAdapter) listView.getAdapter()).getItems();
		SparseBooleanArray ary = listView.getCheckedItemPositions();
		int N = ary.size();
		int checked = 0;
		for (int i = 0; i < N; i++) {			
			// The i-th stored position is paired with the i-th item.
			boolean isChecked = ary.get(ary.keyAt(i));
			CalendarCheckableItem item = (CalendarCheckableItem) items.get(i);
			item.isChecked = isChecked;
			if (item.importance == Importance.HIGH) {
				filter.high = isChecked;
			} else if (item.importance == Importance.MEDIUM) {
				filter.medium = isChecked;
			} else if (item.importance == Importance.LOW) {
				filter.low = isChecked;
			} else {
				// Currency rows are found by their text in the filter's currency map.
				filter.ccy.get(item.text).isChecked = isChecked;
			}
			if (isChecked) {
				checked++;
			}
		}
		// For example, 3 importance rows plus 4 currencies all checked gives 7 of 7, and the
		// filter becomes null.
		if (items.size() == checked) {
			filter = null;
		}
	}
}
