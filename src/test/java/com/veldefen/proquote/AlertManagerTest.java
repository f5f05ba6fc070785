package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Spinner;

import com.proquote.R;

import com.veldefen.bridge.Alert;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import unnamed.UserAlert;
import unnamed.AlertListView;

/**
 * J37: the alert manager lists the user's alerts; one is deleted there, another is triggered by the
 * server when the price crosses its level. A tall screen shows an expanded alert whole.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class AlertManagerTest extends AppTest {


    @Test
    public void deletesOneAlertAndTheServerTriggersTheOther() throws Exception {
        // prices follow the clock; held above the levels, which the editor refuses once met
        server.setPrice("VOD.L", 62.0);
        server.setPrice("BARC.L", 285.0);
        EditableTabActivity home = home();
        AlertScreens.saveAlert(home, 1, "60.4");
        AlertScreens.saveAlert(home, 2, "281");
        Activity manager = AlertScreens.openTab(home, "Alerts");
        AlertListView active = AlertScreens.panel(manager, Alert.AlertType.ACTIVE);
        String screen = Host.text(active.getContentView());
        assertTrue(screen, screen.contains("< 60.400") && screen.contains("< 281.000"));
        // each expires a year on from today's midnight, the editor's lifetime (the shown date hides the year)
        Calendar due = UserAlert.midnightPlusDays(0);
        due.add(Calendar.YEAR, 1);
        for (UserAlert alert : active.adapter.alerts) {
            assertEquals(due.getTime(), UserAlert.midnightPlusDays(alert.getDaysUntilDue()).getTime());
        }

        // the list is sorted newest first: the Barclays alert is expanded and deleted
        active.groupList.performItemClick(active.groupList.getChildAt(0), 0, 0);
        Host.follow(home, null, 500);
        AlertScreens.click(active.groupList, "Delete");
        Dialog confirm = ShadowDialog.getLatestDialog();
        AlertScreens.click(confirm.getWindow().getDecorView(), "OK");
        Host.follow(home, null, 2000);
        ((Spinner) manager.findViewById(R.id.alert_type_spinner)).setSelection(Alert.AlertType.DELETED.ordinal());
        Host.follow(home, null, 500);
        screen = Host.text(AlertScreens.panel(manager, Alert.AlertType.DELETED).getContentView());
        assertTrue(screen, screen.contains("< 281.000"));

        ((Spinner) manager.findViewById(R.id.alert_type_spinner)).setSelection(Alert.AlertType.TRIGGERED.ordinal());
        server.setPrice("VOD.L", 60.2);
        AlertListView triggered = AlertScreens.panel(manager, Alert.AlertType.TRIGGERED);
        long end = System.currentTimeMillis() + 15000;
        while (triggered.adapter.alerts.isEmpty() && System.currentTimeMillis() < end) {
            Host.follow(home, null, 500);
        }
        screen = Host.text(triggered.getContentView());
        assertTrue(screen, screen.contains("Vodafone") && screen.contains("< 60.400"));
        screen = Host.text(active.getContentView());
        assertTrue(screen, !screen.contains("< 60.400") && !screen.contains("< 281.000"));
    }
}
