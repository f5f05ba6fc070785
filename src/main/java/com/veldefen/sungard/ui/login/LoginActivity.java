/*
 * Drives the login screen. onCreate fills the username and group fields from intent extras and
 * styles the logo, labels and fields from the application's colour style and typefaces.
 * initControls then builds the country spinner from the countries_json string resource, and
 * selectCountry picks the starting entry. On resume, an empty spinner triggers fetchProfile, which
 * loads the global configuration and the country list and then calls performLogin. That request's
 * listener can add unknown countries to the spinner on the UI thread. A login click checks that
 * username, password, group and country are all present, then runs UserLoginTask on the
 * application's executor.
 */
package com.veldefen.sungard.ui.login;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.common.ui.splash.SplashScreenActivity;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.ApplicationConfig;
import unnamed.AppContext;
import unnamed.CountryItem;
import unnamed.LoginCredentials;
import unnamed.ColorStyle;
import unnamed.CommunicationRequester;
import unnamed.GlobalConfigLoadTask;
import unnamed.DrawableState;
import unnamed.DrawableUtils;
import unnamed.FeedListener;
import unnamed.GroupSettings;
import unnamed.InfoMessage;
import unnamed.UserLoginTask;
import unnamed.RequestHandler;
import unnamed.ServerFactory;
import unnamed.StringUtils;
import unnamed.QuoteListSaver;
import unnamed.ArgRunnables;
import unnamed.R;

