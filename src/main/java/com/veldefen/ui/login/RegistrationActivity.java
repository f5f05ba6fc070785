/*
 * A single form screen covers three modes, chosen by a LoginTypes extra: registration (the
 * default), change account info and change password. TextWatchers turn each field's text into
 * boolean flags. The submit button's handler checks those flags in a fixed order and shows a
 * dialog for the first one that fails; otherwise submit builds and runs a LoginTask for the
 * current mode. When the data source holds an account email, that account's data pre-fills the
 * fields and decides whether the old-password field is needed. Country names and ISO codes are
 * parsed from a JSON string resource into parallel arrays, and selectedCountryIndex indexes both
 * of them.
 */
package com.veldefen.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldefen.core.login.LoginTypes;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.CustomDialog;
import unnamed.LoginTask;
import unnamed.UserConfigStore;
import unnamed.QuoteListSaver;
import unnamed.AppUtils;
import unnamed.R;

/**
 * Form screen whose layout, checks and request all depend on loginType.
 */
@Deprecated
public class RegistrationActivity extends BaseActivity {

	/**
	 * Set in onCreate right after the layout is inflated.
	 */
	Resources resources;
	/**
	 * Starts as REGISTER and is replaced by the "etRegType" extra when the intent has extras. Both
	 * the visibility switch in onCreate and submit branch on it.
	 */
	public LoginTypes loginType;
	/**
	 * countryNames and countryCodes are parallel: entry i of one matches entry i of the other.
	 * These one-element arrays are also the toArray targets in parseCountries, so they stay in
	 * place if parsing fails.
	 */
	public String[] countryNames = {"Country"};
	public String[] countryCodes = {"0000"};

	boolean unusedFlagT = false;
	/**
	 * Each of these flags records whether its field is non-empty. The watchers and the pre-fill in
	 * onCreate set them, and only the submit click handler reads them.
	 */
	boolean firstFieldFilled = false;
	boolean secondFieldFilled = false;
	boolean countrySelected = false;
	boolean extraFieldFilled = false;
	boolean passwordFilled = false;
	boolean confirmFilled = false;
	boolean emailFilled = false;
	
	
	boolean unusedFlagB = false;
	boolean oldPasswordFilled = false;
	
	/**
	 * The last non-empty password and confirmation text, kept so each watcher can compare its own
	 * value against the other's.
	 */
	String password = "", confirmPassword = "", email = "", confirmEmail = "";
	/**
	 * Recomputed by whichever password watcher fired last, so typing in either field updates it.
	 */
	boolean passwordsMatch = false;
	boolean emailsMatch = false;
	/**
	 * Updated only when the email text is non-empty. It is checked only after emailFilled passes.
	 */
	boolean emailValid = false;
	boolean unusedFlagK = false;
	
	/**
	 * True when the data source password equals the account's stored PASSWORD_MD5. In that case
	 * the old-password field holds the stored hash, is hidden in CHANGE_PASSWORD mode, and is sent
	 * unhashed.
	 */
	boolean passwordUnchanged = false;
	
	/**
	 * Index into both country arrays. It is set by the pre-fill match or by the picker and read by
	 * submit for the country code.
	 */
	protected int selectedCountryIndex = 0;
	
	public final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+"); 
	
	/**
	 * preferences comes from UserConfigStore, while accountPrefs is per-account storage keyed by
	 * the data source email.
	 */
	SharedPreferences preferences, accountPrefs;
	/**
	 * Stays null until showCountryPicker runs for the first time.
	 */
	Spinner countrySpinner;
	
	@Override
	public void onResume() {
		// Guards the read below in case preferences was not set yet.
		if (preferences == null) {
			preferences = UserConfigStore.getPreferences(this);
		}
		// Once a NEW_REGISTERED_USERNAME is stored, returning to this screen closes it with the
		// exit animation.
		final String username = preferences.getString("NEW_REGISTERED_USERNAME", null);
		if (username != null) {
			finish();
			overridePendingTransition(0, R.anim.exit);
		}
		((TextView) findViewById(R.id.title)).requestFocus();
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		preferences = UserConfigStore.getPreferences(this);
		// Must run before the pre-fill below, which matches the stored ISO code against
		// countryCodes.
		loadCountries();
			
		Intent myIntent = getIntent();
		loginType = LoginTypes.REGISTER;
		Bundle data = myIntent.getExtras();
		final Button b;
		
		if(data != null) {
			loginType = (LoginTypes) data.get("etRegType");
		}
		
		setContentView(R.layout.registration);		
		resources = getResources();	
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);		
		
