/*
 * Plots the actual values of a batch of events as a single-series chart and passes the plotted
 * events to a tap listener. initChart inflates the layout, builds a one-series dataset with the
 * renderer from createRenderer, and attaches a ChartView and an EventTapListener. showEvents then
 * replaces the series data and hands the listener the kept events in the same order as the plotted
 * points. Colors come from AppNavigator.getQuoteCache().
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.veldefen.calendar.Event;
import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class EventChartView extends BaseView {
	private ChartView chartView;
	private EventTapListener chartListener;
	/**
	 * createRenderer reads this once during construction, while it is still empty; setLabel
	 * updates both this field and the live renderer.
	 */
	public String label = "";
	
	public EventChartView(Context context) {
		super(context);
		initChart();
	}
	
	private void initChart(){
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eventChart, null, false);
		view.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		
		RelativeLayout container = (RelativeLayout)view.findViewById(R.id.chartContainer);
		
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries series = new XYSeries("a");
		series.mXY.setMaxSeries(1);
		series.mXY.setMinSeries(1);
		dataset.addSeries(series);
		
		CalendarChart chart = new CalendarChart(dataset, createRenderer());
		chartView = new ChartView(context, chart);
		container.addView(chartView);
		
		chartView.setClickable(true);

		chartListener = new EventTapListener(chartView, chart);
		chartView.getTouchHandler().setGestureListener(chartListener);
	}
	
	/**
	 * Sorts a copy of the batch with Event.realTimeComparator, then keeps only events that have a
	 * numeric actual and some time: realTime when it is not -1, otherwise timestamp. The arrays
	 * are sized for every event but filled through a separate counter, so skipped events leave no
	 * gaps. For five events where two have NaN actuals, validEntries ends at 3 and both arrays are
	 * trimmed to length 3.
	 */
	public void showEvents(EventBatch batch){
		List<Event> events = new ArrayList<Event>(batch.events);
		List<Event> validEvents = new ArrayList<Event>();
		Collections.<Event>sort(events, Event.realTimeComparator());
		
		double[] x = new double[events.size()];
		double[] y = new double[events.size()];
		
		int validEntries = 0;
		for(Event e : events){
			if(Double.isNaN(e.actual)) continue;
			if(e.realTime != -1){
				x[validEntries] = e.realTime;
			}else if(e.timestamp != -1){
				x[validEntries] = e.timestamp;
			}else{
				continue;//No realtime or fallback timestamp, skip the event
			}
			y[validEntries] = e.actual;
			validEvents.add(e);
			validEntries++;
		}
		x = ArrayUtils.copyOf(x, validEntries);
		y = ArrayUtils.copyOf(y, validEntries);
		
		LineDotRenderer chart = (LineDotRenderer)chartView.getChart();
		chart.getDataset().getSeries(0).setData(new double[][]{x, y});
		chart.renderer.setXAxisMax(validEntries, 0);
		// The listener gets validEvents, whose order matches the x and y arrays, so the event at
		// index i belongs to point i.
		chartView.notifyDrawThread();
		chartListener.setEvents(validEvents);
	}
	
	/**
	 * Sizes are multiplied by BaseApplication.density or scaledDensity so they scale with the
	 * screen. At density 2.0 the point size is 10 and the second margin is 104. Zoom and pan are
	 * turned off, and the x axis starts at 0.
	 */
	private XYMultipleSeriesRenderer createRenderer(){
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(1);
		renderer.setZoomLimits(new double[]{0,0,0,0});
		renderer.setXRoundedLabels(false);
		renderer.setZoomEnabled(false, false);
		renderer.touchArea = (double)(24 * BaseApplication.density);
		renderer.setAxisTitleTextSize(11 * BaseApplication.scaledDensity);
		renderer.setChartTitleTextSize(10 * BaseApplication.scaledDensity);
		renderer.setLabelsTextSize(11 * BaseApplication.scaledDensity);
		renderer.setTextColor(AppNavigator.getQuoteCache().padding());
		renderer.labelsColor = AppNavigator.getQuoteCache().padding();
		renderer.setYLabelsAngle(0f);
		renderer.setXLabels(0);
		renderer.setShowDetails(false);
		renderer.setPointSize(5 * BaseApplication.density);
		renderer.setBarSpacing((double)(.1f * BaseApplication.density));
		renderer.setShowGrid(true);
		renderer.setMargins(new int[]{0, (int)(52 * BaseApplication.density), (int)(40 * BaseApplication.density), 0});
		renderer.setPanEnabled(false, false);
		renderer.setFitYToVisible(true);
		renderer.setShowAxes(false);
		renderer.setInScroll(true);
		renderer.setXAxisMin(0.0);
		renderer.setBackgroundColor(AppNavigator.getQuoteCache().startColor());
		renderer.setAxesColor(AppNavigator.getQuoteCache().endColor());
		renderer.setApplyBackgroundColor(true);
		renderer.setGridColor(AppNavigator.getQuoteCache().inner());
		renderer.setXLabelsAngle(-25f);
		renderer.setMarginsColor(AppNavigator.getQuoteCache().startColor());
		renderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
		renderer.setYAxisAlign(Paint.Align.LEFT, 0);
		
		renderer.setXLabelSpacing(60 * BaseApplication.density);
		renderer.setYLabelSpacing(30 * BaseApplication.density);
		
		renderer.setChartTitle(label);
		
		XYSeriesRenderer s = new XYSeriesRenderer();
		s.setPointStyle(PointStyle.POINT);
		s.setViewableColumns(new int[]{1});
		s.maxBarWidth = 5 * BaseApplication.density;
		s.setColor(AppNavigator.getQuoteCache().padding());
		renderer.addSeriesRenderer(s);
		
		return renderer;
	}
	
	/**
	 * Also sets the title on the live renderer, because createRenderer copied label only once, at
	 * construction.
	 */
	public void setLabel(String label){
		this.label = label;
		LineDotRenderer chart = (LineDotRenderer)chartView.getChart();
		chart.renderer.setChartTitle(label);
	}
}
