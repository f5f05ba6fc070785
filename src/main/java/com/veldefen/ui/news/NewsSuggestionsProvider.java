package com.veldefen.ui.news;

import android.content.SearchRecentSuggestionsProvider;

public class NewsSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public NewsSuggestionsProvider() {
        // Uses NewsListActivity's authority. DATABASE_MODE_QUERIES stores only the query text.
        setupSuggestions(NewsListActivity.SEARCH_AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
