package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the push service's registration, message and retry intents to C2DMJobIntentService.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        C2DMJobIntentService.enqueueRegistrationWork(context, intent);
    }
}
