/*
 * Zooms each layout key's visible range about its centre. zoomIn divides the span by scale and
 * otherwise multiplies it; axis 0 means both axes, 1 only x and 2 only y. Flags computed from key
 * 0 stop zooming further out once the limits are reached. Listeners get a ZoomEvent after all keys
 * are done, and notifyChanged reports separately.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ZoomBehavior extends ChartElementBase
{
	private float				scale;
	private List<ZoomListener>	listeners		= new ArrayList<ZoomListener>();
	private boolean				zoomIn;
	private boolean				xFullyVisible	= false;
	private boolean				yFullyVisible	= false;

	public ZoomBehavior( ChartDrawingBase renderer, boolean inOut, float zoomRate )
	{
		super( renderer );
		this.zoomIn = inOut;
		setScale( zoomRate );
	}

	public void setScale( float scale )
	{
		this.scale = scale;
	}

	public void applyZoom( int axis )
	{
		double xRange;
		double yRange;

		XYChart chart = (XYChart)source;

		double limit = renderer.panLimitsOffset;
		double[] xy;
		double[] limits;

		int i = 0;

		for( Integer key : chart.layout.getKeys() )
		{
			if( renderer.isFitYToVisible() && i > 0 )
				break;

			i++;

			xy = getRange( key );
			limits = renderer.getZoomLimits();

			double xAverage = ( xy[0] + xy[1] ) / 2d;
			double yAverage = ( xy[2] + xy[3] ) / 2d;
			double currentXRange = xy[1] - xy[0];
			double currentYRange = xy[3] - xy[2];
			double fullXRange = currentXRange;
			double fullYRange = currentYRange;

			double xMin, xMax, yMin, yMax;

			// Halving and re-adding reproduces the current ends, which feed the full-visibility
			// test.
			currentXRange /= 2;
			xMin = xAverage - currentXRange;
			xMax = xAverage + currentXRange;

			currentYRange /= 2;
			yMin = yAverage - currentYRange;
			yMax = yAverage + currentYRange;

			// A NaN range returns without notifying listeners.
			if( Double.isNaN( xMin ) )
				return;

			// Only key 0 sets the flags; later keys reuse them.
			if( key == 0 )
			{
				xFullyVisible = limits != null && xMin <= limits[0] && xMax >= limits[1] + limit;
				// y counts as fully visible if either end reaches a limit, x only if both do.
				yFullyVisible = limits != null && ( yMin <= limits[2] || yMax >= limits[3] );
			}

			if( zoomIn )
			{
				// Example: x from 0 to 100 with scale 2 gives span 50, so 25 to 75. Scale 0.5
				// widens the span, which is blocked once x is fully visible.
				if( renderer.isZoomXEnabled() && ( axis == 1 || axis == 0 ) && ( !xFullyVisible || !( scale < 1 ) ) )
					fullXRange /= scale;
				if( !renderer.isFitYToVisible() && renderer.isZoomYEnabled() && ( axis == 2 || axis == 0 ) && ( !yFullyVisible || !( scale < 1 ) ) )
					fullYRange /= scale;
			}
			else
			{
				if( renderer.isZoomXEnabled() && !xFullyVisible && ( axis == 1 || axis == 0 ) )
					fullXRange *= scale;
				if( !renderer.isFitYToVisible() && renderer.isZoomYEnabled() && !yFullyVisible && ( axis == 2 || axis == 0 ) )
					fullYRange *= scale;
			}

			if( renderer.isZoomXEnabled() && ( axis == 1 || axis == 0 ) )
			{
				xRange = fullXRange / 2.0;
				xMin = xAverage - xRange;
				xMax = xAverage + xRange;

				// x is clamped to limits[0] .. limits[1] + panLimitsOffset when limits exist; y is never clamped.
				if( limits != null && xMin <= limits[0] )
					xMin = limits[0];
				if( limits != null && xMax >= limits[1] + limit )
					xMax = limits[1] + limit;

				// The unclamped span is tested, and returning skips the remaining keys and the
				// zoom notice.
				if( fullXRange < 5 )
					return;

				setPoint( xMin, xMax, key );
			}

			if( !renderer.isFitYToVisible() && renderer.isZoomYEnabled() && ( axis == 2 || axis == 0 ) )
			{
				yRange = fullYRange / 2.0;
				yMin = yAverage - yRange;
				yMax = yAverage + yRange;
				setLimits( yMin, yMax, key );
			}
		}
		notifyZoom( new ZoomEvent( zoomIn, scale ) );
	}

	private synchronized void notifyZoom( ZoomEvent zoomEvent )
	{
		for( ZoomListener listener : listeners )
			listener.onZoom( zoomEvent );
	}

	public synchronized void notifyChanged()
	{
		for( ZoomListener listener : listeners )
			listener.onChanged();
	}
}
