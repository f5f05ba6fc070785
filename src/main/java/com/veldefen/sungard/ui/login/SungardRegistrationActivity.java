/*
 * Overrides the registration submit step. Only in CHANGE_ACCOUNT_INFO mode does it store the
 * country text and the code at the selected index in user preferences, push that code to the data
 * source and close the screen; any other login type does nothing.
 */
package com.veldefen.sungard.ui.login;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.veldefen.ui.login.RegistrationActivity;

import unnamed.AppContext;
import unnamed.UserConfigStore;

public class SungardRegistrationActivity extends RegistrationActivity {

    @Override
    public void submit (EditText textFirstName, EditText textLastName,
                           EditText textEmail, EditText textMu1, EditText textMu2, EditText textMu3, EditText textMu4, EditText textMu5) {

        switch (this.loginType) {
            case CHANGE_ACCOUNT_INFO:
                SharedPreferences.Editor pref = UserConfigStore.getPreferences(this).edit();
                pref.putString("USER_COUNTRY", textMu1.getText().toString());
                pref.putString("USER_COUNTRY_CODE", countryCodes[this.selectedCountryIndex]);
                // commit writes synchronously, so both values are stored before the data source is
                // updated.
                pref.commit();

                AppContext.getInstance().getDataSource().setIsoCountryCode(countryCodes[this.selectedCountryIndex]);
                finish();
                break;
        }
    }
}
