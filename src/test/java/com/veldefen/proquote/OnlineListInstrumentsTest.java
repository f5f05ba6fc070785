/*
 * Walks the Quote lists tab through three kinds of online list: a super-user list, an online copy
 * the user makes, and a workspace list on the tab's second pager page. Each list is opened from
 * its row and its screen text and menu entries are read. The user's own copy is switched to USD,
 * and the test checks that the currency survives a swipe reload of the lists. sapLast reads one
 * price cell by its position after the "Time" header, so it depends on the Deutsch list's row
 * order.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.proquote.R;
import com.veldefen.sungard.ui.online.quotelists.OnlineQuoteListInstrumentsActivity;
import com.veldefen.sungard.ui.online.workspaces.OnlineWorkspaceQuoteListInstrumentsActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.InputDialog;

/** J12: the instruments of online lists and of workspace lists. */
public class OnlineListInstrumentsTest extends AppTest {

    @Test
    public void showsTheInstrumentsOfOnlineAndWorkspaceLists() throws Exception {
        // Passing null as the class lets the screen settle for 3000 ms and returns the activity in
        // front; the cast relies on that being the tab host.
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        home.getTabHost().setCurrentTabByTag("QuoteLists");
        Host.follow(home, null, 1500);
        // Each tab runs as a child activity kept by the LocalActivityManager under its tab tag, so
        // the list view is looked up in that child's window.
        Activity page = home.getLocalActivityManager().getActivity("QuoteLists");
        ListView lists = Taps.find(page.getWindow().getDecorView(), ListView.class);

        // a super-user list: its instruments, no "Open list"
        ListTaps.row(lists, "FTSE 100");
        // The inner follow waits for the instruments screen to open, and the outer one gives it
        // 1500 ms to load prices before its text is read.
        Activity list = Host.follow(Host.follow(home, OnlineQuoteListInstrumentsActivity.class, 3000), null, 1500);
        String screen = Host.text(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Vodafone") && screen.contains("BP"));
        List<String> menu = ListTaps.menu(list);
        // The super-user list offers a currency change but no "Open list"; the user's own list
        // below does offer it.
        assertTrue(menu.toString(), menu.contains("Change currency (Default)") && !menu.contains("Open list"));

        // the user's own list is shown, and kept, in the currency the user picks
        ListTaps.button(lists, "Germany", "actionIconView");
        ((InputDialog) ShadowDialog.getLatestDialog()).setText("Deutsch");
        // Outside edit mode the action icon of the local Germany list copies it to an online list,
        // and the name typed here makes that copy "Deutsch".
        ListTaps.answer("OK");
        Host.follow(home, null, 2000);
        ListTaps.row(lists, "Deutsch");
        list = Host.follow(Host.follow(home, OnlineQuoteListInstrumentsActivity.class, 3000), null, 1500);
        double euros = sapLast(list);
        assertTrue(ListTaps.menu(list).contains("Open list"));
        // The menu entry opens a currency choice; the 300 ms wait lets that dialog show before
        // "USD" is picked.
        ListTaps.menu(list, "Change currency (Default)");
        Host.follow(list, null, 300);
        ListTaps.answer("USD");
        Host.follow(list, null, 1500);
        double dollars = sapLast(list);
        // With a delta of 1.0 this fails unless the converted Last differs from the euro figure by
        // more than one unit.
        assertNotEquals(euros, dollars, 1.0);
        ListTaps.swipe(lists);
        Host.follow(home, null, 2000);
        ListTaps.row(lists, "Deutsch");
        // The swipe reloads the lists, and reopening Deutsch must still show dollars: the check
        // allows 0.5% drift, for example up to 0.6 on a price of 120.0.
        list = Host.follow(Host.follow(home, OnlineQuoteListInstrumentsActivity.class, 3000), null, 1500);
        // the dollar rate moves with the market
        assertEquals(dollars, sapLast(list), dollars * 0.005);

        // a list of the super-user workspace
        ((ViewPager) page.findViewById(R.id.quoteListsPager)).setCurrentItem(1);
        // Page 1 of the pager holds the workspace tree, which takes its rows from a TreeViewList
        // rather than the ListView used above.
        Host.follow(home, null, 1500);
        ListTaps.row((TreeViewList) page.findViewById(R.id.tree_view), "DAX");
        list = Host.follow(Host.follow(home, OnlineWorkspaceQuoteListInstrumentsActivity.class, 3000), null, 1500);
        screen = Host.text(list.getWindow().getDecorView());
        assertTrue(screen, screen.contains("SAP") && screen.contains("Siemens"));
        // Vodafone belongs to the FTSE 100 list, so its absence shows that the workspace screen
        // holds only DAX's instruments.
        assertFalse(screen, screen.contains("Vodafone"));
    }

    /** The Last of SAP, the second row of the Deutsch list. */
    private static double sapLast(Activity list) {
        List<String> texts = ListTaps.texts(list.getWindow().getDecorView());
        // The value is read six texts after the "Time" header, which is where the Deutsch list's
        // second row puts its Last. For example, with "Time" at index 9 it parses index 15.
        return Double.parseDouble(texts.get(texts.indexOf("Time") + 1 + 5));
    }
}
