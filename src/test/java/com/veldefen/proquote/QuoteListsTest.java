/*
 * Exercises the Quote lists tab end to end: adds local and online lists, renames and deletes in
 * edit mode, and copies in both directions. It then checks the order of the whole list's texts and
 * that a swipe reloads the online lists and stops the refresh spinner. A second test repeats the
 * swipe after the home screen has been paused and resumed under an opened list, and a third checks
 * that a duplicate or blank name is refused. type and answer fill the name dialog and return the
 * screen in front; rows collects the texts of every adapter row in order.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.veldefen.sungard.ui.online.quotelists.OnlineQuoteListInstrumentsActivity;
import com.veldefen.ui.quotelist.QuoteListActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.InputDialog;

/** J10: the "Quote lists" tab: local and online lists added, renamed, copied, deleted, synced. */
public class QuoteListsTest extends AppTest {

    /**
     * Kept in a field so that answer() can wait on the home screen; each test sets it before using
     * the helpers.
     */
    private EditableTabActivity home;

    @Test
    public void managesLocalAndOnlineLists() throws Exception {
        home = (EditableTabActivity) Host.follow(home(), null, 3000);
        // Each add below opens the new list at once, so the screen answer() returns is the new
        // list rather than home.
        ListView lists = quoteLists(home);

        // a new list opens at once
        Activity opened = type(lists, "Add new local quotelist", "Mine");
        assertTrue(opened instanceof QuoteListActivity && Host.text(opened.getWindow().getDecorView()).contains("Mine"));
        opened = type(lists, "Add new online quotelist", "Cloud");
        assertTrue(opened instanceof OnlineQuoteListInstrumentsActivity && Host.text(opened.getWindow().getDecorView()).contains("Cloud"));

        // rename and delete are offered while the section is in edit mode
        ListTaps.button(lists, "Local quotelists", "doneButton");
        ListTaps.button(lists, "Mine", "editIconView");
        answer("Ours");
        ListTaps.button(lists, "Ours", "actionIconView");
        // The delete asks for confirmation, answered with "Yes".
        ListTaps.answer("Yes");
        Host.follow(home, null, 1500);
        ListTaps.button(lists, "Local quotelists", "doneButton");

        // copies both ways, with the instruments
        ListTaps.button(lists, "Germany", "actionIconView");
        answer("GermanyOnline");
        ListTaps.button(lists, "FTSE 100", "actionIconView");
        answer("Footsie");
        ListTaps.row(lists, "GermanyOnline");
        opened = Host.follow(home, OnlineQuoteListInstrumentsActivity.class, 3000);
        String copied = Host.text(Host.follow(opened, null, 1500).getWindow().getDecorView());
        assertTrue(copied, copied.contains("SAP") && copied.contains("Siemens"));
        ListTaps.row(lists, "Footsie");
        opened = Host.follow(home, QuoteListActivity.class, 3000);
        copied = Host.text(Host.follow(opened, null, 1500).getWindow().getDecorView());
        assertTrue(copied, copied.contains("Vodafone") && copied.contains("Barclays"));

        // The online section is left in edit mode, which is why its header reads "Done" in the
        // expected texts below while the local one reads "Edit".
        ListTaps.button(lists, "Online quotelists", "doneButton");
        ListTaps.button(lists, "Cloud", "actionIconView");
        ListTaps.answer("Yes");
        Host.follow(home, null, 1500);
        List<String> rows = rows(lists);
        // The first 11 texts hold the online header, its button, the remaining online list and its
        // add row, then the local header, its button and the local lists in alphabetical order.
        // Ours and Cloud are gone.
        assertEquals(rows.toString(), List.of("Online quotelists", "Done", "GermanyOnline", "Add new online quotelist",
                "Local quotelists", "Edit", "Currencies", "Footsie", "Germany", "Headlines", "United Kingdom"),
                rows.subList(0, 11));

        // a swipe reloads the online lists from the server
        ListTaps.swipe(lists);
        Host.follow(home, null, 2000);
        List<String> synced = rows(lists);
        // The first two texts, the online header and its button, are left out; everything after
        // them must be the same after the reload.
        assertEquals(rows.subList(2, rows.size()), synced.subList(2, synced.size()));
        assertFalse(((SwipeRefreshLayout) lists.getParent()).isRefreshing());
    }

    @Test
    public void aSwipeAfterOpeningAListStillEndsItsSpinner() throws Exception {
        home = (EditableTabActivity) Host.follow(home(), null, 3000);
        ListView lists = quoteLists(home);

        // a list opens over the home screen, which stops under it, and the user goes back
        ListTaps.row(lists, "Germany");
        Activity opened = Host.follow(home, QuoteListActivity.class, 3000);
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(home);
        device.callActivityOnStop(home);
        opened.finish();
        device.callActivityOnRestart(home);
        device.callActivityOnStart(home);
        device.callActivityOnResume(home);

        // the pull shows the spinner, and the reload from the server hides it again
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) lists.getParent();
        // The spinner is set on by hand, so only the reload the swipe starts can turn it off
        // again.
        spinner.setRefreshing(true);
        ListTaps.swipe(lists);
        Host.follow(home, null, 2000);
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void refusesADuplicateOrEmptyName() throws Exception {
        home = (EditableTabActivity) Host.follow(home(), null, 3000);
        ListView lists = quoteLists(home);
        // "germany" clashes with the existing "Germany", so the duplicate check ignores case.
        type(lists, "Add new local quotelist", "germany");
        assertTrue(Host.text(ListTaps.dialog().getWindow().getDecorView()).contains("already"));
        // A single space counts as an empty name.
        type(lists, "Add new online quotelist", " ");
        assertTrue(Host.text(ListTaps.dialog().getWindow().getDecorView()).contains("cannot be empty"));
        // 15 is the number of rows the tab starts with, so neither refused name added a row.
        assertEquals(15, lists.getAdapter().getCount());
    }

    /**
     * The tab is switched first, and the first ListView in its child activity's window is taken
     * after 1500 ms.
     */
    private static ListView quoteLists(EditableTabActivity home) throws Exception {
        home.getTabHost().setCurrentTabByTag("QuoteLists");
        Host.follow(home, null, 1500);
        return Taps.find(home.getLocalActivityManager().getActivity("QuoteLists").getWindow().getDecorView(), ListView.class);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds a fresh view for each position, and all of its texts are collected in
            // order, so a header row adds both its title and its button's text.
            rows.addAll(ListTaps.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the row, types the name into the dialog it opens and presses OK. */
    private Activity type(ListView list, String row, String name) throws Exception {
        ListTaps.row(list, row);
        return answer(name);
    }

    /** Types the name into the dialog in front, presses OK; the screen it ends on. */
    private Activity answer(String name) throws Exception {
        ((InputDialog) ShadowDialog.getLatestDialog()).setText(name);
        ListTaps.answer("OK");
        // Returns the activity in front after 2000 ms: a newly opened list after an add, otherwise
        // the home screen.
        return Host.follow(home, null, 2000);
    }
}
