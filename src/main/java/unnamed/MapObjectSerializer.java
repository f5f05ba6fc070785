/*
 * Converts MapObject trees to and from a binary stream built on SerialUtils. An object is its id
 * as one unsigned byte, followed by its fields and then a TYPE_END byte. Each field is a type byte
 * whose high bit flags an array, a one-byte field id, an unsigned 16-bit length only when flagged,
 * and the values in DataOutputStream encoding. Nested maps recurse through the same two methods,
 * so each nested object carries its own id and end byte. writeMapObject produces the layout
 * readMapObject consumes, except that null field values are dropped.
 */
package unnamed;

import com.veldefen.core.alerts.map.impl.FieldValue;
import com.veldefen.core.alerts.map.impl.MapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapObjectSerializer
{
    /**
     * The id comes from a single read(), so at end of stream it becomes -1 rather than raising
     * EOFException. Fields are then decoded until a type byte whose low seven bits are zero.
     */
    public static MapObject readMapObject(DataInputStream in) throws IOException
    {
        // create MapObject
        int objectId = SerialUtils.readObjectId(in);
        MapObject fieldMap = new MapObject(objectId);

        // get the fieldValue hashtable
        HashMap<Integer, FieldValue> fieldHash = fieldMap.getFields();

        // read the byte with info about type and array
        byte typeByte = SerialUtils.readRawByte(in);

        // The loop ends only through the labeled break or an exception. A type byte of 0x80 also
        // ends it, because stripArrayFlag clears the array bit before the TYPE_END test.
        BreakForEndByte:
        while (true)
        {
            // extract type and array
            boolean isArray = SerialUtils.hasArrayFlag(typeByte);
            byte fieldType = SerialUtils.stripArrayFlag(typeByte);

            // get fieldId
            int fieldId = -1;

            // check for endByte
            if (fieldType == SerialUtils.TYPE_END)
            {
                break BreakForEndByte;
            }

            // read fieldId
            fieldId = SerialUtils.readFieldId(in);

            // read array length
            int arrayLength = 1;
            // Without the array bit exactly one value follows and no length is read. For example,
            // bytes 87 03 00 02 and then two ints decode to field 3 holding a two-element int
            // array. Bytes 07 03 and then one int decode to a one-element array.
            if (isArray)
            {
                arrayLength = SerialUtils.readArrayLength(in);
            }

            FieldValue fieldValue = null;

            // Each case fills an array of arrayLength elements read in stream order. A flagged
            // length of 0 yields an empty array and reads no values.
            switch (fieldType)
            {
                case SerialUtils.TYPE_MAP:
                    MapObject[] mapObjectArray = new MapObject[arrayLength];
                    for (int i = 0; i < mapObjectArray.length; i++)
                    {
                        mapObjectArray[i] = MapObjectSerializer.readMapObject(in);
                    }
                    fieldValue = new FieldValue(mapObjectArray);
                    break;
                case SerialUtils.TYPE_STRING:
                    String[] stringArray = new String[arrayLength];
                    for (int i = 0; i < stringArray.length; i++)
                    {
                        stringArray[i] = in.readUTF();
                    }
                    fieldValue = new FieldValue(stringArray);
                    break;
                case SerialUtils.TYPE_BOOLEAN:
                    boolean[] booleanArray = new boolean[arrayLength];
                    for (int i = 0; i < booleanArray.length; i++)
                    {
                        booleanArray[i] = in.readBoolean();
                    }
                    fieldValue = new FieldValue(booleanArray);
                    break;
                case SerialUtils.TYPE_BYTE:
                    byte[] byteArray = new byte[arrayLength];
                    for (int i = 0; i < byteArray.length; i++)
                    {
                        byteArray[i] = in.readByte();
                    }
                    fieldValue = new FieldValue(byteArray);
                    break;
                case SerialUtils.TYPE_SHORT:
                    short[] shortArray = new short[arrayLength];
                    for (int i = 0; i < shortArray.length; i++)
                    {
                        shortArray[i] = in.readShort();
                    }
                    fieldValue = new FieldValue(shortArray);
                    break;
                case SerialUtils.TYPE_CHAR:
                    char[] charArray = new char[arrayLength];
                    for (int i = 0; i < charArray.length; i++)
                    {
                        charArray[i] = in.readChar();
                    }
                    fieldValue = new FieldValue(charArray);
                    break;
                case SerialUtils.TYPE_INT:
                    int[] intArray = new int[arrayLength];
                    for (int i = 0; i < intArray.length; i++)
                    {
                        intArray[i] = in.readInt();
                    }
                    fieldValue = new FieldValue(intArray);
                    break;
                case SerialUtils.TYPE_LONG:
                    long[] longArray = new long[arrayLength];
                    for (int i = 0; i < longArray.length; i++)
                    {
                        longArray[i] = in.readLong();
                    }
                    fieldValue = new FieldValue(longArray);
                    break;
                case SerialUtils.TYPE_FLOAT:
                    float[] floatArray = new float[arrayLength];
                    for (int i = 0; i < floatArray.length; i++)
                    {
                        floatArray[i] = in.readFloat();
                    }
                    fieldValue = new FieldValue(floatArray);
                    break;
                case SerialUtils.TYPE_DOUBLE:
                    double[] doubleArray = new double[arrayLength];
                    for (int i = 0; i < doubleArray.length; i++)
                    {
                        doubleArray[i] = in.readDouble();
                    }
                    fieldValue = new FieldValue(doubleArray);
                    break;
                default:
                    // An unknown type (low bits 11..127) fails after the field id and length were
                    // already consumed, so reading cannot resume at a field boundary.
                    throw new IOException("Unsupported field-type!");
            }
            // A field id repeated in the stream overwrites the earlier value in the object's field
            // map.
            fieldHash.put(fieldId, fieldValue);

            // read the byte with info about next type and array
            typeByte = SerialUtils.readRawByte(in);
        }

        return fieldMap;
    }

    /**
     * Fields are emitted in the iteration order of getFields(). The reader keys them by id, so
     * that order does not affect decoding.
     */
    public static void writeMapObject(DataOutputStream out, MapObject fieldMap) throws IOException
    {
        // write objectId
        SerialUtils.writeObjectId(out, fieldMap.getObjectId());

        // write fields
        Iterator<Map.Entry<Integer, FieldValue>> i = fieldMap.getFields().entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<Integer, FieldValue> fieldEntry = i.next();

            // retrieve the field value and id
            FieldValue fieldValue = fieldEntry.getValue();

            // check for a missing value
            if (fieldValue == null)
            {
                // Null values are skipped entirely, so after a round trip such fields are absent
                // instead of present with null.
                continue;
            }

            // An id outside 0..255 makes writeFieldId throw IllegalArgumentException after the
            // type byte is already written, leaving a partial field on the stream.
            int fieldId = fieldEntry.getKey().intValue();

            // compute type-byte from fieldValue
            byte type_array = computeTypeByte(fieldValue);
            byte type = SerialUtils.stripArrayFlag(type_array);
            boolean isArray = SerialUtils.hasArrayFlag(type_array);

            // write type_array
            SerialUtils.writeRawByte(out, type_array);

            // write fieldId
            SerialUtils.writeFieldId(out, fieldId);

            // write array length if set
            if (isArray)
            {
                // A length above 65535 makes writeArrayLength throw IllegalArgumentException after
                // the type byte and field id were written.
                SerialUtils.writeArrayLength(out, fieldValue.length());
            }

            // write value
            switch (type)
            {
                case SerialUtils.TYPE_MAP:
                    MapObject[] mapObjectArray = fieldValue.getMapObjectArray();
                    for (int index = 0; index < mapObjectArray.length; index++)
                    {
                        MapObjectSerializer.writeMapObject(out, mapObjectArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_STRING:
                    String[] stringArray = fieldValue.getStringArray();
                    for (int index = 0; index < stringArray.length; index++)
                    {
                        // writeUTF throws UTFDataFormatException when a string's encoded form
                        // exceeds 65535 bytes.
                        out.writeUTF(stringArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_BOOLEAN:
                    boolean[] booleanArray = fieldValue.getBooleanArray();
                    for (int index = 0; index < booleanArray.length; index++)
                    {
                        out.writeBoolean(booleanArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_BYTE:
                    byte[] byteArray = fieldValue.getByteArray();
                    for (int index = 0; index < byteArray.length; index++)
                    {
                        out.writeByte(byteArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_SHORT:
                    short[] shortArray = fieldValue.getShortArray();
                    for (int index = 0; index < shortArray.length; index++)
                    {
                        out.writeShort(shortArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_CHAR:
                    char[] charArray = fieldValue.getCharArray();
                    for (int index = 0; index < charArray.length; index++)
                    {
                        out.writeChar(charArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_INT:
                    int[] intArray = fieldValue.getIntArray();
                    for (int index = 0; index < intArray.length; index++)
                    {
                        out.writeInt(intArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_LONG:
                    long[] longArray = fieldValue.getLongArray();
                    for (int index = 0; index < longArray.length; index++)
                    {
                        out.writeLong(longArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_FLOAT:
                    float[] floatArray = fieldValue.getFloatArray();
                    for (int index = 0; index < floatArray.length; index++)
                    {
                        out.writeFloat(floatArray[index]);
                    }
                    break;
                case SerialUtils.TYPE_DOUBLE:
                    double[] doubleArray = fieldValue.getDoubleArray();
                    for (int index = 0; index < doubleArray.length; index++)
                    {
                        out.writeDouble(doubleArray[index]);
                    }
                    break;
                default:
                    // This case is reached when FieldValue.getType() returns anything other than
                    // the ten data types, TYPE_END included. The type byte and field id have
                    // already been written by then.
                    throw new IOException("Unsupported field-type!");
            }
        }

        // write end-byte
        SerialUtils.writeFieldType(out, SerialUtils.TYPE_END, false);
    }

    /**
     * Only a length of exactly 1 clears the array flag. {5} is written as type 05 with no length,
     * while an empty array and {5,6} both carry the flag and a length. A one-element array and a
     * single value therefore encode the same way.
     */
    private static byte computeTypeByte(FieldValue fieldValue)
    {
        byte type = fieldValue.getType();
        boolean isArray = fieldValue.length() != 1;
        return SerialUtils.setArrayFlag(type, isArray);
    }
}
