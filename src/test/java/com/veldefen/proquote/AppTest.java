package com.veldefen.proquote;

import android.app.Activity;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import unnamed.AppContext;
import unnamed.NewsMonitor;
import unnamed.ServerFactory;

/**
 * Base of the tests that run the app against the stand-in server, started once per test JVM (the
 * pom gives each test class its own) on the port the app's config URL names.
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

    /**
     * Each test is a new start of the app, as a new process would be: the connection, session and
     * news state that the app keeps in statics end before and after it.
     */
    @Before
    @After
    public void endProcess() {
        ServerFactory.getInstance().stop();
        AppContext.getInstance().resetSession(0);
        NewsMonitor.clearState();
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
