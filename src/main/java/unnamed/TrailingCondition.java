/*
 * Trailing-price condition whose current and limit values are stored already shifted by the
 * inherited offset. computeCurrentTarget and computeLimitTarget undo that offset by applying it
 * with the opposite sign, and setAll uses them to re-base both values when the offset changes.
 * clone copies every field directly, so no offset is applied twice.
 */
package unnamed;

public class TrailingCondition extends PriceOffsetCondition
{	
	public TrailingCondition() {
		
	}
	
	public TrailingCondition(Instrument instrument)
	{
		setInstrument(instrument);
	}
	
	@Override
	public Object clone()
	{
		TrailingCondition newCond = new TrailingCondition();
		// getInstrument() must be non-null, because its clone is called directly.
		newCond.setInstrument((Instrument) getInstrument().clone());
		newCond.setUpperBound(upperBound);
		newCond.setLowerBound(lowerBound);
		newCond.setInitialValue(initialValue);		
		newCond.setCurrentValue(currentValue);
		newCond.setReferenceValue(referenceValue);
		newCond.setStartValue(startValue);
		newCond.setLimitValue(limitValue);
		newCond.setDirection(direction);
		newCond.setLabel(label);
		
		// Plain setters are used here because the overriding setAll would shift the copied current
		// and limit values a second time.
		newCond.setType(getType());
		newCond.setValue(getValue());
		newCond.setSign(getSign());
		
		return newCond;
	}
	
	private String label = "";
	public void setLabel(String label) {
		this.label = label;
	}
	public String getLabel() {
		return label;
	}
	
	/**
	 * -1 is the initial value of every bound and value field.
	 */
	private double upperBound = -1;
	private double lowerBound = -1;
	private double initialValue = -1;
	private double currentValue = -1;
	private double referenceValue = -1;
	
	/**
	 * The third argument is stored as upperBound; currentValue is not changed here.
	 */
	public void setValues(double ref, double limit, double current)
	{
		setReferenceValue(ref);
		setLimitValue(limit);
		setUpperBound(current);		
	}
	
	private double startValue = -1;
	private double limitValue = -1;
	private int direction = -1;	
	
	public double getUpperBound()
	{
		return upperBound;
	}
	private void setUpperBound(double upperBound)
	{
		this.upperBound = upperBound;
	}
	
	private void setLowerBound(double lowerBound)
	{
		this.lowerBound = lowerBound;
	}
	
	private void setInitialValue(double initialValue)
	{
		this.initialValue = initialValue;
	}
	
	public double getCurrentValue() {
		return currentValue;
	}
	private void setCurrentValue(double currentValue) {
		this.currentValue = currentValue;
	}
	
	public double getReferenceValue() {
		return referenceValue;
	}
	private void setReferenceValue(double referenceValue) {
		this.referenceValue = referenceValue;
	}
	
	private void setStartValue(double startValue)
	{
		this.startValue = startValue;
	}
	
	public double getLimitValue() {
		return limitValue;
	}

	public void setLimitValue(double limitValue) 
	{
		this.limitValue = limitValue;
	}
	
	public int getDirection()
	{
		return direction;
	}
	
	public void setDirection(int direction)
	{
		this.direction = direction;
	}
	
	// Re-bases the current and limit values: the old offset is removed before the new one is applied
	@Override
	public void setAll(int type, float value, String sign)
	{
		// Example: current 105 with type 0, value 5 and sign "+" gives oldCurrent 100, and
		// setAll(0, 3, "-") then stores 97. With type -1 the values pass through unchanged.
		double oldCurrent = computeCurrentTarget();
		double oldLimit = computeLimitTarget();
		
		// The old targets must be computed before this call, because afterwards the offset fields
		// hold the new type, value and sign.
		super.setAll(type, value, sign);
		
		setCurrentValue(applyOffset(
							oldCurrent, getType(), getValue(), getSign()));
		setLimitValue(applyOffset(
							oldLimit, getType(), getValue(), getSign()));				
	}
	
	public double computeCurrentTarget()
	{
		return applyOffset(getCurrentValue(), getType(), getValue(), getOppositeSign());
	}
	
	public double computeLimitTarget()
	{
		return applyOffset(getLimitValue(), getType(), getValue(), getOppositeSign());		
	}	
	
	/**
	 * Any sign other than "+", including null, gives "+".
	 */
	public String getOppositeSign()
	{	
		return "+".equals(getSign()) ? "-" : "+"; 
	}
}
