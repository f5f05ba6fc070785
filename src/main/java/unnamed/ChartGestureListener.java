/*
 * Turns touch gestures on a chart into crosshair moves, trendline selection and dragging, series
 * layout highlighting and expansion, and study selection. onDown fills the shared touchState and,
 * through the handled flag, decides whether a chart element owns the gesture. onScroll moves
 * things only when one does, and onSingleTapConfirmed reuses the touchState that onDown left.
 * Registered listeners get each callback after the chart's own handling.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.CrosshairPoint;
import org.achartengine.study.AbstractStudy;

public class ChartGestureListener extends GestureDetector.SimpleOnGestureListener
{
	/**
	 * Set by onDown when the crosshair, an annotation or the layout claimed the touch; onScroll
	 * moves nothing unless it is true.
	 */
	public boolean				handled;
	protected XYChart			chart;
	protected ChartView			renderer;
	protected TouchState		touchState						= new TouchState();
	private List<GestureDetector.SimpleOnGestureListener>	listeners	= new ArrayList<GestureDetector.SimpleOnGestureListener>();

	public ChartGestureListener( ChartView renderer, XYChart chart )
	{
		this.chart = chart;
		this.renderer = renderer;
	}

	/**
	 * The reset runs later on the main handler, so true is returned before any flag is cleared.
	 */
	public boolean resetTouchState( MotionEvent event )
	{
		BaseApplication.mainHandler.post( new Runnable()
		{
			@Override
			public void run()
			{
				chart.annotations.setDragging( false );
				chart.layout.snapped = false;
				chart.layout.anyHit = false;
				chart.layout.pairFound = false;
				chart.layout.singleFound = false;
				chart.layout.hoverIndex = -1;
				chart.layout.highlighted = false;

				renderer.requestRedraw( true );
			}
		} );
		return true;
	}

	@Override
	public boolean onDown( MotionEvent event )
	{
		// When dataset.size() is zero, the touch is consumed without updating touchState.
		if( ((MainChart)chart).dataset.size() == 0 )
		{
			handled = true;
			return true;
		}

		// Updated first so every check below uses this touch's series index, data values and
		// inRange.
		touchState.update( event );
		handled = false;

		final boolean ready = renderer.layoutReady;

		CrosshairPoint cp = chart.renderer.crosshair;
		cp.isDragging = false;

		if( ready &&
			cp.isEnabled &&
			cp.isNear( touchState.seriesIndex,
				touchState.dataValues[0], // ts,
				touchState.dataValues[1], // value
				chart.renderer.getTouchToleranceX(),
				chart.renderer.getTouchToleranceY( touchState.seriesIndex ) ) &&
			!touchState.inRange )
		{
			cp.isDragging = true;
			handled = true;
		}

		final TrendlineManager annotations = chart.annotations;
		// Dragging is re-armed below only while annotations are locked.
		annotations.setDragging( false );

		if( ready && annotations.getLocked() && !touchState.inRange )
		{
			annotations.setDragging( true );
			handled = true;

			// An endpoint is tried before a line. With neither hit while a line is being created,
			// the pending point is committed; otherwise the claim is undone so the layout checks
			// can take the touch.
			if( annotations.selectEndpoint( touchState.seriesIndex, touchState.dataValues[0],
				touchState.dataValues[1], chart.renderer.getTouchToleranceX(), chart.renderer.getTouchToleranceY( touchState.seriesIndex ), false ) ||
				annotations.selectLineAt( touchState.seriesIndex, touchState.touchX, touchState.touchY,
					chart.renderer.touchArea, false ) )
			{
				renderer.notifyDrawThread();
			}
			else if( annotations.isCreating() )
			{
				annotations.commitPending( touchState.dataValues[0], touchState.dataValues[1], touchState.seriesIndex );
				renderer.notifyDrawThread();
			}
			else
			{
				annotations.setDragging( false );
				handled = false;
			}
		}

		final SeriesLayout layout = chart.layout;

		layout.highlighted = false;
		if( !handled && layout.pickIndex( touchState.seriesIndex, touchState.touchX, touchState.touchY, chart.renderer.touchArea ) )
		{
			layout.highlighted = true;
			handled = true;
			renderer.notifyDrawThread();
		}

		// The layout checks run pickIndex, then updateExpanded, then hitTest, each only if nothing
		// earlier set handled.
		if( !handled && layout.updateExpanded( touchState.inRange, touchState.hitIndex ) )
		{
			handled = true;
			renderer.notifyDrawThread();
		}

		if( !handled && layout.hitTest( touchState.seriesIndex, touchState.touchX, touchState.touchY, chart.renderer.touchArea ) )
		{
			handled = true;
			renderer.notifyDrawThread();
		}

		// Always false; ownership is carried by handled instead.
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed( MotionEvent event )
	{
		// An unready layout starts result as true, skipping the crosshair, annotation and study
		// steps; the expand toggle and listeners still run.
		boolean result = !renderer.layoutReady;
		final SeriesLayout layout = chart.layout;

		// Uses the coordinates onDown recorded for this tap.
		if( layout.hitTest( touchState.seriesIndex, touchState.touchX, touchState.touchY, chart.renderer.touchArea ) )
		{
			chart.layout.toggleExpand( touchState.seriesIndex );
			handled = true;
			layout.anyHit = false;
			renderer.requestRedraw( true );
			result = true;
		}

		final CrosshairPoint cp = chart.renderer.crosshair;

		if( !result && cp.isEnabled && !touchState.inRange )
		{
			cp.setPosition( touchState.dataValues[0],	touchState.dataValues[1], touchState.seriesIndex );
			renderer.requestRedraw( true );
			result = true;
		}

		final MainChart mc = (MainChart)chart;
		AbstractStudy study = mc.studyManager.getSelectedStudy();
		final TrendlineManager annotations = chart.annotations;

		// A match here locks annotations and deselects any selected study.
		if( !result &&
			!touchState.inRange &&
			(annotations.selectEndpoint( touchState.seriesIndex,
				touchState.dataValues[0], touchState.dataValues[1], chart.renderer.getTouchToleranceX(), chart.renderer.getTouchToleranceY( touchState.seriesIndex ), true ) ||
				annotations.selectLineAt( touchState.seriesIndex, touchState.touchX, touchState.touchY, chart.renderer.touchArea, true )) )
		{
			annotations.setLocked( true );

			if( study != null )
			{
				study.setSelected( false );
				renderer.toolBar.updateStudyPanel( (AbstractStudy)null, annotations.hasSelected() );
			}

			renderer.requestRedraw( true );
			result = true;
		}

		if( !result && !touchState.inRange )
		{
			List<AbstractStudy> list = mc.studyManager.findStudiesNear( touchState.dataValues[0],
				touchState.dataValues[1], touchState.seriesIndex, chart.renderer.getTouchToleranceX(), chart.renderer.getTouchToleranceY( touchState.seriesIndex ) );

			if( list.size() > 0 )
			{
				if( annotations.hasSelected() )
				{
					annotations.clearSelection();
					annotations.setLocked( false );
				}

				// With list [A, B, C] and B selected, the loop stops at i = 2 with study null, so
				// C is chosen. With C selected, i reaches 3 while study stays C, so A is chosen.
				// With none selected, A is chosen.
				int i = 0;

				if( study != null )
				{
					study.setSelected( false );

					// select the study following the currently selected one
					for( AbstractStudy s : list )
					{
						if( s == study && i < list.size() - 1 )
						{
							i++;
							study = null;
							break;
						}
						i++;
					}
				}

				study = list.get( i > 0 && study != null ? 0 : i );
				study.setSelected( true );
				renderer.toolBar.updateStudyPanel( study, false );
				renderer.requestRedraw( true );
			}
		}

		if( layout.updateExpanded( touchState.inRange, touchState.hitIndex ) )
		{
			layout.snapped = false;
			mc.scrollToEnd( true );
		}

		// With at least one listener and none returning true, false is returned whatever the chart
		// did above.
		for( GestureDetector.SimpleOnGestureListener listener : listeners )
		{
			result = listener.onSingleTapConfirmed( event );
			if( result )
				return true;
		}

		return result;
	}

	@Override
	public boolean onDoubleTap( MotionEvent event )
	{
		for( GestureDetector.SimpleOnGestureListener listener : listeners )
			listener.onDoubleTap( event );
		return false;
	}

	@Override
	public boolean onScroll( MotionEvent e1, MotionEvent e2, float dx, float dy )
	{
		boolean result = false;
		// e2 is the current position; the crosshair, annotation and highlighted rectangles can all
		// move in one call.
		if( handled )
		{
			touchState.update( e2 );
			CrosshairPoint cp = chart.renderer.crosshair;

			if( cp.isDragging && !touchState.inRange )
			{
				cp.setPosition( touchState.dataValues[0],
					touchState.dataValues[1], touchState.seriesIndex );
				renderer.notifyDrawThread();
				result = true;
			}
			if( chart.annotations.getDragging() && !touchState.inRange )
			{
				chart.annotations.moveSelected( touchState.dataValues[0], touchState.dataValues[1], touchState.seriesIndex );
				renderer.notifyDrawThread();
				result = true;
			}

			final SeriesLayout l = chart.layout;
			if( l.highlighted )
			{
				l.adjustRects( touchState.touchY, touchState.dataValues[1], chart.renderer.touchArea, dy );
				renderer.notifyDrawThread();
				result = true;
			}
		}

		for( GestureDetector.SimpleOnGestureListener listener : listeners )
			if( listener.onScroll( e1, e2, dx, dy ) )
				return true;

		return result;
	}

	public synchronized void addListener( GestureDetector.SimpleOnGestureListener listener )
	{
		listeners.add( listener );
	}

	public synchronized void removeListener( GestureDetector.SimpleOnGestureListener listener )
	{
		listeners.remove( listener );
	}

	/**
	 * Returns a copy, whereas setListeners keeps the caller's list itself, so addListener and
	 * removeListener then change that list.
	 */
	public synchronized List<GestureDetector.SimpleOnGestureListener> getListeners()
	{
		return new ArrayList<GestureDetector.SimpleOnGestureListener>( listeners );
	}

	public synchronized void setListeners( List<GestureDetector.SimpleOnGestureListener> listeners )
	{
		this.listeners = listeners;
	}

	public void setChart( XYChart chart )
	{
		this.chart = chart;
		this.touchState = new TouchState();
	}

	public class TouchState
	{
		private int[]		screenOffset	= {0,0};
		public double[]		dataValues      = {0,0};
		public int			seriesIndex;
		public int			hitIndex;
		public boolean		inRange;
		public float		touchX, touchY;

		public void update( MotionEvent event )
		{
			// y is the raw screen y minus the view's screen top, so it lies within the view.
			final float tx = event.getX( 0 ) - chart.renderer.offsetX;
			renderer.getLocationOnScreen( screenOffset );

			final float ty = event.getRawY() - screenOffset[1];
			final int hit = chart.layout.findRectAt( tx, ty, seriesIndex );
			final boolean shit = chart.layout.overlapsHorizontally( tx, seriesIndex );

			hitIndex = hit;
			inRange = shit;
			
			// A miss still updates hitIndex and inRange but keeps the last hit's position, series
			// and data values.
			if( hit == -1 )
				return;
			
			touchX = tx;
			touchY = ty;
			seriesIndex = hit;
			dataValues = chart.toDataPointAt( touchX, touchY, hitIndex );
		}
	}
}
