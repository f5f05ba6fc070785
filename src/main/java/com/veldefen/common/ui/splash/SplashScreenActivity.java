/*
 * Runs the app's startup sequence. Each time the activity resumes with no error shown and no setup
 * task still running, it shows a spinner and starts a configuration download and a local
 * configuration load together on the application's executor. Their callbacks act only while the
 * generation number they were built with still equals taskGeneration, so onPause can invalidate
 * and cancel a round by raising it. The first successful result to dismiss the spinner chooses the
 * next screen: the tab activity after a successful login, or the login activity with prefilled
 * values and an error text. That screen is handed to the application as a pending
 * ActivityLauncher, while an invalid license shows an error dialog that blocks further rounds;
 * subclasses supply loadConfiguration.
 */
package com.veldefen.common.ui.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;

import com.veldefen.sungard.ui.AbstractCommonApplication;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.LoginStatus;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;
import com.veldefen.utils.ui.task.AbstractAsyncTask;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import unnamed.ActivityLauncher;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.ColorStyle;
import unnamed.ConfigDownloadTask;
import unnamed.ConfigLocalTask;
import unnamed.CustomDialog;
import unnamed.MessageProgressDialog;
import unnamed.R;
import unnamed.SessionInfo;

/**
 * A splash screen activity which is responsible for prepare the application to launch.
 */
public abstract class SplashScreenActivity extends Activity {

    /**
     * Only FINEST messages are written here, each behind an isLoggable check so the string
     * concatenation is skipped when that level is off.
     */
    private static final Logger logger = Logger.getLogger(SplashScreenActivity.class.getName());

    /**
     * Local configuration task; null when none is running, and its callbacks set it back to null
     * so a later onResume may start a new round.
     */
    private ConfigLocalTask loginTask;
    /**
     * Download task; besides being cleared by its callbacks and by onPause, onLoadResult reads its
     * isConfigReady to decide whether a local result may go ahead.
     */
    private ConfigDownloadTask configTask;
    private MessageProgressDialog progressDialog;
    private CustomDialog errorDialog;
    /**
     * Download error of the current round, kept after the download task is gone so that
     * handleLoadError, getPendingErrorMessage and navigateAfterLogin can use it; onResume clears
     * it before each round.
     */
    private Exception configException;
    private Exception loginException;
    /**
     * Round counter: every task is built with the current value, and its callbacks act only while
     * that value still equals this field. onResume and onPause both increment it, so a result
     * reported with generation 1 after the field has become 2 is dropped.
     */
    private int taskGeneration;
    /**
     * Set when an error dialog is shown; only onCreate clears it, so later onResume calls start no
     * new round for the rest of this instance's life.
     */
    private boolean errorShown;


    /**
     * Creates a new SplashScreenActivity.
     */
    protected SplashScreenActivity() {
    }

    @Override
    protected final void onCreate(final Bundle bundle) {
        BaseApplication.doNothing();

        super.onCreate(bundle);

		// Registers a fixed dark ColorStyle with AppNavigator before any setup task is started in
		// onResume.
		AppNavigator.setQuoteCache(new ColorStyle("Black"/* theme */,
				Color.parseColor("#0E0E0E"),
				Color.parseColor("#FFFFFF"),
				Color.parseColor("#141414"),
				Color.parseColor("#171717"),
				Color.parseColor("#eeeeee"),
				Color.parseColor("#aaaaaa")));

        // A new instance starts at generation 0 with no error shown; the first onResume raises the
        // generation to 1 before it builds any task.
        taskGeneration = 0;
        errorShown = false;

        loadConfiguration();
    }

