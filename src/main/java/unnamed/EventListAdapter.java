/*
 * Backs the event ListView. It keeps the visible rows in events and, while a filter is active,
 * keeps the full list in unfilteredEvents. applyFilter either restores the full list when the
 * filter selects everything, or starts a FilterThread. That thread matches a snapshot in the
 * background and posts the result to the main handler, where only the newest thread's result is
 * applied. A load-more placeholder event at the end is removed before the list is swapped and
 * added back afterwards when showLoadMore is set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldefen.calendar.Event;
import com.veldefen.calendar.Importance;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.calendar.CalendarCheckableItem;
import com.veldefen.ui.calendar.filter.EventsFilter;
import com.veldefen.ui.views.CheckableItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class EventListAdapter extends BaseAdapter {
	/**
	 * Holds the adapter lock while matching. updateEvent takes the same lock when it adds
	 * currencies to the filter, so the currency map is not changed in the middle of a pass.
	 */
	class FilterThread extends Thread{
		private EventsFilter filter;
		// Its own snapshot, taken on the calling thread. Once filtering is on, it starts from the
		// full list rather than from the previous matches.
		private final List<Event> copy;
		public FilterThread(EventsFilter filter){
			this.filter = filter;
			this.copy = new ArrayList<Event>(filtering ? unfilteredEvents : events);
		}
		
		@Override
		public void run() {
			final List<Event> matches = new ArrayList<Event>();
			synchronized(EventListAdapter.this){
				for(Event e : copy){
					if(matchesFilter(e)){
						matches.add(e);
					}
				}
			}
			
			BaseApplication.mainHandler.post(new Runnable(){
				public void run() {
					// A later applyFilter call, or one that cleared the filter, has replaced
					// filterThread, so this stale result is dropped.
					if(filterThread != FilterThread.this){
						return;
					}
					// The placeholder is taken off the old list and appended to the new one, so it
					// stays the last row.
					if(showLoadMore){
						removeLoadMore();
					}
					events = new ArrayList<Event>(matches);
					if(showLoadMore){
						addLoadMore();
					}
					notifyDataSetChanged();
				}
			});
			
		}
		
	}
	/**
	 * Stored as the row's tag, so getView looks up the child views only when a row is first
	 * inflated.
	 */
	static class ViewHolder{
		TextView headline;
		TextView time;
		TextView actual;
		TextView consensus;
		TextView previous;
		TextView importance;
		TextView dateHeader;
		ImageView flag;
		TextView loadMoreLabel;
		View contentRow;
		View divider;
	}

	public EventsFilter filter = null;
	public boolean showLoadMore = false;
	/**
	 * While this is true, unfilteredEvents holds the full list and events holds only the matches.
	 */
	public boolean filtering = false;
	private List<Event> unfilteredEvents = null;
	private FilterThread filterThread = null;
	
	private Context context;
	private List<Event> events;
	public EventListAdapter(Context context) {
		this(context, new ArrayList<Event>());
	}
	
	public EventListAdapter(Context context, List<Event> events) {
		this.events = events;
		this.context = context;
		flagIdCache = new HashMap<String, Integer>();
		calendar = new GregorianCalendar();
		currentYear = calendar.get(Calendar.YEAR);
		if(BaseApplication.useAlternateLabels){
			actualPrefix = BaseApplication.resources.getString(R.string.actualLabelAlt) + " ";
			consensusPrefix = BaseApplication.resources.getString(R.string.consensusLabelAlt) + " ";
			previousPrefix = BaseApplication.resources.getString(R.string.previousLabelAlt) + " ";
		}else{
			actualPrefix = BaseApplication.resources.getString(R.string.actualLabel) + " ";
			consensusPrefix = BaseApplication.resources.getString(R.string.consensusLabel) + " ";
			previousPrefix = BaseApplication.resources.getString(R.string.previousLabel) + " ";
		}
	}
	
	/**
	 * The full list is copied into unfilteredEvents only when none is kept or it is empty, so
	 * repeated calls filter the original list rather than the previous matches. A null filter, or
	 * one with all three importances and every currency checked, counts as no filter. In that case
	 * the full list is restored at once, and filterThread is cleared so that a running thread's
	 * result is dropped. Otherwise the result arrives later from FilterThread.
	 */
	public void applyFilter(EventsFilter filter){
		if(showLoadMore){
			removeLoadMore();
		}
		
		if(unfilteredEvents == null || unfilteredEvents.isEmpty()){
			unfilteredEvents = new ArrayList<Event>(events);
		}
		if(filter == null || (filter.high && filter.low && filter.medium && allCurrenciesChecked(filter))){
			filtering = false;
			this.filter = null;
			events = new ArrayList<Event>(unfilteredEvents);
			unfilteredEvents = null;
			filterThread = null;
			if(showLoadMore){
				addLoadMore();
			}
			notifyDataSetChanged();
			return;
		}
		filtering = true;
		this.filter = filter;
		filterThread = new FilterThread(filter);
		filterThread.start();
	}
	
	/**
	 * An empty currency map counts as all checked, since the loop finds nothing unchecked.
	 */
	private boolean allCurrenciesChecked(EventsFilter filter){
		Collection<? extends CheckableItem> ccys = filter.ccy.values();
		for(CheckableItem item : ccys){
			if(item.isChecked == false){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * The caller's list is stored as is, not copied, so later placeholder and update edits act on
	 * it. While filtering, it also becomes the new full list and is passed through applyFilter
	 * again.
	 */
	public void setEvents(List<Event> evs){
		events = evs;
		if(filtering){
			unfilteredEvents = new ArrayList<Event>(events);
			applyFilter(filter);
		}else{
			notifyDataSetChanged();
		}
	}
	/**
	 * Tries the last slot first, where the placeholder is normally kept, and otherwise removes the
	 * first placeholder found anywhere. Each call removes at most one.
	 */
	public void removeLoadMore(){
		if(!events.isEmpty() && events.get(events.size()-1).isLoadMore){
			events.remove(events.size()-1);
		}else if(!events.isEmpty()){
			int i = -1;
			int index = -1;
			for(Event e : events){
				index++;
				if(e.isLoadMore){
					i = index;
					break;
				}
			}
			if(i != -1){
				events.remove(i);
			}
		}
	}
	/**
	 * Appends without checking for an existing placeholder, so calling it twice without
	 * removeLoadMore in between leaves two.
	 */
	public void addLoadMore(){
		Event e = new Event();
		e.isLoadMore = true;
		events.add(e);
	}

	/**
	 * Inserts or replaces one event, matched by equals. A currency the filter does not know is
	 * added to it as checked, so such events pass the currency test. While filtering, an event
	 * that fails the filter goes only to unfilteredEvents. Any other event goes into events, ahead
	 * of a trailing placeholder, and also into unfilteredEvents when that list exists. Passing
	 * refresh as false lets callers batch several updates before a single notifyDataSetChanged.
	 */
	public void updateEvent(Event event, boolean refresh){
		if(filter != null && !filter.ccy.containsKey(event.currency)){
			synchronized(this){
				filter.ccy.put(event.currency, new CalendarCheckableItem(event.currency, true));
			}
		}
		
		if(filtering && !(filtering && filter != null && matchesFilter(event))){
			if(!unfilteredEvents.contains(event)){
				unfilteredEvents.add(event);
			}else{
				int index = unfilteredEvents.indexOf(event);
				unfilteredEvents.set(index, event);
			}
		}else{
			//Event belongs in current view, so put it in events
			if(!events.contains(event)){
				if(!events.isEmpty() && events.get(events.size()-1).isLoadMore){
					events.add(events.size()-1, event);
				}else{
					events.add(event);
				}
			}else{
				int index = events.indexOf(event);
				events.set(index, event);
			}
			
			//If filtering, make sure it gets loaded in unfilteredEvents
			if(unfilteredEvents != null && !unfilteredEvents.contains(event)){
				unfilteredEvents.add(event);
			}else if(unfilteredEvents != null){
				unfilteredEvents.set(unfilteredEvents.indexOf(event), event);
			}
		}
		if(refresh){
			notifyDataSetChanged();
		}
	}

	/**
	 * Searches the full list while filtering, so paging continues from the last loaded event and
	 * not just the last match. Placeholders at the end are skipped, and null is returned when only
	 * placeholders or nothing remain.
	 */
	public Event getLastEvent() {
		List<Event> list = filtering ? unfilteredEvents : events;
		for(int i = list.size()-1; i >= 0; i--){
			if(!list.get(i).isLoadMore){
				return list.get(i);
			}
		}
		return null;
	}
	
	public int getCount() {
		return events.size();
	}

	public Object getItem(int position) {
	    return events.get(position);
	}

	public long getItemId(int position) {
	    return 0;
	}
	/**
	 * Maps an ISO code to the drawable id from getIdentifier, so each code is looked up once; a
	 * code with no drawable is stored as 0.
	 */
	private HashMap<String, Integer> flagIdCache;
	private GregorianCalendar calendar = null;
	private final int currentYear;
	
	private final String actualPrefix, consensusPrefix, previousPrefix;
	
	/**
	 * Colors, typefaces and the date header look are applied only when a row is inflated. Recycled
	 * rows keep them through the tag, so each call sets only the content for the event.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.eventListItem, null);
			convertView.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
			holder = new ViewHolder();
			holder.headline = (TextView)convertView.findViewById(R.id.headline);
			holder.headline.setTextColor(AppNavigator.getQuoteCache().padding());
			holder.actual = (TextView)convertView.findViewById(R.id.actual);
			holder.actual.setTextColor(AppNavigator.getQuoteCache().padding());
			holder.consensus = (TextView)convertView.findViewById(R.id.consensus);
			holder.consensus.setTextColor(AppNavigator.getQuoteCache().padding());
			holder.previous = (TextView)convertView.findViewById(R.id.previous);
			holder.previous.setTextColor(AppNavigator.getQuoteCache().padding());
			holder.time = (TextView)convertView.findViewById(R.id.time);
			holder.time.setTextColor(AppNavigator.getQuoteCache().padding());
			holder.importance = (TextView)convertView.findViewById(R.id.importance);
			holder.importance.setTextColor(Color.WHITE);
			holder.flag = (ImageView)convertView.findViewById(R.id.flag);
			holder.dateHeader = (TextView)convertView.findViewById(R.id.dateHeader);
			if(AppNavigator.getQuoteCache().shadowSpread() != 0){
				holder.dateHeader.setBackgroundColor(AppNavigator.getQuoteCache().shadowSpread());
				holder.dateHeader.setTextColor(AppNavigator.getQuoteCache().shadowAlpha());
			}
			else if(AppNavigator.getQuoteCache().getName().equals("White")){
				holder.dateHeader.setBackgroundColor(Color.BLACK);
			}
			else{
				holder.dateHeader.setBackgroundColor(Color.WHITE);
			}
			holder.loadMoreLabel = (TextView)convertView.findViewById(R.id.loadMore);
			holder.loadMoreLabel.setTextColor(AppNavigator.getQuoteCache().padding());
			holder.loadMoreLabel.setText(R.string.loadMore);
			holder.contentRow = convertView.findViewById(R.id.contentRow);
			holder.divider = convertView.findViewById(R.id.divider);
			
			if(BaseApplication.boldTypeface != null){
				holder.headline.setTypeface(BaseApplication.boldTypeface);
			}
			if(BaseApplication.regularTypeface != null){
				holder.time.setTypeface(BaseApplication.regularTypeface);
				holder.actual.setTypeface(BaseApplication.regularTypeface);
				holder.consensus.setTypeface(BaseApplication.regularTypeface);
				holder.previous.setTypeface(BaseApplication.regularTypeface);
				holder.importance.setTypeface(BaseApplication.regularTypeface);
				holder.dateHeader.setTypeface(BaseApplication.regularTypeface);
				holder.loadMoreLabel.setTypeface(BaseApplication.regularTypeface);
			}
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		Event entry = events.get(position);
		// A placeholder row shows only the load-more label and returns early, so none of the event
		// fields below are set for it.
		if(entry.isLoadMore){
			holder.loadMoreLabel.setVisibility(View.VISIBLE);
			holder.contentRow.setVisibility(View.GONE);
			holder.divider.setVisibility(View.GONE);
			holder.dateHeader.setVisibility(View.GONE);
			
			return convertView;
		}else{
			holder.loadMoreLabel.setVisibility(View.GONE);
			holder.contentRow.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
		}
		
		String d = null;
		
		// When realTime is set, the headline gets a period suffix. Weekly recurrences show day and
		// month, other events show the month only, and the year is added when realTime falls
		// outside currentYear. The four patterns give forms such as "Headline (dd MMMM)" or
		// "Headline (MMM yyyy)".
		if(entry.realTime != -1){
			calendar.setTimeInMillis(entry.realTime);
			final int realYear = calendar.get(Calendar.YEAR);
			if(realYear == currentYear){
				if("week".equalsIgnoreCase(entry.recurrenceType)){
					d = entry.headline + " (" + android.text.format.DateFormat.format("dd MMMM", entry.realTime) + ")";
				}else{
					d = entry.headline + " (" + android.text.format.DateFormat.format("MMMM", entry.realTime) + ")"; 
				}
			}else{
				if("week".equalsIgnoreCase(entry.recurrenceType)){
					d = entry.headline + " (" + android.text.format.DateFormat.format("dd MMMM yyyy", entry.realTime) + ")";
				}else{
					d = entry.headline + " (" + android.text.format.DateFormat.format("MMM yyyy", entry.realTime) + ")";
				}
			}
		}else{
			d = entry.headline;
		}
		holder.headline.setText(d);
		
		// NaN marks a missing figure and blanks the field. Otherwise prefix, number and symbol are
		// joined, so actual 2.5 with symbol "%" shows the prefix followed by "2.5%".
		if(!Double.isNaN(entry.actual)){
			holder.actual.setText(actualPrefix + entry.actual + entry.symbol);
		}else{
			holder.actual.setText("");
		}

		if(!Double.isNaN(entry.consensus)){
			holder.consensus.setText(consensusPrefix + entry.consensus + entry.symbol);
		}else{
			holder.consensus.setText("");
		}

		if(!Double.isNaN(entry.previous)){
			holder.previous.setText(previousPrefix + entry.previous + entry.symbol);
		}else{
			holder.previous.setText("");
		}
		
		holder.time.setText(android.text.format.DateFormat.format("kk:mm", entry.timestamp));
		holder.importance.setText(Importance.getLabelResId(entry.importance));
		holder.importance.setBackgroundColor(BaseApplication.resources.getColor(Importance.getIconResId(entry.importance)));
		
		String previousDate = null;
		if(flagIdCache.containsKey(entry.isoCode)){
			holder.flag.setImageResource(flagIdCache.get(entry.isoCode));
		}else{
		
			Integer id = BaseApplication.resources.getIdentifier(entry.isoCode, "drawable", AppNavigator.appContext.getPackageName());
			flagIdCache.put(entry.isoCode, id);
			holder.flag.setImageResource(id);
		}
		
		// The header is shown only when this row's date string differs from the row above. The
		// first row, and the first row of each new day, get a header, and later rows on the same
		// date hide theirs.
		String date = (String)android.text.format.DateFormat.format("E, MMM dd, yyyy", entry.timestamp);
		holder.dateHeader.setText(date);
			
		if(position > 0){
			previousDate = (String)android.text.format.DateFormat.format("E, MMM dd, yyyy", events.get(position - 1).timestamp);
		}
		
		if(!date.equals(previousDate)){
			holder.dateHeader.setVisibility(View.VISIBLE);
		}else{
			holder.dateHeader.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * An event passes only when the filter enables its importance and its currency is in
	 * filter.ccy and checked. With an empty currency map nothing passes, and an importance other
	 * than HIGH, MEDIUM or LOW never passes.
	 */
	private boolean matchesFilter(Event e){
		if(filter == null) return true;//If we don't have a filter, everything matches
		
		boolean impFilterMatches = false;
		if(filter.high && e.importance == Importance.HIGH || 
		   filter.low && e.importance == Importance.LOW ||
		   filter.medium && e.importance == Importance.MEDIUM){
			impFilterMatches = true;
		}
		
		boolean currencyFilterMatches = false;
		if(filter.ccy.size() > 0 && 
		   filter.ccy.containsKey(e.currency) && 
		   filter.ccy.get(e.currency).isChecked){
			currencyFilterMatches = true;
		}
				
		return impFilterMatches && currencyFilterMatches;
	}
};
