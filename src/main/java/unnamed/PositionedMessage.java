/*
 * Builds a type-12 message whose serialized form is the named packet's fields followed by left and
 * top as ints.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class PositionedMessage extends NamedPacket {
    private int left;
    private int top;

    public PositionedMessage(String type, String name, int message, int anchor, int text, int left, int top)
    {
        super((byte)12, false, type, name, message, anchor, text);
        this.left = left;
        this.top = top;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // The parent fields are written first, so a reader finds left and top after them.
        super.write(stream);
        stream.writeInt(this.left);
        stream.writeInt(this.top);
    }
}
