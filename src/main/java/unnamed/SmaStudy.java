/*
 * Computes a simple moving average over one price column and keeps a single line series in step
 * with it. createSeries(int) must run before setupSeries, because it sets smaSeries. On each
 * update, setupSeries calls rollingAverage from the last plotted index. runningSum carries the
 * window sum between calls, so resuming costs one subtraction and one addition per point instead
 * of re-adding the window. The plotted series then gets the whole array, the last point, or the
 * appended points.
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

public class SmaStudy extends AbstractStudy {

	XYSeries smaSeries;
	/**
	 * Holds the window sum that rollingAverage saves in slot 0 and reads back on the next update;
	 * it is reset to 0 whenever data is rebuilt.
	 */
	double[] runningSum = new double[1];

	public SmaStudy(int type) {
		this.type = type;
		initialize();
	}

	public void initialize() {
		prefix = "MVG";
		suffix = BaseApplication.resources.getString(R.string.smaTitle);
		option = new AbstractStudy.StudyOption(
				BaseApplication.resources.getString(R.string.priceSourceLabel),
				104, new short[] { 101, 102, 103, 104 },
				BaseApplication.resources
						.getStringArray(R.array.priceSourceNames));
		seriesNames = BaseApplication.resources
				.getStringArray(R.array.singleLineLabels);
		colors = new int[] { Color.CYAN };
		names = BaseApplication.resources
				.getStringArray(R.array.singleLineSeriesNames);
		params = new double[] { 20 };
		maxValues = new double[] { 999.0 };
		precisionValues = new double[] { 1.0 };
		data = new double[1][];
		runningSum[0] = 0;
		cachedName = prefix + (int) params[0];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries hcs) {
		double[] dailyValues = hcs.getDataArray(option.id);
		int xySize = hcs.mXY.getSize(), rXySize = smaSeries.getSize();
		if (data == null) {
			rXySize = 0;
			data = new double[1][];
			// Zeroing the sum here matters because a rebuild starts rollingAverage inside the
			// first window, where it sums from scratch.
			runningSum[0] = 0;
		}
		int newValues = xySize - rXySize;
		if (newValues < 0) {
			rXySize = 0;
		}
		int step = (int) params[0];
		// On a resume this equals the l - 1 of the previous call, which is exactly where
		// rollingAverage saved the sum in runningSum.
		int updateIndex = Math.max(0, rXySize - 1);
		data[0] = rollingAverage(dailyValues, 0, updateIndex, runningSum,
				xySize, step, data[0]);
		int dataCount = xySize - 1;
		if (rXySize == 0) {
			// creation
			smaSeries.setDataAt(xySize, new double[][] { data[0] });
		} else if (newValues == 0) {
			// only last value update
			smaSeries.insertPoint(dataCount, new double[] { data[0][dataCount] });
		} else {
			for (int i = newValues; i > 0; i--)
				smaSeries.appendPoint(new double[] { data[0][xySize - i] });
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
		smaSeries = s;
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
	 * pos packs the state: pos[0] is the running sum, pos[1] the window length, pos[2] the number
	 * of values to fill, and pos[3] the index whose sum is saved. It must have at least four
	 * slots. Unlike rollingAverage, the sum is saved after the value at lastIndex - 1 has been
	 * added.
	 */
	public static double[] rollingAverageResume(double[] vals, int index,
			double[] pos, double[] arr) {
		int lastIndex = (int) pos[3];
		int ls = (int) pos[1];
		int l = (int) pos[2];
		arr = SeriesMath.extendWithNaN(vals, arr, 0);
		double sum = 0f;
		if (index < ls) {
			for (int i = 0; i < ls && i < l; i++) {
				sum += vals[i];
			}
			pos[0] = sum;
			for (int n = 0; n < ls && n < l; n++) {
				arr[n] = Double.NaN;
			}
			index = ls;
		} else {
			sum = pos[0];
		}

		// Default index is old last values
		for (int n = index; n < l; n++) {
			sum = sum - vals[n - ls] + vals[n];
			// TODO: Check if only last 2 are needed
			arr[n] = sum / (double) ls;
			// Saves the sum for the window ending at lastIndex - 1, so a later call starting at
			// lastIndex can continue from it.
			if (n == lastIndex - 1) {
				pos[0] = sum;
			}
		}
		return arr;
	}

	/**
	 * Fills arr from index up to l with the mean of the ls values ending at each n. If index is
	 * inside the first window, it restarts: it sums vals[firstIndex] to vals[ls + firstIndex - 1],
	 * writes NaN up to that point, and begins at ls + firstIndex. Otherwise it takes the sum saved
	 * in pos[0].
	 */
	public static double[] rollingAverage(double[] vals, int firstIndex,
			int index, double[] pos, int l, int ls, double[] arr) {

		arr = SeriesMath.extendWithNaN(vals, arr, 0);

		double sum = 0f;
		// If l is not above ls + firstIndex, everything stays NaN and pos[0] is left unchanged,
		// because the loop below never reaches l - 1.
		if (index < ls + firstIndex) {
			int i = 0;
			for (; i < firstIndex && i < l; i++) {
				arr[i] = Double.NaN;
			}
			for (; i < ls + firstIndex && i < l; i++) { // summ values
				arr[i] = Double.NaN;
				sum += vals[i];
			}
			// With firstIndex 0 and ls 20, arr[0] to arr[19] are NaN. The first mean lands at
			// arr[20] and covers vals[1..20].
			index = ls + firstIndex;// updating start point

		} else {
			sum = pos[0];
		}

		// Default index is old last values
		for (int n = index; n < l; n++) {
			// The sum is saved before vals[l - 1] is added, so the next call can resume at l - 1,
			// which is the index setupSeries(hcs) passes as rXySize - 1.
			if (n == l - 1) {// save the running sum before the last value for resume
				pos[0] = sum;
			}
			// This slides the window by one: it drops the value ls back and adds vals[n], which
			// keeps each step constant in cost.
			sum = sum - vals[n - ls] + vals[n];

			// TODO: Check if only last 2 are needed
			arr[n] = sum / (double) ls;
		}
		return arr;
	}
}
