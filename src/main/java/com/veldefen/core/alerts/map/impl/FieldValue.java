/*
 * Holds one field's data as a typed array (map objects, strings or one of eight primitive kinds),
 * plus a numeric type code set by whichever constructor was used. The array getters hand back the
 * stored array by cast. The indexed getters first try the exact element type and, on any
 * exception, convert the element through getNumber or toString. toString renders the type code and
 * every element, and equals and hashCode both rest on that text.
 */
package com.veldefen.core.alerts.map.impl;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * Represent a single field value which consist of multiple values of a single value type (the field type).
 * This can be a single value or an array of values, either way the value type will be the same for all
 * values in this field.
 */
public class FieldValue implements Serializable {
    /**
     * One of the ten array types the constructors accept, or null if a null array was passed in.
     */
    private Object value;
    /**
     * Type code from 1 (MapObject[]) to 10 (double[]), fixed by the constructor; it appears in
     * toString and so takes part in equals.
     */
    private byte type;

    // Each constructor will take the member for the requested type.

    public FieldValue(MapObject[] value) {
        this.value = value;
        type = 1;
    }

    public FieldValue(String[] value) {
        this.value = value;
        type = 2;
    }

    public FieldValue(boolean[] value) {
        this.value = value;
        type = 3;
    }

    public FieldValue(byte[] value) {
        this.value = value;
        type = 4;
    }

    public FieldValue(short[] value) {
        this.value = value;
        type = 5;
    }

    public FieldValue(char[] value) {
        this.value = value;
        type = 6;
    }

    public FieldValue(int[] value) {
        this.value = value;
        type = 7;
    }

    public FieldValue(long[] value) {
        this.value = value;
        type = 8;
    }

    public FieldValue(float[] value) {
        this.value = value;
        type = 9;
    }

    public FieldValue(double[] value) {
        this.value = value;
        type = 10;
    }

    public byte getType() {
        return this.type;
    }

    public int length() {
        return Array.getLength(this.value);
    }

    /**
     * Boxes the element through Array.get and casts it to Number. Other elements, such as strings
     * or booleans, go through their text and Double.valueOf, so "42" yields 42.0 and non-numeric
     * text throws NumberFormatException.
     */
    private Number getNumber(int i) {
        try {
            return (Number)this.getElement(i);
        } catch (Exception e) {
            return Double.valueOf(this.getString(i));
        }
    }

    private Object getElement(int i) {
        return Array.get(this.value, i);
    }

    public boolean[] getBooleanArray() {
        return (boolean[])this.value;
    }

    public byte[] getByteArray() {
        return (byte[])this.value;
    }

    public short[] getShortArray() {
        return (short[])this.value;
    }

    public char[] getCharArray() {
        return (char[])this.value;
    }

    public int[] getIntArray() {
        return (int[])this.value;
    }

    public long[] getLongArray() {
        return (long[])this.value;
    }

    public float[] getFloatArray() {
        return (float[])this.value;
    }

    public double[] getDoubleArray() {
        return (double[])this.value;
    }

    public String[] getStringArray() {
        return (String[])this.value;
    }

    public MapObject[] getMapObjectArray() {
        return (MapObject[])this.value;
    }

    public boolean getBoolean(int i) {
        try {
            return this.getBooleanArray()[i];
        } catch (Exception e) {
            // A number counts as true if it is nonzero after narrowing to a byte, so 2 gives true,
            // 0 gives false, and 256 narrows to 0 and gives false.
            boolean v = this.getNumber(i).byteValue() != 0;
            return v;
        }
    }

    public byte getByte(int i) {
        try {
            return this.getByteArray()[i];
        } catch (Exception e) {
            return this.getNumber(i).byteValue();
        }
    }

    public int getInt(int i) {
        try {
            return this.getIntArray()[i];
        } catch (Exception e) {
            return this.getNumber(i).intValue();
        }
    }

    public long getLong(int i) {
        try {
            return this.getLongArray()[i];
        } catch (Exception e) {
            return this.getNumber(i).longValue();
        }
    }

    public String getString(int i) {
        try {
            return this.getStringArray()[i];
        } catch (Exception e) {
            // Elements that are not strings, including boxed primitives and MapObjects, are
            // rendered with toString, so int 7 becomes "7".
            return this.getElement(i).toString();
        }
    }

    public MapObject getMapObject(int i) {
        return (MapObject)this.getElement(i);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FieldValue{type=");
        builder.append(type);
        builder.append(", value=");
        appendValue(value, builder);
        builder.append('}');
        return builder.toString();
    }

    private static void appendValue(Object value, StringBuilder builder) {
        if (value == null) {
            builder.append("null");
        } else {
            if (!value.getClass().isArray()) {
                builder.append(value);
            } else {
                int i = 0;
                // len holds the last index, so -1 marks an empty array; the loop appends a
                // separator only between elements, turning int[]{3, 7} into [3, 7].
                int len = Array.getLength(value) - 1;
                if (len == -1) {
                    builder.append("[]");
                } else {
                    builder.append('[');
                    while (true) {
                        builder.append(Array.get(value, i));
                        if (i == len) {
                            break;
                        }
                        builder.append(", ");
                        ++i;
                    }
                    builder.append(']');
                }
            }
        }
    }

    @Override
    public boolean equals(Object other){
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;

        FieldValue o = (FieldValue) other;
        // The same array, or two null values, are equal; otherwise the rendered text is compared,
        // so two separate int[]{1} values match, while int[]{1} and long[]{1} differ by type code.
        return this.value == o.value || (this.value != null && this.toString().equals(o.toString()));
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
}
