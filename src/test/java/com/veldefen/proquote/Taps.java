package com.veldefen.proquote;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.ui.views.connection.ConnectionStatusView;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.lang.reflect.Method;


import static org.robolectric.Shadows.shadowOf;

/**
 * The user's taps on the home tabs, rows, preferences and dialog lists, and the one part of the
 * device that Robolectric leaves out for them: handing a result to the tab child that asked for it.
 */
final class Taps {

    private Taps() {}

    /** Taps the home tab with this tag and returns its screen. */
    static Activity tab(EditableTabActivity home, String tag) throws Exception {
        home.getTabHost().setCurrentTabByTag(tag);
        Host.follow(home, null, 1000);
        return home.getLocalActivityManager().getActivity(tag);
    }

    /** Taps the text (its nearest clickable ancestor). */
    static void text(View root, String text) {
        View found = find(root, text);
        if (found == null) {
            throw new AssertionError("no '" + text + "' on the screen");
        }
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /** The first view in the tree that shows this text. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view in the tree of this type. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the preference with this key. */
    static void preference(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.getPreferenceScreen().onItemClick(screen.getListView(), null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the first row of a list whose text starts with the label. */
    static void row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(label)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps a row of the list in the dialog. */
    static void row(Dialog dialog, String label) {
        row(list(dialog.getWindow().getDecorView()), label);
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Hands the result of a finished screen to the tab child that started it for a result, as the
     * system does through the ActivityGroup (Robolectric drops the child's id).
     */
    static void result(ActivityGroup home, String childId, int requestCode, Activity finished) throws Exception {
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class,
                int.class, Intent.class, ComponentCaller.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(home, childId, requestCode, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent(), null, "sendResult");
        Host.follow(home, null, 500);
    }

    /** The message of the screen's connection status bar. */
    static String status(Activity screen) {
        return ((TextView) statusBar(screen.getWindow().getDecorView()).getChildAt(0)).getText().toString();
    }

    private static ConnectionStatusView statusBar(View view) {
        if (view instanceof ConnectionStatusView) {
            return (ConnectionStatusView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ConnectionStatusView found = statusBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
