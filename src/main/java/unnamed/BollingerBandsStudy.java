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
 * Bollinger bands drawn as two lines. params[0] is the period (integer) and params[1] the band
 * width multiplier. state[1] is the period, state[2] the end index, state[3] the next start index
 * and state[4] the last squared-deviation sum.
 */
public class BollingerBandsStudy extends AbstractStudy {
	private double[] state = new double[5];
	private XYSeries upperBandSeries;
	private XYSeries lowerBandSeries;

	public BollingerBandsStudy(int type) {
		super();
		this.type = type;
		initDefaults();
	}

	public void initDefaults() {
		constValue = 0;
		prefix = "BOL";
		suffix = BaseApplication.resources.getString(R.string.bollingerName);
		// Price source is selectable and defaults to 104, the same close field the other studies
		// read.
		option = new AbstractStudy.StudyOption(BaseApplication.resources.getString(R.string.priceSource), 104, new short[] { 101,
				102, 103, 104 }, BaseApplication.resources.getStringArray(R.array.priceSourceNames));
		seriesNames = BaseApplication.resources.getStringArray(R.array.overlayOptions);
		colors = new int[] { Color.BLUE, Color.RED };
		names = BaseApplication.resources.getStringArray(R.array.bollingerSeriesNames);
		params = new double[] { 20, 2 };
		maxValues = new double[] { 999, 10 };
		precisionValues = new double[] { 1, 0 };
		data = new double[2][];
		// params[1] is appended as a double, so the default key is "BOL20;2.0".
		cachedName = prefix + (int) params[0] + ";" + params[1];

		state[1] = params[0]; //period
		state[3] = 0; //startIndex
		state[4] = 0; //sumDiff
	}

	@Override
	public XYChart[] createSeries(int studyIndex) {
		// upper band creation
		XYMultipleSeriesDataset upperDataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer upperRenderer = new XYMultipleSeriesRenderer();
		upperRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		upperRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		upperRenderer.setYLabels(3);
		XYSeriesRenderer upperSeriesRenderer = new XYSeriesRenderer();
		upperSeriesRenderer.setColor(colors[0]);
		upperSeriesRenderer.setViewableColumns(new int[] { 0 });
		upperSeriesRenderer.startIndex = (int) params[0];
		upperSeriesRenderer.constValue = constValue;
		upperRenderer.addSeriesRenderer(upperSeriesRenderer);
		XYSeries upperSeries = new XYSeries(names[0], studyIndex);
		upperDataset.addSeries(upperSeries);
		LineChart upperChart = new LineChart(upperDataset, upperRenderer);

		// lower band creation
		XYMultipleSeriesDataset lowerDataset = new XYMultipleSeriesDataset();
		XYMultipleSeriesRenderer lowerRenderer = new XYMultipleSeriesRenderer();
		lowerRenderer.setYLabelsAlign(Paint.Align.LEFT, studyIndex);
		lowerRenderer.setYAxisAlign(Paint.Align.RIGHT, studyIndex);
		lowerRenderer.setYLabels(3);
		XYSeriesRenderer lowerSeriesRenderer = new XYSeriesRenderer();
		lowerSeriesRenderer.setColor(colors[1]);
		lowerSeriesRenderer.setViewableColumns(new int[] { 0 });
		lowerSeriesRenderer.startIndex = (int) params[0];
		lowerRenderer.addSeriesRenderer(lowerSeriesRenderer);
		XYSeries lowerSeries = new XYSeries(names[1], studyIndex);
		lowerDataset.addSeries(lowerSeries);
		LineChart lowerChart = new LineChart(lowerDataset, lowerRenderer);

		this.series = new XYChart[] { upperChart, lowerChart };
		this.upperBandSeries = upperSeries;
		this.lowerBandSeries = lowerSeries;
		this.applyDisplayMode(getDisplayMode());
		return this.series;
	}

	@Override
	public void resetColors() {
		cachedName = "";
		SimpleSeriesRenderer renderer = series[0].getRenderer().getSeriesRendererAt(0);
		renderer.setColor(colors[0]);
		renderer.startIndex = (int) params[0];
		SimpleSeriesRenderer lowerRenderer = series[1].getRenderer().getSeriesRendererAt(0);
		lowerRenderer.setColor(colors[1]);
		lowerRenderer.startIndex = (int) params[0];
	}

