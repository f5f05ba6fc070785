package unnamed;

import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.chart.BarChart_;
import org.achartengine.model.HistoricalChartSeries_;
import org.achartengine.model.XYMultipleSeriesDataset_;
import org.achartengine.model.XYSeries_;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

/**
 * Three outputs come from the periods in m: m[0] fast, m[1] slow and m[2] signal, in the order
 * computeMacd takes them.
 */
public class MacdStudy extends AbstractStudy {

	XYSeries_ macdSeries, signalSeries, histogramSeries;

	/**
	 * The EMA arrays are kept between calls and passed back into ExponentialSmoother on the next
	 * update. c() sets them to null.
	 */
	double[] fastEma, slowEma;

	public MacdStudy(int type) {
		v = false;
		this.g = type;
		initialize();
	}

	public void initialize() {
		y = 0;
		h = "MACD";
		j = BaseApplication.resources.getString(R.string.macdTitle);
		k_2 = new AbstractStudy.a(BaseApplication.resources.getString(R.string.priceSourceLabel),
				104, new short[] { 101, 102, 103, 104 },
				BaseApplication.resources
						.getStringArray(R.array.priceSourceNames));
		r = BaseApplication.resources
				.getStringArray(R.array.macdLabels);
		q = new int[] { -65281, -16711936, -65536 };
		n = BaseApplication.resources
				.getStringArray(R.array.macdSeriesNames);
		m = new double[] { 12, 26, 9 };
		o = new double[] { 999.0, 999.0, 999.0 };
		p = new double[] { 1.0, 1.0, 1.0 };
		s = new double[3][];
		// m holds doubles, so the defaults give "MACD12.0;26.0;9.0". The single-line studies cast
		// to int instead.
		i = h + m[0] + ";" + m[1] + ";" + m[2];
	}

	@Override
	public synchronized void a(HistoricalChartSeries_ hcs) {
		double[] dailyValues = hcs.c(k_2.b);
		// updateIndex is the last index of the previous call, so that point is recomputed. x then
		// moves to the new last index.
		int xySize = hcs.mXY.getSize(), updateIndex = x;
		x = xySize - 1;
		// macdSeries is null until a(int) has run, so a(int) must be called before this method.
		int realXySize = macdSeries.getSize();
		// A null s means earlier results are gone. Treating the series as empty makes the whole
		// arrays go out below.
		if (s == null) {
			s = new double[3][];
			realXySize = 0;
		}
		s = computeMacd(dailyValues, updateIndex, xySize, m[0],
				m[1], m[2], s[0], s[1], s[2]);
		// Only this case passes full arrays. The other two pass only the value at x, the new last
		// index.
		if (realXySize == 0) {
			macdSeries.setDataAt(xySize, new double[][] { s[0] });
			signalSeries.setDataAt(xySize, new double[][] { s[1] });
			histogramSeries.setDataAt(xySize, new double[][] { s[2] });
		} else if (xySize == realXySize) {
			macdSeries.a(x, new double[] { s[0][x] });
			signalSeries.a(x, new double[] { s[1][x] });
			histogramSeries.a(x, new double[] { s[2][x] });
		} else {
			macdSeries.appendPoint(new double[] { s[0][x] });
			signalSeries.appendPoint(new double[] { s[1][x] });
			histogramSeries.appendPoint(new double[] { s[2][x] });
		}
	}

