package unnamed;

import org.achartengine.model.XYSeries_;

/**
 * Fits each axis range to the extents of the series assigned to it.
 */
public class AutoScaleBehavior extends ChartElementBase
{
	public void autoScaleAxes()
	{
		if( source instanceof XYChart )
		{
			if( ((XYChart)source).getDataset() == null )
				return;

			int count = renderer.S(), index;
			boolean q = renderer.P();

			if( q )
			{
				for( index = 0; index < count; index++ )
				{
					if( renderer.x( index ) )
						renderer.a( renderer.y( index ), index );
				}
			}
			else
			{
				XYSeries_[] series = ((XYChart)source).getDataset().b();
				int j, length = series.length;
				double[] limits;
				double rangeX;
				double rangeY;

				if( length > 0 )
				{
					for( index = 0; index < count; index++ )
					{
						// Limits start inverted, so the first matching series sets them.
						limits = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
						for( j = 0; j < length; j++ )
						{
							if( index == series[j].d() )
							{
								limits[0] = Math.min( limits[0], series[j].g() );
								limits[1] = Math.max( limits[1], series[j].i() );
								limits[2] = Math.min( limits[2], series[j].h() );
								limits[3] = Math.max( limits[3], series[j].j() );
							}
						}

						// Each side is padded by 1/40 of the span: an x span of 100..200 becomes
						// 97.5..202.5.
						rangeX = Math.abs( limits[1] - limits[0] ) / 40d;
						rangeY = Math.abs( limits[3] - limits[2] ) / 40d;

						renderer.a(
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
