/*
 * Adds an offset (type, value, sign) to an instrument condition, plus a static helper that shifts
 * a price by such an offset. Type -1 means no offset, 0 an absolute pips amount and 1 a percentage
 * of the price.
 */
package unnamed;

public abstract class PriceOffsetCondition extends AbstractInstrumentCondition
{
	private int type = -1;
	private float value = 0;
	private String sign = "+";
	
	public int getType()
	{
		return type;
	}

	public String getTypeName()
	{
		if (type == 1)
			return "perc";
		else if (type == 0)
			return "pips";
		
		return "";
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public float getValue()
	{
		return value;
	}
	public void setValue(float value)
	{
		this.value = value;
	}
	
	public String getSign()
	{
		return sign;
	}
	
	/**
	 * "+" maps to "a", "-" to "b", and any other sign to an empty string.
	 */
	public String getSignCode()
	{
		if ("+".equals(sign))
			return "a";
		else if ("-".equals(sign))
			return "b";
		else return "";
	}
	
	public void setSign(String sign)
	{
		this.sign = sign;
	}	
	
	public void setAll(int type, float value, String sign)
	{
		setType(type);
		setValue(value);
		setSign(sign);				
	}
	
	public static double applyOffset(double source, int offsetType, float value, String sign)
	{
		// Example: source 200, type 1, value 5, sign "+" gives 5/100*200 = 10, so 210; type 0 with
		// the same values gives 205. An unknown type adds nothing, and any sign other than "+"
		// subtracts.
		if (offsetType == -1)
			return source;
		
		double result;
		// 0: absolute offset (pips), 1: percentage of the source
		if (offsetType == 0)
			result = value;
		else if (offsetType == 1)
			result = (value / 100f) * source;
		else result = 0;
		
		if (sign.equals("+"))
		{
			result = source + result;
		}
		else result = source - result;
		return result;
	}
}
