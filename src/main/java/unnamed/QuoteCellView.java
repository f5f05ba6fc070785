/*
 * Renders one quote row whose cells are chosen by entitlement, lock state and field. bindCell
 * picks blank or marker text for separators, unentitled and locked quotes. Otherwise it fetches
 * the field's value and formats it as a date, a date-time or a number. formatValue strips square
 * brackets, parses the number, converts currency when allowed, picks a decimal count, then
 * restores the brackets. Rank-1 fields record their last text on the quote so a change can be
 * compared.
 */
package unnamed;

import com.veldefen.sungard.ui.AbstractCommonApplication;

import java.util.HashMap;

public class QuoteCellView extends QuoteRowView
{
	private final ItemFilter entitlements;
	private final SignMatcher formatter;
	private final CurrencyConverter currencyConverter;
	private final QuoteListHost owner;
	private HashMap<String, String> accessMap;

	public QuoteCellView(QuoteListHost context, QuoteView quote, ItemFilter entitlements, SignMatcher symbolSettings, CurrencyConverter currencySettings, float labelWeight, int dividerWidth,  HashMap<String, String> accessMap)
	{
		super(context.getTableLayout().getContext(), context.getQuoteListModel(), context.getListView());
		this.entitlements = entitlements;
		this.formatter = symbolSettings;
		this.owner = context;
		this.currencyConverter = currencySettings;
		this.accessMap = accessMap;
		populate(context.getThemeSettings(), context.getTableLayout(), labelWeight, dividerWidth, quote);
	}

	@Override
	protected void bindCell(PriceChangeTextView cellView, ItemDescriptor field, boolean attachIcon, QuoteView quote)
	{
		short code = field.getId();
		// The checks run in order: separator, then entitlement, then lock; the first match sets
		// the cell text.
		if (quote.isSeparator())
		{
			cellView.setPlainText("");
		}
		else if (!this.entitlements.accepts(quote.getQuote().getSymbol(), this.accessMap))
		{
			cellView.setPlainText("Entl.");
		}
		else if (this.entitlements.isLocked(quote.getQuote().getSymbol()))
		{
			cellView.setPlainText("");
		}
		else
		{
			NameSource nameSource = quote.getNameSource();
			// Field 16006 is drawn as a change indicator instead of text.
			if (code == 16006)
			{
				cellView.setChangeIndicator(code, nameSource);
			}
			else
			{
				CharSequence seq = "";
				if (nameSource != null)
				{
					if (attachIcon)
					{
						quote.getSpannedName(code);
					}
					else
					{
						nameSource.getName(code);
					}
					seq = AbstractCommonApplication.getFieldValue(code, nameSource);
				}

				if (seq == null)
				{
					seq = "";
				}

				// Blank, "N/A" text, or a quote the formatter matches keeps the raw value
				// unformatted.
				if (StringUtils.isBlank(seq.toString()) || "N/A".equals(seq) || this.formatter.matches(quote))
				{
				}
				else if (isDateOnlyColumn(field))
				{
					seq = formatDate(field, nameSource, this.owner.getQuoteUpdater());
				}
				else if (isTimeColumn(field))
				{
					seq = formatDateTime(field, nameSource, this.owner.getQuoteUpdater());
				}
				else
				{
					seq = formatValue(quote, nameSource, seq.toString(), field);
				}

				int comparison = -1;
				// When the workspace is not locked and the field's rank is 1, the previous text is
				// read from the quote's attributes under the negated code, compared, and replaced.
				// Example: code 14 is stored under key -14. Otherwise the comparison stays -1.
				if(!this.workspace.getBasicWorkspace().isLocked()&&field.getRank() == 1){
					comparison = NullSafeStrings.compareNullSafe(seq.toString(),
							quote.getQuote().getAttributes().get((short) -code));
					quote.getQuote().getAttributes().put((short) -code, seq.toString());
				}
				cellView.bindValue(2, seq, attachIcon, field.getRank(), comparison, field.getTag());
				// Only codes 14 and 15 tag the cell with their code.
				if ((code == 14) || (code == 15))
				{
					cellView.setTag(Short.valueOf(code));
				}
			}
		}
	}

	private String formatValue(QuoteView quoteView, NameSource nameSource, String rawText, ItemDescriptor field)
	{
		boolean dirty = false;
		String cleanText = rawText;
		// Example: "[12.5]" is parsed as 12.5, and the formatted number is wrapped in brackets
		// again at the end.
		if ((cleanText.length() > 0) && (cleanText.charAt(0) == '[') && (cleanText.charAt(cleanText.length() - 1) == ']'))
		{
			cleanText = cleanText.substring(1, cleanText.length() - 1);
			dirty = true;
		}
		double number;
		try
		{
			number = Double.parseDouble(cleanText);
		}
		catch (NumberFormatException e)
		{
			// Text that is not wholly numeric is parsed up to the first space, e.g. "12.5 USD"
			// gives 12.5. Text with no space or no leading number is shown as it came.
			try
			{
				number = Double.parseDouble(cleanText.substring(0, cleanText.indexOf(" ")));
			}
			catch (RuntimeException notNumeric)
			{
				return rawText;
			}
		}
		String from = nameSource.getName((short) 16007);
		String to = this.owner.getQuoteListModel().getChanges().getCurrency();
		// Conversion happens only when both the source currency and the base currency are known,
		// and only for fields that hold amounts.
		if ((nameSource != null) && (from != null) && (to != null) && this.currencyConverter.isSupported(field.getId()))
		{
			number = this.currencyConverter.convert(from, to, number);
		}
		// Defaults to 2 decimals. Fields in the updater's extra indexes use the field's order when
		// it is positive. Other fields use decimalPlaces unless the formatter's code for the quote
		// is 1.
		int decimalPlaces = 2;
		boolean isScrolling = this.owner.getQuoteUpdater().getExtraIndexes().contains(Integer.valueOf(field.getId()));
		if (isScrolling)
		{
			if (field.getOrder() > 0)
			{
				decimalPlaces = field.getOrder();
			}
		}
		else if (this.formatter.getCode(quoteView) != 1)
		{
			decimalPlaces = decimalPlaces(quoteView.getQuote(), number);
		}
		String formattedValue = formatPrice(decimalPlaces, number);

		if (dirty)
		{
			formattedValue = "[" + formattedValue + "]";
		}

		return formattedValue;
	}
}
