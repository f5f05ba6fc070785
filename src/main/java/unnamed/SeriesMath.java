/*
 * Static array helpers for chart studies. extendWithNaN sizes an output array so every other
 * method can write into a reused destination, padding new slots with NaN. The channel and window
 * methods find the lowest low and highest high over a trailing period. The shift methods copy a
 * series, or the high/low midpoint, by a number of positions and blank the slots left without
 * data.
 */
package unnamed;

import java.util.Arrays;

public class SeriesMath {

    // Returns dest, allocated or grown to fit source shifted by points; new slots are NaN.
    public static double[] extendWithNaN(double[] source, double[] dest, int points) {
        // A negative shift never shrinks the size: source length 10 with points 3 gives 13, with
        // points -2 gives 10.
        int l = Math.max(source.length, source.length + points);

        if (dest == null) {
            dest = new double[l];
            Arrays.fill(dest, 0, l, Double.NaN);
        } else if (dest.length < l) {
            double[] newDest = new double[l];
            Arrays.fill(newDest, dest.length, newDest.length, Double.NaN);
            System.arraycopy(dest, 0, newDest, 0, dest.length);
            dest = newDest;
        }
        // A dest that is already long enough comes back untouched, so its old values survive until
        // overwritten.
        return dest;
    }

    // Rolling lowest low and highest high over period; returns {channelLow, channelHigh}.
    public static double[][] donchianChannel(double[] high, double[] low, int dataStart, int calcStart, int dataCount, int period, double[] channelLow, double[] channelHigh) {
        channelLow = extendWithNaN(low, channelLow, 0);
        channelHigh = extendWithNaN(high, channelHigh, 0);

        // Indices before end keep whatever dest held, NaN on first allocation; e.g. dataStart 0,
        // period 3, calcStart 0 starts at 2.
        int end = Math.max(dataStart + period - 1, calcStart);
        for (int i = end; i < dataCount; i++) {
            // Sentinels are reset per index so the inner scan over i-period+1..i finds that
            // window's extremes.
            channelHigh[i] = -Double.MAX_VALUE;
            channelLow[i] = Double.MAX_VALUE;
            for (int j = 0; j < period; j++) {
                double h = high[i - j];
                double l = low[i - j];
                if (channelHigh[i] < h) channelHigh[i] = h;
                if (channelLow[i] > l) channelLow[i] = l;
            }
        }

        return new double[][]{channelLow, channelHigh};
    }

    // Lowest low and highest high of the period ending at end; returns {lowest, highest}.
    public static double[] highLowWindow(double[] high, double[] low, int dataStart, int end, int dataCount, int period) {
        // Requires end >= dataStart + period - 1; e.g. dataStart 0 and period 3 need end >= 2.
        if (end < dataStart + period - 1) return new double[]{Double.NaN, Double.NaN};

        double highest = -Double.MAX_VALUE;
        double lowest = Double.MAX_VALUE;

        // Scans indices end-period+1 through end inclusive.
        for (int i = 0; i < period; i++) {
            double h = high[end - i];
            double l = low[end - i];
            if (highest < h) highest = h;
            if (lowest > l) lowest = l;
        }

        return new double[]{lowest, highest};
    }

    public static double[] shiftSeries(double[] data, double[] dest, int dataCount, int positions, int dataStart) {
        dest = extendWithNaN(data, dest, positions);
        int shifted = dataStart + positions;
        int start;
        // For a negative shift the first copied index lands at 0: dataStart 0, positions -2 gives
        // start 2, so data[2] goes to dest[0].
        if (shifted < 0) start = Math.min(dataCount, dataStart - shifted);
        else start = dataStart;
        // Leading slots that the shifted data does not reach are set to NaN, e.g. positions 2
        // clears indices 0 and 1.
        if (positions > 0) {
            for (int i = dataStart; i < positions; i++) {
                dest[i] = Double.NaN;
            }
        }
        // The last -positions slots below dataCount are set to NaN because no later data moves
        // into them.
        if (positions < 0) {
            int e = Math.max(dataCount + positions, dataStart);
            for (int i = e; i < dataCount; i++) {
                dest[i] = Double.NaN;
            }
        }
        // dest was grown by positions, so i + positions fits when dataCount does not exceed the
        // source length.
        for (int i = start; i < dataCount; i++) {
            dest[i + positions] = data[i];
        }
        return dest;
    }

    public static double[] shiftMidpoint(double[] high, double[] low, double[] dest, int dataCount, int plots, int positions, int dataStart) {
        dest = extendWithNaN(high, dest, positions);

        // Same scheme as shiftSeries, but writing (high + low) / 2 and starting no earlier than
        // plots.
        int start = Math.max(plots, dataStart);
        int start2 = start + positions;
        if (start2 < 0) {
            start = Math.min(dataCount, start - start2);
        }
        if (positions > 0) {
            for (int i = dataStart; i < plots + positions; i++) {
                dest[i] = Double.NaN;
            }
        }
        if (positions < 0) {
            int e = Math.max(dataCount + positions, dataStart);
            for (int i = e; i < dataCount; i++) {
                dest[i] = Double.NaN;
            }
        }
        for (int i = start; i < dataCount; i++) {
            dest[i + positions] = (high[i] + low[i]) / 2;
        }
        return dest;
    }
}
