package com.veldefen.proquote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.proquote.R;

import java.lang.reflect.Field;

import unnamed.MenuItem2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user's taps on the app's own widgets: menu entries, dialog buttons, list rows. */
final class Taps {

    private Taps() {}

    /** Taps the view in the tree that shows this text (or its clickable parent). */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in\n" + Host.text(root));
        }
        while (!view.hasOnClickListeners() && view != root && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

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

    /** Taps the action bar's entry with this label, as a button or in the overflow menu. */
    static void menu(Activity activity, String label) throws Exception {
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.action_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            View.OnClickListener listener = shadowOf(items.getChildAt(i)).getOnClickListener();
            for (Field field : listener.getClass().getDeclaredFields()) {
                if (field.getType() == MenuItem2.class) {
                    field.setAccessible(true);
                    if (label.equals(((MenuItem2) field.get(listener)).getName())) {
                        items.getChildAt(i).performClick();
                        return;
                    }
                }
            }
        }
        items.getChildAt(items.getChildCount() - 1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(popup.getContentView(), label);
    }

    /**
     * What the device does when the screen in front finishes: the one below it comes back to the
     * front (pause, then resume, as Robolectric starts each screen without pausing the last).
     */
    static void backTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog in front. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button with this text in the dialog in front. */
    static void answer(String button) {
        tap(dialog().getWindow().getDecorView(), button);
    }

    /** Taps the row of the list whose item prints as (or whose row shows) this text. */
    static void row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }
}
