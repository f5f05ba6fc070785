package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.veldefen.api.share.facebook.DialogError;
import com.veldefen.api.share.facebook.FacebookError;

/**
 * Stands in for the Facebook sign-in session that FacebookActivity authorizes and posts through.
 * No sign-in happens: the authorization calls report to the listener that sign-in is not
 * available, so the session stays invalid unless a caller sets a token itself.
 */
public class FacebookSession extends AccessToken {

    /**
     * The outcome of an authorization dialog.
     */
    public interface DialogListener {
        public void onComplete(Bundle values);
        public void onFacebookError(FacebookError e);
        public void onError(DialogError e);
        public void onCancel();
    }

    private final String appId;

    public FacebookSession(String appId) {
        this.appId = appId;
    }

    /**
     * Takes the expiry as the service sends it, in seconds from now; "0" means it does not expire.
     */
    public void setExpiresIn(String expiresIn) {
        if (expiresIn != null) {
            long seconds = Long.parseLong(expiresIn);
            setExpiresIn(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
        }
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        listener.onError(new DialogError("Sign-in is not available for app " + appId, 0, null));
    }

    public void authorizeWithDialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onError(new DialogError("Sign-in is not available for app " + appId, 0, null));
    }
}
