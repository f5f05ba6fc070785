/*
 * Receives C2DM work on a background job and dispatches each intent by its action. Registration
 * replies clear, store or retry the registration id, and retries are scheduled through
 * AlarmManager with a backoff that doubles each time. Incoming messages become a notification, or
 * reopen the app's top screen when one is open. Message data, the auto-refresh flag and the
 * notification counter are shared with the rest of the app through static fields on AppNavigator.
 */
package com.google.android.c2dm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.veldefen.datastorage.notifications.AdditionalInfos;
import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.io.IOException;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.C2DMRegistrar;
import unnamed.PushPreferences;
import unnamed.PushSync;
import unnamed.R;

/**
 * Handles C2DM registration, retry and message intents.
 */
public class C2DMJobIntentService extends JobIntentService {

    /**
     * Read once, when the class is initialised, from the settings store. It falls back to an empty
     * id when there is no store, so later changes to the settings are not seen by RETRY handling.
     */
    private static final String senderId = AppContext.getInstance().getSettings().getSettingsStore() != null ? AppContext.getInstance().getSettings().getSettingsStore().getSenderId() : "";

    public static void enqueueRegistrationWork(Context context, Intent work) {
        // JobIntentService requires every piece of work enqueued for the same service class to use
        // the same job id, so 1 must not be changed for one caller only.
        JobIntentService.enqueueWork(context, C2DMJobIntentService.class, 1, work);
    }

