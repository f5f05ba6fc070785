/*
 * Builds styled SpannableStrings for prices by splitting the text into a small superscript head, a
 * large bold pip section and a small superscript tail. The split comes from the decimal separator
 * ('.' or ',') and the pip decimal count, or from the last three characters when the count is -1.
 * formatPriceSpans attaches the same static span instances to every result.
 * formatPriceWithSuperscript creates new superscript and bold spans on each call and uses larger
 * sizes.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PriceSpans {
	private static final Logger logger = Logger.getLogger(PriceSpans.class.getName());

	/**
	 * Sizes are in dip, because the second constructor argument is true.
	 */
	static AbsoluteSizeSpan size18Span = new AbsoluteSizeSpan(18, true);

	static AbsoluteSizeSpan size12Span = new AbsoluteSizeSpan(12, true);

	static AbsoluteSizeSpan size9Span = new AbsoluteSizeSpan(9, true);

	static AbsoluteSizeSpan size30Span = new AbsoluteSizeSpan(30, true);

	static AbsoluteSizeSpan size18AltSpan = new AbsoluteSizeSpan(18, true);

	static AbsoluteSizeSpan size12AltSpan = new AbsoluteSizeSpan(12, true);

	static AbsoluteSizeSpan size46Span = new AbsoluteSizeSpan(46, true);

	static AbsoluteSizeSpan size28Span = new AbsoluteSizeSpan(28, true);

	static AbsoluteSizeSpan size20Span = new AbsoluteSizeSpan(20, true);

	static StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

	static SuperscriptSpan leadingSuperscript = new SuperscriptSpan();

	static SuperscriptSpan trailingSuperscript = new SuperscriptSpan();

	static SuperscriptSpan decimalSuperscript = new SuperscriptSpan();

	/**
	 * Example: '1.23456' with 4 decimals has its dot at 1, so pipsEnd is 1+4-2+1 = 4 and lastPos
	 * is 6. That gives '1.23' small, '45' large and bold, and '6' as a small superscript. Strings
	 * shorter than three characters are returned without spans.
	 */
	public static SpannableString formatPriceSpans(String price, int pipDecimals) {
		SpannableString result = SpannableString.valueOf(price);
		try {
			int len = price.length();
			if (len < 3) {
				return result;
			}
			// With -1 the separator is ignored: the last three characters are bold, the first two
			// of them large and the final one a small superscript.
			if (pipDecimals == -1) {
				result.setSpan(leadingSuperscript, 0, len - 3, 0);
				result.setSpan(size18AltSpan, 0, len - 3, 0);

				result.setSpan(size30Span, len - 3, len - 1, 0);
				result.setSpan(boldSpan, len - 3, len, 0);

				result.setSpan(trailingSuperscript, len - 1, len, 0);
				result.setSpan(size12AltSpan, len - 1, len, 0);
				result.setSpan(decimalSuperscript, len-1, len, 0);
				return result;
			}
			int decimaPos = price.indexOf(".");
			if (decimaPos == -1) {
				decimaPos = price.indexOf(",");
			}
			// Without a separator the split is measured from the end of the string. For example,
			// '1234' with 0 decimals gives pipsEnd 2 and lastPos 4, so '34' is large.
			int pipsStart = decimaPos == -1 ? price.length() : decimaPos;
			int pipsEnd = pipsStart + pipDecimals - 2;
			if (pipDecimals >= 2) {
				pipsEnd+=1;
			}
			// One decimal widens the large section to three characters so that it takes in the
			// separator: '123.4' with 1 gives pipsEnd 2 and lastPos 5.
			int lastPos = pipDecimals == 1 ? pipsEnd + 3 : pipsEnd + 2;
			
			result.setSpan(leadingSuperscript, 0, pipsEnd, 0);
			result.setSpan(size18AltSpan, 0, pipsEnd, 0);

			result.setSpan(size30Span, pipsEnd, lastPos, 0);
			result.setSpan(boldSpan, pipsEnd, lastPos, 0);
			
			// When the large section reaches the end of the string there is no tail to style.
			if (lastPos != len) {
				result.setSpan(trailingSuperscript, lastPos, len, 0);
				result.setSpan(size12AltSpan, lastPos, len, 0);
				result.setSpan(decimalSuperscript, lastPos, len, 0);
			}
			
		} catch (Exception ex) {
			// Out-of-range bounds, such as a decimal count larger than the text allows, make
			// setSpan throw. Spans set before the failure stay on the returned string.
			logger.log(Level.SEVERE, "Wrong decimals: price: " + price + ", pipDecimls: " + pipDecimals, ex);
		}
		return result;
	}

	/**
	 * Same split as formatPriceSpans, with sizes 28 for the head, 46 for the pips and 20 for the
	 * tail, plus a superscript over the whole text. Outside the -1 case, bold runs from the pip
	 * section to the end.
	 */
	public static SpannableString formatPriceWithSuperscript(String price, int pipDecimals) {
		SpannableString result = SpannableString.valueOf(price);
		try {
			int len = price.length();
			if (len < 3) {
				return result;
			}
			if (pipDecimals == -1) {
				result.setSpan(new SuperscriptSpan(), 0, len - 3, 0);
				result.setSpan(new SuperscriptSpan(), 0, len - 3, 0);

				result.setSpan(new SuperscriptSpan(), len - 1, len, 0);
				result.setSpan(new SuperscriptSpan(), len - 1, len, 0);
				result.setSpan(new SuperscriptSpan(), len - 1, len, 0);
				result.setSpan(new SuperscriptSpan(), 0, len, 0);
				result.setSpan(size46Span, len - 3, len - 1, 0);
				result.setSpan(new StyleSpan(Typeface.BOLD), len - 3, len, 0);

				result.setSpan(size28Span, 0, len - 3, 0);
				result.setSpan(size20Span, len - 1, len, 0);
				
				return result;
			}
			int decimaPos = price.indexOf(".");
			if (decimaPos == -1) {
				decimaPos = price.indexOf(",");
			}
			int pipsStart = decimaPos == -1 ? price.length() : decimaPos;
			int pipsEnd = pipsStart + pipDecimals - 2;
			if (pipDecimals >= 2) {
				pipsEnd+=1;
			}
			int lastPos = pipDecimals == 1 ? pipsEnd + 3 : pipsEnd + 2;
			
			result.setSpan(new SuperscriptSpan(), 0, pipsEnd, 0);
			result.setSpan(new SuperscriptSpan(), 0, pipsEnd, 0);

			result.setSpan(new SuperscriptSpan(), lastPos, len, 0);
			result.setSpan(new SuperscriptSpan(), lastPos, len, 0);
			result.setSpan(new SuperscriptSpan(), lastPos, len, 0);
			result.setSpan(new SuperscriptSpan(), 0, len, 0);
			result.setSpan(size46Span, pipsEnd, lastPos, 0);
			result.setSpan(new StyleSpan(Typeface.BOLD), pipsEnd, len, 0);

			result.setSpan(size28Span, 0, pipsEnd, 0);
			result.setSpan(size20Span, lastPos, len, 0);
			
		} catch (Exception ex) {
			System.err.println("Wrong decimals: price: " + price + ", pipDecimls: " + pipDecimals);
		}
		return result;
	}

	/**
	 * Makes the entire text bold at size 28, with no split.
	 */
	public static SpannableString boldPrice(String other, int lastCustomPipDecimals) {
		SpannableString result = SpannableString.valueOf(other);
		int len = other.length();
		result.setSpan(new StyleSpan(Typeface.BOLD), 0, len, 0);
		result.setSpan(size28Span, 0, len, 0);
		return result;
	}

}
