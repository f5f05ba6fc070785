/*
 * Sends one account request, whose kind (login, registration, password reset or account change) is
 * set by loginType, on a background thread and reports the server's answer in a dialog on the main
 * thread. onPreExecute shows a cancelable progress dialog, doInBackground runs login(), which
 * stores the response and its result code in fields, and onPostExecute passes them to
 * handleResult, which maps the code to a message. A forgot-password answer with several profiles
 * opens a profile chooser instead, starting a new task per pick. The returnToTabs and
 * finishOnClose flags decide where the user goes when the result dialog closes.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

import com.veldefen.core.login.LoginTypes;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class LoginTask extends ParallelAsyncTask{

    Activity activity;
    String username;
    String password;
    String email;
    String firstName;
    String lastName;
    String phone;
    String company;
    String countryCode;
    String confirmPassword;
    String promoCode;
    Resources resources;
    MessageProgressDialog progressDialog;
    /**
     * Stays -1 when no response arrived or it had no "r" field; handleResult then keeps the
     * default message.
     */
    int resultCode = -1;
    JSONObject response;
    LoginTypes loginType;
    
    /**
     * If true, closing the result dialog finishes the current activity
     * and opens the tab activity.
     */
    protected boolean returnToTabs;

    /**
     * If true, closing the result dialog does not finish the current activity.
     */
    protected boolean finishOnClose;

    @Override
    protected Object doInBackground(Object[] args) {
        return login();
    }
    
    @Override
    protected void onPostExecute(Object result) {
        // login() always returns true, so resultCode, not this value, steers handleResult.
        handleResult((Boolean) result);
    }
    
    public LoginTask(Activity context,
            LoginTypes loginType, 
            String email,
            String firstName,
            String lastName,
            String phone,
            String company,
            String username,
            String countryCode,
            String password,
            String confirmPassword,
            String promoCode
                ) {
        progressDialog = new MessageProgressDialog(context);
        activity = context;
        this.loginType = loginType;
        resources = context.getResources();
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.company = company;
        this.username = username;
        this.countryCode = countryCode;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.promoCode = promoCode;
    }
    
    @Override
    protected void onPreExecute() {
        progressDialog.setCancelable(true);
        progressDialog.setMessage(resources.getString(R.string.progressMessage));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        // Cancelling the progress dialog cancels the task with interruption allowed.
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LoginTask.this.cancel(true);
            }
        });        
    }
    
    protected void handleResult(Boolean result) {
        int errorId = R.string.defaultResultMessage;
        boolean loggedIn = false;
        
        // map the server result code to a message
        switch (resultCode) {
            // Success: the message depends on loginType, and only one of the three checks can
            // match. Forgot-password also sets finishOnClose so closing the dialog keeps this
            // activity open.
            case 0:
                errorId = R.string.successMessage;
                if (loginType == LoginTypes.FORGOT_PASSWORD)
                {
                    errorId = R.string.passwordResetMessage;
                    finishOnClose = true;
                }
                if (loginType == LoginTypes.CHANGE_ACCOUNT_INFO) {
                    errorId = R.string.accountInfoChangedMessage;
                    savePasswordHash();
                }
                if (loginType == LoginTypes.CHANGE_PASSWORD) {
                    errorId = R.string.passwordChangedMessage;
                    savePasswordHash();
                }
                
                loggedIn = true;
                
                break;
            // Several profiles: for forgot-password the "v" array goes to the chooser and the
            // method returns with no result dialog; a parse error falls back to the default
            // message.
            case 1:
                errorId = R.string.multipleProfilesMessage;
                if (loginType == LoginTypes.FORGOT_PASSWORD)
                {
                    try {
                        showProfileChooser(response.getJSONArray("v"));
                        return;
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        errorId = R.string.defaultResultMessage;
                    }
                }
                break;
            case 2:
                errorId = R.string.invalidCredentialsMessage;
                break;
            case 3:
                errorId = R.string.noProfilesMessage;
                break;
            case 4:
                errorId = R.string.profilesUnavailableMessage;
                break;
            // Codes 6, 7 and any unlisted code all keep the default message.
            case 6:
                errorId = R.string.defaultResultMessage;
                break;
            case 7:
                errorId = R.string.defaultResultMessage;
                break;
            default:
                break;
        }
        // After a successful registration the username is kept under NEW_REGISTERED_USERNAME in
        // the user config preferences.
        if (loggedIn && loginType == LoginTypes.REGISTER) {
            SharedPreferences.Editor editor = UserConfigStore.getPreferences(activity).edit();
            editor.putString("NEW_REGISTERED_USERNAME", username);
            editor.commit();
        }
        
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        showErrorDialog(errorId, activity);
    }
    
    
    /**
     * Does nothing without a stored email value; otherwise it writes to that email's preferences.
     * Only CHANGE_PASSWORD puts the task's password string under PASSWORD_MD5, while
     * CHANGE_ACCOUNT_INFO commits an unchanged editor.
     */
    private void savePasswordHash() {
        if (AppContext.getInstance().getDataSource().getEmailValue() == null) {
            return;
        }
        SharedPreferences.Editor editor = QuoteListSaver.getPreferencesFor(activity, AppContext.getInstance().getDataSource().getEmailValue()).edit();
        if (loginType == LoginTypes.CHANGE_PASSWORD)
            editor.putString("PASSWORD_MD5", password);
        editor.commit();
    }
    
    protected Boolean login(Void... arg0) {
        
        // Runs on the background thread; resultCode is left untouched when the response is null or
        // "r" is missing.
        this.publishProgress(resources.getString(R.string.requestProgressMessage));
        
        LoginRequest loginRequest = new LoginRequest(AppContext.getInstance().getServerConfig().getLoginUrl(), this.email, this.firstName, this.lastName, this.phone,this.company,this.username,this.countryCode,this.password, this.confirmPassword, this.promoCode);
        response = loginRequest.requestJson(loginType);
        if (response != null) {
            try {
                resultCode = response.getInt("r");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            
        }
        
        return true;
    }
    
    void showProfileChooser(JSONArray profileGroups) throws JSONException
    {
        
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Profile names come from the "v" groups, narrowed to groups the server config already
        // holds. With exactly one, a new task starts at once, and the profile name goes into the
        // constructor's last argument, the promoCode slot.
        final CharSequence[] profiles = AppContext.getInstance().getServerConfig().filterExistingGroups(LoginRequest.parseUserGroups(profileGroups));
        if (profiles.length == 1)
        {
            LoginTask loginTask = new LoginTask(activity, loginType, this.email, this.firstName, this.lastName, this.phone, this.company, this.username, this.countryCode, this.password, this.confirmPassword, (String)profiles[0]);
            loginTask.executeParallel();
            return;
        }
        CustomDialog profileListDialog = new CustomDialog(activity); 
        profileListDialog.setTitle(R.string.profileChooserTitle);
        // Each pick shows a short toast and starts a new parallel task for that profile; this
        // listener does not dismiss the dialog.
        profileListDialog.setItems(profiles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                Toast.makeText(activity, "Profile: " + String.valueOf(profiles[item]), Toast.LENGTH_SHORT).show();
                LoginTask loginTask = new LoginTask(activity, loginType, email, firstName, lastName, phone, company, username, countryCode, password, confirmPassword, (String)profiles[item]);
                loginTask.executeParallel();
                
            }
        });
        profileListDialog.show();
    }
    
    /**
     * Shows the result message dialog.
     */
    public void showErrorDialog(int errorMsg_id, final Context context) {
        CustomDialog alert = new CustomDialog(context);
        alert.setMessage(BaseApplication.resources.getString(errorMsg_id));
        alert.setTitle(R.string.resultDialogTitle);
        alert.setCancelable(false);
        // -3 is the neutral button. With returnToTabs, the tab activity starts with CLEAR_TOP and
        // no animation, and tab index 1 is preselected when the context is enabled, no navigator
        // item is current and the session holds at least one entry.
        alert.setButtonFromResource(-3, R.string.okButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (returnToTabs) {
                    Intent intent = new Intent().setClass(activity, EditableTabActivity.class);
                    if (AppContext.getInstance().isEnabled() && 
                            (AppNavigator.getInstance().getCurrentItem() == null) && 
                            (AppContext.getInstance().getSession().getCount() > 0)) {
                        AppNavigator.selectedIndex = 1;
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    activity.startActivity(intent);
                    activity.finish();
                    activity.overridePendingTransition(0, R.anim.exitAnimation);
                }
                dialog.cancel();
                // Unless finishOnClose is set, the activity is finished after the dialog closes.
                if (!finishOnClose) {
                    activity.finish();
                }
            }
        });
        alert.show();
    }
    
}
