/*
 * Computes an average true range line from close, high and low arrays and keeps it on one chart
 * line series. createSeries creates atrSeries, which setupSeries needs. setupSeries restarts one
 * bar before the points already plotted and passes the current output array and the carried
 * running sum into computeAtr. computeAtr writes each bar's true range into a scratch buffer and
 * averages it with SmaStudy.rollingAverage. setupSeries then fills, rewrites or appends points.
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

/**
 * Average true range study. params[0] is the averaging period, default 15.
 */
public class AtrStudy extends AbstractStudy {
	XYSeries atrSeries;
	/**
	 * Index 0 holds the ATR output and shares its array with data[0]; index 1 is scratch space for
	 * the per-bar true range.
	 */
	double[][] outputBuffers = new double[2][];
	/**
	 * Running sum carried between calls through SmaStudy.rollingAverage. It is reset whenever data is
	 * null.
	 */
	double[] sumState = new double[1];

	public AtrStudy(int type) {
		super();
		this.enabled = false;
		this.type = type;
		initDefaults();
	}

	public void initDefaults() {
		constValue = 0;
		prefix = "ATR";
		suffix = BaseApplication.resources.getString(R.string.atrName);
		seriesNames = BaseApplication.resources.getStringArray(R.array.oscillatorOptions);
		colors = new int[] { Color.RED };
		names = BaseApplication.resources.getStringArray(R.array.atrSeriesNames);
		params = new double[] { 15 };
		maxValues = new double[] { 999 };
		precisionValues = new double[] { 1 };
		data = new double[1][];
		sumState = new double[1];
		cachedName = prefix + (int) params[0];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries series) {
		double[] close = series.getDataArray(104);
		double[] low = series.getDataArray(103);
		double[] high = series.getDataArray(102);

		final int size = series.mXY.getSize();
		// Number of points already plotted, used to choose between a full fill, a rewrite of the
		// last bar and appending.
		int zeroIndex = atrSeries.getSize();

		// A null data means a full rebuild: buffers and running sum are reset, and zeroIndex 0 forces
		// a full fill below.
		if (data == null) {
			data = new double[1][];
			outputBuffers = new double[2][];
			sumState = new double[1];
			zeroIndex = 0;
		}
		
		final int period = (int) params[0];
		// The last plotted bar is recomputed because its prices may have changed since the
		// previous call.
		final int startIdx = Math.max(0, zeroIndex - 1);
		// Hands the current output array to computeAtr, so the values before startIdx are passed
		// back in rather than rebuilt.
		outputBuffers[0] = data[0];
		outputBuffers = computeAtr(close, high, low, 0, startIdx, sumState, size, period, outputBuffers);
		data[0] = outputBuffers[0];

		// First fill, replacement of the last bar, or otherwise every new bar is appended.
		if (zeroIndex == 0) {
			atrSeries.setDataAt(size, data);
		} else if (size == zeroIndex) {
			atrSeries.insertPoint(size - 1, new double[] { data[0][size - 1] });
		} else {
			// Appends indices zeroIndex through size - 1, oldest first.
			for (int i = zeroIndex; i < size; i++)
				atrSeries.appendPoint(new double[] { data[0][i] });
		}
	}

	@Override
	public XYChart[] createSeries(int studyIndex) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setYLabels(3);
		renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(colors[0]);
		seriesRenderer.setViewableColumns(new int[] { 0 });
		seriesRenderer.mYPointsLabeled = 0;
		seriesRenderer.constValue = constValue;
		// The ATR averages params[0] bars of true range, so drawing starts at the averaging
		// period.
		seriesRenderer.startIndex = (int) (params[0]);
		renderer.addSeriesRenderer(seriesRenderer);
		XYSeries atrSeries = new XYSeries(names[0], studyIndex);
		dataset.addSeries(atrSeries);
		this.atrSeries = atrSeries;
		this.series = new XYChart[] { new LineChart(dataset, renderer) };
		this.applyDisplayMode(getDisplayMode());
		return this.series;
	}

	@Override
	public void resetColors() {
		cachedName = "";
		SimpleSeriesRenderer renderer = series[0].getRenderer().getSeriesRendererAt(0);
		renderer.setColor(colors[0]);
		renderer.startIndex = (int) (params[0]);
	}

	public static double[][] computeAtr(double[] close, double[] high, double[] low, final int zeroIdx, final int startIdx, double[] sumState, final int dataSize,
			final int period, double[][] outputBuffers) {
		outputBuffers[0] = SeriesMath.extendWithNaN(close, outputBuffers[0], 0);
		outputBuffers[1] = SeriesMath.extendWithNaN(close, outputBuffers[1], 0);
		final double[] outputSeries = outputBuffers[0];
		final double[] tmpSeries = outputBuffers[1];

		// true range of each bar, using the previous close where it widens the range
		for (int i = startIdx; i < dataSize; ++i) {
			double h = high[i];
			double l = low[i];
			// Bar 0 has no previous close, so its own close is used.
			final double c = (i > 0) ? close[i - 1] : close[i];
			// Widening the range with the previous close gives max(high, prevClose) - min(low,
			// prevClose): a high of 10, a low of 8 and a previous close of 11 give 11 - 8 = 3.
			if (c < l) {
				l = c;
			}
			if (c > h) {
				h = c;
			}
			tmpSeries[i] = h - l;
		}
		// sumState is the running sum carried over from the previous call, which lets the average
		// continue from startIdx.
		outputBuffers[0] = SmaStudy.rollingAverage(tmpSeries, zeroIdx, startIdx, sumState, dataSize, period, outputSeries);
		return outputBuffers;
	}
}
