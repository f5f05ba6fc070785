/*
 * Drives the app through Robolectric from the splash screen, the login form, the Settings tab and
 * dialogs, checking how a session starts, is guarded, ends and comes back. Each test starts from
 * AppTest's home() or loginScreen(), then runs the app with Host.follow until the next activity
 * shows, tapping through SessionScreens and Taps. One test plays a second client against the
 * server over plain URL connections so that the app's session is replaced. The tests rely on what
 * the app keeps between launches, such as the stored credentials a later start reuses.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.proquote.R;
import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.proquote.ui.splash.ProquoteSplashScreenActivity;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, login and session: the automatic login of a later start, the session guard, the login
 * form's rule, logging out and in again, a session ended by a login elsewhere, restoring the
 * default settings, leaving the app and the rating prompt.
 */
public class SessionTest extends AppTest {

    /**
     * Builds the splash screen and runs its whole setup, as a fresh start of the app would;
     * callers follow it to wherever it leads.
     */
    private static Activity launch() {
        return Robolectric.buildActivity(ProquoteSplashScreenActivity.class).setup().get();
    }

    @Test
    public void aLaterStartLogsInWithTheStoredCredentials() throws Exception {
        // home() logs in once so the credentials are stored; the second launch must then reach the
        // home tabs by itself, with no login form in between.
        home();
        Activity next = Host.follow(launch(), EditableTabActivity.class, 20000);
        assertTrue(next + " instead of the home tabs", next instanceof EditableTabActivity);
        // The extra follow gives the quote list time to fill before its text is read.
        String screen = Host.text(Host.follow(next, null, 2000).getWindow().getDecorView());
        assertTrue(screen, screen.contains("Vodafone"));
    }

