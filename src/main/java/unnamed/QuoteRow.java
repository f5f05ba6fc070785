/*
 * Holds one list row: an id, a code, a linked quote symbol, a changeable display name, and a
 * highlight flag that makes the row animate once.
 */
package unnamed;

/**
 * A named list row bound to a quote symbol.
 */
public class QuoteRow {
	
	private final int quoteId;
	private final String code;
	private final QuoteSymbol quote; 
	private String name;
	private boolean highlighted;

	public QuoteRow(final QuoteSource ctx, int quoteId, String name, QuoteSymbol quote) {
		// The code is the source's next value written as decimal text.
		this(quoteId, name, Integer.toString(ctx.nextValue()), quote);
	}

	public QuoteRow(int quoteId, String name, String code, QuoteSymbol quote) {
		super();
		this.quoteId = quoteId;
		this.name = name;
		this.code = code;
		this.quote = quote;
		this.highlighted = false;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public QuoteSymbol getQuote() {
		return quote;
	}

	public String getCode() {
		return code;
	}
	
	public int getId() {
		return quoteId;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	/**
	 * Copies the id, name, code and quote reference; the copy starts unhighlighted.
	 */
	public QuoteRow copy() {
		return new QuoteRow(quoteId, name, code, quote);
	}
	

}