    @Override
    public void onHandleWork(Intent intent) {
        Context context = getApplicationContext();
        // Intents whose action is none of the three handled here are ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleControlMessage(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RETRY")) {
            // RETRY intents come from the alarm that handleControlMessage sets on
            // SERVICE_NOT_AVAILABLE.
            final String senderId = C2DMJobIntentService.senderId;
            C2DMRegistrar.register(context, senderId);
        }
    }

    /**
     * Called when a message is received. PING messages are ignored; otherwise a notification is
     * shown, or the app's current screen is brought to the front when one is open.
     *
     * @param context  - Context
     * @param message - the received intent
     */
    protected void handleMessage(Context context, Intent message) {
        Log.e("C2DM", "Message: Fantastic!!!");
        //Handle the message
        Bundle extras = message.getExtras();
        if (extras == null) return;

        //Get data
        String token = extras.getString(String.valueOf(AdditionalInfos.DEVICE_TOKEN.ordinal()));
        String id = extras.getString(String.valueOf(AdditionalInfos.DEVICE_ID.ordinal()));

        //Ignore PING messages
        String messageType = extras.getString(String.valueOf(AdditionalInfos.MESSAGE_TYPE.ordinal()));
        // Extra keys and the PING type are carried as the decimal text of enum ordinals, so this
        // compares strings, not enum values.
        if (String.valueOf(AdditionalInfos.MessageTypes.PING.ordinal()).equals(messageType)) return;

        // When the app has no top activity, the message becomes a notification. Otherwise its
        // extras are put in AppNavigator.savedState and the top screen is restarted.
        if (!AppNavigator.hasTopActivity()){
            showNotification(extras);
        } else {
            AppNavigator.savedState = extras;
            startAppActivity(AppNavigator.getTopActivity());
        }

    }

    public void onUnregistered(Context context) {
    }

    public void onRegistrationError(Context context, String errorId) {
        Log.e("C2DM", "Error occured!!! ");

    }

    public void handleRegistrationId(Context context, String deviceToken) throws IOException {
        Log.e("C2DM", "Registration ID arrived: Fantastic!!!");
        Log.e("C2DM", deviceToken);

        // A stored id of -1 means no device is recorded for the current user's email, and only
        // then is the token sent to PushSync.
        int deviceId = PushPreferences.getStoredDeviceId(context, AppContext.getInstance().getDataSource().getEmailValue());
        if (deviceId == -1) {
            PushSync.registerDevice(deviceToken, PushPreferences.getStoredDeviceId(context, AppContext.getInstance().getDataSource().getEmailValue()));
        }
    }


    private void handleControlMessage(Context context, Intent controlMessage) {
        // Despite the names, action holds the registration id and id holds the error code. The
        // branches below are checked in the order unregistered, error, success, so an unregistered
        // flag wins over an error.
        String action = controlMessage.getStringExtra("registration_id");
        String id = controlMessage.getStringExtra("error");
        String removed = controlMessage.getStringExtra("unregistered");

        if (Log.isLoggable("C2DM", Log.DEBUG)) {
            Log.d("C2DM", "dmControl: registrationId = " + action + ", error = " + id + ", removed = " + removed);
        }
        if (removed != null) {
            // Remember we are unregistered
            C2DMRegistrar.clearRegistrationId(context);
            onUnregistered(context);
            return;
        } else if (id != null) {
            // we are not registered, can try again
            C2DMRegistrar.clearRegistrationId(context);
            Log.e("C2DM", "Registration error " + id);
            onRegistrationError(context, id);
            // Auto-refresh is turned off only for ACCOUNT_MISSING; every other error turns it on.
            if ("ACCOUNT_MISSING".equals(id)) {
                AppNavigator.autoRefresh = false;
            } else {
                AppNavigator.autoRefresh = true;
            }

            if ("SERVICE_NOT_AVAILABLE".equals(id)) {
                // Example: if the stored backoff is 30000, the RETRY broadcast fires 30 s of
                // elapsed time later and 60000 is stored for the next failure. ELAPSED_REALTIME
                // does not wake the device, so a sleeping device runs the retry late.
                long timeout = C2DMRegistrar.getBackoff(context);
                Log.d("C2DM", "Scheduling registration retry, backoff = " + timeout);
                Intent retryIntent = new Intent("com.google.android.c2dm.intent.RETRY");
                // The same action and request code 0 are used each time, so a new alarm replaces
                // any pending retry rather than adding another.
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeout, retryPIntent);
                // Next retry should wait longer.
                timeout *= 2;
                C2DMRegistrar.setBackoff(context, timeout);
            }
        } else {
            // This branch also runs when no registration id came back. The id is stored only after
            // handleRegistrationId returns, so an IOException leaves it unstored.
            try {
                handleRegistrationId(context, action);
                C2DMRegistrar.setRegistrationId(context, action);
            } catch (IOException e) {
                Log.e("C2DM", "Registration error " + e.getMessage());
            }
        }
    }

    /**
     * Reopens the app's current screen from the given activity.
     *
     * @return false when there is no current screen or no activity to start from
     */
    public static boolean startAppActivity(Activity parentActivity) {
        // The target screen is the current activity's class, or its parent's class for a
        // BaseActivity that has one; an AppPreferences screen always reopens as AppPreferences.
        Activity currentActivity = AppNavigator.currentActivity;
        if (currentActivity != null && parentActivity != null) {
            Class<?> nextActivity = currentActivity.getClass();
            if (currentActivity instanceof BaseActivity && ((BaseActivity) currentActivity).parentActivity != null) {
                nextActivity = ((BaseActivity) currentActivity).parentActivity.getClass();
            }
            if (currentActivity instanceof AppPreferences) nextActivity = AppPreferences.class;
            Intent intent = new Intent(parentActivity, nextActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // setFlags replaces the flags, so with no top activity the intent carries only
            // CLEAR_TOP, plus the current screen's extras.
            if (AppNavigator.getTopActivity() == null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (currentActivity.getIntent().getExtras() != null)
                    intent.putExtras(currentActivity.getIntent().getExtras());
            }
            parentActivity.startActivity(intent);
            if (AppNavigator.getTopActivity() == null)
                parentActivity.overridePendingTransition(0, 0);
            return true;
        }
        // Returned when there is no current screen or no activity to start from; nothing is
        // launched.
        return false;
    }


    private void showNotification(Bundle alert) {
        // Saved here as well, so the message data is in shared state whether the user opens it
        // from the notification or not.
        AppNavigator.savedState = alert;
        String message = (String) alert.get("payload");
        Intent intent = new Intent(this, ((BaseApplication) getApplication()).getDefaultActivityClass());
        // Intents that differ only in extras match the same PendingIntent. A time-based action
        // keeps each notification's extras separate.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.putExtras(alert);
        intent.putExtra("fromNotif", "fromNotif");
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
        notification.setDefaults(NotificationCompat.DEFAULT_ALL);
        notification.setContentIntent(pending);
        notification.setWhen(System.currentTimeMillis());
        notification.setSmallIcon(R.drawable.notificationIcon);
        notification.setContentText(message);
        notification.setContentTitle(getResources().getString(R.string.notificationTitle));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is named after the package and is created only the first time, on
            // Android O and later.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getApplicationContext().getPackageName());
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(getApplicationContext().getPackageName(),
                        "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notification.setChannelId(notificationChannel.getId());
        }
        // The counter increases on every call, so each message gets its own notification id and
        // does not replace an earlier one.
        notificationManager.notify(AppNavigator.lastIndex++, notification.build());
    }
}
