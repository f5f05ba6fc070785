/*
 * Decodes signed longs stored as a header byte plus up to eight little-endian bytes. A header from
 * -119 to 119 is the value itself. A larger header gives a byte count and a sign, and the payload
 * is offset by 119.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class VarLongCodec
{

    public VarLongCodec()
    {
    }

    public static long decodeLong(byte[] buffer, int pos)
    {
        int v0 = buffer[(pos++)];
        boolean isNegative;

        // Header -120 gives count 1 with a negative sign, and header 120 gives count 1 with a
        // positive sign. For example, bytes 120, 5 decode to 5 + 119 = 124, and bytes -120, 5
        // decode to -124.
        if (v0 < -119) {
            isNegative = true;
            v0 = -v0 - 119;
        } else if (v0 > 119) {
            isNegative = false;
            v0 -= 119;
        } else {
            return v0;
        }

        long decoded = buffer[(pos++)] & 0xFFL;
        if (v0 > 1) {
            decoded |= (buffer[(pos++)] & 0xFFL) << 8;
            if (v0 > 2) {
                decoded |= (buffer[(pos++)] & 0xFFL) << 16;
                if (v0 > 3) {
                    decoded |= (buffer[(pos++)] & 0xFFL) << 24;
                    if (v0 > 4) {
                        decoded |= (buffer[(pos++)] & 0xFFL) << 32;
                        if (v0 > 5) {
                            decoded |= (buffer[(pos++)] & 0xFFL) << 40;
                            if (v0 > 6) {
                                decoded |= (buffer[(pos++)] & 0xFFL) << 48;
                                if (v0 > 7) {
                                    decoded |= (buffer[(pos++)] & 0xFFL) << 56;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (isNegative) {
            decoded = -decoded - 119L;
        } else {
            decoded += 119L;
        }
        return decoded;
    }

    public static int encodedLength(byte[] buffer, int pos)
    {
        // Returns the total length including the header, so header 120 gives 2 and any header from
        // -119 to 119 gives 1.
        int value = buffer[pos];
        if (value < -119)
            return -value - 119 + 1;
        if (value > 119) {
            return value - 119 + 1;
        }
        return 1;
    }

    public static int lengthAt(byte[] buffer, int pos)
    {
        return encodedLength(buffer, pos);
    }

    public static long readEncodedLong(DataInputStream input, byte[] scratch) throws IOException {
        // Reads the header, then exactly the remaining bytes it announces into scratch, and only
        // then decodes.
        scratch[0] = input.readByte();
        input.readFully(scratch, 1, lengthAt(scratch, 0) - 1);
        return decodeLong(scratch, 0);
    }
}
