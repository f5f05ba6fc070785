/*
 * A search screen that suggests earlier news searches and hands a chosen query to
 * NewsListActivity. Suggestions are read from the recent-suggestions provider at
 * NewsListActivity.searchAuthority: all of them on start, then those containing the typed text
 * after each edit. Picking a suggestion, pressing the keyboard's search action or a search button
 * passes the query to startSearch, which opens the news list and closes this screen. A long press
 * on a suggestion offers to clear the stored history.
 */
package com.veldefen.ui.news;

import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.ColoredArrayAdapter;
import unnamed.DrawableUtils;
import unnamed.PopupMenu;
import unnamed.R;

@Deprecated
public class NewsSearchActivity extends BaseActivity {

    private String currentQuery;
    /**
     * Rebuilt from the provider after each non-blank edit.
     */
    List<CharSequence> suggestions;
    private ListView suggestionList;
    private View suggestionsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the price scale is -1.0f, this screen is replaced by the app's default activity and
        // setup stops.
        if (AppContext.getInstance().getPriceScale() == -1.0f) {
            startActivity(new Intent().setClass(this, getAppInstance().getDefaultActivityClass()));
            finish();
            return;
        }

        setContentView(R.layout.newsSearchActivity);

        findViewById(R.id.searchRoot).setBackgroundColor(AppNavigator.getQuoteCache().startColor());

        suggestionList = (ListView) findViewById(R.id.suggestionList);
        suggestionList.setFastScrollEnabled(true);
        suggestionList.setCacheColorHint(AppNavigator.getQuoteCache().startColor());
        // The list and its container start hidden and are shown together only once there are
        // suggestions.
        suggestionList.setVisibility(View.GONE);
        suggestionsContainer = findViewById(R.id.suggestionsContainer);
        suggestionsContainer.setVisibility(View.GONE);


        final EditText searchBox = (EditText) findViewById(R.id.searchBox);
        suggestionsContainer.setBackgroundDrawable(DrawableUtils.createAccentGradient(false));
        
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable inSearch) {
                currentQuery = inSearch.toString();
                // Blank text keeps the previous suggestions on screen instead of reloading.
                if (currentQuery.trim().length() == 0) {
                    return;
                }
                suggestions = loadSuggestions(currentQuery);

                // A new adapter is built on each edit because the suggestion list is replaced, not
                // updated.
                suggestionList.setAdapter(new ColoredArrayAdapter(NewsSearchActivity.this, android.R.layout.simple_list_item_1, suggestions, AppNavigator.getQuoteCache().padding()));
                if (suggestionList.getVisibility() != View.VISIBLE) {
                    suggestionList.setVisibility(View.VISIBLE);
                    suggestionsContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        searchBox.setHint(R.string.searchHint);
        // Shows a search key on the soft keyboard, handled by the listener below.
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // currentQuery is null until the first edit, and in that case startSearch
                    // returns without doing anything.
                    startSearch(currentQuery);
                }
                // Returning false leaves the event unconsumed, so default editor handling still
                // runs.
                return false;
            }
        });

        // A null filter loads every stored query, so history shows before anything is typed.
        suggestions = loadSuggestions(null);
        findViewById(R.id.searchRoot).setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        if (suggestions.size() > 0) {
            suggestionList.setAdapter(new ColoredArrayAdapter(NewsSearchActivity.this, android.R.layout.simple_list_item_1, suggestions, AppNavigator.getQuoteCache().padding()));
            suggestionList.setVisibility(View.VISIBLE);
            suggestionsContainer.setVisibility(View.VISIBLE);
            suggestionList.setCacheColorHint(AppNavigator.getQuoteCache().startColor());
            suggestionList.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        }

        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startSearch((String) parent.getItemAtPosition(position));
            }
        });

        suggestionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showClearHistoryPopup(view);
                // Consuming the long press stops a normal item click from also firing.
                return true;
            }
        });

        clearActionBar();
    }

    private void showClearHistoryPopup(View relativeTo) {

        // Builds the anchor view's bounds in window coordinates for the popup to position against.
        int[] location = new int[2];
        relativeTo.getLocationInWindow(location);
        Rect rect = new Rect(location[0], location[1], location[0] + relativeTo.getWidth(), location[1] + relativeTo.getHeight());

        final PopupMenu popup = new PopupMenu(this, relativeTo, rect);

        popup.addItem(R.drawable.clearHistoryIcon, BaseApplication.resources.getString(R.string.clearHistory), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same authority as loadSuggestions, in the one-line query mode that
                // matches its projection.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(NewsSearchActivity.this, NewsListActivity.searchAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.clearHistory();
                // The list is hidden directly because nothing refreshes it until the user types
                // again.
                suggestionList.setVisibility(View.GONE);
                suggestionsContainer.setVisibility(View.GONE);

                popup.dismiss();
            }
        });

        popup.show();
    }

    private List<CharSequence> loadSuggestions(String filter) {
        List<CharSequence> items = new ArrayList<CharSequence>();
        String authority = NewsListActivity.searchAuthority;
        Uri uri = Uri.parse("content://" + authority + "/suggestions");
        String[] projection = SearchRecentSuggestions.QUERIES_PROJECTION_1LINE;
        // Matches on the query column only; the filter is bound as an argument rather than joined
        // into the SQL.
        String selection = projection[SearchRecentSuggestions.QUERIES_PROJECTION_QUERY_INDEX] + " LIKE ? ";

        Cursor cursor;

        if (filter != null) {
            String[] selectionArgs = new String[1];
            // Wrapping in % makes a substring match, e.g. gold matches both gold price and old
            // gold rally; any % or _ the user types also acts as a wildcard.
            selectionArgs[0] = "%" + filter + "%";
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
        } else {
            cursor = getContentResolver().query(uri, projection, null, null, null);
        }

        // A null cursor, as returned when no provider answers the URI, yields an empty list.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Rows keep the provider's default order, as no sort order is passed.
                    items.add(cursor.getString(SearchRecentSuggestions.QUERIES_PROJECTION_QUERY_INDEX));
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    public class MySuggestionProvider extends SearchRecentSuggestionsProvider {}

    public void startSearch(String query) {
        // Null and blank queries are ignored, so the screen stays open.
        if (query == null) {
            return;
        }

        if (query.trim().length() == 0) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.setClass(this, NewsListActivity.class);
        // The query is passed under this extra key together with ACTION_SEARCH.
        intent.putExtra("com.veldefen.query", query);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the results skips it.
        finish();
    }

    /**
     * The View parameter fits a click handler assigned to a button; it searches for the current
     * text.
     */
    public void startSearch(View v) {
        startSearch(currentQuery);
    }

    public void closeActivity(View v) {
        // Closing is refused while the status text is visible.
        if (((TextView) findViewById(R.id.statusText)).getVisibility() != View.VISIBLE) {
            finish();
        }
    }

}
