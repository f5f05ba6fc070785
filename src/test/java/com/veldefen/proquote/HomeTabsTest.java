/*
 * Exercises the home screen's editable tabs: hiding one tab in the Settings tab editor, hiding all
 * of them, and adding an online quote list as a new tab through the offer made after leaving that
 * list. Each test first follows the home for 3 seconds so its tabs are built. tabEditor reaches
 * the editor through the Markets preference, and every test saves by pressing back and answering
 * Save. Results are checked on the live tab host, and in the first test also in the tab items
 * PreferencesStore keeps for the logged-in email.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.proquote.R;
import com.veldefen.sungard.ui.online.quotelists.AddOnlineQuoteListTabActivity;
import com.veldefen.sungard.ui.online.quotelists.OnlineQuoteListInstrumentsActivity;
import com.veldefen.ui.quotelist.EditWorkspacesActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTabs.EditableTabHost;
import com.veldefen.ui.views.editableTabs.TabItem;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.List;

import org.junit.Test;

import unnamed.AppContext;
import unnamed.PreferencesStore;

/** J8: the home tabs, the tab list the user saves, and a list added as a tab. */
public class HomeTabsTest extends AppTest {

    @Test
    public void browsesTheTabsAndSavesANewTabList() throws Exception {
        // With null, follow only runs the looper for 3 seconds, long enough for the home to build
        // its eleven tabs before they are counted.
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        EditableTabHost tabs = home.getTabHost();
        assertEquals(11, tabs.getTabCount());
        // Clicking the fourth tab's view goes through the tab widget, as a user's tap would.
        home.getTabWidget().getTabView(3).performClick();
        Host.follow(home, null, 1000);
        assertEquals("Germany", tabs.getCurrentTabTag());
        // Each tab is a child activity of the home's LocalActivityManager, looked up by the tab's
        // tag.
        String germany = Host.text(home.getLocalActivityManager().getActivity("Germany").getWindow().getDecorView());
        assertTrue(germany, germany.contains("SAP") && germany.contains("Siemens"));

        // Germany goes to the hidden tabs
        Activity editor = tabEditor(home);
        TreeViewList shown = (TreeViewList) editor.findViewById(R.id.visibleTabsList);
        // Germany is row 3 of the shown list, the same index as its tab, so the drag below moves
        // that tab.
        assertEquals("Germany", ListTaps.texts(shown).get(3));
        ListTaps.drag(shown, 3, (TreeViewList) editor.findViewById(R.id.availableTabsList));
        // Back asks whether to save; Save writes the list and finishes the editor, which
        // isFinishing confirms.
        editor.onBackPressed();
        ListTaps.answer("Save");
        Host.follow(editor, null, 2000);
        assertTrue(editor.isFinishing());

        // Only visible tabs reach the tab host, so the count drops from 11 to 10.
        assertEquals(10, tabs.getTabCount());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.setCurrentTab(i);
            assertFalse("Germany".equals(tabs.getCurrentTabTag()));
        }
        // The store still holds all eleven items, so hiding a tab marks it not visible rather than
        // removing it.
        List<TabItem> stored = new PreferencesStore(home, AppContext.getInstance().getDataSource().getEmailValue()).getTabItems();
        assertEquals(11, stored.size());
        for (TabItem item : stored) {
            // The message is the item's id, so a failure names the tab whose visibility is wrong.
            assertEquals(item.getId(), !"Germany".equals(item.getId()), item.isVisible());
        }
    }

    /** Settings, Markets: the tab editor. */
    private static Activity tabEditor(EditableTabActivity home) throws Exception {
        // Following for half a second lets the Settings child activity come up before its list is
        // read.
        home.getTabHost().setCurrentTabByTag("Settings");
        Host.follow(home, null, 500);
        ListView settings = ((PreferenceActivity) home.getLocalActivityManager().getActivity("Settings")).getListView();
        ListAdapter rows = settings.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by preference key, not by title; the instanceof check skips any row
            // that is not a Preference, and every row keyed Markets is clicked.
            if (rows.getItem(i) instanceof Preference && "Markets".equals(((Preference) rows.getItem(i)).getKey())) {
                settings.performItemClick(null, i, rows.getItemId(i));
            }
        }
        return Host.follow(home, EditWorkspacesActivity.class, 3000);
    }

    @Test
    public void hidingEveryTabLeavesTheHomeWithoutTabs() throws Exception {
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        Activity editor = tabEditor(home);
        TreeViewList shown = (TreeViewList) editor.findViewById(R.id.visibleTabsList);
        // Row 0 is dragged each time and getCount is read again, so the loop ends once the shown
        // list is empty; the 200 ms follow lets the list refresh between drags.
        while (shown.getCount() > 0) {
            ListTaps.drag(shown, 0, (TreeViewList) editor.findViewById(R.id.availableTabsList));
            Host.follow(editor, null, 200);
        }
        editor.onBackPressed();
        ListTaps.answer("Save");
        Host.follow(editor, null, 2000);
        assertTrue(editor.isFinishing());
        // Saving with no visible tabs is accepted and leaves the tab host with zero tabs.
        assertEquals(0, home.getTabHost().getTabCount());
    }

    @Test
    public void addsAnOnlineListAsATabWhenTheUserAcceptsTheShortcut() throws Exception {
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        home.getTabHost().setCurrentTabByTag("QuoteLists");
        Host.follow(home, null, 1500);
        Activity lists = home.getLocalActivityManager().getActivity("QuoteLists");
        ListTaps.row(Taps.find(lists.getWindow().getDecorView(), ListView.class), "FTSE 100");
        // The intent is peeked before Host.follow builds the list screen, because ListTaps.result
        // needs it to send the list's result back.
        Intent started = shadowOf(lists).peekNextStartedActivityForResult().intent;
        Activity list = Host.follow(home, OnlineQuoteListInstrumentsActivity.class, 3000);
        list.onBackPressed();
        // Robolectric does not deliver results by itself, so the list's result goes to the quote
        // lists screen by hand, and the home is then paused and resumed as if the list had closed.
        ListTaps.result(lists, started, list);
        ListTaps.backTo(home);
        // Yes accepts the offer to add the list as a tab, which opens the add-tab editor with FTSE
        // 100 first among the shown tabs.
        ListTaps.answer("Yes");
        Activity editor = Host.follow(home, AddOnlineQuoteListTabActivity.class, 3000);
        assertEquals("FTSE 100", ListTaps.texts(editor.findViewById(R.id.visibleTabsList)).get(0));
        editor.onBackPressed();
        ListTaps.answer("Save");
        Host.follow(editor, null, 2000);
        ListTaps.backTo(home);

        // Eleven tabs plus the added list make twelve, and the current tab then shows the list's
        // name and one of its members.
        assertEquals(12, home.getTabHost().getTabCount());
        String tab = Host.text(home.getLocalActivityManager().getActivity(home.getTabHost().getCurrentTabTag()).getWindow().getDecorView());
        assertTrue(tab, tab.contains("FTSE 100") && tab.contains("Vodafone"));
    }
}
