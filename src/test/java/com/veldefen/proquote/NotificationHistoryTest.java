/*
 * Checks the notification history, which is opened from the News tab's unread badge. The test
 * first registers the device and saves a price alert on VOD.L through the editor. It then moves
 * the server price and expects the list to show both the triggered alert and news rows. A news row
 * must open its story, and the Filter menu's Price alerts choice must leave one row.
 */
package com.veldefen.proquote;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.proquote.R;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.notifications.AlertsListActivity;
import com.veldefen.ui.notifications.AlertsListView;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;


/**
 * J38: the notification history opened from the news list's unread badge lists the day's news and
 * the price alerts triggered for this device, and filters them by kind.
 */
public class NotificationHistoryTest extends AppTest {


    @Test
    public void listsTheNewsAndTheAlertsTriggeredForThisDevice() throws Exception {
        EditableTabActivity home = home();
        // The device is registered first so that the editor can offer it as a contact.
        AlertScreens.registerThisDevice(home);
        // the editor offers this device as the alert's contact
        Activity editor = AlertScreens.openFromPopup(home, 1, "New alert");
        ((EditText) editor.findViewById(R.id.condition_item_base_price)).setText("60.4");
        String screen = Host.text(editor.getWindow().getDecorView());
        assertTrue(screen, screen.contains("robolectric robolectric"));
        AlertScreens.click(editor.getWindow().getDecorView(), "Save");
        Host.follow(home, null, 1500);
        // The price is set to 60.2, away from the 60.4 entered; after the wait the history is
        // expected to show that alert as triggered.
        server.setPrice("VOD.L", 60.2);
        Host.follow(home, null, 4000);

        Activity news = AlertScreens.openTab(home, "News");
        news.findViewById(R.id.unreadIcon).performClick();
        Activity history = Host.follow(home, AlertsListActivity.class, 5000);
        Host.follow(history, null, 2000);
        screen = Host.text(history.findViewById(R.id.list));
        assertTrue(screen, screen.contains("Vodafone alert triggered"));
        int rows = ((AlertsListActivity) history).alertsListView.getAdapter().getCount();
        // More than one row means news rows appear alongside the single price alert.
        assertTrue(screen, rows > 1);

        // a news row names its source and opens its story
        assertTrue(screen, screen.contains("Market Wire ") && !screen.contains("null"));
        AlertsListView list = ((AlertsListActivity) history).alertsListView;
        int row = 0;
        // Looks for the first row whose map id is 16, and uses it as the news row.
        while (list.adapter.getAlert(row).getMapId() != 16) {
            row++;
        }
        list.performItemClick(null, row, 0);
        Activity story = Host.follow(history, NewsStoryActivity.class, 5000);
        String page = Shadows.shadowOf((WebView) story.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // The story page must include that row's message.
        assertTrue(page, page.contains(list.adapter.getAlert(row).getMessage()));

        ViewGroup actions = (ViewGroup) history.findViewById(R.id.action_items);
        // The last action item opens the overflow menu.
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        PopupWindow menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AlertScreens.click(menu.getContentView(), "Filter");
        Host.follow(history, null, 300);
        View choice = Taps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Price alerts");
        // The row's child index is used as its position, which matches the adapter position while
        // the dialog's list shows from its first row.
        ListView choices = (ListView) choice.getParent();
        choices.performItemClick(choice, choices.indexOfChild(choice), 0);
        Host.follow(history, null, 500);
        // After filtering to price alerts, only the one alert from this test remains.
        assertTrue(Host.text(history.findViewById(R.id.list)), ((AlertsListActivity) history).alertsListView.getAdapter().getCount() == 1);
    }
}
