/*
 * Loads estimate figures for one instrument, named by the intent's "isin", "symbol" and "name"
 * extras, and shows them in a tab pager once every request has answered. onCreate shows a loading
 * view. loadEstimates then asks for the last price and reads two item filters, and its handler
 * picks the tab types and sends four keyed requests per tab through loadTabType, loadTabData and
 * buildRequestKey. Each response turns the profile's estimate section into rows in estimatesCache.
 * When that map holds four entries per tab, setupPager builds one TabFragment per tab over the
 * shared cache and the loading view is hidden.
 */
package com.veldefen.sungard.ui.estimates;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.views.ChartAwareViewPager;
import com.veldefen.ui.views.pagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import unnamed.AppNavigator;
import unnamed.Estimate;
import unnamed.EstimatesFragment;
import unnamed.EstimatesSection;
import unnamed.ItemFilter;
import unnamed.ProviderHolder;
import unnamed.ServerFactory;
import unnamed.SymbolTable;
import unnamed.SymbolTableHandler;
import unnamed.SymbolTableListener;
import unnamed.TabFragment;
import unnamed.BaseFragment;
import unnamed.R;

public class EstimatesDetailsActivity extends BaseActivity {

	/**
	 * getStringExtra returns null for a missing extra, so onCreate can replace these "" defaults
	 * with null.
	 */
	private String isin = "";
	private String symbol = "";
	private String instrumentName = "";
	private List<String> tabLabels = new ArrayList<String>();
	private ChartAwareViewPager viewPager;
	private View contentView;
	private String estimateUnit;
	private String estimateCurrency;
	/**
	 * Stays 0 until the price response carries a value other than "N/A"; the derived columns in
	 * loadTabData divide by or into it.
	 */
	private double lastPrice;
	/**
	 * The outer key is the tab name followed by its label, such as "ANNUAL" plus a year or "Y1Q3".
	 * The inner key is an estimate name, mapped to its row of display strings. The map's size is
	 * the completion count for the pager.
	 */
	private HashMap<String, HashMap<String, LinkedList<String>>> estimatesCache = new HashMap<String, HashMap<String, LinkedList<String>>>();
	private ViewPagerTabType[] tabTypes;
	/**
	 * Reset to 1 for each tab type and raised after each request, so the four requests of one tab
	 * are numbered 1 to 4 in lookupByCode.
	 */
	int requestCounter = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		isin = intent.getStringExtra("isin");
		instrumentName = intent.getStringExtra("name");
		symbol = intent.getStringExtra("symbol");

