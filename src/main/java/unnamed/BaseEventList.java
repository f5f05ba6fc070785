/*
 * Builds an event list screen by inflating a layout that holds a ListView, wiring an
 * EventListAdapter into it with a divider and an empty view, and offering a progress overlay that
 * is inflated on first use. Subclasses override setData, updateEvents and onEventsLoaded to feed
 * events into the adapter. The base setData only stores the block, and the other two do nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseApplication;

import java.util.List;

public abstract class BaseEventList {
	public ListView listView;
	public View rootView;
	public EventListAdapter adapter;
	public EventBlock data = null;
	
	private View progressView = null;
	
	protected Context context;
	public BaseEventList(Context context){
		this.context = context;
		initViews();
	}

	/**
	 * Runs from the constructor, so listView, rootView and adapter are already set before any
	 * subclass constructor body runs.
	 */
	protected void initViews() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.eventList, null, false);
		listView = (ListView)rootView.findViewById(R.id.listView);
		adapter = new EventListAdapter(context);
		listView.setDivider(new ColorDrawable(AppNavigator.getQuoteCache().inner()));
		listView.setDividerHeight((int) (1 * BaseApplication.density));
		listView.setAdapter(adapter);
		AlertListView.styleSelector(listView);
		View emptyView = rootView.findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);
	}
	
	/**
	 * The stub is inflated on the first call only; later calls just make the inflated view visible
	 * again.
	 */
	public void showProgress(){
		if(progressView == null){
			progressView = ((ViewStub)rootView.findViewById(R.id.progressStub)).inflate();
		}else{
			progressView.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideProgress(){
		if(progressView != null){
			progressView.setVisibility(View.GONE);
		}
	}
	
	public void setData(EventBlock data) {
		this.data = data;
	}
	
	public void updateEvents(List<Event> events){}
	public void onEventsLoaded(List<Event> events){}
}
