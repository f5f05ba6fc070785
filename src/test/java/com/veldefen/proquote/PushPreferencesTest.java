/*
 * Registers this device for push and then works through the Settings tab's "Push devices" screens.
 * It checks that a switched-on source is still on when the dialog is opened again. With Market
 * Wire switched off, the device must still be offered as an alert contact and its alert history
 * must hold no Market Wire entry. The helpers find preference rows by title in a ListView's
 * adapter: open clicks a row and returns the dialog that appears, item returns the Preference
 * itself, and tapSwitch with switchIn presses the switch drawn in a title's row.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.widget.ListView;

import com.proquote.R;
import com.veldefen.ui.notifications.AlertsListActivity;
import com.veldefen.ui.views.SwitchPreference;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * J39 registration and J40: after login the app asks the push service to register the device; the
 * service's answer registers it with the server, and the Settings tab's push screens show the device
 * and keep a changed notification source.
 */
public class PushPreferencesTest extends AppTest {

    @Test
    public void registersTheDeviceAndKeepsItsNotificationSources() throws Exception {
        EditableTabActivity home = home();
        Host.follow(home, null, 2000);
        // The 2000 ms wait after home() lets the login's startup work finish before the device is
        // registered.
        AlertScreens.registerThisDevice(home);

        Activity settings = AlertScreens.openTab(home, "Settings");
        // The nested open first taps "Push devices" in the settings list and then "This device" in
        // the dialog that appears.
        Dialog device = open(open(settings.findViewById(android.R.id.list), "Push devices"), "This device");
        String screen = Host.text(device.getWindow().getDecorView());
        assertTrue(screen, screen.contains("robolectric robolectric") && screen.contains("Corporate Announcements"));
        SwitchPreference corporate = (SwitchPreference) item(device.findViewById(android.R.id.list), "Corporate Announcements");
        // The same Preference object is read before and after the tap, so the switch must flip
        // from off to on.
        assertTrue(!corporate.isSwitchOn());
        tapSwitch(device.getWindow().getDecorView(), "Corporate Announcements");
        Host.follow(home, null, 1000);
        assertTrue(corporate.isSwitchOn());

        device.dismiss();
        settings = AlertScreens.openTab(home, "Settings");
        device = open(open(settings.findViewById(android.R.id.list), "Push devices"), "This device");
        // Reopening the dialog from the Settings tab and finding the switch still on shows the
        // choice was kept, not only drawn.
        assertTrue(((SwitchPreference) item(device.findViewById(android.R.id.list), "Corporate Announcements")).isSwitchOn());

        // with Market Wire off, the device stays an alert contact and its inbox holds no Market Wire news
        tapSwitch(device.getWindow().getDecorView(), "Market Wire");
        Host.follow(home, null, 1000);
        device.dismiss();
        home.getTabHost().setCurrentTabByTag("UK");
        Host.follow(home, null, 1500);
        // The new alert editor's "Add contact" dialog must still list this device after Market
        // Wire was turned off.
        Activity editor = AlertScreens.openFromPopup(home, 1, "New alert");
        AlertScreens.click(editor.getWindow().getDecorView(), "Add contact");
        Host.follow(editor, null, 300);
        screen = Host.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(screen, screen.contains("robolectric robolectric"));
        editor.finish();
        // The unread icon on the News tab opens the alert history list.
        AlertScreens.openTab(home, "News").findViewById(R.id.unreadIcon).performClick();
        Activity history = Host.follow(home, AlertsListActivity.class, 5000);
        Host.follow(history, null, 2000);
        screen = Host.text(history.findViewById(R.id.list));
        // The history text must contain "Corporate Announcements " followed by a space, and no
        // Market Wire entry at all.
        assertTrue(screen, screen.contains("Corporate Announcements ") && !screen.contains("Market Wire"));
    }

    /** Taps the switch on the row that shows the title. */
    static void tapSwitch(android.view.View root, String title) {
        // The view that shows the title is found first, then the code climbs from it to the child
        // placed directly in the ListView, which is the whole row. The title must sit inside a
        // ListView.
        android.view.View row = Taps.find(root, title);
        while (!(row.getParent() instanceof ListView)) {
            row = (android.view.View) row.getParent();
        }
        // switchIn returns null for a row with no switch, and then performClick throws.
        switchIn(row).performClick();
    }

    /**
     * Searches depth first and returns the first CompoundButton found, the view itself included,
     * or null when there is none.
     */
    static android.view.View switchIn(android.view.View view) {
        if (view instanceof android.widget.CompoundButton) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = switchIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a preference screen's row and returns the dialog it opens. */
    static Dialog open(Object list, String title) {
        // Either a dialog, whose android.R.id.list is used, or a ListView can be passed in.
        ListView rows = list instanceof Dialog ? (ListView) ((Dialog) list).findViewById(android.R.id.list) : (ListView) list;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A row is clicked when its adapter item is the very object item() finds for the
            // title, and the click uses the position as the id.
            if (rows.getAdapter().getItem(i) == item(rows, title)) {
                rows.performItemClick(null, i, i);
            }
        }
        // Idling the main looper lets the click open its dialog. If no row matched, nothing was
        // clicked and the latest dialog from before is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the first adapter item that is a Preference whose title text equals the title, or
     * null when there is none.
     */
    static Preference item(android.view.View list, String title) {
        ListView rows = (ListView) list;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                return (Preference) row;
            }
        }
        return null;
    }
}
