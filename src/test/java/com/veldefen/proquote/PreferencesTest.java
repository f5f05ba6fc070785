/*
 * Drives the Settings tab's preference screens and checks each choice two ways: in the
 * PreferencesStore, and in what the app then does. That covers the streaming client's mode, a mail
 * intent sent through the app chooser, and a restart of the home tabs for language and theme.
 * store() builds the PreferencesStore from the e-mail in the application's current connection
 * settings, so it reads the values of the user that home() logged in. Taps.tab and Taps.preference
 * open the tab and press a preference by its key.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.veldefen.ui.AppPreferences;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppNavigator;
import unnamed.PreferencesStore;
import unnamed.R;
import unnamed.ServerFactory;
import unnamed.UserConfigStore;

/** The general screen of the Settings tab: each setting is stored and acted on. */
public class PreferencesTest extends AppTest {

    @Test
    public void generalSettingsAreStoredAndActedOn() throws Exception {
        // Taps.tab returns the Settings tab's child activity, which is the AppPreferences screen.
        AppPreferences settings = (AppPreferences) Taps.tab(home(), "Settings");
        PreferencesStore stored = store(settings);

        Taps.preference(settings, "prefsListPolling");
        Taps.row(ShadowDialog.getLatestDialog(), "5 minutes");
        // Both the stored interval and the row's summary ("5 min") are checked, so the choice is
        // kept and also shown.
        assertEquals(5, stored.getPollingInterval(1));
        assertEquals("5 min", settings.findPreference("prefsListPolling").getSummary().toString());

        Taps.preference(settings, "PrefsCheckboxStreaming");
        // Switching to streaming reconnects the client, which is why the test waits 2000 ms before
        // checking the mode.
        Host.follow(settings, null, 2000);
        // Ticking streaming must also untick polling in the store; the two modes exclude each
        // other.
        assertTrue(stored.isStreamingEnabled(false) && !stored.isPollingEnabled(true));
        // the streaming client has reconnected in streaming mode
        assertEquals(1, ServerFactory.getInstance().getMode());
        // A client that is not idle shows the reconnection has actually started, not just that the
        // mode value was set.
        assertFalse(ServerFactory.getInstance().isIdle());

        Taps.preference(settings, "askToAddShortcut");
        // One tap turns the prompt off, so this setting starts switched on.
        assertFalse(stored.isShortcutPrompted());

        Taps.preference(settings, "showNewsInWk");
        assertFalse(((CheckBoxPreference) settings.findPreference("showNewsInWk")).isChecked());
        // The checkbox and the stored flag must agree after the tap.
        assertFalse(stored.isNewsInWk(true));

        // the chart's points: the bar stands at the number that its box shows
        Taps.preference(settings, "chartSettingsScreen");
        // The row's view is built directly from the preference, so its seek bar and number box can
        // be read without laying out the chart screen's list.
        View points = settings.findPreference("prefsPeriod").getView(null, settings.getListView());
        EditText shown = (EditText) points.findViewById(R.id.seekBarValueEdit);
        // The bar's progress, turned into text, must equal the box's text; for example, box "50"
        // with progress 50.
        assertEquals(shown.getText().toString(), String.valueOf(((SeekBar) points.findViewById(R.id.seekBarView)).getProgress()));
    }

    @Test
    public void contactSupportMailsTheSupportAddressWithTheChosenMailApp() throws Exception {
        // A single made-up mail app is registered for ACTION_SEND with type "plain/text", so the
        // chooser that PrefsContact opens has exactly one entry.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.nonLocalizedLabel = "Webmail";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mail);

        AppPreferences settings = (AppPreferences) Taps.tab(home(), "Settings");
        Taps.preference(settings, "PrefsContact");
        // The chooser row is found by the text "ResolveInfo", which is what the row for the
        // registered entry shows.
        Taps.row(ShadowDialog.getLatestDialog(), "ResolveInfo");
        // The shadow application records each activity that was started; the next one is the
        // intent the chosen row sent.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        // Only the first address in EXTRA_EMAIL is checked.
        assertEquals("support@vendor.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void tickingTheTickedModeAgainIsRefused() throws Exception {
        AppPreferences settings = (AppPreferences) Taps.tab(home(), "Settings");
        // The mode is read before the tap so the test can show that the client was not switched or
        // reconnected.
        int mode = ServerFactory.getInstance().getMode();
        Taps.preference(settings, "PrefsCheckboxPolling");
        // Polling is already ticked, so tapping it again must leave it ticked rather than clear
        // the only active mode.
        assertTrue(((CheckBoxPreference) settings.findPreference("PrefsCheckboxPolling")).isChecked());
        assertTrue(store(settings).isPollingEnabled(false) && !store(settings).isStreamingEnabled(true));
        assertEquals(mode, ServerFactory.getInstance().getMode());
    }

    @Test
    public void languageAndThemeApplyAndRestartTheHomeTabs() throws Exception {
        EditableTabActivity home = home();
        AppPreferences settings = (AppPreferences) Taps.tab(home, "Settings");
        Taps.preference(settings, "listLanguage");
        Taps.row(ShadowDialog.getLatestDialog(), "Deutsch");
        // A language change restarts the home tabs: the old host is finishing and follow returns a
        // different activity in front.
        Activity restarted = Host.follow(home, null, 1500);
        assertTrue(home.isFinishing());
        assertNotSame(home, restarted);
        // The choice is both stored in the user config as "de" and applied to the application's
        // resources locale.
        assertEquals("de", UserConfigStore.getPreferences(home).getString("language", null));
        assertEquals("de", BaseApplication.resources.getConfiguration().locale.getLanguage());

        // The rest of the test runs on the restarted host, because the old one is finishing.
        home = (EditableTabActivity) restarted;
        settings = (AppPreferences) Taps.tab(home, "Settings");
        Taps.preference(settings, "listTheme");
        Taps.row(ShadowDialog.getLatestDialog(), "Light");
        Host.follow(home, null, 1500);
        assertTrue(home.isFinishing());
        // After the theme change, getQuoteCache().getName() reports "Light", and the stored look
        // theme is 1.
        assertEquals("Light", AppNavigator.getQuoteCache().getName());
        assertEquals(1, store(settings).getLookTheme(-1));
    }

    /**
     * The store is made for the e-mail from the application's current connection settings, so it
     * reads the values the screen just wrote for that user.
     */
    private static PreferencesStore store(Activity settings) {
        return new PreferencesStore(settings, ((BaseApplication) settings.getApplication())
                .getConnectionChecker().getConnectionSettings().getEmailValue());
    }
}
