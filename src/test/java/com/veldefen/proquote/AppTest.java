package com.veldefen.proquote;

import android.app.Activity;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server, started once for all test
 * classes on the port the app's config URL names: the app's connection singletons outlive a test
 * class, and a restarted server would not know their session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The stand-in server, for tests that read what it received or move a price. */
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(8089);
        }
    }

    /** The login screen, reached from the launcher with nothing stored. */
    protected static Activity loginScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(ProquoteSplashScreenActivity.class).setup().get();
        return Host.follow(splash, ProquoteLoginActivity.class, 20000);
    }

    /** The home tabs, after logging in as the stand-in's user. */
    protected static EditableTabActivity home() throws Exception {
        Activity login = loginScreen();
        Host.logIn(login, "demo", "trader", "secret");
        return (EditableTabActivity) Host.follow(login, EditableTabActivity.class, 30000);
    }
}
