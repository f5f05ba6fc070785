/*
 * Keeps the trendlines drawn on each series, tracks which one is selected or being created, and
 * keeps the toolbar in step with that selection. A new line goes through startNewLine, which makes
 * it pending and locks the manager, and then commitPending, which files it under its series and
 * selects it. selectLineAt and selectEndpoint hit-test existing lines in screen coordinates. Every
 * selection change goes through selectLine, which clears the old line's flags, records it as
 * previousLine, snapshots the new one into copiedLine and notifies the toolbar. Edits such as
 * setColor and setType go to the selected line first, then to the pending one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

import org.achartengine.model.Line;

public class TrendlineManager {

    /**
     * volatile so a value set on one thread is seen by readers on other threads without locking.
     */
    private volatile boolean enabled = true;
    /**
     * Maps a series index to its lines. A series has no entry until its first line is committed or
     * duplicated.
     */
    public HashMap<Integer, ArrayList<Line>> linesBySeries = new HashMap<>();
    Line selectedLine;
    /**
     * Meaningful only while selectedLine is non-null; clearSelection sets it to -1.
     */
    int selectedSeries;
    private boolean dragging;
    private boolean locked;
    public XYChart renderer;

    // Takes the color when no line is selected or pending.
    int defaultColor = 0xFF00FF00;

    Line pendingLine = null;
    Line copiedLine = null;
    Line previousLine = null;

    public TrendlineManager(XYChart renderer) {
        this.renderer = renderer;
    }

    /**
     * The selected line takes precedence over the pending one. With neither, the type is dropped,
     * unlike setColor, which then sets defaultColor.
     */
    public void setType(int type) {
        if (selectedLine != null)
            selectedLine.type = type;
        else if (pendingLine != null)
            pendingLine.type = type;
    }

    /**
     * True only while a pending line exists and nothing is selected.
     */
    public boolean isCreating() {
        return selectedLine == null && pendingLine != null;
    }

    /**
     * Replaces the map rather than clearing it, so a list already held elsewhere keeps its lines.
     * pendingLine, copiedLine, previousLine and locked are left as they are. selectedLine is
     * dropped directly, without the flag reset and toolbar notification that selectLine would
     * perform.
     */
    public synchronized void reset() {
        selectedLine = null;
        linesBySeries = new HashMap<>();

        setEnabled(true);
    }

    /**
     * @return true if an endpoint has been set as selected
     */
    public boolean selectEndpoint(int seriesIndex, double selectedX, double selectedMinY, double xTollerance, double yTollerance, boolean overwrite) {
        ArrayList<Line> ls = linesBySeries.get(seriesIndex);
        if (ls == null)
            return false;
        for (Line l : ls) {
            if (overwrite || selectedLine == l) { //unless overwriting, only select an endpoint if the trendline is already selected
                // x0 is tested before x1, so when both endpoints are within tolerance, x0 wins;
                // the first matching line in list order is taken.
                if (l.x0.isNear(seriesIndex, selectedX, selectedMinY, xTollerance, yTollerance)) {
                    selectLine(l, seriesIndex);
                    l.x0.selected = true;
                    return true;
                } else if (l.x1.isNear(seriesIndex, selectedX, selectedMinY, xTollerance, yTollerance)) {
                    selectLine(l, seriesIndex);
                    l.x1.selected = true;
                    return true;
                }
            }
        }
        return false;
    }

    double squaredDistance(double[] a, double[] b) {
        double dx = a[0]-b[0];
        double dy = a[1]-b[1];
        return dx*dx + dy*dy;
    }

    /**
     * Projects p onto segment ab as a + u * (b - a), with u clamped to the segment, so points past
     * either end are measured to that endpoint. For a (0,0), b (10,0) and p (5,3), u is 0.5 and
     * the distance is 3. For p (-4,3), u is below 0 and the distance is 5. When a equals b, the
     * division makes u NaN, both tests fail and the result is NaN.
     */
    double distanceToSegment(double[] p, double[] a, double[] b) {
        double x21 = b[0]-a[0];
        double y21 = b[1]-a[1];
        double u = ((p[0]-a[0])*x21+(p[1]-a[1])*y21)/(x21*x21+y21*y21);
        if (u < 0)
            return Math.sqrt(squaredDistance(p, a));
        if (u > 1)
            return Math.sqrt(squaredDistance(p, b));
        return Math.sqrt(squaredDistance(p, new double[] {a[0]*(1-u) + b[0]*u, a[1]*(1-u) + b[1]*u}));
    }

    /**
     * If 'doSelect' is true, ignore already selected lines and select new one.
     * If false, only return true if the point is near the selected line.
     */
    public boolean selectLineAt(int seriesIndex, double selectedX, double selectedY, double tollerance, boolean doSelect) {
        ArrayList<Line> ls = linesBySeries.get(seriesIndex);
        if (ls == null)
            return false;
        // x0 is the lane's right edge and x1 its left edge, both shifted by offsetX. Each line is
        // later measured against its extension across this whole span, not just between its drawn
        // endpoints.
        double x0 = renderer.layout.bounds.right + renderer.renderer.offsetX;
        double x1 = renderer.layout.bounds.left + renderer.renderer.offsetX;
        for (Line l : ls) {
            // With doSelect, this admits every line except the selected one; without it, only the
            // selected line.
            if ((doSelect || l == selectedLine) && (!doSelect || l != selectedLine)) {
                double[] a0 = renderer.toScreenPoint(new double[]{l.x0.mX, l.x0.mY}, seriesIndex);
                double[] a1 = renderer.toScreenPoint(new double[]{l.x1.mX, l.x1.mY}, seriesIndex);
                // The y values come from the renderer's annotations helper, not from this class's
                // interpolateY. A click on the line's continuation beyond its endpoints still
                // lands within tollerance.
                double a0y = renderer.annotations.interpolateY(a0, a1, x0);
                double a1y = renderer.annotations.interpolateY(a0, a1, x1);
                double dist = distanceToSegment(new double[]{selectedX, selectedY}, new double[]{x1, a1y}, new double[]{x0, a0y});
                //for a vertical line, use the horizontal distance to it.
                if (l.x0.mX == l.x1.mX && l.x0.mY != l.x1.mY)
                    dist = Math.abs(a0[0] - selectedX);
                // matchesSegment is consulted only when the extended-line distance exceeds
                // tollerance.
                if (dist <= tollerance) {
                    selectLine(l, seriesIndex);
                    return true;
                } else if (matchesSegment(l, seriesIndex, tollerance, selectedX, selectedY, a0, a1)) {
                    selectLine(l, seriesIndex);
                    return true;
                }
            }
        }
        return false;
    }

    // Extra hit test hook; matches nothing by default.
    public boolean matchesSegment(Line l, int seriesIndex, double tollerance, double selectedX, double selectedY, double[] a0, double[] a1) {
        return false;
    }

    /**
     * Acts only when the selection belongs to seriesIndex, so a drag reported on another series
     * does nothing.
     */
    public void moveSelected(double selectedX, double selectedY, int seriesIndex) {
        if (selectedLine != null && seriesIndex != -1 && selectedSeries == seriesIndex) {
            Line l = selectedLine;
            l.addPoint(selectedX, selectedY, seriesIndex);
        }
    }

    /**
     * pendingLine is cleared before the line is filed, so a second call returns null instead of
     * adding the line twice. The list for seriesIndex is created on demand, and the committed line
     * becomes selected and visible. locked, set by startNewLine, is not changed here.
     */
    public Line commitPending(double selectedX, double selectedY, int seriesIndex) {
        Line l = pendingLine;
        if (l == null)
            return null;
        pendingLine = null;
        ArrayList<Line> ls = linesBySeries.get(seriesIndex);
        if (ls == null) {
            ls = new ArrayList<>();
            linesBySeries.put(seriesIndex, ls);
        }
        ls.add(l);

        selectLine(l, seriesIndex);
        l.visible = true;
        return l;
    }

    /**
     * Solves y = m(x - x1) + y1 for x; for a0 (0,0), a1 (10,20) and y 10, m is 2 and x is 5.
     * Vertical lines return their shared x. A horizontal line gives m of 0, so the division yields
     * infinity or NaN.
     */
    public double interpolateX(double[] a0, double[] a1, double y) {
        if (a0[0] == a1[0])
            return a0[0];

        // y = mx + q
        double m = (a0[1] - a1[1]) / (a0[0] - a1[0]);

        double x = (y - a1[1]) / m + a1[0];
        return x;
    }

    /**
     * Evaluates the line through a0 and a1 at x; for a0 (0,0), a1 (10,20) and x 5, it returns 10.
     * Horizontal lines return their shared y directly. Equal x values with different y values make
     * m infinite.
     */
    public double interpolateY(double[] a0, double[] a1, double x) {
        if (a0[1] == a1[1])
            return a0[1];

        // y = mx + q
        double m = (a0[1] - a1[1]) / (a0[0] - a1[0]);
        double q = a0[1];

        double y = m * (x - a0[0]) + q;
        return y;
    }

    /**
     * For m of 0, the shortcut returns the same value the formula would.
     */
    public double yOnSlope(double[] a0, double m, double x) {
        if (m == 0)
            return a0[1];
        return m * (x - a0[0]) + a0[1];
    }

    public boolean hasSelected() {
        return selectedLine != null;
    }

    public void clearSelection() {
        selectLine(null, -1);
    }

    /**
     * The toolbar receives the selectedLine field as the old line. At the call in selectLine, that
     * equals oldLine because the field has not changed yet.
     */
    public void notifyLineChanged(Line oldLine, Line newLine, int seriesIndex) {
        if (renderer.touchHandler.toolBar != null) {
            renderer.touchHandler.toolBar.moveAlert(selectedLine, newLine, seriesIndex);
        }
    }

    /**
     * Notifies the toolbar before any field changes, so it sees the outgoing selection. The old
     * line's endpoint flags and tmpx are reset, so only the new selection can carry an endpoint
     * flag. Reselecting the line already selected still sets previousLine to it but keeps the
     * earlier copiedLine snapshot. Passing null clears the selection and sends null to the line
     * panel.
     */
    private void selectLine(Line line, int seriesIndex) {
        notifyLineChanged(selectedLine, line, seriesIndex);

        if (selectedLine != null) {
            selectedLine.selected = false;
            selectedLine.x0.selected = false;
            selectedLine.x1.selected = false;
            selectedLine.tmpx = null;
            previousLine = selectedLine;
        }

        if (line != null) {
            line.selected = true;
            if (selectedLine != line)
                copiedLine = line.copy();
        }

        selectedSeries = seriesIndex;
        selectedLine = line;

        if (renderer.touchHandler.toolBar != null) {
            renderer.touchHandler.toolBar.updateLinePanel(line);
        }
    }

    public Line getSelectedLine() {
        return selectedLine;
    }

    public int getSelectedSeries() {
        return selectedSeries;
    }

    /**
     * If the selected line's series has no list, the selection stays in place. Otherwise the line
     * is removed from that list with ArrayList.remove(Object) and the selection is cleared.
     */
    public void deleteSelected() {
        Line ts = selectedLine;
        int seriesIndex = selectedSeries;
        if (ts == null)
            return;
        ArrayList<Line> ls = linesBySeries.get(seriesIndex);
        if (ls == null)
            return;
        ls.remove(ts);

        clearSelection();
    }

    public Line getCopiedLine() {
        return copiedLine;
    }

    /**
     * The copy goes into the selected line's series and becomes the selection. As a result,
     * previousLine becomes the original line and copiedLine a fresh copy of the duplicate.
     */
    public Line duplicateSelected() {
        Line ts = selectedLine;
        int seriesIndex = selectedSeries;
        if (ts == null)
            return null;
        Line t2 = ts.copy();
        t2.visible = true;
        ArrayList<Line> ls = linesBySeries.get(seriesIndex);
        if (ls == null) {
            ls = new ArrayList<>();
            linesBySeries.put(seriesIndex, ls);
        }
        ls.add(t2);

        selectLine(t2, selectedSeries);
        return t2;
    }

    public Line getPreviousLine() {
        return previousLine;
    }

    /**
     * Matches with isOnSameLine rather than identity and replaces only the first match, in place,
     * so list order is kept. Series are visited in HashMap order, which is unspecified, so when
     * several series match, which one changes is not fixed.
     */
    public boolean replaceLine(Line oldl, Line newl) {
        if (oldl == null || newl == null)
            return false;
        for (ArrayList<Line> ls : linesBySeries.values()) {
            if (ls != null) {
                int i = 0;
                for (Line t : ls) {
                    if (t.isOnSameLine(oldl)) {
                        newl.visible = true;
                        ls.set(i, newl);
                        return true;
                    }
                    i++;
                }
            }
        }
        return false;
    }

    public void setColor(int color) {
        if (selectedLine != null) {
            selectedLine.color = color;
        } else if (pendingLine != null) {
            pendingLine.color = color;
        } else {
            defaultColor = color;
        }
    }

    /**
     * Removes only the first line with the id and returns right away. Continuing the for-each over
     * the modified list could throw ConcurrentModificationException.
     */
    public void removeLineById(int id) {
        for (ArrayList<Line> ls : linesBySeries.values()) {
            if (ls != null) {
                int i = 0;
                for (Line t : ls) {
                    if (t.id == id) {
                        ls.remove(i);
                        return;
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Locks the manager and opens the toolbar's editor for the line. The line is not filed under
     * any series until commitPending.
     */
    public void startNewLine(Line line) {
        setLocked(true);
        pendingLine = line;

        if (renderer.touchHandler.toolBar != null) {
            renderer.touchHandler.toolBar.showLineEditor(pendingLine);
        }
    }

    public Line getPendingLine() {
        return pendingLine;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public boolean getDragging() {
        return dragging;
    }

    public void setDragging(boolean value) {
        dragging = value;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

}
