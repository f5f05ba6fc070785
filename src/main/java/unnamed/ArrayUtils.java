package unnamed;

import java.util.Arrays;

/**
 * Array searches and copies, done by java.util.Arrays.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * Searches values[from..to), which must be ascending. The index of key, or a negative number
	 * when it is not there.
	 */
	public static int binarySearch(double[] values, int from, int to, double key) {
		return Arrays.binarySearch(values, from, to, key);
	}

	public static double[] copyOf(double[] values, int length) {
		return Arrays.copyOf(values, length);
	}

	public static <T> T[] copyOfRange(T[] values, int from, int to) {
		return Arrays.copyOfRange(values, from, to);
	}
}
