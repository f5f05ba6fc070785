/*
 * Raises a price alert while the app is in front on the News tab and hands a price-alert push to
 * the C2DM work service directly. The test server's Vodafone price is set before and after saving
 * the alert so that the alert has triggered. The push carries that alert's id, and must produce a
 * dialog showing its text. The dialog's "View alert" opens a web page for the alert, and that
 * page's "Alert manager" action must open the alert manager.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.c2dm.C2DMJobIntentService;
import com.proquote.R;
import com.veldefen.datastorage.notifications.AdditionalInfos;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppContext;

/**
 * J39 with the app in front: a push message for a triggered alert reopens the current screen, whose
 * dialog's "View alert" shows the alert with its instrument's actions.
 */
public class PushForegroundTest extends AppTest {

    @Test
    public void aPushInFrontShowsADialogThatOpensTheTriggeredAlert() throws Exception {
        // Setting the price at 62.0 and then at 60.2 puts it on both sides of the alert level
        // 60.5, so the alert has triggered when the push arrives.
        server.setPrice("VOD.L", 62.0);
        EditableTabActivity home = home();
        AlertScreens.saveAlert(home, 1, "60.5");
        // The id of the only saved alert goes into the push, so the app can find that alert when
        // "View alert" is pressed.
        int alertId = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(0).getAlertId();
        server.setPrice("VOD.L", 60.2);
        // the user is on the News tab when the alert triggers
        AlertScreens.openTab(home, "News");
        Host.follow(home, null, 2000);

        // The extras are keyed by the ordinals of AdditionalInfos values written as strings, and
        // the message type is itself an ordinal string, as the service reads them.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra(String.valueOf(AdditionalInfos.MESSAGE_TYPE.ordinal()), String.valueOf(AdditionalInfos.MessageTypes.PRICE_ALERT.ordinal()))
                .putExtra(String.valueOf(AdditionalInfos.ALERT_ID.ordinal()), String.valueOf(alertId))
                .putExtra("payload", "Vodafone alert triggered");
        // The work is run straight on a newly created service with the push intent instead of
        // going through the job scheduler.
        Robolectric.buildService(C2DMJobIntentService.class).create().get().onHandleWork(push);
        // The 1000 ms wait lets the service's work reach the open screen and show its dialog
        // before it is read.
        Host.follow(home, null, 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.text(dialog.getWindow().getDecorView()).contains("Vodafone alert triggered"));
        AlertScreens.click(dialog.getWindow().getDecorView(), "View alert");

        Activity alert = Host.follow(home, NewsStoryActivity.class, 3000);
        Host.follow(alert, null, 1500);
        // The alert page is HTML loaded into a WebView, so its content is read from the data of
        // the last loadDataWithBaseURL call the shadow recorded.
        String shown = Shadows.shadowOf((WebView) alert.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // The page must name the instrument and the triggering price, 60.2.
        assertTrue(shown, shown.contains("Vodafone") && shown.contains("60.2"));
        AlertScreens.click(alert.getWindow().getDecorView(), "Alert manager");
        assertTrue(Host.follow(alert, AlertManagerActivity.class, 5000) instanceof AlertManagerActivity);
    }
}
