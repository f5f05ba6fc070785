/*
 * Saves recent calendar search queries as suggestions, registered under the calendar activity's
 * authority in query-only mode.
 */
package com.veldefen.ui.calendar.search;

import android.content.SearchRecentSuggestionsProvider;

import com.veldefen.ui.calendar.CalendarActivity;

public class CalendarSuggestionsProvider extends SearchRecentSuggestionsProvider {
	public CalendarSuggestionsProvider() {
		setupSuggestions(CalendarActivity.suggestionAuthority, DATABASE_MODE_QUERIES);
	}
}
