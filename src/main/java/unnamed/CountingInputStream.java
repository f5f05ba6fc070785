package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * This class provides access to an {@link java.io.InputStream} that keeps
 * track of the remaining bytes as they are read.
 */
public class CountingInputStream extends FilterInputStream
{

    //
    // Static fields
    //
    private static byte[] scratch;

    //
    // Instance fields.
    //
    private int remaining;

    protected CountingInputStream()
    {
        super(null);
    }

    @Override
    public final int read() throws IOException
    {
        int ret = in.read();
        // End of stream (-1) leaves the count unchanged.
        this.remaining -= (ret >= 0) ? 1 : 0;
        return ret;
    }

    @Override
    public final int read(byte[] b) throws IOException
    {
        // Goes through the three-argument read so each byte is counted exactly once.
        return read(b, 0, b.length);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException
    {
        int ret = in.read(b, off, len);
        this.remaining -= (ret >= 0) ? ret : 0;
        return ret;
    }

    @Override
    public final long skip(long n) throws IOException
    {
        long ret = in.skip(n);
        // skip may skip fewer than n bytes, so only the actual count is subtracted.
        this.remaining -= ret;
        return ret;
    }
}
