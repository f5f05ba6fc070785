/*
 * Turns a stream of length-prefixed compressed blocks into one continuous byte stream. Each block
 * is a big-endian int for the compressed size, a big-endian int for the decompressed size, then
 * raw deflate data. The whole block is inflated into outputBuffer at once. Reads drain
 * outputBuffer and pull in the next block only when it is empty. The inflater is reset after each
 * block, so every block is decoded independently.
 */
package unnamed;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZlibBlockInputStream extends FilterInputStream
{
    /**
     * Both buffers are kept between blocks and only ever grow.
     */
    private byte[] compressedBuffer = null;
    private int compressedLength = 0;
    private byte[] outputBuffer = null;
    private int outputPos = 0;
    private int outputLength = 0;

    private Inflater inflater = null;

    public ZlibBlockInputStream(InputStream input) throws IOException {
        super(input);
        // Passing true selects raw deflate with no zlib header or checksum.
        this.inflater = new Inflater(true);
    }

    private void readBlock() throws IOException {
        int b0 = this.in.read();
        int b1 = this.in.read();
        int b2 = this.in.read();
        int b3 = this.in.read();

        // read returns -1 at end of stream, so any negative value means the header is incomplete.
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException();
        }
        this.compressedLength = ((b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0));


        int d0 = this.in.read();
        int d1 = this.in.read();
        int d2 = this.in.read();
        int d3 = this.in.read();
        // decompressed length of the block
        if ((d0 | d1 | d2 | d3) < 0) {
            throw new EOFException();
        }
        int declaredOutputLength = ((d0 << 24) + (d1 << 16) + (d2 << 8) + (d3 << 0));

        // A length whose top bit is set reads as negative. The buffered output is then cleared so
        // no stale bytes are served.
        if (this.compressedLength < 0 || declaredOutputLength < 0) {
            this.compressedLength = 0;
            this.outputLength = 0;
            this.outputPos = 0;
            throw new IOException("Invalid block length");
        }

        // buffers grow with the data actually received and inflated
        if (this.compressedBuffer == null) {
            this.compressedBuffer = new byte[Math.min(this.compressedLength, 8192)];
        }
        if (this.outputBuffer == null) {
            this.outputBuffer = new byte[Math.min(declaredOutputLength, 8192)];
        }

        int bytesRead = 0;
        while (bytesRead < this.compressedLength) {
            // nextCapacity doubles the size, starting from at least 8192, up to the declared
            // length. For 20000 bytes the buffer goes 8192, 16384, 20000.
            if (bytesRead == this.compressedBuffer.length) {
                this.compressedBuffer = Arrays.copyOf(this.compressedBuffer,
                        nextCapacity(bytesRead, this.compressedLength));
            }
            // A buffer kept from a larger earlier block is limited to this block's length, so no
            // bytes of the next block are consumed.
            int limit = Math.min(this.compressedBuffer.length, this.compressedLength);
            int read = this.in.read(this.compressedBuffer, bytesRead, limit - bytesRead);
            if (read == -1)
                throw new EOFException();
            bytesRead += read;
        }

        this.inflater.setInput(this.compressedBuffer, 0, this.compressedLength);
        int produced = 0;
        try {
            while (produced < declaredOutputLength) {
                if (produced == this.outputBuffer.length) {
                    this.outputBuffer = Arrays.copyOf(this.outputBuffer,
                            nextCapacity(produced, declaredOutputLength));
                }
                int limit = Math.min(this.outputBuffer.length, declaredOutputLength);
                int inflated = this.inflater.inflate(this.outputBuffer, produced, limit - produced);
                // Inflating stops early when no progress is possible. outputLength then reflects
                // the bytes actually produced, not the declared size.
                if (inflated == 0 && (this.inflater.finished() || this.inflater.needsInput()
                        || this.inflater.needsDictionary())) {
                    break;
                }
                produced += inflated;
            }
        } catch (DataFormatException ex) {
            // The reset clears the failed stream so the next block starts fresh.
            this.inflater.reset();
            this.outputLength = 0;
            this.outputPos = 0;
            throw new IOException("Data format exception - " + ex.getMessage());
        }
        this.inflater.reset();
        this.outputLength = produced;

        this.outputPos = 0;
    }

    @Override
    public int read() throws IOException {
        // Loops because a block may inflate to zero bytes; end of stream at a block boundary
        // returns -1.
        while (this.outputPos >= this.outputLength) {
            try {
                readBlock();
            } catch (EOFException ex) {
                return -1;
            }
        }
        return this.outputBuffer[(this.outputPos++)] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int desired) throws IOException {
        int count = 0;
        while (count < desired) {
            if (this.outputPos >= this.outputLength)
                try {
                    // Once some bytes are copied, a new block is fetched only if the source
                    // already has data waiting. Otherwise the partial result is returned instead
                    // of blocking.
                    if ((count > 0) && (this.in.available() == 0)) {
                        return count;
                    }
                    readBlock();
                } catch (EOFException ex) {
                    return count == 0 ? -1 : count;
                }
            int available = Math.min(this.outputLength - this.outputPos, desired - count);
            System.arraycopy(this.outputBuffer, this.outputPos, buffer, offset + count, available);
            count += available;
            this.outputPos += available;
        }
        return count;
    }

    @Override
    public int available() throws IOException {
        return this.outputLength - this.outputPos + this.in.available();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // end releases the inflater's native resources even when closing the source fails.
            this.inflater.end();
        }
    }

    /**
     * Used to restore the plain stream when a compressed section ends.
     */
    public InputStream getUnderlying() {
        return this.in;
    }

    private static int nextCapacity(int current, int total) {
        return (int) Math.min((long) total, Math.max(8192L, 2L * current));
    }

}