    @Test
    public void aScreenOpenedWithoutASessionGoesBackToTheSplash() throws Exception {
        // Signing out first leaves no session, so the screen opened below meets the guard.
        SessionScreens.signOut(home());
        // a story screen opened from outside, as a notification would
        Activity story = Robolectric.buildActivity(NewsStoryActivity.class, new Intent()).create().get();
        // Only create() ran, so the guard acted during onCreate: the screen finishes and starts
        // the splash in its place.
        assertTrue(story.isFinishing());
        assertEquals(ProquoteSplashScreenActivity.class.getName(),
                shadowOf(story).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldStopsTheLoginAtThatField() throws Exception {
        Activity login = loginScreen();
        // With the password empty, the form moves focus to that field instead of logging in.
        Host.logIn(login, "demo", "trader", "");
        assertTrue(login.findViewById(R.id.password_edit).hasFocus());
        // A group of one space counts as empty too, so focus lands on the group field.
        Host.logIn(login, "demo", " ", "secret");
        assertTrue(login.findViewById(R.id.group_edit).hasFocus());
        // Neither attempt leaves the login screen or shows a toast, unlike the refused password in
        // StartTest.
        assertTrue(Host.follow(login, null, 1500) instanceof ProquoteLoginActivity);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsOutAndInAgain() throws Exception {
        Activity login = SessionScreens.signOut(home());
        // The login form comes back holding the user name of the session that just ended.
        assertEquals("demo", ((EditText) login.findViewById(R.id.username_edit)).getText().toString());
        Host.logIn(login, "demo", "trader", "secret");
        // The inner follow waits for the home tabs; the outer one lets their first screen fill in.
        Activity home = Host.follow(Host.follow(login, EditableTabActivity.class, 20000), null, 2000);
        String screen = Host.text(home.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Vodafone"));
    }

    @Test
    public void aLoginElsewhereEndsTheSession() throws Exception {
        EditableTabActivity home = home();
        // Another client takes over the same account while this app's session is live.
        logInElsewhere("demo", "trader", "secret");
        // The notice reaches the app from the server, so the dialog is polled for with a long
        // timeout.
        String dialog = SessionScreens.awaitDialog(home, "terminated", 15000);
        assertTrue(dialog, dialog.contains("This session has been terminated because of a reconnection!"));
        SessionScreens.button("OK");
        // Confirming the dialog takes the user back to the login form.
        assertTrue(Host.follow(home, ProquoteLoginActivity.class, 5000) instanceof ProquoteLoginActivity);
    }

    /**
     * Logs the user in from another device: the streaming server's login, then the login and the
     * product request, sent as the app sends them (server address and group from the global config).
     */
    private static void logInElsewhere(String customer, String user, String password) throws Exception {
        String config;
        // The \A delimiter matches only at the start of input, so next() returns the whole config
        // as one string.
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:8089/config/configGlobal.xml").openStream(), "UTF-8")) {
            config = in.useDelimiter("\\A").next();
        }
        // Takes the first groups entry: its name (group 1) and its server address (group 2); name
        // must come before server_url in the tag for the match.
        Matcher groups = Pattern.compile("<groups name=\"([^\"]*)\"[^>]*server_url=\"([^\"]*)\"").matcher(config);
        assertTrue(groups.find());
        String server = groups.group(2);
        String session;
        // Opens a session on the streaming server with "." for user and password, reading the
        // reply with DataInputStream.
        try (DataInputStream in = new DataInputStream(new URL(server + "?xstream&v=6&group=" + groups.group(1)
                + "&user=.&pass=.&protocol=polling&qup=0").openStream())) {
            // The leading int is skipped; a zero byte must follow, then the session id as a
            // length-prefixed modified UTF-8 string.
            in.readInt();
            assertEquals(0, in.readByte());
            session = in.readUTF();
        }
        // The literal is two backslash characters, so for demo and trader the name is demo, two
        // backslashes, trader; JSONObject escapes each again when the request is written out.
        String name = customer + "\\\\" + user;
        JSONObject[] requests = {new JSONObject().put("req_type", 15).put("user_name", name).put("user_pass", password),
                new JSONObject().put("req_type", 16).put("user_name", name)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Both requests go out in one command, each as a fixed leading byte, its sequence number
        // (1, then 2), the JSON text joined to the session id by '|', and an empty string.
        for (int i = 0; i < requests.length; i++) {
            out.writeByte(4);
            out.writeInt(i + 1);
            out.writeUTF(requests[i] + "|" + session);
            out.writeUTF("");
        }
        // The batch rides in the URL as unpadded URL-safe Base64; opening and closing the stream
        // sends it, and the reply is not read.
        new URL(server + "?sessid=" + session + "&xcmd="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray())).openStream().close();
    }

    @Test
    public void restoresTheDefaultSettings() throws Exception {
        EditableTabActivity home = home();
        PreferenceActivity settings = (PreferenceActivity) Taps.tab(home, "Settings");
        // Tapping the checkbox row flips it from its default, so the assert below sees it cleared.
        Taps.preference(settings, "askToAddShortcut");
        assertFalse(((CheckBoxPreference) settings.findPreference("askToAddShortcut")).isChecked());
        Taps.preference(settings, "PrefsRestoreDefaults");
        SessionScreens.button("Confirm");
        // Restoring the defaults restarts the home tabs, so the follow must land on a new
        // EditableTabActivity, not the old one.
        Activity restarted = Host.follow(home, null, 5000);
        assertTrue(restarted != home && restarted instanceof EditableTabActivity);
        // The setting is read again from the new activity's tab, since the old screen is gone.
        settings = (PreferenceActivity) Taps.tab((EditableTabActivity) restarted, "Settings");
        assertTrue(((CheckBoxPreference) settings.findPreference("askToAddShortcut")).isChecked());
    }

    @Test
    public void backAsksBeforeLeavingAndTheTenthStartAsksForARating() throws Exception {
        EditableTabActivity home = home();
        // home() was the first start; each pass leaves with Back and launches again, so the last
        // launch of the loop is the tenth and no rating prompt may show before it.
        for (int start = 2; start <= 10; start++) {
            // Back goes in as a down and an up event, as a device key press would; the app then
            // asks before leaving.
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(SessionScreens.dialogText(), SessionScreens.dialogText().contains("Exit the application?"));
            SessionScreens.button("Exit");
            // The short follow lets the Exit handler run so that the activity is finishing.
            Host.follow(home, null, 100);
            assertTrue(home.isFinishing());
            assertFalse("rating asked at start " + start, SessionScreens.dialogText().contains("rate"));
            home = (EditableTabActivity) Host.follow(launch(), EditableTabActivity.class, 20000);
        }
        assertTrue(SessionScreens.dialogText(), SessionScreens.dialogText().contains("Please rate it."));
        SessionScreens.button("Rate now");
        // Rate now starts a view intent for the app's store page from the home activity.
        Intent market = shadowOf((Activity) home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.proquote", market.getDataString());
    }
}
