/*
 * Computes momentum, the difference between each price and the price a set number of bars earlier,
 * over one price column, and shows it as a single line series. createSeries(int) must run before
 * setupSeries, because it sets momentumSeries, which setupSeries reads. setupSeries has
 * computeMomentum refill data[0] from the last plotted index and then sends the series either the
 * whole array, the last point, or the appended points.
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

public class MomentumStudy extends AbstractStudy {

	XYSeries momentumSeries;

	public MomentumStudy(int type) {
		enabled = false;
		this.type = type;
		initialize();
	}

	/**
	 * Default params
	 */
	public void initialize() {
		constValue = 0;
		prefix = "MOM";
		suffix = BaseApplication.resources.getString(R.string.momentumTitle);
		option = new AbstractStudy.StudyOption(
				BaseApplication.resources.getString(R.string.priceSourceLabel),
				104, new short[] { 101, 102, 103, 104 },
				BaseApplication.resources
						.getStringArray(R.array.priceSourceNames));
		seriesNames = BaseApplication.resources
				.getStringArray(R.array.singleLineLabels);
		colors = new int[] { Color.RED };
		names = BaseApplication.resources
				.getStringArray(R.array.singleLineSeriesNames);
		params = new double[] { 10 };
		maxValues = new double[] { 999.0 };
		precisionValues = new double[] { 1.0 };
		data = new double[1][];
		// With the default lag this gives "MOM10".
		cachedName = prefix + (int) params[0];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries hcs) {
		double[] dailyValues = hcs.getDataArray(option.id);
		int rXySize = momentumSeries.getSize(), xySize = hcs.mXY.getSize();
		if (data == null) {
			data = new double[1][];
			rXySize = 0;
		}
		// Restarts one before the end of the plotted series, so the last point is recomputed along
		// with any new ones.
		int updateIndex = Math.max(0, rXySize - 1);
		data[0] = computeMomentum(dailyValues, updateIndex, xySize,
				(int) params[0], data[0]);
		if (rXySize == 0) {
			// The whole data matrix is passed here; this is valid because it holds exactly one
			// row.
			momentumSeries.setDataAt(xySize, data);
		} else if (xySize == rXySize) {
			momentumSeries.insertPoint(xySize - 1, new double[] { data[0][xySize - 1] });
		} else {
			// Appends every index from the old size up to xySize - 1, in order.
			for (int i = rXySize; i < xySize; i++)
				momentumSeries.appendPoint(new double[] { data[0][i] });
		}
	}

	@Override
	public XYChart[] createSeries(int studyIndex) {
		XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setYLabels(3);
		renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		XYSeriesRenderer signalRender = new XYSeriesRenderer();
		signalRender.setColor(colors[0]);
		signalRender.setViewableColumns(new int[] { 0 });
		signalRender.mYPointsLabeled = 0;
		signalRender.constValue = constValue;
		signalRender.startIndex = (int) params[0];
		renderer.addSeriesRenderer(signalRender);
		XYSeries s = new XYSeries(names[0], studyIndex);
		dataSet.addSeries(s);
		momentumSeries = s;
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
	 * ls is the lag, and i is where recomputation starts. Each output from ls on is vals[n] -
	 * vals[n - ls]. With ls 10, arr[0] to arr[9] are NaN and arr[10] = vals[10] - vals[0].
	 */
	public static double[] computeMomentum(double[] vals, int i, int dataCount,
			int ls, double[] arr) {

		arr = SeriesMath.extendWithNaN(vals, arr, 0);

		// A start inside the first lag window sets NaN up to i + ls - 1 and moves the start to ls.
		// The loop below then rewrites every index from ls, including the one set just above.
		if (i < ls) {
			if (i + ls < dataCount) {
				arr[i + ls] = vals[i + ls] - vals[i];
			}
			for (int n = 0; n < i + ls && n < dataCount; n++) {
				arr[n] = Double.NaN;
			}
			i = ls;
		}

		// Default index is old last values
		for (int n = i; n < dataCount; n++) {
			// Requires n >= ls, which the branch above guarantees by raising i to ls.
			arr[n] = vals[n] - vals[n - ls];
		}
		return arr;
	}
}
