/*
 * Backs an alert list: the constructor links itself into the given list view, and refresh runs a
 * Filter keyed by the navigator's page index. The filter copies the app's alert list on a worker
 * thread and keeps alerts whose map id equals the index, or all of them for 0. Results reach
 * setAlerts, which swaps the list and toggles the empty view. getView reuses rows through a
 * holder, colors titles by read state, prefixes the time with a provider summary for map 16 alerts
 * and stripes the rows.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.veldefen.core.alerts.map.Fields;
import com.veldefen.datastorage.notifications.Alert;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.notifications.AlertsListView;

import java.util.ArrayList;
import java.util.List;

public class AlertsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	int itemLayout;
	
	/**
	 * setAlerts replaces this list rather than changing it.
	 */
	List<Alert> alerts = new ArrayList<Alert>();
	private Filter filter;
	
	/**
	 * When false, rows keep whatever background they had.
	 */
	public boolean showRowStripes = true;
	public AlertsListView listView;

	public AlertsAdapter(Context context, int listItemLayout, AlertsListView listView) {
		super();
		listView.adapter = this;
		this.listView = listView;
		
		inflater = LayoutInflater.from(context);
		itemLayout = listItemLayout;
		AlertListView.styleSelector(listView);
	}

	@Override
	public int getCount() {
		return alerts.size();
	}

	@Override
	public Object getItem(int index) {
		return getAlert(index);
	}

	public Alert getAlert(int index) {
		return alerts.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Alert alertItem = alerts.get(position);
		AlertViewHolder entry;
		// A new row is inflated and styled once; the time view may be absent from the layout, so
		// it is checked for null.
		if (convertView == null) {
			convertView = inflater.inflate(itemLayout, null);
			
			entry = new AlertViewHolder();
			entry.titleView = (TextView) convertView.findViewById(R.id.alert_title);
		 	entry.timeView = (TextView) convertView.findViewById(R.id.alert_time);
		 	if (entry.timeView != null) {
		 		entry.timeView.setTextColor(AppNavigator.getQuoteCache().margin());
		 		if (BaseApplication.regularTypeface != null)
		 			entry.timeView.setTypeface(BaseApplication.regularTypeface);
		 		
		 	}
		 	
		 	entry.titleView.setGravity(Gravity.LEFT);
	    	if (BaseApplication.regularTypeface != null)
	    		entry.titleView.setTypeface(BaseApplication.regularTypeface);
	    	
	    	convertView.setTag(entry);
	    } else {
	    	entry = (AlertViewHolder) convertView.getTag();
	    }
		
		// Set on every bind because rows are reused: unread titles get the fill color, read ones
		// the padding color.
		if (!alertItem.markedReadByUser)
			entry.titleView.setTextColor(AppNavigator.getQuoteCache().fillColor());
		else
			entry.titleView.setTextColor(AppNavigator.getQuoteCache().padding());
		entry.titleView.setText(alertItem.getMessage());
		
		String timeStampAppendText = "";
		// alerts of map 16 carry a source provider that is shown before the time
		if (alertItem.getMapId() == 16) {
			String sourceCode = alertItem.map.getString(Fields.SOURCE_PROVIDER.ordinal());
			String providerSummary = AppContext.getInstance().getSession().getSummaries().get(sourceCode);
			timeStampAppendText = providerSummary + " ";	
		}
		if (entry.timeView != null)
			entry.timeView.setText(timeStampAppendText + alertItem.formatTime("dd.MMM yyyy kk:mm:ss"));

		applyRowStripe(position, convertView);
		return convertView;
	}	
	
	void applyRowStripe(int position, View view) {
		if (view == null)
			return;
		
		if (!showRowStripes)
			return;	
		
		// Even rows get the border color, odd rows the grid color.
		if (position % 2 == 0)
			view.setBackgroundColor(AppNavigator.getQuoteCache().border());
		else
			view.setBackgroundColor(AppNavigator.getQuoteCache().grid());
	}
	
	static class AlertViewHolder {
		TextView titleView, timeView;
		
	}
	
	public void refresh() {
		// The page index goes in as text; Filter runs performFiltering on a worker thread and
		// publishResults on the UI thread.
		getFilter().filter(String.valueOf(AppNavigator.pageIndex));
	}

	public void setAlerts(final List<Alert> list) {
		// Null or empty input is replaced by a new empty list and the empty view is shown.
		if (list == null || list.size() <= 0) {
			listView.emptyView.setVisibility(View.VISIBLE);
			alerts = new ArrayList<Alert>();
			notifyDataSetChanged();
		} else {
			alerts = list;
			notifyDataSetChanged();
			listView.emptyView.setVisibility(View.GONE);
		}
	}

	public Filter getFilter() {
		if (filter != null)
			return filter;
		filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				setAlerts((List<Alert>)results.values);
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				final FilterResults results = new FilterResults();
				// The constraint must be decimal text. With no alert list, results carry null
				// values, which setAlerts shows as empty.
				int filterIndex = Integer.valueOf((String)constraint);
				if (AppContext.getInstance().getAlerts() == null)
					return results;
					
				// Filtering works on a copy, so later changes to the shared list do not affect it.
				List<Alert> saved = new ArrayList<Alert>(AppContext.getInstance().getAlerts());
				if (filterIndex != 0) {
					int count = saved.size();
					List<Alert> newHeaders = new ArrayList<Alert>(count);
					for (int i = 0; i < count; ++i) {
						Alert ah = saved.get(i);
						if (ah.getMapId() == filterIndex)
							newHeaders.add(ah);
					}
					results.values = newHeaders;
					results.count = newHeaders.size();
				} else {
					results.values = saved;
					results.count = saved.size();
			
				}
				return results;
			}
		};
		return filter;
	}			
}
