/*
 * Shows a company's key figures per reporting period. On creation and on every configuration
 * change, initViews reads the isin and symbol from the intent, starts a profile request and shows
 * a loading view. When the response arrives, the JSON becomes a map from period symbol to a map of
 * field id to value, and the periods are sorted. The data is then shown either as a pager with one
 * fragment per period, when the layout has a pager, or as a table with one column per period and
 * one row per catalog field. The catalog's field descriptions drive both the parsing and the row
 * building, so every period map and every row follow the catalog's iteration order.
 */
package com.veldefen.sungard.ui.companyprofile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.views.ChartAwareViewPager;
import com.veldefen.ui.views.pagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppNavigator;
import unnamed.BaseFragment;
import unnamed.CompanyProfileRequests;
import unnamed.DetailsListFragment;
import unnamed.FieldCatalog;
import unnamed.FigureRow;
import unnamed.LabelWrapper;
import unnamed.MultiLineAdapter;
import unnamed.R;

/**
 * Activity that displays key figures of the company in a pager.
 */
public class KeyFiguresActivity extends BaseActivity{

    private ChartAwareViewPager viewPager;
    /**
     * Keyed by the symbol of each time_statistics entry. Each inner map follows catalog order and
     * simply lacks the fields a period did not send.
     */
    private HashMap<String, LinkedHashMap<Short, String>> figuresByPeriod;
    /**
     * Sorted as strings, so "10" comes before "9". This order sets both the pager pages and the
     * table columns.
     */
    private List<String> periods;
    private KeyFiguresPagerAdapter pagerAdapter;
    private View loadingView;
    private CompanyProfileRequests.ProfileCallback dataListener;
    private ListView listView;
    /**
     * Replaced by the intent extra in initViews, which may be null when the extra is absent.
     */
    private String symbol = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews(){
        final Intent intent = getIntent();
        final String isin = intent.getStringExtra("isin");
        symbol = intent.getStringExtra("symbol");
        final String requestKey = FieldCatalog.buildRequestKey(isin, true, true);

        dataListener = createLoadListener(this);
        // The callback uses viewPager, loadingView and the layout set below, so it depends on the
        // response arriving after initViews has finished.
        CompanyProfileRequests.requestProfile(dataListener, isin, requestKey);
        setContentView(R.layout.keyFigures);
        // findViewById returns null when the inflated layout has no pager. The callback uses that
        // null to choose the table instead of the pager.
        viewPager = (ChartAwareViewPager) findViewById(R.id.keyFiguresPager);
        // A ViewStub can be inflated only once. This works on every initViews call because
        // setContentView above creates a fresh layout with a new stub.
        loadingView = ((ViewStub) findViewById(R.id.loadingStub)).inflate();
        loadingView.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        loadingView.setVisibility(View.VISIBLE);
        refreshData();
    }

    protected void refreshData() {
        actionBarController.setDisplayOptions(15);
        actionBarController.setTitle(symbol);
    }

    private CompanyProfileRequests.ProfileCallback createLoadListener(final Context context){
        return new CompanyProfileRequests.ProfileCallback() {
            @Override
            public void onProfile(final LabelWrapper label) {
                // Invalid or unexpected JSON produces an empty map, so no pages or rows are shown,
                // but the loading view is still hidden below.
                figuresByPeriod = parseFigures(label.getText());
                periods = new ArrayList<String>(figuresByPeriod.keySet());
                Collections.sort(periods);
                if (viewPager != null) {
                    // The adapter's constructor reads figuresByPeriod and periods, so both must be
                    // assigned first, as they are just above.
                    pagerAdapter = new KeyFiguresPagerAdapter(((BaseActivity) context).getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                    TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.keyFiguresIndicator);
                    indicator.setSelectedColor(AppNavigator.getQuoteCache().margin());
                    indicator.setTextColor(AppNavigator.getQuoteCache().padding());
                    indicator.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
                    indicator.setSelectedBold(true);
                    indicator.setViewPager(viewPager, viewPager.getCurrentItem());
                } else {
                    buildFigureTable();
                }
                // The loading view is hidden in both branches, once the pager or table has been
                // filled.
                loadingView.setVisibility(View.GONE);
            }
            };
}

