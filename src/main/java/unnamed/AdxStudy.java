/*
 * Computes an ADX line from close, high and low arrays and keeps it on one chart line series,
 * updating it as bars arrive. createSeries must run first, because it creates adxSeries, which
 * setupSeries reads and writes. setupSeries works out how many bars are new and calls the static
 * computeAdx from the last plotted bar onward, resuming from the smoothed sums saved in
 * runningSums. It then fills, rewrites or appends points of adxSeries. AdxrStudy also calls
 * computeAdx and reads its ADX buffer.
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
 * ADX line study. params[0] is the DI period (default 14) and params[1] the ADX smoothing period
 * (default 9). Only the ADX buffer is plotted.
 */
public class AdxStudy extends AbstractStudy {
	XYSeries adxSeries;
	/**
	 * computeAdx saves the smoothed sums here as of bar dataSize - 2. The next call restarts at
	 * the last bar already shown, so it resumes from the state just before that bar.
	 */
	private double[] runningSums = new double[3]; // [minusSum, plusSum, trSum]
	/**
	 * Holds the four arrays returned by computeAdx between calls, so they are passed back in and
	 * bars before the restart index keep their values; buffers[3] is the plotted ADX.
	 */
	private double[][] buffers;
	
	public AdxStudy(int type) {
		super();
		this.enabled = false;
		this.type = type;
		initDefaults();
	}
	
	public void initDefaults() {
		prefix = "ADX";
		suffix = BaseApplication.resources.getString(R.string.adxName);
		seriesNames = BaseApplication.resources.getStringArray(R.array.oscillatorOptions);
		colors = new int[] { Color.CYAN };
		names = BaseApplication.resources.getStringArray(R.array.adxSeriesNames);
		params = new double[]{14, 9};
		maxValues = new double[]{999, 999};
		precisionValues = new double[]{1, 1};
		data = new double[1][];
		buffers = new double[4][];//{minusDi, plusDi, dx, adx}
		cachedName = prefix + (int)params[0] + ";" + (int)params[1];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries series) {
		double[] close = series.getDataArray(104);
		double[] high  = series.getDataArray(102);
		double[] low   = series.getDataArray(103);

		final int dataSize = series.mXY.getSize();
		// Number of points already plotted; comparing it with dataSize tells a full fill, a
		// rewrite of the last bar and new bars apart.
		int oldDataSize = adxSeries.getSize(); //indicator series
		
		// A null data forces a full rebuild with fresh buffers.
		if(data == null){
			data = new double[1][];
			buffers = new double[4][];
			oldDataSize = 0;
		}
		int newPoints = dataSize - oldDataSize;
		if(newPoints < 0) { //series shrank, recompute everything
			oldDataSize = 0;
			// The saved sums describe bars that no longer exist, so smoothing restarts from zero
			// along with the full recompute.
			runningSums = new double[3];
		}
		
		final int dIndex = (int)params[0];
		final int adxIndex = (int)params[1];

		// Starts one bar before oldDataSize because the last plotted bar may have changed since
		// the previous call; on a full rebuild this is 0.
		buffers = computeAdx(close, high, low, 0, Math.max(0, oldDataSize - 1), dataSize, dIndex, adxIndex, runningSums, buffers[0], buffers[1], buffers[2], buffers[3]);
		data[0] = buffers[3];
		
		final int lastIndex  = dataSize - 1;
		if(oldDataSize == 0){
			adxSeries.setDataAt(dataSize, new double[][]{data[0]});
		} else if (newPoints == 0) {
			adxSeries.insertPoint(lastIndex, new double[]{data[0][lastIndex]});
		} else  {
			// Appends the oldest bar first: with dataSize 12 and newPoints 2 it adds indices 10
			// and then 11.
			for (int i = newPoints; i > 0; --i) {
				adxSeries.appendPoint(new double[]{data[0][dataSize - i]});
			}
		}
	}

	@Override
	public XYChart[] createSeries(int studyIndex) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.mYPointsLabeled = 0;
		seriesRenderer.setColor(colors[0]);
		// Bars before the DI period get no value from the main loop of computeAdx, so drawing
		// starts at params[0].
		seriesRenderer.startIndex = (int) params[0];
		renderer.addSeriesRenderer(seriesRenderer);
		
