package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.proquote.R;
import com.veldefen.ui.quotelist.EditQuotesActivity;
import com.veldefen.ui.views.HoloSpinner;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.List;

import org.junit.Test;

/** J13: a list's instruments and columns edited and saved. */
public class EditListTest extends AppTest {

    @Test
    public void removesAnInstrumentAndAColumnAndSavesTheList() throws Exception {
        EditableTabActivity home = (EditableTabActivity) Host.follow(home(), null, 3000);
        Activity uk = home.getLocalActivityManager().getActivity("UK");
        ListTaps.menu(uk, "Open list");
        Activity editor = Host.follow(Host.follow(home, EditQuotesActivity.class, 3000), null, 1000);
        TreeViewList quotes = (TreeViewList) editor.findViewById(R.id.quotes_tree);
        assertEquals(List.of("FTSE 100", "Vodafone", "Barclays", "HSBC", "BP"), ListTaps.texts(quotes).subList(0, 5));
        ListTaps.drag(quotes, 2, (TreeViewList) editor.findViewById(R.id.active_tree));

        // the mode spinner: the list's columns on the left, the others on the right (the spinner
        // tells of the new choice after its layout, as on a device)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ListTaps.choose(Taps.find(editor.getWindow().getDecorView(), HoloSpinner.class), "Fields");
        Host.follow(editor, null, 500);
        TreeViewList columns = (TreeViewList) editor.findViewById(R.id.selected_tree);
        List<String> shown = ListTaps.texts(columns);
        assertEquals("Time", shown.get(shown.size() - 1));
        TreeViewList others = (TreeViewList) editor.findViewById(R.id.second_selected_tree);
        ListTaps.drag(columns, shown.size() - 1, others);
        // a column of text, the currency, is added and shows its text as it comes
        Host.follow(editor, null, 500);
        ListTaps.drag(others, ListTaps.texts(others).indexOf("Currency"), columns);
        editor.onBackPressed();
        ListTaps.answer("Save");
        // the list saved with new columns restarts the home screen
        home = (EditableTabActivity) Host.follow(editor, null, 2500);
        assertTrue(editor.isFinishing());
        String list = Host.text(home.getLocalActivityManager().getActivity("UK").getWindow().getDecorView());
        assertTrue(list, list.contains("Vodafone") && list.contains("HSBC") && list.contains("Ask") && list.contains("GBX"));
        assertFalse(list, list.contains("Barclays") || list.contains("Time"));
    }
}
