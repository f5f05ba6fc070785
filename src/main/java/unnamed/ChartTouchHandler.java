/*
 * onTouchEvent offers each event to the GestureDetector first and stops when the detector or the
 * gesture listener reports it handled. Only then does it apply its own pinch zoom, panning and tap
 * zones. The last positions of the first and second pointers are kept between events as the start
 * point of each zoom or pan step. When a pointer goes up, the first pointer's stored position
 * becomes -1, so moves do nothing until the next down or up. setOptions and setGestureListener
 * swap the chart and the listener without rebuilding the handler.
 */
package unnamed;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Turns touch events into pan, pinch zoom and tap-zone zoom. The pan and zoom helpers exist only
 * when isPanEnabled() and isZoomEnabled() enable them.
 */
public class ChartTouchHandler
{
    /**
     * Previous positions of pointers 0 and 1. Negative lastX and lastY mean there is no usable
     * start point for a move.
     */
    private float lastX;
    private float lastY;
    private float lastX2;
    private float lastY2;
    /**
     * Built only when the renderer enables zooming or panning; otherwise they stay null and the
     * branches that use them are not reached.
     */
    private ZoomBehavior zoomHelper;
    private PanBehavior panHelper;
    private ChartGestureListener gestureListener;
    private GestureDetector detector;
    private ChartView chartView;
    private XYMultipleSeriesRenderer renderer;
    private RectF bounds;
    
    public ChartTouchHandler(final ChartView chartView, final XYChart chart) {
        this.bounds = new RectF();
        this.chartView = chartView;
        this.bounds = chartView.getChartBounds();
        this.renderer = chart.getRenderer();
        this.gestureListener = new ChartGestureListener(chartView, chart);
        this.detector = new GestureDetector(this.gestureListener);
        if (this.renderer.isPanEnabled()) {
            this.panHelper = new PanBehavior(chart);
        }
        if (this.renderer.isZoomEnabled()) {
            this.zoomHelper = new ZoomBehavior(chart, true, 1.0f);
        }
    }
    
    public void addGestureListener(final GestureDetector.SimpleOnGestureListener listener) {
        this.gestureListener.addListener(listener);
    }
    
    public void removeGestureListener(final GestureDetector.SimpleOnGestureListener listener) {
        this.gestureListener.removeListener(listener);
    }
    
    /**
     * GestureDetector binds its listener when it is built, so the detector is recreated. The
     * registered listeners are carried over to the new listener first.
     */
    public void setGestureListener(final ChartGestureListener listener) {
        listener.setListeners(this.gestureListener.getListeners());
        this.gestureListener = listener;
        this.detector = new GestureDetector(listener);
    }
    
