/*
 * Search screen that picks instruments for news filtering. When opened with an instrumentList
 * extra, it first shows that list in a removable adapter with an add button, and
 * openNewsAdvancedActivity switches back to the inherited search views. A chosen result is encoded
 * as "isin,symbol|name" or "symbol|name", appended to the current list without duplicates and
 * returned as the activity result. Back also returns the list currently shown.
 */
package com.veldefen.sungard.ui.news;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.sungard.ui.search.SungardGlobalSearchActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.BaseRowAdapter;
import unnamed.R;
import unnamed.RemovableStringAdapter;
import unnamed.SymbolFilter;
import unnamed.InstrumentInfo;
import unnamed.StringUtils;

public class InstrumentSearchActivityForNews extends SungardGlobalSearchActivity {

    /**
     * Set by openNewsAdvancedActivity; once true, initViews skips the list layout.
     */
    private boolean advancedMode = false;

    private ListView symbolList;

    @Override
    public BaseApplication getAppInstance() {
        return getCommonApplication();
    }

    @Override
    public void initViews() {
        super.initViews();

        infoButton.setVisibility(View.GONE);
        headerLabel.setVisibility(View.GONE);
        actionSpinner.setVisibility(View.GONE);

        getCommonApplication().getColorStyle();

        // check for advance mode
        final Intent intent = getIntent();

        if (!advancedMode && intent.hasExtra("instrumentList")) {
            // Replaces the layout that super.initViews set up with the instrument list layout.
            setContentView(R.layout.instrument_list_activity);

            symbolList = (ListView) findViewById(R.id.instrument_list);

            Button advanced = (Button) findViewById(R.id.advanced_button);
            advanced.setText("Add new symbol");
            advanced.setVisibility(View.VISIBLE);

            initSearchMode();
            // The list is filled from the intent extra only when the list view has no adapter yet.
            if (symbolList.getAdapter() == null) {
                BaseRowAdapter<String> strAdapter = new RemovableStringAdapter(this);
                symbolList.setAdapter(strAdapter);
                strAdapter.setItems(intent.getStringArrayListExtra("instrumentList"));
                strAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void initSearchMode() {
        setUpNavigation(14, getString(R.string.news_search_title));
    }

    public void openNewsAdvancedActivity(View v) {
        advancedMode = true;
        // Re-runs initViews with advancedMode set, so the instrumentList branch is skipped.
        initViews();
    }

    @Override
    public void onResultClicked (AdapterView<?> parent, View view, int position, long id) {
        Object item = resultList.getItemAtPosition(position);

        if (item instanceof InstrumentInfo) {
            InstrumentInfo sad = (InstrumentInfo) item;
            AbstractCommonApplication app = getCommonApplication();
            SymbolFilter filter = app.getSessionState().getStore().getStoryLists();

            // Rules are checked in this order. A non-instrument whose mic the filter rejects shows
            // a toast. A "load more" row (isInstrument) with a non-blank query loads the next page
            // of its directory. Any other non-instrument that is not symbol-only is added as an
            // instrument. Everything else is ignored.
            if (!sad.isInstrument && !filter.hasCode(sad.mic)) {
                String msg = getString(R.string.symbol_not_allowed);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } else if (sad.isInstrument && !StringUtils.isBlank(searchQuery)) {
                loadMoreResults(sad.source);
            } else if (!sad.isInstrument && !sad.isSymbolOnly) {
                addInstrument(sad);
            }
        }
    }

    /**
     * Detail clicks do nothing on this screen.
     */
    @Override
    public void onDetailsClicked(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void closeActivity(View v) {
    }

    @Override
    public AbstractCommonApplication getCommonApplication() {
        return super.getCommonApplication();
    }

    /**
     * For example, isin "X1", symbol "ABC" and name "Abc Corp" give "X1,ABC|Abc Corp", and a blank
     * isin gives "ABC|Abc Corp". The result starts from the current adapter items, skips an exact
     * duplicate and finishes with RESULT_OK.
     */
    private void addInstrument(InstrumentInfo sad) {
        List<String> instruments = new ArrayList<String>();

        Intent intent = new Intent();

        String instrumentLabel = sad.name;
        String instrument = StringUtils.isBlank(sad.isin) ? sad.primarySymbol : sad.isin + "," + sad.primarySymbol;
        instrument = instrument + "|" + instrumentLabel;

        List<String> instrumentList = null;

        if (symbolList != null && symbolList.getAdapter() != null) {
            RemovableStringAdapter strAdapter = (RemovableStringAdapter) symbolList.getAdapter();
            instrumentList = strAdapter.getItems();
        }

        if (instrumentList != null) {
            instruments.addAll(instrumentList);
        }

        if (!instruments.contains(instrument)) {
            instruments.add(instrument);
        }

        // The cast holds because instruments was created as an ArrayList above.
        intent.putStringArrayListExtra("instrumentList", (ArrayList<String>) instruments);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK with the shown list is set only when the list view exists and has an adapter;
        // otherwise only the base back handling runs.
        if (symbolList != null && symbolList.getAdapter() != null) {
            Intent intent = new Intent();

            RemovableStringAdapter strAdapter = (RemovableStringAdapter) symbolList.getAdapter();

            intent.putStringArrayListExtra("instrumentList", (ArrayList<String>) strAdapter.getItems());
            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }
}
