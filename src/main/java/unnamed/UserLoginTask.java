/*
 * Background login task for the login screen. doLogin loads the application configuration and
 * fetches the AppConfig from the config URL only if AppContext has none cached. It then has the
 * application create a LoginProcessor and runs a first-initialization login with no prior session.
 * onLoginResult dismisses the progress dialog and either installs the new session and opens the
 * tabs or shows an error dialog.
 */
package unnamed;

import android.app.Activity;

import com.veldefen.common.ui.splash.SplashScreenActivity;
import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.LoginStatus;

public class UserLoginTask extends BaseLoginTask {
    private final String appName;
    private final String userName;
    private final String appDir;
    private final LoginCredentials credentials;

    @Override
    public Object doInBackground(RunState runState) throws Exception {
        return doLogin(runState);
    }

    @Override
    public void onPostExecute(Exception error, Object result) {
        onLoginResult(error, (Pair) result);
    }

    public UserLoginTask(Activity activity, String appName, String userName, String appDir, LoginCredentials credentials) {
        super(activity);
        this.appName = appName;
        this.userName = userName;
        this.appDir = appDir;
        this.credentials = credentials;
    }

    /**
     * Denied access formats access_denied with "appName/appDir", for example "quotes/main".
     * Incorrect credentials get a fixed text, a service start failure gets service_unavailable,
     * and any other failed status gets login_failed.
     */
    protected final void onLoginResult(Exception error, Pair<LoginStatus, NewsFeedRequest> result) {
        progressDialog.dismiss();
        if (error == null) {
            LoginStatus status = result.getKey();
            if (LoginStatus.SUCCESSFULL == status) {
                NewsFeedRequest session = result.getValue();
                AbstractCommonApplication application = getCommonApplication();
                application.setConnectionChecker(session);
                openEditableTabs();
            } else {
                String message = activity.getString(R.string.login_failed);
                if (LoginStatus.DENIED_TO_USE_APPLICATION == status) {
                    message = activity.getString(R.string.access_denied, appName + "/" + appDir);
                } else if (LoginStatus.INCORRECT_CREDENTIALS == status) {
                    message = "Incorect credentials.";
                } else if (LoginStatus.FAILED_TO_START_SERVICE == status) {
                    message = getServiceErrorMessage();
                }
                showErrorDialog(message);
            }
        } else {
            // A thrown exception is reported as a service problem only when it is recognised as a
            // network error; anything else gets login_failed.
            boolean networkException = SplashScreenActivity.isNetworkException(error);
            String message = networkException ? getServiceErrorMessage() : activity.getString(R.string.login_failed);
            showErrorDialog(message);
        }
    }

    protected final Pair<LoginStatus, NewsFeedRequest> doLogin(RunState runState) throws Exception {
        AbstractCommonApplication application = getCommonApplication();
        application.loadConfig(runState);
        AppContext appContext = application.getAppManager();
        AppConfig configProvider = appContext.getConfig();
        // The fetched config is stored on AppContext, so later logins reuse it instead of reading
        // the config URL again.
        if (configProvider == null) {
            configProvider = new ApplicationConfig(activity).loadConfig(runState,
                    application.getConfigUrl());
            appContext.setConfig(configProvider);
        }
        UserConfigStore store = new UserConfigStore(activity, appDir);
        LoginProcessor processor = application.createLoginProcessor(store, configProvider,
                application, appName, userName, appDir, credentials);
        // true requests full first-time loading, which builds a new session, so null is an allowed
        // previous session here.
        return processor.login(runState, true, null);
    }

    private String getServiceErrorMessage() {
        return activity.getString(R.string.service_unavailable);
    }

    private AbstractCommonApplication getCommonApplication() {
        return (AbstractCommonApplication) activity.getApplication();
    }
}