		initViews();
		loadEstimates();
	}

	private void loadEstimates() {
		String appKey = ((AbstractCommonApplication)getAppInstance()).getTitle();
		ServerFactory backoffice = ServerFactory.getInstance();
		// The price request key is the symbol and the app key joined by "|". All tab requests are
		// sent only from inside this handler, after lastPrice has been read.
		backoffice.applyConfig(backoffice.queryItem(symbol + '|' + appKey, new SymbolTableListener() {
			@Override
			public void handle(SymbolTable table) {
				// The value stored under provider code 6 is parsed as the last price; "N/A" leaves
				// lastPrice unchanged.
				String duration = table.getName(ProviderHolder.getInstance().getProvider().toCode(6));
				if (!"N/A".equals(duration)){
					lastPrice = Double.parseDouble(duration); 
				}
				ItemFilter itemFilter = getAppInstance().getConnectionChecker().getItemFilter();
				boolean y = itemFilter.isHidden("FEST");
				boolean q = itemFilter.isHidden("FESQ");
				// tabTypes must be assigned before any tab request goes out, since each tab
				// response compares the cache size with tabTypes.length.
				tabTypes = selectTabTypes(y,q);
				for (int i = 0; i < tabTypes.length; i++) {
					loadTabType(tabTypes[i]);
				}
			}

			@Override
			public void handleEvent(int reason, byte code) {
			}
		}));
		backoffice.close();
	}

	/**
	 * Selects the viewpager tabs from the "FEST" (annual) and "FESQ" (quarterly) flags.
	 */
	private ViewPagerTabType[] selectTabTypes(boolean isHiddenY,boolean isHiddenQ) {
		ViewPagerTabType[] allTabsArr = ViewPagerTabType.values();
		// Both flags hidden returns all nine values in declaration order, and only FEST hidden
		// returns ANNUAL alone. Only FESQ hidden returns the eight Q and Y tabs. Neither hidden
		// returns an empty array, and then no tab requests are sent.
		if (isHiddenY && isHiddenQ) {
			return allTabsArr;
		} else if (isHiddenY && !isHiddenQ) {
			ViewPagerTabType[] qTabsArr = {ViewPagerTabType.ANNUAL };
			return qTabsArr;
		} else if (!isHiddenY && isHiddenQ) {
			ViewPagerTabType[] qTabsArr = {ViewPagerTabType.Q1, ViewPagerTabType.Q2, ViewPagerTabType.Q3,
					ViewPagerTabType.Q4, ViewPagerTabType.Y1, ViewPagerTabType.Y2, ViewPagerTabType.Y3,
					ViewPagerTabType.Y4 };
			return qTabsArr;
		}else {
			return new ViewPagerTabType[0];
		}
	}

	private void initViews() {
		setContentView(R.layout.estimates_details);
		viewPager = (ChartAwareViewPager) findViewById(R.id.view_pager);
		
		// setContentView builds a new hierarchy on every call, so a fresh stub is there to
		// inflate; a ViewStub can be inflated only once.
		contentView = ((ViewStub)findViewById(R.id.loading_stub)).inflate();
		contentView.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		contentView.setVisibility(View.VISIBLE);

		setupActionBar();
	}

	protected void setupActionBar() {
		actionBarController.setDisplayOptions(15);
		actionBarController.setSubtitle(instrumentName);
	}

	private void setupPager() {
		if (viewPager != null) {
			// A new adapter is built on each call, creating its fragments from the data cached so
			// far.
			TabsPagerAdapter xAdapter = new TabsPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(xAdapter);
			TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.page_indicator);
			indicator.setSelectedColor(AppNavigator.getQuoteCache().margin());
			indicator.setTextColor(AppNavigator.getQuoteCache().padding());
			indicator.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
			indicator.setSelectedBold(true);
			indicator.setViewPager(viewPager, viewPager.getCurrentItem());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The views are rebuilt from the data already cached, so no new requests go out. If all
		// responses are in, the loading view is hidden at once; otherwise the last response does it.
		initViews();
		if (tabTypes != null && estimatesCache.size() == tabTypes.length * 4) {
			setupPager();
			contentView.setVisibility(View.GONE);
		}
	}

	private void loadTabType(ViewPagerTabType tabType) {
		requestCounter = 1;
		LinkedList<String> requestTabs = new LinkedList<String>();
		if (tabType == ViewPagerTabType.ANNUAL || tabType == ViewPagerTabType.Q1 || tabType == ViewPagerTabType.Q2
				|| tabType == ViewPagerTabType.Q3 || tabType == ViewPagerTabType.Q4) {
			// ANNUAL and Q1–Q4 request four years, from the year before the current one to two
			// years ahead: with current year Y the labels are Y-1, Y, Y+1 and Y+2.
			requestTabs.add(Integer.toString(currentYear() - 1));
			requestTabs.add(Integer.toString(currentYear()));
			requestTabs.add(Integer.toString(currentYear() + 1));
			requestTabs.add(Integer.toString(currentYear() + 2));
			for (ListIterator<String> itr = requestTabs.listIterator(); itr.hasNext();) {
				String year = itr.next();
				loadTabData(tabType, year);
			}
		} else {
			// Y1–Y4 use quarter labels instead; buildRequestKey takes their year from the tab
			// itself.
			requestTabs.add("Q1");
			requestTabs.add("Q2");
			requestTabs.add("Q3");
			requestTabs.add("Q4");
			for (ListIterator<String> itr = requestTabs.listIterator(); itr.hasNext();) {
				String year = itr.next();
				loadTabData(tabType, year);
			}
		}
	}

	private void loadTabData(final ViewPagerTabType tabType, final String label) {
		final HashMap<String, LinkedList<String>> yxEstimateCache = new HashMap<String, LinkedList<String>>();
		ProviderHolder.getInstance().getProvider();
		
		final EstimatesSection section = getAppInstance().getAppManager().getProfile().getEstimateSection();
		
		ServerFactory backoffice = ServerFactory.getInstance();

		final String requestKey = buildRequestKey(tabType, label);
		backoffice.applyConfig(backoffice.queryItem(requestKey, new SymbolTableListener() {
			@Override
			public void handle(SymbolTable table) {
				ArrayList<Estimate> list = section.getEstimates();
				for (int i = 0; i < list.size(); i++) {
					Estimate estimate = list.get(i);
					// split takes a regex, so the pipe is escaped; each part must parse as a short
					// or parseShort throws.
					String[] keyNameData = estimate.getFields().split("\\|");
					LinkedList<String> row = new LinkedList<String>();
					for (int j = 0; j < keyNameData.length; j++) {
						short codeValue = Short.parseShort(keyNameData[j]);
						// codes 19489 and 19490 are derived from the last price
						if (19489 == codeValue) {
							
							String name = table.getName((short)19460);
							if (!"N/A".equals(name)) {
								// Example: lastPrice 50 and a code 19460 value of 10 give "5.00".
								// With lastPrice still 0, the double division gives Infinity or
								// NaN instead of throwing.
								double result = lastPrice / Double.parseDouble(name) * 1.0;
								row.add(String.format("%.2f", result));
							} else {
								row.add(name);
							}
							
						} else if (19490 == codeValue) {
							
							String name = table.getName((short)19463);
							if (!"N/A".equals(name)) {
								// Example: a code 19463 value of 2 with lastPrice 50 gives 2 * 100
								// / 50, shown as "4.00". String.format uses the default locale, so
								// the decimal mark can be a comma.
								double result = Double.parseDouble(name) * 100.0 / lastPrice * 1.0;
								row.add(String.format("%.2f", result));
							} else {
								row.add(name);
							}
							
						} else {
							row.add(table.getName(codeValue));
						}
					}
					// A single-cell row is padded with an empty second cell, so every row has at
					// least two cells.
					if (row.size() == 1) {
						row.add("");
					}
					// Rows are keyed by estimate name; a repeated name replaces the earlier row.
					yxEstimateCache.put(estimate.getName(), row);
				}
				// Unit and currency are rewritten by every response, so the last response to
				// arrive sets them for all tabs.
				estimateUnit = table.getName((short)17795);
				estimateCurrency = table.getName((short)16007);
				// Keys join tab name and label. The Q2 tab's request for year Y and the Y2 tab's
				// Q2 request therefore stay separate entries, even though both send the same
				// request key.
				estimatesCache.put(tabType.toString() + label, yxEstimateCache);
				// Completion is by count, four entries per tab type; a repeated response for an
				// already cached key overwrites it and does not advance the count.
				if (estimatesCache.size() == tabTypes.length * 4) {
					// setupPager and the visibility change go through runOnUiThread, which runs
					// them at once on the UI thread and otherwise queues them there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupPager();
							contentView.setVisibility(View.GONE);
						}
					});

				}
			}

			@Override
			public void handleEvent(int reason, byte code) {
				Log.d(EstimatesFragment.class.getName(), "swsUnavailableRequest: " + code);
			}
		}));
		backoffice.close();
		
		// A second call with the same key and the current counter; its responses are only logged.
		backoffice.lookupByCode(requestKey, requestCounter, new SymbolTableHandler() {
			@Override
			public void handle(SymbolTable table) {
				Log.d(EstimatesDetailsActivity.class.getName(), "swsMonitorPriceResponse: " + table.getListedIds());
			}

			@Override
			public void handleEvent(int reason, byte code) {
				Log.d(EstimatesDetailsActivity.class.getName(), "swsUnavailableRequest: " + code);
			}
		});
		requestCounter++;
	}

	private String buildRequestKey(ViewPagerTabType tabType, String label) {
		// Example: ANNUAL with label "Y" gives "ISIN-Y.FEST|app", and Q3 with label "Y" gives
		// "ISIN-Y-Q3.FESQ|app". Y1 with label "Q2" gives "ISIN-(Y-1)-Q2.FESQ|app". ISIN is the
		// isin field and app the application title.
		StringBuilder map = new StringBuilder(isin + "-");

		switch (tabType) {
		case ANNUAL:
			map.append(label + ".FEST");
			break;
		case Q1:
			map.append(label + "-Q1" + ".FESQ");
			break;
		case Q2:
			map.append(label + "-Q2" + ".FESQ");
			break;
		case Q3:
			map.append(label + "-Q3" + ".FESQ");
			break;
		case Q4:
			map.append(label + "-Q4" + ".FESQ");
			break;
		case Y1:
			map.append(Integer.toString(currentYear() - 1) + "-" + label + ".FESQ");
			break;
		case Y2:
			map.append(Integer.toString(currentYear()) + "-" + label + ".FESQ");
			break;
		case Y3:
			map.append(Integer.toString(currentYear() + 1) + "-" + label + ".FESQ");
			break;
		case Y4:
			map.append(Integer.toString(currentYear() + 2) + "-" + label + ".FESQ");
			break;
		default:
			break;
		}
		String appKey = ((AbstractCommonApplication)getAppInstance()).getTitle();
		map.append("|" + appKey);
		return map.toString();
	}

	private int currentYear() {
		// The year is read from the clock on every call, so labels and keys use whatever year is
		// current at that moment.
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Holds one TabFragment per selected tab type, all sharing the same label list, cache, unit
	 * and currency.
	 */
	class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
			// The fragments array is already sized here, because field initializers run before the
			// rest of the constructor body; tabTypes must be non-null by now.
			for (int i = 0; i < tabTypes.length; i++) {
				fragments[i] = new TabFragment(isin, tabTypes[i], tabLabels, estimatesCache, estimateUnit, estimateCurrency);
			}
		}

		private BaseFragment[] fragments = new BaseFragment[tabTypes.length];

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Page titles come from each fragment's tag, not from the tab type.
			return fragments[position].getFragmentTag();
		}

	}
}
