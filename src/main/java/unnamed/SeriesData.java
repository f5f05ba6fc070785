/*
 * Fixed-capacity ring store of parallel series (times, open, high, low, price, volume, day high,
 * plus two string series) for one request. setSeries and setStrings load history by numeric id.
 * addQuote then folds each QuoteTick into the newest slot or a fresh one, and getSeries returns a
 * series from oldest to newest. Every series shares lastIndex and count, so the series stay
 * aligned only when they are loaded with equal lengths.
 */
package unnamed;

public class SeriesData extends Message {
	
	private double[] prices;
	private double[] times;
	private int lastSequence;
	private double[] openPrices;
	private double[] highPrices;
	private double[] lowPrices;
	private double[] dayHighs;
	private double[] volumes;
	private int precision;
	private String[] exchanges;
	private String[] statuses;
	private int capacity;
	/**
	 * lastIndex is the slot of the newest entry and is -1 while empty; count is the number of
	 * filled slots, capped at capacity.
	 */
	private int lastIndex;
	private int count;
	private int id;

	public SeriesData(int reqId, int length) {
		
		super((byte)4);
		
		prices = null;
		times = null;
		// A value of -1 means no sequence yet; loading the times series can seed it.
		lastSequence = -1;
		openPrices = null;
		highPrices = null;
		lowPrices = null;
		dayHighs = null;
		volumes = null;
		// This is the starting precision, and setPrecision can only raise it.
		precision = 2;
		exchanges = null;
		statuses = null;
		capacity = length;
		lastIndex = -1;
		count = -1;
		id = reqId;
	}
	
	public int getId() {
		
		return id;
	}
	
	public synchronized void addQuote(QuoteTick tick) {
		
		// This reads the newest time slot, so times must already hold at least one entry; a tick
		// with that same timestamp updates the slot instead of opening a new one.
		if(tick.timestamp == times[lastIndex])
			tick.newTick = false;
		
		if(tick.newTick) {
			
			// A new slot opens a bar: open, high and low start at this price, and volume restarts
			// at zero.
			advanceIndex();
			
			if (openPrices != null) {
				
				openPrices[lastIndex] = tick.price;
			}
			if (highPrices != null) {
				
				highPrices[lastIndex] = tick.price;
			}
			if (lowPrices != null) {
				
				lowPrices[lastIndex] = tick.price;
			}
			if (volumes != null) {
				
				volumes[lastIndex] = 0;
			}
		} else {
			
			// For the same bar, the high/low range is only ever widened.
			if (highPrices != null && tick.price > highPrices[lastIndex]) {
				
				highPrices[lastIndex] = tick.price;
			}
			if (lowPrices != null && tick.price < lowPrices[lastIndex]) {
				
				lowPrices[lastIndex] = tick.price;
			}
		}
		
		prices[lastIndex] = tick.price;
		lastSequence = tick.sequence;
		
		if (!Double.isNaN(tick.timestamp)) {
			
			times[lastIndex] = tick.timestamp;
		}
		else {
			
			// When a tick has no timestamp, its sequence number serves as the time value.
			times[lastIndex] = tick.sequence;
		}
		
		if (dayHighs != null) {
			
			dayHighs[lastIndex] = tick.dayHigh;
		}
		if (volumes != null) {
			
			// The tick's volume is added to the bar, and the tick is then rewritten with bar
			// values: volume becomes the running sum and bid/ask/last become open/high/low. For
			// example, bar volume 10 plus tick volume 3 leaves 13 in both places.
			volumes[lastIndex] += tick.volume;
			tick.volume = volumes[lastIndex];
		}
		if (openPrices != null) {
			
			tick.bid = openPrices[lastIndex];
		}
		if (highPrices != null) {
			
			tick.ask = highPrices[lastIndex];
		}
		if (lowPrices != null) {
			
			tick.last = lowPrices[lastIndex];
		}
		// String series are overwritten only when the tick supplies a value.
		if (statuses != null && tick.market != null) {
			
			statuses[lastIndex] = tick.market;
		}
		if (exchanges != null && tick.source != null) {
			
			exchanges[lastIndex] = tick.source;
		}
	}
	