	@Override
	public XYChart[] a(int hSpacing) {
		XYMultipleSeriesDataset_ macdDataSet = new XYMultipleSeriesDataset_();
		XYMultipleSeriesRenderer macdRender = new XYMultipleSeriesRenderer();
		macdRender.setYLabelsAlign(Paint.Align.LEFT, hSpacing);
		macdRender.setYAxisAlign(Paint.Align.RIGHT, hSpacing);
		macdRender.setYLabels(3);
		XYSeriesRenderer signalRender = new XYSeriesRenderer();
		signalRender.a(q[0]);
		signalRender.setViewableColumns(new int[] { 0 });
		signalRender.mYPointsLabeled = 0;
		signalRender.constValue = y;
		// All three renderers take m[0] as startIndex, which is 12 by default.
		signalRender.startIndex = (int) m[0];
		macdRender.addSeriesRenderer(signalRender);
		XYSeries_ s = new XYSeries_(n[0], hSpacing);
		macdDataSet.addSeries(s);
		LineChart lineChart = new LineChart(macdDataSet, macdRender);

		XYMultipleSeriesDataset_ signalDataSet = new XYMultipleSeriesDataset_();
		XYMultipleSeriesRenderer signalRender2 = new XYMultipleSeriesRenderer();
		signalRender2.setYLabelsAlign(Paint.Align.LEFT, hSpacing);
		signalRender2.setYAxisAlign(Paint.Align.RIGHT, hSpacing);
		signalRender2.setYLabels(3);
		signalRender = new XYSeriesRenderer();
		signalRender.a(q[1]);
		signalRender.setViewableColumns(new int[] { 0 });
		signalRender.startIndex = (int) m[0];
		signalRender2.addSeriesRenderer(signalRender);
		XYSeries_ signal = new XYSeries_(n[1], hSpacing);
		signalDataSet.addSeries(signal);
		LineChart signalLineChart = new LineChart(signalDataSet, signalRender2);

		XYMultipleSeriesDataset_ barDataSet = new XYMultipleSeriesDataset_();
		XYMultipleSeriesRenderer barRender = new XYMultipleSeriesRenderer();
		barRender.setYLabelsAlign(Paint.Align.LEFT, hSpacing);
		barRender.setYAxisAlign(Paint.Align.RIGHT, hSpacing);
		barRender.setYLabels(3);
		XYSeriesRenderer barSeriesRender = new XYSeriesRenderer();
		barSeriesRender.a(q[2]);
		barSeriesRender.setViewableColumns(new int[] { 0 });
		barSeriesRender.startIndex = (int) m[0];
		barRender.addSeriesRenderer(barSeriesRender);
		XYSeries_ bar = new XYSeries_(n[2], hSpacing);
		barDataSet.addSeries(bar);
		BarChart_ barChart = new BarChart_(barDataSet, barRender, BarChart_.Type.DEFAULT);

		// b() reads t[0], t[1] and t[2] as macd, signal and histogram, so it depends on this
		// method having run first.
		t = new XYChart[] { lineChart, signalLineChart, barChart };
		macdSeries = s;
		signalSeries = signal;
		histogramSeries = bar;
		c(e());
		return t;
	}

	@Override
	public void b() {
		i = "";
		SimpleSeriesRenderer signalRender = t[0].f()
				.a(0);
		signalRender.a(q[0]);
		signalRender.startIndex = (int) m[0];
		SimpleSeriesRenderer signalSimpleRenderer = t[1]
				.f().a(0);
		signalSimpleRenderer.a(q[1]);
		signalSimpleRenderer.startIndex = (int) m[0];
		SimpleSeriesRenderer histogramRenderer = t[2]
				.f().a(0);
		histogramRenderer.a(q[2]);
		histogramRenderer.startIndex = (int) m[0];
	}

	public double[][] computeMacd(final double[] vals, int index, int l,
			double fastMa, double slowMa, double signalMa, double[] macdArr,
			double[] signalArr, double[] histogramArr) {

		macdArr = SeriesMath.extendWithNaN(vals, macdArr, 0);
		signalArr = SeriesMath.extendWithNaN(vals, signalArr, 0);
		histogramArr = SeriesMath.extendWithNaN(vals, histogramArr, 0);

		// With 12, 26 and 9 these are 2/13 ≈ 0.154 (fast), 2/27 ≈ 0.074 (slow) and 2/10 = 0.2
		// (signal).
		double fastAlpha = (double) 2 / ((double) fastMa + (double) 1);
		double slowAlpha = (double) 2 / ((double) slowMa + (double) 1);
		double signalAlpha = (double) 2 / ((double) 1 + (double) signalMa);

		if (index == 0) { // the 0. index is set with 0
			for (int j = 0; j <= index && j < l; j++) {
				macdArr[j] = 0;
				signalArr[j] = 0;
				histogramArr[j] = 0;
			}
		}

		// There is nothing to smooth, but all three arrays are still returned so s keeps three
		// entries.
		if (index >= l) {
			// No updates to calculate
			return new double[][] { macdArr, signalArr, histogramArr };
		}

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

		// The signal line smooths macdArr itself, so the MACD values from index to l must be
		// written before this call.
		signalArr = ExponentialSmoother.smooth(macdArr, index, l, signalAlpha,
				(int) signalMa, signalArr);

		if (index == 0) {
			for (int j = 0; j < index; j++) {
				histogramArr[j] = 0;
			}
		}

		// Default index is old last values
		for (int n = index; n < l; n++) {
			// The histogram reads signalArr, so it can only be filled after the signal smoothing
			// above.
			histogramArr[n] = macdArr[n] - signalArr[n];
		}
		return new double[][] { macdArr, signalArr, histogramArr };
	}

	@Override
	public ParamTypes g(int paramIndex) {
		return ParamTypes.DOUBLE;
	}

	@Override
	public synchronized void c() {
		fastEma = null;
		slowEma = null;
		super.c();

	}

	@Override
	public int h(int index) {
		int i = 0, precision = 0;
		// Counts the digits after the dot up to the last non-zero one. "0.0250" gives 3, "12"
		// gives 0, and the result is capped at 6.
		String temp = AxisTicks.formatValue(m[index]);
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
	public boolean i(int paramIndex) {
		return true;
	}
}
