package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import java.util.Arrays;

import org.achartengine.model.HistoricalChartSeries_;
import org.achartengine.model.XYMultipleSeriesDataset_;
import org.achartengine.model.XYSeries_;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

/**
 * ADXR line study. m[0] is the DI period, m[1] the ADX smoothing period and m[2] the ADXR lag.
 * Only the ADXR buffer is plotted.
 */
public class AdxrStudy extends AbstractStudy {
	XYSeries_ series3;
	private double[] runningSums = new double[3]; // [minusSum, plusSum, trSum]
	private double[][] buffers;
	
	public AdxrStudy(int type) {
		super();
		this.v = false;
		this.g = type;
		initDefaults();
	}
	
	public void initDefaults() {
		h = "ADXR";
		j = BaseApplication.resources.getString(R.string.adxrName);
		r = BaseApplication.resources.getStringArray(R.array.oscillatorOptions);
		q = new int[] { Color.RED };
		n = BaseApplication.resources.getStringArray(R.array.adxrSeriesNames);
		m = new double[]{14, 9, 14};
		o = new double[]{999, 999, 999};
		p = new double[]{1, 1, 1};
		s = new double[1][];
		buffers = new double[5][]; //{minusDi, plusDi, dx, adx, adxr}
		// With the defaults the key is "ADXR14;9;14".
		i = h + (int)m[0] + ";" + (int)m[1] + ";" + (int)m[2];
	}

	@Override
	public synchronized void a(HistoricalChartSeries_ series) {
		double[] close = series.getDataArray(104);
		double[] high  = series.getDataArray(102);
		double[] low   = series.getDataArray(103);

		final int dataSize = series.mXY.getSize();
		int oldDataSize = series3.getSize(); //indicator series
		
		if(s == null){
			s = new double[1][];
			buffers = new double[5][];
			oldDataSize = 0;
		}
		int newPoints = dataSize - oldDataSize;
		if(newPoints < 0) oldDataSize = 0; //series shrank, recompute everything
		
		final int dIndex = (int)m[0];
		final int adxIndex = (int)m[1];
		final int adxrIndex = (int)m[2];

		// computeAdxr takes the ADXR lag before the ADX period. The arguments follow that order.
		buffers = computeAdxr(close, high, low, 0, Math.max(0, oldDataSize - 1), dataSize, dIndex, adxrIndex, adxIndex, runningSums, buffers[0], buffers[1], buffers[2], buffers[3], buffers[4]);
		s[0] = buffers[4];
		
		final int lastIndex  = dataSize - 1;
		if(oldDataSize == 0){
			series3.setDataAt(dataSize, new double[][]{s[0]});
		} else if (newPoints == 0) {
			series3.insertPoint(lastIndex, new double[]{s[0][lastIndex]});
		} else  {
			for (int i = newPoints; i > 0; --i) {
				series3.appendPoint(new double[]{s[0][dataSize - i]});
			}
		}
	}

	/**
	 * Returns {minusDi, plusDi, dx, adx, adxr}. The ADX part comes from AdxStudy.computeAdx and
	 * shares its runningSums.
	 */
	public static double[][] computeAdxr(double[] close, double[] high, double[] low, final int zeroIdx, final int startIndex, final int dataSize, final int dIndex, final int adxrIndex, final int adxIndex,
			double[] runningSums, double[] minusDi, double[] plusDi, double[] dx, double[] adx, double[] adxr){
		// calc ADX values
		adx = AdxStudy.computeAdx(close, high, low, zeroIdx, startIndex, dataSize, dIndex, adxIndex, runningSums, minusDi, plusDi, dx, adx)[3];

		// calc ADXR
		//ADXR = (ADX + ADX adxrIndex bars earlier) / 2
		adxr = SeriesMath.extendWithNaN(close, adxr, 0);
		// Index currIdx - adxrIndex must be at or after the first ADX value, at dIndex + zeroIdx.
		// With 14 and 14, ADXR starts at bar 28.
		int calcIndex = Math.max(dIndex + adxrIndex + zeroIdx, startIndex);
		for (int currIdx = calcIndex; currIdx < dataSize; currIdx++) {
			adxr[currIdx] = (adx[currIdx] + adx[currIdx - adxrIndex]) / 2.0;
		}
		
		//values before the first full ADXR window are undefined
		if(startIndex < dIndex + adxrIndex + zeroIdx) {
			int toIndex = Math.min(dataSize, dIndex + adxrIndex + zeroIdx);
			Arrays.fill(adxr, 0, toIndex - 1, Double.NaN);
		}
		return new double[][]{minusDi, plusDi, dx, adx, adxr};
	}
	
	@Override
	public XYChart[] a(int integerColor) {
		final XYMultipleSeriesDataset_ dataset = new XYMultipleSeriesDataset_();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setYLabelsAlign(Paint.Align.LEFT, integerColor);
		renderer.setYAxisAlign(Paint.Align.RIGHT, integerColor);
		
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.mYPointsLabeled = 0;
		seriesRenderer.a(q[0]);
		// Drawing starts where ADXR first has a value, m[0] + m[2].
		int startIndex = (int) (m[0] + m[2]);
		seriesRenderer.startIndex = startIndex;
		renderer.addSeriesRenderer(seriesRenderer);
		
		XYSeries_ series3 = new XYSeries_(n[0],integerColor);
		dataset.addSeries(series3);
		this.series3 = series3;
		
		this.t = new XYChart[] { new LineChart(dataset, renderer) };
		this.c(e());
		return this.t;
	}

	@Override
	public void b() {
		i = "";
		
		SimpleSeriesRenderer renderer = t[0].getRenderer().a(0);
		renderer.a(q[0]);
		// Kept equal to the start index set when the chart was built.
		renderer.startIndex = (int) (m[0] + m[2]);
	}

	@Override
	public synchronized void c() {
		super.c();
		runningSums = new double[3];
	}
	
}