	@Override
	public synchronized void setupSeries(HistoricalChartSeries series) {
		double[] closeValues = series.getDataArray(option.id);
		final int dataSize = series.mXY.getSize();
		int zeroIndex = upperBandSeries.getSize();
		final int startIndex  = (int) state[3]; //startIndex
		// The next update restarts at the current last bar, so that bar is recomputed if it
		// changes.
		state[3] = dataSize - 1; //start index of the next update
		state[2] = dataSize; //endIndex

		if (data == null) {
			data = new double[2][];
			zeroIndex = 0;
		}
		// Both outputs are extended to the input length before computeBands writes into them.
		data[0] = SeriesMath.extendWithNaN(closeValues, data[0], 0);
		data[1] = SeriesMath.extendWithNaN(closeValues, data[1], 0);
		data = computeBands(closeValues, startIndex, (int) params[0], params[1], state, data);

		final int lastIndex  = dataSize - 1;
		// if we have a full update add all the data from scratch
		if (zeroIndex == 0) {
			upperBandSeries.setDataAt(dataSize, new double[][] { data[0] });
			lowerBandSeries.setDataAt(dataSize, new double[][] { data[1] });
			return;
		}

		int diff = dataSize - zeroIndex;
		if (diff == 0) {
			// if we already have data and diff is zero we updated the last
			// point, thus we reset it
			upperBandSeries.insertPoint(lastIndex, new double[] { data[0][lastIndex] });
			lowerBandSeries.insertPoint(lastIndex, new double[] { data[1][lastIndex] });
		} else {
			// Every new bar since the last call is appended.
			for (int i = zeroIndex; i <= lastIndex; i++) {
				upperBandSeries.appendPoint(new double[] { data[0][i] });
				lowerBandSeries.appendPoint(new double[] { data[1][i] });
			}
		}
	}

	/**
	 * Buffer 0 first receives the moving average and buffer 1 the standard deviation. Both are
	 * then overwritten in place with the bands.
	 */
	public static double[][] computeBands(double[] close, final int startIndex, final int period, final double multiplier, final double[] state, double[][] buffers) {
		//computation from startIndex for new values
		final int endIndex = (int)state[2]; //the last value
		double[] upper = SmaStudy.rollingAverageResume(close, startIndex, state, buffers[0]); // moving average, turned into the upper band
		double[] lower = computeStdDev(close, upper, state, startIndex, buffers[1]); // standard deviation, turned into the lower band
			
		for(int i = startIndex; i < endIndex; i++){
			// The average must be read before upper[i] is overwritten. Example: average 100,
			// deviation 1.5 and multiplier 2 give bands 103 and 97.
			final double sma = upper[i];
			upper[i] = lower[i] * multiplier + sma; //upper
			lower[i] = sma - lower[i] * multiplier; //lower
		}
		
		buffers[0] = upper;
		buffers[1] = lower;
		return new double[][]{upper, lower};
	}

	public static double[] computeStdDev(double[] val, double[] sma, final double[] state, final int startIndex, double[] result){
		final int period  = (int) state[1];
		final int endIndex   = (int) state[2];
		result = SeriesMath.extendWithNaN(val, result, 0);
		
		double sum = state[4];
		int movingIndex = 0;
		// When resuming past the first window, the seed loop below is skipped.
		if (startIndex >= period)
			movingIndex += startIndex;
		
		//build initial moving sum, until we complete the startPeriod = max(0, period - startIndex)
		for(; movingIndex < period && movingIndex + startIndex < endIndex; movingIndex++){
			sum += (val[movingIndex + startIndex] - sma[startIndex]) * (val[movingIndex + startIndex] - sma[startIndex]);
		}
		
		// Divides by period, not period - 1, which gives the population standard deviation.
		final double stdDev = Math.sqrt(sum / period);
		for(; movingIndex < startIndex + period && movingIndex < endIndex - 1; movingIndex++){
			result[movingIndex] = stdDev;
		}
		
		// Each bar recomputes the squared deviations over its last period values. This needs i >=
		// period - 1 so that i - j stays non-negative.
		for(int i = movingIndex; i < endIndex; i++){
			sum = 0;
			for (int j = 0; j < period; j++) 
				sum += (val[i - j] - sma[i]) * (val[i - j] - sma[i]);

			result[i] = Math.sqrt(sum / period);
		}
		state[4] = sum;
		return result;
	}

	@Override
	public ParamTypes getParamType(int index){
		if(index == 0) return ParamTypes.INTEGER;
		return ParamTypes.DOUBLE;
	}
	
	@Override
	public synchronized void clearData() {
		super.clearData();
		// The fresh state must get the period back, since computeStdDev reads it from state[1].
		state = new double[5];
		state[1] = params[0]; //period
		state[3] = 0; //startIndex
	}
}