    private void buildFigureTable(){

        ((RelativeLayout)findViewById(R.id.scaleHeader)).setBackgroundColor(AppNavigator.getQuoteCache().startColor());

        final TextView descriptionScale = (TextView) findViewById(R.id.scaleDescription);
        descriptionScale.setTextColor(AppNavigator.getQuoteCache().padding());
        descriptionScale.setText("In millions of USD");
        //todo i18n
        LinearLayout periodLayout = (LinearLayout) findViewById(R.id.periodsHeader);
        periodLayout.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        // Every response for this isin reaches the newest listener, so after a rotation both the
        // old and the new response build this header; it is emptied first.
        periodLayout.removeAllViews();

        for (String period: periods){
            TextView textView = new TextView(this);
            // Zero width with weight 1 gives every period column an equal share of the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.RIGHT);
            textView.setTextColor(AppNavigator.getQuoteCache().padding());
            // Takes the text after the first "-" up to the first ".", so "FY-2020.1" shows "2020".
            // A period without ".", or whose first "." comes before its first "-", makes substring
            // throw.
            textView.setText(period.substring(period.indexOf ("-")+1, period.indexOf(".")));
            periodLayout.addView(textView);
        }

        listView = (ListView) findViewById(R.id.keyFiguresList);
        // An adapter is created only when this ListView has none, which is the case after each new
        // setContentView.
        if (listView.getAdapter() == null) {
            final MultiLineAdapter adapter = new MultiLineAdapter(this);
            listView.setAdapter(adapter);
        }
        fillListAdapter();
    }

    private void fillListAdapter() {
        // One row is built per catalog field, even when no period sent a value for it.
        final List<FigureRow> data = new ArrayList<FigureRow>();
        for (Map.Entry<Short, String> field: FieldCatalog.getFieldDescriptions().entrySet()) {
            // The pipe is escaped because split takes a regex; a description "A|B" gives main "A"
            // and sub "B". A description without "|" makes mainAndSub[1] throw
            // ArrayIndexOutOfBoundsException.
            final String[] mainAndSub = field.getValue().split("\\|");
            LinkedList<String> values =new LinkedList<String>();
            for (int ii = 0; ii < periods.size(); ii++){
                // Values follow the sorted period order, so they line up with the header columns;
                // a period missing this field adds null.
                values.add(figuresByPeriod.get(periods.get(ii)).get(field.getKey()));
            }
            data.add(new FigureRow(
                    mainAndSub[0],
                    mainAndSub[1],
                    values));
        }
        final MultiLineAdapter adapter = (MultiLineAdapter) listView.getAdapter();
        adapter.setItems(data);
        adapter.notifyDataSetChanged();
    }

    protected HashMap<String, LinkedHashMap<Short, String>> parseFigures(final String responseText) {
        final HashMap<String, LinkedHashMap<Short, String>> figuresByPeriod = new HashMap<String, LinkedHashMap<Short, String>>();
        JSONObject json = null;
        try {
            json = new JSONObject(responseText);
        } catch (final JSONException e) {
            // not valid JSON, nothing to parse
        }

        if (json != null) {
            try {
                // If the key is missing or an entry is malformed, the exception is caught below,
                // and periods parsed before the failure are kept.
                JSONArray statisticsByPeriods = (JSONArray) json.get("time_statistics");
                for (int ii = 0; ii < statisticsByPeriods.length(); ii++){
                    final JSONObject periodFigures = (JSONObject)statisticsByPeriods.get(ii);
                    // A repeated symbol overwrites the earlier period's figures.
                    figuresByPeriod.put((String) periodFigures.get("symbol"), parsePeriodFigures(periodFigures));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return figuresByPeriod;
    }

    private LinkedHashMap<Short, String> parsePeriodFigures(final JSONObject json) {
        final LinkedHashMap<Short, String> figures = new LinkedHashMap<Short, String>();
        for (Map.Entry<Short, String> f : FieldCatalog.getFieldDescriptions().entrySet()) {
            Short id = f.getKey();
            try {
                // The JSON key is "f" followed by the field id, so id 12 reads "f12".
                figures.put(id, (String) json.get("f" + id));
            } catch (final JSONException e) {
                // field missing for this period, leave it out
            }
        }
        return figures;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds everything: a new layout, a new listener and a new profile request.
        initViews();
    }

    class KeyFiguresPagerAdapter extends FragmentPagerAdapter {

        private BaseFragment[] pages;

        public KeyFiguresPagerAdapter(final FragmentManager fm) {
            super(fm);
            // Sized from the map. This matches periods, because periods was built from the map's
            // keys.
            pages = new BaseFragment[figuresByPeriod.size()];
            for (int ii = 0; ii < periods.size(); ii++){
                // All fragments are created up front, one per period, in sorted order.
                pages[ii] = new DetailsListFragment(periods.get(ii), figuresByPeriod.get(periods.get(ii)));
            }
        }

        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages[position].getFragmentTag();
        }
    }
}
