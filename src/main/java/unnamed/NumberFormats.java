package unnamed;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats for editable values, in US notation without grouping, so that their text can be
 * typed back into a decimal input field.
 */
public final class NumberFormats {

	private NumberFormats() {
	}

	/**
	 * The style numbers are those of java.text.NumberFormat: 1 currency, 2 percent, 4 integer, any
	 * other a plain number.
	 */
	public static DecimalFormat getDecimalFormat(int style) {
		NumberFormat format;
		switch (style) {
			case 1:
				format = NumberFormat.getCurrencyInstance(Locale.US);
				break;
			case 2:
				format = NumberFormat.getPercentInstance(Locale.US);
				break;
			case 4:
				format = NumberFormat.getIntegerInstance(Locale.US);
				break;
			default:
				format = NumberFormat.getNumberInstance(Locale.US);
				break;
		}
		format.setGroupingUsed(false);
		return (DecimalFormat) format;
	}
}
