/*
 * Shows a search box for the calendar and a list of recent searches read from the calendar's
 * suggestion provider. When the screen opens, the list holds every stored suggestion. Each edit
 * that contains non-blank text refilters it with a substring match. Choosing a suggestion or
 * pressing the keyboard's search action sends the text to CalendarActivity as an ACTION_SEARCH
 * intent and closes this screen. The query field holds the latest typed text for the keyboard
 * action.
 */
package com.veldefen.common.ui.calendar;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.calendar.CalendarActivity;
import com.veldefen.ui.views.pagerindicator.IcsLinearLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColorStyle;
import unnamed.ColoredArrayAdapter;
import unnamed.DrawableUtils;
import unnamed.R;

public final class CommonCalendarSearchActivity extends BaseActivity {
    
    private ListView resultList;
    private View resultContainer;
    /**
     * Updated on every text change, including blank text, and read when the keyboard search action
     * fires.
     */
    private String query;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the base activity reports the screen is not visible, so no layout or
        // listeners are created.
        if (!isActivityVisible()) return;
        
        setContentView(R.layout.calendar_search);

        clearActionBar();
        ColorStyle style = getAppInstance().getColorStyle();
        
        IcsLinearLayout divider = (IcsLinearLayout) findViewById(R.id.search_container);
        divider.setBackgroundColor(style.startColor());
        divider.setOrientation(LinearLayout.VERTICAL);
        
        // A one-density-unit-high colored line is used as the divider between the children of the
        // container; dividers are only set on Honeycomb and later, where these LinearLayout
        // methods exist.
        ShapeDrawable myGradient = new ShapeDrawable();
        myGradient.setColorFilter(style.resolveColorF(), PorterDuff.Mode.SRC);
        float f = 1f;
        myGradient.setIntrinsicHeight((int) (BaseApplication.density * f));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            divider.setDividerDrawable(myGradient);
            divider.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }

        resultList = (ListView) findViewById(R.id.suggestion_list);
        resultList.setFastScrollEnabled(true);
        resultList.setCacheColorHint(style.startColor());
        // List and frame start hidden and are shown only once there is something to list.
        resultList.setVisibility(View.GONE);
        
        resultContainer = findViewById(R.id.suggestion_frame);
        resultContainer.setVisibility(View.GONE);
        resultContainer.setBackgroundDrawable(DrawableUtils.createAccentGradient(false));
        
        final EditText input = (EditText) findViewById(R.id.search_field);
        input.setHint(R.string.calendar_search_hint);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setLines(1);
        
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* IGNORE */ }
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* IGNORE */ }
            public void afterTextChanged(Editable s) {
                query = s.toString();
                // Blank or whitespace-only text keeps whatever list is already shown; otherwise a
                // new adapter replaces the old one on each keystroke.
                if (query.trim().length() > 0) {
                    ColorStyle style = getAppInstance().getColorStyle();
                    List<CharSequence> data = querySuggestions(query);
                    resultList.setAdapter(new ColoredArrayAdapter(
                            CommonCalendarSearchActivity.this,
                            android.R.layout.simple_list_item_1,
                            data,
                            style.padding()));

                    if (resultList.getVisibility() != View.VISIBLE) {
                        resultList.setVisibility(View.VISIBLE);
                        resultContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch(query);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search is started.
                return false;
            }
        });

        // A null query fetches all stored suggestions unfiltered; with none stored the list stays
        // hidden.
        List<CharSequence> data = querySuggestions(null);
        if (data.size() > 0) {
            resultList.setAdapter(new ColoredArrayAdapter(
                    this, android.R.layout.simple_list_item_1, data, style.padding()));
            resultList.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.VISIBLE);
            resultList.setCacheColorHint(style.startColor());
            resultList.setBackgroundColor(style.startColor());
            
        }
        
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the strings read from the cursor, so the cast holds.
                startSearch((String) parent.getItemAtPosition(position));
            }
        });

        resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Consumes long presses so they do nothing and don't fall through to a click.
                return true;
            }
        });
    }
    @Override
    public void onPause() {
        // The custom exit animation is applied only when the activity is really closing, not when
        // it is merely paused.
        if (isFinishing()) {
            overridePendingTransition(0, R.anim.exit_animation);
        }
        super.onPause();
    }

    private void startSearch(String query) {
        Intent intent = new Intent(this, CalendarActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        startActivity(intent);
        // Finishing removes the search screen from the back stack once the results screen starts.
        finish();
    }

    private List<CharSequence> querySuggestions(String query) {
        List<CharSequence> suggestions = new ArrayList<CharSequence>();

        // The authority comes from CalendarActivity so the same provider that stores searches is
        // read here.
        String suggestionSearchUri = "content://" + CalendarActivity.suggestionAuthority + "/suggestions";
        Uri uri = Uri.parse(suggestionSearchUri);
        String[] projection = SearchRecentSuggestions.QUERIES_PROJECTION_1LINE;
        
        Cursor c;
        if (query != null) {
            // projection[2] names the column read below with getString(2), so filter and result
            // use the same column; the text is wrapped in % so "eu" matches "euro" and "neutral".
            c = getContentResolver().query(uri, projection, projection[2]+" LIKE ? ", new String[]{"%"+query+"%"}, null);
        } else {
            c = getContentResolver().query(uri, projection, null, null, null);
        }
        if (c != null && c.moveToFirst()) {
            do {
                String suggestion = c.getString(2);
                suggestions.add(suggestion);
            } while (c.moveToNext());
        }
        
        // The cursor is closed whether or not it had rows; a null cursor simply yields an empty
        // list.
        if (c != null) {
            c.close();
        }
        
        return suggestions;
    }
}
