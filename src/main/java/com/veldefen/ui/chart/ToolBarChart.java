/*
 * Builds and runs the toolbar strip that sits over a chart. bindChart looks up the child views,
 * tints their icons, narrows the interval list to the profile's grid, then creates the click
 * listeners and attaches them. Each listener reads or changes the shared chartState (a MainChart)
 * and then asks chartController to repaint through notifyDrawThread. Changes to studies, volume,
 * chart type or annotations are made while holding the lock on chartController.drawThread.holder.
 * Several panels share one area and are swapped by visibility: the main toolbar, the study panel,
 * the crosshair sub panel, and the line panel with its alert panel. chartState must be set before
 * bindChart, which reads it, and only the interval and chart-type menus check chartState and
 * chartController for null.
 */
package com.veldefen.ui.chart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.bridge.Alert;
import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.chart.line.LinesActivity;
import com.veldefen.ui.chart.study.StudyActivity;
import com.veldefen.ui.fullquote.FullQuoteActivity;
import com.veldefen.ui.news.NewsStoryActivity;
import com.veldefen.ui.views.CheckableImageView;
import com.veldefen.ui.views.RoundedRectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.achartengine.finchart.SerializableChartBundle;
import org.achartengine.model.Line;
import org.achartengine.model.LineFibonacci;
import org.achartengine.model.LineHorizontal;
import org.achartengine.study.AbstractStudy;
import org.achartengine.study.RecentStudyBundle;

import unnamed.UserAlert;
import unnamed.AlertConverter;
import unnamed.AlertListView;
import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.ChartFragment;
import unnamed.ChartSettings;
import unnamed.ChartTypes;
import unnamed.ChartView;
import unnamed.ColorPickerDialog;
import unnamed.ContentPopup;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.FibonacciSettingsView;
import unnamed.GridPopup;
import unnamed.HeikinAshiChart;
import unnamed.InstanceHolder;
import unnamed.LineChartTool;
import unnamed.MainChart;
import unnamed.PopupMenuItem;
import unnamed.R;
import unnamed.QuoteListSaver;

/**
 * The chart and controller fields are public so code outside the class can assign them;
 * switchInterval also reassigns chartState itself when it reloads the chart.
 */
public class ToolBarChart extends RelativeLayout {

    /**
     * Read once, when the view is constructed. applyIconTint instead reads resolveColorA fresh on
     * each call, so icons tinted through it follow the cache's current value, while drawables
     * built from tintColor keep the value from construction time.
     */
    private int tintColor = AppNavigator.getQuoteCache().resolveColorA();
    private int accentColor = AppNavigator.getQuoteCache().defaultAccent();
    /**
     * Replaced by switchInterval with a newly created MainChart. Listeners read this field when
     * they fire, so they act on the current chart rather than the one present when they were
     * created.
     */
    public MainChart chartState;
    /**
     * Its drawThread.holder object is the lock held while chartState is changed, and
     * notifyDrawThread is called after each change to request a repaint.
     */
    public ChartView chartController;
    public ChartFragment chartHost;

    /**
     * These panels share the toolbar area. The toggle methods swap them in and out and test
     * INVISIBLE as their hidden state, so setting one of them to GONE makes the toggles treat it
     * as shown.
     */
    public RelativeLayout toolbarPanel;
    private RelativeLayout studyPanel;
    private TextView studyLabel;
    private ImageView studyButton;
    private ImageView clearStudiesButton;
    private RelativeLayout subPanel;
    private RelativeLayout linePanel;
    private RelativeLayout alertPanel;

    private View mainPanelView;
    private TextView intervalText;
    private ImageView chartTypeButton;
    private ImageView crosshairTypeButton;
    public ImageView crosshairButton;
    private TextView titleLabel;
    private ImageView addLineButton;
    private ImageView lineTypeButton;
    private ImageView fiboButton;
    private RoundedRectView colorSwatch;
    private ImageView alertToggleButton;
    private ImageView deleteButton;
    private ImageView lockButton;
    private TextView lineLabel;
    private ImageView studyMenuButton;

    /**
     * intervalValues, intervalNames and intervalTitles are parallel: the same index gives a value,
     * its menu name and its toolbar title. bindChart may replace all three with shorter filtered
     * copies, and the interval menu's Arrays.binarySearch needs intervalValues in ascending order.
     */
    public int[] intervalValues;
    public String[] intervalNames;
    public String[] intervalTitles;
    /**
     * timePeriodNames and timePeriodValues are parallel. Their index is also the case number that
     * computeTimePeriodStart switches on and the timeframe index stored on chartState.
     */
    public int[] timePeriodValues;
    public String[] timePeriodNames;
    /**
     * Maps an interval value to its menu name. It is filled by refreshIntervalLabels and is not
     * cleared here, so entries are only added or overwritten.
     */
    public SparseArray<String> intervalNameMap = new SparseArray<String>();
    private ImageView moreButton;
    private ImageView logScaleButton;
    public ImageView clearAlertsButton;
    private View divider;
    /**
     * bindChart sets both animations to 150 ms. Their listeners, attached in bindClickListeners,
     * swap panel visibility at the start and end of each slide.
     */
    private Animation hideSubPanelAnimation;
    private Animation showSubPanelAnimation;

    /**
     * Holds the grid popup opened most recently. Each menu listener overwrites it, and nested
     * items dismiss it before replacing it with a second-level popup.
     */
    private GridPopup popupMenu;
    /**
     * Only one content popup is kept: studyButtonListener and fiboListener dismiss any previous
     * one before creating a new one.
     */
    private ContentPopup contentPopup;

    /**
     * Most-recent-first list of interval values shown at the top of the interval menu. It is
     * seeded with the quote's interval in bindChart, topped up to four entries when the menu
     * opens, and trimmed to five entries in switchInterval.
     */
    private List<Integer> recentIntervals;


    public ToolBarChart(Context context) {
        super(context);
    }
    public ToolBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ToolBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Searches the host fragment's view rather than this layout, so chartHost must be set and its
     * view created. bindChart uses it for the search button, which is looked up outside the
     * toolbar.
     */
    private View findChartView(int id){
        return chartHost.getView().findViewById(id);
    }

    /**
     * Passes the icon to AlertListView.applyIconStyle with the cache's current resolveColorA value
     * and the accent color captured at construction.
     */
    private void applyIconTint(ImageView imageView, int iconRes) {
        AlertListView.applyIconStyle(imageView, iconRes, AppNavigator.getQuoteCache().resolveColorA(), this.accentColor);
    }


    /**
     * Must run after the layout is inflated and after chartState is set, because
     * updateLogScaleIcon and updateChartTypeIcon near the end read chartState. Steps run in order:
     * find views, style them, load and filter the interval arrays, set labels and icons, create
     * and then bind listeners, and seed recentIntervals from the quote.
     */
    public void bindChart(ChartFragment chartHost, boolean start) {
        this.chartHost = chartHost;
        toolbarPanel = (RelativeLayout) findViewById(R.id.toolbar__panel);
        studyPanel = (RelativeLayout) findViewById(R.id.study__panel);
        studyLabel = (TextView) findViewById(R.id.study_label);
        studyButton = (ImageView) findViewById(R.id.study_show_settings);
        clearStudiesButton = ((ImageView) findViewById(R.id.study_clear_all));
        subPanel = (RelativeLayout) findViewById(R.id.sub_panel);
        linePanel = (RelativeLayout) findViewById(R.id.line_panel);
        intervalText = (TextView) findViewById(R.id.chart_interval);
        chartTypeButton = (ImageView) findViewById(R.id.chart_type);
        crosshairButton = (ImageView) findViewById(R.id.crosshair);
        alertPanel = (RelativeLayout) findViewById(R.id.alert__panel);
        addLineButton = (ImageView) findViewById(R.id.add_line);
        lineTypeButton = (ImageView) findViewById(R.id.line_type);
        fiboButton = (ImageView) findViewById(R.id.add_fibo);
        colorSwatch = ((RoundedRectView) findViewById(R.id.color));
        alertToggleButton = ((ImageView) findViewById(R.id.alert_toggle));
        deleteButton = ((ImageView) findViewById(R.id.delete_line));
        lockButton = ((ImageView) findViewById(R.id.lock_line));
        lineLabel = ((TextView) findViewById(R.id.line_title));
        crosshairTypeButton = (ImageView) findViewById(R.id.study_menu);
        studyMenuButton = (ImageView) findViewById(R.id.chart_studies);
        logScaleButton = (ImageView) findViewById(R.id.chart_log_scale);
        clearAlertsButton = ((ImageView) findViewById(R.id.alert_clear));
        moreButton = (ImageView) findViewById(R.id.chart_more);
        divider = findViewById(R.id.divider);
        mainPanelView = findViewById(R.id.main_panel);
        titleLabel = (TextView) findViewById(R.id.chart_title_label);

        findViewById(R.id.study__panel_shadow).setVisibility(View.INVISIBLE);

        View mainHeader = findViewById(R.id.main__header);
        View headerBg = findViewById(R.id.content_header);
        // Header background and interval text colors come from the shared quote cache, read at
        // bind time.
        mainHeader.setBackgroundColor(AppNavigator.getQuoteCache().grid());
        headerBg.setBackgroundDrawable(DrawableUtils.createAccentGradient(false));
        intervalText.setTextColor(AppNavigator.getQuoteCache().padding());

        mainPanelView.setBackgroundDrawable(AlertListView.createColorStateDrawable(this.accentColor));

        colorSwatch.setBackgroundDrawable(AlertListView.createColorStateDrawable(this.accentColor));

        ((ImageView) this.findChartView(R.id.search_button)).setImageDrawable
            (DrawableUtils.createTintedDrawable(R.drawable.quote_search_btn, this.tintColor));

        applyIconTint(studyButton, R.drawable.ic_tune_light);
        applyIconTint(clearStudiesButton, R.drawable.ic_clear_light);
        applyIconTint(chartTypeButton, R.drawable.ic_timeline_dark);
        applyIconTint(crosshairButton, R.drawable.ic_brightness_7_dark);
        applyIconTint(addLineButton, R.drawable.ic_add_dark);
        applyIconTint(lineTypeButton, R.drawable.ic_show_chart);
        applyIconTint(fiboButton, R.drawable.ic_tune_light);
        applyIconTint(alertToggleButton, R.drawable.ic_alarm_light);
        applyIconTint(deleteButton, R.drawable.ic_clear_light);
        applyIconTint(lockButton, R.drawable.ic_lock_open_light);

        applyIconTint(crosshairTypeButton, R.drawable.ic_brightness_7_dark);
        applyIconTint(this.studyMenuButton, R.drawable.ic_extension_light);
        applyIconTint(clearAlertsButton, R.drawable.ic_alert_clear_dark);
        applyIconTint(moreButton, R.drawable.ic_more_vert_dark);

        // Checked state uses the checked icon, and any other state falls back to the plain one.
        // StateListDrawable returns the first matching entry, so WILD_CARD must be added last or
        // it would hide the checked entry. The SRC_ATOP filter paints tintColor over the
        // drawable's opaque pixels.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] { android.R.attr.state_checked }, DrawableUtils.createTintedDrawable(R.drawable.ic_log_scale_checked, this.tintColor));
        d.addState(StateSet.WILD_CARD, DrawableUtils.createTintedDrawable(R.drawable.ic_log_scale, this.tintColor));
        d.setAlpha(255);
        d.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_ATOP);
        logScaleButton.setImageDrawable(d);
        logScaleButton.setBackgroundDrawable(AlertListView.createColorStateDrawable(this.accentColor));

        showSubPanelAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_in_bottom);
        hideSubPanelAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_out_top);
        // Both slides are set to 150 ms, whatever duration their animation resources declare.
        showSubPanelAnimation.setDuration(150);
        hideSubPanelAnimation.setDuration(150);

        // Converts 3 dp to pixels by density: density 2.0 gives 6 px. The cast truncates, so
        // density 1.5 gives 4 px from 4.5.
        this.studyLabel.setCompoundDrawablePadding((int) (BaseApplication.density * 3.0F));
        this.lineLabel.setCompoundDrawablePadding((int) (BaseApplication.density * 3.0F));
        this.titleLabel.setCompoundDrawablePadding((int) (BaseApplication.density * 3.0F));

        // Each of the three labels gets a back-arrow state drawable on its left, built from
        // tintColor and accentColor.
        lineLabel.setCompoundDrawablesWithIntrinsicBounds(AlertListView.createStateDrawable(R.drawable.ic_arrow_back, this.tintColor, this
            .accentColor), null, null, null);
        studyLabel.setCompoundDrawablesWithIntrinsicBounds(AlertListView.createStateDrawable(R.drawable.ic_arrow_back, this.tintColor, this.accentColor),
            null, null, null);
        titleLabel.setCompoundDrawablesWithIntrinsicBounds(AlertListView.createStateDrawable(R.drawable.ic_arrow_back, this.tintColor, this.accentColor), null,
            null, null);

        final int panelColor = AppNavigator.getQuoteCache().padding();

        // The three interval arrays must have equal length, because the filter below indexes all
        // of them with one counter.
        intervalValues = BaseApplication.resources.getIntArray(R.array.interval_values);
        intervalNames = BaseApplication.resources.getStringArray(R.array.intervals);
        intervalTitles = BaseApplication.resources.getStringArray(R.array.interval_titles);
        timePeriodNames = BaseApplication.resources.getStringArray(R.array.time_periods);
        timePeriodValues = BaseApplication.resources.getIntArray(R.array.time_periods_val);

        // When the profile grid provides a comma-separated interval list, only intervals listed
        // there are kept. Wrapping the list in commas lets each value match as a whole token: a
        // list "1,5,60" becomes ",1,5,60,", so 60 matches ",60," while 6 does not match ",6,".
        // Kept entries stay in resource order, and if nothing matches, all three arrays become
        // empty.
        if (AppContext.getInstance().getProfile().getGrid() != null &&
            AppContext.getInstance().getProfile().getGrid().getAll() != null) {
            String intervals = "," + AppContext.getInstance().getProfile().getGrid().getAll() + ",";
            List<Integer> i_values = new ArrayList<Integer>();
            List<String> i_names = new ArrayList<String>();
            List<String> i_titles = new ArrayList<String>();

            int index = 0;
            for (int value: intervalValues) {
                if (intervals.contains("," + value + ",")) {
                    i_values.add(intervalValues[index]);
                    i_names.add(intervalNames[index]);
                    i_titles.add(intervalTitles[index]);
                }
                index++;
            }
            // Copies the kept entries into fresh arrays. The shared index lines names and titles
            // up with each value, because all three lists were appended together.
            int[] intervalValues2 = new int[i_values.size()];
            String[] intervalNames2 = new String[i_values.size()];
            String[] intervalTitles2 = new String[i_values.size()];
            index = 0;

            for (int i: i_values) {
                intervalValues2[index] = i;
                intervalNames2[index] = i_names.get(index);
                intervalTitles2[index] = i_titles.get(index);
                index++;
            }

            intervalValues = intervalValues2;
            intervalNames = intervalNames2;
            intervalTitles = intervalTitles2;
        }

        titleLabel.setTextColor(panelColor);

        this.lineLabel.setTextColor(panelColor);
        studyLabel.setTextColor(panelColor);

        if (BaseApplication.regularTypeface != null) {
            studyLabel.setTypeface(BaseApplication.regularTypeface);
            lineLabel.setTypeface(BaseApplication.regularTypeface);
            titleLabel.setTypeface(BaseApplication.regularTypeface);
        }
        // refreshIntervalLabels reads chartHost.getQuote(), so it depends on the chartHost
        // assignment at the top. The swatch starts green until updateLineIcon sets a line's color.
        refreshIntervalLabels();
        updateLogScaleIcon();
        updateChartTypeIcon();
        this.titleLabel.setText(R.string.chart__title);
        colorSwatch.setFillColor(Color.GREEN);

        // createClickListeners must run before bindClickListeners, which attaches the listener
        // fields it fills. In the other order, every view would be given null.
        createClickListeners();
        bindClickListeners();
        // The list starts with only the current interval; the interval menu fills it out when
        // first opened.
        recentIntervals = new ArrayList<Integer>();
        recentIntervals.add(chartHost.getQuote().getInterval());

        // Paints the accent color behind the interval text while pressed and clears it on release
        // or cancel. Returning false leaves the event to the view, so its click listener still
        // fires.
        this.intervalText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN: { view.setBackgroundColor(accentColor); break; }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: { view.setBackgroundColor(Color.TRANSPARENT); break; }
                }
                return false;
            }
        });

    }

    /**
     * Runs on every layout pass, but only a changed size with views already bound rechecks which
     * optional buttons fit. lineTypeButton is null until bindChart runs, which the null check
     * covers.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(changed && lineTypeButton!=null) {
            final int width = r - l;
            // Show the optional buttons only when there is room left after the fixed ones
            BaseApplication.mainHandler.post(new Runnable() {
                public void run() {
                    // Posting defers the check until after this layout pass, when button widths
                    // are known. Seven button widths are reserved and the space left decides the
                    // rest. With 100 px buttons, width 1000 leaves 300, so both buttons show;
                    // width 850 leaves 150, so only the crosshair shows; width 750 leaves 50, so
                    // both are hidden.
                    int fullItemsEstd = 7;
                    int fullItems = width - lineTypeButton.getWidth() * fullItemsEstd;
                    if (fullItems >= lineTypeButton.getWidth() * 2 ) {
                        clearAlertsButton.setVisibility(VISIBLE);
                        crosshairButton.setVisibility(VISIBLE);
                    } else if (fullItems >= lineTypeButton.getWidth() ) {
                        crosshairButton.setVisibility(VISIBLE);
                        clearAlertsButton.setVisibility(GONE);
                    } else {
                        crosshairButton.setVisibility(GONE);
                        clearAlertsButton.setVisibility(GONE);
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the value-to-name map and sets the toolbar title to the entry whose value equals
     * the quote's interval. If no entry matches, for example after filtering removed it, the
     * interval text keeps what it showed before.
     */
    public void refreshIntervalLabels() {
        int index = 0;
        for (int value: intervalValues) {
            intervalNameMap.put(value, intervalNames[index]);
            if (value == this.chartHost.getQuote().getInterval()) {
                intervalText.setText(intervalTitles[index]);
            }
            index++;
        }
    }

    /**
     * Attaches the listeners built by createClickListeners, then the two slide-animation
     * listeners.
     */
    private void bindClickListeners() {
        intervalText.setOnClickListener(intervalClickListener);
        chartTypeButton.setOnClickListener(chartTypeClickListener);

        titleLabel.setOnClickListener(titleClickListener);
        crosshairButton.setOnClickListener(crosshairListener);
        crosshairTypeButton.setOnClickListener(crosshairTypeClickListener);
        addLineButton.setOnClickListener(addLineListener);
        lineTypeButton.setOnClickListener(lineTypeListener);
        fiboButton.setOnClickListener(fiboListener);
        colorSwatch.setOnClickListener(colorListener);
        alertToggleButton.setOnClickListener(alertToggleListener);
        deleteButton.setOnClickListener(deleteListener);
        lockButton.setOnClickListener(lockListener);
        lineLabel.setOnClickListener(lineLabelListener);
        studyMenuButton.setOnClickListener(studyMenuListener);
        logScaleButton.setOnClickListener(logScaleClickListener);
        moreButton.setOnClickListener(moreClickListener);
        clearAlertsButton.setOnClickListener(clearAlertsListener);
        mainPanelView.setOnClickListener(backClickListener);
        studyLabel.setOnClickListener(panelToggleListener);
        studyButton.setOnClickListener(studyButtonListener);
        clearStudiesButton.setOnClickListener(clearStudiesListener);
        // While the hide slide runs, the toolbar and main panel are hidden; when it ends, the
        // crosshair sub panel is revealed.
        hideSubPanelAnimation.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    toolbarPanel.setVisibility(INVISIBLE);
                    mainPanelView.setVisibility(GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    subPanel.setVisibility(VISIBLE);
                    mainPanelView.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }
        );

        // The show slide hides the study panel as it starts and restores the toolbar and main
        // panel when it ends.
        showSubPanelAnimation.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    studyPanel.setVisibility(INVISIBLE);
                    mainPanelView.setVisibility(GONE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbarPanel.setVisibility(VISIBLE);
                    mainPanelView.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            }
        );
    }

    /**
     * An INVISIBLE study panel is shown in place of the toolbar. Any other visibility, including
     * GONE, counts as shown and closes the panel; closing also clears the study selection.
     */
    public void toggleStudyPanel() {
        if (studyPanel.getVisibility() == INVISIBLE) {
            studyPanel.setVisibility(VISIBLE);
            toolbarPanel.setVisibility(INVISIBLE);
            mainPanelView.setVisibility(GONE);
        } else {
            chartState.studyManager.unselectAll();
            studyPanel.setVisibility(INVISIBLE);
            toolbarPanel.setVisibility(VISIBLE);
            mainPanelView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns to the toolbar from the crosshair sub panel and leaves the study and line panels
     * untouched.
     */
    public void showMainPanel(){
        mainPanelView.setVisibility(VISIBLE);
        toolbarPanel.setVisibility(VISIBLE);
        subPanel.setVisibility(INVISIBLE);
    }

    /**
     * Uses the same INVISIBLE test as toggleStudyPanel, swapping the toolbar for the crosshair sub
     * panel and back.
     */
    private void toggleSubPanel() {
        if (subPanel.getVisibility() == INVISIBLE) {
            toolbarPanel.setVisibility(INVISIBLE);
            subPanel.setVisibility(VISIBLE);
            mainPanelView.setVisibility(GONE);

        } else {

            mainPanelView.setVisibility(VISIBLE);
            toolbarPanel.setVisibility(VISIBLE);
            subPanel.setVisibility(INVISIBLE);
        }
    }

    /**
     * Filled by createClickListeners. clearAlertsListener and crosshairListener are public so
     * other code can attach or invoke them.
     */
    private OnClickListener intervalClickListener;
    private OnClickListener chartTypeClickListener;
    private OnClickListener crosshairTypeClickListener;
    private OnClickListener studyMenuListener;
    private OnClickListener logScaleClickListener;
    private OnClickListener moreClickListener;
    private OnClickListener backClickListener;
    private OnClickListener panelToggleListener;
    private OnClickListener titleClickListener;
    private OnClickListener addLineListener;
    private OnClickListener lineTypeListener;
    private OnClickListener fiboListener;
    private OnClickListener colorListener;
    private OnClickListener alertToggleListener;
    private OnClickListener deleteListener;
    private OnClickListener lockListener;
    private OnClickListener lineLabelListener;
    private OnClickListener clearStudiesListener;
    private OnClickListener studyButtonListener;
    public OnClickListener clearAlertsListener;
    public OnClickListener crosshairListener;

    /**
     * Each listener is an anonymous class that reads chartState and chartController only when
     * clicked, so it acts on whatever chart the fields hold at that moment.
     */
    private void createClickListeners() {
        // Clears the study selection and repaints before the study panel is toggled.
        panelToggleListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                chartState.studyManager.unselectAll();
                chartController.notifyDrawThread();
                toggleStudyPanel();
            }
        };
        studyButtonListener = new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Does nothing without a selected study. The study captured here is recomputed
                // when the popup closes, while holding the draw-thread lock. The repaint is
                // requested after the lock is released.
                final AbstractStudy study = chartState.studyManager.getSelectedStudy();
                if (study == null) {
                    return;
                }
                if (contentPopup != null) {
                    contentPopup.dismiss();
                }
                contentPopup = new ContentPopup(getContext(), arg0);

                contentPopup.setContentView(
                    study.createView(
                        chartHost.getActivity(),
                        study, null, chartController
                    )
                );
                contentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        synchronized (chartController.drawThread.holder) {
                            chartState.studyManager.recomputeStudy(study);
                        }
                        chartController.notifyDrawThread();
                    }
                });
                contentPopup.show(false);
            }
        };
        // Removes every study while holding the draw lock, then toggles the study panel and
        // repaints.
        clearStudiesListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                synchronized (chartController.drawThread.holder) {
                    chartState.studyManager.removeAllStudies();
                }
                toggleStudyPanel();
                chartController.notifyDrawThread();
            }
        };
        // Tapping the chart title only cancels the crosshair on chartState.
        titleClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                chartState.cancelCrosshair();
            }
        };

        // Handles leaving the line panel. With a selected line and AppContext.isEnabled() false: a
        // line that already has an alert just closes the panel. A line without one opens the
        // add-alert prompt when the ask preference is on and canAddAlert allows it, and otherwise
        // closes the panel. Without a selection, or with isEnabled() true, the panel just closes.
        lineLabelListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                final Line line = chartState.annotations.getSelectedLine();
                if (line != null && !AppContext.getInstance().isEnabled()) {
                    if (line.hasAlert) {
                        if (!chartState.annotations.getCopiedLine().isOnSameLine(line)) {
                            boolean updateAlert = line instanceof LineFibonacci;
                        }
                        hideLinePanel(true);
                        return;
                    }
                    if (isAskAddAlertEnabled() && canAddAlert(line)) {
                        showAddAlertDialog(line);
                    } else {
                        hideLinePanel(true);
                    }
                    return;
                }
                hideLinePanel(true);
            }
        };
        colorListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The picker starts from the selected line's color, or from the cache's shadowY
                // value when nothing is selected. On a choice, the color goes to the annotations,
                // the chart repaints and the swatch shows the new color; cancel changes nothing.
                int color = chartState.annotations.getSelectedLine() != null ? chartState.annotations.getSelectedLine().color : AppNavigator.getQuoteCache()
                    .shadowY();
                new ColorPickerDialog(AppNavigator.getTopActivity(), color, new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(ColorPickerDialog picker, int color) {
                        chartState.annotations.setColor(color);
                        chartController.notifyDrawThread();
                        colorSwatch.setFillColor(color);
                    }

                    @Override
                    public void onCancel(ColorPickerDialog picker) {
                    }
                }).show();
            }
        };

        alertToggleListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Refused with a toast when AppContext.isEnabled() is true, and Fibonacci lines
                // get no alert here. A line whose alert flag is set but whose id is 0 or
                // Integer.MIN_VALUE is skipped without closing the panel. Otherwise the editor
                // opens for a line without an alert, or for one still on the copied line's
                // position, and the panel closes whether or not the editor opened.
                if(AppContext.getInstance().isEnabled()) {
                    Toast.makeText(getContext(), BaseApplication.resources.getString(R.string.alert__error_advancedp), Toast.LENGTH_LONG).show();
                    return;
                }
                final Line line = chartState.annotations.getSelectedLine();
                if (line instanceof LineFibonacci) {
                    return;
                }
                if (line != null) {
                    if (line.hasAlert && (line.id == 0 || line.id == Integer.MIN_VALUE)) {
                        return;
                    }
                    if (line.isOnSameLine(chartState.annotations.getCopiedLine()) || !line.hasAlert) {

                        addAlertForLine(line);

                    }
                    hideLinePanel(true);
                }
            }
        };
        lockListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Acts on the annotations' previous line, not the selected one. It drops that
                // line's alert flag and resets its id to 0, then repaints even when no such line
                // exists.
                final Line line = chartState.annotations.getPreviousLine();
                if (line != null) {
                    line.hasAlert = false;
                    line.id = 0;
                }
                chartController.notifyDrawThread();

            }
        };

        // A selected line with an alert asks first; otherwise the line is deleted at once, the
        // alert panel is hidden and the chart repainted. In the dialog, both the positive and
        // negative buttons remove the linked alert. The positive button keeps the line with its
        // alert flag and id cleared, the negative one deletes the line, and the neutral one does
        // nothing.
        deleteListener = new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final Line line = chartState.annotations.getSelectedLine();

                if (line != null && line.hasAlert) {

                    CustomDialog dialog = new CustomDialog(getContext());
                    dialog.setMessage(BaseApplication.resources.getString(R.string.line__alert_deleteconfirm));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.resources.getString(R.string.alert__delete), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The selection is read again when the button is pressed, because it
                            // may have changed while the dialog was open; a cleared selection
                            // makes the button a no-op.
                            Line line = chartState.annotations.getSelectedLine();
                            if (line == null) {
                                return;
                            }
                            if (line.hasAlert) {
                                // Looks the alert up in a copy of the primary list and queues the
                                // object from Alert.deleteAlert on the tertiary list. It then
                                // scans the live primary list by id, decrements the count for the
                                // first match and removes it, refreshing the workspace quote list
                                // when a workspace exists.
                                UserAlert alert = AlertConverter.findAlertById(line.id, new ArrayList<UserAlert>(AppContext.getInstance().getDataSource().getPrimaryAlerts()));
                                if (alert != null) {
                                    AppContext.getInstance().getDataSource().getTertiaryAlerts().add(Alert.deleteAlert(alert, (byte) 1, true));
                                    for (int i = 0; i < AppContext.getInstance().getDataSource().getPrimaryAlerts().size(); i++) {
                                        UserAlert al = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
                                        if (al.getAlertId() == alert.getAlertId()) {
                                            AppContext.getInstance().getDataSource().decrementCountFor(al);
                                            AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(i);
                                            if (AppNavigator.getWorkspace() != null) {
                                                AppNavigator.getWorkspace().getListView().getQuoteAdapter().notifyDataSetChanged();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            // The line stays on the chart, with hasAlert false and id 0.
                            line.hasAlert = false;
                            line.id = 0;
                            chartController.notifyDrawThread();
                            alertPanel.setVisibility(INVISIBLE);
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, BaseApplication.resources.getString(R.string.alert__delete_keep), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Line line = chartState.annotations.getSelectedLine();
                            if (line == null) {
                                return;
                            }
                            if (line.hasAlert) {
                                UserAlert alert = AlertConverter.findAlertById(line.id, new ArrayList<UserAlert>(AppContext.getInstance().getDataSource().getPrimaryAlerts()));
                                if (alert != null) {
                                    AppContext.getInstance().getDataSource().getTertiaryAlerts().add(Alert.deleteAlert(alert, (byte) 1, true));
                                    for (int i = 0; i < AppContext.getInstance().getDataSource().getPrimaryAlerts().size(); i++) {
                                        UserAlert al = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
                                        if (al.getAlertId() == alert.getAlertId()) {
                                            AppContext.getInstance().getDataSource().decrementCountFor(al);
                                            AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(i);
                                            if (AppNavigator.getWorkspace() != null) {
                                                AppNavigator.getWorkspace().getListView().getQuoteAdapter().notifyDataSetChanged();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            // Unlike the positive button, this one also removes the line itself
                            // after its alert.
                            chartState.annotations.deleteSelected();
                            alertPanel.setVisibility(INVISIBLE);
                            chartController.notifyDrawThread();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, BaseApplication.resources.getString(R.string.alert__delete_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                } else {
                    chartState.annotations.deleteSelected();
                    alertPanel.setVisibility(INVISIBLE);
                    chartController.notifyDrawThread();
                }

            }
        };

        backClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The main panel acts as a back control: NewsStoryActivity gets onBackPressed and
                // FullQuoteActivity gets goUp. In any other context the tap does nothing.
                if (getContext() instanceof NewsStoryActivity) {
                    ((NewsStoryActivity)getContext()).onBackPressed();
                } else if (getContext() instanceof FullQuoteActivity) {
                    ((FullQuoteActivity)getContext()).goUp(v);
                }
            }

        };
        intervalClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Does nothing until both chartState and chartController are set.
                if (chartState == null || chartController == null) {
                    return;
                }

                // Fill the recent list up to four entries with the first available intervals
                for (int i = 0; recentIntervals.size() < 4 && i < intervalValues.length; i++) {
                    // contains keeps the list unique, so a value already listed is skipped and the
                    // loop moves on. Example: recents [60] with intervalValues starting 1, 5, 15,
                    // 60 becomes [60, 1, 5, 15].
                    if (!recentIntervals.contains(intervalValues[i])) {
                        recentIntervals.add(intervalValues[i]);
                    }
                }

                popupMenu = new GridPopup(
                    getContext(), view
                );

                final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
                for (int i = 0; i < recentIntervals.size(); i++) {
                    final int label = recentIntervals.get(i);
                    // binarySearch finds each recent value's index in the filtered arrays; a value
                    // no longer present gives a negative result and is left out. Each item saves
                    // the current chart settings through ChartSettings before switching, and the
                    // item for the current interval is marked.
                    final int position = Arrays.binarySearch(intervalValues, label);
                    if (position < 0) continue;
                    items.add(new PopupMenuItem(
                        intervalNames[position],
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChartSettings.getInstance().saveChart(chartHost.getQuote(), chartState.toBundle());
                                switchInterval(intervalTitles[position], intervalValues[position], null, null);
                            }
                        },
                        false, chartHost.getQuote().getInterval() == intervalValues[position], 0
                    ));
                }

                // View all replaces the first popup with one listing every interval. Its
                // pref__edit item closes that popup and reopens the first-level menu by calling
                // this listener again with intervalText.
                items.add(new PopupMenuItem(
                    BaseApplication.resources.getString(R.string.select__view_all),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupMenu.dismiss();
                            popupMenu = new GridPopup(
                                getContext(), intervalText
                            );

                            final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
                            for (int i = 0; i < intervalValues.length; i++) {
                                final int index = i;
                                items.add(new PopupMenuItem(
                                    intervalNames[i],
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ChartSettings.getInstance().saveChart(chartHost.getQuote(), chartState.toBundle());
                                            switchInterval(intervalTitles[index], intervalValues[index], null, null);
                                        }
                                    },
                                    false, chartHost.getQuote().getInterval() == intervalValues[i], 0
                                ));
                            }
                            items.add(new PopupMenuItem(BaseApplication.resources.getString(R.string.pref__edit), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    popupMenu.dismiss();
                                    intervalClickListener.onClick(intervalText);
                                }
                            }));

                            popupMenu.putItems(items, 0);
                            popupMenu.showWithoutAnimation();
                        }
                    }
                ));

                // Time Period lists every period, marking the one equal to chartState's timeframe
                // index, plus a Timescales item that returns to the first-level menu.
                items.add(new PopupMenuItem(
                    "Time Period",
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupMenu.dismiss();
                            popupMenu = new GridPopup(
                                getContext(), intervalText
                            );

                            final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
                            for (int i = 0; i < timePeriodNames.length; i++) {
                                final int index = i;
                                items.add(new PopupMenuItem(
                                    timePeriodNames[i],
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ChartSettings.getInstance().saveChart(chartHost.getQuote(), chartState.toBundle());
                                            // Index 0 only stores the timeframe index on the
                                            // current chart. Any other index reloads through
                                            // switchInterval with the period's interval, a title
                                            // from labelForInterval (empty if that interval was
                                            // filtered out) and a start from
                                            // computeTimePeriodStart. Index 17 gives a start of 0,
                                            // which switchInterval treats as a timeframe without a
                                            // start time.
                                            int selectedInterval = timePeriodValues[index];
                                            String title = labelForInterval(selectedInterval);
                                            long periodStart = computeTimePeriodStart(index);
                                            Log.d(ToolBarChart.class.getName(), "onClick: " + new Date(periodStart));
                                            if (index == 0) {
                                                chartState.setTimeframeIndex(index);
                                            } else {
                                                switchInterval(title, selectedInterval, periodStart, index);
                                            }


                                        }
                                    },
                                    false, chartState.getTimeframeIndex() == i, 0
                                ));
                            }
                            items.add(new PopupMenuItem("Timescales", new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    popupMenu.dismiss();
                                    intervalClickListener.onClick(intervalText);
                                }
                            }));

                            popupMenu.putItems(items, 0);
                            popupMenu.showWithoutAnimation();
                        }
                    }
                ));

                popupMenu.putItems(items, 0);
                popupMenu.show();
            }
        };

        chartTypeClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chartState == null || chartController == null) {
                    return;
                }
                // With interval 0, no menu opens and the icon is only refreshed from the current
                // chart type. Otherwise each name in ChartTypes.chartTypeNames becomes an item
                // titled by getChartTitle, checked when it matches the first chart's type,
                // ignoring case.
                if(chartHost.getQuote().getInterval() == 0) {
                    updateChartTypeIcon();
                    return;
                }

                popupMenu = new GridPopup(
                    getContext(),
                    v
                );
                final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

                for (int i = 0; i < ChartTypes.chartTypeNames.length; i++) {

                    final String chartType = ChartTypes.chartTypeNames[i];
                    final String chartTitle = ChartTypes.getChartTitle(chartType);

                    items.add(
                        new PopupMenuItem(
                            chartTitle,
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    setChartType(chartType);
                                }
                            },
                            false,
                            chartType.equalsIgnoreCase(chartState.getChart(0).getChartType()),
                            0
                        )
                    );
                }

                popupMenu.putItems(items, 0);
                popupMenu.show(false);

            }
        };

        moreClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a FullQuoteActivity supplies items, and the cast needs buildMenuItems to
                // return an ArrayList. In other contexts the button does nothing.
                if (getContext() instanceof FullQuoteActivity) {
                    List<PopupMenuItem> items = ((FullQuoteActivity) getContext()).buildMenuItems(false);
                    GridPopup popup = new GridPopup(getContext(), v);
                    popup.putItems((ArrayList<PopupMenuItem>) items, 0);
                    popup.showWithoutAnimation();
                }
            }
        };

        logScaleClickListener = new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggles volume display on chartState and mirrors it in the button's checked
                // state, both while holding the draw lock. The cast needs the layout's view to be
                // a CheckableImageView, as updateLogScaleIcon also does.
                synchronized (chartController.drawThread.holder) {
                    if(chartState.isVolumeShown()) {
                        ((CheckableImageView) logScaleButton).setChecked(false);
                        chartState.hideVolume();
                    } else {
                        ((CheckableImageView) logScaleButton).setChecked(true);
                        chartState.showVolume();
                    }
                }

                chartController.notifyDrawThread();
            }
        };

        crosshairListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Places an enabled crosshair at the last visible index, clamped into the series:
                // with 200 points and maxVisible 250, mX becomes 199, and a maxVisible of 0 or
                // less also gives 199. mY is read from the series array for key 104 only when mX
                // lies in 0 to size-1, so an empty series leaves mX at -1 and mY unchanged.
                final int size = chartState.series.getSize();
                chartState.renderer.crosshair.isEnabled = true;
                chartState.renderer.crosshair.mX =
                    chartState.range.maxVisible;
                if ((chartState.renderer.crosshair.mX <= 0.0) ||
                    (chartState.renderer.crosshair.mX > (size - 1))) {
                    chartState.renderer.crosshair.mX = size - 1;
                }
                final double leftX = 0.0;
                if ((leftX <= chartState.renderer.crosshair.mX) &&
                    (chartState.renderer.crosshair.mX <= (size - 1))) {
                    chartState.
                    renderer.crosshair.mY =
                        chartState.series.getDataArray(104)[(int) chartState.renderer.crosshair.mX];
                }
                // Flags a redraw on lastState, swaps the toolbar for the crosshair sub panel, then
                // wakes the draw thread.
                chartState.lastState.redrawRequested = true;

                toggleSubPanel();

                chartController.notifyDrawThread();
            }
        };

        crosshairTypeClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offers five crosshair types. Each sets renderer.crosshair.type to its constant
                // and repaints, and the item whose constant equals the current type is checked.
                popupMenu = new GridPopup(
                    getContext(),
                    v
                );
                final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
                items.add(
                    new PopupMenuItem(
                        BaseApplication.resources.getString(R.string.crosshair_off),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chartState.renderer.crosshair.type = 0;
                                chartController.notifyDrawThread();
                            }
                        },
                        false,
                        chartState.renderer.crosshair.type == 0,
                        0
                    )
                );

                items.add(
                    new PopupMenuItem(
                        BaseApplication.resources.getString(R.string.crosshair_all),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chartState.renderer.crosshair.type = 102;
                                chartController.notifyDrawThread();
                            }
                        },
                        false,
                        chartState.renderer.crosshair.type == 102, 0));

                items.add(
                    new PopupMenuItem(
                        BaseApplication.resources.getString(R.string.crosshair_magnetic),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chartState.renderer.crosshair.type = 103;
                                chartController.notifyDrawThread();
                            }

                        },
                        false,
                        chartState.renderer.crosshair.type == 103, 0
                    )
                );
                items.add(
                    new PopupMenuItem(
                        BaseApplication.resources.getString(R.string.crosshair_drop),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chartState.renderer.crosshair.type = 101;
                                chartController.notifyDrawThread();
                            }
                        },
                        false,
                        chartState.renderer.crosshair.type == 101, 0
                    )
                );


                items.add(
                    new PopupMenuItem(
                        BaseApplication.resources.getString(R.string.crosshair_only),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chartState.renderer.crosshair.type = 104;
                                chartController.notifyDrawThread();
                            }
                        },
                        false,
                        chartState.renderer.crosshair.type == 104, 0
                    )
                );

                popupMenu.putItems(items, 0);
                popupMenu.show(false);
            }
        };

        addLineListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Templates are built fresh on each opening, and the chosen template object itself
                // goes to startNewLine, so a later opening does not hand out the same object
                // again.
                final Line[] templates = new Line[] {
                    new Line(11),
                    new Line(3),
                    new LineHorizontal(4),
                    new LineFibonacci(3, 7),
                    new LineFibonacci(11, 7)
                };
                popupMenu = new GridPopup(
                    getContext(),
                    v
                );
                final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
                for (int i = 0; i < templates.length; i++) {
                    final Line templateLine = templates[i];

                    items.add(
                        new PopupMenuItem(
                            templateLine.getLabel(),
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    chartState.annotations.startNewLine(templateLine);
                                }
                            },
                            false,
                            false,
                            0));
                }

                // Up to four recent lines follow. j counts only added lines, so a recent line
                // equivalent to a template is skipped without using a slot. A chosen recent line
                // is copied, its points detached and reset before drawing starts.
                final ArrayList<Line> recentLines = LineChartTool.getRecentLines();
                for (int i = 0, j = 0; i < recentLines.size() && j < 4; i++) {
                    final Line recent = recentLines.get(i);

                    boolean ignore = false;
                    for (Line line: templates) {
                        if (line.isEquivalentTo(recent)) {
                            ignore = true;
                            break;
                        }
                    }

                    if (ignore) {
                        continue;
                    }
                    j++;
                    items.add(new PopupMenuItem(
                        recent.getLabel(),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chartState.annotations.startNewLine(recent.copy().detachPoints().reset());
                            }
                        },
                        false,
                        false
                    ));
                }

                // View all opens LinesActivity through chartHost.startActivityForResult with
                // request code 1004.
                items.add(new PopupMenuItem(
                    BaseApplication.resources.getString(R.string.select__view_all),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(getContext(), LinesActivity.class);
                            chartHost.startActivityForResult(intent, 1004);
                        }
                    },
                    false, false, 0
                ));

                popupMenu.putItems(items, 0);
                popupMenu.show(false);

            }
        };
        lineTypeListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Acts on the selected line, or on the pending one being drawn, and does nothing
                // if neither exists.
                Line line = chartState.annotations.getSelectedLine();
                if (line == null) {
                    line = chartState.annotations.getPendingLine();
                }
                if (line == null) {
                    return;
                }
                int alertLineId = 0;
                // Finds the series group holding the line, comparing by identity. index ends at or
                // below lines.size() only when the inner loop broke on a match: with three lines
                // and a match at the second, index is 2 and the search stops; with no match it
                // reaches 4 and the next group is tried. A line in group 0, or in no group, leaves
                // alertLineId at 0.
                for (int lineGroupId: chartState.annotations.linesBySeries.keySet()) {
                    int index = 1;
                    ArrayList<Line> lines = chartState.annotations.linesBySeries.get(lineGroupId);
                    if (lines == null) {
                        continue;
                    }
                    for (Line l: lines) {
                        if (l == line) {
                            alertLineId = lineGroupId;
                            break;
                        }
                        index++;
                    }
                    if (index <= lines.size()) {
                        break;
                    }
                }
                popupMenu = new GridPopup(
                    getContext(),
                    view
                );
                final ArrayList<PopupMenuItem> items = new ArrayList<PopupMenuItem>();

                final int[] types;
                // All five types are offered only when the interval is non-zero and the line is in
                // group 0 or in none; otherwise only types 4 and 3. The annotations are locked
                // before the menu shows.
                if (chartHost.getQuote().getInterval() !=0 && alertLineId == 0) {
                    types = new int[] {
                        4,
                        3,
                        1,
                        0,
                        11,
                    };
                } else {
                    types = new int[] {
                        4,
                        3
                    };
                }
                chartState.annotations.setLocked(true);
                for (int i = 0; i < types.length; i++) {

                    final Line type = new Line(types[i]);

                    items.add(new PopupMenuItem(
                        type.getLabel(),
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // This icon switch covers only the offered types, while
                                // updateLineIcon also maps 2 and 5. The chosen type is then
                                // applied to the annotations and the chart repainted.
                                switch(type.type) {
                                    case 0:
                                        applyIconTint(lineTypeButton, R.drawable.ic_trending_up_dark);
                                        break;
                                    case 1:
                                        applyIconTint(lineTypeButton, R.drawable.ic_line_type_alltime);
                                        break;
                                    case 3:
                                        applyIconTint(lineTypeButton, R.drawable.ic_line_type_chart);
                                        break;
                                    case 4:
                                        applyIconTint(lineTypeButton, R.drawable.ic_show_chart);
                                        break;
                                    case 11:
                                        applyIconTint(lineTypeButton, R.drawable.ic_line_type_dots);
                                        break;
                                    default:
                                        break;

                                }
                                chartState.annotations.setType(type.type);
                                chartController.notifyDrawThread();
                            }
                        },
                        false,
                        line.type == type.type, 0
                    ));
                }

                popupMenu.putItems(items, 0);
                popupMenu.show(false);
            }
        };
        fiboListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Uses the same line lookup as the line-type menu. The settings view is shown in a
                // content popup 150 dp wide, replacing any open one, and closing the popup
                // repaints the chart.
                Line line = chartState.annotations.getSelectedLine();
                if (line == null) {
                    line = chartState.annotations.getPendingLine();
                }
                if (line == null) {
                    return;
                }

                if (contentPopup != null) {
                    contentPopup.dismiss();
                }
                contentPopup = new ContentPopup(getContext(), view);
                FibonacciSettingsView settings = new FibonacciSettingsView(chartHost.getActivity(), line, chartController);

                ScrollView sv = settings.buildView();
                sv.setLayoutParams(new RelativeLayout.LayoutParams((int) (BaseApplication.density * 150.0F), LayoutParams.WRAP_CONTENT));
                contentPopup.setContentView(sv);

                contentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        chartController.notifyDrawThread();
                    }
                });
                contentPopup.show(false);
            }
        };
        studyMenuListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                final ArrayList<RecentStudyBundle> studyPresets = AbstractStudy.getRecentStudies();
                // With no studies on the chart and no recent presets, the menu is skipped and
                // StudyActivity opens directly with request code 1003.
                if (chartState.studyManager.studies.size() == 0 && studyPresets.size() == 0) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), StudyActivity.class);
                    chartHost.startActivityForResult(intent, 1003);
                    return;
                }
                popupMenu = new GridPopup(
                    getContext(),
                    view
                );

                final ArrayList<PopupMenuItem> studyList = new ArrayList<PopupMenuItem>();

                // Each current study becomes a checkable item, checked when it has series. A tap
                // removes a study that has series or adds back one that has none, then repaints,
                // all while holding the draw lock.
                for (final AbstractStudy study: chartState.studyManager.studies) {
                    String studyName = study.getName();
                    OnClickListener onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            synchronized (chartController.drawThread.holder) {
                                if (!study.hasNoSeries()) {
                                    chartState.studyManager.removeStudy(study);
                                } else {
                                    chartState.studyManager.addStudy(study);
                                }

                                chartController.notifyDrawThread();
                            }
                        }
                    };
                    boolean isChecked = !study.hasNoSeries();

                    studyList.add(new PopupMenuItem(studyName, onClickListener, true, isChecked));
                }

                // Recent presets come from the first eight entries. Those already active are
                // skipped, so fewer than eight may appear. A tap removes the study found for the
                // bundle or adds a new one built from it; the checked state is read when the menu
                // is built.
                for (int i = 0; i < studyPresets.size() && i < 8; i++) {
                    final RecentStudyBundle bundle = studyPresets.get(i);
                    if (chartState.studyManager.findActiveStudy(bundle) != null) {
                        continue;
                    }
                    String studyName = AbstractStudy.createStudy(bundle).getName();
                    OnClickListener onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            synchronized (chartController.drawThread.holder) {
                                AbstractStudy study = chartState.studyManager.findStudyByBundle(bundle);
                                if (study != null) {
                                    chartState.studyManager.removeStudy(study);
                                } else {
                                    chartState.studyManager.addStudy(AbstractStudy.createStudy(bundle));
                                }

                                chartController.notifyDrawThread();
                            }
                        }
                    };
                    boolean isChecked = chartState.studyManager.findStudyByBundle(bundle) != null;

                    studyList.add(new PopupMenuItem(studyName, onClickListener, true, isChecked));
                }

                // A final item opens StudyActivity with the same request code, 1003.
                String menuItemLabel = BaseApplication.resources.getString(R.string.select__view_all);
                OnClickListener listener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), StudyActivity.class);
                        chartHost.startActivityForResult(intent, 1003);
                    }
                };

                studyList.add(new PopupMenuItem(menuItemLabel, listener));

                popupMenu.putItems(studyList, 0);
                popupMenu.show(false);
            }
        };

        clearAlertsListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // After confirmation, removes every alert linked to a line on this chart, then
                // clears the volume, the studies and the annotations.
                CustomDialog dialog = new CustomDialog(getContext());
                dialog.setMessage(BaseApplication.resources.getString(R.string.alert_clear_confirm));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.resources.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Lines are matched against a snapshot of the primary alerts, and a line
                        // whose id is not found there is skipped. Each found alert is queued as a
                        // deleted alert on the tertiary list and has its id collected. It is then
                        // removed from the live primary list after its count is decremented.
                        Collection<ArrayList<Line>> lineGroups = chartState.annotations.linesBySeries.values();
                        ArrayList<UserAlert> alerts = new ArrayList<UserAlert>(AppContext.getInstance().getDataSource().getPrimaryAlerts());
                        List<Integer> deletedAlertIds = new ArrayList<Integer>();
                        for (ArrayList<Line> lines: lineGroups) {
                            if (lines == null) {
                                continue;
                            }
                            for (Line line: lines) {
                                if (line.hasAlert) {
                                    UserAlert alert = (AlertConverter.findAlertById(line.id, alerts));
                                    if (alert != null) {
                                        deletedAlertIds.add(alert.getAlertId());
                                        AppContext.getInstance().getDataSource().getTertiaryAlerts().add(Alert.toDeletedAlert(alert, (byte) 1));
                                        for (int i = 0; i < AppContext.getInstance().getDataSource().getPrimaryAlerts().size(); i++) {
                                            UserAlert al = AppContext.getInstance().getDataSource().getPrimaryAlerts().get(i);
                                            if (al.getAlertId() == alert.getAlertId()) {
                                                AppContext.getInstance().getDataSource().decrementCountFor(al);
                                                AppContext.getInstance().getDataSource().getPrimaryAlerts().remove(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // All collected ids go out in one Alert.requestDeleteAlerts call, made
                        // only when at least one alert was found.
                        if (!deletedAlertIds.isEmpty()) {
                            int ids[] = new int[deletedAlertIds.size()];
                            for (int i = 0; i < deletedAlertIds.size(); i ++) {
                                ids[i] = deletedAlertIds.get(i);
                            }
                            Alert.requestDeleteAlerts(ids, (byte) 1, true);
                        }
                        // The chart reset runs while holding the draw lock: volume off if shown,
                        // every study removed, annotations reset. The repaint request and the list
                        // refresh come after the lock.
                        synchronized (chartController.drawThread.holder) {
                            if(chartState.isVolumeShown()) {
                                chartState.hideVolume();
                            }
                            chartState.studyManager.removeAllStudies();
                            chartState.annotations.reset();

                        }
                        chartController.notifyDrawThread();

                        if (AppNavigator.getWorkspace() != null) {
                            AppNavigator.getWorkspace().getListView().getQuoteAdapter().notifyDataSetChanged();
                        }
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, BaseApplication.resources.getString(R.string.alert__delete_cancel), null);
                dialog.show();
            }
        };

    }

    /**
     * Maps a time-period index to a start time in epoch milliseconds, in the default time zone.
     * Indexes 0 and 17 give 0 and an unknown index gives -1. Cases 1, 2 and 11 start at local
     * midnight; the others step back from now. At 15:30, case 1 gives 00:00 today, case 2 gives
     * 00:00 yesterday, case 3 gives 15:30 yesterday and case 4 gives 15:30 two days back.
     */
    private long computeTimePeriodStart(int i) {
        Calendar cal = Calendar.getInstance();
        Date today = new Date();
        cal.setTime(today);
        switch (i) {
            case 0:
                return 0;
            case 1: {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTimeInMillis();
            }
            case 2: {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                return cal.getTimeInMillis();
            }
            case 3: {
                cal.add(Calendar.HOUR_OF_DAY, -24);
                return cal.getTimeInMillis();
            }
            case 4: {
                cal.add(Calendar.HOUR_OF_DAY, -48);
                return cal.getTimeInMillis();
            }
            case 5: {
                cal.add(Calendar.DAY_OF_YEAR, -7);
                return cal.getTimeInMillis();
            }
            case 6: {
                cal.add(Calendar.DAY_OF_YEAR, -14);
                return cal.getTimeInMillis();
            }
            case 7: {
                cal.add(Calendar.MONTH, -1);
                return cal.getTimeInMillis();
            }
            case 8: {
                cal.add(Calendar.MONTH, -3);
                return cal.getTimeInMillis();
            }
            case 9: {
                cal.add(Calendar.MONTH, -6);
                return cal.getTimeInMillis();
            }
            case 10: {
                cal.add(Calendar.MONTH, -9);
                return cal.getTimeInMillis();
            }
            case 11: {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // The time-of-day fields are cleared before the day is set to 1, which gives
                // midnight on the first day of the current year.
                cal.set(Calendar.DAY_OF_YEAR, 1);
                return cal.getTimeInMillis();
            }
            case 12: {
                cal.add(Calendar.YEAR, -1);
                return cal.getTimeInMillis();
            }
            case 13: {
                cal.add(Calendar.YEAR, -2);
                return cal.getTimeInMillis();
            }
            case 14: {
                cal.add(Calendar.YEAR, -3);
                return cal.getTimeInMillis();
            }
            case 15: {
                cal.add(Calendar.YEAR, -5);
                return cal.getTimeInMillis();
            }
            case 16: {
                cal.add(Calendar.YEAR, -10);
                return cal.getTimeInMillis();
            }
            case 17: {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Returns the title of the filtered interval with a matching value, or an empty string when no
     * such interval remains.
     */
    private String labelForInterval(int selectedInterval) {
        for (int i = 0; i < intervalValues.length; i++) {
            if (selectedInterval == intervalValues[i]) {
                return intervalTitles[i];
            }
        }

        return "";
    }

    public void updateLinePanel(Line line) {
        // A non-null line shows the line panel in place of the toolbar, and details appear only
        // while the annotations are locked. When unlocked, the alert panel hides, the main panel
        // returns and the label clears. A null line closes the panel and unlocks the annotations.
        if (line != null) {
            linePanel.setVisibility(VISIBLE);
            toolbarPanel.setVisibility(INVISIBLE);
            mainPanelView.setVisibility(GONE);
            lineLabel.setMaxEms(5);
            if (chartState.annotations.getLocked()) {
                updateLineIcon(line);
                alertPanel.setVisibility(VISIBLE);
                mainPanelView.setVisibility(GONE);
                boolean setAlertToggleVisible = true;
                // Fibonacci lines show the Fibonacci button and never the alert toggle. typeFibo
                // 10 also hides the swatch and type button, while other Fibonacci kinds leave
                // those two as they were. Other lines show the swatch and type button and hide the
                // Fibonacci button.
                if (line instanceof LineFibonacci) {
                    fiboButton.setVisibility(VISIBLE);
                    if (((LineFibonacci) line).typeFibo == 10) {
                        colorSwatch.setVisibility(GONE);
                        lineTypeButton.setVisibility(GONE);
                    }
                    setAlertToggleVisible = false;
                } else {
                    fiboButton.setVisibility(GONE);
                    colorSwatch.setVisibility(VISIBLE);
                    lineTypeButton.setVisibility(VISIBLE);
                }
                // Labels the line L plus its 1-based position in its group, such as L2 for the
                // second line, and hides the alert toggle for lines in a non-zero group. The index
                // test stops the search as in lineTypeListener, and a line found in no group keeps
                // its previous label.
                for (int lineGroupId: chartState.annotations.linesBySeries.keySet()) {
                    int index = 1;
                    ArrayList<Line> lines = chartState.annotations.linesBySeries.get(lineGroupId);
                    if (lines == null) {
                        continue;
                    }
                    for (Line l: lines) {
                        if (l == line) {
                            lineLabel.setText("L" + index);
                            if (lineGroupId != 0) {
                                setAlertToggleVisible = false;
                            }
                            break;
                        }
                        index++;
                    }
                    if (index <= lines.size()) {
                        break;
                    }
                }
                if (setAlertToggleVisible) {
                    alertToggleButton.setVisibility(VISIBLE);
                } else {
                    alertToggleButton.setVisibility(GONE);
                }
            } else {
                alertPanel.setVisibility(INVISIBLE);
                mainPanelView.setVisibility(VISIBLE);
                lineLabel.setText("");
            }
        } else {
            linePanel.setVisibility(INVISIBLE);
            toolbarPanel.setVisibility(VISIBLE);
            mainPanelView.setVisibility(VISIBLE);
            chartState.annotations.setLocked(false);
        }
    }

    public void updateStudyPanel(AbstractStudy study, boolean shouldShowStudyMenuButton) {
        // With no study, the study panel hides. The toolbar and main panel come back only when
        // shouldShowStudyMenuButton is false; when it is true, the main panel stays gone and the
        // toolbar keeps its visibility. With a study, its cachedName is shown and the study panel
        // replaces the toolbar.
        if (study == null) {
            studyPanel.setVisibility(INVISIBLE);
            mainPanelView.setVisibility(GONE);
            if (!shouldShowStudyMenuButton) {
                toolbarPanel.setVisibility(VISIBLE);
                mainPanelView.setVisibility(VISIBLE);
            }
            studyLabel.setText("");
        } else {
            studyLabel.setText(study.cachedName);

            studyPanel.setVisibility(VISIBLE);

            toolbarPanel.setVisibility(INVISIBLE);
            mainPanelView.setVisibility(GONE);

        }
    }

    public void updateChartTypeIcon() {
        // Picks the icon by exact, case-sensitive type name, while setChartType compares ignoring
        // case. Unknown names keep the default timeline icon, which Candlestick also uses.
        final String chartType = chartState.getChart(0).getChartType();

        int iconRes = R.drawable.ic_timeline_dark;

        if ("Candlestick".equals(chartType)) {
            iconRes = R.drawable.ic_timeline_dark;
        } else if ("Line_".equals(chartType)) {
            iconRes = R.drawable.ic_timeline_horizontal_dark;
        } else if (HeikinAshiChart.TYPE_NAME.equals(chartType)) {
            iconRes = R.drawable.ic_chart_heikin_ashi;
        } else if ("DotChart".equals(chartType)) {
            iconRes = R.drawable.ic_more_horiz_dark;
        } else if ("LineDot".equals(chartType)) {
                iconRes = R.drawable.ic_more_horiz_dark;
        } else if ("HLC".equals(chartType) || "OHLC".equals(chartType)) {
                iconRes = R.drawable.ic_reorder_dark;
        }
        applyIconTint(chartTypeButton, iconRes);
    }

    public void updateLogScaleIcon() {
        // Checks the button when chartState shows volume. switchInterval calls this after
        // replacing the chart, so the button follows the new chart.
        if(chartState.isVolumeShown()) {
            ((CheckableImageView) logScaleButton).setChecked(true);
        } else {
            ((CheckableImageView) logScaleButton).setChecked(false);
        }
    }

    public void updateLineIcon(Line line) {

        // Sets the swatch to the line's color and the type icon from the line type; unmatched
        // types, such as 4, keep the default show-chart icon.
        colorSwatch.setFillColor(line.color);
        int iconRes = R.drawable.ic_show_chart;

        switch(line.type) {
            case 0:
                iconRes = R.drawable.ic_trending_up_dark;
                break;
            case 1:
                iconRes = R.drawable.ic_line_type_alltime;
                break;
            case 2:
            case 3:
                iconRes = R.drawable.ic_line_type_chart;
                break;
            case 5:
            case 11:
                iconRes = R.drawable.ic_line_type_dots;
                break;
            default:
                break;

        }
        applyIconTint(lineTypeButton, iconRes);
    }

    public void showLineEditor(Line line) {
        // Acts only when the line panel is INVISIBLE, so calls while it is shown change nothing.
        // The alert panel follows the lock state read before this method locks the annotations
        // itself. The label shows the line's own label with room for 12 ems, compared with 5 in
        // updateLinePanel.
        if (linePanel.getVisibility() == INVISIBLE) {
            toolbarPanel.setVisibility(INVISIBLE);
            linePanel.setVisibility(VISIBLE);
            if (chartState.annotations.getLocked()) {
                alertPanel.setVisibility(VISIBLE);
            } else {
                alertPanel.setVisibility(INVISIBLE);
            }
            if (line instanceof LineFibonacci) {
                fiboButton.setVisibility(VISIBLE);
                if (((LineFibonacci) line).typeFibo == 10) {
                    colorSwatch.setVisibility(GONE);
                    lineTypeButton.setVisibility(GONE);
                }
            } else {
                fiboButton.setVisibility(GONE);
                colorSwatch.setVisibility(VISIBLE);
                lineTypeButton.setVisibility(VISIBLE);

            }
            chartState.annotations.setLocked(true);
            mainPanelView.setVisibility(GONE);
            lineLabel.setText(line.getLabel());
            lineLabel.setMaxEms(12);
            updateLineIcon(line);
        }
    }


    private void showAddAlertDialog(final Line line) {
        // Asks whether to add an alert for the line. The don't-ask box stores its inverse under
        // ask_add_alert in the preferences for the current account email, which
        // isAskAddAlertEnabled reads; commit writes them synchronously.
        CustomDialog dialog = new CustomDialog(getContext());
        dialog.setTitle(BaseApplication.resources.getString(R.string.alert_edit_titlea));
        View view = View.inflate(getContext(), R.layout.alert_ask, null);
        ((TextView) view.findViewById(R.id.alert_edit_question)).setText(R.string.alert_ask_message);
        ((TextView) view.findViewById(R.id.alert_edit_question)).setTextColor(BaseApplication.resources.getColor(R.color.text_2));

        ((CheckBox) view.findViewById(R.id.alert_dont_ask)).setText(R.string.alert_dont_ask);
        ((CheckBox) view.findViewById(R.id.alert_dont_ask)).setTextColor(BaseApplication.resources.getColor(R.color.text_2));
        ((CheckBox) view.findViewById(R.id.alert_dont_ask)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                QuoteListSaver.getPreferencesFor(getContext(), AppContext.getInstance().getDataSource().getEmailValue()).edit().putBoolean("ask_add_alert", !isChecked).commit();
            }
        });
        dialog.setContentViewWithMargins(view, 0, 0, 0, 0);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.resources.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Repeats the guards from the other entry points, since the line may have changed
                // while the dialog was open. An alert flag with id 0 or Integer.MIN_VALUE, or a
                // line that canAddAlert rejects, ends without opening the editor.
                if (line.hasAlert && (line.id == 0 || line.id == Integer.MIN_VALUE)) {
                    return;
                }
                if (!canAddAlert(line)) {
                    return;
                }
                addAlertForLine(line);

            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, BaseApplication.resources.getString(R.string.alert__cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideLinePanel(true);
            }
        });
        // When the dialog is dismissed, the line panel hides and the selection clears.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                hideLinePanel(true);
            }
        });
        dialog.show();
    }

    private void hideLinePanel(boolean redraw) {
        // Restores the toolbar, unlocks the annotations and clears the selection. redraw decides
        // whether a repaint is requested, and every caller here passes true.
        mainPanelView.setVisibility(VISIBLE);
        toolbarPanel.setVisibility(VISIBLE);
        linePanel.setVisibility(INVISIBLE);
        chartState.annotations.setLocked(false);
        chartState.annotations.clearSelection();
        if (redraw) {
            chartController.notifyDrawThread();
        }
    }

    public void moveAlert(Line line, Line origLine, int state) {
        // Handles an alerted line that moved while a copied line exists. The copy takes the line's
        // color, the alert editor opens if the position changed, and then the line is replaced
        // with the copy written onto it. Nothing happens for a null line, for the same object as
        // origLine, for a line without an alert, or when there is no copied line.
        if (origLine == line || line == null) return;
        if (line.hasAlert) {
            if (chartState.annotations.getCopiedLine() != null) {
                chartState.annotations.getCopiedLine().color = line.color;
                if (!chartState.annotations.getCopiedLine().isOnSameLine(line)) {
                    addAlertForLine(line);
                }
                chartState.annotations.replaceLine(line, chartState.annotations.getCopiedLine().copyTo(line));
            }
        }
    }
    private boolean isAskAddAlertEnabled() {
        // Defaults to true, so the prompt appears until the box in showAddAlertDialog is ticked.
        return QuoteListSaver.getPreferencesFor(getContext(), AppContext.getInstance().getDataSource().getEmailValue()).getBoolean("ask_add_alert", true);
    }

    private boolean canAddAlert(Line line) {
        // Returns false for null or Fibonacci lines and for lines found in a non-zero series
        // group. Returns true for lines in group 0 and for lines found in no group. The search
        // uses the same index test as lineTypeListener.
        if (line == null || line instanceof LineFibonacci) {
            return false;
        }
        boolean setAlertToggleVisible = true;
        for (int lineGroupId: chartState.annotations.linesBySeries.keySet()) {
            int index = 1;
            ArrayList<Line> lines = chartState.annotations.linesBySeries.get(lineGroupId);
            if (lines == null) {
                continue;
            }
            for (Line l: lines) {
                if (l == line) {
                    if (lineGroupId != 0) {
                        setAlertToggleVisible = false;
                    }
                    break;
                }
                index++;
            }
            if (index <= lines.size()) {
                break;
            }
        }
        return setAlertToggleVisible;
    }

    private boolean addAlertForLine(Line line) {
        // Builds the extras for the alert editor from the line's endpoints, ordered so that t1 and
        // y1 belong to the larger x. A vertical or undefined slope shows a toast and returns
        // false; otherwise the editor opens and true is returned.
        Bundle extras = new Bundle();
        double[] yValues = chartState.series.getDataArray(104);
        double[] xValues = chartState.series.getDataArray(100);
        double slope = line.getSlope();
        int size = chartState.series.getSize();
        int t1, t2;
        double y1, y2;
        if (line.x1.mX > line.x0.mX) {
            y1 = line.x1.mY;
            y2 = line.x0.mY;
            t1 = (int) line.x1.mX;
            t2 = (int) line.x0.mX;
        } else {
            y1 = line.x0.mY;
            y2 = line.x1.mY;
            t1 = (int) line.x0.mX;
            t2 = (int) line.x1.mX;
        }
        if (Double.isInfinite(slope) || Double.isNaN(slope)) {
            Toast.makeText(getContext(), BaseApplication.resources.getString(R.string.line__alert_errorslope), Toast.LENGTH_LONG).show();
            return false;
        } else if (slope == 0 && line.deviation == 0) {
            // A flat line with zero deviation is compared with the last value of the series array
            // for key 104. At or below that value it stores location "<=", and above it ">=". No
            // scale or trendline extras are set in this branch.
            String lessActiveViewId =
                (y1 <= yValues[size - 1]) ?
                    "B" : "A";

            extras.putDouble("com.veldefen.t2", xValues[t1]);
            extras.putDouble("com.veldefen.y2", y1);
            extras.putDouble("com.veldefen.slope", slope);
            extras.putString("com.veldefen.location", lessActiveViewId == "B" ? "<=" : ">=");
        } else {
            // An endpoint past the last bar is pulled back to index size-2, or size-3 if that
            // equals t2, and y1 is recomputed along the slope. Example: size 100, t2 80, y2 10,
            // slope 0.5 and t1 120 give t1 98 and y1 = 10 - (80 - 98) * 0.5 = 19.
            if (t1 > size - 1) {
                t1 = size - 2;
                if (t2 == t1) {
                    t1 = size - 3;
                }
                y1 = y2 - (t2 - t1) * slope;
            }
            // Projects the line to the last bar. With the example above, y = 19 + (99 - 98) * 0.5
            // = 19.5, and location is B when that is at or below the last series value, otherwise
            // A.
            double y = y1 + (size - 1 - t1) * slope;
            boolean ifMarketAbove = (y <= yValues[size - 1]);
            String lessActiveViewId = ifMarketAbove ? "B" : "A";

            extras.putDouble("com.veldefen.t2", xValues[t1]);
            extras.putDouble("com.veldefen.y2", y1);
            extras.putDouble("com.veldefen.slope", slope);
            extras.putString("com.veldefen.location", lessActiveViewId);

            extras.putInt("com.veldefen.scale", chartHost.getQuote().getInterval());
            extras.putBoolean("com.veldefen.is_trendline", true);
        }
        // For a line that already has an alert, the editor opens in edit mode with its id. It is
        // flagged as not modified when the line still matches the copied line.
        if (line.hasAlert) {
            extras.putBoolean("com.veldefen.extra_edit_alert", true);
            if (chartState.annotations.getCopiedLine().isOnSameLine(line)) {
                extras.putBoolean("com.veldefen.not_modified", true);
            }
            extras.putInt("alertId", line.id);
        }



        AppNavigator.openAlertEditor(chartHost.getQuote(), getContext(), extras, chartHost);
        return true;
    }

    public void setChartType(String mainChartTypeName) {
        // Returns early if the first chart already has this type, ignoring case. Otherwise the
        // chart is replaced while holding the draw lock, then repainted and its icon updated
        // outside the lock.
        synchronized (chartController.drawThread.holder) {
            if (mainChartTypeName.equalsIgnoreCase(chartState.getChart(0).getChartType())) {
                return;
            }
            chartState.replaceChart(mainChartTypeName, 0);
        }
        chartController.notifyDrawThread();
        updateChartTypeIcon();
    }

    public void switchInterval(String label, int what, Long fromDate, Integer timeFrame) {
        // A call with the current interval and no fromDate does nothing, while a non-null fromDate
        // always reloads and then needs a non-null timeFrame, which is unboxed. The old chart is
        // unsubscribed before being replaced, and the interval is set on the quote before
        // ChartSettings.getChart receives that quote.
        if (what == chartHost.getQuote().getInterval() && fromDate == null) return;
        intervalText.setText(label);
        InstanceHolder.getInstance().
            unsubscribe(chartState);
        chartHost.getQuote().setInterval(what);
        SerializableChartBundle chartBundle = ChartSettings.getInstance().getChart(chartHost.getQuote());
        if (fromDate != null) {
            // Time-period loads set 1000 points in the bundle passed to createChart.
            chartBundle.points = 1000;
        }
        chartState = MainChart.createChart(chartHost.getQuote(), chartBundle);

        if (fromDate != null) {
            // A fromDate of 0 stores only the timeframe index; any other value also becomes the
            // pending start time.
            if (fromDate == 0) {
                chartState.setTimeframeIndex(timeFrame);
            } else {
                chartState.setTimeframeIndex(timeFrame);
                chartState.setPendingStartTime(fromDate);
            }
        }

        // The controller gets the new chart before the repaint, and both icons are then refreshed
        // from it.
        chartController.setChart(chartState);
        chartController.notifyDrawThread();
        updateLogScaleIcon();
        updateChartTypeIcon();
        // A new interval goes to the front and the list is cut to five: [60, 1, 5, 15, 30] after
        // switching to 240 becomes [240, 60, 1, 5, 15].
        if (!recentIntervals.contains
                (chartHost.getQuote().getInterval())) {
            recentIntervals.add(0, chartHost.getQuote().getInterval());
            if (recentIntervals.size() > 5) {
                recentIntervals.subList(5, recentIntervals.size()).clear();
            }
        }
    }
}
