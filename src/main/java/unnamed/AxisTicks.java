/*
 * Produces evenly spaced tick values and formats them with one shared static NumberFormat.
 * computeTicks calls niceRange, which rounds the ends inward to multiples of a step picked by
 * niceStep. configureFormatter changes that shared formatter for every later formatValue call.
 */
package unnamed;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class AxisTicks
{
	public static final NumberFormat	formatter	= NumberFormat.getNumberInstance();

	public static List<Double> computeTicks( double start, double end, int num )
	{
		List<Double> ticks = new ArrayList<Double>();
		double[] xticks = niceRange( start, end, num );

		// Example: start 0, end 97, num 5 gives step 20 and ends 0 and 80, so (80-0)/20+1 = 5
		// ticks. A degenerate range has step 0, so 0/0 is NaN and casts to 0, which leaves one
		// tick.
		num = (int)( ( xticks[1] - xticks[0] ) / xticks[2] ) + 1;

		for( int i = 0; i < num; i++ )
			ticks.add( xticks[0] + i * xticks[2] );

		return ticks;
	}

	public static void configureFormatter()
	{		
		formatter.setMaximumFractionDigits( 5 );
	}

	public static String formatValue( double value )
	{
		return formatter.format( value );
	}

	private static double[] niceRange( double start, double end, int num )
	{
		double diff = Math.abs( start - end );
		if( diff < 1E-7f )
			return new double[] { start, start, 0 };

		boolean reversed = false;

		// A reversed range is sorted for the rounding, then returned high to low with a negative
		// step, so computeTicks still counts forward.
		if( start > end )
		{
			double temp = start;
			start = end;
			end = temp;
			reversed = true;
		}

		diff = Math.abs( start - end );

		double step = niceStep( diff / num );
		double nstart = Math.ceil( start / step ) * step;
		double nend = Math.floor( end / step ) * step;

		if( reversed == true )
			step *= -1;

		if( reversed )
			return new double[] { nend, nstart, step };
		return new double[] { nstart, nend, step };
	}

	/**
	 * Scales the value into [1,10) and rounds it up to 2, 5 or 10; exactly 1 stays 1. For example,
	 * 0.0037 becomes 0.005.
	 */
	private static double niceStep( double value )
	{
		int pow10 = (int)Math.floor( Math.log10( value ) );
		value *= Math.pow( 10, -pow10 );
		if( value > 5 )
			value = 10;
		else if( value > 2 )
			value = 5;
		else if( value > 1 )
			value = 2;
		return value * Math.pow( 10, pow10 );
	}
}
