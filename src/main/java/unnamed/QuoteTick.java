/*
 * Mutable quote snapshot (message type 18) whose numeric fields start as NaN to mean "not set".
 * copy clones every field while holding the object lock, and getPrecision infers decimal places
 * from the price fields.
 */
package unnamed;

/**
 * {@code QuoteTick} stores quote data.
 *
 */
public class QuoteTick extends Message {
	
	public double volume;
	public double dayHigh;
	public double price;
	public double timestamp;
	public double bid;
	public double ask;
	public double last;
	public int sequence;
	public String source;
	public String market;
	public boolean newTick;
	private int id;

	public synchronized QuoteTick copy() {
		// The constructor already sets the id and resets every field, and the assignments below
		// then overwrite them all.
		QuoteTick res = new QuoteTick(id);
		
		res.newTick = newTick; 
		res.timestamp = timestamp;
		res.sequence = sequence;
		res.price = price; 
		res.dayHigh = dayHigh;
		res.volume = volume;
		res.bid = bid; 
		res.ask = ask; 
		res.last = last; 
		res.market = market;
		res.source = source;
		res.id = id;
		
		return res;
	}

	public QuoteTick(int id) {
		
		super((byte)18);
		
		volume = Double.NaN;
		dayHigh = Double.NaN;
		price = Double.NaN;
		timestamp = Double.NaN;
		bid = Double.NaN;
		ask = Double.NaN;
		last = Double.NaN;
		sequence = 0;
		source = null;
		market = null;
		newTick = true;
		this.id = id;
	}
	
	public int getId() {
		
		return id;
	}
	
	private int countDecimals(double value) {
		
		// Counts the trailing digits of Double.toString: 1.25 gives "1.25" and thus 2, while NaN
		// gives 0 because 'N' is not a digit.
		String s = Double.toString(value);
		int l = s.length();
		int decimals = -1;
		
		do {
			
			++decimals;
			--l;
		}
		while (Character.isDigit(s.charAt(l)));
		
		return decimals;
	}
	
	/**
	 * Returns precision of incoming rate. 
	 */
	public int getPrecision() {
		
		int priceLen;
		int bidLen;
		int askLen;
		int lastLen;
		
		priceLen = countDecimals(price);
		bidLen = countDecimals(bid);
		askLen = countDecimals(ask);
		lastLen = countDecimals(last);
		
		// Takes the largest decimal count among price, bid, ask and last; for example, price
		// 1.2345 with bid 1.23 gives 4.
		return Math.max(lastLen, Math.max(askLen, Math.max(priceLen, bidLen)));
	}
}
