package com.veldefen.proquote;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.robolectric.shadows.ShadowDialog;


/** The user's sign-out and the dialog buttons. */
final class SessionScreens {

    private SessionScreens() {}

    /** Signs out from the Settings tab and returns the login screen it leads to. */
    static Activity signOut(EditableTabActivity home) throws Exception {
        Taps.preference((PreferenceActivity) Taps.tab(home, "Settings"), "PrefsSignOut");
        button("Confirm");
        return Host.follow(home, ProquoteLoginActivity.class, 10000);
    }

    /** The dialog on the screen: the last one shown, if it still shows. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the dialog on the screen, or "" with none. */
    static String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : Host.text(dialog.getWindow().getDecorView());
    }

    /** Taps the button with this label in the dialog on the screen. */
    static void button(String label) {
        if (dialog() == null || !button(dialog().getWindow().getDecorView(), label)) {
            throw new AssertionError("no button " + label + " in the dialog: " + dialogText());
        }
    }

    private static boolean button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (button(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the app until a dialog holding the text shows, and returns its text. */
    static String awaitDialog(Activity activity, String text, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!dialogText().contains(text) && System.currentTimeMillis() < end) {
            Host.follow(activity, null, 200);
        }
        return dialogText();
    }
}
