/*
 * Tests adding an instrument found by the search to quote lists, through a search result's
 * long-press menu and the dialogs it opens. Each test opens the search for "Vod" from the home
 * tabs, then addToList or newList replays the user's taps. The outcome is read from the latest
 * toast, from the list's tab or from the session's workspace entry. Running the same add twice
 * checks that a duplicate is refused, and a taken list name is refused before a new list is
 * created under a free one.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.proquote.R;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppContext;
import unnamed.InputDialog;
import unnamed.WorkspaceGroup;

/** J14: an instrument found by the search added to a watchlist. */
public class WatchlistTest extends AppTest {

    @Test
    public void addsAFoundInstrumentToAListOnce() throws Exception {
        // The extra follow lets the home tabs fill before the search opens from the UK list.
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        Activity search = SearchTest.search(home, "Vod");
        addToList(search, "Germany");
        // The follow runs the app until the add is done and its toast has shown.
        Host.follow(search, null, 2000);
        assertEquals("Vodafone Group PLC added to Germany.", ShadowToast.getTextOfLatestToast());

        // Switching to the Germany tab shows its list, which must now hold the added instrument
        // beside SAP.
        home.getTabHost().setCurrentTabByTag("Germany");
        Host.follow(home, null, 2000);
        String germany = Host.text(home.getLocalActivityManager().getActivity("Germany").getWindow().getDecorView());
        assertTrue(germany, germany.contains("SAP") && germany.contains("Vodafone"));

        // the same symbol again is refused
        addToList(search, "Germany");
        Host.follow(search, null, 1000);
        assertEquals("The symbol is already in the list.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createsANewListWithTheInstrumentButNotUnderATakenName() throws Exception {
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        Activity search = SearchTest.search(home, "Vod");
        newList(search, "Germany");
        // Germany is a list the user already has, so its name is refused.
        assertEquals("A list with this name already exists.", ShadowToast.getTextOfLatestToast());
        newList(search, "Picks");
        Host.follow(search, null, 2000);
        assertEquals("Vodafone Group PLC added to Picks.", ShadowToast.getTextOfLatestToast());
        // The session's entry of that name holds the new list, and its first visible symbol must
        // be the added VOD.L.
        WorkspaceGroup picks = AppContext.getInstance().getSession().findEntry("Picks");
        assertEquals("VOD.L", picks.getFirst().getChanges().getVisibleMap().get(0).getSymbol());
    }

    /**
     * Replays the same long press and menu as addToList, but answers New list and names the list
     * before creating it.
     */
    private static void newList(Activity search, String name) {
        ListView results = (ListView) search.findViewById(R.id.searchResults);
        // Row 1 is built straight from the adapter and long-pressed through the list's own
        // listener, without going through the view tree's touch handling.
        View row = results.getAdapter().getView(1, null, results);
        results.getOnItemLongClickListener().onItemLongClick(results, row, 1, 1);
        // The long press opens a popup menu; its "Add to Quotelist" item leads to the list picker
        // dialog.
        ListTaps.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Add to Quotelist");
        // Idling lets the picker dialog show before it is answered.
        ShadowLooper.idleMainLooper();
        // New list opens a name dialog, whose text is set directly before Create is tapped.
        ListTaps.answer("New list");
        ((InputDialog) ListTaps.dialog()).setText(name);
        ListTaps.answer("Create");
    }

    /** Long-presses the first result, taps "Add to Quotelist", picks the list and adds. */
    private static void addToList(Activity search, String list) {
        ListView results = (ListView) search.findViewById(R.id.searchResults);
        View row = results.getAdapter().getView(1, null, results);
        results.getOnItemLongClickListener().onItemLongClick(results, row, 1, 1);
        ListTaps.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Add to Quotelist");
        ShadowLooper.idleMainLooper();
        // Picks the target list in the picker, then confirms with the add button.
        ListTaps.answer(list);
        ListTaps.answer("Add to list");
    }
}
