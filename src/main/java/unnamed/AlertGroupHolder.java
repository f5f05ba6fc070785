/*
 * Builds one row of an alert list and fills it with an alert's instrument, type, dates and state;
 * for trailing alerts it also fills a computed stop level. The constructor inflates the row and
 * bindViews styles its text views. bindAlert then fills them for the current alert. For an active
 * alert with a matched quote, it either refreshes the threshold text from the quote or attaches
 * the holder to a chart request shared through the data source's history. The chart callbacks and
 * onValueUpdate lead into updateDisplay, which places the reference date in the loaded series and
 * posts the formatted level to the main thread. bindAlert must run first, because those paths read
 * matchedItem and subscription.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldefen.bridge.Alert;
import com.veldefen.bridge.Alert.AlertType;
import com.veldefen.ui.BaseApplication;

import java.util.Calendar;
import java.util.Date;


/**
 * Passes itself as the render target when bindAlert requests a series, so the series reports back
 * through the overridden methods below.
 */
public class AlertGroupHolder implements ChartRenderTarget
{
	private final Activity activity;
	public UserAlert alert;
	/**
	 * The adapter sets this to true when the group expands and to false for every holder on a
	 * collapse.
	 */
	public boolean expanded = false;
	View view;
	private TextView titleView;
	private TextView detailView;
	private TextView typeView;
	private TextView expiryView;
	private TextView createdView;
	private TextView conditionView;
    private TextView thresholdView;
	private LayoutInflater inflater;
	private Alert.AlertType alertType;
	private QuoteView matchedItem;
	/**
	 * True for trailing conditions and false for threshold ones; onValueUpdate picks its branch
	 * from it.
	 */
	private boolean isSimpleAlert = false;
	/**
	 * Chart request for a trailing alert's symbol and frequency; bindAlert may swap it for an
	 * equal request already in history, so that holders share one series.
	 */
	private ChartRequest subscription = null;
	
	/**
	 * baseValue, startIndex and endIndex stay at -1 until updateDisplay finds the reference date
	 * in the loaded dates.
	 */
	double baseValue = -1;
    int startIndex = -1;
    int endIndex = -1;
    private String alertLevelText = null;
    private String frequencyLabel = null;
    /**
     * Point count to request on a retry, reported by getWantedPointCount. 0 means no retry is pending.
     */
    private int wantedPointCount = 0;
	
    /**
     * Passed to PriceFormat.formatValue for the level text; addMarker and addOverlay overwrite it.
     */
    int timeframe = 5;
    /**
     * level and comparison are computed in updateDisplay and read later inside the posted
     * runnable.
     */
    double level;
    String comparison;    

	public AlertGroupHolder(Activity activity, UserAlert alert, Alert.AlertType alertType, ViewGroup parent)
	{
		this.activity = activity;
		this.alert = alert;
		this.alertType = alertType;
		
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false, so the adapter can return this view as the row and tag
		// it with the holder.
		view = inflater.inflate(R.layout.alert_group_row, parent, false);
		bindViews();
	}
	
	private void bindViews()
	{
		titleView = (TextView)view.findViewById(R.id.alert_title);
		detailView = (TextView)view.findViewById(R.id.alert_detail);
		typeView = (TextView)view.findViewById(R.id.alert_type);
		thresholdView = (TextView)view.findViewById(R.id.alert_threshold);
		expiryView = (TextView)view.findViewById(R.id.alert_expiry);
		createdView = (TextView)view.findViewById(R.id.alert_created);
		conditionView = (TextView)view.findViewById(R.id.alert_condition);
				
		// Text colours come from the quote cache's padding() value; expiry and created colours are
		// set per alert type in bindAlert.
		titleView.setTextColor(AppNavigator.getQuoteCache().padding());
		detailView.setTextColor(AppNavigator.getQuoteCache().padding());
		typeView.setTextColor(AppNavigator.getQuoteCache().padding());
		thresholdView.setTextColor(AppNavigator.getQuoteCache().padding());
		// The shared typeface is optional; when it is null the layout's default faces stay.
		if (BaseApplication.regularTypeface != null){			
			titleView.setTypeface(BaseApplication.regularTypeface);			
			detailView.setTypeface(BaseApplication.regularTypeface);			
			typeView.setTypeface(BaseApplication.regularTypeface);			
			thresholdView.setTypeface(BaseApplication.regularTypeface);
			expiryView.setTypeface(BaseApplication.regularTypeface);
			createdView.setTypeface(BaseApplication.regularTypeface);
			conditionView.setTypeface(BaseApplication.regularTypeface);
		}		
	}
	
