package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The app's start: the global config from the server, the login screen, the home tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Activity loginScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(ProquoteSplashScreenActivity.class).setup().get();
        return Host.follow(splash, ProquoteLoginActivity.class, 20000);
    }

    @Test
    public void logsInAndShowsTheUsersQuoteList() throws Exception {
        Activity login = loginScreen();
        Host.logIn(login, "demo", "trader", "secret");
        Activity home = Host.follow(login, EditableTabActivity.class, 30000);
        assertTrue(home instanceof EditableTabActivity);
        String screen = Host.text(Host.follow(home, null, 3000).getWindow().getDecorView());
        assertTrue(screen, screen.contains("Vodafone") && screen.contains("Barclays"));
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        Activity login = loginScreen();
        Host.logIn(login, "demo", "trader", "wrong");
        Activity after = Host.follow(login, EditableTabActivity.class, 8000);
        assertTrue(after instanceof ProquoteLoginActivity);
        assertEquals("Incorect credentials.", ShadowToast.getTextOfLatestToast());
    }
}
