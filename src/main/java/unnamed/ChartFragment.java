/*
 * Shows one quote's chart in a fragment and rebuilds, swaps or detaches its ChartView as the
 * fragment is created, resumed, hidden or handed a new quote. The quote's type id and the expanded
 * flag travel in the bundle built by buildArgs, which serves as both the arguments and the saved
 * state; onActivityCreated reads it back to recover the quote view before onViewStateRestored
 * calls bindView. bindView creates the chart view only once, adds it to the container and hooks a
 * double-tap listener that expands or collapses the chart through the host or a full-screen
 * dialog. expand moves the content view into that dialog and collapse returns it to its former
 * parent. onActivityResult applies alert lines, studies and drawing tools returned from other
 * screens.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.chart.ToolBarChart;
import com.veldefen.ui.fullquote.FullQuoteActivity;

import java.util.List;

import org.achartengine.finchart.SerializableChartBundle;
import org.achartengine.model.Line;
import org.achartengine.study.AbstractStudy;
import org.achartengine.study.SerializableStudyBundle;

public class ChartFragment extends ChartFragmentBase {

    /**
     * Host activity that is told when the chart view appears or goes away and is asked before the
     * chart expands or collapses; while null, a double tap toggles the full-screen dialog
     * directly.
     */
    private ChartHost host;
    
    /**
     * Tracks toolbar visibility rather than the full-screen state: showToolBar sets it true and
     * hideToolBar sets it false. It is saved under the "t" key and read back in onActivityCreated.
     */
    private boolean expanded;

    private QuoteView quote;
    private ChartView chartView;
    private SerializableChartBundle chartBundle;
    private RelativeLayout container;
    private ToolBarChart toolBar;
    /**
     * Created once and reused, so the same instance added in bindView or loadQuote can be removed
     * from the touch handler in onDestroy.
     */
    private GestureDetector.SimpleOnGestureListener doubleTapListener;
    private Dialog fullscreenDialog;
    /**
     * Parent the content view had before expand moved it into the dialog; collapse adds the view
     * back to it.
     */
    private ViewGroup originalParent;

    /**
     * Used when the fragment is recreated with no constructor arguments; the quote and flag then
     * come from the arguments or the saved bundle in onActivityCreated.
     */
    public ChartFragment() {
    }

    public ChartFragment(QuoteView view, ExpandState state, SerializableChartBundle bundle) {
		super(state);
        this.quote = view;
        this.chartBundle = bundle;
        this.expanded = false;
        
        // Existing arguments are merged into instead of replaced, so keys already present that
        // buildArgs does not write are kept.
        if (getArguments() != null) {
            getArguments().putAll(buildArgs());
        } else {
            setArguments(buildArgs());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys as the arguments, so onActivityCreated can read either bundle in
        // the same way.
        outState.putAll(buildArgs());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // With no saved state, the arguments written by the constructor are used instead.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        
        // onDestroyView drops an Activity host, and onAttach does not run again for a new view.
        if (getActivity() instanceof ChartHost && host == null) {
            host = (ChartHost) getActivity();
        }
        
        if (savedInstanceState != null) {
            // The quote is rebuilt only when it was lost; a quote passed to the constructor is
            // kept. The stored type id is passed to getEntryAt to find the symbol, and the service
            // wrapper returns an existing view for it or creates one.
            if (quote == null && savedInstanceState.containsKey("com.veldefen.quote")) {
                int quoteId = savedInstanceState.getInt("com.veldefen.quote");
                
                ServiceManager serviceManager = getBaseApplication().getConnectionChecker();
                QuoteSymbol quoteSymbol = AppContext.getInstance().getEntryAt(quoteId);
                
                quote = serviceManager.getServiceWrapper().getOrCreateView(quoteSymbol);
            }
            // A missing key reads as false, so the toolbar then starts hidden in bindView.
            expanded = savedInstanceState.getBoolean("t");
        }

        // The double-tap hint appears only while the chart is not expanded.
        if (!isFullscreen()) {
            Toast.makeText(getActivity(), "Double tap to edit chart.", Toast.LENGTH_SHORT).show();
        } 
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        
        // Runs after onActivityCreated, so the quote recovered there is already set when bindView
        // builds the chart.
        bindView(getActivity(), getContentView());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (quote != null) {
            // The static reload flag rebuilds the chart with no bundle and refreshes the toolbar
            // labels and icons; clearing it means only one resume reloads. Otherwise the toolbar's
            // data info is compared with this quote's symbol by reference, and a mismatch reloads
            // the quote, keeping the live chart's bundle when chartBundle is null. If neither
            // applies and the fragment is visible, the series are refreshed in place.
            if (FullQuoteActivity.needsReload) {
                chartView.setChart(MainChart.createChart(quote, null));
                chartView.toolBar.refreshIntervalLabels();
                chartView.toolBar.updateLogScaleIcon();
                chartView.toolBar.updateChartTypeIcon();
                FullQuoteActivity.needsReload = false;

            } else if (chartView.toolBar.chartState.getDataInfo() != createStateBundle()) {
                showQuote(getActivity(), createStateBundle(), chartBundle);

            } else if (!isHidden()) {

                // onHiddenChanged or onDestroyView may have taken the chart view out of the
                // container, so it is added back before the series refresh.
                if (chartView.getParent() == null) {
                    container.addView(chartView);
                }

                ((MainChart) chartView.getChart()).refreshSeries();
            }

            ServerFactory.getInstance().suspend();
        }
        
        // Undoes the GONE set in onPause.
        if (null != chartView)
        	chartView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves recents and chart settings and drops the series subscription before the view is
        // hidden.
        saveChart();
        
        if (null != chartView)
        	chartView.setVisibility(View.GONE);
    }

    /**
     * Symbol of the current quote view, or null without a quote; onResume compares it with the
     * toolbar's data info and saveExpandedState builds its key from its name.
     */
    public QuoteSymbol createStateBundle() {
        return quote == null ? null : quote.getQuote();
    }

    public QuoteView getQuote() {
        return quote;
    }

    /**
     * Live bundle of the chart on screen; null when no chart view has been built or it was dropped
     * in onDestroyView.
     */
    public SerializableChartBundle getChartBundle() {
        if (chartView != null) {
            return chartView.getChartBundle();
        }

        return null;
    }

    public void saveChart() {
        // Recent studies and lines are saved even when no chart or quote exists.
        AbstractStudy.saveRecents();
        LineChartTool.saveRecentLines();

        if (chartView != null) {
            ((MainChart) chartView.getChart()).cancelCrosshair();
        }

        if (quote != null) {
            // Chart settings are written only when no bundle was passed in; a fragment created
            // with a bundle leaves the stored settings alone.
            if (chartBundle == null) {
                ChartSettings.getInstance().saveChart(quote, chartView.getChartBundle());
            }

            // The chart is unsubscribed from the historical series cache only when a cache
            // instance exists.
            HistoricalSeriesCache instance = InstanceHolder.getInstance();

            if (instance != null) {
                instance.unsubscribe((MainChart) chartView.getChart());
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Picks up the activity as host once; a host that is already set is not replaced.
        if (getActivity() instanceof ChartHost && host == null) {
            host = (ChartHost) getActivity();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only an activity host is dropped; onActivityCreated picks it up again when the fragment
        // returns.
        if (host instanceof Activity) {
            host = null;
        }
        // Setting this to null makes bindView build a new chart view for the next content view.
        chartView = null;
        if (container != null) {
            container.removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the double-tap listener added in bindView or loadQuote.
        if (chartView != null && chartView.getTouchHandler() != null) {
            chartView.getTouchHandler().removeGestureListener(doubleTapListener);
        }

        // initialized is set true by the double-tap listener, so the expanded state is stored only
        // after a double tap has acted on an expandable chart.
        if (initialized) {
            saveExpandedState(isExpanded());
        }
        
        // Closes a dialog that is still showing so that no window outlives the fragment.
        if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
        	fullscreenDialog.dismiss();	
        }
        fullscreenDialog = null;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The action bar is hidden each time the content view is created; the layout is inflated
    	// without a parent, and bindView attaches the chart later.
    	setActionBarVisible(false);
        return inflater.inflate(R.layout.chart_fragment, null, false);
    }

    /**
     * Sets the base class's expanded state, then marks the chart layout as ready only while full
     * screen and asks the chart to redraw on its next pass.
     */
    public void setFullscreen(boolean isFullScreen) {
        super.setExpanded(isFullScreen);

        if (chartView != null) {
            chartView.layoutReady = isFullScreen;
            ((MainChart) chartView.getChart()).lastState.redrawRequested = true;        	
        }
    }

    /**
     * Keys: "com.veldefen.quote" holds the quote's type id and "t" holds the expanded flag.
     */
    private Bundle buildArgs() {
        // A fresh bundle on each call, so the constructor and onSaveInstanceState can each putAll
        // it.
        Bundle args = new Bundle();

        if (quote != null) {
            // Written only when a quote exists, so the containsKey check in onActivityCreated
            // skips the lookup otherwise.
            args.putInt("com.veldefen.quote", quote.getQuote().getTypeId());
        }

        args.putBoolean("t", expanded);
        return args;
    }

    /**
     * The listener consumes every double tap by returning true, even when the chart is not
     * expandable or the host refuses.
     */
    private GestureDetector.SimpleOnGestureListener createDoubleTapListener() {

        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // With a host, the host may refuse the change in either direction; without one,
                // toggleDialog expands or collapses directly.
                if (isExpandable()) {
                    initialized = true;

                    if (host != null) {

                        if (isExpanded() && host.canCollapse(ChartFragment.this)) {
                            collapseContent();
                        } else if (!isExpanded() && host.canExpand(ChartFragment.this)) {
                            expandContent();
                        }
                    } else {
                        toggleDialog();
                    }
                }
                return true;
            }
        };
    }

    /**
     * Runs for each new content view: finds the container and toolbar, builds the chart view only
     * when none exists, and otherwise takes the existing view out of its old parent so it can be
     * added to the new container.
     */
    protected void bindView(Context context, View view) {
    	view.setBackgroundColor(AppNavigator.getQuoteCache().grid());
    	
        container = (RelativeLayout) view.findViewById(R.id.chart_container);
        toolBar = (ToolBarChart) view.findViewById(R.id.chart_toolbar);

        // Without a quote nothing is drawn; resetChart saves settings and hides the toolbar.
        if (quote == null) {
            resetChart();
            return;
        }

        if (chartView == null) {
            MainChart mainChart = MainChart.createChart(quote, chartBundle);
            mainChart.renderer.setInteractive(false);
            chartView = new ChartView(context, mainChart);

            chartView.setToolBar(toolBar);
            toolBar.bindChart(this, true);
            
            // Tells the host the chart view exists; onStop later reports null.
            if (getActivity() instanceof ChartHost) {
                ((ChartHost) getActivity()).onChartReady(this, chartView);
            }
        } else if (chartView.getParent() != null) {
            ((ViewGroup) chartView.getParent()).removeView(chartView);
        }

        // The listener is attached only to expandable charts that have a touch handler, and the
        // same instance is reused for every view.
        if (chartView.getTouchHandler() != null && isExpandable()) {
            if (doubleTapListener == null) {
                doubleTapListener = createDoubleTapListener();
            }

            chartView.getTouchHandler().addGestureListener(doubleTapListener);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        chartView.setLayoutParams(layoutParams);
        container.addView(chartView);

        // Applies the saved expanded flag to the new toolbar; both calls also rewrite the field.
        if (!expanded) {
            hideToolBar();
        } else {
            showToolBar();
        }
        
        // If the full-screen dialog is still up, expandContent runs again so the rebuilt view is
        // shown expanded.
        if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
        	expandContent();
        }
    }

    public void showQuote(Context context, QuoteSymbol quoteSymbol, SerializableChartBundle bundle) {
        // A null bundle falls back to the live chart's bundle, which is itself null when no chart
        // view exists.
        loadQuote(context, quoteSymbol, bundle == null ? getChartBundle() : bundle);
    }
    
    public void resetChart() {
        // Settings are saved before the chart view is removed from the container.
        saveChart();

        if (chartView != null) {
            container.removeAllViews();
        }

        hideToolBar();
    }

    private void loadQuote(Context context, QuoteSymbol quoteSymbol, SerializableChartBundle bundle) {

        // Does nothing while the fragment is not added, because the view and toolbar lookups below
        // need an attached fragment.
        if (!isAdded()) {
            return;
        }

        // The previous chart is saved and unsubscribed before the quote is replaced.
        saveChart();

        // A null symbol clears the chart and keeps the old quote field.
        if (quoteSymbol == null) {
            resetChart();
            return;
        }

        ServiceManager serviceManager = getBaseApplication().getConnectionChecker();
        quote = serviceManager.getServiceWrapper().getOrCreateView(quoteSymbol);
        
        MainChart mainChart = MainChart.createChart(quote, bundle); 
        mainChart.renderer.setInteractive(false);

        // The first load builds and attaches the chart view, reports it to the host and adds the
        // double-tap listener; later loads only swap the chart model, re-add the view if it was
        // detached, and wake the draw thread.
        if (chartView == null) {
            chartView = new ChartView(context, mainChart);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );

            chartView.setLayoutParams(layoutParams);
            container.removeAllViews();
            container.addView(chartView);
            
            if (getActivity() instanceof ChartHost) {
                ((ChartHost) getActivity()).onChartReady(this, chartView);
            }

            if (chartView.getTouchHandler() != null && isExpandable()) {
                if (doubleTapListener == null)
                    doubleTapListener = createDoubleTapListener();

                chartView.getTouchHandler().addGestureListener(doubleTapListener);
            }
        } else {
            chartView.setChart(mainChart);

            if (chartView.getParent() == null) {
                container.removeAllViews();
                container.addView(chartView);
            }

            chartView.notifyDrawThread();
        }

        // The toolbar is looked up again in the current fragment view and rebound, so chart and
        // toolbar belong to the same view hierarchy.
        View view = getView();
        ToolBarChart mToolBarChart = (ToolBarChart)view.findViewById(R.id.chart_toolbar);
        chartView.setToolBar(mToolBarChart);
        toolBar = mToolBarChart;
        toolBar.bindChart(this, true);

        // Keeps the toolbar's visibility matching the expanded flag after the rebind.
        if (!expanded) {
            hideToolBar();
        } else {
            showToolBar();
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
		super.onHiddenChanged(isHidden);
        // Hiding saves the chart and detaches its view; showing re-adds the view if needed, makes
        // it visible and refreshes the series.
        if (isHidden) {
            saveChart();
            if (chartView != null) {
            	chartView.setVisibility(View.GONE);
                container.removeView(chartView);
            }

        } else {
            if (chartView != null) {
                if (chartView.getParent() == null) {
                    container.addView(chartView);
                }
                
             	chartView.setVisibility(View.VISIBLE);

                ((MainChart) chartView.getChart()).refreshSeries();
                ServerFactory.getInstance().suspend();
            }
        }
    }

    @Override
	protected void collapse(View contentView) {
        // Closes the full-screen dialog and forgets it, so the next expand creates a new one.
        if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
        	fullscreenDialog.dismiss();
        	fullscreenDialog = null;
        }
        
        // Without a remembered parent only the flags are reset, because there is nowhere to put
        // the view back.
        if (originalParent == null) {
        	setExpanded(false);
        	setFullscreen(false);
        	return;
        }
        ((ViewGroup) contentView.getParent()).removeView(contentView);
        // The content view leaves the dialog and returns to the parent it had before expand.
        originalParent.addView(contentView);
        
        setExpanded(false);
    	setFullscreen(false);
        
        hideToolBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Alert screen result: it applies to the chart's most recent line.
            case 1002:
                Line line = ((MainChart) chartView.getChart()).annotations.getPreviousLine();

                if (resultCode == Activity.RESULT_OK) {
                    
                    if (line != null) {
                        line.hasAlert = true;

                        // An id of 0 marks a line that has no alert yet.
                        if (line.id == 0) {
                            // New alert line: mark it with a negative id and pass the request id
                            line.id = Integer.MIN_VALUE;

                            // A line drawn in the shadowY color is switched to shadowX once it
                            // carries an alert.
                            if (line.color == AppNavigator.getQuoteCache().shadowY()) {
                            	line.color = AppNavigator.getQuoteCache().shadowX();
                            }
                            
                            ((MainChart) chartView.getChart()).getScrollState().refreshLineById(line, -1,
                                data.getIntExtra("com.veldefen.alert_req_id", -1));
                        } else {
                            // Editing an existing alert line
                            ((MainChart) chartView.getChart()).getScrollState().refreshLineById(line, line.id, -1);
                        }

                        ((LineChartTool) ((MainChart) chartView.getChart()).annotations)
                            .alertLines.put(line.id, line);

                        // Alert lines are keyed by line id, so an edited line replaces its own
                        // entry.
                        chartView.notifyDrawThread();
                    }

                } else {
                    // On any other result, an alertId extra names a line to remove; -1 or a
                    // missing extra removes nothing.
                    if (data != null && data.getIntExtra("alertId", -1) != -1) {
                        ((MainChart) chartView.getChart()).annotations.removeLineById(data.getIntExtra("alertId", -1));
                    }
                }

                break;

            case 1003:
                if (resultCode == Activity.RESULT_OK) {
                    // Study editor result: the serialized bundle is turned back into a study.
                    SerializableStudyBundle studyBundle =
                        (SerializableStudyBundle) data.getSerializableExtra("com.veldefen.chart.STUDY_SERIALIZED");

                    AbstractStudy study = AbstractStudy.createStudy(studyBundle);
                    
                    MainChart mainChart = (MainChart) chartView.getChart();

                    // indexOf relies on the study's equals. A matching study is added again only
                    // if hasNoSeries() is true; otherwise a message is shown.
                    int existingStudyIndex = mainChart.studyManager.studies.indexOf(study);
                    if (existingStudyIndex == -1) {
                    	// study does not exist
                        mainChart.studyManager.addStudy(study);
                        chartView.notifyDrawThread();

                    } else {
                    	// study exists
                        AbstractStudy existingStudy = mainChart.studyManager.studies.get(existingStudyIndex);
                        // A study that matches but has no series is added again; a study that has
                        // series is kept and the user is told it already exists.
                        if (existingStudy.hasNoSeries()) {
                            mainChart.studyManager.addStudy(study);
                            chartView.notifyDrawThread();
                        } else {
                            // The dialog has only a positive button with no listener, so pressing
                            // it just closes the dialog.
                            CustomDialog dialog = new CustomDialog(getActivity());
                            dialog.setMessage(BaseApplication.resources.getString(R.string.study_exists_message));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.resources.getString(R.string.dialog_positive_button),
                                null);
                            dialog.show();
                        }
                    }
                }
                break;

            case 1004:
                // Drawing-tool result: the returned line becomes the template for the next line
                // drawn on the chart.
                if (resultCode == Activity.RESULT_OK) {
                    Line lineTool =
                        (Line) data.getSerializableExtra("com.veldefen.chart.LINE_SERIALIZED");

                    ((MainChart) chartView.getChart()).annotations.startNewLine(lineTool);
                }
                break;
        }
    }
    
    @Override
    protected void expand(View view) {
        // The view is taken from its current parent, which is remembered so that collapse can put
        // it back.
        originalParent = (ViewGroup) view.getParent();
        originalParent.removeView(view);

        // The dialog is created once and reused until collapse or onDestroy clears it.
        if (fullscreenDialog == null) {
            fullscreenDialog = new Dialog(getActivity(), R.style.fullscreen_dialog);
        }

        fullscreenDialog.setContentView(view);

        if (!fullscreenDialog.isShowing()) {
            fullscreenDialog.show();
        }

        // The identity check means only a dismiss of the current dialog collapses the content.
        fullscreenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog == fullscreenDialog) {
                    collapseContent();
                }
            }
        });
        
        // Marks the fragment expanded and full screen, and shows the toolbar.
        setExpanded(true);
        setFullscreen(true);
        
        showToolBar();
    }

    private void saveExpandedState(boolean isExpanded) {
        // Key is "chart_expanded|" plus the quote name, for example "chart_expanded|ABC" for a
        // quote named ABC, in the preferences chosen by the data source's email value; commit
        // writes it synchronously.
        QuoteListSaver .getPreferencesFor(getActivity(), AppContext.getInstance().getDataSource().getEmailValue())
            .edit()
            .putBoolean("chart_expanded" + "|" + createStateBundle().getName(), isExpanded)
            .commit();
    }

    public void toggleDialog() {
        // Expands when collapsed and collapses when expanded, based on the base class's state.
        if (isExpanded()) {
            collapseContent();
        } else {
            expandContent();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reports a null chart view so the host drops its reference while the fragment is stopped.
        if (getActivity() instanceof ChartHost) {
            ((ChartHost) getActivity()).onChartReady(this, null);
        }
    }

    public void showToolBar() {
        // Sets the field even when no toolbar exists yet, so bindView shows the toolbar later.
        expanded = true;
        if (toolBar != null) {
            toolBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideToolBar() {
        expanded = false;
        if (toolBar != null) {
            toolBar.setVisibility(View.GONE);
        }
    }

    @Override
    public ChartView getChartView() {
        return chartView;
    }

    public boolean isFullscreen() {
        // Reads the base class's expanded state, which differs from the toolbar flag held in the
        // expanded field.
        return isExpanded();
    }

    @Override
    public String getFragmentTag() {
        return "Chart";
    }

    @Override
	public List<PopupMenuItem> getItems() {
        return null;
    }

    public ToolBarChart getToolBar() {
        return toolBar;
    }
}
