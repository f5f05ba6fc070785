/*
 * Checks two ways the app reacts to its connection. The first test reads the status text of the
 * tab screens while the services are stopped from Settings, and again after another tab resumes
 * them. The second test sends the platform's connectivity broadcast straight to the application,
 * with no screen on top, and runs the main looper so the receiver can set or clear AppNavigator's
 * secondaryEnabled flag.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppNavigator;
import unnamed.ServerFactory;

/** The connection status bar of the screens, and the device's connectivity broadcasts. */
public class ConnectionTest extends AppTest {

    @Test
    public void statusBarShowsTheConnectionAndServicesComeBackOnResume() throws Exception {
        EditableTabActivity home = home();
        // The quotes list is the home screen's current tab, reached through its local activity
        // manager.
        Activity quotes = home.getLocalActivityManager().getActivity(home.getTabHost().getCurrentTabTag());
        assertEquals("Connected", Taps.status(quotes));

        AppPreferences settings = (AppPreferences) Taps.tab(home, "Settings");
        // The disconnect preference stops the services: the server factory goes idle and the same
        // preference then offers to connect.
        Taps.preference(settings, "PrefsDisconnect");
        Host.follow(home, null, 1500);
        assertTrue(ServerFactory.getInstance().isIdle());
        assertEquals("Connect", settings.findPreference("PrefsDisconnect").getTitle().toString());

        // the next screen to resume starts the services again, and reports it
        Activity calendar = Taps.tab(home, "Calendar");
        // The calendar tab resumes here, which must start the services again.
        Host.follow(home, null, 2000);
        assertFalse(ServerFactory.getInstance().isIdle());
        assertEquals("Connected", Taps.status(calendar));
    }

    @Test
    public void losingTheNetworkWithNoScreenOnTopEnablesTheSecondaryConnection() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // The active network is removed and no screen is on top before the broadcast goes out.
        shadowOf(network).setActiveNetworkInfo(null);
        AppNavigator.setTopActivity(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the broadcast's receiver, which waits on the main looper until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppNavigator.secondaryEnabled);

        // Restoring the saved network and broadcasting again must turn the flag off.
        shadowOf(network).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppNavigator.secondaryEnabled);
    }
}
