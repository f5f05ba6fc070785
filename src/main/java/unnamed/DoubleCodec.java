/*
 * Decodes a run of delta-encoded variable-length longs into doubles that have a fixed number of
 * decimal places.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class DoubleCodec
{

    public static int[] scratchShifts = new int[9];

    // 读取差分编码的整数并按 10^decimalPlaces 缩放
    public static final void readDoubles(double[] output, int decimalPlaces, DataInputStream input) throws IOException {
        double scale = Math.pow(10.0D, decimalPlaces);
        byte[] scratch = new byte[9];
        long value = 0L;
        for (int i = 0; i < output.length; i++) {
            // Each decoded long is added to a running total. With decimalPlaces 2, the deltas
            // 12345 and 5 give 123.45 and then 123.50.
            value += VarLongCodec.readEncodedLong(input, scratch);
            output[i] = value / scale;
        }
    }
}
