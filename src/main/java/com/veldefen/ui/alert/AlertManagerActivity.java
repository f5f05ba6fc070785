/*
 * Shows three alert lists (active, triggered and deleted), each an AlertListView kept in a map by
 * alert type and shown as one page of a ViewPager. A spinner, the page indicators and the
 * action-bar menu are kept in step with the current page. A fling from left to right on the first
 * page closes the screen, and the FILTER_ALERT action narrows all three lists to one quote symbol.
 * Resume and pause post subscribe and startSet tasks for the active list's items, register and
 * unregister a menu-rebuilding data observer, and re-request or reset chart series on background
 * threads.
 */
package com.veldefen.ui.alert;

import static com.veldefen.bridge.Alert.AlertType.ACTIVE;
import static com.veldefen.bridge.Alert.AlertType.DELETED;
import static com.veldefen.bridge.Alert.AlertType.TRIGGERED;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.veldefen.bridge.Alert;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unnamed.AlertListView;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.UserAlert;
import unnamed.ChartRequest;
import unnamed.ColorStyle;
import unnamed.CustomDialog;
import unnamed.DateRangeInfo;
import unnamed.HistoricalSeriesCache;
import unnamed.InstanceHolder;
import unnamed.PopupMenuItem;
import unnamed.QuoteSymbol;
import unnamed.QuoteView;
import unnamed.R;
import unnamed.UserAccount;

public class AlertManagerActivity extends BaseActivity {

