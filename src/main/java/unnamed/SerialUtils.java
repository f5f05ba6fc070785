package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type codes 0..10 sit below 0x80, leaving the top bit free to serve as the array flag.
 */
public class SerialUtils
{
    public static final byte TYPE_END = 0;     // No data will follow (end of object/field-map) (no arraylength)
    public static final byte TYPE_MAP = 1;     // MapObject follows (the array-bit says if its an array of objects)
    public static final byte TYPE_STRING = 2;  // java.lang.String follows (with UTF)
    public static final byte TYPE_BOOLEAN = 3; // boolean follows
    public static final byte TYPE_BYTE = 4;    // signed byte follows
    public static final byte TYPE_SHORT = 5;   // signed short follows
    public static final byte TYPE_CHAR = 6;    // char follows (uint16 denoting a unicode char)
    public static final byte TYPE_INT = 7;     // signed int follows
    public static final byte TYPE_LONG = 8;    // signed long follows
    public static final byte TYPE_FLOAT = 9;   // float follows
    public static final byte TYPE_DOUBLE = 10; // double follows

    /**
     * Array-length is written as an unsigned short (uint16)
     *
     * @param out    outputstream
     * @param length 0..65535
     * @throws IOException if write fails
     */
    public static void writeArrayLength(DataOutputStream out, int length) throws IOException
    {
        if (length < 0 || length > 65535)
        {
            throw new IllegalArgumentException("Array length: " + length);
        }
        // writeShort writes the low 16 bits, so 65535 goes out as 0xFFFF and readUnsignedShort
        // returns 65535.
        out.writeShort(length);
    }

    public static int readArrayLength(DataInputStream in) throws IOException
    {
        return in.readUnsignedShort();
    }

    /**
     * Write out the field-type-byte
     *
     * @param out      outputstream
     * @param type     valid type
     * @param hasArray true if we are writing an array-length-field after this field
     * @throws IOException if write fails
     */
    public static void writeFieldType(DataOutputStream out, byte type, boolean hasArray) throws IOException
    {
        // A byte is never above 127, so only the negative check can fail. A negative type would
        // clash with the array flag.
        if (type < 0 || type > 127)
        {
            throw new IllegalArgumentException("Field type: " + type);
        }
        byte value = setArrayFlag(type, hasArray);
        writeRawByte(out, value);
    }

    static void writeRawByte(DataOutputStream out, byte value) throws IOException
    {
        out.writeByte(value);
    }

    public static byte readRawByte(DataInputStream in) throws IOException
    {
        return in.readByte();
    }

    /**
     * Object-id is written as an unsigned byte (uint8)
     *
     * @param out      outputstream
     * @param objectId 0..255
     * @throws IOException if write fails
     */
    public static void writeObjectId(DataOutputStream out, int objectId) throws IOException
    {
        if (objectId < 0 || objectId > 255)
        {
            throw new IllegalArgumentException("Object id: " + objectId);
        }
        // write(int) sends only the low 8 bits. The range check makes sure nothing is cut off.
        out.write(objectId);
    }

    public static int readObjectId(DataInputStream in) throws IOException
    {
        // Returns 0..255, or -1 at end of stream.
        return in.read();
    }

    /**
     * Field-id is written as an unsigned byte (uint8)
     *
     * @param out     outputstream
     * @param fieldId 0..255
     * @throws IOException if write fails
     */
    public static void writeFieldId(DataOutputStream out, int fieldId) throws IOException
    {
        if (fieldId < 0 || fieldId > 255)
        {
            throw new IllegalArgumentException("Field id: " + fieldId);
        }
        out.write(fieldId);
    }

    public static int readFieldId(DataInputStream in) throws IOException
    {
        return in.read();
    }

    public static byte setArrayFlag(byte fieldType, boolean hasArray)
    {
        if (hasArray)
        {
            // Example: TYPE_INT 7 becomes 0x87, stored as (byte) -121.
            return (byte) (fieldType | 0x80);
        }
        return fieldType;
    }

    public static boolean hasArrayFlag(byte fieldType)
    {
        // Any negative byte counts as flagged, because the array bit is the sign bit.
        return (fieldType < 0); // Bit in sign is set
    }

    public static byte stripArrayFlag(byte fieldType)
    {
        // Example: -121 & 0x7f = 7.
        return (byte) (fieldType & 0x7f); // Clear the sign (array) bit
    }
}
