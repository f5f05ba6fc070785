/*
 * Computes MACD from one price column: a fast EMA minus a slow EMA, a signal line that smooths
 * that difference, and a histogram of their gap. The results are shown as two line charts and a
 * bar chart. createSeries(int) builds the charts and the three XYSeries fields, and it must run
 * before setupSeries. setupSeries then passes the previous arrays into computeMacd so only the
 * tail is recomputed. The fastEma and slowEma fields carry smoother state from one update to the
 * next, until clearData() drops them.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.chart.BarChart;
import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

/**
 * Three outputs come from the periods in params: params[0] fast, params[1] slow and params[2]
 * signal, in the order computeMacd takes them.
 */
public class MacdStudy extends AbstractStudy {

	/**
	 * Each field is assigned by createSeries(int), in the same order as data[0], data[1] and
	 * data[2].
	 */
	XYSeries macdSeries, signalSeries, histogramSeries;

	/**
	 * The EMA arrays are kept between calls and passed back into ExponentialSmoother on the next
	 * update. clearData() sets them to null.
	 */
	double[] fastEma, slowEma;

	public MacdStudy(int type) {
		enabled = false;
		this.type = type;
		initialize();
	}

	public void initialize() {
		constValue = 0;
		prefix = "MACD";
		suffix = BaseApplication.resources.getString(R.string.macdTitle);
		option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.priceSourceLabel),
				104, new short[] { 101, 102, 103, 104 },
				BaseApplication.resources
						.getStringArray(R.array.priceSourceNames));
		seriesNames = BaseApplication.resources
				.getStringArray(R.array.macdLabels);
		colors = new int[] { Color.MAGENTA, Color.GREEN, Color.RED };
		names = BaseApplication.resources
				.getStringArray(R.array.macdSeriesNames);
		params = new double[] { 12, 26, 9 };
		maxValues = new double[] { 999.0, 999.0, 999.0 };
		precisionValues = new double[] { 1.0, 1.0, 1.0 };
		data = new double[3][];
		// Doubles concatenate with a fraction, so the defaults give "MACD12.0;26.0;9.0".
		cachedName = prefix + params[0] + ";" + params[1] + ";" + params[2];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries hcs) {
		double[] dailyValues = hcs.getDataArray(option.id);
		// updateIndex takes the last index stored by the previous call before dataCount is
		// overwritten. This makes computeMacd redo the old last point and everything after it.
		int xySize = hcs.mXY.getSize(), updateIndex = dataCount;
		dataCount = xySize - 1;
		// macdSeries is null until createSeries(int) has run, so createSeries(int) must be called before
		// this method.
		int realXySize = macdSeries.getSize();
		// A null data means earlier results are gone. Treating the series as empty makes the whole
		// arrays go out below.
		if (data == null) {
			data = new double[3][];
			realXySize = 0;
		}
		// The three previous rows are passed back in, and computeMacd returns them, extended, as
		// the new data.
		data = computeMacd(dailyValues, updateIndex, xySize, params[0],
				params[1], params[2], data[0], data[1], data[2]);
		// Only this case passes full arrays. The other two pass single values: the one at x, the new
		// last index, or each new index in turn.
		if (realXySize == 0) {
			macdSeries.setDataAt(xySize, new double[][] { data[0] });
			signalSeries.setDataAt(xySize, new double[][] { data[1] });
			histogramSeries.setDataAt(xySize, new double[][] { data[2] });
		} else if (xySize == realXySize) {
			macdSeries.insertPoint(dataCount, new double[] { data[0][dataCount] });
			signalSeries.insertPoint(dataCount, new double[] { data[1][dataCount] });
			histogramSeries.insertPoint(dataCount, new double[] { data[2][dataCount] });
		} else {
			for (int i = realXySize; i < xySize; i++) {
				macdSeries.appendPoint(new double[] { data[0][i] });
				signalSeries.appendPoint(new double[] { data[1][i] });
				histogramSeries.appendPoint(new double[] { data[2][i] });
			}
		}
	}

	@Override
	public XYChart[] createSeries(int studyIndex) {
		XYMultipleSeriesDataset macdDataSet = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer macdRender = new XYMultipleSeriesRenderer();
		macdRender.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		macdRender.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		macdRender.setYLabels(3);
		XYSeriesRenderer signalRender = new XYSeriesRenderer();
		signalRender.setColor(colors[0]);
		signalRender.setViewableColumns(new int[] { 0 });
		signalRender.mYPointsLabeled = 0;
		signalRender.constValue = constValue;
		// All three renderers take params[0] as startIndex, which is 12 by default.
		signalRender.startIndex = (int) params[0];
		macdRender.addSeriesRenderer(signalRender);
		XYSeries s = new XYSeries(names[0], studyIndex);
		macdDataSet.addSeries(s);
		LineChart lineChart = new LineChart(macdDataSet, macdRender);

		XYMultipleSeriesDataset signalDataSet = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer signalRender2 = new XYMultipleSeriesRenderer();
		signalRender2.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		signalRender2.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		signalRender2.setYLabels(3);
		signalRender = new XYSeriesRenderer();
		signalRender.setColor(colors[1]);
		signalRender.setViewableColumns(new int[] { 0 });
		signalRender.startIndex = (int) params[0];
		signalRender2.addSeriesRenderer(signalRender);
		XYSeries signal = new XYSeries(names[1], studyIndex);
		signalDataSet.addSeries(signal);
		LineChart signalLineChart = new LineChart(signalDataSet, signalRender2);

		XYMultipleSeriesDataset barDataSet = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer barRender = new XYMultipleSeriesRenderer();
		barRender.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		barRender.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		barRender.setYLabels(3);
		XYSeriesRenderer barSeriesRender = new XYSeriesRenderer();
		barSeriesRender.setColor(colors[2]);
		barSeriesRender.setViewableColumns(new int[] { 0 });
		barSeriesRender.startIndex = (int) params[0];
		barRender.addSeriesRenderer(barSeriesRender);
		XYSeries bar = new XYSeries(names[2], studyIndex);
		barDataSet.addSeries(bar);
		// The third chart draws the histogram as bars, while macd and signal are drawn as lines.
		BarChart barChart = new BarChart(barDataSet, barRender, BarChart.Type.DEFAULT);

		// resetColors() reads series[0], series[1] and series[2] as macd, signal and histogram, so it
		// depends on this method having run first.
		series = new XYChart[] { lineChart, signalLineChart, barChart };
		macdSeries = s;
		signalSeries = signal;
		histogramSeries = bar;
		applyDisplayMode(getDisplayMode());
		return series;
	}

	@Override
	public void resetColors() {
		cachedName = "";
		SimpleSeriesRenderer signalRender = series[0].getRenderer()
				.getSeriesRendererAt(0);
		signalRender.setColor(colors[0]);
		signalRender.startIndex = (int) params[0];
		SimpleSeriesRenderer signalSimpleRenderer = series[1]
				.getRenderer().getSeriesRendererAt(0);
		signalSimpleRenderer.setColor(colors[1]);
		signalSimpleRenderer.startIndex = (int) params[0];
		SimpleSeriesRenderer histogramRenderer = series[2]
				.getRenderer().getSeriesRendererAt(0);
		histogramRenderer.setColor(colors[2]);
		histogramRenderer.startIndex = (int) params[0];
	}

	/**
	 * Extends the three output arrays to match vals, then fills each from index up to l. The slow
	 * and fast EMAs come first, then macd is taken as their difference. The signal is a smoothing
	 * of macd, and the histogram is macd minus signal. Arrays passed in keep their values below
	 * index, so later calls only touch the tail.
	 */
	public double[][] computeMacd(final double[] vals, int index, int l,
			double fastMa, double slowMa, double signalMa, double[] macdArr,
			double[] signalArr, double[] histogramArr) {

		macdArr = SeriesMath.extendWithNaN(vals, macdArr, 0);
		signalArr = SeriesMath.extendWithNaN(vals, signalArr, 0);
		histogramArr = SeriesMath.extendWithNaN(vals, histogramArr, 0);

		// With the defaults 12, 26 and 9, the alphas are 2 / 13, 2 / 27 and 2 / 10 = 0.2.
		double fastAlpha = 2.0 / (fastMa + 1);
		double slowAlpha = 2.0 / (slowMa + 1);
		double signalAlpha = 2.0 / (1 + signalMa);

		// On a full rebuild, only position 0 is zeroed in all three arrays, since the loop bound
		// is j <= 0.
		if (index == 0) { // the 0. index is set with 0
			for (int j = 0; j <= index && j < l; j++) {
				macdArr[j] = 0;
				signalArr[j] = 0;
				histogramArr[j] = 0;
			}
		}

		// When there is nothing new past index, the arrays are returned as they were extended,
		// without running the smoothers.
		if (index >= l) {
			// No updates to calculate
			return new double[][] { macdArr, signalArr, histogramArr };
		}

		// The results are stored in the fields, so the next call hands the same arrays back to
		// ExponentialSmoother. The periods are passed truncated to int.
		slowEma = ExponentialSmoother.smooth(vals, index, l, slowAlpha,
				(int) slowMa, slowEma);
		fastEma = ExponentialSmoother.smooth(vals, index, l, fastAlpha,
				(int) fastMa, fastEma);

		if (index == 0) {
			for (int j = 0; j < index; j++) {
				macdArr[j] = 0;
			}
		}

		// Default index is old last values
		for (int n = index; n < l; n++) {
			macdArr[n] = fastEma[n] - slowEma[n];
		}

		// The signal smooths the macd values just written, so it must run after the loop above has
		// filled macdArr up to l.
		signalArr = ExponentialSmoother.smooth(macdArr, index, l, signalAlpha,
				(int) signalMa, signalArr);

		if (index == 0) {
			for (int j = 0; j < index; j++) {
				histogramArr[j] = 0;
			}
		}

		// Default index is old last values
		for (int n = index; n < l; n++) {
			// The histogram is positive wherever macd is above its signal line.
			histogramArr[n] = macdArr[n] - signalArr[n];
		}
		return new double[][] { macdArr, signalArr, histogramArr };
	}

	@Override
	public ParamTypes getParamType(int paramIndex) {
		return ParamTypes.DOUBLE;
	}

	@Override
	public synchronized void clearData() {
		// The EMA state is dropped before super.clearData(), so the next computeMacd starts the
		// smoothers with null arrays.
		fastEma = null;
		slowEma = null;
		super.clearData();

	}

	@Override
	public int getPrecision(int index) {
		// Counts the decimals up to the last nonzero digit after the point. For example, "12.50"
		// gives 1, "0.125" gives 3 and "26" gives 0.
		int i = 0, precision = 0;
		String temp = AxisTicks.formatValue(params[index]);
		int dotIndex = temp.indexOf('.');
		if (dotIndex == -1) {
			precision = 0;
		} else {
			temp = temp.substring(dotIndex + 1);
			for (i = 0; i < temp.length(); i++) {
				if (temp.charAt(i) != '0') {
					precision = i + 1;
				}
			}
		}
		// fix max precision at 6
		return precision > 6 ? 6 : precision;
	}

	@Override
	public boolean hasPrecision(int paramIndex) {
		return true;
	}
}
