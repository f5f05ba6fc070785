/*
 * Computes an exponential moving average over one price column of the chart data and keeps a
 * single line series in step with it. createSeries(int) must run before setupSeries, because it
 * builds the chart and sets emaSeries, which setupSeries reads. On each update, setupSeries has
 * computeEma refill or extend data[0], starting from the last stored point, and then pushes only
 * the changed points into the series. The period in params[0] sets the smoothing factor, the
 * length of the seed window and the renderer's start index.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

public class EmaStudy extends AbstractStudy {

	/**
	 * Set by createSeries(int); its size tells setupSeries how many points were already plotted.
	 */
	XYSeries emaSeries;

	public EmaStudy(int type) {
		this.type = type;
		initialize();
	}

	public void initialize() {
		prefix = "MAE";
		suffix = BaseApplication.resources.getString(R.string.emaTitle);
		option = new AbstractStudy.StudyOption(
				BaseApplication.resources.getString(R.string.priceSourceLabel),
				104, new short[] { 101, 102, 103, 104 },
				BaseApplication.resources
						.getStringArray(R.array.priceSourceNames));
		seriesNames = BaseApplication.resources
				.getStringArray(R.array.singleLineLabels);
		colors = new int[] { Color.BLUE };
		names = BaseApplication.resources
				.getStringArray(R.array.singleLineSeriesNames);
		params = new double[] { 10 };
		maxValues = new double[] { 999.0 };
		precisionValues = new double[] { 1.0 };
		data = new double[1][];
		// With the default period this gives "MAE10"; the cast drops any fraction of params[0].
		cachedName = prefix + (int) params[0];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries hcs) {
		double[] dailyValues = hcs.getDataArray(option.id);
		int realXySize = emaSeries.getSize(), xySize = hcs.mXY.getSize();
		if (data == null) {
			realXySize = 0;
			data = new double[1][];
		}
		int newValues = xySize - realXySize;
		// A plotted series longer than the source data forces a full rebuild from index 0, which
		// then takes the creation branch below.
		if (newValues < 0) {
			realXySize = 0;
		}
		int step = (int) params[0];
		// With params[0] of 10, alpha is 2 / 11, about 0.18, and the seed window is 10 values.
		double alpha = 2.0 / (params[0] + 1);
		// Starting one before the end of the plotted series recomputes the last stored point as
		// well as any new ones. On an empty series it starts at 0.
		int updateIndex = Math.max(0, realXySize - 1);
		data[0] = computeEma(dailyValues, 0, updateIndex, xySize, alpha, step,
				data[0]);
		int dataCount = xySize - 1;
		if (realXySize == 0) {
			// creation
			emaSeries.setDataAt(xySize, new double[][] { data[0] });
		} else if (newValues == 0) {
			// only last value update
			emaSeries.insertPoint(dataCount, new double[] { data[0][dataCount] });
		} else {
			// Appends the newValues points at indices xySize - newValues through xySize - 1,
			// oldest first.
			for (int i = newValues; i > 0; i--)
				emaSeries.appendPoint(new double[] { data[0][xySize - i] });
		}
	}

	@Override
	public XYChart[] createSeries(int studyIndex) {
		XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		XYSeriesRenderer signalRender = new XYSeriesRenderer();
		signalRender.setColor(colors[0]);
		signalRender.setViewableColumns(new int[] { 0 });
		signalRender.startIndex = (int) params[0];
		renderer.addSeriesRenderer(signalRender);
		XYSeries s = new XYSeries(names[0], studyIndex);
		dataSet.addSeries(s);
		emaSeries = s;

		series = new XYChart[] { new LineChart(dataSet, renderer) };
		applyDisplayMode(getDisplayMode());
		return series;
	}

	@Override
	public void resetColors() {
		cachedName = "";
		SimpleSeriesRenderer simpleSeriesRender = series[0].getRenderer()
				.getSeriesRendererAt(0);
		simpleSeriesRender.setColor(colors[0]);
		simpleSeriesRender.startIndex = (int) params[0];

	}

	/**
	 * Fills arr from index onward, using arr[index - 1] as the previous average. If index falls
	 * inside the first window, it restarts instead: indices below begin + step become NaN, and
	 * index begin + step - 1 gets the plain mean of the step values from begin. With begin 0 and
	 * step 10, arr[0] to arr[8] are NaN, arr[9] is the mean of vals[0..9], and the recurrence
	 * starts at 10.
	 */
	public static double[] computeEma(final double[] vals, int begin,
			int index, int l, double alpha, int step, double[] arr) {
		arr = SeriesMath.extendWithNaN(vals, arr, 0);
		double mean = 0;

		// making sure we have enought mean first
		if (index < begin + step) {
			for (int i = 0; i < begin + step && i < l; i++) {// setting NaN
																// value
				arr[i] = Double.NaN;
			}
			for (int i = begin; i < begin + step && i < l; i++) { // summ
																	// values
				mean += vals[i];
			}
			// With fewer than begin + step values, no seed is stored; the output stays NaN and the
			// loop below does not run.
			if (begin + step - 1 < l) {// setting ema value
				arr[begin + step - 1] = mean / (double) step;
			}
			index = begin + step;// updating start point
		}

		// Default index is old last values
		for (int n = index; n < l; n++) {
			// Each value blends the previous average with the new price. A NaN in arr[n - 1]
			// carries through to every later value.
			arr[n] = arr[n - 1] * (1 - alpha) + alpha * vals[n];
		}

		return arr;
	}
}