    public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Lets the gesture listener clear its state before the detector sees the end of the
        // gesture.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.gestureListener.resetTouchState(event);
        }
        if (this.detector.onTouchEvent(event) || this.gestureListener.handled) {
            return true;
        }
        float diff1 = 0.0f;
        float diff2 = 0.0f;
        Label_0382: {
            if (this.renderer != null && action == MotionEvent.ACTION_MOVE) {
                // A -1 pair left by an earlier pointer-up stops the move here and falls through to
                // the final return.
                if (this.lastX < 0.0f && this.lastY < 0.0f) {
                    break Label_0382;
                }
                final float x = event.getX(0);
                final float y = event.getY(0);
                // A pinch needs a second pointer, a recorded second position and zooming enabled;
                // any other move is treated as a pan.
                if (event.getPointerCount() > 1 && (this.lastX2 >= 0.0f || this.lastY2 >= 0.0f) && this.renderer.isZoomEnabled()) {
                    final float x2 = event.getX(1);
                    final float y2 = event.getY(1);
                    // The zoom factor is the new finger spread over the old one, so a spread going
                    // from 100 px to 105 px gives 1.05. A zero old spread gives infinity or NaN,
                    // which the range check in applyZoom rejects.
                    final float curPtWidth = Math.abs(x - x2);
                    final float curPtHeight = Math.abs(y - y2);
                    diff1 = Math.abs(this.lastX - this.lastX2);
                    diff2 = Math.abs(this.lastY - this.lastY2);
                    // Each finger's slope |dy|/|dx| picks the axis. Both at 0.25 or flatter zoom
                    // with the width ratio and direction 1. Both at 3.73 or steeper, when y is not
                    // fitted to visible data, zoom with the height ratio and direction 2. Mixed
                    // slopes use the ratio for whichever of the first finger's dx or dy is larger.
                    final float ratio1 = Math.abs(y - this.lastY) / Math.abs(x - this.lastX);
                    final float ratio2 = Math.abs(y2 - this.lastY2) / Math.abs(x2 - this.lastX2);
                    if (ratio1 <= 0.25 && ratio2 <= 0.25) {
                        this.applyZoom(curPtWidth / diff1, 1);
                    }
                    else if (!this.renderer.isFitYToVisible() && ratio1 >= 3.73 && ratio2 >= 3.73) {
                        this.applyZoom(curPtHeight / diff2, 2);
                    }
                    else {
                        float zoom;
                        if (Math.abs(x - this.lastX) >= Math.abs(y - this.lastY)) {
                            zoom = curPtWidth / diff1;
                        }
                        else {
                            zoom = curPtHeight / diff2;
                        }
                        // With isFitYToVisible() set, mixed movement also uses direction 1, as in
                        // the flat case.
                        if (this.renderer.isFitYToVisible()) {
                            this.applyZoom(zoom, 1);
                        }
                        else {
                            this.applyZoom(zoom, 0);
                        }
                    }
                    this.lastX2 = x2;
                    this.lastY2 = y2;
                    // Below one ppuX of change, no redraw is requested.
                    if (Math.abs(curPtWidth - diff1) < this.renderer.ppuX) {
                        this.lastX = x;
                        this.lastY = y;
                        return true;
                    }
                }
                else if (this.renderer.isPanEnabled()) {
                    // These returns skip storing the new position, so the next move pans from the
                    // older point. They happen when drawThread exists but is not drawing, or when
                    // panBy returns false.
                    if (this.chartView.drawThread != null && !this.chartView.drawThread.drawing) {
                        return true;
                    }
                    if (!this.panHelper.panBy(this.lastX, this.lastY, x, y)) {
                        return true;
                    }
                    // Second-pointer positions are reset to 0, which still counts as recorded for
                    // a later pinch.
                    this.lastX2 = 0.0f;
                    this.lastY2 = 0.0f;
                }
                this.lastX = x;
                this.lastY = y;
                // Only moves that panned, or zoomed past the ppuX threshold, reach here and
                // request a redraw.
                this.chartView.notifyDrawThread();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                this.lastX = event.getX(0);
                this.lastY = event.getY(0);
                // A down inside the chart bounds with zooming enabled acts on tap zones, one per
                // third of the width. With bounds from 0 to 300, x 90 zooms in, 150 zooms out and
                // 250 resets.
                if (this.renderer != null && this.renderer.isZoomEnabled() && this.bounds.contains(this.lastX, this.lastY)) {
                    if (this.lastX < this.bounds.left + this.bounds.width() / 3.0f) {
                        this.chartView.zoomIn();
                    }
                    else if (this.lastX < this.bounds.left + this.bounds.width() * 2.0f / 3.0f) {
                        this.chartView.zoomOut();
                    }
                    else {
                        this.chartView.reset();
                    }
                    return true;
                }
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                this.lastY = 0.0f;
                this.lastX = 0.0f;
                this.lastX2 = 0.0f;
                this.lastY2 = 0.0f;
                if (action == MotionEvent.ACTION_POINTER_UP) {
                    this.lastY = -1.0f;
                    this.lastX = -1.0f;
                }
            }
        }
        // Events not consumed above are reported handled only when the renderer is not
        // interactive.
        return !this.renderer.isInteractive();
    }
    
    /**
     * Factors outside 0.9 to 1.1 are dropped, so one event changes the scale by under 10%. NaN or
     * infinite ratios never reach the helper.
     */
    private void applyZoom(final float amount, final int direction) {
        if (amount > 0.9 && amount < 1.1) {
            this.zoomHelper.setScale(amount);
            this.zoomHelper.applyZoom(direction);
        }
    }
    
    /**
     * Switches to another chart's renderer. A helper is rebuilt only when the new renderer enables
     * it; otherwise the earlier helper is kept.
     */
    public void setOptions(final XYChart chart) {
        this.renderer = chart.getRenderer();
        this.gestureListener.setChart(chart);
        if (this.renderer.isPanEnabled()) {
            this.panHelper = new PanBehavior(chart);
        }
        if (this.renderer.isZoomEnabled()) {
            this.zoomHelper = new ZoomBehavior(chart, true, 1.0f);
        }
    }
}
