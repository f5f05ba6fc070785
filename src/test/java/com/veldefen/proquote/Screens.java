package com.veldefen.proquote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.proquote.R;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The user's taps on the screens the fundamentals and market tests go through. */
final class Screens {

    private Screens() {}

    /** Taps the home tab of that name and returns the activity it shows. */
    static Activity tab(EditableTabActivity home, String name) throws Exception {
        for (int i = 0; i < home.getTabWidget().getTabCount(); i++) {
            if (Host.text(home.getTabWidget().getTabView(i)).trim().equals(name)) {
                home.getTabWidget().getTabView(i).performClick();
            }
        }
        Host.follow(home, null, 500);
        return home.getLocalActivityManager().getCurrentActivity();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static void until(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the screen shows the text; returns the screen. */
    static String await(Activity activity, String text, long timeoutMillis) throws Exception {
        until(() -> Host.text(activity.getWindow().getDecorView()).contains(text), timeoutMillis);
        return Host.text(activity.getWindow().getDecorView());
    }

    /**
     * Taps a quote row of the screen's quote table once it shows its quote (the time of the last
     * trade under the name), as a user would.
     */
    static void tapQuote(Activity activity, String name) throws Exception {
        ListView rows = quotes(activity);
        until(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                String row = Host.text(rows.getChildAt(i)).trim();
                if (row.startsWith(name) && row.contains(":")) {
                    return true;
                }
            }
            return false;
        }, 5000);
        tapRow(activity, rows, name);
    }

    /** Taps the row of a list (the first shown list when null) whose text starts with the given text. */
    static void tapRow(Activity activity, ListView list, String text) {
        list = list != null ? list : find(activity.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.text(row).trim().startsWith(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + Host.text(list));
    }

    /** The quote rows of the screen's quote table. */
    static ListView quotes(Activity activity) {
        return (ListView) activity.findViewById(R.id.quotesList);
    }

    /** Swipes the full quote's pager to the page of that title. */
    static void page(Activity fullQuote, String title) {
        ViewPager pager = (ViewPager) fullQuote.findViewById(R.id.quote_pager);
        for (int p = 0; p < pager.getAdapter().getCount(); p++) {
            if (title.equals(String.valueOf(pager.getAdapter().getPageTitle(p)))) {
                pager.setCurrentItem(p);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** Taps the shown text (a button's label). */
    static void tap(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no " + text + " in\n" + Host.text(root));
        }
        view.performClick();
    }

    /** Opens the action bar's overflow menu and taps its item of that text. */
    static void menu(Activity activity, String item) {
        ViewGroup items = (ViewGroup) find(activity.getWindow().getDecorView(), null);
        items.getChildAt(items.getChildCount() - 1).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = findText(popup.getContentView(), item);
        while (view.getId() != R.id.click_section) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown view of that type (null: the action bar's items). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        boolean match = type == null ? view.getClass().getName().endsWith("$ActionItemsView") : type.isInstance(view);
        if (match && view.isShown()) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