		View contentArea = findViewById(R.id.content_area);
		contentArea.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		
		final EditText usernameField = (EditText) findViewById(R.id.username);
		final EditText companyField = (EditText) findViewById(R.id.company);
		final EditText confirmPasswordField = (EditText) findViewById(R.id.confirm_password);
		final EditText emailField = (EditText) findViewById(R.id.email);
		final EditText passwordField = (EditText) findViewById(R.id.password);
		final EditText oldPasswordField = (EditText) findViewById(R.id.old_password);
		final EditText promoCodeField = (EditText) findViewById(R.id.promo_code);
		final EditText countryField = (EditText) findViewById(R.id.country);
		final EditText phoneField = (EditText) findViewById(R.id.phone);
		
		// The " *" suffix marks the password as required.
		passwordField.setHint(BaseApplication.resources.getString(R.string.password) + " *");
		
		if (BaseApplication.regularTypeface != null) {
			usernameField.setTypeface(BaseApplication.regularTypeface);
			companyField.setTypeface(BaseApplication.regularTypeface);
			confirmPasswordField.setTypeface(BaseApplication.regularTypeface);
			emailField.setTypeface(BaseApplication.regularTypeface);
			passwordField.setTypeface(BaseApplication.regularTypeface);
			oldPasswordField.setTypeface(BaseApplication.regularTypeface);
			promoCodeField.setTypeface(BaseApplication.regularTypeface);
			countryField.setTypeface(BaseApplication.regularTypeface);
			phoneField.setTypeface(BaseApplication.regularTypeface);
		}
		
		// Pre-fill happens before addValidationWatchers is called, so setText here triggers no
		// watcher. That is why the matching flags are set by hand.
		if (AppContext.getInstance().getDataSource().getEmailValue() != null) {
			accountPrefs = QuoteListSaver.getPreferencesFor(this, AppContext.getInstance().getDataSource().getEmailValue());
			// The stored hash for this account, or null if none is saved.
			final String containedPass = accountPrefs.getString("PASSWORD_MD5", null);
			usernameField.setText(AppContext.getInstance().getDataSource().getEmailValue());
			companyField.setText(AppContext.getInstance().getDataSource().getCompany());
			promoCodeField.setText(AppContext.getInstance().getDataSource().getPromoCode());
			firstFieldFilled = true;
			secondFieldFilled = true;
			oldPasswordFilled = false;
			// Equal values mean the data source password is the stored hash. The old-password
			// field is then filled with it.
			if (AppContext.getInstance().getDataSource().getPassword() != null && AppContext.getInstance().getDataSource().getPassword().equals(containedPass)) {
				passwordUnchanged = true;
				oldPasswordField.setText(AppContext.getInstance().getDataSource().getPassword());
			}
			// Compares codes case-insensitively without breaking out of the loop, so the last
			// matching entry wins. With no match, countrySelected stays false.
			if (AppContext.getInstance().getDataSource().getIsoCountryCode() != null) {
				for (int i=0; i<countryCodes.length; i++) {
					if (AppContext.getInstance().getDataSource().getIsoCountryCode().equalsIgnoreCase(countryCodes[i])) {
						countrySelected = true;
						selectedCountryIndex = i;
						countryField.setText(countryNames[i]);
					}
				}
			}
			if (AppContext.getInstance().getDataSource().getPhone() != null) {
				phoneField.setText(AppContext.getInstance().getDataSource().getPhone());
				extraFieldFilled = true;
			}
		}
		
		final TextView titleTextView = (TextView) findViewById(R.id.title);
		if (BaseApplication.regularTypeface != null) {
			titleTextView.setTypeface(BaseApplication.regularTypeface);
		}
		    
		// Registered after the pre-fill, so only later edits update the flags.
		addValidationWatchers(phoneField, usernameField, confirmPasswordField, emailField, companyField, passwordField, promoCodeField, oldPasswordField);
		
		b = (Button) findViewById(R.id.submit_button);
		
