/*
 * Drives the Calendar tab of a freshly logged-in home screen by taps, then reads what it shows
 * from the Event item behind each list row. Each test calls home() and opens the tab. It then uses
 * the private helpers: tap() presses a labelled button and lets the home screen settle, filter()
 * goes through the action bar's overflow popup to the filter screen and hands its result back to
 * the tab, and search() goes through the search screen to a results CalendarActivity. events()
 * gives the headlines in order, and storedFilters() reads the preferences where the filter is kept
 * for the current connection.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.proquote.R;
import com.veldefen.calendar.Event;
import com.veldefen.common.ui.calendar.CommonCalendarSearchActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.calendar.CalendarActivity;
import com.veldefen.ui.calendar.event.CalendarStoryActivity;
import com.veldefen.ui.calendar.filter.CalendarFilterActivity;
import com.veldefen.ui.calendar.filter.EventsFilter;
import com.veldefen.ui.views.CheckableItem;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppUtils;
import unnamed.QuoteListSaver;

/**
 * The economic calendar tab against the stand-in's calendar, whose as-of day is today: GDP and
 * consumer prices come out today, the rig count a week ago, public borrowing in a week and nothing
 * the week after.
 */
public class CalendarTest extends AppTest {

    @Test
    public void weekViewShowsTheWeeksEventsAndStepsBetweenWeeks() throws Exception {
        EditableTabActivity home = home();
        Activity calendar = Taps.tab(home, "Calendar");
        // The list itself is the failure message, so a missing headline shows what the week did
        // hold.
        assertTrue(events(calendar).toString(), events(calendar).contains("GDP (MoM)"));

        // a week ago; the days just before today join it when the week has just begun
        tap(home, calendar, "Previous week");
        assertTrue(events(calendar).contains("Baker Hughes rig count"));
        assertFalse(events(calendar).contains("GDP (MoM)"));

        // Two steps forward from last week: the first returns to this week and the second reaches
        // next week, where public borrowing falls.
        tap(home, calendar, "Next week");
        tap(home, calendar, "Next week");
        assertTrue(events(calendar).contains("Public sector net borrowing"));
        assertFalse(events(calendar).contains("GDP (MoM)"));

        // This week jumps back straight from next week without stepping through the week between.
        tap(home, calendar, "This week");
        assertTrue(events(calendar).contains("GDP (MoM)"));
    }

    @Test
    public void nextWeekGoesNoFurtherThanAnEmptyWeek() throws Exception {
        EditableTabActivity home = home();
        Activity calendar = Taps.tab(home, "Calendar");
        tap(home, calendar, "Next week");
        tap(home, calendar, "Next week");
        // Two steps from this week land on the week after next, which has no events, so only
        // load-more rows, if any, remain.
        assertTrue(events(calendar).isEmpty());
        // the week after an empty week is not created, so one step back is next week again
        tap(home, calendar, "Next week");
        // Had the third step made a new empty week, this single step back would land on an empty
        // week and the borrowing event would be missing.
        tap(home, calendar, "Previous week");
        assertTrue(events(calendar).contains("Public sector net borrowing"));
    }

    @Test
    public void filterHidesTheUncheckedImportanceAndIsStored() throws Exception {
        EditableTabActivity home = home();
        Activity calendar = Taps.tab(home, "Calendar");
        // Tapping the High row toggles it, leaving high importance unchecked as stored.high shows
        // below.
        filter(home, calendar, "High");

        List<String> shown = events(calendar);
        assertFalse(shown.toString(), shown.contains("GDP (MoM)"));
        assertTrue(shown.toString(), shown.contains("Consumer prices, final (YoY)"));
        // The filter is kept as a serialized EventsFilter in Base64 under calendar_filter, in the
        // preferences of the logged-in connection.
        EventsFilter stored = (EventsFilter) AppUtils.deserializeFromBase64(storedFilters(calendar).getString("calendar_filter", null));
        assertFalse(stored.high);
        // Only the high box changed, so medium and the GBP currency entry stay checked.
        assertTrue(stored.medium && stored.ccy.get("GBP").isChecked);
        // a new calendar screen reads the stored filter
        assertEquals(Arrays.asList("Consumer prices, final (YoY)"), events(search(home, calendar, "consumer prices")));
    }

