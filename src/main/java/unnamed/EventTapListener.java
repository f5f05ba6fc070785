/*
 * Handles single taps on a calendar chart. It finds the first point of series 0 near the tap,
 * stores the matching event and index on the chart, or clears the event when nothing is hit, then
 * wakes the draw thread.
 */
package unnamed;

import android.view.MotionEvent;

import com.veldefen.calendar.Event;

import java.util.List;

import org.achartengine.model.Point;
import org.achartengine.model.XYSeries;

public class EventTapListener extends ChartGestureListener {

  private List<Event> events = null;

  public EventTapListener(ChartView quoteChart, XYChart chart2) {
    super(quoteChart, chart2);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    touchState.update(e);
    return false;
  }

  @Override
  public boolean resetTouchState(MotionEvent e) {
    return false;
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {

    XYSeries series = chart.getDataset().getSeries(0);
    double[] xs = series.mXY.data[0];
    double[] ys = series.mXY.data[1];

    double yHeight = chart.renderer.getTouchToleranceY(0);
    double r = chart.renderer.getTouchToleranceX();

    // Show the info for the first data point hit by the tap
    for (int i = 0; i < xs.length; i++) {
      // The point's x is the index i rather than xs[i], so the tap is compared against index
      // positions.
      Point point = new Point(i, ys[i]);
      if (point.isNear(0, touchState.dataValues[0], touchState.dataValues[1], r, yHeight)) {
        showInfo(i);
        return true;
      }
    }

    clearSelection();
    return false;
  }

  private void showInfo(int index) {
    // Without events set, a hit changes nothing and no redraw is requested; the events list must
    // line up index for index with the series points.
    if (events == null) {
      return;
    }

    CalendarChart quoteChart = (CalendarChart)chart;
    Event event = events.get(index);

    quoteChart.event = event;
    quoteChart.selectedEventIndex = index;

    renderer.notifyDrawThread();
  }

  /**
   * Only event is cleared; selectedEventIndex keeps its previous value.
   */
  private void clearSelection() {
    
    ((CalendarChart) chart).event = null;

    renderer.notifyDrawThread();
  }

  public void setEvents(List<Event> events) {

    this.events = events;
  }

}
