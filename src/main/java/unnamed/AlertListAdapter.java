/*
 * Feeds an expandable alert list: each group row is an AlertGroupHolder and each child is an
 * AlertEditor, kept in public vectors. startSearch clears the filtered results and sets
 * filterActive. It then runs AlertFilterThread, which tests the alerts on a worker thread and
 * posts the matches to the main thread. addIfMatching adds single alerts directly. refresh sets
 * the title, resizes childHolders and notifies the registered observers. Quote views matched while
 * binding rows are collected in matches and passed to later rows and editors.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.veldefen.bridge.Alert;
import com.veldefen.bridge.Alert.AlertType;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.alert.AlertManagerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;


/**
 * Adapter for a list in which each group is one alert with at most one editor child. Groups come
 * from the full alert list when no filter applies or while filtering is set, and from
 * filteredAlerts otherwise. The same test is repeated in every accessor, so those accessors must
 * all change together.
 */
public class AlertListAdapter implements ExpandableListAdapter
{
	/**
	 * Backs register and unregister; refresh notifies it after each change.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	/**
	 * Every holder bound so far; getGroup and onGroupExpanded search it by alert.
	 */
	public Vector<AlertGroupHolder> groupHolders = new Vector<AlertGroupHolder>();
	/**
	 * One slot per group position, filled by getChildView and set back to null on collapse.
	 */
	public Vector<AlertEditor> childHolders = new Vector<AlertEditor>();
	public Vector<UserAlert> filteredAlerts = new Vector<UserAlert>();

	public Vector<UserAlert> alerts;
	private Alert.AlertType alertType;
	private final Activity activity;
	private final List<QuoteView> matches;
	/**
	 * While true, each accessor uses the full alert list even if filtered results exist; the
	 * filter thread's posted result sets it to false.
	 */
	private boolean filtering;
	/**
	 * Set by startSearch so the filtered list is shown even while it is still empty.
	 */
	private boolean filterActive = false;

	TextView titleView;

	public AlertListAdapter(Vector<UserAlert> alerts, Alert.AlertType alertType, Activity activity)
	{
		this.alerts = alerts;
		this.activity = activity;
		this.alertType = alertType;
		// childHolders is sized to the list the rows come from, so getChildView can set its slot
		// by group position.
		if (filteredAlerts.isEmpty() && filterActive == false)
			childHolders.setSize(alerts.size());
		else
			childHolders.setSize(filteredAlerts.size());

		this.matches = new ArrayList<QuoteView>();
	}


	public void refresh()
	{
		if (titleView != null) {
			switch (alertType){
				case ACTIVE:
					// A saved search index other than -1 switches the title to search results.
					if( AlertManagerActivity.savedActiveIndex != -1){
						titleView.setText(R.string.search_results_title);
					}
					else{
						titleView.setText(R.string.active_alerts_title);
					}
					// reset and clear the cached chart requests
					Alert.resetAlertCache(AppContext.getInstance().getDataSource().getHistory());
					// The history is cleared after the reset, so active rows bound after this
					// refresh create new chart requests.
					AppContext.getInstance().getDataSource().getHistory().clear();
					break;
				case TRIGGERED:
					if( AlertManagerActivity.savedTriggeredIndex != -1){
						titleView.setText(R.string.search_results_title);
					}
					else{
						titleView.setText(R.string.triggered_alerts_title);
					}
					break;
				case DELETED:
					if( AlertManagerActivity.savedDeletedIndex != -1){
						titleView.setText(R.string.search_results_title);
					}
					else{
						titleView.setText(R.string.deleted_alerts_title);
					}
					break;
			}
		}

		// An empty alert list also drops any filtered results.
		if (alerts.isEmpty())
			filteredAlerts.clear();

		// Resized on each refresh, so set(groupPosition) stays in range after the list changes.
		if (filteredAlerts.isEmpty() && filterActive == false)
			childHolders.setSize(alerts.size());
		else
		{
			childHolders.setSize(filteredAlerts.size());
		}

		getDataSetObservable().notifyChanged();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		getDataSetObservable().registerObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		getDataSetObservable().unregisterObserver(observer);
	}		
	
	@Override
	public boolean areAllItemsEnabled()
	{
		// Checks group 0 only; it is false for deleted alerts or when the shown list is empty.
		return getChildrenCount(0) > 0;
	}
	
