package unnamed;

/**
 * Number tests on field texts.
 */
public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * True when Double.parseDouble accepts the text; false for null.
	 */
	public static boolean isNumeric(String text) {
		if (text == null) {
			return false;
		}
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static int compareInts(int first, int second) {
		return Integer.compare(first, second);
	}
}
