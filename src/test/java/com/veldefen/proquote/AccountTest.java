/*
 * Drives the account details form reached from Settings. One test changes the country and checks
 * that the login screen offers it after signing out. The other submits with no phone number and
 * expects an error dialog while the form stays open.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.proquote.R;
import com.veldefen.ui.login.RegistrationActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;

/** The account details reached from Preferences. */
public class AccountTest extends AppTest {

    /**
     * Opens the form from the Settings preference and dismisses the rules shown over it, so the
     * form's own fields can be reached.
     */
    private static Activity accountDetails(EditableTabActivity home) throws Exception {
        Taps.preference((PreferenceActivity) Taps.tab(home, "Settings"), "ChangeAccountInfo");
        Activity form = Host.follow(home, RegistrationActivity.class, 5000);
        // the rules shown over the form first
        form.findViewById(R.id.rules_confirm).performClick();
        return form;
    }

    /**
     * Opens the country picker and selects the spinner entry whose text equals the name; if no
     * entry matches, the selection is left unchanged.
     */
    private static void pickCountry(Activity form, String name) throws Exception {
        form.findViewById(R.id.country).performClick();
        Spinner countries = (Spinner) form.findViewById(R.id.country_spinner);
        for (int i = 0; i < countries.getCount(); i++) {
            if (name.equals(countries.getItemAtPosition(i))) {
                countries.setSelection(i);
            }
        }
        Host.follow(form, null, 200);
    }

    @Test
    public void changesTheAccountsCountry() throws Exception {
        EditableTabActivity home = home();
        Activity form = accountDetails(home);
        assertEquals("demo/trader", ((TextView) form.findViewById(R.id.username)).getText().toString());
        assertEquals("United Kingdom", ((TextView) form.findViewById(R.id.country)).getText().toString());
        ((EditText) form.findViewById(R.id.phone)).setText("020 7946 0000");
        pickCountry(form, "Germany");
        form.findViewById(R.id.submit_button).performClick();
        // A finishing form shows that the details were accepted.
        assertTrue(form.isFinishing());
        // the login screen offers the stored country next time
        Activity login = SessionScreens.signOut(home);
        assertEquals("Germany", ((TextView) login.findViewById(R.id.country_edit)).getText().toString());
    }

    @Test
    public void refusesDetailsWithoutAPhoneNumber() throws Exception {
        Activity form = accountDetails(home());
        pickCountry(form, "Germany");
        form.findViewById(R.id.submit_button).performClick();
        Host.follow(form, null, 200);
        // The dialog text doubles as the failure message, so a failed check shows what was
        // displayed.
        assertTrue(SessionScreens.dialogText(), SessionScreens.dialogText().contains("Phone is required."));
        assertFalse(form.isFinishing());
    }
}
