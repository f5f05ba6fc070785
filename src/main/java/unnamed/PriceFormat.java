/*
 * Turns raw price strings and doubles into fixed-decimal text for display, and fills a record's
 * derived fields from its base fields. The decimal count comes from the caller unless the
 * ItemDescriptor that ViewSettings returns for the field has an order other than -1. If neither
 * gives a count, values below 10 get 5 decimals and others get 3. fillDerivedFields reads labels
 * from a NameSource, computes differences, percentages, ratios and products through formatValue,
 * and writes them back with setName. Formatters are held per thread because every call
 * reconfigures them, and NumberFormat and DecimalFormat are not thread-safe.
 */
package unnamed;

import android.text.format.DateFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class PriceFormat {
	
	/**
	 * One formatter per thread: each call resets its grouping and fraction digits, so a shared
	 * instance would let concurrent callers overwrite each other's settings.
	 */
	private static ThreadLocal<NumberFormat> numberFormatHolder = new ThreadLocal<NumberFormat>();
	private static ThreadLocal<DecimalFormat> decimalFormatHolder = new ThreadLocal<DecimalFormat>();
	
	/**
	 * Created lazily with Locale.US, so the decimal separator is a dot whatever the device locale
	 * is.
	 */
	protected static NumberFormat getNumberFormat() {
		if (numberFormatHolder.get() == null) {
			numberFormatHolder.set(NumberFormat.getInstance(Locale.US));
		}
		return numberFormatHolder.get();
	}
	
	/**
	 * Returns NaN for null or unparsable text such as 'N/A', so callers test with Double.isNaN
	 * instead of catching exceptions.
	 */
	protected static double parseDouble(String val) {
		if (val == null) {
			return Double.NaN;
		}
		try {
			return Double.valueOf(val);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
	
	/**
	 * A descriptor order wins over the caller's count. With neither, the value's magnitude
	 * decides: '1.2345' gives 5 and '105.2' gives 3. An unparsable value becomes NaN, and NaN < 10
	 * is false, so it gets 3.
	 */
	protected static synchronized int resolveDecimals(ItemDescriptor meta, int pipDecimals, String value) {
		if (meta != null && meta.getOrder() != -1) {
			pipDecimals = meta.getOrder();
		}
		if (pipDecimals == -1) {
			double update = parseDouble(value);
			pipDecimals = update < 10 ? 5 : 3;
		}
		return pipDecimals;
	}

	/**
	 * Descriptor 39 is returned untouched and descriptor 17 gets no decimals; all others go
	 * through resolveDecimals. Example: price '1.2' with 5 decimals becomes '1.20000'.
	 */
	public static String formatPrice(short descriptor, String price, int decimals, ViewSettings settings) {
		if (descriptor == 39) {
			return price;
		}
		if (descriptor == 17) {
			decimals = 0;
		} else {
			ItemDescriptor meta = settings.getItem(descriptor);
			decimals = resolveDecimals(meta, decimals, price);
		}
		NumberFormat numberFormatVariable = getNumberFormat();
		numberFormatVariable.setGroupingUsed(false);
		numberFormatVariable.setMinimumFractionDigits(decimals);
		numberFormatVariable.setMaximumFractionDigits(decimals);
		
		try {
			return numberFormatVariable.format(Double.valueOf(price).doubleValue());
		} catch (Exception e) {
			// not a number (e.g. 'N/A'): the price is shown as it is
		}
		return price;
	}
	
	/**
	 * Same choice as resolveDecimals, applied to an already parsed double. With no descriptor
	 * order and decimals -1, 9.5 gives 5 and 12.0 gives 3. settings must not be null, since
	 * getItem is called on it directly.
	 */
	private static synchronized int decimalsFor(short descriptor, int decimals, double value, ViewSettings settings) {
		ItemDescriptor meta = settings.getItem(descriptor);
		if (meta != null && meta.getOrder() != -1) {
			decimals = meta.getOrder();
		}
		if (decimals == -1) {
			decimals = (value < 10) ? 5 : 3;
		}
		return decimals;
	}
	
	/**
	 * Used for every derived field. Descriptor 17 forces zero fractions and other descriptors go
	 * through decimalsFor; if the formatter throws, an empty string is returned.
	 */
	public static String formatValue(short descriptor, double value, int fractions, ViewSettings settings) {
		if (descriptor == 17) {
			fractions = 0;
		} else {
			fractions = decimalsFor(descriptor, fractions, value, settings);
		}
		NumberFormat formatter = getNumberFormat();
		formatter.setGroupingUsed(false);
		formatter.setMinimumFractionDigits(fractions);
		formatter.setMaximumFractionDigits(fractions);
		
		try {
			return formatter.format(value);
		} catch (Exception e) {
			return "";
		}
	}

	/** Returns a local time from UNIX epoch time. */
	public static String formatDate(NameSource data, String pattern) {
		// Field 17 is read as seconds and multiplied by 1000 because DateFormat.format takes
		// milliseconds. A null, 'N/A' or unparsable value yields an empty string.
		String value = data.getName((short) 17);
		String result = "";
		try {
			if (value != null && !"N/A".equals(value)) {
				result = (String) DateFormat.format(pattern, Long.valueOf(value).longValue() * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Built with the default locale, unlike getNumberFormat, so formatDifference output follows
	 * the device's decimal separator.
	 */
	public static DecimalFormat getDecimalFormat() {
		if (decimalFormatHolder.get() == null) {
			decimalFormatHolder.set(new DecimalFormat());
		}
		return decimalFormatHolder.get();
	}

	/**
	 * Scales the absolute gap between two prices by 10^decimals and shows one fraction digit.
	 * Example: low 1.23456, high 1.23400 and decimals 4 give 0.00056 × 10000 = 5.6. Any parse
	 * failure returns '0.0'.
	 */
	public static String formatDifference(String low, String high, int decimals, ViewSettings settings) {
		try {
			// A negative count is resolved from the descriptor of field 10 and the low value. With
			// no descriptor order, a low of 1.2 resolves to 5, which becomes 4.
			if (decimals <= -1) {
				// one digit less than the resolved decimals
				decimals = resolveDecimals(settings.getItem((short) 10), -1, low) - 1;
			}
			
			double difference = Math.abs(Double.parseDouble(low) - Double.parseDouble(high)) * Math.pow(10.0, decimals);
			DecimalFormat decimalFormat = getDecimalFormat();
			decimalFormat.setMaximumFractionDigits(1);
			decimalFormat.setMinimumFractionDigits(1);
			return decimalFormat.format(difference);
		} catch (Exception e) {
		}
		return "0.0";
	}
	
	/** 
	 * Calculates the difference, percentages for the records.
	 *  
	 * @param selectedAlias 
	 *            the group whose fields are wanted; nothing is done if null.
	 */
	public static void fillDerivedFields(NameSource data, boolean all, int localDecimals, QuoteGroup selectedAlias, ViewSettings settings) {
		if (selectedAlias == null) {
			return;
		}
		// field 6, falling back to field 10
		double value = parseDouble(data.getLabel((short) 6));
		// NaN from field 6 means it is missing or 'N/A'; field 10 then becomes the base value for
		// every calculation below.
		if (Double.isNaN(value)) {
			value = parseDouble(data.getLabel((short) 10));
		}
		
		// +/-
		if (all || selectedAlias.hasQuote((short) 14) || selectedAlias.hasQuote((short) 15)) {
			// Each block of this shape writes a difference and a percentage against one base
			// field, and only when all is set or the group shows one of the two targets. Example:
			// value 105 and base 100 give 5 and 5.0, each formatted by its target descriptor.
			double eod = parseDouble(data.getLabel((short) 1));
			// Both operands must parse; otherwise the target fields keep their previous text.
			if (!Double.isNaN(value) && !Double.isNaN(eod)) {
				double diff = value - eod;
				data.setName((short) 14, formatValue((short) 14, diff, localDecimals, settings));
				data.setName((short) 15, formatValue((short) 15, diff * 100.0 / eod, localDecimals, settings));
			}
		}
		
		// +/-
		if (all || selectedAlias.hasQuote((short) 31) || selectedAlias.hasQuote((short) 32)) {
			double eod = parseDouble(data.getLabel((short) 19));
			if (!Double.isNaN(value) && !Double.isNaN(eod)) {
				double diff = value - eod;
				data.setName((short) 31, formatValue((short) 31, diff, localDecimals, settings));
				data.setName((short) 32, formatValue((short) 32, diff * 100.0 / eod, localDecimals, settings));
			}
		}
		
		// +/-
		if (all || selectedAlias.hasQuote((short) 33) || selectedAlias.hasQuote((short) 34)) {
			double eod = parseDouble(data.getLabel((short) 27));
			if (!Double.isNaN(value) && !Double.isNaN(eod)) {
				double diff = value - eod;
				data.setName((short) 33, formatValue((short) 33, diff, localDecimals, settings));
				data.setName((short) 34, formatValue((short) 34, diff * 100.0 / eod, localDecimals, settings));
			}
		}
		
		// +/-
		if (all || selectedAlias.hasQuote((short) 35) || selectedAlias.hasQuote((short) 36)) {
			double eod = parseDouble(data.getLabel((short) 28));
			if (!Double.isNaN(value) && !Double.isNaN(eod)) {
				double diff = value - eod;
				data.setName((short) 35, formatValue((short) 35, diff, localDecimals, settings));
				data.setName((short) 36, formatValue((short) 36, diff * 100.0 / eod, localDecimals, settings));
			}
		}
		
		// +/-
		if (all || selectedAlias.hasQuote((short) 45) || selectedAlias.hasQuote((short) 46)) {
			double eod = parseDouble(data.getLabel((short) 29));
			if (!Double.isNaN(value) && !Double.isNaN(eod)) {
				double diff = value - eod;
				data.setName((short) 45, formatValue((short) 45, diff, localDecimals, settings));
				data.setName((short) 46, formatValue((short) 46, diff * 100.0 / eod, localDecimals, settings));
			}
		}
		
		// +/-
		if (all || selectedAlias.hasQuote((short) 118) || selectedAlias.hasQuote((short) 119)) {
			double eod = parseDouble(data.getLabel((short) 117));
			if (!Double.isNaN(value) && !Double.isNaN(eod)) {
				double diff = value - eod;
				data.setName((short) 118, formatValue((short) 118, diff, localDecimals, settings));
				data.setName((short) 119, formatValue((short) 119, diff * 100.0 / eod, localDecimals, settings));
			}
		}
		
		
		// +/-
		if (all || selectedAlias.hasQuote((short) 37) || selectedAlias.hasQuote((short) 38)) {
			double eod = parseDouble(data.getLabel((short) 30));
			if (!Double.isNaN(value) && !Double.isNaN(eod)) {
				double diff = value - eod;
				data.setName((short) 37, formatValue((short) 37, diff, localDecimals, settings));
				data.setName((short) 38, formatValue((short) 38, diff * 100.0 / eod, localDecimals, settings));
			}
		}

		if (all || selectedAlias.hasQuote((short) 128)) {
			double dividend = parseDouble(data.getLabel((short) 24));
			// Written only for a positive field 24, so a zero or negative divisor leaves field 128
			// as it was.
			if (!Double.isNaN(value) && !Double.isNaN(dividend) && dividend > 0) {
				data.setName((short) 128, formatValue((short) 128, value / dividend, localDecimals, settings));
			}
		}
		
		if (all || selectedAlias.hasQuote((short) 129) || selectedAlias.hasQuote((short) 130)) {
			double earningPerShare= parseDouble(data.getLabel((short) 97));
			// Field 129 is the value divided by field 97, and field 130 is the inverse as a
			// percentage, skipped when the value is zero. Example: value 50 and field 97 of 5 give
			// 10 and 10.0.
			if (!Double.isNaN(value) && !Double.isNaN(earningPerShare) && earningPerShare > 0) {
				double ratio = value / earningPerShare;
				data.setName((short) 129, formatValue((short) 129, ratio, localDecimals, settings));
				if (value != 0) {
					data.setName((short) 130, formatValue((short) 130, earningPerShare * 100 / value, localDecimals, settings));
				}
			}
		}
		
		if (all || selectedAlias.hasQuote((short) 131)) {
			double sharesTotal = parseDouble(data.getLabel((short) 8));
			if (!Double.isNaN(value) && !Double.isNaN(sharesTotal)) {
				// Field 8 times the value, for example 1000 × 2.5 = 2500.
				double marketCap = sharesTotal * value;
				data.setName((short) 131, formatValue((short) 131, marketCap, localDecimals, settings));
			}
		}
		
		// raise 43 and 21 to field 2, lower 44 and 22 to field 3
		if (all || selectedAlias.hasQuote((short) 43) || selectedAlias.hasQuote((short) 44) || selectedAlias.hasQuote((short) 21) || selectedAlias.hasQuote((short) 22)) {
			// Field 2 can only raise fields 43 and 21, and field 3 can only lower fields 44 and
			// 22, so each keeps the larger or smaller of the two. A missing field leaves them
			// unchanged.
			double last = parseDouble(data.getLabel((short) 2));
			double ask = parseDouble(data.getLabel((short) 3));
			double higher = parseDouble(data.getLabel((short) 43));
			double lower = parseDouble(data.getLabel((short) 44));
			if (!Double.isNaN(last) && !Double.isNaN(higher) && last > higher) {
				data.setName((short) 43, formatValue((short) 43, last, localDecimals, settings));
			}
			if (!Double.isNaN(ask) && !Double.isNaN(lower) && ask < lower) {
				data.setName((short) 44, formatValue((short) 44, ask, localDecimals, settings));
			}

			higher = parseDouble(data.getLabel((short) 21));
			lower = parseDouble(data.getLabel((short) 22));
			if (!Double.isNaN(last) && !Double.isNaN(higher) && last > higher) {
				data.setName((short) 21, formatValue((short) 21, last, localDecimals, settings));
			}
			if (!Double.isNaN(ask) && !Double.isNaN(lower) && ask < lower) {
				data.setName((short) 22, formatValue((short) 22, ask, localDecimals, settings));
			}
		}
		// Fields 112 and 114 are the value multiplied by fields 42 and 113 respectively, written
		// only when both operands parse.
		if (all || selectedAlias.hasQuote((short) 112)) {
			double currency = parseDouble(data.getLabel((short) 42));
			if (!Double.isNaN(value) && !Double.isNaN(currency)) {
				data.setName((short) 112, formatValue((short) 112, value * currency, localDecimals, settings));
			}
		}
		if (all || selectedAlias.hasQuote((short) 114)) {
			double nominal = parseDouble(data.getLabel((short) 113));
			if (!Double.isNaN(value) && !Double.isNaN(nominal)) {
				data.setName((short) 114, formatValue((short) 114, value * nominal, localDecimals, settings));
			}
		}

		// copy field 6, or field 10 if 6 is 'N/A', into field 133
		String bidString = data.getLabel((short) 6);
		// Unlike the numeric fallback above, this compares the exact text 'N/A', so any other
		// non-numeric label is copied as it is.
		if (bidString.equals("N/A")) {
			bidString = data.getLabel((short) 10);
		}
		if (!bidString.equals("N/A")) {
			data.setName((short) 133, bidString);
		}
		
		// field 134 defaults to "0"
		if (data.getLabel((short) 134).equals("N/A")) {
			data.setName((short) 134, "0");
		}

		// The date in field 317 uses the group's alias as the DateFormat pattern. It is written
		// even when all is false, provided any of these group flags is set.
		if (selectedAlias.hasQuote((short) 17) || selectedAlias.isHidden() || selectedAlias.needsUpdate() || selectedAlias.isPinned()) {
			data.setName((short) 317, formatDate(data, selectedAlias.getAlias()));
		}

		if (all || selectedAlias.hasQuote((short) 200)) {
			// Field 200 is the gap between fields 10 and 11. Passing localDecimals - 1 means a
			// localDecimals of 0 or below lets formatDifference resolve the count itself.
			data.setName((short) 200, formatDifference(data.getLabel((short) 10), data.getLabel((short) 11), localDecimals - 1, settings));
		}
	}
}
