/*
 * Login screen that shows the splash drawable behind the login panel. It handles configuration
 * changes itself: it reads the text of the four input fields, inflates the login layout again so
 * resources for the new configuration apply, binds the fields to the new views, restores their
 * text and runs initControls again.
 */
package com.veldefen.proquote.login;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.veldefen.sungard.ui.login.LoginActivity;
import com.proquote.R;

public class ProquoteLoginActivity extends LoginActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    RelativeLayout container = (RelativeLayout) findViewById(R.id.login_panel);
	    container.setDrawingCacheEnabled(true);
	    container.setBackground(getResources().getDrawable(R.drawable.splash));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        // The text has to be read before setContentView replaces the views, or it would be lost.
        String username = usernameField.getText().toString();
        String pass = passwordField.getText().toString();
        String usergroup = groupField.getText().toString();
        String ctry = countryCodeField.getText().toString();
	    
        setContentView(R.layout.sungard_login);
        clearActionBar();
        RelativeLayout container = (RelativeLayout) findViewById(R.id.login_panel);
        container.setDrawingCacheEnabled(true);
        container.setBackground(getResources().getDrawable(R.drawable.splash));

        // The old field references point at detached views after setContentView, so each one is
        // looked up again before its text is restored.
        usernameField = (EditText) findViewById(R.id.username_edittext);
    	passwordField = (EditText) findViewById(R.id.password_edittext);
        groupField = (EditText) findViewById(R.id.user_group_edittext);
        countryCodeField = (EditText) findViewById(R.id.country_edittext);

        usernameField.setText(username);
	    passwordField.setText(pass);
	    groupField.setText(usergroup);
	    countryCodeField.setText(ctry);
	    
	    initControls();
	}
}
