/*
 * Pages through events for a query, 20 per request. The first request uses requestEventsForDays.
 * Later ones use requestEventsInRange, ending one millisecond before the last loaded event's
 * timestamp. onEventsLoaded seeds or merges each page into the adapter and keeps a load-more row
 * at the end only while pages return events; tapping that row loads the next page.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.veldefen.calendar.Event;
import com.veldefen.ui.calendar.event.CalendarStoryActivity;

import java.util.ArrayList;
import java.util.List;

public class PagedEventList extends BaseEventList {
	private String query = null;
	private CalendarManager.EventCallback listener = null;
	
	public PagedEventList(Context context, String query, CalendarManager.EventCallback listener) {
		super(context);
		this.query = query;
		this.listener = listener;
		initListeners();
	}
	
	private void initListeners(){
		adapter.showLoadMore = true;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Event selected = (Event)parent.getItemAtPosition(position);
				if(!selected.isLoadMore){
					Intent intent = new Intent(context, CalendarStoryActivity.class);
					intent.putExtra("com.veldefen.calendar_event", selected);
					context.startActivity(intent);
				}else{
					loadNext();
				}
			}
		});
		loadNext();
	}
	
	/**
	 * The list is disabled while a page loads, so its rows ignore taps until hideProgress runs.
	 */
	@Override
	public void showProgress() {
		listView.setEnabled(false);
		super.showProgress();
	}
	
	@Override
	public void hideProgress() {
		listView.setEnabled(true);
		super.hideProgress();
	}
	
	/**
	 * getCount includes the placeholder. A list holding only the placeholder therefore takes the
	 * range branch, where getLastEvent returns null and progress is hidden without any request.
	 */
	private void loadNext(){
		showProgress();
		if(adapter.getCount() == 0){
			CalendarManager.getInstance().requestEventsForDays(query, 20, listener);
		}else{
			Event last = adapter.getLastEvent();
			if(last == null){
				hideProgress();
				return;
			}
			CalendarManager.getInstance().requestEventsInRange(query, -1L, last.timestamp - 1, 20, listener);
		}
	}
	
	@Override
	public void onEventsLoaded(List<Event> events){
		List<Event> copy = new ArrayList<Event>(events);
		if(adapter.getCount() == 0){
			adapter.setEvents(copy);
		}else{
			adapter.removeLoadMore();
			for(Event e : copy){
				adapter.updateEvent(e, false);
			}
		}
		if(copy.size() == 0){
			adapter.removeLoadMore();
			adapter.showLoadMore = false;
		}else{
			adapter.showLoadMore = true;
			adapter.addLoadMore();
		}
		adapter.notifyDataSetChanged();
	}
}
