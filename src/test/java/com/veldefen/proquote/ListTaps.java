package com.veldefen.proquote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.test.platform.app.InstrumentationRegistry;

import com.proquote.R;
import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.PopupMenuItem;
import unnamed.QuoteItemView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The user's taps on the app's own widgets: menu entries, dialog buttons, list rows. */
final class ListTaps {

    private ListTaps() {}

    /** Taps the view in the tree that shows this text (or its clickable parent). */
    static void tap(View root, String text) {
        View view = Taps.find(root, text);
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

    /** Taps the action bar's entry with this label, as a button or in the overflow menu. */
    static void menu(Activity activity, String label) throws Exception {
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.action_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (label.equals(itemName(items.getChildAt(i)))) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        items.getChildAt(items.getChildCount() - 1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(popup.getContentView(), label);
    }

    /** The labels of the action bar's entries: its buttons, then its overflow menu. */
    static List<String> menu(Activity activity) throws Exception {
        List<String> labels = new ArrayList<>();
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.action_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            labels.add(itemName(items.getChildAt(i)));
        }
        items.getChildAt(items.getChildCount() - 1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        labels.addAll(texts(popup.getContentView()));
        popup.dismiss();
        return labels;
    }

    private static String itemName(View button) throws Exception {
        View.OnClickListener listener = shadowOf(button).getOnClickListener();
        for (Field field : listener.getClass().getDeclaredFields()) {
            if (field.getType() == PopupMenuItem.class) {
                field.setAccessible(true);
                return ((PopupMenuItem) field.get(listener)).getName();
            }
        }
        return null;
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

    /**
     * What the device does when a screen started for a result finishes: the result goes back to
     * the activity that asked for it.
     */
    static void result(Activity starter, Intent started, Activity finished) {
        shadowOf(starter).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Drags the row at this position of one tree onto the tree linked with it. */
    static void drag(TreeViewList from, int position, TreeViewList to) {
        View row = from.getChildAt(position - from.getFirstVisiblePosition());
        from.getOnItemLongClickListener().onItemLongClick(from, row, position, from.getItemIdAtPosition(position));
        int[] onScreen = new int[2];
        to.getLocationOnScreen(onScreen);
        long now = SystemClock.uptimeMillis();
        from.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, onScreen[0] + 10, onScreen[1] + 10, 0));
        from.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, onScreen[0] + 10, onScreen[1] + 10, 0));
    }

    /** The pull-down swipe on a list in a SwipeRefreshLayout. */
    static void swipe(View list) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    /** Taps the spinner, then the choice with this label in the popup it opens. */
    static void choose(View spinner, String label) {
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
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
            if (Taps.find(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    /**
     * Taps one of the buttons of the list row that shows this text: "doneButton" (a header's
     * Edit/Done), "editIconView" (rename) or "actionIconView" (delete when editing, else copy).
     */
    static void button(ListView list, String text, String button) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Taps.find(row, text) != null) {
                View found = Taps.find(row, QuoteItemView.class);
                Field field = QuoteItemView.class.getDeclaredField(button);
                field.setAccessible(true);
                ((View) field.get(found)).performClick();
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    /** The texts of a screen, trimmed, one per entry, in screen order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (String line : Host.text(root).split("\n")) {
            texts.add(line.trim());
        }
        return texts;
    }
}
