package com.veldefen.proquote;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldefen.bridge.Alert;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;

import unnamed.UserAlert;
import unnamed.AppContext;

/** J36: an alert made from a quote row's popup, kept by the server and listed for its instrument. */
public class AlertEditorTest extends AppTest {

    @Test
    public void makesAnAlertFromTheQuoteRowThatTheServerKeeps() throws Exception {
        // prices follow the clock; held above the levels, which the editor refuses once met
        server.setPrice("VOD.L", 62.0);
        server.setPrice("BARC.L", 285.0);
        EditableTabActivity home = home();
        AlertScreens.saveAlert(home, 1, "60.5");
        AlertScreens.saveAlert(home, 2, "280");

        Activity manager = AlertScreens.openFromPopup(home, 1, "Vodafone alerts");
        String screen = Host.text(AlertScreens.panel(manager, Alert.AlertType.ACTIVE).getContentView());
        assertTrue(screen, screen.contains("Vodafone") && screen.contains("< 60.500"));
        assertTrue("the filter shows the row's instrument only: " + screen, !screen.contains("Barclays"));
        for (UserAlert alert : AppContext.getInstance().getDataSource().getPrimaryAlerts()) {
            assertTrue("the server's id", alert.getAlertId() > 0);
        }
    }
}