		// Hiding a field here also turns off its check, because each check in the click handler
		// skips fields that are GONE.
		switch (loginType)
		{   	
		case CHANGE_ACCOUNT_INFO:
			passwordField.setVisibility(View.GONE);
			oldPasswordField.setVisibility(View.GONE);
			confirmPasswordField.setVisibility(View.GONE);
			emailField.setVisibility(View.GONE);
			b.setText(R.string.save);
			titleTextView.setText(R.string.change_account_info_title);
			break;
		case CHANGE_PASSWORD:
			usernameField.setVisibility(View.GONE);
			companyField.setVisibility(View.GONE);
			emailField.setVisibility(View.GONE);
			promoCodeField.setVisibility(View.GONE);
			countryField.setVisibility(View.GONE);
			phoneField.setVisibility(View.GONE);
			passwordField.setVisibility(View.VISIBLE);
			oldPasswordField.setVisibility(View.VISIBLE);
			confirmPasswordField.setVisibility(View.VISIBLE);
			b.setText(R.string.save);
			// When the old password is already known from the stored hash, its field is hidden and
			// the title changes.
			if (passwordUnchanged) {
				titleTextView.setText(R.string.new_password_title);
				oldPasswordField.setVisibility(View.GONE);
			} else {
				titleTextView.setText(R.string.change_password_title);
			}
			break;
		// Registration shows every field except the old password.
		default:
			oldPasswordField.setVisibility(View.GONE);
			break;
		}
		