    @Test
    public void checkingEverythingAgainDropsTheFilter() throws Exception {
        EditableTabActivity home = home();
        Activity calendar = Taps.tab(home, "Calendar");
        // A second tap on High checks it again, so every box is checked once more.
        filter(home, calendar, "High");
        filter(home, calendar, "High");

        assertTrue(events(calendar).contains("GDP (MoM)"));
        // With all boxes checked the stored entry is removed, not kept as an all-checked filter.
        assertNull(storedFilters(calendar).getString("calendar_filter", null));

        // a filter set again on another week filters the week shown
        tap(home, calendar, "Previous week");
        // Kept for comparison: the filtered rows must be a subset of these, which shows the filter
        // acts on the week now shown and not on this week.
        List<String> lastWeek = events(calendar);
        filter(home, calendar, "High");

        // a week ago's rig count; today's events (a rig count too) stay in this week
        List<String> shown = events(calendar);
        assertTrue(shown.toString(), shown.contains("Baker Hughes rig count") && lastWeek.containsAll(shown));
        assertFalse(shown.toString(), shown.contains("Consumer prices, final (YoY)"));
    }

    @Test
    public void searchFindsTheEventsAndOffersTheQueryAgain() throws Exception {
        EditableTabActivity home = home();
        Activity calendar = Taps.tab(home, "Calendar");
        Activity results = search(home, calendar, "gdp");
        // Two GDP releases match the query gdp.
        assertEquals(Arrays.asList("GDP (MoM)", "GDP (MoM)"), events(results));

        // The first action item opens the search screen, as in search().
        ViewGroup actions = (ViewGroup) calendar.findViewById(R.id.action_items);
        actions.getChildAt(0).performClick();
        Activity search = Host.follow(home, CommonCalendarSearchActivity.class, 3000);
        ListView recent = (ListView) search.findViewById(R.id.suggestion_list);
        // The earlier query is offered as a row of the suggestion list, and tapping it runs the
        // search again without typing.
        Taps.row(recent, "gdp");
        results = Host.follow(search, CalendarActivity.class, 3000);
        // Lets the results screen load before its rows are read.
        Host.follow(results, null, 1500);
        assertEquals(Arrays.asList("GDP (MoM)", "GDP (MoM)"), events(results));
    }

    @Test
    public void searchWithoutMatchesShowsNoData() throws Exception {
        EditableTabActivity home = home();
        Activity results = search(home, Taps.tab(home, "Calendar"), "unemployment");
        ListView list = (ListView) results.findViewById(R.id.listView);
        assertEquals(0, list.getAdapter().getCount());
        // The screen must also show the No data text, not just an empty list.
        assertTrue(Host.text(results.getWindow().getDecorView()).contains("No data"));
    }

