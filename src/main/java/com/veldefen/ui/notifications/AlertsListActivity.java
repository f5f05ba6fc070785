/*
 * Lists the user's alerts in an AlertsListView, with a filter dialog and a mark-all-read action in
 * the action bar. A filter choice stores a number in AppNavigator.pageIndex: 9, 16 or 44, the same
 * ids AlertsListView switches on, or 0 for all. The adapter is then refreshed; it also refreshes
 * on creation and on every resume. If a background AlertsLoadTask is running at creation, it is
 * pointed at this list and the empty text shows a loading message.
 */
package com.veldefen.ui.notifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.datastorage.notifications.Alert;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.views.editableTabs.EditableTabActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertsAdapter;
import unnamed.AlertsLoadTask;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.ColoredArrayAdapter;
import unnamed.CustomDialog;
import unnamed.PopupMenuItem;
import unnamed.PushPreferences;
import unnamed.R;
import unnamed.StringUtils;

public class AlertsListActivity
    extends BaseActivity {

    public AlertsListView alertsListView;
    /**
     * Index of the last chosen dialog row. It starts at 0 (all) and marks the checked row the next
     * time the dialog opens.
     */
    private int selectedFilter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the price scale reads -1, control passes to the default activity and no views are
        // set up.
        if (AppContext.getInstance().getPriceScale() == -1) {
            startActivity(new Intent().setClass(this, getAppInstance().getDefaultActivityClass()));
            finish();
            return;
        }

        setContentView(R.layout.alertsList);

        RelativeLayout customRange = (RelativeLayout)findViewById(R.id.alertsRoot);
        customRange.setBackgroundColor(AppNavigator.getQuoteCache().startColor());

        int itemLayout = R.layout.listItem;

        alertsListView = (AlertsListView) findViewById(R.id.list);

        alertsListView.emptyView = findViewById(R.id.emptyText);
        alertsListView.setCacheColorHint(AppNavigator.getQuoteCache().startColor());
        alertsListView.setFastScrollEnabled(true);
        alertsListView.setAdapter(new AlertsAdapter(getBaseContext(), itemLayout, alertsListView));
        alertsListView.emptyView = findViewById(R.id.emptyText);
        // Fills the list right after the adapter and empty view are attached.
        alertsListView.adapter.refresh();

        // Only a task in the RUNNING state is adopted; a pending or finished task leaves the
        // default empty text in place.
        if (AppNavigator.loadTask != null && AppNavigator.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            ((TextView)alertsListView.emptyView).setText(R.string.loadingAlerts);
            ((AlertsLoadTask)AppNavigator.loadTask).alertsList = alertsListView;
        }

        initActionBar();
    }

    @Override
    public void goUp(View view) {

        Intent homeIntent = new Intent();
        // If an EditableTabActivity is already in the task, the activities above it, this one
        // included, are closed rather than a new copy being stacked.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.setClass(this, EditableTabActivity.class);
        startActivity(homeIntent);
    }

    /**
     * Action bar / Menu
     * */

    private void initActionBar() {
        setupActionBar(buildMenuItems(), 14, getString(R.string.alertsTitle));
    }

    private List<PopupMenuItem> buildMenuItems() {
        List<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

        items.add(new PopupMenuItem(BaseApplication.resources.getString(R.string.filter), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialog userChoiceDialog = new CustomDialog(AlertsListActivity.this);
                userChoiceDialog.setCheckedItem(selectedFilter);

                userChoiceDialog.setTitle(R.string.filter);

                // The fourth, trade entry exists only when snapshot 5 is present, so row 3 can be
                // chosen only then.
                CharSequence[] items = (AppContext.getInstance().getSnapshot(5) != null) ?
                        new CharSequence[] {
                                BaseApplication.resources.getString(R.string.filterAll),
                                BaseApplication.resources.getString(R.string.filterPriceAlerts),
                                BaseApplication.resources.getString(R.string.filterNewsAlerts),
                                BaseApplication.resources.getString(R.string.filterTradeAlerts)
                        } :
                        new CharSequence[] {
                                BaseApplication.resources.getString(R.string.filterAll),
                                BaseApplication.resources.getString(R.string.filterPriceAlerts),
                                BaseApplication.resources.getString(R.string.filterNewsAlerts)
                        };

                userChoiceDialog.setAdapter(new ColoredArrayAdapter(AlertsListActivity.this, android.R.layout.simple_list_item_single_choice, items), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The row is kept so that the dialog reopens with the same item checked.
                        selectedFilter = i;
                        dialogInterface.dismiss();

                        // Maps dialog rows to ids: for example, row 2 sets pageIndex to 16, the id
                        // AlertsListView handles by passing source, headline and timestamp. Any
                        // other row, including 0, resets it to 0.
                        if (i == 1) {
                            AppNavigator.pageIndex = 9;
                            alertsListView.adapter.refresh();
                        } else if (i == 2) {
                            AppNavigator.pageIndex = 16;
                            alertsListView.adapter.refresh();
                        } else if (i == 3) {
                            AppNavigator.pageIndex = 44;
                            alertsListView.adapter.refresh();
                        } else {
                            AppNavigator.pageIndex = 0;
                            alertsListView.adapter.refresh();
                        }
                    }
                });

                userChoiceDialog.show();
            }
        }));

        items.add(new PopupMenuItem(BaseApplication.resources.getString(R.string.markAllRead), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Copies the list so that the background thread serialises this snapshot rather
                // than the list held by AppContext; a null list ends the action.
                final List<Alert> alerts = AppContext.getInstance().getAlerts() == null ? null : new ArrayList<Alert>(AppContext.getInstance().getAlerts());
                if ( alerts == null ) return;
                AppContext.getInstance().getDataSource().setState(0);
                // Each alert is marked read in memory first, and then the adapter redraws.
                for ( Alert alert : alerts ) alert.markedReadByUser = true;
                alertsListView.adapter.notifyDataSetChanged();
                // Storing runs on a separate thread, off the UI thread. It saves the Base64 form
                // of the copied list, keyed by the data source's email value.
                new Thread(new Runnable() {
                    public void run() { PushPreferences.storeLastSeenDate(AppNavigator.appContext, AppContext.getInstance().getDataSource().getEmailValue(), StringUtils.serializeToBase64(alerts)); }
                }).start();
            }
        }));

        return items;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes each time the screen returns, after super.onResume.
        alertsListView.adapter.refresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so that the exit animation applies to the closing
        // transition.
        overridePendingTransition(0, R.anim.exit);
    }
}
