/*
 * Builds one estimates tab and fills its list. The constructor stores its arguments, then
 * buildViews inflates the layout, styles the header rows from the shared quote colour scheme and
 * adds the tab to the container. It then reads the estimate section from the activity's profile,
 * and populateList turns each estimate into a list row. buildViews must run before populateList
 * because it creates the ListView and its adapter. getPeriodLabel supplies the same period text to
 * the header and to every row.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.sungard.ui.estimates.ViewPagerTabType;
import com.veldefen.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EstimatesTabView {

	private Context context;
	private ViewGroup container;
	private LayoutInflater inflater;
	private ListView listView;
	private View rootView;
	private String market;
	private String periodLabelText;
	private ViewPagerTabType periodType;

	/**
	 * Quote strings keyed by estimate name; populateList looks each estimate up here by its name.
	 */
	private HashMap<String, LinkedList<String>> quotesByInstrument;
	private EstimatesSection instrumentSource;
	/**
	 * When true, buildViews hides the divider column entirely (GONE, not just invisible).
	 */
	private boolean hideDivider;

	public EstimatesTabView(Context context, ViewGroup container, String market, ViewPagerTabType periodType, String periodLabelText,
			HashMap<String, LinkedList<String>> quotesByInstrument, boolean hideDivider, String estimateCurrencyCode, String tradingCurrency) {
		// Every field is assigned before buildViews because it reads hideDivider and, through
		// getPeriodLabel, periodType and periodLabelText.
		this.context = context;
		this.container = container;
		this.market = market;
		this.periodLabelText = periodLabelText;
		this.periodType = periodType;
		this.quotesByInstrument = quotesByInstrument;
		this.hideDivider = hideDivider;

		buildViews(estimateCurrencyCode, tradingCurrency);

		// The context must be a BaseActivity or this cast throws; the estimate list comes from its
		// profile.
		BaseActivity activity = (BaseActivity) context;
		instrumentSource = activity.getAppInstance().getAppManager().getProfile().getEstimateSection();

		populateList();
	}

	private void buildViews(String estimateCurrencyCode, String tradingCurrency) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching (false) so the view can be styled first; it is added to the
		// container at the end of this method.
		rootView = inflater.inflate(R.layout.ESTIMATES_TAB, container, false);
		RelativeLayout headerRow = (RelativeLayout) rootView.findViewById(R.id.HEADER_ROW);
		headerRow.setBackgroundColor(AppNavigator.getQuoteCache().grid());

		TextView currencyLabelRow = (TextView) rootView.findViewById(R.id.CURRENCY_LABEL);
		currencyLabelRow.setTypeface(Typeface.DEFAULT_BOLD);
		currencyLabelRow.setTextColor(AppNavigator.getQuoteCache().padding());
		currencyLabelRow.setText("Estimates Cur " + estimateCurrencyCode);

		LinearLayout tradingCurrencyRow = (LinearLayout) rootView.findViewById(R.id.VALUE_HEADER_ROW);
		tradingCurrencyRow.setBackgroundColor(AppNavigator.getQuoteCache().grid());

		TextView tradingCurrencyRowLabel = (TextView) rootView.findViewById(R.id.TRADING_CURRENCY_LABEL);
		tradingCurrencyRowLabel.setTypeface(Typeface.DEFAULT_BOLD);
		tradingCurrencyRowLabel.setTextColor(AppNavigator.getQuoteCache().padding());

		// A missing or "N/A" trading currency falls back to the estimate currency, e.g. trading
		// "N/A" with estimate "USD" shows "Trading Cur USD".
		String tradC = tradingCurrency;
		if (tradC == null || "N/A".equals(tradC)) {
			tradC = estimateCurrencyCode;
		}
		tradingCurrencyRowLabel.setText("Trading Cur " + tradC);

		TextView periodLabel = (TextView) rootView.findViewById(R.id.PERIOD_LABEL);
		// A nonzero shadowSpread gives the period label the grid colour. Otherwise the background
		// is white, or black when the scheme is named "White".
		if (AppNavigator.getQuoteCache().shadowSpread() != 0) {
			periodLabel.setBackgroundColor(AppNavigator.getQuoteCache().grid());
		} else if (!AppNavigator.getQuoteCache().getName().equals("White")) {
			periodLabel.setBackgroundColor(Color.WHITE);
		} else {
			periodLabel.setBackgroundColor(Color.BLACK);
		}
		periodLabel.setTypeface(Typeface.DEFAULT_BOLD);
		periodLabel.setTextColor(AppNavigator.getQuoteCache().padding());
		periodLabel.setText(getPeriodLabel());

		View dividerColumn = rootView.findViewById(R.id.DIVIDER);
		int dividerColor = AppNavigator.getQuoteCache().resolveColorC();
		dividerColumn.setBackgroundColor(dividerColor);
		if (hideDivider) {
			dividerColumn.setVisibility(View.GONE);
		}

		// The two header cells share the row equally: zero width with weight 1 each, text
		// right-aligned.
		TextView tv1 = new TextView(context);
		LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		tv1.setLayoutParams(param1);
		tv1.setGravity(Gravity.RIGHT);
		tv1.setTextColor(AppNavigator.getQuoteCache().padding());
		tv1.setTypeface(Typeface.DEFAULT_BOLD);
		tv1.setText("Value");
		tradingCurrencyRow.addView(tv1);

		TextView tv2 = new TextView(context);
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		tv2.setLayoutParams(param2);
		tv2.setGravity(Gravity.RIGHT);
		tv2.setTextColor(AppNavigator.getQuoteCache().padding());
		tv2.setTypeface(Typeface.DEFAULT_BOLD);
		tv2.setText("Estimate");
		tradingCurrencyRow.addView(tv2);

		listView = (ListView) rootView.findViewById(R.id.LIST_VIEW);

		// An adapter is created only when the list has none, so populateList can always cast the
		// existing adapter.
		if (listView.getAdapter() == null) {
			StyledRowAdapter adapter = new StyledRowAdapter(context);
			listView.setAdapter(adapter);
		}

		rootView.setBackgroundColor(AppNavigator.getQuoteCache().grid());

		container.addView(rootView);
	}

	/**
	 * Builds one row per estimate, in the section's order, and replaces the adapter's items. An
	 * estimate whose name has no entry in quotesByInstrument gets a null quote list.
	 */
	private void populateList() {

		List<ListItem> items = new ArrayList<ListItem>();
		ArrayList<Estimate> list = instrumentSource.getEstimates();

		for (int i = 0; i < list.size(); i++) {
			Estimate es = list.get(i);
			LinkedList<String> quotes = quotesByInstrument.get(es.getName());

			ListItem item = new ListItem(es.getName(), getPeriodLabel(), quotes);
			items.add(item);
		}

		StyledRowAdapter adapter = (StyledRowAdapter) listView.getAdapter();
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Quarter types put their prefix before the text, e.g. Q2 with "FY" gives "Q2 FY". ANNUAL and
	 * Y1 to Y4 return the text unchanged. Any other type leaves the empty string.
	 */
	private String getPeriodLabel() {

		String label = "";

		switch (periodType) {
		case ANNUAL:
			label = periodLabelText;
			break;
		case Q1:
			label = "Q1 " + periodLabelText;
			break;
		case Q2:
			label = "Q2 " + periodLabelText;
			break;
		case Q3:
			label = "Q3 " + periodLabelText;
			break;
		case Q4:
			label = "Q4 " + periodLabelText;
			break;
		case Y1:
		case Y2:
		case Y3:
		case Y4:
			label = periodLabelText;
			break;
		}

		return label;
	}

}