		// Runs the checks in this order: username, company, phone, country, email (required, then
		// valid), old password, password (required, then matching), confirmation. The first check
		// that fails shows one dialog and stops the submit.
		b.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {  

	        	   if(!firstFieldFilled && (usernameField != null) && (usernameField.getVisibility()!=View.GONE)) {
	        		   showMessageDialog(getString(R.string.field_required, getString(R.string.username)), RegistrationActivity.this);
	        		   return;
	        	   }
	        	   if(!secondFieldFilled && (companyField != null) && (companyField.getVisibility()!=View.GONE)) {
	        		   showMessageDialog(getString(R.string.field_required, getString(R.string.company)), RegistrationActivity.this);
					   return;
					}
					if (!extraFieldFilled && (phoneField != null) && (phoneField.getVisibility() != View.GONE)) {
						showMessageDialog(getString(R.string.field_required, getString(R.string.phone)), RegistrationActivity.this);
						return;
					}
					if (!countrySelected && (countryField != null) && (countryField.getVisibility() != View.GONE)) {
						showMessageDialog(getString(R.string.field_required, getString(R.string.country)), RegistrationActivity.this);
						return;
					}
	        	   if ((emailField != null) && (emailField.getVisibility() != View.GONE)) {
	        		   if (!emailFilled) {
						   showMessageDialog(getString(R.string.field_required, getString(R.string.email)), RegistrationActivity.this);
						   return;
	        		   } else if (!emailValid) {
	        			   showMessageDialog(getString(R.string.invalid_email), RegistrationActivity.this);
						   return;
	        		   }
	        	   }
	        	   if (!oldPasswordFilled && (oldPasswordField != null) && (oldPasswordField.getVisibility() != View.GONE)) {
	        		   showMessageDialog(getString(R.string.field_required, getString(R.string.old_password_hint)), RegistrationActivity.this);
	        		   return;
	        	   }
	        	   if ((passwordField != null) && (passwordField.getVisibility() != View.GONE)) {
	        		   if (!passwordFilled) {
						   showMessageDialog(getString(R.string.field_required, getString(R.string.password)), RegistrationActivity.this);
						   return;
	        		   } else if (!passwordsMatch) {
	        			   showMessageDialog(getString(R.string.passwords_mismatch), RegistrationActivity.this);
						   return;
	        		   }
	        	   }
	        	   if ((confirmPasswordField != null) && (confirmPasswordField.getVisibility() != View.GONE)) {
	        		   if (!confirmFilled) {
						   showMessageDialog(getString(R.string.confirm_password_required), RegistrationActivity.this);
						   return;
	        		   } else if (!passwordsMatch) {
	        			   showMessageDialog(getString(R.string.passwords_mismatch), RegistrationActivity.this);
						   return;
	        		   }
	        	   }
	        	   // Reached only when every visible field has passed its check.
	        	   submit(usernameField, companyField, phoneField, countryField, promoCodeField, oldPasswordField,		   
						   passwordField, emailField);
	           }
	       });
		// The confirm button of the rules panel only hides that panel.
		final View rulesWindow = findViewById(R.id.rules_window);   
		Button rulesConfirm = (Button) findViewById(R.id.rules_confirm);	
		
		rulesConfirm.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   rulesWindow.setVisibility(View.GONE);
	           }});
	      // Gaining focus opens the picker.
	      countryField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showCountryPicker();
				}
			}
		});
	      // Opens the picker on a click unless the spinner is already showing. This covers taps on
	      // a field that already has focus, where no focus change fires.
	      countryField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (countrySpinner == null || !countrySpinner.isShown()) {
					showCountryPicker();
				}
			}
		});
	}
	
	/**
	 * Sends a LoginTask through executeParallel in CHANGE_ACCOUNT_INFO and CHANGE_PASSWORD modes.
	 * Other modes fall into default and do nothing here.
	 */
	protected void submit(EditText usernameField, EditText companyField,
			EditText phoneField, EditText countryField,
			EditText promoCodeField, EditText oldPasswordField,
			EditText passwordField, EditText emailField) {
		switch(loginType) {
	    case CHANGE_ACCOUNT_INFO:
	    {
	    	// The country name is taken from the field text and the code from
	    	// countryCodes[selectedCountryIndex]. The email, password and group come from the data
	    	// source, not from the form.
	    	LoginTask userChangeRequest = new LoginTask(this, loginType, 
				   usernameField.getText().toString(),
				    companyField.getText().toString(),
				    phoneField.getText().toString(),
				    countryField.getText().toString(),
				    countryCodes[selectedCountryIndex],
				    AppContext.getInstance().getDataSource().getEmailValue(),
				    promoCodeField.getText().toString(),
				    AppContext.getInstance().getDataSource().getPassword(), null, AppContext.getInstance().getDataSource().getGroupName());
	    	userChangeRequest.executeParallel();
	    	break;
	    }
	    case CHANGE_PASSWORD: 
	    {
	    	// Holds the old-password value as it is sent.
	    	String newPass;
	    	// Typed text is hashed with md5Hex. When passwordUnchanged is true, the field already
	    	// holds the stored hash, so it is sent as is to avoid hashing it twice.
	    	if (!passwordUnchanged) {
	    		newPass = AppUtils.md5Hex(oldPasswordField.getText().toString());
	    	} else {
	    		newPass = oldPasswordField.getText().toString();
	    	}
	    	// The new password from passwordField is hashed before sending; the other profile
	    	// fields are null.
	    	LoginTask changePasswordRequest = new LoginTask(this, loginType, null, null, 
	    			null, null, null, AppContext.getInstance().getDataSource().getEmailValue(), null, 
	    			AppUtils.md5Hex(passwordField.getText().toString()),	
	    			newPass, AppContext.getInstance().getDataSource().getGroupName());
	    	changePasswordRequest.executeParallel();
	    	break;
	    }
	    default: break;
		}
	}

	/**
	 * On a JSON error the trace is printed, and both arrays keep their earlier contents.
	 */
	private void loadCountries() {
		final String jsonCountries= getResources().getString(R.string.countries);
		try {
			parseCountries(new JSONObject(jsonCountries));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects {"v":[{"n":name,"c":code},...]}. A missing key throws before the fields are
	 * assigned, so the arrays are never left half-updated.
	 */
	private void parseCountries(final JSONObject jsonCountries) throws JSONException{
		final JSONArray countries=jsonCountries.getJSONArray("v");
		final Vector<String> tmpCountries=new Vector<String>();
		final Vector<String> tmpCounCodes=new Vector<String>();
		for(int i=0; i<countries.length(); i++){
			final JSONObject country = countries.getJSONObject(i);
			tmpCountries.add(country.getString("n"));
			tmpCounCodes.add(country.getString("c"));
		}
		// toArray fills the given array when the list fits in it and allocates a new one
		// otherwise. For example, a list of 200 countries produces new arrays of length 200.
		countryNames=tmpCountries.toArray(countryNames);
		countryCodes=tmpCounCodes.toArray(countryCodes);
	}
	
	private boolean isValidEmail(final String email) {
		// matches() requires the whole string to fit the pattern, not just a substring.
		final Matcher m = emailPattern.matcher(email);
		return m.matches();
	}
	
	/**
	 * Each watcher works only in afterTextChanged and reads the final text of its field.
	 */
	private void addValidationWatchers(final EditText phoneTxt, final EditText usernameTxt, final EditText confirmPasswordTxt, final EditText emailTxt, final EditText companyTxt, final EditText passwordTxt, final EditText promoTxt, final EditText oldPasswordTxt) {
		usernameTxt.addTextChangedListener(new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			if(s.length() > 0) {
				firstFieldFilled = true;
			}
			else {
				firstFieldFilled = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	});
	confirmPasswordTxt.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before,
				final int count) {
			
		}
		
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count,
				final int after) {
			
		}
		
		@Override
		public void afterTextChanged(final Editable s) {
			// Emptying the confirmation clears confirmFilled but leaves confirmPassword and
			// passwordsMatch unchanged. For example, with "abc" in both fields, deleting the
			// confirmation keeps passwordsMatch true, and the handler reports "confirmation
			// required" instead.
			if(s.length() > 0) {
				confirmFilled = true;
				confirmPassword = s.toString();
				if(confirmPassword.equals(password)) {
					passwordsMatch = true;
				} else {
					passwordsMatch = false;
				}
			} else {
				confirmFilled = false;
			}
		}

	});
	emailTxt.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before,
				final int count) {
			
		}
		
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count,
				final int after) {
			
		}
		
		@Override
		public void afterTextChanged(final Editable s) {
			// Validity is computed from the text as typed. Emptying the field only clears
			// emailFilled.
			if(s.length() > 0) {
				emailFilled = true;
				email = s.toString();
				if(isValidEmail(email)) {
					emailValid = true;
				} else {
					emailValid = false;
				}
				// Compares the email case-insensitively against confirmEmail.
				if(email.equalsIgnoreCase(confirmEmail)) {
					emailsMatch = true;
				} else {
					emailsMatch = false;
				}
			} else {
				emailFilled = false;
			}
		}
	});
	companyTxt.addTextChangedListener(new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			if(s.length() > 0) {
				secondFieldFilled = true;
			}
			else {
				secondFieldFilled = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	});
	passwordTxt.addTextChangedListener(new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			// Mirrors the confirmation watcher. An empty password keeps the old password text and
			// match result, and only passwordFilled drops.
			if(s.length() > 0) {
				passwordFilled = true;
				password = s.toString();
				if(password.equals(confirmPassword)) {
					passwordsMatch = true;
				} else {
					passwordsMatch = false;
				}
			}
			else {
				passwordFilled = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	});
	oldPasswordTxt.addTextChangedListener(new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			// Only checks that the old password is non-empty; its text is read later in submit.
			if(s.length() > 0) {
				oldPasswordFilled = true;
			}
			else {
				oldPasswordFilled = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	});
	phoneTxt.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before,
				final int count) {
			
		}
		
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count,
				final int after) {
			
		}
		
		@Override
		public void afterTextChanged(final Editable s) {
			// Phone only needs to be non-empty; its format is not checked.
			if (s.length() > 0) {
				extraFieldFilled = true;
			} else {
				extraFieldFilled = false;
			}
		}
	});
	}
	
	/**
	 * Builds a new adapter on each call and preselects the current index. performClick then opens
	 * the dropdown straight away, so the hidden spinner acts as the field's list.
	 */
	public void showCountryPicker() {
		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countryNames);
		countrySpinner.setAdapter(adapter);
		countrySpinner.setSelection(selectedCountryIndex);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// One selection updates the shared index, the flag and the field text, so submit
				// sees the matching country code.
				selectedCountryIndex = position;
				final EditText countryEdit = (EditText) findViewById(R.id.country);
				countrySelected = true;
				countryEdit.setText(countryNames[position], TextView.BufferType.EDITABLE);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		countrySpinner.performClick();
	}
	
	@Override
	public void onBackPressed() {
		// Adds the exit animation to the normal back action.
		super.onBackPressed();
		overridePendingTransition(0, R.anim.exit);
	}
	
	/**
	 * Shows a modal dialog that only its OK button closes, because setCancelable(false) blocks
	 * dismissal by back or by tapping outside.
	 */
	public void showMessageDialog(final String message, final Context context) {
		final CustomDialog dialog = new CustomDialog(context);
		dialog.setMessage(message);
		dialog.setTitle(R.string.dialog_title);
		dialog.setCancelable(false);
		dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL,
				R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});
		dialog.show();
	}
}
