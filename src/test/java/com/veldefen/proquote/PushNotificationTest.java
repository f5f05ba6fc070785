/*
 * Delivers a price-alert push as a broadcast to this app with no screen open and no AppTest setup.
 * It then checks that the receiver queued a job for C2DMJobIntentService, and runs that service's
 * work itself with the same intent. The notification it posts must show the push text, and tapping
 * it must open the splash screen, marked as a launch from the notification.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMJobIntentService;
import com.veldefen.datastorage.notifications.AdditionalInfos;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J39: a push message reaches the app's receiver while no screen of the app is open; the work it
 * queues shows a notification, and tapping it opens the start activity the application names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void aPushMessageShowsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's own receivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra(String.valueOf(AdditionalInfos.MESSAGE_TYPE.ordinal()), String.valueOf(AdditionalInfos.MessageTypes.PRICE_ALERT.ordinal()));
        push.putExtra(String.valueOf(AdditionalInfos.ALERT_ID.ordinal()), "100");
        push.putExtra("payload", "Vodafone alert triggered");
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast, so the receiver has run and queued its
        // job before the scheduler is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the device runs the work the receiver queued
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(C2DMJobIntentService.class.getName(), job.getService().getClassName());
        // Robolectric does not run scheduled jobs, so the service's work is run here with the
        // intent that was broadcast.
        Robolectric.buildService(C2DMJobIntentService.class).create().get().onHandleWork(push);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Vodafone alert triggered", shadowOf(notification).getContentText());
        // getSavedIntent gives the intent wrapped inside the notification's PendingIntent, which
        // is what a tap would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProquoteSplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        // Only the presence of "fromNotif" is checked, not its value.
        assertNotNull(tap.getStringExtra("fromNotif"));
    }
}
