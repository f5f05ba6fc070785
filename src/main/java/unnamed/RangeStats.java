package unnamed;

/**
 * Extremes over a window of an array, given as start index and length.
 */
public class RangeStats {

    /**
     * Largest value of values[start] .. values[start + length - 1]; NaN values are skipped.
     */
    public static double maxInRange(double[] values, int start, int length) {
        double max = -Double.MAX_VALUE;
        for (int i = start; i < start + length; i++) {
            if (values[i] > max) max = values[i];
        }
        return max;
    }

    /**
     * Smallest value of values[start] .. values[start + length - 1]; NaN values are skipped.
     */
    public static double minInRange(double[] values, int start, int length) {
        double min = Double.MAX_VALUE;
        for (int i = start; i < start + length; i++) {
            if (values[i] < min) min = values[i];
        }
        return min;
    }
}
