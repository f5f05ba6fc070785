/*
 * Checks the first start end to end: a correct login reaches the home tabs with the user's quote
 * list, and a wrong password keeps the login form and shows a toast.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The app's start: the global config from the server, the login screen, the home tabs. */
public class StartTest extends AppTest {

    @Test
    public void logsInAndShowsTheUsersQuoteList() throws Exception {
        // The follow gives the quote list time to show both instruments.
        Activity home = Host.follow(home(), null, 3000);
        String screen = Host.text(home.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Vodafone") && screen.contains("Barclays"));
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        Activity login = loginScreen();
        Host.logIn(login, "demo", "trader", "wrong");
        // Still being on the login form after following toward the home tabs for eight seconds
        // shows the login was refused.
        Activity after = Host.follow(login, EditableTabActivity.class, 8000);
        assertTrue(after instanceof ProquoteLoginActivity);
        assertEquals("Incorect credentials.", ShadowToast.getTextOfLatestToast());
    }
}
