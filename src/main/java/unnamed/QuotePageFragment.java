/*
 * Shows one full-quote page and refreshes its value fields when onChartChanged receives a quote
 * request. onCreateView restores state if needed, builds the page with QuotePageBuilder, then
 * collects the value TextViews whose IDs the page rows list. Trend maps are rebuilt in onResume
 * and cleared in onPause, so updates that arrive in between can mark fields with up or down
 * arrows. The host activity must implement ItemPredicate; the fragment passes itself to
 * matchesPrimary on resume and to matchesSecondary on pause. Flags and page data go to and from a
 * Bundle under keys shared by saveState and restoreArguments.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.core.config.user.quotelist.FullQuotePageDTO;
import com.veldefen.core.config.user.quotelist.FullQuoteRowDTO;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuotePageFragment extends BaseFragment implements ChartChangeListener {

	/**
	 * Created in onCreateView; findValueViews searches for value views inside it.
	 */
	private RelativeLayout rootLayout = null;

	private boolean showSpread = false;
	private boolean showTitle = false;
	private String dateFormat = AppContext.getInstance().getLanguageCode();
	private FullQuotePageDTO data;    
	private ItemPredicate listener;
	
	private String title;
	private QuoteView chartRequest;
	private WorkspaceBase chartSettings;

	private Drawable upArrow;
	private Drawable downArrow;
	/**
	 * Trend state per field: -1 means no icon, 1 means the up arrow is shown, 0 means the down
	 * arrow is shown. The stored state lets onChartChanged skip setting a drawable that is already
	 * shown.
	 */
	private Map<Short, Integer> trendByShortId;
	private Map<Integer, Integer> trendByKey;
	private Map<Integer, Integer> trendByListKey;
	private String selectedKey = null;
	private String selectedLabel = null;

	/**
	 * Filled by findValueViews and set to null in onDestroyView. An entry is null when its ID is
	 * not in the layout, and onChartChanged skips those entries.
	 */
	private List<TextView> valueViews;

	public QuotePageFragment() {
		super();
	}

	/**
	 * Only data, the spread and title flags and the date format survive through saveState. Title,
	 * request and chartSettings are null in a fragment recreated by the system.
	 */
	@SuppressLint("ValidFragment")
	public QuotePageFragment(boolean spread, String dateFormat, FullQuotePageDTO data, String title, QuoteView request, WorkspaceBase chartSettings) {
		this();
		
		showSpread = spread;
		this.dateFormat = dateFormat;
		this.data = data;
		this.title = title;
		this.chartRequest = request;
		this.chartSettings = chartSettings;
	}	
	
	
			
	/**
	 * Each tracked field starts at -1, so its first positive or zero value installs an arrow.
	 */
	private void initTrendMaps() {
		CodeMap codeMap = this.getBaseApplication().getFieldCodes();
		
		List<Integer> defaultIndexes = codeMap.getDefaultIndexes();
		List<Integer> extraIndexes = codeMap.getExtraIndexes();
		
		trendByShortId = new HashMap<Short, Integer>();
		trendByShortId.put(codeMap.getVisibleCode(), -1);
		
		trendByKey = new HashMap<Integer, Integer>();
		for (int i = 0; i < defaultIndexes.size(); i++) {
			trendByKey.put(defaultIndexes.get(i), -1);
		}
		
		trendByListKey = new HashMap<Integer, Integer>();
		for (int i = 0; i < extraIndexes.size(); i++) {
			trendByListKey.put(extraIndexes.get(i), -1);
		}
	}

	/**
	 * Requires an arguments bundle to be set already. Storing the flag there lets restoreArguments
	 * recover it.
	 */
	public void setShowTitle(boolean value){
		showTitle = value;
		
		this.getArguments().putBoolean("showTitle", value);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Falls back to the arguments bundle when there is no saved state. State is restored only
		// while data is still null, so values given through the constructor, or already restored
		// in onCreateView, are kept.
		if (savedInstanceState == null) {
			savedInstanceState = this.getArguments();
		}
		if (savedInstanceState != null && data == null) {
			restoreArguments(savedInstanceState);
		}
	}

	private void restoreArguments(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("com.veldefen.date_format")) {
			dateFormat = savedInstanceState.getString("com.veldefen.date_format");
		}
		if (savedInstanceState.containsKey("com.veldefen.show_spread")) {
			showSpread = savedInstanceState.getBoolean("com.veldefen.show_spread");
		}
		if (savedInstanceState.containsKey("showTitle")) {
			showTitle = savedInstanceState.getBoolean("showTitle");
		}	

		// Read unconditionally; data becomes null if the key is absent.
		data = (FullQuotePageDTO) savedInstanceState.getSerializable("com.veldefen.full_quote_data_page");
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		final Bundle state = saveState();
		// Keys from saveState are merged into the outgoing bundle before the base class adds its
		// own.
		outState.putAll(state);
		super.onSaveInstanceState(outState);
	}
	
	private View getRootLayout() {
		return rootLayout;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final FragmentActivity context = getActivity();

		// Restores state here as well, because onCreateView runs before onActivityCreated and
		// needs data to build the page.
		final Bundle restoreState = savedInstanceState != null ? savedInstanceState : getArguments();
		if (restoreState != null && data == null) {
			restoreArguments(restoreState);
		}

		rootLayout = new RelativeLayout(context);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		final BaseApplication app = getBaseApplication();
		final ColorStyle style = app.getColorStyle();
		
		ServiceManager dataSource = app.getConnectionChecker();
		
		final FeedManager feedManager = dataSource.getAccountSettings();
		
		final QuotePageBuilder pageBuilder = new QuotePageBuilder(context, app.getFieldCodes(), title, chartRequest);				
		
		final ViewGroup quotesLayout = pageBuilder.buildPage(data, !BaseApplication.largeScreen, showTitle, showSpread,
				style, feedManager);
				


		// The built page must be attached before findValueViews, which looks up IDs under
		// rootLayout.
		rootLayout.addView(quotesLayout);
		valueViews = new ArrayList<TextView>();

		findValueViews();

		// Arrow drawables for trend marking; they are set with intrinsic bounds, so no explicit
		// sizing is needed.
		upArrow = getResources().getDrawable(R.drawable.arrow_up);

		downArrow = getResources().getDrawable(R.drawable.arrow_down);

		
		
		return rootLayout;
	}



	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		// Fails at attach time rather than at the first listener call in onResume or onPause.
		if (!(activity instanceof ItemPredicate)) {
			throw new ClassCastException("The '" + activity.getClass().getName() + "' activity class must implement "
					+ "the '" + ItemPredicate.class.getName() + "' interface.");
		}
		this.listener = (ItemPredicate) activity;
	}

	@Override
	public void onResume() {

		super.onResume();
		// The maps must exist before the listener can cause updates; onChartChanged reads them
		// when it sets arrows.
		initTrendMaps();
		listener.matchesPrimary(this);
		
	}
	
	
	@Override
	public void onPause() {	
		super.onPause();
		listener.matchesSecondary(this);
		
		trendByShortId.clear();
		trendByKey.clear();
		trendByListKey.clear();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		valueViews = null;
	}

	

	/**
	 * Ignores requests without a name source. For each value view, the view ID, cut to 16 bits,
	 * serves as the field's short code. The text is chosen in this order: translation array,
	 * date-only, date-time, name code, then the formatted value with an optional trend arrow.
	 */
	@Override
	public final void onChartChanged(final QuoteView request) {		
		if (request == null || request.getNameSource() == null) {
			return;
		}
		final NameSource nameSource = request.getNameSource();
		final BaseApplication app = getBaseApplication();
		final CodeMap codeMap = app.getFieldCodes();
		final List<Integer> defaultIndexes = codeMap.getDefaultIndexes();
		final List<Integer> extraIndexes = codeMap.getExtraIndexes();
		final AppContext appContext = app.getAppManager();
		for (TextView text : valueViews) {
			if (text == null) {
				continue;
			}
			
			int id = (short) text.getId();
			short shortKey = (short) id;
			ItemDescriptor item = appContext.getRecord(shortKey);
			int index = codeMap.toIndex(shortKey);
			Resources resources = app.getResources();
			// Looks up a string-array resource named from the field index (index 7 gives "key_7");
			// getIdentifier returns 0 when there is none.
			int resId = resources.getIdentifier("key_" + index, "array", BaseApplication.appContext.getPackageName());
			String[] keyValues = null;
			
			if (resId != 0) {
				keyValues = resources.getStringArray(resId);
			}
			
			String valueStr = nameSource.getName(shortKey);
			
			if (keyValues != null) {
				text.setText(translateValue(valueStr, keyValues));
				continue;
			} else if (QuoteRowView.isDateOnlyColumn(item)) {
				final String date = QuoteRowView.formatDate(item, nameSource, codeMap);
				text.setText(date);
				continue;
			} else if (QuoteRowView.isTimeColumn(item)) {
				final String time = QuoteRowView.formatDateTime(item, nameSource, codeMap);
				text.setText(time);
				continue;
			} else {
				if (shortKey == codeMap.getNameCode()) {
					text.setText(app.resolveString(valueStr));
					continue;
				} else {
					Double rawValue = null;
					
					// For type and decimals codes, the formatted text is reworked with scale - 1,
					// using superscript when showSpread is set and bold otherwise; that path casts
					// the text to String.
					if (app.matches(request)) {
						
						CellRenderer colorData = app.createRow(item, request);
					
						CharSequence value = colorData.getText();
						
						rawValue = colorData.getRawValue();
						
						if (rawValue != null && (shortKey == codeMap.getTypeCode() || shortKey == codeMap.getDecimalsCode())) {
							int scale = colorData.getScale();
							
							if(showSpread){
								value = PriceSpans.formatPriceWithSuperscript((String)value, scale -1);
							}else{
								value = PriceSpans.boldPrice((String)value, scale -1);
							}
						}
						
						text.setText(value);
					} else {
						// Uses the login record and chartSettings' currency, so chartSettings must
						// be set whenever app.matches is false.
						CellRenderer colorData = app.createRowWithOptions(item, request,
								app.getConnectionChecker().getLoginRecord(), chartSettings.getChanges().getCurrency());								
						
						
						rawValue = colorData.getRawValue();
						text.setText(colorData.getText());							
					}
					

					// Without a raw value, any earlier arrow is removed.
					if (rawValue == null) {
						text.setCompoundDrawables(null, null, null, null);
						continue;
					} else if (defaultIndexes.contains(id)) {
						int direction = NullSafeStrings.compareNullSafe(valueStr, "0.0");
						
						if (direction == -1) {
							trendByKey.put(id, -1);
							text.setCompoundDrawables(null, null, null, null);
							continue;
						} else if (direction == 1 && trendByKey.get(id) != 1) {
							trendByKey.put(id, 1);
							text.setCompoundDrawablePadding((int) (BaseApplication.density * 5));
							text.setCompoundDrawablesWithIntrinsicBounds(null, null, upArrow, null);
						} else if (direction == 0 && trendByKey.get(id) != 0){
							trendByKey.put(id, 0);
							text.setCompoundDrawablePadding((int) (BaseApplication.density * 5));
							text.setCompoundDrawablesWithIntrinsicBounds(null, null, downArrow, null);
						}							
						continue;
					} else if (extraIndexes.contains(id)){
						int direction = NullSafeStrings.compareNullSafe(valueStr, "0.0");
						
						if (direction == -1) {
							trendByListKey.put(id, -1);
							text.setCompoundDrawables(null, null, null, null);
							continue;
						} else if (direction == 1 && trendByListKey.get(id) != 1) {
							trendByListKey.put(id, 1);
							text.setCompoundDrawablePadding((int) (BaseApplication.density * 5));
							text.setCompoundDrawablesWithIntrinsicBounds(null, null, upArrow, null);
						} else if (direction == 0 && trendByListKey.get(id) != 0) {
							trendByListKey.put(id, 0);
							text.setCompoundDrawablePadding((int) (BaseApplication.density * 5));
							text.setCompoundDrawablesWithIntrinsicBounds(null, null, downArrow, null);
						}
						continue;
					} else {							
						text.setCompoundDrawables(null, null, null, null);
						continue;
					}						
				}
			}

		}


	}

	/**
	 * Each array entry is "code,label", and only the first two comma-separated parts are used. A
	 * numeric value is looked up by its integer part ("2.0" looks up "2"). A non-numeric value is
	 * looked up as it is and returned unchanged if it has no entry.
	 */
	private String translateValue(String valueStr, String[] keyValues) {
		Map<String, String> translated = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i++) {
			String[] ids = keyValues[i].split(",");
			
			translated.put(ids[0], ids[1]);
		}
		try {
			int idx = (int) Double.parseDouble(valueStr);
			return translated.get(Integer.toString(idx));
		} catch (Exception e) {
			String tValue = translated.get(valueStr);
			if (tValue != null) {
				return tValue;
			}
		}
		return valueStr;
	}

	
	/**
	 * Every column string is parsed as an integer view ID, so a non-numeric ID throws
	 * NumberFormatException. Every listed ID is added whatever the column count, and view 200 is
	 * added when present.
	 */
	private void findValueViews() {
		for (FullQuoteRowDTO row : data.getRows()) {
			String[] ids = row.getColumns();
			if (ids != null) {
				if (ids.length == 2) {
					int leftId = Integer.parseInt(ids[0]);
					valueViews.add((TextView) getRootLayout().findViewById(leftId));
					int rightId = Integer.parseInt(ids[1]);
					valueViews.add((TextView) getRootLayout().findViewById(rightId));
				} else if (ids.length == 1) {
					int id = Integer.parseInt(ids[0]);
					valueViews.add((TextView) getRootLayout().findViewById(id));
				} else {
					for (String str : ids) {
						int id = Integer.parseInt(str);
						valueViews.add((TextView) getRootLayout().findViewById(id));
					}
				}
			}
		}
		
		if (getRootLayout().findViewById(200) != null) {
			valueViews.add((TextView) getRootLayout().findViewById(200));	
		}
	}

	@Override
	public String getFragmentTag() {		
		// Falls back to "Overview" when the page title is empty.
		return data.getTitle().length() != 0 ? data.getTitle() : "Overview";
	}

	/**
	 * Keys match those read by restoreArguments; data must be Serializable to be stored.
	 */
	private Bundle saveState() {
		final Bundle state = new Bundle();
		state.putBoolean("com.veldefen.show_spread", showSpread);
		state.putBoolean("showTitle", showTitle);
		state.putString("com.veldefen.date_format", dateFormat);
		state.putSerializable("com.veldefen.full_quote_data_page", data);
		
		return state;
	}

}
