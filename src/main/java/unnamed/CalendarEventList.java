/*
 * Shows a block of calendar events in a list. Tapping an event with a non-empty storyId or parent
 * opens the story screen, and any other event shows a toast. setData copies the block's events
 * into the adapter and jumps to the top. scrollToTime scrolls to the first event at or after the
 * start of a given day.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.veldefen.calendar.Event;
import com.veldefen.ui.calendar.event.CalendarStoryActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarEventList extends BaseEventList {

	public CalendarEventList(Context context) {
		super(context);
		initListeners();
	}
	
	private void initListeners(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Event selected = (Event)parent.getItemAtPosition(position);
				if(selected.storyId.length() > 0 || selected.parent.length() > 0){
					Intent intent = new Intent(context, CalendarStoryActivity.class);
					intent.putExtra("com.veldefen.calendar_event", selected);
					context.startActivity(intent);
				}else{
					Toast.makeText(context, R.string.noStoryAvailable, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	public void updateEvents(List<Event> events) {
		adapter.setEvents(events);
	}
	
	@Override
	public void setData(EventBlock data) {
		super.setData(data);
		if(data.events != null){
			updateEvents(new ArrayList<Event>(data.events));
		}
		listView.setSelection(0);
	}
	
	/**
	 * Rounds time down to local midnight, then takes the first event whose timestamp is at or
	 * after it. For events at 23:00 the day before and at 09:00 on the day, the 09:00 row is
	 * chosen. If no event qualifies, the index ends on the last event. The method reads
	 * data.events, so setData must run first.
	 */
	public void scrollToTime(long time){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		
		final long millis = c.getTimeInMillis();
		
		int i = -1;
		for(Event e : data.events){
			i++;
			if(e.timestamp >= millis){
				break;
			}
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			listView.smoothScrollToPositionFromTop(i, 0);
		}else{
			listView.setSelectionFromTop(i, 0);
		}
	}
}
