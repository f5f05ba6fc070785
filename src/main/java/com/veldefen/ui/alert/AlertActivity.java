/*
 * Shows an editor for a single quote alert. onCreate resolves the quote item from the intent's
 * "itemId" extra and picks the alert to edit: a new trailing-condition alert built from trendline
 * extras, an existing alert found by "alertId", or none. The result goes to an AlertEditor, and a
 * main-looper Handler passes live item updates to it. When the editor is not editing an existing
 * alert, resume and pause post tasks that hand a one-item list to the service wrapper; otherwise
 * they re-request chart series and reset the alert cache.
 */
package com.veldefen.ui.alert;

import static com.veldefen.bridge.Alert.AlertType.ACTIVE;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldefen.bridge.Alert;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.AlertRecord;
import unnamed.UserAlert;
import unnamed.ChartRequest;
import unnamed.HistoricalSeriesCache;
import unnamed.Instrument;
import unnamed.InstanceHolder;
import unnamed.PopupMenuItem;
import unnamed.QuoteSymbol;
import unnamed.QuoteView;
import unnamed.TrailingCondition;
import unnamed.AlertEditor;
import unnamed.R;

public class AlertActivity extends BaseActivity {

    /**
     * The editor is built at the end of onCreate. It stays null when onCreate finishes early,
     * which is why finish() checks it before use.
     */
    public AlertEditor alertPanel;
    /**
     * The quote item being edited. onCreate finishes the activity when it cannot be found.
     */
    private QuoteView item;
    private Handler handler;
    private Runnable resumeTask;
    private Runnable pauseTask;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppNavigator.alertActivity = this;
        setContentView(R.layout.alert_activity);

        // These early exits run after setContentView but before the handler, the tasks and the
        // editor exist.
        if (!isActivityVisible()) {
            finish();
            return;
        }
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        if (!BaseApplication.isAlertStateClear()) {
            showMessageDialog(1, R.string.alert_notice_title, R.string.alert_notice_message);
        }

        item = loadItem();
        if (item == null) {
            finish();
            return;
        }
        initHandler();
        initTasks();

        QuoteSymbol symbol = item.getQuote();
        // Passed on to the editor. In the trendline branch it also decides between building a new
        // condition and looking up an existing alert by id.
        boolean editExisting = getIntent().getBooleanExtra("com.veldefen.extra_edit_alert", false);
        UserAlert alert = null;

