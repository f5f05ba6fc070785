/*
 * Drives the app's online-workspaces page under Robolectric by tapping tree rows and row buttons
 * and answering the dialogs they raise. Each test first calls workspacesPage, which stores the
 * home activity that answer and the later follow calls depend on. The first test adds, renames,
 * deletes and copies workspaces and lists, then checks that a reload keeps the same tree. The
 * second test checks the shortcut prompt shown after returning from a workspace list.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.proquote.R;
import com.veldefen.sungard.ui.online.workspaces.OnlineWorkspaceQuoteListInstrumentsActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppContext;
import unnamed.InputDialog;

/** J11: online workspaces (the second page of the "Quote lists" tab). */
public class WorkspacesTest extends AppTest {

    /**
     * Set by workspacesPage and passed to every Host.follow call, so each test must open the page
     * before anything else.
     */
    private EditableTabActivity home;

    @Test
    public void addsRenamesAndDeletesWorkspacesAndTheirLists() throws Exception {
        Activity page = workspacesPage();
        TreeViewList tree = (TreeViewList) page.findViewById(R.id.tree_view);

        // a new workspace comes with one list, which the server names and the app opens
        ListTaps.row(tree, "Add new online workspace");
        Activity opened = answer("Desk North");
        assertTrue(opened instanceof OnlineWorkspaceQuoteListInstrumentsActivity);
        assertTrue(Host.text(opened.getWindow().getDecorView()).contains("Quote list"));
        ListTaps.row(tree, "Add new online quotelist");
        opened = answer("Picks");
        assertTrue(Host.text(opened.getWindow().getDecorView()).contains("Picks"));

        // The header's doneButton is pressed before the rename taps below, which use each row's
        // editIconView.
        ListTaps.button(tree, "Online workspaces", "doneButton");
        ListTaps.button(tree, "Desk North", "editIconView");
        answer("Ours");
        ListTaps.button(tree, "Picks", "editIconView");
        answer("Top");
        // The action icon on the list the server named "Quote list", confirmed with Yes, removes
        // it: the expected rows further down no longer hold it.
        ListTaps.button(tree, "Quote list", "actionIconView");
        ListTaps.answer("Yes");
        Host.follow(home, null, 2000);
        ListTaps.button(tree, "Online workspaces", "doneButton");
        // FTSE 100 sits under Superuser workspaces; its action icon asks for a name, and the copy
        // saved as Fts is then looked up in the session.
        ListTaps.button(tree, "FTSE 100", "actionIconView");
        answer("Fts");
        // the copy comes with the list's columns
        assertNotEquals(0, AppContext.getInstance().getSession().findEntry("Fts").getFirst().getItems().size());

        // what the server keeps: a reload shows the same tree
        List<String> rows = rows(tree);
        // Only the first nine rows are compared: after the deletion Ours holds just Top, and the
        // superuser group follows.
        assertEquals(List.of("Online workspaces", "Edit", "Ours", "Top", "Add new online quotelist",
                "Add new online workspace", "Superuser workspaces", "Markets", "FTSE 100"), rows.subList(0, 9));
        // Swiping the tree reloads it from the server; the full row list must then equal the one
        // read before.
        ListTaps.swipe(tree);
        Host.follow(home, null, 2500);
        assertEquals(rows, rows(tree));
        ListTaps.row(tree, "Top");
        opened = Host.follow(home, null, 3000);
        assertTrue(Host.text(opened.getWindow().getDecorView()).contains("Top"));
    }

    @Test
    public void offersAShortcutAfterAWorkspaceList() throws Exception {
        Activity page = workspacesPage();
        ListTaps.row((TreeViewList) page.findViewById(R.id.tree_view), "FTSE 100");
        // The intent is taken before Host.follow so that it can be handed back together with the
        // closed list.
        Intent started = shadowOf(page).peekNextStartedActivityForResult().intent;
        Activity list = Host.follow(home, OnlineWorkspaceQuoteListInstrumentsActivity.class, 3000);
        list.onBackPressed();
        ListTaps.result(page, started, list);
        ListTaps.backTo(home);
        // The prompt is read from the dialog in front once the app is back at home.
        String prompt = Host.text(ListTaps.dialog().getWindow().getDecorView());
        assertTrue(prompt, prompt.contains("Add a shortcut to"));
    }

    /** Opens the "Quote lists" tab at its second page, the online workspaces. */
    private Activity workspacesPage() throws Exception {
        home = (EditableTabActivity) Host.follow(home(), null, 3000);
        // QueryLists is not used here: the same tag QuoteLists names both the tab and its activity
        // in the local activity manager.
        home.getTabHost().setCurrentTabByTag("QuoteLists");
        Host.follow(home, null, 1500);
        Activity page = home.getLocalActivityManager().getActivity("QuoteLists");
        ((ViewPager) page.findViewById(R.id.quoteListsPager)).setCurrentItem(1);
        Host.follow(home, null, 1500);
        return page;
    }

    /**
     * Builds each adapter row's view afresh with a null convertView and collects every text found
     * in it, so one row can add several strings, in adapter order.
     */
    private static List<String> rows(TreeViewList tree) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            rows.addAll(ListTaps.texts(tree.getAdapter().getView(i, null, tree)));
        }
        return rows;
    }

    /** Types the name into the dialog in front, presses OK; the screen it ends on. */
    private Activity answer(String name) throws Exception {
        ((InputDialog) ShadowDialog.getLatestDialog()).setText(name);
        ListTaps.answer("OK");
        return Host.follow(home, null, 2500);
    }
}