		XYSeries adxSeries = new XYSeries(names[0],studyIndex);
		dataset.addSeries(adxSeries);
		this.adxSeries = adxSeries;
		this.series = new XYChart[] { new LineChart(dataset, renderer) };
		this.applyDisplayMode(getDisplayMode());
		return this.series;
	}

	@Override
	public void resetColors() {
		cachedName = "";
		SimpleSeriesRenderer renderer = series[0].getRenderer().getSeriesRendererAt(0);
		renderer.setColor(colors[0]);
		renderer.startIndex = (int) params[0];
	}

	public static double[][] computeAdx(double[] close, double[] high, double[] low, final int zeroIdx, final int startIndex, final int dataSize, final int dIndex, final int adxIndex,
			double[] runningSums, double[] minusDi, double[] plusDi, double[] dx, double[] adx){
		minusDi = SeriesMath.extendWithNaN(close, minusDi, 0);
		plusDi = SeriesMath.extendWithNaN(close, plusDi, 0);
		dx = SeriesMath.extendWithNaN(close, dx, 0);
		adx = SeriesMath.extendWithNaN(close, adx, 0);
		
		double sumDmMinus = runningSums[0];
		double sumDmPlus = runningSums[1];
		double sumTrueRange = runningSums[2]; 

		// Seed sums are built only when computation starts inside the first dIndex bars; later
		// calls rely on runningSums instead. The loop starts at zeroIdx + 1 because each bar needs
		// the previous bar's high, low and close.
		if (startIndex < dIndex + zeroIdx) {
			// Calculate sum of DMs (+ and -) and of the true range
			for (int currIdx = zeroIdx + 1; currIdx < dIndex + zeroIdx && currIdx < dataSize; ++currIdx) {
				final double dmPlus = DmiStudy.PlusDM(high[currIdx], low[currIdx], high[currIdx - 1], low[currIdx - 1]);
				final double dmMinus = DmiStudy.MinusDM(high[currIdx], low[currIdx], high[currIdx - 1], low[currIdx - 1]);
				if (dmPlus > dmMinus) sumDmPlus += dmPlus;
				else sumDmMinus += dmMinus;
				sumTrueRange += Math.max(Math.abs(high[currIdx] - low[currIdx]), Math.max(Math.abs(high[currIdx] - close[currIdx - 1]), Math.abs(low[currIdx] - close[currIdx - 1])));
			}
		}
		
		final double dIdxMinus = dIndex - 1.0;

		//calculate time series values (-DM, +DM)
		int calcIndex = Math.max(dIndex + zeroIdx, startIndex);
		for (int currIdx = calcIndex; currIdx < dataSize; ++currIdx) {
			double dmPlus = DmiStudy.PlusDM(high[currIdx], low[currIdx], high[currIdx - 1], low[currIdx - 1]);
			double dmMinus = DmiStudy.MinusDM(high[currIdx], low[currIdx], high[currIdx - 1], low[currIdx - 1]);
			// Only the larger directional move counts for a bar; on a tie, +DM is the one set to
			// zero.
			if (dmPlus > dmMinus) {
				dmMinus = 0;
			} else {
				dmPlus = 0;
			}
			
			final double trueRange = Math.max(Math.abs(high[currIdx] - low[currIdx]), Math.max(Math.abs(high[currIdx] - close[currIdx - 1]), Math.abs(low[currIdx] - close[currIdx - 1])));
			// Each sum keeps (dIndex - 1) / dIndex of its old value and adds the new one: with
			// dIndex 14, a sum of 28 and a new +DM of 3 give 3 + 13 * 28 / 14 = 29.
			sumDmPlus  = dmPlus + (dIdxMinus * sumDmPlus  / dIndex);
			sumDmMinus = dmMinus + (dIdxMinus * sumDmMinus / dIndex);
			sumTrueRange   = trueRange + (dIdxMinus * sumTrueRange   / dIndex);
			
			// A true range sum of zero, as with flat prices, gives a DI of 0 instead of NaN or
			// infinity.
			if (sumTrueRange != 0) {
				plusDi[currIdx] = sumDmPlus * 100.0 / sumTrueRange;
			} else {
				plusDi[currIdx] = 0;
			}
			if (sumTrueRange != 0) {
				minusDi[currIdx] = sumDmMinus * 100.0 / sumTrueRange;
			} else {
				minusDi[currIdx] = 0;
			}
			
			// Example: a +DI of 30 and a -DI of 10 give |30 - 10| * 100 / 40 = 50.
			if((minusDi[currIdx] + plusDi[currIdx]) == 0) {
				dx[currIdx] = 0;
			} else {
				dx[currIdx] = Math.abs(plusDi[currIdx] - minusDi[currIdx]) * 100.0 / (plusDi[currIdx] + minusDi[currIdx]); 				
			}
			// The sums are saved one bar before the end, because the next incremental call
			// recomputes the last bar and would otherwise smooth it in twice.
			if(currIdx == dataSize - 2){
				runningSums[0] = sumDmMinus;
				runningSums[1] = sumDmPlus;
				runningSums[2] = sumTrueRange;
			}
		}
		
		//enter first adx value
		if (calcIndex < dataSize) {
			// On an incremental call this is the ADX already computed for the previous bar. A NaN
			// counts as 0, so the first ADX of a fresh series is dx / adxIndex.
			double prevAdx = adx[calcIndex - 1];
			if (Double.isNaN(prevAdx)) prevAdx = 0;
			adx[calcIndex] = ((prevAdx * (adxIndex - 1.0)) + dx[calcIndex]) / adxIndex;
		}

		//smooth the remaining DX values into ADX
		for (int currIdx = calcIndex + 1; currIdx < dataSize; ++currIdx) {
			// Example with adxIndex 9: a previous ADX of 20 and a DX of 29 give (20 * 8 + 29) / 9
			// = 21.
			adx[currIdx] = (adx[currIdx - 1] * (adxIndex - 1.0) + dx[currIdx]) / adxIndex;
		}

		return new double[][]{minusDi, plusDi, dx, adx};
	}

	@Override
	public synchronized void clearData() {
		super.clearData();
		// Clears the carried sums so the next rebuild starts smoothing from zero.
		runningSums = new double[3];
	}
}
