/*
 * Fits the axis ranges of each scale of an XYChart to its data. If the renderer has an initial
 * range set, only scales that have their own initial range are reset to it, and the other scales
 * keep their current range. Otherwise the code builds one bounding box per scale from the series
 * assigned to that scale and pads it by 1/40 of its span on every side.
 */
package unnamed;

import org.achartengine.model.XYSeries;

public class AutoScaleBehavior extends ChartElementBase
{
	public void autoScaleAxes()
	{
		if( source instanceof XYChart )
		{
			if( ((XYChart)source).getDataset() == null )
				return;

			int count = renderer.getScalesCount(), index;
			boolean q = renderer.isInitialRangeSet();

			if( q )
			{
				for( index = 0; index < count; index++ )
				{
					if( renderer.isInitialRangeSet( index ) )
						renderer.setRange( renderer.getInitialRange( index ), index );
				}
			}
			else
			{
				XYSeries[] series = ((XYChart)source).getDataset().getAllSeries();
				int j, length = series.length;
				double[] limits;
				double rangeX;
				double rangeY;

				if( length > 0 )
				{
					for( index = 0; index < count; index++ )
					{
						// Sentinels start inverted, so any series on this scale pulls them into
						// order.
						limits = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
						for( j = 0; j < length; j++ )
						{
							if( index == series[j].getScaleNumber() )
							{
								limits[0] = Math.min( limits[0], series[j].getMinX() );
								limits[1] = Math.max( limits[1], series[j].getMaxX() );
								limits[2] = Math.min( limits[2], series[j].getMinY() );
								limits[3] = Math.max( limits[3], series[j].getMaxY() );
							}
						}

						// Still inverted means no series uses this scale, so its range is left
						// untouched.
						if( limits[0] > limits[1] || limits[2] > limits[3] )
							continue;

						// For example, x from 0 to 80 gives a pad of 2 and a range of -2 to 82; a
						// zero span gives no pad.
						rangeX = Math.abs( limits[1] - limits[0] ) / 40d;
						rangeY = Math.abs( limits[3] - limits[2] ) / 40d;

						renderer.setRange(
							new double[] { limits[0] - rangeX, limits[1] + rangeX,
								limits[2] - rangeY, limits[3] + rangeY }, index );
					}
				}
			}
		}
	}

	protected AutoScaleBehavior()
	{
		super( null );
	}
}
