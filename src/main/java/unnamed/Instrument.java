/*
 * Value object for a symbol, its market, an optional display name and an id, copied field by field
 * in clone. The three-argument constructor cuts the display name at the first '|', and
 * getDisplayName falls back to the symbol when no name is set.
 */
package unnamed;

public class Instrument implements Duplicable
{
	private int id = -1;
	private String symbol = null;
	private String market = null;
	private String displayName = null;
	

	public Instrument()
	{
		
	}
	
	public Instrument(String symbol, String market, String displayName)
	{
		this.symbol = symbol;
		this.market = market;		
		if (displayName != null)
		{
			// Example: for "Gold |Spot" the '|' is at 5, indx becomes 4 and the name is "Gold", so
			// the character just before '|' is dropped too. With no '|', or a '|' at index 0, the
			// whole string is kept.
			int indx = displayName.indexOf('|');
			if (indx > 0)
				indx--;
			else indx = displayName.length();
			
			displayName = displayName.substring(0, indx);
		}
		
		this.displayName = displayName;
	}
	
	public Instrument(String symbol, String market)
	{
		this(symbol, market, null);
	}
	
	@Override
	public Object clone()
	{
		Instrument newInstr = new Instrument();
		newInstr.id = id;
		newInstr.symbol = symbol;
		newInstr.market = market;
		newInstr.displayName = displayName;
		
		return newInstr;
	}		
	
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public String getSymbol()
	{
		return symbol;
	}
	
	public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}
	
	public String getMarket()
	{
		return market;
	}
	
	public void setMarket(String market)
	{
		this.market = market;
	}
	
	public String getDisplayName()
	{
		return displayName == null ? symbol : displayName;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	@Override
	public String toString()
	{
		// Uses the raw displayName, so an unset name prints as "null" rather than the symbol.
		return id + "|" + displayName + "|" + symbol + "|" + market;
	}
}