        /* set on launching from trendline */
        if (getIntent().getBooleanExtra("com.veldefen.is_trendline", false)) {
            double t2 = getIntent().getDoubleExtra("com.veldefen.t2", -1);
            double y2 = getIntent().getDoubleExtra("com.veldefen.y2", -1);
            double slope = getIntent().getDoubleExtra("com.veldefen.slope", -1);
            int dir = getIntent().getIntExtra("com.veldefen.scale", -1);
            String label = getIntent().getStringExtra("com.veldefen.location");
            if (!editExisting) {
                Instrument instr = new Instrument(symbol.getSymbol(), symbol.getExchange());
                instr.setId(6);
                instr.setDisplayName(symbol.getName());
                TrailingCondition condition = new TrailingCondition(instr);
                // t2 is divided by 1000 before use, so an extra of 1500000 gives 1500.0. A missing
                // numeric extra falls back to -1.
                condition.setValues(t2 / 1000f, y2, slope);
                condition.setDirection(dir);
                if (label != null) {
                    condition.setLabel(label);
                }
                AlertRecord record = new AlertRecord();
                record.setCondition(condition);
                alert = new UserAlert(record);
                alert.enabled = true;

            } else {
                int alertId = getIntent().getIntExtra("alertId", -1);
                if (alertId == -1) {
                    Log.w("Alert", "no alert id to edit");
                    finish();
                    return;
                }
                alert = findAlert(alertId);
                if (alert == null) {
                    Log.w("Alert", "Alert not found to edit");
                    finish();
                    return;
                }
            }
        } else {
            // Outside the trendline path an absent id (-1) is not an error, and the editor
            // receives a null alert. A present id that matches no alert finishes the activity.
            int alertId = getIntent().getIntExtra("alertId", -1);
            if (alertId != -1) {
                alert = findAlert(alertId);
                if (alert == null) {
                    Log.w("Alert", "Alert not found to edit");
                    finish();
                    return;
                }
            }
        }
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.alert_root);
        alertPanel = new AlertEditor(this, layout, item, alert, ACTIVE, editExisting, true);
        findViewById(R.id.alert_root).setBackgroundColor(AppNavigator.getQuoteCache().startColor());

        AppNavigator.alertActivity = this;

        setupAds();
    }

    @Override
    public void goUp(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The editor's editingExisting flag picks between re-requesting chart series here and
        // posting the subscription task.
        if (alertPanel.editingExisting) {
            HistoricalSeriesCache rqm = InstanceHolder.getInstance();
            List<ChartRequest> requests = AppContext.getInstance().getDataSource().getHistory();
            for (ChartRequest req : requests) {
                if (!req.monitored) {
                    // Each request symbol is expected as "symbol|exchange" and is split on the
                    // pipe. Only unmonitored requests get a new series, and the request's
                    // subscribers are then attached to the new request id.
                    String[] tmp = req.symbol.split("\\|");
                    String sym = tmp[0];
                    String exc = tmp[1];
                    req.series = rqm.requestSeries(sym, exc, req.timescale, null);
                    rqm.addListeners(req.series.reqId, req.subscribers);
                }
            }
        } else {
            // Posting runs the subscription on the main looper after onResume returns, with
            // handler as the target for updates.
            handler.post(resumeTask);
        }
    }

    @Override
    public void onPause() {
        if (alertPanel.editingExisting) {
            // Editing mode skips the startSet task and instead resets the alert cache from the
            // same request history that onResume re-requested.
            Alert.resetAlertCache(AppContext.getInstance().getDataSource().getHistory());
        } else {
            handler.post(pauseTask);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppContext.getInstance().getDataSource().getHistory().clear();
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (alertPanel != null) {
            // Runs before super.finish, so the editor records its values whenever the screen
            // closes, including through goUp.
            alertPanel.saveOriginalValues();
        }
        super.finish();
    }

    public QuoteSymbol getAlertData() {
        return item == null ? null : item.getQuote();
    }

    /**
     * Builds a new one-element list on each call, so every subscribe or startSet call receives its
     * own list.
     */
    private List<QuoteView> getItemList() {
        List<QuoteView> a = new ArrayList<QuoteView>(1);
        a.add(item);
        return a;
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Message 0 carries a QuoteView update. The editor refreshes only when the
                // update's type id equals that of the item on screen, so updates for other items
                // are ignored.
                switch (msg.what) {
                    case 0: {
                        QuoteView itm = (QuoteView) msg.obj;
                        if (itm.getQuote().getTypeId() == item.getQuote().getTypeId()) {
                            alertPanel.refreshValues(false);
                        }
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    private void initTasks() {
        resumeTask = new Runnable() {

            @Override
            public void run() {
                getAppInstance().getConnectionChecker().getServiceWrapper().subscribe(handler, null, getItemList());
            }
        };
        pauseTask = new Runnable() {

            @Override
            public void run() {
                getAppInstance().getConnectionChecker().getServiceWrapper().startSet(handler, getItemList());
            }
        };
    }

    private void setupAds() {
        setupActionBar(emptyItems(), 14, item.getQuote().getName());
    }

    private List<PopupMenuItem> emptyItems() {
        return new ArrayList<PopupMenuItem>(0);
    }

    private UserAlert findAlert(int alertId) {
        // The primary alerts are copied before the loop, so the scan runs over a snapshot. The
        // first alert with a matching id is returned, and null means none matched.
        List<UserAlert> alerts = new ArrayList<UserAlert>(AppContext.getInstance().getDataSource().getPrimaryAlerts());
        for (UserAlert a : alerts) {
            if (a.getAlertId() == alertId) {
                return a;
            }
        }
        return null;
    }

    private QuoteView loadItem() {
        // Bundle.getInt yields 0 when "itemId" is absent, so the lookup then uses id 0. A null
        // result makes onCreate finish.
        int itemId = getIntent().getExtras().getInt("itemId");
        return getAppInstance().getConnectionChecker().getServiceWrapper().get(itemId);
    }
}
