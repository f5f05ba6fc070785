/*
 * Adapts a QuoteTick to the Bar interface by returning one tick field per getter, with no
 * arithmetic: getOpen gives the tick id, getHigh its precision, getClose its timestamp, getAverage
 * its price, getChange its volume, getRange its ask and getBody its last value.
 */
package unnamed;

public class BarWrapper implements Bar {
	private QuoteTick quoteTick;
	
	public BarWrapper(QuoteTick quoteTick) {
		this.quoteTick = quoteTick;
	}

	@Override
	public int getOpen() {
		return quoteTick.getId();
	}

	@Override
	public int getHigh() {
		return quoteTick.getPrecision();
	}

	@Override
	public boolean isBullish() {
		return quoteTick.newTick;
	}

	@Override
	public double getClose() {
		return quoteTick.timestamp;
	}

	@Override
	public int getVolume() {
		return quoteTick.sequence;
	}

	@Override
	public double getAverage() {
		return quoteTick.price;
	}

	@Override
	public double getChange() {
		return quoteTick.volume;
	}

	@Override
	public double getChangePercent() {
		return quoteTick.bid;
	}

	@Override
	public double getRange() {
		return quoteTick.ask;
	}

	@Override
	public double getBody() {
		return quoteTick.last;
	}

	@Override
	public Bar getPrevious() {
		return new BarWrapper(quoteTick.copy());
	}

}
