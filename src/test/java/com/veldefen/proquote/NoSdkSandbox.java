package com.veldefen.proquote;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric leaves out for ActivityGroup tabs: LocalActivityManager starts
 * its activities through ActivityThread, which asks the system context (null under Robolectric)
 * whether an intent is for the SDK sandbox. None of this app's are.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandbox {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
