package com.veldefen.ui.news;

import android.content.SearchRecentSuggestionsProvider;

public class NewsSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public NewsSuggestionsProvider() {
        // Uses NewsListActivity's authority, the one the manifest declares for this provider.
        // DATABASE_MODE_QUERIES stores only the query text.
        setupSuggestions(NewsListActivity.searchAuthority, DATABASE_MODE_QUERIES);
    }
}