	public void setSeries(short seriesId, double[] values) {
		
		double[] internal;
		
		switch (seriesId) {
			
			// Ids 100 to 106 select times, open, high, low, price, volume and day high in that
			// order; any other id is ignored.
			case 100:
				times = new double[capacity];
				internal = times;
				
				if (lastSequence == -1 && values.length >= 1) {
					
					// Seeds lastSequence from the last loaded time value, truncated to int, unless
					// it is already set.
					lastSequence = (int)values[values.length - 1];
				}
				
				break;
				
			case 101:
				openPrices = new double[capacity];
				internal = openPrices;
				
				break;
				
			case 102:
				highPrices = new double[capacity];
				internal = highPrices;
				
				break;
				
			case 103:
				lowPrices = new double[capacity];
				internal = lowPrices;
				
				break;
				
			case 104:
				prices = new double[capacity];
				internal = prices;
				
				break;
				
			case 105:
				volumes = new double[capacity];
				internal = volumes;
				
				break;
				
			case 106:
				dayHighs = new double[capacity];
				internal = dayHighs;
				
				break;
				
			default:
				return;
		}
		
		// Only the newest capacity values are kept, and each call resets the shared lastIndex and
		// count. For example, capacity 3 with values [1,2,3,4,5] keeps [3,4,5], with lastIndex 2
		// and count 3.
		if (values.length > capacity) {
			
			System.arraycopy(values, values.length - capacity, internal, 0, capacity);
			lastIndex = capacity - 1;
			count = capacity;
		} else {
			
			System.arraycopy(values, 0, internal, 0, values.length);
			lastIndex = values.length - 1;
			count = values.length;
		}
	}
	
	public void setStrings(short seriesId, String[] values) {
		
		String[] internal;
		
		switch (seriesId) {
			
			// Ids 108 and 107 select the status and exchange string series.
			case 108:
				statuses = new String[capacity];
				internal = statuses;
				break;
				
			case 107:
				exchanges = new String[capacity];
				internal = exchanges;
				break;
				
			default:
				return;
		}
		
		// This uses the same trimming and shared index reset as setSeries.
		if (values.length > capacity) {
			
			System.arraycopy(values, values.length - capacity, internal, 0, capacity);
			lastIndex = capacity - 1;
			count = capacity;
		} else {
			
			System.arraycopy(values, 0, internal, 0, values.length);
			lastIndex = values.length - 1;
			count = values.length;
		}
	}
	
	public synchronized double[] getSeries(int seriesId) {
		
		double[] requested;
		
		switch (seriesId)
		{
			
			case 100:
				requested = times;
				break;
				
			case 101:
				requested = openPrices;
				break;
				
			case 102:
				requested = highPrices;
				break;
				
			case 103:
				requested = lowPrices;
				break;
				
			case 104:
				requested = prices;
				break;
				
			case 105:
				requested = volumes;
				break;
				
			case 106:
				requested = dayHighs;
				break;
				
			default:
				return null;
		}
		
		if (requested == null) {
			
			// Returns null for a series that was never loaded.
			return null;
		} else if (count >= capacity && lastIndex < capacity - 1) {
			
			double[] ordered;
			ordered = new double[capacity];
			System.arraycopy(requested, lastIndex + 1, ordered, 0, capacity - 1 - lastIndex);
			System.arraycopy(requested, 0, ordered, capacity - 1 - lastIndex, lastIndex + 1);
			
			return ordered;
		} else {
			
			// Otherwise the filled prefix from 0 to lastIndex is already in order.
			double[] rolled;
			rolled = new double[lastIndex + 1];
			System.arraycopy(requested, 0, rolled, 0, lastIndex + 1);
			
			return rolled;
		}
	}
	
	private void advanceIndex() {
		
		++lastIndex;
		
		// Wrapping to slot 0 marks the buffer as full; before that, count grows by one for each
		// new slot.
		if (lastIndex >= capacity) {
			
			count = capacity;
			lastIndex = 0;
		} else if (count < capacity) {
			
			++count;
		}
	}
	
	public int getLastSequence() {
		
		return lastSequence;
	}
	
	public int getPrecision() {
		
		return precision;
	}
	
	public void setPrecision(int precision) {
		
		// A smaller or equal value leaves precision unchanged.
		if (this.precision < precision) {
			
			this.precision = precision;
		}
	}
}
