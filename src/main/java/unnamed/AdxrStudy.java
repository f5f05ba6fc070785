/*
 * Computes ADXR, the average of the current ADX and the ADX params[2] bars earlier, and keeps it
 * on one chart line series. createSeries creates adxrSeries, which setupSeries needs. setupSeries
 * restarts at the last plotted bar and calls computeAdxr, which first runs AdxStudy.computeAdx on
 * the shared runningSums and buffers and then averages. It then fills, rewrites or appends points.
 * Only buffers[4] is plotted, but the ADX buffers are kept between calls because each ADXR value
 * reads an ADX value from earlier bars.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import java.util.Arrays;

import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

/**
 * ADXR line study. params[0] is the DI period, params[1] the ADX smoothing period and params[2] the
 * ADXR lag. Only the ADXR buffer is plotted.
 */
public class AdxrStudy extends AbstractStudy {
	XYSeries adxrSeries;
	/**
	 * Passed through to AdxStudy.computeAdx, which saves its smoothed sums here as of the
	 * second-to-last bar.
	 */
	private double[] runningSums = new double[3]; // [minusSum, plusSum, trSum]
	private double[][] buffers;
	
	public AdxrStudy(int type) {
		super();
		this.enabled = false;
		this.type = type;
		initDefaults();
	}
	
	public void initDefaults() {
		prefix = "ADXR";
		suffix = BaseApplication.resources.getString(R.string.adxrName);
		seriesNames = BaseApplication.resources.getStringArray(R.array.oscillatorOptions);
		colors = new int[] { Color.RED };
		names = BaseApplication.resources.getStringArray(R.array.adxrSeriesNames);
		params = new double[]{14, 9, 14};
		maxValues = new double[]{999, 999, 999};
		precisionValues = new double[]{1, 1, 1};
		data = new double[1][];
		buffers = new double[5][]; //{minusDi, plusDi, dx, adx, adxr}
		cachedName = prefix + (int)params[0] + ";" + (int)params[1] + ";" + (int)params[2];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries series) {
		double[] close = series.getDataArray(104);
		double[] high  = series.getDataArray(102);
		double[] low   = series.getDataArray(103);

		final int dataSize = series.mXY.getSize();
		int oldDataSize = adxrSeries.getSize(); //indicator series
		
		if(data == null){
			data = new double[1][];
			buffers = new double[5][];
			oldDataSize = 0;
		}
		int newPoints = dataSize - oldDataSize;
		if(newPoints < 0) { //series shrank, recompute everything
			oldDataSize = 0;
			// After the series shrinks, the saved sums refer to removed bars, so they are cleared
			// along with the full recompute.
			runningSums = new double[3];
		}
		
		final int dIndex = (int)params[0];
		final int adxIndex = (int)params[1];
		final int adxrIndex = (int)params[2];

		// computeAdxr takes adxrIndex before adxIndex, the reverse of the params order, so the
		// arguments are passed in that order here.
		buffers = computeAdxr(close, high, low, 0, Math.max(0, oldDataSize - 1), dataSize, dIndex, adxrIndex, adxIndex, runningSums, buffers[0], buffers[1], buffers[2], buffers[3], buffers[4]);
		data[0] = buffers[4];
		
		final int lastIndex  = dataSize - 1;
		if(oldDataSize == 0){
			adxrSeries.setDataAt(dataSize, new double[][]{data[0]});
		} else if (newPoints == 0) {
			adxrSeries.insertPoint(lastIndex, new double[]{data[0][lastIndex]});
		} else  {
			for (int i = newPoints; i > 0; --i) {
				adxrSeries.appendPoint(new double[]{data[0][dataSize - i]});
			}
		}
	}

	public static double[][] computeAdxr(double[] close, double[] high, double[] low, final int zeroIdx, final int startIndex, final int dataSize, final int dIndex, final int adxrIndex, final int adxIndex,
			double[] runningSums, double[] minusDi, double[] plusDi, double[] dx, double[] adx, double[] adxr){
		// calc ADX values
		adx = AdxStudy.computeAdx(close, high, low, zeroIdx, startIndex, dataSize, dIndex, adxIndex, runningSums, minusDi, plusDi, dx, adx)[3];

		// calc ADXR
		//ADXR = (ADX + ADX adxrIndex bars earlier) / 2
		adxr = SeriesMath.extendWithNaN(close, adxr, 0);
		// Starting at dIndex + adxrIndex keeps currIdx - adxrIndex at or after dIndex, the first
		// bar with an ADX value: with 14 and 14, the first ADXR at bar 28 averages adx[28] and
		// adx[14].
		int calcIndex = Math.max(dIndex + adxrIndex + zeroIdx, startIndex);
		for (int currIdx = calcIndex; currIdx < dataSize; currIdx++) {
			adxr[currIdx] = (adx[currIdx] + adx[currIdx - adxrIndex]) / 2.0;
		}
		
		//values before the first full ADXR window are undefined
		if(startIndex < dIndex + adxrIndex + zeroIdx) {
			// Only when computation starts inside the warm-up are the bars up to that index,
			// capped at dataSize, marked undefined with NaN.
			int toIndex = Math.min(dataSize, dIndex + adxrIndex + zeroIdx);
			Arrays.fill(adxr, 0, toIndex, Double.NaN);
		}
		return new double[][]{minusDi, plusDi, dx, adx, adxr};
	}
	
	@Override
	public XYChart[] createSeries(int studyIndex) {
		final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		renderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.mYPointsLabeled = 0;
		seriesRenderer.setColor(colors[0]);
		// Drawing starts where ADXR first has a value, params[0] + params[2].
		int startIndex = (int) (params[0] + params[2]);
		seriesRenderer.startIndex = startIndex;
		renderer.addSeriesRenderer(seriesRenderer);
		
		XYSeries adxrSeries = new XYSeries(names[0],studyIndex);
		dataset.addSeries(adxrSeries);
		this.adxrSeries = adxrSeries;
		
		this.series = new XYChart[] { new LineChart(dataset, renderer) };
		this.applyDisplayMode(getDisplayMode());
		return this.series;
	}

	@Override
	public void resetColors() {
		cachedName = "";
		
		SimpleSeriesRenderer renderer = series[0].getRenderer().getSeriesRendererAt(0);
		renderer.setColor(colors[0]);
		// Matches the start index set in createSeries and recomputes it from the current params.
		renderer.startIndex = (int) (params[0] + params[2]);
	}

	@Override
	public synchronized void clearData() {
		super.clearData();
		// Resets the carried sums so the next full computation starts from zero.
		runningSums = new double[3];
	}
	
}
