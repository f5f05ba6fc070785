/*
 * Draws an XY chart onto a SurfaceView from a separate drawing thread that lives while the surface
 * exists. surfaceCreated starts a DrawThread, which locks the canvas, calls onDraw under the
 * holder lock, posts the frame and then sleeps until notifyDrawThread queues another frame; zoom,
 * reset, layout and redraw requests all reach the thread through that call. Touch events go first
 * to a ChartTouchHandler built for the current chart. exportBitmap renders the same chart into an
 * off-screen bitmap while holding the holder lock, so it never overlaps a frame.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldefen.ui.BaseApplication;
import com.veldefen.ui.chart.ToolBarChart;

import org.achartengine.finchart.SerializableChartBundle;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Surface view that draws an XY chart on a background drawing thread.
 */
public class ChartView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Null until surfaceCreated runs. notifyDrawThread checks for null, but exportBitmap and
	 * surfaceDestroyed dereference it directly.
	 */
	public DrawThread drawThread;

	/**
	 * While <code>false</code>, a layout change of a {@link MainChart} cancels its crosshair instead of requesting a
	 * redraw.
	 */
	public boolean layoutReady;

	/**
	 * Writes the series name and the values in the chart's title line, as an export does.
	 */
	public boolean showDetails;

	public ToolBarChart toolBar;
	private XYChart chart;
	private DefaultRenderer renderer;
	private ZoomBehavior zoomInLayer;
	private ZoomBehavior zoomOutLayer;
	private AutoScaleBehavior animation;
	private ChartTouchHandler touchHandler;
	private float lastTouchX, lastTouchY;
	/**
	 * Static, so canvas locking is serialized across every ChartView instance, not just within one
	 * view.
	 */
	private static final Object DRAW_LOCK = new Object();
	private Rect clipRect = new Rect();
	private RectF chartBounds = new RectF();
	private Paint paint = new Paint();
	private TextPaint textPaint = new TextPaint(paint);

	/**
	 * setChart runs before the callback is registered, and because touchHandler is still null it
	 * creates the handler.
	 */
	public ChartView(final Context context, final XYChart c) {
		super(context);
		setTag(-1);
		setChart(c);
		getHolder().addCallback(this);
	}

	/**
	 * The current chart must be a MainChart, otherwise the cast throws ClassCastException.
	 */
	public void setToolBar(ToolBarChart toolBar) {
		this.toolBar = toolBar;
		this.toolBar.chartController = this;
		this.toolBar.chartState = (MainChart) chart;
	}

	/**
	 * Registers this view with the chart and caches its renderer. A later call keeps the existing
	 * ChartTouchHandler and only passes it the new chart. While a toolbar is set, the chart must
	 * be a MainChart.
	 */
	public void setChart(XYChart chart) {
		this.chart = chart;
		this.chart.touchHandler = this;
		this.renderer = this.chart.getRenderer();
		if (toolBar != null) toolBar.chartState = (MainChart) chart;
		if (touchHandler != null) {
			touchHandler.setOptions(chart);
		} else {
			touchHandler = new ChartTouchHandler(this, this.chart);
		}
	}

	public ChartTouchHandler getTouchHandler() {
		return touchHandler;
	}

	public XYChart getChart() {
		return chart;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDraw(final Canvas canvas) {

		super.onDraw(canvas);

		canvas.getClipBounds(clipRect);

		int top = clipRect.top;
		int left = clipRect.left;
		int width = clipRect.width();
		int height = clipRect.height();

		// When renderer.isInScroll() is true, the whole measured view is drawn instead of the clip bounds.
		if (renderer.isInScroll()) {
			left = top = 0;
			width = getMeasuredWidth();
			height = getMeasuredHeight();
		}

		// Both paints get the app's regular typeface when one is loaded; otherwise they keep their
		// current typeface.
		if (BaseApplication.regularTypeface != null) {
			paint.setTypeface(BaseApplication.regularTypeface);
			textPaint.setTypeface(BaseApplication.regularTypeface);
		}

		chart.drawChart(canvas, left, top, width, height, paint, textPaint);

	}

	/**
	 * Does nothing while zoomInLayer is null; otherwise it applies the zoom and queues one frame.
	 */
	public void zoomIn() {
		if (zoomInLayer != null) {
			zoomInLayer.applyZoom(0);
			notifyDrawThread();
		}
	}

	public void zoomOut() {
		if (zoomOutLayer != null) {
			zoomOutLayer.applyZoom(0);
			notifyDrawThread();
		}
	}

	/**
	 * zoomInLayer is dereferenced without a check, so it must be set whenever animation is.
	 */
	public void reset() {
		if (animation != null) {
			animation.autoScaleAxes();
			zoomInLayer.notifyChanged();
			notifyDrawThread();
		}
	}

	protected RectF getChartBounds() {
		return chartBounds;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// The down position is recorded for every gesture before the touch handler sees the event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchX = event.getX();
			lastTouchY = event.getY();
		}

		boolean result = false;

		// The chart's touch handler gets the event first, and the default SurfaceView handling
		// runs only if the handler does not consume it.
		if (renderer != null && touchHandler.onTouchEvent(event)) {
			result = true;
		}

		if (!result) {
			result = super.onTouchEvent(event);
		}

		return result;

	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

		// Returns before the locale is applied when the layout did not change.
		if (!changed) {
			return;
		}

		BaseApplication.applyLocale();

		super.onLayout(changed, left, top, right, bottom);

		if (!changed || drawThread == null) {
			return;
		}

		chart.layout.bounds = null;

		if (!layoutReady && chart instanceof MainChart) {
			((MainChart) chart).cancelCrosshair();
		} else {
			notifyDrawThread();
		}

	}

	public void notifyDrawThread() {
		// A pending frame is counted under the holder lock, so a request made mid-frame is drawn
		// once the current frame finishes, and a waiting thread is woken.
		if (drawThread != null) {
			synchronized (drawThread.holder) {
				drawThread.pendingFrames++;
				drawThread.holder.notify();
			}
		}
	}

	public void requestRedraw(final boolean forced) {

		notifyDrawThread();
	}

	public Bitmap exportBitmap(final int width, final int height, final NameSource issuerName) {

		// DrawThread takes the same holder lock around onDraw, so the renderer settings changed
		// here are never seen by an on-screen frame.
		synchronized (drawThread.holder) {

			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			final Rect clip = chart.layout.bounds;

			// temporarily reset the clip bounds and renderer update
			chart.layout.bounds = null;

			final int[] margins = chart.getRenderer().getMargins();
			// The export uses fixed margins of 0, 0, 40 and 60 and fixed text sizes of 11, 10 and
			// 11. The original margins and sizes are saved first and restored after drawing.
			chart.getRenderer().setMargins(new int[]{0, 0, 40, 60});

			chart.renderer.setShowDetails(true);

			// Despite the names, oldPadBottom holds the chart title size and oldInternalPad holds
			// the labels size. The restore below pairs them the same way.
			final float oldPadBottom = chart.renderer.getChartTitleTextSize();
			final float oldTextSize = chart.renderer.getAxisTitleTextSize();
			final float oldInternalPad = chart.renderer.getLabelsTextSize();

			chart.renderer.setAxisTitleTextSize(11F);
			chart.renderer.setChartTitleTextSize(10F);
			chart.renderer.setLabelsTextSize(11F);

			String text = "";

			if (issuerName != null && !"N/A".equals(issuerName.getName((short) 23))) {
				text = getContext().getResources().getString(R.string.copyrightLabel) + " " + issuerName.getName((short) 23);
			}

			chart.renderer.copyRightTxt1 = text;

			chart.drawChart(canvas, 0, 0, width, height, paint, textPaint);

			// cleanup
			chart.layout.bounds = clip;
			chart.renderer.setShowDetails(false);
			chart.renderer.setAxisTitleTextSize(oldTextSize);
			chart.renderer.setChartTitleTextSize(oldPadBottom);
			chart.renderer.setLabelsTextSize(oldInternalPad);
			chart.getRenderer().setMargins(margins);
			// Lays the chart out again from the restored bounds, so on-screen drawing matches the
			// view again.
			chart.layout.layoutRects(clip);

			return bitmap;
		}
	}

	public SerializableChartBundle getChartBundle() {
		return ((MainChart) chart).toBundle();
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		onSizeChanged(width, height, 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The layout is recomputed only when both the new and the old height are non-zero.
		// surfaceChanged passes an old height of 0, so that path only reaches the superclass.
		if (!(h == 0 || oldh == 0)) chart.layout.layoutRects(chart.layout.getBounds());
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// Each new surface gets a new thread, which draws one frame at once and then waits for
		// requests.
		drawThread = new DrawThread(holder);
		drawThread.setName("draw");
		drawThread.setRunning(true);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Clearing running before waking the thread makes it return from wait, or skip waiting,
		// and then leave its loop.
		drawThread.setRunning(false);
		synchronized (drawThread.holder) {
			drawThread.holder.notifyAll();
		}
	}

	public void redrawIfActive() {
		if (!paused) notifyDrawThread();
	}

	private boolean paused;

	@SuppressLint("WrongCall")
	public class DrawThread extends Thread {
		private boolean running = false;
		public SurfaceHolder holder;
		/**
		 * Counts redraw requests not yet drawn and is changed only under the holder lock. Each
		 * cycle consumes one request: three requests made during a frame give three more frames
		 * before the thread waits.
		 */
		volatile int pendingFrames;
		/**
		 * Set to false just before onDraw and back to true after it.
		 */
		volatile boolean drawing = true;

		public DrawThread(final SurfaceHolder holder) {
			this.holder = holder;
		}

		public void setRunning(final boolean run) {
			running = run;
		}

		@Override
		public void run() {
			while (running) {
				Canvas canvas = null;
				try {
					synchronized (DRAW_LOCK) {
						// lockCanvas returns null when the surface is not ready. That frame is
						// then skipped, and nothing is unlocked.
						canvas = holder.lockCanvas();
					}
					drawing = false;
					synchronized (holder) {
						if (canvas != null) {
							onDraw(canvas);
						}
					}
					drawing = true;
				} finally {
					// Posting in finally releases the canvas even when onDraw throws.
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
				// wait for the next redraw request unless frames are pending
				synchronized (holder) {
					try {
						// The thread sleeps only when no frame is queued and it is still meant to
						// run. A notify from notifyDrawThread or surfaceDestroyed wakes it.
						if (pendingFrames == 0 && running)
							holder.wait();
						if (pendingFrames > 0) pendingFrames--;
					} catch (final InterruptedException ex) {
						// An interrupt is only printed, and the loop goes on while running is
						// true.
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