	@Override
	public int getGroupCount()
	{
		if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
			return alerts.size();
		else
			return filteredAlerts.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Deleted alerts never get an editor child.
		if (alertType == AlertType.DELETED)
			return 0;
		else if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
			return !alerts.isEmpty() ? 1 : 0;
		else
			return 1;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		// Returns the holder already bound to the alert at this position, or null if no row for it
		// has been built yet.
		UserAlert alert = groupAlert(groupPosition);
		for (AlertGroupHolder holder : groupHolders)
		{
			if (holder.alert.equals(alert))
				return holder;
		}
		return null;
	}

	private UserAlert groupAlert(int groupPosition)
	{
		if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
			return alerts.get(groupPosition);
		return filteredAlerts.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions, which is why hasStableIds reports false.
		return (long) groupPosition;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// The slot is returned for any childPosition and may be null before the child view is
		// built.
		return childHolders.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		// A recycled view brings its holder through the tag; a new view gets a holder bound to the
		// alert at this position.
		AlertGroupHolder holder = null;
		View view = convertView;

		if (view == null)
		{
			if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
				holder = new AlertGroupHolder(activity, alerts.get(groupPosition), alertType, parent);
			else
				holder = new AlertGroupHolder(activity, filteredAlerts.get(groupPosition), alertType, parent);

			view = holder.view; 
			view.setTag(holder);
			
		} else
		{
			holder = (AlertGroupHolder) view.getTag();
		}
	
		// The alert is reassigned on every call, because a recycled holder may still carry the
		// alert of another row.
		if ((filteredAlerts.isEmpty() && filterActive == false)|| filtering)
			holder.alert = alerts.get(groupPosition);
		else			
			holder.alert = filteredAlerts.get(groupPosition);
		QuoteView match = holder.bindAlert(matches);
		// Matches are added only once, so later rows and editors can reuse a quote started for an
		// earlier row.
		if (match != null && !matches.contains(match))
			matches.add(match);
		
		// An existing holder is set back at its own index; only new holders grow the vector.
		if (groupHolders.contains(holder))
			groupHolders.set(groupHolders.indexOf(holder), holder);
		else
			groupHolders.add(holder);

		// Rows alternate between the quote cache's grid() and border() colours by even and odd
		// position.
		applyRowBackground(groupPosition, view);
		
		return view;
	}
	