/**
 * Login screen. It collects username, password, group and a country chosen from a spinner filled
 * from a JSON string resource, then runs UserLoginTask on the application's executor.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Bound in onCreate. usernameField also serves as the lock object in performLogin and as the
     * view whose post() carries country updates to the UI thread.
     */
    protected EditText usernameField;
    protected EditText passwordField;
    protected EditText groupField;
    /**
     * Shows the name of the selected country. Tapping it opens the spinner, and onItemSelected
     * writes the chosen name back into it.
     */
    protected EditText countryCodeField;

    private Spinner countrySpinner;

    private LayoutInflater layoutInflater;
    /**
     * Backs countrySpinner. selectCountry searches it, addCountry appends to it, and
     * onLoginInfoLoaded replaces its contents.
     */
    private ArrayAdapter<CountryItem> symbolAdapter;

    @Override
    public BaseApplication getAppInstance () {
        return getCommonApplication();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so any locale it sets is in place when
        // the layout and its strings are inflated.
        BaseApplication.applyLocale();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        clearActionBar();

        Intent intent = getIntent();

        AbstractCommonApplication commonApp = getCommonApplication();

        // Missing extras become empty strings so the setText calls below never receive null.
        String username = intent.getStringExtra("USERNAME");
        if (username == null) {
            username = "";
        }

        String group = intent.getStringExtra("GROUP");
        if (group == null) {
            group = "";
        }

        String selectedUserCountry = intent.getStringExtra("USER_COUNTRY_CODE");
        // A blank or absent country extra falls back to the country code stored with the credentials.
        if (StringUtils.isBlank(selectedUserCountry)) {
            selectedUserCountry = new ApplicationConfig(commonApp).getCountryCode();
        }

        ColorStyle cs = commonApp.getColorStyle();

        RelativeLayout toolbarLayout = (RelativeLayout) findViewById(R.id.login_layout);
        toolbarLayout.setDrawingCacheEnabled(true);
        toolbarLayout.setBackgroundColor(cs.startColor());

        DrawableState ds = commonApp.getMenuItems();

        ImageView toolbarIcon = (ImageView) findViewById(R.id.login_logo);
        // The logo is tinted with the colour style's padding value only when ds.isVisible() is
        // true; otherwise the drawable is shown untinted. onConfigurationChanged repeats this
        // branch.
        if (toolbarIcon != null && ds != null) {
            if (ds.isVisible()) {
                Drawable iconTinted = DrawableUtils.tintDrawable(ds.getDrawable(), cs.padding());
                toolbarIcon.setImageDrawable(iconTinted);
            } else {
                toolbarIcon.setImageDrawable(ds.getDrawable());
            }
        }


        usernameField = (EditText) findViewById(R.id.username_edit);
        passwordField = (EditText) findViewById(R.id.password_edit);
        groupField = (EditText) findViewById(R.id.group_edit);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        countryCodeField = (EditText) findViewById(R.id.country_edit);

        usernameField.setText(username);
        groupField.setText(group);

        TextView loginLableView = (TextView) findViewById(R.id.username_label);
        TextView passwordLableView = (TextView) findViewById(R.id.password_label);
        TextView groupLableView = (TextView) findViewById(R.id.group_label);

        Typeface boldFont = commonApp.getBoldTypeface();
        if (boldFont != null) {
            loginLableView.setTypeface(boldFont);
            passwordLableView.setTypeface(boldFont);
            groupLableView.setTypeface(boldFont);
        }

        Button loginButton = (Button) findViewById(R.id.login_button);

        Typeface regularFont = commonApp.getRegularTypeface();
        if (regularFont != null) {
            usernameField.setTypeface(regularFont);
            passwordField.setTypeface(regularFont);
            groupField.setTypeface(regularFont);

            loginButton.setTypeface(regularFont);
        }

        // initControls must run first because it creates symbolAdapter, which selectCountry
        // searches; in the other order selectCountry would read a null adapter.
        initControls();
        selectCountry(selectedUserCountry);
    }

    protected void initControls () {

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                onLoginClicked(v);
            }
        });

        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Opens the spinner only when its adapter has entries, so a tap on an empty list
                // does nothing.
                if (countrySpinner.getAdapter().getCount() > 0) {
                    countrySpinner.performClick();
                }
            }
        });
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                if (countrySpinner.getAdapter().getCount() > 0) {
                    countrySpinner.performClick();
                }
            }
        });

        // Comes from the string resource. On malformed JSON it is empty, and onResume then calls
        // fetchProfile to refill the list.
        List<CountryItem> symbolSpinnerValues = loadCountries();

        // Kept in a field because getDropDownView inflates new rows with it.
        layoutInflater = (LayoutInflater) this.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        // Dropdown rows show CountryItem.getName(). A recycled row is cast straight to TextView, so
        // the dropdown layout must have a TextView as its root.
        symbolAdapter = new ArrayAdapter<CountryItem>(this, android.R.layout.simple_spinner_dropdown_item, symbolSpinnerValues) {
            public View getDropDownView (int position, View recycleView, ViewGroup parent) {

                TextView text;

                if (recycleView == null) {
                    // Setup a view for the current position...
                    text = (TextView) layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                } else {
                    text = (TextView) recycleView;
                }

                text.setText(getItem(position).getName());
                return text;
            }
        };

        countrySpinner.setAdapter(symbolAdapter);
        // Starts at the first country; the selectCountry call at the end of onCreate may move the
        // selection afterwards.
        countrySpinner.setSelection(0);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected (AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected (AdapterView<?> parent, View arg1, int pos, long arg3) {
                // Only the name is copied to the text field. The code is read from the spinner's
                // selected item when the user logs in.
                CountryItem c = (CountryItem) parent.getItemAtPosition(pos);

                countryCodeField.setText(c.getName(), TextView.BufferType.EDITABLE);
            }
        });
    }

    @Override
    public void onResume () {
        super.onResume();

        // A null selected item means the adapter has no entries, so the configuration and country
        // list are fetched again.
        CountryItem c = (CountryItem) countrySpinner.getSelectedItem();
        if (c == null) {
            fetchProfile();
        }

        usernameField.requestFocus();

        // show a pending error message once
        final Intent intent = getIntent();
        String msg = intent.getStringExtra("ExceptionMessage");
        if (msg != null) {
            // Clearing the extra on the activity's own intent keeps the toast from appearing again
            // on the next onResume.
            intent.putExtra("ExceptionMessage", (String) null);
            showToast(msg);
        }
    }

    public AbstractCommonApplication getCommonApplication () {
        // A ClassCastException follows if the application is not an AbstractCommonApplication.
        return (AbstractCommonApplication) super.getAppInstance();
    }

    /**
     * Checks the fields in screen order and stops at the first blank one, moving focus there
     * without showing a message. For example, a blank username with a filled password focuses only
     * the username field.
     */
    private void onLoginClicked (View v) {
        String username = usernameField.getText().toString();
        if (StringUtils.isBlank(username)) {
            usernameField.requestFocus();
            return;
        }

        String password = passwordField.getText().toString();
        if (StringUtils.isBlank(password)) {
            passwordField.requestFocus();
            return;
        }

        String s = groupField.getText().toString();
        if (StringUtils.isBlank(s)) {
            groupField.requestFocus();
            return;
        }

        CountryItem country = (CountryItem) countrySpinner.getSelectedItem();
        if (country == null) {
            countryCodeField.requestFocus();
            return;
        }

        // The keyboard is hidden only after every check passes, so a failed check leaves it open
        // on the focused field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The group text in s is the third argument, and the country's code and name travel in a
        // LoginCredentials object. Task errors come back through showErrorDialog as a long toast.
        UserLoginTask task = new UserLoginTask(this, username, password, s, new LoginCredentials(country.getCode(), country.getName())) {

            @Override
            public void showErrorDialog (String message) {
                showToast(message);
            }
        };

        // Uses the application's executor, the same one that fetchProfile and
        // CommunicationRequester receive.
        task.execute(getCommonApplication().getExecutor());
    }

    private void showToast (String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /* called after the configuration has been loaded */
    private void onLoginInfoLoaded (Exception ex, AppConfig config, List<CountryItem> countries) {
        // Receives the result of fetchProfile. On success it stores a non-null config, replaces
        // the spinner contents when countries is non-null, and continues to performLogin. On
        // failure it shows a toast only for network exceptions.
        if (ex == null) {
            // set loaded values

            AbstractCommonApplication commonApp = getCommonApplication();
            // The config goes to the shared app manager, where a later fetchProfile reads group
            // settings and performLogin reads the server config.
            AppContext ic = commonApp.getAppManager();

            if (config != null) {
                ic.setConfig(config);
            }

            if (countries != null) {
                // The adapter is cleared before adding, so a repeated load does not duplicate
                // entries.
                symbolAdapter.clear();

                for (int i = 0; i < countries.size(); i++) {
                    symbolAdapter.add(countries.get(i));
                }
            }

            // A null access key makes performLogin pass null to QuoteListSaver.getPreferencesFor.
            performLogin(null);

        } else {
            // Any other exception shows nothing and leaves the spinner contents unchanged.
            if (SplashScreenActivity.isNetworkException(ex)) {
                showToast(getString(R.string.network_error));
            }
        }
    }

    private void fetchProfile () {

        AbstractCommonApplication commonApp = getCommonApplication();
        AppContext ic = commonApp.getAppManager();
        // Passes the group settings of an already loaded config to the task, or null when no
        // config has been stored yet.
        GroupSettings conf = (ic.getConfig() != null) ? ic.getConfig().getGroupSettings() : null;

        GlobalConfigLoadTask task = new GlobalConfigLoadTask(commonApp, conf) {

            @Override
            public void onConfigLoaded (Exception ex, AppConfig config) {
                // Countries are parsed again from the resource and handed, together with the load
                // result, to onLoginInfoLoaded.
                List<CountryItem> countries = loadCountries();
                onLoginInfoLoaded(ex, config, countries);
            }
        };

        task.execute(commonApp.getExecutor());
    }

    private void performLogin (String accessKey) {
        AbstractCommonApplication app = getCommonApplication();

        // The stored country is selected again because onLoginInfoLoaded may have just replaced
        // the adapter contents.
        String countryCodeFromPreferences = new ApplicationConfig(app).getCountryCode();
        selectCountry(countryCodeFromPreferences);
        GroupSettings conn = app.getAppManager().getServerConfig();
        String iso2Lang = app.getClientId();

        // A blank access key is turned into null as well, so blank and null select the same
        // preferences.
        SharedPreferences pref = QuoteListSaver.getPreferencesFor(this, StringUtils.isBlank(accessKey) ? null : accessKey);

        // Combines the chosen preferences, the shared executor, the server's group settings and
        // app.getClientId() into one requester, then starts an asynchronous request with the app
        // settings.
        CommunicationRequester communicationModel = new CommunicationRequester(pref,
                app.getExecutor(), conn, iso2Lang);

        final FeedListener listener = new FeedListener() {

            public void notifyKey (String name) {
                // Both this block and requestAsync lock usernameField. If notifyKey fires on another
                // thread while requestAsync is still running, it waits until requestAsync returns
                // before registering the listener.
                synchronized (usernameField) {

                    // Each InfoMessage delivered to this handler becomes an addCountry call that
                    // uses the message's title as the code and its subtitle as the name.
                    // handleEvent ignores its arguments.
                    RequestHandler serverListener = new RequestHandler() {

                        public void handle (final InfoMessage rejMsg) {

                            final ArgRunnables.OneArgRunnable<InfoMessage> cb = new ArgRunnables.OneArgRunnable<InfoMessage>(rejMsg) {

                                protected void execute (InfoMessage rejMsg) {
                                    addCountry(rejMsg.getTitle(), rejMsg.getSubtitle());
                                }
                            };

                            // addCountry changes the adapter and the spinner, so it is posted
                            // through usernameField to run on the UI thread, whatever thread calls
                            // handle.
                            usernameField.post(cb);
                        }

                        @Override
                        public void handleEvent (int code, byte state) { }
                    };

                    ServerFactory.getInstance().getIndex(serverListener);
                }
            }
        };

        synchronized (usernameField) {
            communicationModel.requestAsync(listener, app.getSettings());
        }
    }

    /**
     * Appends a country only when selectCountry finds no entry with that code, so a known code is
     * selected rather than duplicated. A new entry is added but not selected, and a blank code
     * always fails selectCountry and is appended.
     */
    private void addCountry (String code, String name) {
        if (!selectCountry(code)) {
            CountryItem g = new CountryItem(code, name);
            symbolAdapter.add(g);
            symbolAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Linear, case-insensitive search that selects the first entry whose code matches and returns
     * true. A blank code or no match returns false and leaves the selection unchanged; for
     * example, "DE" matches an entry stored as "de".
     */
    private boolean selectCountry (String code) {

        if (!StringUtils.isBlank(code)) {

            int count = symbolAdapter.getCount();
            boolean selected = false;

            for (int i = 0; i < count && !selected; i++) {
                CountryItem g = symbolAdapter.getItem(i);
                if (g.getCode().equalsIgnoreCase(code)) {
                    countrySpinner.setSelection(i);
                    selected = true;
                }
            }

            return selected;
        }

        return false;
    }

    /**
     * Expects an object whose "v" array holds entries with a "c" code and an "n" name, and
     * lower-cases codes with the default locale. Any JSONException discards the entries parsed so
     * far and returns an empty list.
     */
    private List<CountryItem> loadCountries () {

        String countriesJson = getResources().getString(R.string.countries_json);

        List<CountryItem> languages = new ArrayList<CountryItem>();
        if (countriesJson != null) {

            try {
                JSONObject json = new JSONObject(countriesJson);

                JSONArray array = json.getJSONArray("v");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject child = array.getJSONObject(i);
                    String code = child.getString("c").toLowerCase(Locale.getDefault());
                    String name = child.getString("n");
                    CountryItem g = new CountryItem(code, name);
                    languages.add(g);
                }

            } catch (JSONException ex) {
                languages = new ArrayList<CountryItem>(0);
            }
        }

        return languages;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AbstractCommonApplication commonApp = getCommonApplication();
        ColorStyle cs = commonApp.getColorStyle();
        DrawableState ds = commonApp.getMenuItems();

        ImageView toolbarIcon = (ImageView) findViewById(R.id.login_logo);
        if (toolbarIcon != null && ds != null) {
            if (ds.isVisible()) {
                Drawable iconTinted = DrawableUtils.tintDrawable(ds.getDrawable(), cs.padding());
                toolbarIcon.setImageDrawable(iconTinted);
            } else {
                toolbarIcon.setImageDrawable(ds.getDrawable());
            }
            toolbarIcon.requestLayout();
        }
    }

    @Override
    public final boolean setContentTitle (String pageTitle) {
        return false;
    }

    @Override
    public final boolean setContentStatus (String pageStatus) {
        return false;
    }
}
