/*
 * Pans each layout key's visible range by the data distance between two screen points, within pan
 * limits. It then notifies updaters. xLimitReached and yLimitReached persist between calls.
 */
package unnamed;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class PanBehavior extends ChartElementBase
{
	private List<ChartUpdater>	updaters	= new ArrayList<ChartUpdater>();

	private boolean				xLimitReached	= false;
	private boolean				yLimitReached	= false;

	public PanBehavior( ChartDrawingBase renderer )
	{
		super( renderer );
	}

	public boolean panBy( float dx, float dy, float dx_, float dy_ )
	{
		int i = 0;
		double[] limits = renderer.getPanLimits();
		boolean hasLimits = limits != null && limits.length == 4;

		XYChart chart = (XYChart)source;

		boolean xMin = true, xMax = true, yMin = true, yMax = true;
		// The pan offset plus 96 density-scaled pixels converted to x data units through ppuX.
		double limit = (double)renderer.panLimitsOffset + (double)( 96 * BaseApplication.density ) / renderer.ppuX;
		double[] xy0, xy1, xy;
		double tx, ty;

		for( Integer key : chart.layout.getKeys() )
		{
			// When renderer.isFitYToVisible() is true, only the first key is panned.
			if( renderer.isFitYToVisible() && i > 0 )
				break;

			i++;

			xy = getRange( key );

			// Once both limits were hit and a range has zero span, panning stops at once.
			if( xLimitReached && yLimitReached && ( xy[0] == xy[1] || xy[2] == xy[3] ) )
				return false;

			xy0 = chart.toDataPointAt( dx, dy, key );
			xy1 = chart.toDataPointAt( dx_, dy_, key );

			tx = xy0[0] - xy1[0];
			ty = xy0[1] - xy1[1];

			// X moves under one data unit return false without notifying, even if y moved.
			if( Math.abs( tx ) < 1 )
				return false;

			if( renderer.isPanXEnabled() )
			{
				if( limits != null )
				{
					// Once false, xMin and xMax stay false for later keys in this call. Example:
					// limits[0] = 100, xy[0] = 105 and tx = -10 give 95, so the x shift is
					// refused.
					if( xMin )
						xMin = limits[0] <= xy[0] + tx;
					if( xMax )
						xMax = limits[1] + limit >= xy[1] + tx;
				}
	
				if( hasLimits && ( !xMin || !xMax ) )
					xLimitReached = true;
				else
				{
					setPoint( xy[0] + tx, xy[1] + tx, key );
					xLimitReached = false;
				}
			}
			if( renderer.isPanYEnabled() )
			{
				if( limits != null )
				{
					if( yMin )
						yMin = limits[2] <= xy[2] + ty;
					if( yMax )
						yMax = limits[3] >= xy[3] + ty;
				}
	
				if( hasLimits && ( !yMin || !yMax ) )
					yLimitReached = true;
				else
				{
					setLimits( xy[2] + ty, xy[3] + ty, key );
					yLimitReached = false;
				}
			}
		}
		notifyUpdaters();

		return true;
	}

	private synchronized void notifyUpdaters()
	{
		for( ChartUpdater updater : updaters )
		{
			updater.onUpdate();
		}
	}
}