	/**
	 * Builds the symbol key from a threshold or trailing condition; for any other condition the
	 * key stays null, no quote key equals it, and null is returned.
	 */
	private QuoteView findMatchFor(UserAlert alert)
	{
		AbstractCopyable condition = alert.getCondition().getCondition();
		String symbolKey = null;
		
		if (condition instanceof ThresholdCondition)
		{
			ThresholdCondition threshold = (ThresholdCondition)condition;
			symbolKey = QuoteSymbol.joinSymbolKey(threshold.getInstrument().getSymbol(), threshold.getInstrument().getMarket()); 			
		} else if (condition instanceof TrailingCondition)
		{
			TrailingCondition trailingStop = (TrailingCondition)condition;
			symbolKey = QuoteSymbol.joinSymbolKey(trailingStop.getInstrument().getSymbol(), trailingStop.getInstrument().getMarket());
		}
		for (QuoteView quote : matches)
		{
			if (quote.getQuote().getSymbolKey().equals(symbolKey))
				return quote;
		}
		
		return null;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{	
		AlertEditor holder = null;
		
		// Without a recycled view a new editor is built with the matching quote, and it is stored
		// in this position's slot.
		if (convertView == null)
		{
			if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
			{
				UserAlert alert = alerts.get(groupPosition);
				holder = new AlertEditor(activity, parent, findMatchFor(alert), alert, alertType, true, false);
			}
			else{
				UserAlert alert = filteredAlerts.get(groupPosition);
				holder = new AlertEditor(activity, parent, findMatchFor(alert), alert, alertType, true, false);
			}
			View v = holder.rootView;
			
			childHolders.set(groupPosition, holder);
			v.setTag(holder);
		}
		else
		{
			holder = (AlertEditor)convertView.getTag();
		}
		// A recycled view without a tag also gets a new editor, whose rootView is returned instead
		// of the recycled view.
		if (holder == null)
		{
			if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
			{
				UserAlert alert = alerts.get(groupPosition);
				holder = new AlertEditor(activity, parent, findMatchFor(alert), alert, alertType, true, false);
			}
			else{
				UserAlert alert = filteredAlerts.get(groupPosition);
				holder = new AlertEditor(activity, parent, findMatchFor(alert), alert, alertType, true, false);
			}
		}

		if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
			holder.alert = alerts.get(groupPosition);
		else
			holder.alert = filteredAlerts.get(groupPosition);	
		// reload runs after the alert is assigned, so the editor shows the alert for this
		// position.
		holder.reload();
		childHolders.set(groupPosition, holder);
		
		return holder.rootView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return false;
	}

	@Override
	public boolean isEmpty()
	{
		// Uses the same list test as getGroupCount, so emptiness matches the groups shown.
		if ((filteredAlerts.isEmpty() && filterActive == false) || filtering)
			return alerts.isEmpty();
		else
			return filteredAlerts.isEmpty();
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
		if (alertType == AlertType.ACTIVE)
		{
			// The position is first looked up in the list currently shown. Only when no holder
			// matches is the filtered list tried.
			UserAlert alert = groupAlert(groupPosition);
			for (AlertGroupHolder holder : groupHolders)
			{
				if (holder.alert.equals(alert))
				{
					holder.expanded = true;
					return;
				}
			}
			if (filteredAlerts.size()>0 && !filtering){
				UserAlert tempfilteredAlert;
				// Guards the filtered lookup by position before the holder search.
				if(groupPosition<=filteredAlerts.size() && groupPosition>=0){
					tempfilteredAlert = filteredAlerts.get(groupPosition);
				}
				else
					return;
				for (AlertGroupHolder holder : groupHolders)
				{
					if (holder.alert.equals(tempfilteredAlert))
					{
						holder.expanded = true;
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		if (alertType == AlertType.ACTIVE)
		{
			// The keyboard is hidden through the first holder's window token, so at least one
			// group row must have been bound.
			InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	   		manager.hideSoftInputFromWindow(groupHolders.get(0).view.getWindowToken(), 0);
	   			
			// A collapse clears the expanded flag on every holder, not just this group's.
			for (AlertGroupHolder holder : groupHolders)
				holder.expanded = false;
		}
		
		// The editor slot for this position is set to null.
		childHolders.set(groupPosition, null);
	}

	@Override
	public long getCombinedChildId(long groupId, long childId)
	{
		// Group 3, child 0 combines to 30001.
		return (groupId * 10000) + childId + 1;
	}

	@Override
	public long getCombinedGroupId(long groupId)
	{
		// Group ids are multiplied by 10000 and child ids add childId + 1, so group 3 gives 30000
		// and its child 0 gives 30001.
		return groupId * 10000;
	}

	protected DataSetObservable getDataSetObservable()
	{
		return dataSetObservable;
	}

	public List<QuoteView> getMatches()
	{
		return matches;
	}

	/**
	 * A null view is ignored.
	 */
	void applyRowBackground(int position, View convertView)
	{
		final View viewToApply = convertView;
		
		if (viewToApply == null)
			return;
		 
		if ((position % 2) == 0)
			viewToApply.setBackgroundColor(AppNavigator.getQuoteCache().grid());
		else
			viewToApply.setBackgroundColor(AppNavigator.getQuoteCache().border());
	} 
	
	/**
	 * Null criteria match nothing; a matching alert is appended to the filtered results and the
	 * list is refreshed at once.
	 */
	public boolean addIfMatching(DateRangeInfo criteria, UserAlert alert)
	{
		if (criteria == null)
			return false;
		
		if (Alert.matchesFilter(criteria, alert))
		{
			filteredAlerts.add(alert);
			refresh();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Earlier results are dropped and filterActive is set before the worker starts.
	 */
	public void startSearch(DateRangeInfo criteria)
	{
		filteredAlerts.clear();
		filterActive = true;
		// This refresh runs before the thread starts, so the empty filtered result is shown until
		// the worker's results are posted.
		refresh();
		
		AlertFilterThread alertFilterThread = new AlertFilterThread(criteria);
		alertFilterThread.start();
	}
	
	/**
	 * Reads the shared alert list on its own thread and hands the results back to the main thread.
	 */
	class AlertFilterThread extends Thread
	{
		DateRangeInfo criteria;
			
		private AlertFilterThread(DateRangeInfo criteria)
		{
			this.criteria = criteria;
		}

		@Override
		public void run()
		{
			final List<UserAlert> found = new ArrayList<UserAlert>();
			
			// The size is read again on each pass, so the loop follows the list as it stands at
			// each step.
			for (int i=0; i<alerts.size(); i++)
			{
				UserAlert alert = alerts.get(i);
				
				if (Alert.matchesFilter(criteria, alert))
					found.add(alert);
			}
			
			// The results are added and the list refreshed on the main thread, by posting to the
			// main handler.
			BaseApplication.mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (AlertListAdapter.this != null)
					{
						filteredAlerts.addAll(found);
						filtering = false;
						refresh();
					}
				}
			});
		}
	}
}
