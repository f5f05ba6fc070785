package unnamed;

/**
 * Interface for classes providing conversion of amounts from one currency into another currency.
 */
public interface ValueConverter {
	/**
	 * Converts the amount from one currency to another.
	 * 
	 * @param fromCurrency the source currency of amount.
	 * @param toCurrency the currency to convert to.
	 * @param amount the amount to be converted.
	 * @return the converted amount.
	 */
	public double convert(String fromCurrency, String toCurrency, double amount);
	
	/**
	 * Verifies whether specified type of amounts is supported.
	 * @param type the type.
	 * @return <code>true</code> if the type is supported.
	 */
	public boolean isSupported(short type);
}
