package com.veldefen.proquote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.proquote.R;

import org.robolectric.Robolectric;

/**
 * What the device does for the app under Robolectric: runs the main looper while the app's
 * background threads talk to the server, starts each activity the app asks for, and reads the
 * screen back as text.
 */
public final class Host {

    private Host() {}

    /**
     * Runs the main looper, starting each activity that the current one starts, until the current
     * activity is of the given class (with null, for the whole timeout).
     * Returns the activity it ends on.
     */
    public static Activity follow(Activity activity, Class<? extends Activity> until, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end && (until == null || !until.isInstance(activity))) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            } else {
                Thread.sleep(50);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the credentials into the login screen and presses Log in, as a user would. */
    public static void logIn(Activity login, String userName, String group, String password) {
        ((EditText) login.findViewById(R.id.username_edit)).setText(userName);
        ((EditText) login.findViewById(R.id.group_edit)).setText(group);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** The visible texts of a view tree, one per line, indented by depth. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        text(view, "", out);
        return out.toString();
    }

    private static void text(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text(((ViewGroup) view).getChildAt(i), indent + " ", out);
            }
        }
    }
}