	/**
	 * Fills the row for the alert currently in the alert field and returns matchedItem, which the
	 * adapter adds to the list it passes back in as matchingQuotes on later binds. matchedItem
	 * stays as it was when the condition is neither a threshold nor a trailing condition.
	 */
	public QuoteView bindAlert(Iterable<QuoteView> matchingQuotes)
	{
		TrailingCondition condition = null;
		
		AlertRecord record = alert.getCondition();
		AbstractCopyable copy =  record.getCondition();
		String dateFormat = AppContext.getInstance().getProfile().getFormatSettings().getDateFormat();
		
		// The record's timestamp is cast to long and formatted as milliseconds; the resulting
		// created-on text is shown by every branch below.
		long current = (long)record.getTimestamp();

		String date = (String) DateFormat.format(dateFormat, current);
		switch (alertType)
		{
		case ACTIVE:
			// The due date is today's midnight plus getDaysUntilDue days; with 3 days it is
			// midnight three days from now.
			Calendar targetTime = Calendar.getInstance();
			targetTime.set(Calendar.HOUR_OF_DAY, 0);
			targetTime.set(Calendar.MINUTE, 0);
			targetTime.set(Calendar.SECOND, 0);
			targetTime.set(Calendar.MILLISECOND, 0);

			targetTime.add(Calendar.DATE, alert.getDaysUntilDue());
			Date dueDate = targetTime.getTime();
			String formatedTime = (String)DateFormat.format(dateFormat, dueDate);
			
			expiryView.setText(BaseApplication.resources.getString(R.string.expires_on, formatedTime));
			expiryView.setTextColor(AppNavigator.getQuoteCache().margin());
			
			createdView.setText(BaseApplication.resources.getString(R.string.created_on, date));
			createdView.setTextColor(AppNavigator.getQuoteCache().margin());
			
			
			break;
		case TRIGGERED:
			thresholdView.setVisibility(View.GONE);
			String triggeredAt = "";
			try
			{
				// Only NumberFormatException is caught here; in that case the trace is printed and
				// the text is shown without a date.
				triggeredAt = (String) DateFormat.format(dateFormat, alert.getTriggeredAt().getTimeInMillis());
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			
			expiryView.setText(BaseApplication.resources.getString(R.string.triggered_on, triggeredAt));
			expiryView.setTextColor(AppNavigator.getQuoteCache().margin());
			
			createdView.setText(BaseApplication.resources.getString(R.string.created_on, date));
			createdView.setTextColor(AppNavigator.getQuoteCache().margin());
			
			break;
		case DELETED:
			// Deleted rows cast the alert to LocalizedAlert, so every alert shown in the deleted
			// list must be one, or this throws ClassCastException.
			LocalizedAlert localizedAlert = (LocalizedAlert)alert;
			long deleted = localizedAlert.getScheduledAt().getTimeInMillis();
			
			String removedAt = (String) DateFormat.format(dateFormat, deleted);
			expiryView.setText(localizedAlert.getLocalizedTypeName() + " " + BaseApplication.resources.getString(R.string.deleted_on) + " " + removedAt);
			
			createdView.setText(BaseApplication.resources.getString(R.string.created_on, date));
			createdView.setTextColor(AppNavigator.getQuoteCache().margin());
			
			thresholdView.setVisibility(View.GONE);
			break;
		}
		
		if (copy instanceof ThresholdCondition)
		{
			isSimpleAlert = false;
			conditionView.setText(R.string.price_alert);
			ThresholdCondition alertCondition = (ThresholdCondition)copy;
			titleView.setText(alertCondition.getInstrument().getDisplayName());
			// The instrument id goes into the threshold view's tag, and onValueUpdate reads it
			// back as an Integer to pick the name it shows.
			thresholdView.setTag(alertCondition.getInstrument().getId());
			CodeMap map = AppContext.getInstance().getSettings().getFieldCodes();
			
			typeView.setText(AlertConverter.getAlertTypeLabel(map.toCode((short) alertCondition.getInstrument().getId()))); 
			
			String symbolKey = QuoteSymbol.joinSymbolKey(alertCondition.getInstrument().getSymbol(), alertCondition.getInstrument().getMarket()); 
			matchedItem = findItem(matchingQuotes, symbolKey);
			// The detail text needs a matched quote, because the quote's sort index is passed to
			// PriceFormat; without one, the detail keeps its previous text.
			if (matchedItem != null)
			{
				ViewSettings viewSettings = AppContext.getInstance().getProfile().getFormatSettings(); 
				detailView.setText(alertCondition.getLabel() + " " + PriceFormat.formatValue((short) alertCondition.getInstrument().getId(), alertCondition.getThreshold(), matchedItem.getQuote().getSortIndex(), viewSettings));			
			}
		}
		
		if (copy instanceof TrailingCondition)
		{
			isSimpleAlert = true;
	    		
			condition = (TrailingCondition)copy;
	    	String[] values = BaseApplication.resources.getStringArray(R.array.frequency_values);
	    	String[] texts = BaseApplication.resources.getStringArray(R.array.frequency_labels);
	    	
	    	// The frequency key is the direction as it stands when the alert is enabled, and that
	    	// value times 60 when it is not. With 5 the key is "5" or "300". The loop swaps it for
	    	// the label at the same index in frequency_labels; when no value matches, the raw
	    	// number is shown.
	    	int test;
	    	if(alert.enabled)
	    		test = condition.getDirection();
	    	else
	    		test = condition.getDirection() * 60;
	    			
	    	frequencyLabel = String.valueOf(test);
	    		
	    	int i = 0;
	    	for (String value : values)
	    	{
	    		if (value.equalsIgnoreCase(frequencyLabel))
	    		{
	    			frequencyLabel = texts[i];
	    			break;
	    		}
	    		i++;
	    	}
	    	
	    	// Deleted rows show the plain trailing label, and their frequency goes into the detail
	    	// text further down.
	    	if (alertType == AlertType.DELETED)
	    		conditionView.setText(R.string.trailing_alert);
	    	else
	    		conditionView.setText(BaseApplication.resources.getString(R.string.trailing_alert) + " (" + frequencyLabel + ")");
	    	titleView.setText(condition.getInstrument().getDisplayName());
	    	String alertTypeLabel = AlertConverter.getAlertTypeLabel(AppContext.getInstance().getSettings().getFieldCodes().toCode((short) condition.getInstrument().getId()));
	    	thresholdView.setTag(condition.getInstrument().getId());
	    	typeView.setText(alertTypeLabel);	            	

			detailView.setText("");
			String symbolKey = QuoteSymbol.joinSymbolKey(condition.getInstrument().getSymbol(), condition.getInstrument().getMarket());
			matchedItem = findItem(matchingQuotes, symbolKey);
			// The request is keyed by symbol key and direction; the code further down splits the
			// key on '|' and reads two parts, so it must hold symbol and market in that form.
			subscription = new ChartRequest(symbolKey, condition.getDirection());

			if (alertType == AlertType.TRIGGERED)
			{
				String emailContent = alert.getEmailContent();
				try{ 
					// Finds the localized level label, moves 13 characters past its index and
					// reads up to the next newline. When the label is missing (start - 13 is then
					// negative) or no newline follows, the literal "Alert level:" is tried the
					// same way. If neither is found the text is null. Example: a label at index 40
					// gives start 53.
					int start = emailContent.indexOf(BaseApplication.resources.getString(R.string.alert_level_label)) + 13;
					int end = emailContent.indexOf("\n", start);
					if ((start - 13) < 0 || end < 0){
						start = emailContent.indexOf("Alert level:") + 13;
		    			end = emailContent.indexOf("\n", start);
					}
					if ((start - 13) >= 0)
		    			alertLevelText = emailContent.substring(start, end);
					else
		    			alertLevelText = null;
		    	} 
				catch (Exception e)
				{
					// the level stays unknown when the content cannot be parsed
	    	    }
				// A condition label of "A" shows ">=", and any other label shows "<=".
				String comparison = condition.getLabel().equals("A") ? ">=" : "<=";
				if (alertLevelText != null)
					detailView.setText(comparison + " " + alertLevelText);
			}
			else if (alertType == AlertType.DELETED)
			{
				detailView.setText("(" + frequencyLabel + ")");
			}
	    }
    
		// Only active rows with a matched quote subscribe to live data; triggered and deleted rows
		// stay static.
		if (alertType == AlertType.ACTIVE && matchedItem != null)
		{
			// force the subscription and redraw
			if (!isSimpleAlert)
				onValueUpdate(true, matchedItem.getQuote().getTypeId());
			else
			{
				// When an equal request is already in history, that stored instance replaces the
				// new one, so its series and subscriber list are reused.
				if (AppContext.getInstance().getDataSource().getHistory().contains(subscription))
				{
					for (ChartRequest chartRequest : AppContext.getInstance().getDataSource().getHistory())
					{
						if (chartRequest.equals(subscription))
						{
							subscription = chartRequest;
							break;
						}
					}
				}
				else
				{
					// A new series is requested from the symbol and market parts with this holder
					// as the target, and the request is recorded in history for later rows.
					String[] split = subscription.symbol.split("\\|");
					subscription.series = InstanceHolder.getInstance().requestSeries(split[0], split[1], subscription.timescale, this);					
					AppContext.getInstance().getDataSource().getHistory().add(subscription);
				}
				
				// The holder is added as a subscriber in both cases, so updates on the shared
				// request reach every row bound to it.
				subscription.subscribers.add(this);
				
				// When the series already reports itself synchronized, the level is drawn at once.
				if (subscription.series.isSynchronized())
					updateDisplay();
			}
		}
		
		return matchedItem;
	}
	
	/**
	 * Returns the first supplied quote whose symbol key matches. Otherwise it looks the instrument
	 * up by name; if it is unknown, it creates one with the app's locale source and sort index 5.
	 * Either way it returns the result of starting it on the quote monitor.
	 */
	private QuoteView findItem(Iterable<QuoteView> matchingQuotes, String symbolKey)
	{
		for (QuoteView quote : matchingQuotes)
		{
			if (quote.getQuote().getSymbolKey().equals(symbolKey))
				return quote;
		}
		
		BaseApplication baseApplication = (BaseApplication)activity.getApplication();
		QuoteMonitor quoteMonitor = baseApplication.getConnectionChecker().getServiceWrapper();
		QuoteSymbol instrument = baseApplication.getAppManager().getEntryByName(symbolKey);
		if (instrument == null)
		{
			QuoteSource defaultPriceSource = baseApplication.getAppManager().getLocale();
			instrument = new QuoteSymbol(symbolKey, symbolKey, defaultPriceSource);
			instrument.setSortIndex(5);
			return quoteMonitor.startOne(instrument);
		}
		
	    return quoteMonitor.startOne(instrument);	
	}
	
	/**
	 * matchedItem must be non-null, since it is read first. For threshold rows with a name source,
	 * a mask equal to the quote's type id shows the bracketed name for the tagged id. For trailing
	 * rows, a mask equal to the request's reqId triggers a redraw.
	 */
	public void onValueUpdate(boolean forced, int datatypeMask)
	{
		if (matchedItem.getNameSource() != null && !isSimpleAlert)
		{
			if (datatypeMask == matchedItem.getQuote().getTypeId())
			{
				int cellAttr = (Integer)thresholdView.getTag();
				thresholdView.setText("[" + matchedItem.getNameSource().getName((short)cellAttr) + "]");
			}
		}
		else if (isSimpleAlert)
		{
			if (datatypeMask == subscription.reqId)
				refreshFromUpdate();
		}
	}
	
	private void refreshFromUpdate()
	{
		updateDisplay();
	}

	/**
	 * A null marker just redraws; a bullish marker first takes its high as the timeframe; any
	 * other marker is ignored.
	 */
	@Override
	public void addMarker(Bar marker)
	{
		if (marker == null)
			updateDisplay();
		else if (marker.isBullish())
		{
			timeframe = marker.getHigh();			
			updateDisplay();
		}
	}
	
	@Override
	public void addOverlay(SeriesSource overlay)
	{
		timeframe = overlay.getEnd();		
		updateDisplay();
	}
	
	@Override
	public int getSeriesRequestId()
	{
		// Valid only after bindAlert has created the subscription and its series.
		return subscription.series.reqId;
	}

	@Override
	public int getWantedPointCount()
	{
		return wantedPointCount;
	}
	
	/**
	 * Only trailing conditions get a computed level; any other condition type returns straight
	 * away.
	 */
	public void updateDisplay()
	{
		if (!(alert.getCondition().getCondition() instanceof TrailingCondition))
			return;
		
		TrailingCondition condition = (TrailingCondition)alert.getCondition().getCondition();

		// Both arrays must be loaded; if either is null, nothing is drawn until a later callback.
		final double[] close = subscription.series.getDataArray(104);
		final double[] dates = subscription.series.getDataArray(100);

		if (close == null || dates == null)
			return;
		
		double referenceValue = condition.getReferenceValue();
		// The reference value is multiplied by 1000 before it is compared with the dates array.
		referenceValue *= 1000.0;
		
	    // the loaded points start after the reference date: drop the request and remember a larger point count
	    if (referenceValue < dates[0] && subscription.series.getSize() < 1000)
	    {
	    	// With 300 loaded points, wantedPointCount becomes 500. From 1000 points on, no retry is
	    	// made.
	    	wantedPointCount = subscription.series.getSize() + 200;
	    	InstanceHolder.getInstance().releaseSeries(subscription.series.reqId);
	    	return;
	    }
	    // The loaded range reaches the reference date, so no larger request is pending.
	    wantedPointCount = 0;

	    // The search covers the first mX.getSize() dates; a negative result means the exact
	    // reference date is not among them, and the level is left as it was.
	    int reference = ArrayUtils.binarySearch(dates, 0, subscription.series.mX.getSize(), referenceValue);
	    if (reference < 0)
	    {
	    	return;
	    }

	    double increment = condition.getUpperBound();
		baseValue = condition.computeLimitTarget();
	    startIndex = reference;
	    endIndex = subscription.series.mXY.getSize() - 1;
	    // The level grows by the increment once per point after the reference. With base 100,
	    // increment 0.5, reference index 10 and last index 30, it is 100 + 0.5 × 20 = 110.
	    level = baseValue + (increment * (endIndex - startIndex));
	    	
	    // "<=" is shown when the level is at or below the last close, otherwise ">="; level 110
	    // against a close of 112 gives "<=".
	    comparison = level <= close[subscription.series.mXY.getSize() - 1] ? "<=" : ">="; 
	    
	    // The text view is updated by a runnable posted to the main handler, so this method can be
	    // reached from series callbacks.
	    BaseApplication.mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				ViewSettings viewSettings = AppContext.getInstance().getProfile().getFormatSettings();
				thresholdView.setText(comparison + " " + PriceFormat.formatValue((short) 104, level, timeframe, viewSettings));
			}
		});
	}

}
