/*
 * Exposes a stored short array and a byte kind through read-only getters.
 */
package unnamed;

public class ArrayHolder
{
    // Instance fields.
    private short[] values;
    private byte kind;

    public short[] getValues()
    {
        return values;
    }

    public byte getKind()
    {
        return kind;
    }
}
