/*
 * Logout task that always ends with the same session-terminated dialog. Both the failure callback
 * and the post-execute callback dismiss the progress indicator and show the same message.
 * Dismissing the dialog leads to startLoginScreen through onDismissed, which subclasses may
 * override.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public class SessionTerminatedDialog extends LogoutTask {

    @Override
    public void onFailed(Exception error, Object result) {
        onReconnect(error, (Void) result);
    }

    @Override
    public void onPostExecute(Exception error, Object result) {
        handleLogoutResult(error, (Void) result);
    }

    public SessionTerminatedDialog(Activity activity, AppContext appContext, UserAccount session) {
        super(activity, appContext, session);
    }

    @Override
    protected final void handleLogoutResult(Exception error, Void result) {
        showSessionTerminatedDialog();
    }

    protected final void onReconnect(Exception error, Void result) {
        showSessionTerminatedDialog();
    }

    protected void onDismissed() {
        startLoginScreen();
    }

    private void showSessionTerminatedDialog() {
        super.dismissProgress();
        Activity activity = getActivity();
        CustomDialog dialog = new CustomDialog(activity);
        // Back presses and outside touches cannot close it, so the user closes it with the OK
        // button. That button has a null click listener; the dismiss listener below does the
        // follow-up.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(activity.getString(R.string.dialog_title));
        dialog.setMessage("This session has been terminated because of a reconnection!");
        dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.ok, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                onDismissed();
            }
        });
        dialog.show();
    }
}
