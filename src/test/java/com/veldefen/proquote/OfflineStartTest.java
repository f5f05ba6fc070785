/*
 * Starts the app from its splash screen with the test server stopped and checks that the automatic
 * login ends on the login screen with a service-unavailable toast. home() runs first and is
 * followed by endProcess(), so the splash below is launched as a new start after a session has
 * already been opened.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The app's start when the server cannot be reached. */
public class OfflineStartTest extends AppTest {

    @Test
    public void autoLoginWithNoServerShowsTheServiceFailureOnTheLoginScreen() throws Exception {
        home();
        endProcess();
        // After this, every request the splash's login makes has no server to reach.
        server.stop();
        server = null;
        Activity splash = Robolectric.buildActivity(ProquoteSplashScreenActivity.class).setup().get();
        // The wait of up to 25000 ms leaves room for the failing login attempt to give up before
        // the login screen is expected.
        Activity after = Host.follow(splash, ProquoteLoginActivity.class, 25000);
        assertTrue(after instanceof ProquoteLoginActivity);
        assertEquals("The service is not available. Please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
