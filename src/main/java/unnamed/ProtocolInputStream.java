/*
 * Extends DataInputStream with a switch that routes reads through a block decompressor between
 * beginCompressedBlock and endCompressedBlock. This lets the same read methods parse both plain
 * and compressed message sections. The decompressor is created once, over the buffered stream, and
 * is reused.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProtocolInputStream extends DataInputStream {
    private char[] charBuffer;
    protected CountingInputStream parser;
    protected ZlibBlockInputStream compressedInput;

    public ProtocolInputStream(InputStream stream)
    {
        super(new BufferedInputStream(stream, 8192));
        this.charBuffer = null;
        this.parser = null;
        this.compressedInput = null;
    }

    public String readString()
            throws IOException
    {
        return super.readUTF();
    }

    /**
     * Each call must be paired with endCompressedBlock. Decompressed bytes left over from the
     * current block stay buffered for the next compressed section.
     */
    public final void beginCompressedBlock() throws IOException {
        if (this.compressedInput == null)
            this.compressedInput = new ZlibBlockInputStream(this.in);
        this.in = this.compressedInput;
    }

    public final void endCompressedBlock() throws IOException {
        if (this.compressedInput != null)
            this.in = compressedInput.getUnderlying();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            if (this.compressedInput != null)
                this.compressedInput.close();
        }
    }
}
