/*
 * Price-threshold condition for one instrument with an optional label; clone copies the instrument
 * through its own clone along with every offset and threshold field.
 */
package unnamed;

public class ThresholdCondition extends PriceOffsetCondition
{
	public ThresholdCondition()
	{
		
	}
	public ThresholdCondition(Instrument instrument)
	{
		setInstrument(instrument);
	}
	
	@Override
	public Object clone()
	{
		// getInstrument() must be non-null here, because its clone is called directly.
		ThresholdCondition newCond = new ThresholdCondition((Instrument) getInstrument().clone());
		newCond.setLabel(label);
		newCond.setThreshold(threshold);
		newCond.setType(getType());
		newCond.setValue(getValue());
		newCond.setSign(getSign());
		return newCond;
	}
	
	private String label = null;
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	private double threshold = -1;
	public double getThreshold() {
		return threshold;
	}
	public void setThreshold(double thresh) {
		threshold = thresh;
	}
}
