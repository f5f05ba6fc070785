/*
 * Builds chart annotation lines from the user's alerts and hands them to the chart's LineChartTool
 * through mergeLines. updateAlerts clears the updated flag and calls buildLines. buildLines checks
 * for an empty list, the flag and loaded data before collectLines turns each alert for the chart's
 * symbol into a line: a horizontal one for a ThresholdCondition, a sloped one for a
 * TrailingCondition. Each line reuses settings from an existing line with the same alert id, or
 * takes over the placeholder line stored under Integer.MIN_VALUE. After a merge, updated blocks
 * rebuilding until updateAlerts or setUpdated(false) clears it, while refreshLineById and
 * refreshLine rebuild a single line's geometry in place.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.achartengine.model.Line;
import org.achartengine.model.LineHorizontal;
import org.achartengine.model.Point;

public class AlertLineBuilder {
	
	private MainChart chart;
	private boolean updated = false;

	public AlertLineBuilder(MainChart chart) {
		this.chart = chart;
	}
	
	
	/**
	 * The draw thread is woken only on status 0, so a 200 from a trailing alert without data at
	 * its reference time skips the redraw.
	 */
	public void updateAlerts(List<UserAlert> allAlerts) {
		updated = false;
		
		int status = buildLines(allAlerts);
		if (status == 0) {
			this.chart.touchHandler.notifyDrawThread();
		}
	}

	/**
	 * Returns 0, or 200 when a trailing alert line could not be built and the series holds fewer
	 * than 1000 values.
	 */
	public int buildLines(List<UserAlert> allAlerts) {
		HashMap<Integer, ArrayList<Line>> allLines = new HashMap<Integer, ArrayList<Line>>();
		ArrayList<Line> newLines = new ArrayList<Line>();
		ArrayList<UserAlert> acceptedAlerts = new ArrayList<UserAlert>();

		// An empty alert list is checked before the updated flag, so an empty line list is merged
		// under key 0 on every such call.
		if (allAlerts.isEmpty()) {
			allLines.put(0, newLines);
			((LineChartTool)chart.annotations).mergeLines(allLines);
			return 0;
		}

		if (updated) {
			return 0;
		}
		
		if (chart.series.getDataArray(100) == null) {
			return 0;
		}
		
		int status = collectLines(chart, allAlerts, newLines, acceptedAlerts);
		
		// Returning early here leaves updated false, so the next call retries the build.
		if (status != 0) {
			// with fewer than 1000 values the status is returned without merging
			if (chart.series.getDataArray(100).length < 1000) {
				return status;
			}
			status = 0;
		}
		
		// This reduces to merging unless no line was built while some alert was accepted, which
		// happens only when every accepted alert was a trailing one whose line came back null.
		if (!newLines.isEmpty() || (newLines.isEmpty() && acceptedAlerts.isEmpty())) {
			allLines.put(0, newLines);
			((LineChartTool)chart.annotations).mergeLines(allLines);
		}

		updated = true;
		return status;
	}
	
	/**
	 * Fills lines and acceptedAlerts for buildLines to read afterwards, and returns 200 if any
	 * trailing line could not be built; id, the series size, bounds the binary search for trailing
	 * lines.
	 */
	private int collectLines(MainChart chart, List<UserAlert> allAlerts, List<Line> lines, List<UserAlert> acceptedAlerts) {
		
		if (chart.getDataInfo() == null) {
			return 0;
		}

		double[] data = chart.series.getDataArray(100);
		int status = 0;
		int id = chart.series.getSize();

		for (UserAlert ad : allAlerts) {
			final AbstractCopyable condition = ad.getCondition().getCondition();
			
			if (condition instanceof ThresholdCondition){
				ThresholdCondition tc = (ThresholdCondition)condition;

				// The chart key has the form symbol|market; alerts on other instruments are
				// skipped and never enter acceptedAlerts.
				if (!chart.getDataInfo().getSymbolKey().equals(tc.getInstrument().getSymbol() + "|" + tc.getInstrument().getMarket())) {
					continue;
				}

				acceptedAlerts.add(ad);
				Line l = createPriceLine(tc, data, id);
				l.id = ad.getAlertId();
				
				Line oldLine = ((LineChartTool)chart.annotations).alertLines.get(l.id);
				//update trigger line properties
				Line fakeLine = ((LineChartTool)chart.annotations).alertLines.get(Integer.MIN_VALUE);
				// A line already stored under this alert id passes its settings to the new line
				// through copyFrom; without one, a placeholder at the same price is adopted and
				// given this alert's id and deviation fields.
				if (oldLine == null && fakeLine != null && fakeLine.x0.mY == l.x0.mY) {
					fakeLine.id = l.id;
					fakeLine.deviation = l.deviation;
					fakeLine.deviationSign = l.deviationSign;
					fakeLine.deviationType = l.deviationType;
					l = fakeLine; 
				}
				else if (oldLine != null) {
					l.copyFrom(oldLine);
				}
				lines.add(l);
			}
			else if (condition instanceof TrailingCondition){

				TrailingCondition tc = (TrailingCondition)condition;
				
				// Direction is read as minutes unless enabled is set, so 5 becomes 300. It
				// must equal the series timeScale.
				int time = ad.enabled ? tc.getDirection() : tc.getDirection()*60;
				
				if (!this.chart.getDataInfo().getSymbolKey().equals(tc.getInstrument().getSymbol() + "|" + tc.getInstrument().getMarket()) || this.chart.series.timeScale != time) {
					continue;
				}

				// Added before the line is built, so an alert whose line turns out null still
				// counts as accepted in the merge test in buildLines.
				acceptedAlerts.add(ad);
				Line l = createTriggerLine(tc, data, id);
				if (l == null) {
					status = 200; // no loaded value for the reference time
					continue;
				}
				l.id = ad.getAlertId();
				
				Line oldLine = ((LineChartTool)chart.annotations).alertLines.get(l.id);
				//update trigger line properties
				Line fakeLine = ((LineChartTool)chart.annotations).alertLines.get(Integer.MIN_VALUE);
				// The trailing line is sloped, so the placeholder is matched with isOnSameLine
				// rather than by the y of its first point.
				if (oldLine == null && fakeLine != null && fakeLine.isOnSameLine(l)) {
					fakeLine.id = l.id;
					fakeLine.deviation = l.deviation;
					fakeLine.deviationSign = l.deviationSign;
					fakeLine.deviationType = l.deviationType;
					l = fakeLine; 
				}
				else if (oldLine != null) {
					l.copyFrom(oldLine);
				}
				lines.add(l);
			}
		}
		
		return status;
	}
	
	/**
	 * Spans x 0 to 1 at the threshold and takes mIdX from the first two data values, so data needs
	 * at least two entries; the id argument is not read.
	 */
	private Line createPriceLine(ThresholdCondition tc, double[] data, int id) {
		
		double value = tc.getThreshold();
		Line l = new LineHorizontal();
		l.x0 = new Point(0, value);
		l.x1 = new Point(1, value);
		l.x0.isDraggable = false;
		l.x1.isDraggable = false;
		l.x0.mIdX = data[0];
		l.x1.mIdX = data[1];
		l.type = 4;
		l.hasAlert = true;
		l.visible = true;
		l.deviation = tc.getValue();
		l.deviationSign = tc.getSign();
		l.deviationType = tc.getType();
		
		// Type 1 treats the deviation as a percentage of the threshold: value 5 at threshold 200
		// gives 5 * 200 / 100 = 10.
		if (tc.getType() == 1) {
			l.deviation = (float)(tc.getValue() * value / 100);
		}
		
		return l;
	}
	
	/**
	 * Returns null when the scaled reference lies before the first data value or is not found, or
	 * when data has fewer than two values; callers treat null as no line.
	 */
	private Line createTriggerLine(TrailingCondition tc, double[] data, int id) {
		
		double ref = tc.getReferenceValue()*1000.0;
		double tr = tc.getUpperBound();
		// tr is the slope per data index; a zero slope uses the plain limit value, otherwise
		// computeLimitTarget.
		double value = tr != 0 ? tc.computeLimitTarget() : tc.getLimitValue();

		if (ref < data[0]) {
			return null;
		}

		// A zero slope anchors the line at the last index; otherwise ref is searched among the
		// first id entries, and a negative result counts as not found.
		int idxRef = tr == 0 ? data.length - 1 : ArrayUtils.binarySearch(data, 0, id, ref);
		
		if (idxRef < 0 || data.length < 2) {
			return null;
		}
		
		// The second point sits 5 indices back when data has more than 10 values and idxRef is at
		// least 5, else 1 back, or 1 forward at index 0. Example: idxRef 20 gives 15, and with tr
		// 0.5 and value 100 the second price is 0.5 * (15 - 20) + 100 = 97.5.
		double secIdxRef = data.length > 10 && idxRef >= 5 ? idxRef - 5 : (idxRef > 0 ? idxRef-1 : idxRef+1);
		double secPrice = tr*(secIdxRef - idxRef) + value; 
		
		Line l = new Line();
		l.deviation = tc.getValue();
		l.deviationSign = tc.getSign();
		l.deviationType = tc.getType();
		
		if (tc.getType() == 1) {
			l.deviation = (float)(tc.getValue() * value / 100);
		}
		
		l.x0 = new Point(idxRef, value);
		l.x1 = new Point(secIdxRef, secPrice);
		l.x0.mIdX = ref;
		l.x1.mIdX = data[(int)secIdxRef];
		l.type = 4;
		l.hasAlert = true;
		l.visible = true;
		return l;
	}
	
	public void refreshLineById(Line l, int id, int alert2Id) {
		// Works on a copy of the primary alert list; the first alert whose id equals id, or
		// alert2Id unless that is -1, is refreshed and the search stops.
		ArrayList<UserAlert> alerts = new ArrayList<UserAlert>(AppContext.getInstance().getDataSource().getPrimaryAlerts());
		
		for (UserAlert a: alerts) {
			if (a.getAlertId() == id || (alert2Id != -1 && a.getAlertId() == alert2Id)) {
				
				refreshLine(l, a);
				
				break;
			}
		}
	}
	
	/**
	 * An unknown condition type or a null trigger line leaves line unchanged.
	 */
	public void refreshLine(Line line, UserAlert alert2) {
		Line l = null;
		AbstractCopyable ic = alert2.getCondition().getCondition();
		
		if (ic instanceof TrailingCondition) {
			l = createTriggerLine((TrailingCondition)ic, chart.series.getDataArray(100), chart.series.getSize());
		}
		else if (ic instanceof ThresholdCondition) {
			l = createPriceLine((ThresholdCondition)ic, chart.series.getDataArray(100), chart.series.getSize());
		}
		if (l == null) {
			return;
		}
		
		// A snapshot is taken before copyTo overwrites line, so its earlier settings can be copied
		// back from it and its id restored.
		Line info = line.copy();
		l.copyTo(line);
		line.copyFrom(info);
		line.id = info.id;
	}
	
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
}
