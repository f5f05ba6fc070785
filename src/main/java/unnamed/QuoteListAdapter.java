/*
 * List adapter for quote rows that applies the entitlement map. getQuotes returns the visible
 * entitled quotes. Visible unentitled quotes with no real name are sent to a QuoteUpdateHandler to
 * fetch one. Rows are QuoteCellView instances, and row labels come from field 16001 as a date.
 * Incoming updates can replace a bare symbol with the inbound symbol field before the superclass
 * applies them.
 */
package unnamed;

import android.os.Handler;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuoteListAdapter extends QuoteListController
{
	private final CurrencyConverter converter;
	private final SignMatcher valueFormatter;
	private HashMap<String, String> entitlementMap;

	public QuoteListAdapter(Handler handler, int rowHeight, boolean secondaryRow, QuoteListHost host, CurrencyConverter converter, SignMatcher valueFormatter, QuoteMonitor updateManager, ItemFilter highlighter, HashMap<String, String> entitlementMap)
	{
		super(handler, rowHeight, secondaryRow, host, updateManager, highlighter);
		this.converter = converter;
		this.valueFormatter = valueFormatter;
		this.entitlementMap = entitlementMap;
	}

	@Override
	protected String getRowLabel(QuoteView source)
	{
		if (source.getNameSource() != null)
		{
			String rawValue = source.getNameSource().getName((short) 16001);
			if ((rawValue != null) && (!"N/A".equalsIgnoreCase(rawValue)))
			{
				try
				{
					// The cast binds before the multiply, so fractional seconds are dropped.
					// Example: "1.7" gives 1 * 1000 = 1000 ticks.
					long ticks = (long) Double.parseDouble(rawValue) * 1000L;
					return (String) DateFormat.format(AppContext.getInstance().getLanguageCode(), ticks);
				}
				catch (NumberFormatException ignore)
				{
				}
			}
		}
		// An absent value, "N/A", or non-numeric text gives an empty label.
		return "";
	}

	@Override
	protected List<QuoteView> getQuotes()
	{
		List<QuoteView> res = new ArrayList<>();
		int top = getListView().getFirstVisiblePosition();
		int bottom = getListView().getLastVisiblePosition();
		List<QuoteView> addedQuotes = new ArrayList<>();
		// Only positions currently on screen are checked.
		for (int i = top; i <= bottom; i++)
		{
			QuoteView quote = items.get(i);
			QuoteSymbol symbol = quote.getQuote();
			String symbolStr =  symbol.getSymbol();

			// Empty, separator and locked quotes are skipped.
			if (symbol.isSymbolEmpty() || quote.isSeparator() || this.filter.isLocked(symbolStr))
			{
			}
			else if(this.filter.accepts(symbolStr, this.entitlementMap)) {
				res.add(quote);
			}
			else{
				// Only unentitled quotes whose name is blank or equal to the symbol are queued for
				// a name lookup.
				if(StringUtils.isBlank(symbol.getName())||symbol.getName().equals(symbolStr)) {
					addedQuotes.add(quote);
				}
			}
		}
		if(addedQuotes.size()>0) {
			ServerFactory serverFactory = ServerFactory.getInstance();
			// A new handler is created for each call that has quotes to look up; it updates this
			// adapter's rows when names arrive.
			QuoteUpdateHandler quoteUpdateHandler = new QuoteUpdateHandler(this, serverFactory);
			quoteUpdateHandler.requestQuotes(addedQuotes);
		}
		return res;
	}

	@Override
	protected QuoteRowView createRow(QuoteListHost host, QuoteView quote)
	{
		QuoteCellView row = new QuoteCellView(host, quote, this.filter, this.valueFormatter, this.converter, this.dividerWidth, this.column1Width, this.entitlementMap);
		row.setMinimumHeight(this.rowHeight);
		return row;
	}

	@Override
	protected String formatSymbol(QuoteSymbol symbol)
	{
		if (this.filter.isLocked(symbol.getSymbol()))
		{
			// Locked symbols show the raw symbol without the superclass formatting.
			return symbol.getSymbol();
		}
		return super.formatSymbol(symbol);
	}

	@Override
	public boolean isEnabled(int position)
	{
		QuoteView quote = items.get(position);
		QuoteSymbol symbol = quote.getQuote();
		// Separators, empty symbols and unentitled symbols cannot be selected; locked but entitled
		// ones can.
		if( quote.isSeparator() || symbol.isSymbolEmpty()) {
			return false;
		}else if(!this.filter.accepts(symbol.getSymbol(), this.entitlementMap)){
			return false;
		}
		return true;
	}

	@Override
	protected void bindSecondaryText(ViewHolder holder, QuoteView quote, boolean forceChangeIndicator)
	{
		NameSource nameSource = quote.getNameSource();
		QuoteSymbol symbol = quote.getQuote();

		// Fills decimals from field 16303 only while they are still -1, and then forces the change
		// indicator. Example: "4.0" sets 4 decimals.
		if ((nameSource != null) && (symbol.getDecimals() == -1) && (!"N/A".equals(nameSource.getName((short) 16303))))
		{
			try
			{
				symbol.setDecimals((int) Double.parseDouble(nameSource.getName((short) 16303)));
				forceChangeIndicator = true;
			}
			catch (NumberFormatException ignore)
			{
			}
		}
		super.bindSecondaryText(holder, quote, forceChangeIndicator);
	}

	@Override
	public boolean applyQuoteUpdate(QuoteView update, CodeMap codes)
	{
		QuoteSymbol symbol = update.getQuote();

		String requested = symbol.getSymbol();
		// A symbol with neither '.' nor '=' is replaced by the update's value for the mapped 16411
		// code. Example: "ABC" is replaced, but "ABC.L" is kept.
		if ((requested.indexOf('.') < 0) && (requested.indexOf('=') < 0))
		{
			short inboundSymbolCode = codes.toCode(16411);
			symbol.setSymbol(update.getNameSource().getName(inboundSymbolCode));
		}
		return super.applyQuoteUpdate(update, codes);
	}
}
