package unnamed;

/**
 * The quote sign matcher.
 * Implementation of this interface provides the compatibility testing of the quote sign
 * setting and a quote.
 */
public interface SignMatcher {	
	/**
	 * Computes the sign code.
	 * @return the sign code.
	 */
	public byte getCode(QuoteView quote);
	
	/**
	 * Determines whether the sign matches given quote
	 * @return <code>true</code> if the sign matches.
	 */
	public boolean matches(QuoteView quote);	
}
