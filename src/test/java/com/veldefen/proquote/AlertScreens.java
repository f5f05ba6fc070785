package com.veldefen.proquote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.android.c2dm.C2DMJobIntentService;
import com.proquote.R;
import com.veldefen.bridge.Alert;
import com.veldefen.ui.alert.AlertActivity;
import com.veldefen.ui.alert.AlertManagerActivity;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import unnamed.AlertListView;
import unnamed.QuoteView;

/** What a user does on the alert screens, for the alert tests. */
final class AlertScreens {

    private AlertScreens() {}

    /**
     * Answers the app's push registration as the device's push service would, and runs the work
     * the app's receiver queues, as the device would.
     */
    static void registerThisDevice(EditableTabActivity home) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.google.android.c2dm.intent.REGISTER", Shadows.shadowOf(app).getNextStartedService().getAction());
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "token-1");
        app.sendBroadcast(answer);
        Robolectric.buildService(C2DMJobIntentService.class).create().get().onHandleWork(answer);
        Host.follow(home, null, 2000);
    }

    /** Makes a "Last <" alert for a row of the home list, mailed to the user, and saves it. */
    static void saveAlert(EditableTabActivity home, int row, String level) throws Exception {
        Activity editor = openFromPopup(home, row, "New alert");
        assertTrue(editor instanceof AlertActivity);
        // the editor saves once its instrument's first quote has come in
        QuoteView item = ((AlertActivity) editor).getAppInstance().getConnectionChecker().getServiceWrapper()
                .get(editor.getIntent().getExtras().getInt("itemId"));
        long end = System.currentTimeMillis() + 10000;
        while (item.getNameSource() == null && System.currentTimeMillis() < end) {
            Host.follow(editor, null, 200);
        }
        ((EditText) editor.findViewById(R.id.condition_item_base_price)).setText(level);
        click(editor.getWindow().getDecorView(), "Add contact");
        ((EditText) editor.findViewById(R.id.contact_edit_text)).setText("trader@example.com");
        click(editor.getWindow().getDecorView(), "Save");
        assertTrue(editor.isFinishing());
        Host.follow(home, null, 1500);
    }

    /** Long-presses a row of the current tab's quote list and picks an item of its popup. */
    static Activity openFromPopup(EditableTabActivity home, int row, String item) throws Exception {
        ListView list = (ListView) home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.quotesList);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), item);
        return Host.follow(home, item.equals("New alert") ? AlertActivity.class : AlertManagerActivity.class, 10000);
    }

    /** Taps a tab of the home screen and returns its activity. */
    static Activity openTab(EditableTabActivity home, String tab) throws Exception {
        click(home.findViewById(R.id.tabWidgetList), tab);
        Host.follow(home, null, 1500);
        return home.getLocalActivityManager().getCurrentActivity();
    }

    static AlertListView panel(Activity manager, Alert.AlertType type) {
        return ((AlertManagerActivity) manager).getPanels().get(type);
    }

    /** Taps the view that shows the text, or the nearest clickable view holding it. */
    static void click(View root, String text) {
        View view = Taps.find(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
