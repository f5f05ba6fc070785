package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.achartengine.model.HistoricalChartSeries;
import org.achartengine.model.Line;
import org.achartengine.model.LineFibonacci;
import org.achartengine.model.Point;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class LineChartTool extends TrendlineManager
{

	public int searchRadius;
	public HashMap<Integer, Line> alertLines = new HashMap<Integer, Line>();

	public LineChartTool(MainChart chart)
	{
		super(chart);
	}

	// ---------------------------------------------------------------
	// Create / Edit / Delete Lines
	// ---------------------------------------------------------------

	/** When selecting line points, store the search radius for snapping later */
	@Override
	public boolean selectEndpoint(int series, double x, double y, double radius, double slope, boolean constrainPointerPath)
	{
		// The radius is kept because snapIndex and snapPoint are called later without it. The cast
		// truncates, so 2.9 becomes 2.
		searchRadius = (int) radius;
		return super.selectEndpoint(series, x, y, radius, slope, constrainPointerPath);
	}

	/** Place the pending line at x, y, snapped to the candles or to the series data */
	@Override
	public Line commitPending(double x, double y, int series)
	{
		Line line = getPendingLine();
		if (line == null) return null;

		// Rounding makes x a whole index, so the (int) casts below don't truncate: 4.6 becomes 5,
		// not 4.
		x = (double) Math.round(x);
		HistoricalChartSeries candleSeries = (HistoricalChartSeries) renderer.getDataset().getSeries(0);

		// keep X on the last candle
		if (line.type != 4)
			if (x > candleSeries.getSize() - 1) x = candleSeries.getSize() - 1;

		// other scales snap to their series data, the candle scale snaps to the candles
		if (series != 0)
		{
			if (line.type == 3) {
				double[] snapTo = snapPoint((int) x, y, series);
				x = snapTo[0];
				y = snapTo[1];
			}
			else
			{
				// Type 4 also skips the clamp to the last candle, in this and every later move,
				// because the type stays changed on the line.
				line.type = 4;
			}
		}
		else
		if (0 <= x && x <= candleSeries.getSize() - 1)
		{
			// The index is snapped first so that the value is read at the snapped candle. The
			// range check above keeps both array reads in bounds.
			x = snapIndex((int) x, y, line.type);
			y = snapValue((int) x, y, line.type);
		}

		// move end points of the line to X,Y
		if (line.x0 == null)
			line.x0 = new Point(x, y);
		else {
			line.x0.mX = x;
			line.x0.mY = y;
		}
		if (line.x1 == null)
			line.x1 = new Point(x, y);
		else {
			line.x1.mX = x;
			line.x1.mY = y;
		}

		// both end points start at the same place
		line.x0.selected = true;
		// When isHorizontal() holds, x0 moves to 0 and x1 two indices to its right, and neither point can
		// be dragged.
		if (line.isHorizontal()) {
			line.x0.selected = false;
			line.x1.selected = false;
			line.x0.isDraggable = false;
			line.x1.isDraggable = false;
			line.x0.mX = 0.0;
			line.x1.mX = line.x0.mX + 2.0;
		}
		if (line instanceof LineFibonacci)
			if (((LineFibonacci) line).typeFibo == 10) {
				line.x0.selected = false;
				line.x1.selected = false;
				line.x0.isDraggable = false;
				line.x1.isDraggable = false;
			}
		return super.commitPending(x, y, series);
	}

	/** Move the selected line's point to x, y, snapped to the candles or to the series data */
	@Override
	public void moveSelected(double x, double y, int series)
	{
		Line line = selectedLine;
		// Moves apply only on the series the selection was made on, and -1 is ignored.
		if (line == null || series == -1 || selectedSeries != series) return;
		x = (double) Math.round(x);
		HistoricalChartSeries candleSeries = (HistoricalChartSeries) renderer.getDataset().getSeries(0);

		// keep X on the last candle
		if (line.type != 4)
			if (x > candleSeries.getSize() - 1) x = candleSeries.getSize() - 1;

		// other scales snap to their series data
		if (series != 0) {
			if (line.type == 3) {
				double[] snapTo = snapPoint((int) x, y, series);
				x = snapTo[0];
				y = snapTo[1];
			}
			// Other scales return before any candle snapping.
			line.addPoint(x, y, series);
			return;
		}

		boolean isHorizontal = line.isHorizontal();

		// horizontal lines are anchored at index 0
		if (isHorizontal) {
			line.x0.selected = false;
			line.x1.selected = false;
			line.x0.mX = 0.0;
			if (series != 0) {
				line.addPoint(x, y, series);
				return;
			}
		}

		// snap x,y to the candles
		if ((line.x0.selected || line.x1.selected || isHorizontal) && 0 <= x) {
			x = snapIndex((int) x, y, line.type);
			y = snapValue((int) x, y, line.type);
		}
		line.addPoint(x, y, series);
	}

	private static final int snapRadius = 0;  // no snap radius at the last point

	/** Find the closest candle based on proximity to data points and value of y */
	private int snapIndex(int i, double y, int type)
	{
		XYMultipleSeriesDataset dataSet = renderer.getDataset();
		HistoricalChartSeries series = (HistoricalChartSeries) dataSet.getSeries(0);
		int radius = snapRadius;
		// The window runs from i - radius to i + radius, so a radius of 3 around 50 covers 47 to
		// 53. Only i = getSize() - 1 uses radius 0. Indices past the end stop the loops and negative
		// ones are skipped.
		if (i != series.getSize() - 1) radius = this.searchRadius;
		// Type 5 is handled exactly like 11, here and in snapValue.
		if (type == 5) type = 11;
		double minY = Double.MAX_VALUE;
		double maxY = Double.MIN_VALUE;
		double v, nearest;
		double[] closingPrices;
		int snapTo, highIndex, nearestIndex;
		int leftmost = i - radius;
		int rightmost = i + radius;
		int numPoints = series.getSize(); // such as candle index
		switch (type)
		{
			case 0:
			closingPrices = series.getDataArray(103);
			snapTo = i;
			for (int x = leftmost; x <= rightmost; x++)
			{
				if (x >= numPoints) break;
				// The strict comparison keeps the leftmost index on ties.
				if (x>=0 && minY > (v = closingPrices[x])) { minY = v; snapTo = x; }
			}
			return snapTo;
			case 1:
			closingPrices = series.getDataArray(102);
			snapTo = i;
			for (int x = leftmost; x <= rightmost; x++)
			{
				if (x >= numPoints) break;
				if (x>=0 && maxY < (v = closingPrices[x])) { maxY = v; snapTo = x; }
			}
			return snapTo;
			case 2:
			closingPrices = series.getDataArray(101);
			snapTo = i;
			highIndex = i;
			nearestIndex = i;
			nearest = Double.MAX_VALUE;
			for (int x = leftmost; x <= rightmost; x++)
			{
				if (x >= numPoints) break;
				if (x < 0) continue;
				if (minY > (v = closingPrices[x]))     { minY = v; snapTo = x; }
				if (maxY < v)                           { maxY = v; highIndex = x; }
				if (Math.abs(y - v) < nearest)          { nearest = Math.abs(y - v); nearestIndex = x; }
			}
			// If y is at or below every value in the window, it snaps to the lowest one; at or
			// above every value, to the highest; otherwise to the nearest. With values 10, 12 and
			// 15, y 9 gives the index of 10, y 16 the index of 15 and y 12.4 the index of 12.
			if (minY >= y) return snapTo;
			if (maxY <= y) return highIndex;
			return nearestIndex;
			case 3:
			closingPrices = series.getDataArray(104);
			snapTo = i;
			highIndex = i;
			nearestIndex = i;
			nearest = Double.MAX_VALUE;
			for (int x = leftmost; x <= rightmost; x++)
			{
				if (x >= numPoints) break;
				if (x < 0) continue;
				if (minY > (v = closingPrices[x]))     { minY = v; snapTo = x; }
				if (maxY < v)                           { maxY = v; highIndex = x; }
				if (Math.abs(y - v) < nearest)          { nearest = Math.abs(y - v); nearestIndex = x; }
			}
			if (minY >= y) return snapTo;
			if (maxY <= y) return highIndex;
			return nearestIndex;
			case 11:
			closingPrices = series.getDataArray(102);
			snapTo = i;
			for (int x = leftmost; x <= rightmost; x++)
			{
				if (x >= numPoints) break;
				if (x>=0 && maxY < (v = closingPrices[x])) { maxY = v; snapTo = x; }
			}
			closingPrices = series.getDataArray(103);
			int lowIndex = i;
			for (int x = leftmost; x <= rightmost; x++)
			{
				if (x >= numPoints) break;
				if (x>=0 && minY > (v = closingPrices[x])) { minY = v; lowIndex = x; }
			}
			// take the nearer of the lowest low and the highest high
			return (Math.abs(y - minY) < Math.abs(y - maxY)) ? lowIndex : snapTo;
			default:
			return i;
		}
	}

	/** Snap Y value to the data of the candle at index i for the given line type */
	private double snapValue(int i, double y, int type)
	{
		HistoricalChartSeries series = (HistoricalChartSeries) renderer.getDataset().getSeries(0);
		if (type == 5) type = 11;
		switch (type)
		{
			case 0:
			return series.getDataArray(103)[i];
			case 1:
			return series.getDataArray(102)[i];
			case 2:
			return series.getDataArray(101)[i];
			case 3:
			return series.getDataArray(104)[i];
			// On a tie the larger value wins.
			case 11:
			double minValue = series.getDataArray(103)[i];
			double maxValue = series.getDataArray(102)[i];
			return (Math.abs(y - minValue) < Math.abs(y - maxValue)) ? minValue : maxValue; // start fixed to nearest line
			default:
		}
		return y;
	}

	/** Snap to a point of the labelled series on the given scale near index i.
	 * Returns i, y unchanged when there is no such series.
	 */
	private double[] snapPoint(int i, double y, int series)
	{
		int radius = searchRadius;
		MainChart mainChart = (MainChart) renderer;

		XYMultipleSeriesDataset dataSet = mainChart.getDataset();
		XYMultipleSeriesRenderer renderer = mainChart.getRenderer();
		XYSeries xySeries;
		SimpleSeriesRenderer xyRenderer;
		double[] ySeries = null;
		int numPoints = 0;
		int size = dataSet.size();
		double v, minValue = Double.MAX_VALUE, maxValue = -Double.MAX_VALUE;
		for (int x = 0; x < size; x++)
		{
			xyRenderer = renderer.getSeriesRendererAt(x);
			xySeries = dataSet.getSeries(x);
			// The first entry whose getScaleNumber() equals series and whose renderer at the same position
			// has mYPointsLabeled other than -1 is taken. The renderer must have an entry for every dataset
			// index.
			if (series == xySeries.getScaleNumber() && xyRenderer.mYPointsLabeled != -1) {
				double[][] values = xySeries.mXY.data;
				if (values == null) return new double[]{i, y};
				ySeries = values[0];
				numPoints = xySeries.mXY.getSize();
				break;
			}
		}
		if (ySeries == null) return new double[]{i, y};

		if (i == numPoints - 1) radius = snapRadius;

		int leftmost = i - radius;
		int rightmost = i + radius;
		int snapTo = i;
		int highIndex = i;
		int nearestIndex = i;

		// snap data Y value to closest plotted point in range
		double nearest = Double.MAX_VALUE;
		for (int x = leftmost; x <= rightmost; x++)
		{
			if (x >= numPoints) break;
			if (x < 0) continue;
			v = ySeries[x];
			if (minValue > v) {
				minValue = v;
				snapTo = x;
			}
			if (maxValue < v) {
				maxValue = v;
				highIndex = x;
			}
			if (Math.abs(y - v) < nearest) { nearest = Math.abs(y - v); nearestIndex = x; }
		}

		// This is the same rule as cases 2 and 3 of snapIndex, and snapTo already holds the lowest
		// index when y is at or below all values. The returned y is the data value, so the point
		// lies on the plotted series.
		if (!(minValue >= y)) {
			if (maxValue <= y) snapTo = highIndex;
			else snapTo = nearestIndex;
		}
		return new double[] { snapTo, ySeries[snapTo] };
	}

	/** Tells whether a tap at tapX, tapY lies near one of the drawn levels of a Fibonacci line. */
	@Override
	public boolean matchesSegment(Line line, int series, double distSquaredThreshold, double tapX, double tapY, double[] start, double[] end)
	{
		if (line instanceof LineFibonacci)
		{
			LineFibonacci fibo = (LineFibonacci) line;
			double offset = renderer.renderer.offsetX;
			float x1 = renderer.layout.bounds.right;
			int x0 = renderer.layout.bounds.left;
			int y1 = renderer.layout.bounds.top;
			int y0 = renderer.layout.bounds.bottom;
			// y is start minus end, and deltaY flips its sign when the points are swapped, so
			// deltaY is always leftY minus rightY. A level at p percent sits at rightY + deltaY *
			// p / 100. p = 0 lies on the right point and p = 100 on the left one. With leftY 100
			// and rightY 200, p = 61.8 gives 138.2.
			float y = (float) start[1] - (float) end[1];
			float fromX = (float) start[0];
			float fromY = (float) start[1];
			float toX   = (float) end  [0];
			float toY   = (float) end  [1];
			// order the end points from left to right
			float leftX, leftY, rightX, rightY, deltaY;
			double[] leftPoint;
			if (start[0] > end[0]) {
				leftPoint = end;
				leftX = toX;
				leftY = toY;
				rightX = fromX;
				rightY = fromY;
				deltaY = -y;
			} else {
				leftPoint = start;
				leftX = fromX;
				leftY = fromY;
				rightX = toX;
				rightY = toY;
				deltaY = y;
			}
			int i = -1;
			switch (fibo.typeFibo)
			{
				case 6:
				// A start at or past the right bound gives no hit.
				if (leftX >= x1) break;
				// i counts every entry of cellsActive, so cells must have an entry at each active
				// position.
				for (Boolean active : fibo.cellsActive) {
					i++;
					if (active) {
						double p = fibo.cells.get(i).doubleValue(); // fibo percent
						float endY = (float) (rightY + deltaY * p / 100.0);
						float endX;
						if (!fibo.expandFiboLeft && !fibo.expandFiboRight) {
							endX = (float) (rightX + offset);
						}
						else {
							// continue the fan line to the right edge
							endY = (float) interpolateY(leftPoint, new double[]{rightX, endY}, x1);
							// Expanded fans are hit-tested along the line from leftPoint through
							// the level point, carried on to the right bound.
							endX = (float) (x1 + offset);
						}
						if (distanceToSegment(new double[]{tapX, tapY}, new double[]{leftX, leftY}, new double[]{endX, endY}) <= distSquaredThreshold) return true;
					}
				}
				break;
				case 7:
				{
					// Expanding stretches the levels to the left or right bound of the plot.
					if (fibo.expandFiboLeft) leftX = x0;
					float levelEndX = fibo.expandFiboRight ? x1 : rightX;
					for (Boolean active : fibo.cellsActive) {
						i++;
						if (active) {
							double p = fibo.cells.get(i).doubleValue();
							float levelY = (float) (rightY + deltaY * p / 100.0);
							if (distanceToSegment(new double[]{tapX, tapY}, new double[]{leftX, levelY}, new double[]{levelEndX, levelY}) <= distSquaredThreshold) return true;
						}
					}
					break;
				}
				case 8:
				{
					if (fibo.expandFiboLeft) leftX = x0;
					float levelEndX = fibo.expandFiboRight ? x1 : rightX;
					for (Boolean active : fibo.cellsActive) {
						i++;
						if (active) {
							double p = fibo.cells.get(i).doubleValue();
							// Here the levels run the other way from the right point. With leftY
							// 100 and rightY 200, p = 100 gives 300.
							float levelY = (float) (rightY - deltaY * p / 100.0);
							if (distanceToSegment(new double[]{tapX, tapY}, new double[]{leftX, levelY}, new double[]{levelEndX, levelY}) <= distSquaredThreshold) return true;
						}
					}
					break;
				}
				case 9:
				// With dx 30 and dy 40 the length is 50, so a 50 percent level has radius 25.
				double length = Math.sqrt(Math.pow(Math.abs(fromX - toX), 2.0) + Math.pow(Math.abs(y), 2.0)); // length of the hypotenuse
				for (Boolean active : fibo.cellsActive) {
					i++;
					if (active) {
						float r = (float) Math.abs(fibo.cells.get(i).doubleValue() * length / 100.0); // radius of the arc around the end point
						double distance = Math.sqrt(squaredDistance(new double[]{tapX, tapY}, new double[]{toX, toY}));
						// unless expanded, taps beyond the end point don't count
						if (fibo.expandFiboLeft || fibo.expandFiboRight
								|| (!(toY < fromY) || !(tapY < toY)) && (!(toY > fromY) || !(tapY > toY))) {
							if (Math.abs(distance - r) < distSquaredThreshold) return true;
						}
					}
				}
				break;
				case 10:
				// vertical lines at Fibonacci distances from the start
				float cellOffset = (float) (fromX + offset);
				double increments = renderer.renderer.ppuX;
				int iTwo = 2;
				int iOne = 1;
				while (cellOffset <= x1) {
					double lineX = cellOffset;
					if (distanceToSegment(new double[]{ tapX, tapY }, new double[]{ lineX, y1 }, new double[]{ lineX, y0 }) <= distSquaredThreshold) return true;
					int iPlus = iOne + iTwo;
					cellOffset = (float) (lineX + iTwo * increments);
					iOne = iTwo;
					iTwo = iPlus;
				}
				break;
				default:
				break;
			}
		}
		return false;
	}

	/** After the change, store the time of each end point of the line. */
	@Override
	public void notifyLineChanged(Line pending, Line line, int series)
	{
		// super runs first so the times below come from the final positions. The (int) cast
		// truncates mX before the lookup.
		super.notifyLineChanged(pending, line, series);
		if (pending == null) return;
		HistoricalChartSeries chartSeries = (HistoricalChartSeries) renderer.getDataset().getSeries(0);
		pending.x0.mIdX = chartSeries.getX((int) pending.x0.mX);
		pending.x1.mIdX = chartSeries.getX((int) pending.x1.mX);
	}

	/** Organize all drawings into a collection of indexed series for persisting the drawings */
	public HashMap<Integer, ArrayList<Line>> getSeriesLines()
	{
		MainChart mainChart = (MainChart) renderer;
		SeriesLayout chartLayout = mainChart.layout;

		HashMap<Integer, ArrayList<Line>> copy = new HashMap<Integer, ArrayList<Line>>();
		// Keys come in the layout's order, so keys 0, 1, 5 and 9 come out as 0, 1, 2 and 3. The
		// lists are shared with linesBySeries, not copied, and may be null.
		int store = 2;
		for (int series : chartLayout.rects.keySet()) // series 0 and 1 keep their keys, the others are numbered from 2
		{
			if (series != 0 && series != 1) copy.put(store++, linesBySeries.get(series));
			else                            copy.put(series, linesBySeries.get(series));
		}
		return copy;
	}

	/** Load drawings for all plot types and inserts them into the collection.
	 * Alert lines are moved to alertLines.
	 * */
	public void setLines(HashMap<Integer, ArrayList<Line>> fromData)
	{
		// The tool stays disabled until clampLines finishes.
		setEnabled(false);
		if (fromData == null) return;
		ArrayList<Line> linesInPosition;
		// Only keys 0 to size() - 1 are scanned for alerts, matching the numbering from
		// getSeriesLines. Other keys are kept but not scanned.
		for (int x = 0; x < fromData.size(); x++) {
			linesInPosition = fromData.get(x);
			if (linesInPosition == null) continue;
			// The loop runs backwards so that remove(lid) doesn't shift entries not yet visited.
			for (int lid = linesInPosition.size() - 1; lid >= 0; lid--) {
				Line from = linesInPosition.get(lid);
				if (from.hasAlert) {
					alertLines.put(from.id, from);
					linesInPosition.remove(lid);
				}
				else {
					// This is cleared so that clampLines places the line again from its times.
					from.visible = false;
				}
			}
		}
		// fromData is kept as it is, with its alert lines already taken out.
		linesBySeries = fromData;
	}

	/** Merge a list of lines with currently loaded drawings,
	 * matching them up by id, else adding them to the end of the list.
	 */
	public void mergeLines(HashMap<Integer, ArrayList<Line>> fromData)
	{
		for (Integer position : fromData.keySet())
		{
			ArrayList<Line> addInPosition = fromData.get(position);
			ArrayList<Line> linesInPosition = linesBySeries.get(position); // live copy

			// with nothing to add, remove all alert lines of this position
			ArrayList<Integer> alertToImport = new ArrayList<Integer>();
			if (addInPosition.isEmpty() && linesInPosition != null)
				for (int x = linesInPosition.size() - 1; x >= 0; x--)
					if (linesInPosition.get(x).hasAlert)
						linesInPosition.remove(x);

			if (addInPosition.isEmpty() && linesInPosition == null) continue;
			for (Line to : addInPosition)
			{
				alertToImport.add(to.id);
				if (linesInPosition == null) {
					linesInPosition = new ArrayList<Line>();
					linesBySeries.put(position, linesInPosition);
				}
				boolean match = false;
				int x = 0;
				for (Line from : linesInPosition)
				{
					// A match replaces the stored line in place but keeps its color.
					if (to.id == from.id)
					{
						to.color = from.color;
						match = true;
						break;
					}
					x++;
				}
				if (!match) {
					linesInPosition.add(to);
				}
				else
					linesInPosition.set(x, to);
			}
			// remove all alert lines that are no longer imported
			for (int x = linesInPosition.size() - 1; x >= 0; x--) {
				Line from = linesInPosition.get(x);
				if (from.hasAlert)
					if (!alertToImport.contains(from.id))
						linesInPosition.remove(x);
			}
		}
	}

	/** Place the lines not yet placed on the current candles, using the times of their end points.
	 * Returns 200 when a line can't be placed, else 0.
	 */
	public int clampLines()
	{
		HistoricalChartSeries candleSeries = (HistoricalChartSeries) ((MainChart) renderer).getDataset().getSeries(0);
		for (Integer key : linesBySeries.keySet())
		{
			ArrayList<Line> updatePosition = linesBySeries.get(key);
			ArrayList<Line> removeDupes = new ArrayList<Line>();
			ArrayList<Line> recheck = new ArrayList<Line>(); // lines placed afterwards by extendLines
			if (updatePosition == null) continue;
			int index1, index2;
			for (Line l : updatePosition) {
				if (l.visible) continue; // already placed

				if (l.isHorizontal()) {
					l.x0.mX = candleSeries.getSize() - 1; // projected right
					l.x1.mX = 0.0;                  // to beginning
					l.visible = true;
					continue;
				}

				// spot check the position against the cached dataset
				index1 = candleSeries.findIndex(l.x0.mIdX);
				index2 = candleSeries.findIndex(l.x1.mIdX);
				// A negative index means the time is not in the current candles.
				if (index1 >= 0 && index2 >= 0) {
					l.x0.mX = index1;
					l.x1.mX = index2;
					l.visible = true;
					continue;
				}

				// This return leaves the loop at once. Lines not yet visited stay unplaced,
				// recheck and removeDupes for this key are not applied, and setEnabled(true) is
				// not reached.
				if (candleSeries.getSize() < 1000 || l instanceof LineFibonacci) return 200;
				double m = l.getSlope();
				// With 1200 candles, x0 goes to 1199 and x1 to 1190.
				if (m == 0) { // pin perfect horizontals to the right edge going back 10 spaces
					l.x0.mX = candleSeries.getSize() - 1; // projected right
					l.x1.mX = Math.max(0, candleSeries.getSize() - 10); // to beginning
					l.visible = true;
				}
				else
				if (index1 >= 0)
				{
					l.x0.mX = index1;
					// With index1 at 1180 and 1200 candles, x1 is capped at 1199. Its y is moved
					// onto the slope so the line keeps its angle.
					l.x1.mX = Math.min(index1 + 50, candleSeries.getSize() - 1); // span out to right
					l.x1.mY = yOnSlope(new double[] { l.x0.mX, l.x0.mY }, m, l.x1.mX);
					l.visible = true;
				}
				else
				if (index2 >= 0)
				{
					l.x1.mX = index2;
					// Here x0 ends up to the right of x1, the reverse of the branch above.
					l.x0.mX = Math.min(index2 + 50, candleSeries.getSize() - 1); // span out to right
					l.x0.mY = yOnSlope(new double[] { l.x1.mX, l.x1.mY }, m, l.x0.mX);
					l.visible = true;
				}
				else // neither point is in the current dataset
				if (l.x0.mIdX != l.x1.mIdX)
				{
					// Different times give a slope to extend along. Equal times do not, so such a
					// line is dropped.
					recheck.add(l);
				}
				else // delete line, can not draw it, both points have the same time
				{
					removeDupes.add(l);
				}
			}
			if (recheck.size() > 0)
				extendLines(recheck, candleSeries.timeScale, candleSeries.getX(0), candleSeries.getX(candleSeries.getSize() - 1), candleSeries.getSize());
			// Removal waits until after the loop, because removing from updatePosition inside the
			// for-each would throw ConcurrentModificationException.
			for (Line remove : removeDupes)
				updatePosition.remove(remove);
		}
		setEnabled(true);
		return 0;
	}

	private void extendLines(ArrayList<Line> lines, long msPerDot, double msStart, double msEnd, double numCandles)
	{
		double px0, delta;
		double py0, slope;
		double msForChart = msEnd - msStart;
		for (Line l : lines)
		{
			// Slope and gap must be read before the end points are overwritten below, or they
			// would come from the new positions.
			slope = l.getSlope();       // slope of the line formed by x0,y0
			delta = Math.abs(l.x0.mX - l.x1.mX);  // candles between x0 and x1
			// index of x0 on the current candles, from its time
			px0 = -((msStart - l.x0.mIdX) * numCandles / msForChart);
			py0 = l.x0.mY;
			// x0 goes to the last candle and x1 keeps the old candle gap to its left, floored at
			// 0. Both y values come from the original line through px0, py0.
			l.x0.mX = Math.max(0.0, numCandles - 1.0);  // x0 on the last candle
			l.x0.mY = yOnSlope(new double[] { px0, py0 }, slope, l.x0.mX);
			l.x1.mX = Math.max(0.0, l.x0.mX - delta);
			l.x1.mY = yOnSlope(new double[] { px0, py0 }, slope, l.x1.mX);
			l.visible = true;
		}
	}

	/** Move the placed lines of every plot by the given number of candles */
	public void shiftLines(int lastCandle)
	{
		MainChart mainChart = (MainChart) renderer;
		// The loop runs over a shallow copy of the layout's map, so only the keys present now are
		// visited.
		LinkedHashMap<Integer, ?> rectMap = (LinkedHashMap<Integer, ?>) mainChart.layout.rects.clone();
		for (Integer position : rectMap.keySet()) // uses seriesId
		{
			ArrayList<Line> lines = linesBySeries.get(position); // get drawings for plot
			if (lines == null) continue;
			for (Line l : lines) {
				// Unplaced lines are skipped; clampLines gives them positions from their times.
				if (!l.visible) continue;
				l.x0.mX = l.x0.mX + lastCandle;
				l.x1.mX = l.x1.mX + lastCandle;
			}
		}
	}

	// ---------------------------------------------------------------
	// Recent Lines
	// ---------------------------------------------------------------

	/** Add the selected or pending line to the recent lines */
	@Override
	public void setType(int lineType)
	{
		// super runs first, then the current line is passed to clearLabel() and recorded.
		super.setType(lineType);
		Line toLine = null;
		if (selectedLine != null) toLine = selectedLine;
		else
		if (pendingLine  != null) toLine = pendingLine;
		if (toLine != null) {
			toLine.clearLabel();
			addToRecent(toLine);
		}
	}

	@Override
	public void startNewLine(Line chosenType)
	{
		super.startNewLine(chosenType);
		addToRecent(chosenType);
	}

	public static ArrayList<Line> recentLines;
	public static ArrayList<Line> getRecentLines()
	{
		// The list is loaded from preferences once and then shared by all instances.
		if (recentLines == null) {
			String recentLineString = ChartSettings.getInstance().getPreferences().getString("CHART_LINES_RECENTS", null);
			if (recentLineString != null)
				recentLines = (ArrayList<Line>) AppUtils.deserializeFromBase64(recentLineString);
			else
				recentLines = new ArrayList<Line>();
		}
		return recentLines;
	}

	/** Add the line type to the recent lines, or raise the rank of an equivalent one */
	public static void addToRecent(Line chosenType)
	{
		ArrayList<Line> recentLines = getRecentLines();
		// Sorting changes the stored order, and the first equivalent line in that order gets the
		// rank.
		Collections.sort(recentLines);
		for (Line l : recentLines)
			if (l.isEquivalentTo(chosenType)) { l.rank++; return; }
		recentLines.add(chosenType.copy().detachPoints());
	}

	/** Persist the recently used lines. */
	public static void saveRecentLines()
	{
		if (recentLines == null) return;
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// thread saves the static recent lines to the preferences so the options show up next launch
				int recentListSize = recentLines.size();
				ArrayList<Line> boundedSublist = recentLines;
				// keep only the first 32 entries
				if (recentListSize > 32) boundedSublist.subList(32, recentListSize).clear();
				SharedPreferences.Editor edit = ChartSettings.getInstance().getPreferences().edit();
				edit.putString("CHART_LINES_RECENTS", StringUtils.serializeToBase64(boundedSublist));
				edit.commit();
			}
		}).start();
	}

}