    /**
     * Swipe thresholds in pixels, scaled by screen density. With density 2.0 on a normal screen,
     * the minimum horizontal distance is 200 px and the maximum vertical drift is 500 px.
     */
    private static final int swipeMinDistance = (int) (BaseApplication.density * (BaseApplication.largeScreen ? 300.0F : 100.0F));
    private static final int swipeMaxOffset = (int) (BaseApplication.density * 250.0F);
    private Handler handler;
    private Runnable subscribeTask;
    private Runnable unsubscribeTask;
    private DataSetObserver dataObserver;
    public static int savedActiveIndex = -1;
    public static int savedTriggeredIndex = -1;
    public static int savedDeletedIndex = -1;
    public ViewPager pager;
    private Spinner typeSpinner;
    /**
     * Index of the page on screen, updated in onPageSelected. It is compared with the spinner
     * position so that a selection matching the current page does not move the pager again.
     */
    private int currentPage;
    private QuoteSymbol filterItem;
    /**
     * Holds one list per alert type. addPanel keys each list by its own type, so a second list of
     * the same type would replace the first.
     */
    private Map<Alert.AlertType, AlertListView> panels;
    private List<View> tabIndicators;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.alert_manager_activity);
        AppNavigator.alertManagerActivity = this;

        // An invisible activity returns here without finishing, which leaves pager null. onResume
        // and onPause test pager to detect this state.
        if (!isActivityVisible()) {
            return;
        }
        initHandler();
        initTasks();

        // Rebuilds the menu whenever the active list's data changes, so the delete-all entry
        // appears or disappears as active alerts are added or removed. It is registered in
        // onResume and unregistered in onPause.
        dataObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                actionBarController.setItems(buildActions());
            }
        };
        BaseApplication app = getAppInstance();

        ColorStyle style = app.getColorStyle();
        /* init main layout */
        findViewById(R.id.alert_manager_root).setBackgroundColor(style.startColor());

        /* init alert panels */
        UserAccount account = app.getConnectionChecker().getConnectionSettings();
        panels = new Hashtable<Alert.AlertType, AlertListView>();
        addPanel(new AlertListView(this, account.getPrimaryAlerts(), ACTIVE));
        addPanel(new AlertListView(this, account.getSecondaryAlerts(), TRIGGERED));
        addPanel(new AlertListView(this, account.getTertiaryAlerts(), DELETED));

        tabIndicators = new ArrayList<View>();
        tabIndicators.add(findViewById(R.id.page_indicator_active));
        tabIndicators.add(findViewById(R.id.page_indicator_triggered));
        tabIndicators.add(findViewById(R.id.page_indicator_deleted));
        findViewById(R.id.page_indicator_bar).setBackgroundColor(style.startColor());

        typeSpinner = (Spinner) findViewById(R.id.alert_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.alert_types,
            android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Spinner positions map one to one onto page indices. The guard stops the pager
                // from being moved again when onPageSelected sets the spinner itself.
                if (currentPage != position) {
                    pager.setCurrentItem(position, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        pager = (ViewPager) findViewById(R.id.alert_pager);
        pager.setAdapter(new AlertPagerAdapter(panels.size()));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Clears the indicator of the page being left, using the old currentPage before it
                // is overwritten, then marks the new page. The menu rebuild is posted so that it
                // runs after this callback has returned.
                tabIndicators.get(currentPage).setBackgroundResource(
                    android.R.drawable.presence_invisible);
                tabIndicators.get(position).setBackgroundResource(android.R.drawable.presence_online);
                currentPage = position;
                typeSpinner.setSelection(currentPage);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        actionBarController.setItems(buildActions());
                    }
                });
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The same detector receives events from both the pager and the active list, so a fling
        // over either reaches SwipeGestureListener. An event counts as consumed only when the
        // detector returns true.
        final GestureDetector gestureDetector = new GestureDetector(this, new SwipeGestureListener());
        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });
        this.getActivePanel().groupList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });

        // Uses orientation code 0 for landscape and 1 for every other orientation, the same
        // mapping onConfigurationChanged uses.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setOrientation(0);
        } else {
            setOrientation(1);
        }

        String action = getIntent().getAction();
        if (action != null && action.equals("com.veldefen.alert.FILTER_ALERT")) {
            // An unknown itemId gives a null symbol and closes the screen. Otherwise the filter's
            // title is the symbol key; the filter is stored in AppNavigator.pendingAlert, which
            // onDestroy clears, and applied to all three lists.
            filterItem = resolveFilter(getIntent().getExtras());
            if (filterItem == null) {
                finish();
                return;
            }
            DateRangeInfo filter = new DateRangeInfo();
            filter.title = filterItem.getSymbolKey();
            AppNavigator.pendingAlert = filter;
            applyFilter(filter);
        }
        
        // Runs after the filter, so the first menu reflects the lists as set up above.
        this.initTitle();
    }

    public QuoteSymbol getFilterItem() {
        return filterItem;
    }

    public Map<Alert.AlertType, AlertListView> getPanels() {
        return panels;
    }

    private void setOrientation(int orientation) {
        getActivePanel().setOrientation(orientation);
        getTriggeredPanel().setOrientation(orientation);
        getDeletedPanel().setOrientation(orientation);
    }

    /**
     * Starts the same search on each list's adapter, so all three pages are narrowed by the same
     * filter.
     */
    private void applyFilter(DateRangeInfo filter) {
        getActivePanel().getAdapter().startSearch(filter);
        getTriggeredPanel().getAdapter().startSearch(filter);
        getDeletedPanel().getAdapter().startSearch(filter);
    }

    private AlertListView getActivePanel() {
        return panels.get(ACTIVE);
    }

    private AlertListView getTriggeredPanel() {
        return panels.get(TRIGGERED);
    }

    private AlertListView getDeletedPanel() {
        return panels.get(DELETED);
    }

    private void addPanel(AlertListView list) {
        panels.put(list.getAlertType(), list);
    }

    private void initTitle() {
        setHeaderWithItems(getString(R.string.alert_manager_title), buildActions());
    }

    /**
     * Builds the action-bar menu for the current page. The page index is compared with the enum
     * ordinals, so the pager order ACTIVE, TRIGGERED, DELETED must follow the enum's declaration
     * order; an index that matches none leaves ACTIVE. The active page gets a delete-all entry
     * first, and only when active alerts exist; each page then gets two entries that jump to the
     * other pages.
     */
    private ArrayList<PopupMenuItem> buildActions() {
        ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

        Alert.AlertType type = ACTIVE;
        if (pager.getCurrentItem() == type.ordinal()) {
            type = ACTIVE;
        } else if (pager.getCurrentItem() == TRIGGERED.ordinal()) {
            type = TRIGGERED;
        } else if (pager.getCurrentItem() == DELETED.ordinal()) {
            type = DELETED;
        }
        UserAccount account = getAppInstance().getConnectionChecker().getConnectionSettings();
        if (type == ACTIVE) {
            if (!account.getPrimaryAlerts().isEmpty()) {
                PopupMenuItem item = new PopupMenuItem(BaseApplication.appContext.getString(R.string.delete_all_alerts),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CustomDialog dialog = new CustomDialog(AlertManagerActivity.this);
                            dialog.setMessage(BaseApplication.appContext.getString(R.string.delete_all_alerts_confirm));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.appContext.getText(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UserAccount account = getAppInstance().getConnectionChecker().getConnectionSettings();
                                        // Walks the active alerts from the last index down, so
                                        // remove(i) never shifts an element still to be visited.
                                        // Each id is stored at its own index: with three alerts
                                        // the slots fill as 2, 1, 0, and the array ends up in list
                                        // order. Each alert is copied into the deleted list and
                                        // its count is decremented before removal, and all ids
                                        // then go out in a single request.
                                        int[] alertIds = new int[account.getPrimaryAlerts().size()];
                                        for (int i = account.getPrimaryAlerts().size() - 1; i >= 0; i--) {
                                            UserAlert itm = account.getPrimaryAlerts().get(i);
                                            alertIds[i] = itm.getAlertId();
                                            account.getTertiaryAlerts().add(Alert.toDeletedAlert(itm, (byte) 1));
                                            account.decrementCountFor(itm);
                                            account.getPrimaryAlerts().remove(i);
                                        }
                                        Alert.requestDeleteAlerts(alertIds, (byte) 1, true);
                                        // Refreshes both affected lists. The workspace quote list,
                                        // if a workspace exists, is told its data changed.
                                        panels.get(ACTIVE).adapter.refresh();
                                        panels.get(DELETED).adapter.refresh();
                                        if (AppNavigator.getWorkspace() != null) {
                                            AppNavigator.getWorkspace().getListView().getQuoteAdapter().notifyDataSetChanged();
                                        }
                                    }
                                });
                            // The neutral button has no listener, so cancelling leaves every list
                            // as it was.
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, BaseApplication.appContext.getText(R.string.cancel), null);
                            dialog.show();
                        }
                    });
                item.setIndent(R.drawable.ic_delete);
                items.add(item);
            }
        }
        switch (type) {
            case ACTIVE:
                items.add(new PopupMenuItem(BaseApplication.appContext.getString(R.string.show_triggered),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(TRIGGERED.ordinal(), true);
                        }
                    }));
                items.add(new PopupMenuItem(BaseApplication.appContext.getString(R.string.show_deleted),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(DELETED.ordinal(), true);
                        }
                    }));
                break;
            case TRIGGERED:
                items.add(new PopupMenuItem(BaseApplication.appContext.getString(R.string.show_active),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(ACTIVE.ordinal(), true);
                        }
                    }));
                items.add(new PopupMenuItem(BaseApplication.appContext.getString(R.string.show_deleted),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(DELETED.ordinal(), true);
                        }
                    }));
                break;
            case DELETED:
                items.add(new PopupMenuItem(BaseApplication.appContext.getString(R.string.show_active),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(ACTIVE.ordinal(), true);
                        }
                    }));
                items.add(new PopupMenuItem(BaseApplication.appContext.getString(R.string.show_triggered),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            pager.setCurrentItem(TRIGGERED.ordinal(), true);
                        }
                    }));
                break;
            default:
                break;
        }
        return items;
    }

    @Override
    public void onResume() {
        super.onResume();
        // pager is null only when onCreate returned early, and then no subscription, refresh or
        // observer work happens.
        if (pager == null) {
            return;
        }
        // Posted to the pager's queue, so the subscription for the active list's items runs on the
        // UI thread after onResume returns.
        pager.post(subscribeTask);
        getActivePanel().refresh();
        getTriggeredPanel().refresh();
        getDeletedPanel().refresh();
        // Paired with the unregister in onPause, so each resume adds exactly one registration.
        getActivePanel().adapter.registerDataSetObserver(dataObserver);
        actionBarController.setItems(buildActions());

        // Re-requests chart series for unmonitored history requests off the UI thread. Each
        // request symbol is split on "|" into symbol and exchange, and the new request id receives
        // the request's subscribers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HistoricalSeriesCache rqm = InstanceHolder.getInstance();
                List<ChartRequest> reqs = AppContext.getInstance().getDataSource().getHistory();
                for (ChartRequest req : reqs) {
                    if (!req.monitored) {
                        String[] tmp = req.symbol.split("\\|");
                        String sym = tmp[0];
                        String exc = tmp[1];
                        req.series = rqm.requestSeries(sym, exc, req.timescale, null);
                        rqm.addListeners(req.series.reqId, req.subscribers);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        if (pager == null) {
            super.onPause();
            return;
        }
        getActivePanel().adapter.unregisterDataSetObserver(dataObserver);

        // Resets the alert cache from the request history on a separate thread, then posts
        // unsubscribeTask to the pager.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Alert.resetAlertCache(AppContext.getInstance().getDataSource().getHistory());
            }
        }).start();

        pager.post(unsubscribeTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clears the filter stored in onCreate, the request history and the static reference to
        // this activity.
        AppNavigator.pendingAlert = null;
        getAppInstance().getConnectionChecker().getConnectionSettings().getHistory().clear();
        AppNavigator.alertManagerActivity = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivePanel().setOrientation(0);
            getTriggeredPanel().setOrientation(0);
            getDeletedPanel().setOrientation(0);
        } else {
            getActivePanel().setOrientation(1);
            getTriggeredPanel().setOrientation(1);
            getDeletedPanel().setOrientation(1);
        }
    }

    /**
     * Shows dialog id 1, with the message stored under the extra_dialog_message key.
     */
    public void showMessage(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("com.veldefen.extra_dialog_message", msg);
        showDialog(1, bundle);
    }

    private void initHandler() {
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Message 0 carries a QuoteView, which is deselected in the active list only,
                // since that list's items are the ones subscribed.
                switch (msg.what) {
                    case 0: {
                        QuoteView item = (QuoteView) msg.obj;
                        AlertListView panel = panels.get(ACTIVE);
                        panel.deselect(item);
                        break;
                    }
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    private void initTasks() {
        subscribeTask = new Runnable() {

            @Override
            public void run() {
                // Both tasks read the active list's items when they run, so they use whatever the
                // list holds at the time the post executes.
                AlertListView panel = panels.get(ACTIVE);
                getAppInstance().getConnectionChecker().getServiceWrapper().subscribe(handler, null, panel.getItems());
            }
        };
        unsubscribeTask = new Runnable() {

            @Override
            public void run() {
                AlertListView panel = panels.get(ACTIVE);
                getAppInstance().getConnectionChecker().getServiceWrapper().startSet(handler, panel.getItems());
            }
        };
    }

    private QuoteSymbol resolveFilter(Bundle extras) {
        // A missing itemId reads as 0. A lookup that finds no item yields null.
        int itemId = extras.getInt("itemId");
        QuoteView i = getAppInstance().getConnectionChecker().getServiceWrapper().get(itemId);
        return i == null ? null : i.getQuote();
    }

    /**
     * Serves the three panels' content views as pages in the order ACTIVE, TRIGGERED, DELETED.
     * Each page's key object is its view.
     */
    class AlertPagerAdapter extends PagerAdapter {

        Vector<View> pages = new Vector<View>();
        final String[] titles = {"Active", "Triggered", "Deleted"};

        public AlertPagerAdapter(int pageNum) {
            pages.clear();
            pages.add(panels.get(ACTIVE).getContentView());
            pages.add(panels.get(TRIGGERED).getContentView());
            pages.add(panels.get(DELETED).getContentView());
            // setSize truncates the vector or pads it with nulls to pageNum. It is called with
            // panels.size(), which is 3 when the three types are distinct, so the list is
            // unchanged.
            pages.setSize(pageNum);
            pages.trimToSize();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so comparing the view with
            // the key identifies the page.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            // Inserted at index 0 of the container and filling it in both directions.
            container.addView(view, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns the page's index, or -1 for a view not in the list.
            return pages.indexOf(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The press event saved by onShowPress, used in onFling when the detector supplies no
         * start event.
         */
        private MotionEvent lastEvent;

        @Override
        public void onShowPress(MotionEvent e) {
            lastEvent = e;
            super.onShowPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
            // A fling is judged only when its vertical drift stays within swipeMaxOffset and its
            // horizontal speed exceeds 200. A right-to-left fling returns false, so the pager
            // keeps handling it; a left-to-right fling on page 0 finishes the activity and
            // consumes the event. With density 2.0 on a normal screen, a 250 px rightward fling at
            // 800 px/s on the active page closes the screen. Any throwable ends in false.
            if (e1 == null) {
                e1 = lastEvent;
            }
            try {
                if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffset) {
                    return false;
                }
                if ((e1.getX() - e2.getX()) > swipeMinDistance && Math.abs(velocityX) > 200) {
                    return false;
                } else {
                    // a left-to-right swipe on the first page closes the screen
                    if ((e2.getX() - e1.getX()) > swipeMinDistance && Math.abs(velocityX) > 200
                            && pager.getCurrentItem() == 0) {
                        finish();
                        return true;
                    }
                }
            } catch (Throwable t) {
            }
            return false;
        }
    }
}
