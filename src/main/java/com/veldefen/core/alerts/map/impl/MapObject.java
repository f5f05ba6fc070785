/*
 * A record made of an integer object id and a map from integer field numbers to FieldValue arrays.
 * The put methods wrap single values in one-element arrays. The scalar getters read element 0 and
 * return the caller's default when the field is missing or empty or its value cannot be converted.
 * Alert reads these fields by object id and field ordinal.
 */
package com.veldefen.core.alerts.map.impl;

import com.veldefen.core.alerts.map.Fields;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Single object which can contain several fields */
public class MapObject implements Serializable {
    // Id identifying which type of object it is, the types must be known
    // by the application using the data but it is not implicitly defined here
    private final int objectId;
    // hashmap with the fields in this object
    private final HashMap<Integer, FieldValue> fields;

    public MapObject(int mapId) {
        this.objectId = mapId;
        this.fields = new HashMap<>();
    }

    public int getObjectId() {
        return this.objectId;
    }

    /**
     * Returns the live map, not a copy, so changes made through it are seen by every getter.
     */
    public HashMap<Integer, FieldValue> getFields() {
        return this.fields;
    }

    public FieldValue putBoolean(int field, boolean v) {
        return this.putBooleanArray(field, new boolean[]{v});
    }

    /**
     * Like HashMap.put, returns the FieldValue previously stored under this field number, or null
     * if there was none.
     */
    public FieldValue putBooleanArray(int field, boolean[] v) {
        return fields.put(field, new FieldValue(v));
    }

    public FieldValue putInt(int field, int v) {
        return this.putIntArray(field, new int[]{v});
    }

    public FieldValue putIntArray(int field, int[] v) {
        return fields.put(field, new FieldValue(v));
    }

    public FieldValue putLong(int field, long v) {
        return this.putLongArray(field, new long[]{v});
    }

    public FieldValue putLongArray(int field, long[] v) {
        return fields.put(field, new FieldValue(v));
    }

    public FieldValue putString(int field, String v) {
        return this.putStringArray(field, new String[]{v});
    }

    public FieldValue putStringIfNotEmpty(int field, String v){
        // Null or empty text stores nothing and returns null, and any earlier value for this field
        // stays in place.
        if (v == null || v.length() == 0) return null;
        return this.putStringArray(field, new String[]{v});
    }


    public FieldValue putStringArray(int field, String[] v) {
        return fields.put(field, new FieldValue(v));
    }

    public boolean getBoolean(int field, boolean v) {
        try {
            // A missing field raises NullPointerException here, and the catch turns it into the
            // default v, as it does for an empty array or an element that cannot be converted.
            return fields.get(field).getBoolean(0);
        } catch (Exception e) {
            return v;
        }
    }

    public byte getByte(int field, byte v) {
        try {
            return fields.get(field).getByte(0);
        } catch (Exception e) {
        }
        return v;
    }

    public int getInt(int field, int v) {
        try {
            return fields.get(field).getInt(0);
        } catch (Exception e) {
            return v;
        }
    }

    public long getLong(int field, long v) {
        try {
            return fields.get(field).getLong(0);
        } catch (Exception e) {
            return v;
        }
    }

    public String getStringOrDefault(int field, String v) {
        try {
            return fields.get(field).getString(0);
        } catch (Exception e) {
            return v;
        }
    }

    public String getString(int field){
        return getStringOrDefault(field,"");
    }

    public int[] getIntArray(int field, int[] v) {
        try {
            // When the field already holds an int[], that same array is returned, so writing to it
            // changes this object's data.
            return fields.get(field).getIntArray();
        } catch (Exception e) {
            try {
                FieldValue fValue = fields.get(field);
                // Other array kinds are converted element by element through FieldValue.getInt, so
                // String[]{"4", "5"} becomes {4, 5}; any failure, including a missing field,
                // returns v.
                int[] array = new int[fValue.length()];

                for (int i = 0; i < array.length; ++i) {
                    array[i] = fValue.getInt(i);
                }

                return array;
            } catch (Exception e1) {
                return v;
            }
        }
    }

    public MapObject[] getMapObjectArray(int field, MapObject[] v) {
        try {
            return fields.get(field).getMapObjectArray();
        } catch (Exception e) {
            try {
                FieldValue objs = fields.get(field);
                MapObject[] array = new MapObject[objs.length()];

                for (int i = 0; i < array.length; ++i) {
                    // Each element is cast to MapObject, so a non-empty array of any other kind
                    // fails here and yields v, while an empty one yields an empty MapObject array.
                    array[i] = objs.getMapObject(i);
                }

                return array;
            } catch (Exception e1) {
                return v;
            }
        }
    }

    @Override
    public String toString() {
        return "MapObject{objectId=" + objectId + ", fields=" + describeFields(fields) + '}';
    }

    private String describeFields(HashMap<Integer, FieldValue> fields) {
        Iterator<Map.Entry<Integer, FieldValue>> iterator = fields.entrySet().iterator();
        if (!iterator.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // Entries appear in HashMap iteration order. Each is written as the Fields.nameAt result
        // for its key, then '=', then the FieldValue text, with ", " between entries.
        for (; ; ) {
            Map.Entry<Integer, FieldValue> e = iterator.next();
            Integer key = e.getKey();
            FieldValue value = e.getValue();
            sb.append(Fields.nameAt(key.intValue()));
            sb.append('=');
            sb.append(value);
            if (!iterator.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }
}
