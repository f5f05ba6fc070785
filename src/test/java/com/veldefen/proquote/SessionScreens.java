package com.veldefen.proquote;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import com.veldefen.proquote.login.ProquoteLoginActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.robolectric.shadows.ShadowDialog;


/** The user's taps on the home tabs, the preference rows and the dialog buttons. */
final class SessionScreens {

    private SessionScreens() {}

    /** Taps the home tab with this tag and returns its screen. */
    static Activity tab(EditableTabActivity home, String tag) throws Exception {
        home.getTabHost().setCurrentTabByTag(tag);
        Host.follow(home, null, 300);
        return home.getLocalActivityManager().getActivity(tag);
    }

    /** Taps the row of the preference with this key. */
    static void preference(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.getPreferenceScreen().onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Signs out from the Settings tab and returns the login screen it leads to. */
    static Activity signOut(EditableTabActivity home) throws Exception {
        preference((PreferenceActivity) tab(home, "Settings"), "PrefsSignOut");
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
