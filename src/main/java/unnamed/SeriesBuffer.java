package unnamed;

/**
 * Synchronized storage of several series of equal length.
 */
public class SeriesBuffer {
	/**
	 * Stored values
	 */
	public double[][] data;
	
	/**
	 * Number of points in eath series
	 */
	int size;
	
	/**
	 * Index of series with maximum value.
	 * -1 means no such series
	 */
	int maxSeriesIndex = -1;
	/**
	 * Index of series with minimum value.
	 * -1 means no such series
	 */
	int minSeriesIndex = -1;

	
	/*
	 * Replaces old data with new data without extra copying of data.
	 */
	public synchronized void setData(int size, double[][] data)
	{
		// setAll takes the size from the first array, so it is overridden here. This lets the
		// arrays hold spare capacity beyond the stored points.
		setAll(data);
		this.size = size;
	}
	
	/**
	 * Replace all previously stored data
	 */
	public synchronized void setAll( double[]... data )
	{
		int i = 0, length = data.length;
		this.data = new double[length][];

		for( double[] series : data )
			this.data[i++] = series;
		// All series are expected to match the first one's length; a null first series gives size
		// 0.
		this.size = this.data[0] == null ? 0 : this.data[0].length;
		
		// With several series, the min and max indices stay as they were.
		if (length == 1){
			maxSeriesIndex = 0;
			minSeriesIndex = 0;
		}
	}

	/**
	 * Add data at the end of all series
	 */
	public synchronized void appendRow( double... data )
	{
		int i = size, j = 0;
		for( double[] d : this.data )
		{
			// A full array grows by 200 slots: at size 200 and capacity 200, the new capacity is
			// 400. data needs one value per series, in series order.
			if( i == d.length )
			{
				double[] n = new double[i + 200];
				System.arraycopy( d, 0, n, 0, i );
				this.data[j] = n;
				d = n;
			}

			d[i] = data[j++];
		}
		i++;
		this.size = i;
	}

	/**
	 * Remove data in the i-th position
	 */
	public synchronized void removeRow( int i )
	{
		for( double[] d : data )
			System.arraycopy( d, i + 1, d, i, d.length - 1 - i );
		size--;
	}

	/**
	 * Set the data in the i-th position
	 */
	public synchronized void setRow( int i, double... val )
	{
		int j = 0;
		for( double[] d : data )
			d[i] = val[j++];
	}

	/**
	 * Returns minimum value at specified index
	 */
	public synchronized double minAt( int index ){
		// An index past size, or NaN in the chosen series, gives MAX_VALUE as the "no value"
		// result.
		if( index >= size )
			return Double.MAX_VALUE;
		// When a minimum series is set, only that series is read.
		if (minSeriesIndex >= 0){
			if (Double.isNaN(data[minSeriesIndex][index]))
				return Double.MAX_VALUE;
			return data[minSeriesIndex][index];
		}
		
		else{
			double min = Double.MAX_VALUE;
			for( int i = 0; i < data.length; i++ )
			{
				if( !Double.isNaN(data[i][index]) )
					min = Math.min( min, data[i][index] );
			}
			return min;
		}
	}

	/**
	 * Returns maximum value at specified index
	 */
	public synchronized double maxAt( int index )
	{
		if( index >= size )
			return -Double.MAX_VALUE;
		// When a maximum series is set, only that series is read; otherwise NaN values are ignored
		// across all series.
		if (maxSeriesIndex >= 0){
			if (Double.isNaN(data[maxSeriesIndex][index])){
				return -Double.MAX_VALUE;
			}
			return data[maxSeriesIndex][index];
		}
		else{
			double max = -Double.MAX_VALUE;
			for( int i = 0; i < data.length; i++ )
			{
				if( !Double.isNaN(data[i][index]) )
					max = Math.max( max, data[i][index] );
			}
			return max;
		}
	}

	/**
	 * set index of series with maximum value
	 */
	public synchronized void setMaxSeries(int maxSeriesIndex)
	{
		this.maxSeriesIndex = maxSeriesIndex; 
	}
	
	/**
	 * set index of series with minimum value
	 */
	public synchronized void setMinSeries(int minSeriesIndex)
	{
		this.minSeriesIndex = minSeriesIndex; 
	}

	/**
	 * Return length of all series
	 */
	public synchronized int getSize()
	{
		return size;
	}
}
