package unnamed;

import android.graphics.Paint;

import com.veldefen.ui.BaseApplication;

import org.achartengine.model.HistoricalChartSeries_;
import org.achartengine.model.XYMultipleSeriesDataset_;
import org.achartengine.model.XYSeries_;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.study.AbstractStudy;

public class MomentumStudy extends AbstractStudy {

	XYSeries_ momentumSeries;

	public MomentumStudy(int type) {
		v = false;
		this.g = type;
		initialize();
	}

	/**
	 * Default params
	 */
	public void initialize() {
		y = 0;
		h = "MOM";
		j = BaseApplication.resources.getString(R.string.momentumTitle);
		k_2 = new AbstractStudy.a(
				BaseApplication.resources.getString(R.string.priceSourceLabel),
				104, new short[] { 101, 102, 103, 104 },
				BaseApplication.resources
						.getStringArray(R.array.priceSourceNames));
		r = BaseApplication.resources
				.getStringArray(R.array.singleLineLabels);
		q = new int[] { -65536 };
		n = BaseApplication.resources
				.getStringArray(R.array.singleLineSeriesNames);
		m = new double[] { 10 };
		o = new double[] { 999.0 };
		p = new double[] { 1.0 };
		s = new double[1][];
		// The default gives "MOM10".
		i = h + (int) m[0];
	}

	@Override
	public synchronized void a(HistoricalChartSeries_ hcs) {
		double[] dailyValues = hcs.c(k_2.b);
		int rXySize = momentumSeries.getSize(), xySize = hcs.mXY.getSize();
		if (s == null) {
			s = new double[1][];
			rXySize = 0;
		}
		// Recomputes the last stored point, which may have changed since the previous call.
		int updateIndex = Math.max(0, rXySize - 1);
		s[0] = computeMomentum(dailyValues, updateIndex, xySize,
				(int) m[0], s[0]);
		if (rXySize == 0) {
			momentumSeries.a(xySize, s);
		} else if (xySize == rXySize) {
			momentumSeries.insertPoint(xySize - 1, new double[] { s[0][xySize - 1] });
		} else {
			momentumSeries.appendPoint(new double[] { s[0][xySize - 1] });
		}
	}

	@Override
	public XYChart[] a(int space) {
		XYMultipleSeriesDataset_ dataSet = new XYMultipleSeriesDataset_();
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setYLabels(3);
		renderer.setYLabelsAlign(Paint.Align.LEFT, space);
		renderer.setYAxisAlign(Paint.Align.RIGHT, space);
		XYSeriesRenderer signalRender = new XYSeriesRenderer();
		signalRender.a(q[0]);
		signalRender.setViewableColumns(new int[] { 0 });
		signalRender.mYPointsLabeled = 0;
		signalRender.constValue = y;
		signalRender.startIndex = (int) m[0];
		renderer.addSeriesRenderer(signalRender);
		XYSeries_ s = new XYSeries_(n[0], space);
		dataSet.addSeries(s);
		momentumSeries = s;
		t = new XYChart[] { new LineChart(dataSet, renderer) };
		c(e());
		return t;
	}

	@Override
	public void b() {
		i = "";
		SimpleSeriesRenderer simpleSeriesRender = t[0].f()
				.a(0);
		simpleSeriesRender.a(q[0]);
		simpleSeriesRender.startIndex = (int) m[0];
	}

	/**
	 * Momentum is vals[n] - vals[n - ls]. With ls 10, indices 0..9 are NaN and index 10 is
	 * vals[10] - vals[0].
	 */
	public static double[] computeMomentum(double[] vals, int i, int dataCount,
			int ls, double[] arr) {

		arr = SeriesMath.extendWithNaN(vals, arr, 0);

		if (i < ls) {
			arr[i + ls] = vals[i + ls] - vals[i];
			for (int n = 0; n < i + ls && n < dataCount; n++) {
				arr[n] = Double.NaN;
			}
			// Resuming below ls restarts at ls, since no earlier index has a value ls steps back.
			i = ls;
		}

		// Default index is old last values
		for (int n = i; n < dataCount; n++) {
			// Each value reads only vals, not arr, so any index can be recomputed on its own.
			arr[n] = vals[n] - vals[n - ls];
		}
		return arr;
	}
}