    @Test
    public void eventDetailShowsTheStoryItsHistoryAndChart() throws Exception {
        EditableTabActivity home = home();
        // released two days ago, so its actual is out whatever the time of day
        Activity story = openEvent(home, "Consumer prices (MoM)");
        // The story's pager, which has three pages for an event with more than one release.
        ViewPager pages = (ViewPager) story.findViewById(R.id.cA);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals("Overview History Chart", pages.getAdapter().getPageTitle(0) + " "
                + pages.getAdapter().getPageTitle(1) + " " + pages.getAdapter().getPageTitle(2));
        assertTrue(Host.text(pages).contains("Consumer prices rose less than expected in February."));

        List<String> actuals = new ArrayList<String>();
        ViewGroup table = (ViewGroup) story.findViewById(R.id.event_table);
        // Only table rows with five cells are counted; their third cell, index 2, holds the actual
        // value, and rows with any other cell count are skipped.
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow && ((TableRow) table.getChildAt(i)).getChildCount() == 5) {
                actuals.add(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(2)).getText().toString());
            }
        }
        // The two releases' actuals, in table order.
        assertEquals(Arrays.asList("0.2%", "0.5%"), actuals);
    }

    @Test
    public void eventWithOneReleaseShowsOnlyTheOverview() throws Exception {
        Activity story = openEvent(home(), "Factory orders (MoM)");
        // With one release the pager gets no adapter at all, so only the overview text is on
        // screen.
        assertNull(((ViewPager) story.findViewById(R.id.cA)).getAdapter());
        assertTrue(Host.text(story.getWindow().getDecorView()).contains("Orders rose strongly in January after a weak December."));
    }

    /** The headlines of the calendar's rows. */
    private static List<String> events(Activity calendar) {
        // Load-more entries are list rows but not events, so they are left out; an empty week thus
        // gives an empty list, not one with a load-more headline.
        ListView list = (ListView) calendar.findViewById(R.id.listView);
        List<String> headlines = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Event event = (Event) list.getAdapter().getItem(i);
            if (!event.isLoadMore) {
                headlines.add(event.headline);
            }
        }
        return headlines;
    }

    private static void tap(EditableTabActivity home, Activity calendar, String button) throws Exception {
        // Finds the button by its text anywhere in the calendar's window.
        Taps.text(calendar.getWindow().getDecorView(), button);
        // Host.follow is given the home screen and no target class, so the tab can load the new
        // week before the caller reads it.
        Host.follow(home, null, 1500);
    }

    /** Filter from the action bar's menu: taps the row, then back. */
    private static void filter(EditableTabActivity home, Activity calendar, String row) throws Exception {
        ViewGroup actions = (ViewGroup) calendar.findViewById(R.id.action_items);
        // The last action item is the overflow button, whose popup holds the Filter entry.
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        // The popup is found as the application's latest popup window.
        Taps.text(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Filter");
        Activity filter = Host.follow(home, CalendarFilterActivity.class, 3000);
        ListView rows = (ListView) filter.findViewById(R.id.bY);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Every row with that text is clicked, which toggles it; a row text that matches
            // nothing leaves the filter as it was.
            if (((CheckableItem) rows.getAdapter().getItem(i)).text.equals(row)) {
                rows.performItemClick(null, i, i);
            }
        }
        // Back closes the filter screen, and its result is then handed to the home screen's
        // Calendar tab.
        filter.onBackPressed();
        Taps.result(home, "Calendar", 2000, filter);
    }

    private static SharedPreferences storedFilters(Activity calendar) {
        // Preferences are kept per connection settings id, so this reads the same store the
        // calendar writes for the logged-in connection.
        return QuoteListSaver.getPreferencesFor(calendar, ((BaseApplication) calendar.getApplication())
                .getConnectionChecker().getConnectionSettings().getId());
    }

    /** Search from the action bar: types the query and presses the keyboard's search key. */
    private static Activity search(EditableTabActivity home, Activity calendar, String query) throws Exception {
        ViewGroup actions = (ViewGroup) calendar.findViewById(R.id.action_items);
        // The first action item opens the search screen.
        actions.getChildAt(0).performClick();
        Activity search = Host.follow(home, CommonCalendarSearchActivity.class, 3000);
        EditText field = (EditText) search.findViewById(R.id.search_field);
        field.setText(query);
        // The keyboard's search action submits the typed text, as pressing search on a device
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Follows first from the search screen to the results screen, then lets the results screen
        // load.
        Activity results = Host.follow(search, CalendarActivity.class, 3000);
        return Host.follow(results, null, 1500);
    }

    private static Activity openEvent(EditableTabActivity home, String headline) throws Exception {
        Activity calendar = Taps.tab(home, "Calendar");
        if (!events(calendar).contains(headline)) {
            // released on the days before today, which fall in the previous week early in a week
            tap(home, calendar, "Previous week");
        }
        ListView list = (ListView) calendar.findViewById(R.id.listView);
        List<String> headlines = events(calendar);
        // The row is clicked by its index among the headlines, and the view argument is null.
        list.performItemClick(null, headlines.indexOf(headline), 0);
        Activity story = Host.follow(home, CalendarStoryActivity.class, 3000);
        // Lets the story screen load its pages before the caller reads them.
        return Host.follow(story, null, 1500);
    }
}