    /**
     * Called by the framework when a configuration change has occurred while this activity is running.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reruns the subclass hook when a configuration change is handled in place; running tasks
        // and dialogs are left as they are.
        loadConfiguration();
    }

    /**
     * Called by the framework before the activity is about to interact with a user.
     */
    @Override
    protected final void onResume() {
        super.onResume();

        final BaseApplication commonApp = getCommonApplication();
        // Registers this activity with the application; onPause and onDestroy undo this.
        commonApp.setCurrentActivity(this);

        // start loading only if no error dialog has been shown
        if (!errorShown) {

            // A null task counts as done. A task that is still running blocks a second start, so
            // repeated onResume calls cannot launch overlapping rounds.
            final boolean isConfigDownloaded = ((this.configTask == null) ||
                                                (this.configTask.getStatus() == AbstractAsyncTask.TaskStatus.FINISHED));
            final boolean isConfigLoaded = ((this.loginTask == null) ||
                                            (this.loginTask.getStatus() == AbstractAsyncTask.TaskStatus.FINISHED));
            if (isConfigDownloaded && isConfigLoaded) {

                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "start processing the application configuration file: hashcode=" + hashCode());
                }

                // create and show progress dialog
                showProgressDialog();

                // reset previous exceptions and invalidate the results of earlier tasks
                configException = null;
                loginException = null;
                // Raising the generation before the tasks are built makes any late callback from
                // an earlier round a no-op.
                ++taskGeneration;

                final AppContext appContext = commonApp.getAppManager();
                // Each download callback clears configTask before it hands off, so that
                // handleLoadError and onLoadResult then see the download as ended.
                configTask = new ConfigDownloadTask(this, appContext, taskGeneration, commonApp) {

                    @Override
                    @SuppressWarnings("synthetic-access")
                    public void onFailure(final int generation,
                                          final Exception exception) {
                        // accept result only if task has not been cancelled
                        if (taskGeneration == generation) {
                            // reset task to allow a new execution
                            configTask = null;
                            onConfigFailed(exception);
                        }
                    }

                    @Override
                    @SuppressWarnings("synthetic-access")
                    public void onResult(final int generation,
                                         final Exception exception,
                                         final SessionInfo loginResultRead) {

                        // accept result only if task has not been cancelled
                        if (taskGeneration == generation) {
                            // reset task to allow a new execution
                            configTask = null;
                            onDownloadResult(exception, loginResultRead);
                        }
                    }

                };

                // The local task is built with the same generation and is given the download task.
                // Its failure callback only clears loginTask, while a result goes to onLoadResult.
                loginTask = new ConfigLocalTask(this, appContext, taskGeneration, configTask) {

                    @Override
                    @SuppressWarnings("synthetic-access")
                    public void onFailure(final int generation,
                                          final Exception exception) {
                        // accept result only if task has not been cancelled
                        if (taskGeneration == generation) {
                            // reset task to allow a new execution
                            loginTask = null;
                        }
                    }

                    @Override
                    @SuppressWarnings("synthetic-access")
                    public void onResult(final int generation,
                                         final Exception exception,
                                         final SessionInfo loginResultRead) {
                        // accept result only if task has not been cancelled
                        if (taskGeneration == generation) {
                            // reset task to allow a new execution
                            loginTask = null;
                            onLoadResult(exception, loginResultRead);
                        }
                    }
                };

                // The download is submitted first, but the two results may arrive in either order,
                // and the handlers below allow for both.
                configTask.execute(commonApp.getExecutor());
                loginTask.execute(commonApp.getExecutor());
            }
        }
    }

    /**
     * Called by the framework when the activity loses focus.
     */
    @Override
    protected final void onPause() {
        getCommonApplication().clearCurrentActivity(this);

        // Raising the generation before cancelling turns any callback already queued by the
        // cancelled tasks into a no-op.
        ++taskGeneration;
        // clear progress and error dialogs
        dismissProgressDialog();
        // Closing the error dialog does not reset errorShown, so returning to this activity still
        // starts no new round.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        // kill application set up task
        if (configTask != null) {
            configTask.cancel();
            configTask = null;
        }

        if (loginTask != null) {
            loginTask.cancel();
            loginTask = null;
        }

        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected final void onDestroy() {
        getCommonApplication().clearCurrentActivity(this);
        super.onDestroy();
    }

    /**
     * Gets the application object for this activity.
     *
     * @return the base application object.
     */
    protected final AbstractCommonApplication getCommonApplication() {
        // Casts without a check, so the application class must extend AbstractCommonApplication or
        // every lifecycle method here throws ClassCastException.
        return (AbstractCommonApplication) getApplication();
    }


    /**
     * Hides progress dialog.
     */
    private boolean dismissProgressDialog() {
        // The boolean return acts as a claim: after the spinner is shown, only the first caller
        // gets true, so only one of the download and local results goes on to navigate.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private void showProgressDialog() {
        // Replaces the field without dismissing an older dialog; onResume calls this only when no
        // round is running. The spinner sits at the bottom and can be cancelled with back but not
        // by an outside touch.
        progressDialog = new MessageProgressDialog(this, R.style.progressDialogTheme);
        progressDialog.getWindow().setGravity(Gravity.BOTTOM);
        progressDialog.setHideBackground(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.splashProgressMessage));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private String getServiceFailureMessage() {
        return getString(R.string.serviceFailureMessage);
    }

    /**
     * Acts only once the download has ended, that is, when configTask is null. A download error
     * waits until the local task has also ended, then opens login with no prefilled values and the
     * network message from getPendingErrorMessage. Without a download error, a recorded local
     * error opens login with every extra null. For example, an UnknownHostException with the local
     * task already done opens login showing the service-failure text.
     */
    private void handleLoadError() {
        if (configTask == null) {
            if (configException != null) {

                if (loginTask == null) {
                    String pendingErrorMessage = getPendingErrorMessage();

                    startLoginActivity(null, null, null, pendingErrorMessage);
                }
            } else {
                if (loginException != null) {
                    startLoginActivity(null, null, null, null);
                }
            }
        }
    }

    /**
     * Records the error and passes it to handleLoadError, which waits while the local task is
     * still running. The local task's result later reaches handleLoadError or the login screen
     * with that error pending.
     */
    private void onConfigFailed(final Exception exception) {

        if (loginTask != null) {
            loginTask.notifyDownloadFinished();
        }

        configException = exception;
        handleLoadError();
    }

    private void onDownloadResult(final Exception exception,
                                  final SessionInfo loginResultRead) {

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "loginResult=" + loginResultRead + " occurredException=" + exception);
        }

        // The local task is told that the download has ended on the success path as well as the
        // failure path.
        if (loginTask != null) {
            loginTask.notifyDownloadFinished();
        }

        if (exception == null) {
            // Goes ahead only if no local result has already claimed the spinner. The
            // still-running local task is then cancelled, since its result is no longer needed.
            if (dismissProgressDialog()) {
                if (loginTask != null) {
                    loginTask.cancel();
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "process the login result from the downloading task: loginStatus="
                                             + loginResultRead.getLoginStatus());
                }

                navigateAfterLogin(exception, loginResultRead);
            }
        } else {
            // A download that reports an exception through onResult is handled like
            // onConfigFailed: the error is recorded and handleLoadError waits if the local task is
            // still running.
            configException = exception;
            handleLoadError();
        }
    }

    private void onLoadResult(final Exception exception,
                              final SessionInfo loginResultRead) {

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "loginResult=" + loginResultRead + " occurredException=" + exception);
        }

        // A null result is ignored unless an exception came with it.
        if ((loginResultRead != null) || (exception != null)) {
            if (exception == null) {

                boolean needToStartLogin = false;

                // With the download ended, whether finished or failed, the local result may claim
                // the spinner directly. While the download is still running, the local result
                // claims only if the download has not yet made its configuration ready, and then
                // cancels it. If the configuration is ready, the local result is dropped and
                // onDownloadResult decides.
                if (configTask == null) {
                    needToStartLogin = dismissProgressDialog();
                } else {
                    if (!configTask.isConfigReady() && dismissProgressDialog()) {

                        configTask.cancel();
                        needToStartLogin = true;
                    }
                }

                if (needToStartLogin) {

                    // A local result without a session sends the user to log in with the stored
                    // username, password and token, plus the service-failure text when the
                    // download failed with a network error.
                    if (loginResultRead.getSession() == null) {

                        String pendingErrorMessage = getPendingErrorMessage();

                        startLoginActivity(loginResultRead.getUsername(), loginResultRead.getPassword(), loginResultRead.getToken(), pendingErrorMessage);

                    } else {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.log(Level.FINEST, "process the login result from the loading task: loginStatus="
                                                     + loginResultRead.getLoginStatus());
                        }

                        // configException may be null or a download error recorded earlier in this
                        // round.
                        navigateAfterLogin(configException, loginResultRead);
                    }
                }
            } else {
                loginException = exception;
                handleLoadError();
            }
        }
    }

    private void navigateAfterLogin(final Exception exception,
                                    final SessionInfo loginResultRead) {

        // An invalid license ends the flow with a dialog: no screen is queued, and errorShown
        // blocks further rounds.
        if (LoginStatus.INVALID_LICENSE == loginResultRead.getLoginStatus()) {
            showErrorDialog(exception,
                            getString(R.string.invalidLicenseMessage));
        } else {
            final AbstractCommonApplication commonApp = getCommonApplication();

            Bundle extras = getIntent().getExtras();

            // The launch extras are kept in AppNavigator.savedState only when the activity was
            // opened with a fromNotif extra and AppNavigator.lastIndex is positive.
            if (extras != null && extras.getString("fromNotif") != null && AppNavigator.lastIndex > 0) {
                AppNavigator.savedState = extras;
            }

            Intent intent = new Intent();

            if (LoginStatus.SUCCESSFULL == loginResultRead.getLoginStatus()) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "the user has been successfully logged in.");
                }
                // sets some application settings from the login result read
                // before activity launch task creation
                commonApp.applyLaunchConfig(loginResultRead);

                intent.setClass(this, EditableTabActivity.class);
                // CLEAR_TOP closes any activities above an existing tab activity in the task
                // instead of stacking another one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "login the user.");
                }

                // Any status other than success opens the application's login activity with the
                // same four extras that startLoginActivity sets, so the login screen reads both
                // paths alike.
                intent.setClass(this, commonApp.getLoginActivityClass());

                intent.putExtra("USERNAME", loginResultRead.getUsername());
                intent.putExtra("GROUP", loginResultRead.getPassword());
                intent.putExtra("USER_COUNTRY_CODE", loginResultRead.getToken());


                // Stays null for statuses not listed below, so the login screen then receives a
                // null ExceptionMessage.
                String errorMessage = null;

                if (LoginStatus.INCORRECT_CREDENTIALS == loginResultRead.getLoginStatus()) {
                    errorMessage = "Incorect credentials.";
                } else if (LoginStatus.FAILED_TO_START_SERVICE == loginResultRead.getLoginStatus()) {
                    errorMessage = getServiceFailureMessage();
                } else if (LoginStatus.DENIED_TO_USE_APPLICATION == loginResultRead.getLoginStatus()) {
                    // The format argument joins username and password with a slash; for example,
                    // ann and x1 give ann/x1.
                    errorMessage = getString(R.string.deniedToUseApplicationMessage,
                                             loginResultRead.getUsername() + "/" + loginResultRead.getPassword());
                }

                intent.putExtra("ExceptionMessage", errorMessage);
            }

            // The intent is not started here; it is wrapped in an ActivityLauncher and left to the
            // application as its pending action.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // set launching activity as pending
            commonApp.setPendingAction(new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the same login intent as the non-success branch of navigateAfterLogin, but from
     * explicit values; each null argument is stored as a null extra.
     */
    private void startLoginActivity(final String username,
                                    final String group,
                                    final String userCountry,
                                    final String pendingErrorMessage) {
        final AbstractCommonApplication commonApp = getCommonApplication();

        Intent intent = new Intent(this, commonApp.getLoginActivityClass());
        intent.putExtra("USERNAME", username);
        intent.putExtra("GROUP", group);
        intent.putExtra("USER_COUNTRY_CODE", userCountry);
        intent.putExtra("ExceptionMessage", pendingErrorMessage);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // set launching activity as pending
        commonApp.setPendingAction(new ActivityLauncher(this, intent));
    }

    /**
     * Returns the service-failure text only for a network-type download error. Any other error, or
     * none, gives null; for example, an SSLException yields the message and a plain IOException
     * does not.
     */
    private String getPendingErrorMessage() {
        String result = null;

        if ((configException != null) && isNetworkException(configException)) {
            result = getServiceFailureMessage();
        }

        return result;
    }

    private void showErrorDialog(final Exception exception,
                                 final String defaultMessage) {

        // The spinner is closed first so that only the error dialog stays on screen.
        dismissProgressDialog();

        errorShown = true;

        errorDialog = new CustomDialog(this);
        errorDialog.setTitle(getString(R.string.errorDialogTitle));
        errorDialog.setMessage(defaultMessage);
        // The neutral button has no listener of its own.
        errorDialog.setButtonFromResource(AlertDialog.BUTTON_NEUTRAL, R.string.errorDialogButton, null);
        errorDialog.show();
    }

    /**
     * Loads the configuration for the SplashScreenActivity.
     */
    protected abstract void loadConfiguration();

    /**
     * Checks whether the passed exception is caused by a network problem. The method returns true if the passed
     * exception is an UnknownHostException, a SocketException or an SSLException; otherwise the method returns false.
     *
     * @param exception the exception occurred during the connection.
     * @return true if the exception is caused by a network problem; false otherwise.
     */
    public static boolean isNetworkException(final Exception exception) {

        // instanceof also matches subclasses, so java.net.ConnectException, which extends
        // SocketException, counts as a network error; a null argument gives false.
        return ((exception instanceof UnknownHostException) ||
                (exception instanceof SocketException) || (exception instanceof SSLException));
    }
}
