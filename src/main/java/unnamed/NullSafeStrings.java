package unnamed;

/**
 * Compares number texts as a change direction, allowing nulls.
 */
public final class NullSafeStrings {

	private NullSafeStrings() {
	}

	/**
	 * 1 when value is greater than reference, 0 when it is smaller, -1 when they are equal or
	 * either is null or not a number. Grouping commas are ignored, so "1,250.5" reads as 1250.5.
	 */
	public static int compareNullSafe(String value, String reference) {
		if (value == null || reference == null) {
			return -1;
		}
		try {
			int comparison = Double.compare(Double.parseDouble(value.replace(",", "").trim()),
					Double.parseDouble(reference.replace(",", "").trim()));
			return comparison == 0 ? -1 : (comparison > 0 ? 1 : 0);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
