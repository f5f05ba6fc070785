/*
 * Holds an order description, renders it as a readable phrase, and parses it from pipe-separated
 * text.
 */
package unnamed;

public class OrderType {
	/**
	 * Parsed from a pipe-separated string: execute|buy|symbol[|qualifier[|price]],
	 * where "0" in the first two fields means contact and sell respectively.
	 */

	private static String separatorRegex = "\\|";
	private static String separator = "|";
	public boolean execute;
	public boolean buy;
	public String symbol;
	public String qualifier;
	public String price;

	public OrderType(boolean execute, boolean buy, String symbol, String qualifier, String price) {
		super();
		this.execute = execute;
		this.buy = buy;
		this.symbol = symbol;
		this.qualifier = qualifier;
		this.price = price;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (execute)
			sb.append("Execute ");
		else
			sb.append("Contact ");
		if (buy)
			sb.append("Buy ");
		else
			sb.append("Sell ");
		sb.append(symbol);
		if (qualifier != null && qualifier.trim().length() > 0)
			sb.append(" " + qualifier);
		if (price != null && price.trim().length() > 0)
			sb.append(" at " + price);
		return sb.toString();
	}

	public static OrderType parse(String orderType) {
		if (orderType != null && orderType.trim().length() > 0) {
			// split takes a regex, so the pipe must be escaped. Trailing empty fields are dropped,
			// so "1|1|X||" gives three parts and an empty qualifier and price. Fewer than three
			// fields throws ArrayIndexOutOfBoundsException.
			String[] parts = orderType.split(separatorRegex);
			// Any value other than exactly "0", even an empty field, counts as true.
			boolean execute = !(parts[0].equals("0"));
			boolean buy = !(parts[1].equals("0"));
			String qualifier = parts.length > 3 && parts[3].trim().length() > 0 ? parts[3] : "";
			String price = parts.length > 4 && parts[4].trim().length() > 0 ? parts[4] : "";
			OrderType result = new OrderType(execute, buy, parts[2], qualifier, price);
			return result;
		} else
			return null;
	}

}
