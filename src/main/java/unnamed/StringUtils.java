package unnamed;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Null-safe string tests and comparisons, and the serialized form stored in preferences.
 */
public final class StringUtils {
	private static final Logger logger = Logger.getLogger(StringUtils.class.getName());

	private StringUtils() {
	}

	/**
	 * True for null, "" and text made only of whitespace.
	 */
	public static boolean isBlank(CharSequence text) {
		if (text == null) {
			return true;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * False when either argument is null.
	 */
	public static boolean containsIgnoreCase(String text, String part) {
		if (text == null || part == null) {
			return false;
		}
		return text.toLowerCase().contains(part.toLowerCase());
	}

	/**
	 * False when either argument is null.
	 */
	public static boolean startsWithIgnoreCase(String text, String prefix) {
		if (text == null || prefix == null) {
			return false;
		}
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Compares like String.compareTo. Two nulls are equal; otherwise a null sorts first when
	 * nullIsLess is set and last when it is not.
	 */
	public static int compareCaseSensitive(String first, String second, boolean nullIsLess) {
		if (first == null || second == null) {
			return compareNulls(first, second, nullIsLess);
		}
		return first.compareTo(second);
	}

	/**
	 * Compares ignoring case and leading and trailing whitespace; nulls as in compareCaseSensitive.
	 */
	public static int compareIgnoreCaseTrimmed(String first, String second, boolean nullIsLess) {
		if (first == null || second == null) {
			return compareNulls(first, second, nullIsLess);
		}
		return first.trim().compareToIgnoreCase(second.trim());
	}

	/**
	 * Compares ignoring case; a null sorts first.
	 */
	public static int compareIgnoreCase(String first, String second) {
		if (first == null || second == null) {
			return compareNulls(first, second, true);
		}
		return first.compareToIgnoreCase(second);
	}

	private static int compareNulls(String first, String second, boolean nullIsLess) {
		if (first == second) {
			return 0;
		}
		return (first == null) == nullIsLess ? -1 : 1;
	}

	/**
	 * For example, {"a", "b", "c"} gives "a|b|c".
	 */
	public static String joinWithPipe(String[] parts) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				result.append('|');
			}
			result.append(parts[i]);
		}
		return result.toString();
	}

	/**
	 * Java serialization of the object, Base64 encoded; AppUtils.deserializeFromBase64 reads it
	 * back. Null when the object cannot be serialized.
	 */
	public static String serializeToBase64(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot serialize " + object, e);
			return null;
		}
	}
}
