package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Part of the stand-in server: the byte forms the app reads and writes, the server messages (type
 * byte, then the payload), the compressed blocks, the delta-coded series, the MapObject records
 * and the JSON texts.
 */
final class Wire {

    private Wire() {
    }

    /** One server message under construction. */
    static final class Msg {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /** A message starting with its type byte. */
        Msg(int type) {
            b(type);
        }

        /** Bytes without a type byte (login header, block contents). */
        Msg() {
        }

        Msg b(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Msg i(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Msg s(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Msg d(double v) {
            try {
                out.writeDouble(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Msg utf(String v) {
            try {
                out.writeUTF(v == null ? "" : v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Msg raw(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        byte[] done() {
            return bytes.toByteArray();
        }
    }

    /** A list entry: read flag, time in seconds, story id, headline or JSON. */
    static final class Entry {
        final boolean flag;
        final int id;
        final String description;
        final String value;

        Entry(boolean flag, int id, String description, String value) {
            this.flag = flag;
            this.id = id;
            this.description = description;
            this.value = value;
        }

        void write(Msg m) {
            m.b(flag ? 1 : 0).i(id).utf(description).utf(value);
        }
    }

    /** The xstream login answer: status, result, session id. */
    static byte[] loginHeader(int status, int result, String sessionId) {
        return new Msg().i(status).b(result).utf(sessionId).done();
    }

    /** 2: one entry added to a live list. */
    static byte[] update(int requestId, Entry e) {
        Msg m = new Msg(2).i(requestId);
        e.write(m);
        return m.done();
    }

    /** 4: a live chart tick; attributes 100..106 as doubles. */
    static byte[] tick(int requestId, int sequence, Map<Integer, Double> attributes) {
        Msg m = new Msg(4).i(requestId).i(sequence).b(attributes.size());
        for (Map.Entry<Integer, Double> a : attributes.entrySet()) {
            m.b(a.getKey()).d(a.getValue());
        }
        return m.done();
    }

    /** 17: four strings for a callback request. */
    static byte[] info(int requestId, String a, String b, String c, String d) {
        return new Msg(17).i(requestId).utf(a).utf(b).utf(c).utf(d).done();
    }

    /** 21: the one answer to a list query. */
    static byte[] events(int requestId, List<Entry> entries) {
        Msg m = new Msg(21).i(requestId).s(entries.size());
        for (Entry e : entries) {
            e.write(m);
        }
        return m.done();
    }

    /** 25: field values of a table; later messages may carry only the changed fields. */
    static byte[] table(int requestId, Map<Short, String> fields) {
        Msg m = new Msg(25).i(requestId).s(fields.size());
        for (Map.Entry<Short, String> f : fields.entrySet()) {
            m.s(f.getKey()).utf(f.getValue());
        }
        return m.done();
    }

    /** 27: a text (JSON answer, file, story), always in a compressed block. */
    static byte[] text(int requestId, String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        byte[] body = new Msg().i(requestId).i(utf8.length).raw(utf8).done();
        return new Msg(27).raw(deflateBlock(body)).done();
    }

    /** 28: a MapObject answer, sent uncompressed. */
    static byte[] map(int requestId, MapObj object) {
        Msg m = new Msg(28).b(0).i(requestId);
        try {
            writeMap(m.out, object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return m.done();
    }

    /**
     * 31: a price series, uncompressed. Series 100 holds the times in seconds, 101..105 open,
     * high, low, close and volume; values are varlong deltas scaled by 10^decimals.
     */
    static byte[] series(int requestId, List<World.Bar> bars, int decimals) {
        Msg m = new Msg(31).b(0).i(requestId).s(bars.size()).b(6);
        for (int id = 100; id <= 105; id++) {
            int precision = id == 100 || id == 105 ? 0 : decimals;
            m.s(id).b(precision);
            double scale = Math.pow(10, precision);
            long previous = 0;
            for (World.Bar bar : bars) {
                double v = id == 100 ? bar.time : id == 101 ? bar.open : id == 102 ? bar.high
                        : id == 103 ? bar.low : id == 104 ? bar.close : bar.volume;
                long scaled = Math.round(v * scale);
                writeVarLong(m, scaled - previous);
                previous = scaled;
            }
        }
        return m.done();
    }

    /** 32: the snapshot of a live list, uncompressed. */
    static byte[] snapshot(int requestId, List<Entry> entries) {
        Msg m = new Msg(32).b(0).i(requestId).s(entries.size());
        for (Entry e : entries) {
            e.write(m);
        }
        return m.done();
    }

    /** 35: the request is unavailable. */
    static byte[] removed(int requestId, int reason) {
        return new Msg(35).i(requestId).b(reason).done();
    }

    /** int32 compressed length, int32 raw length, then raw DEFLATE (no zlib header). */
    static byte[] deflateBlock(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            compressed.write(buffer, 0, n);
        }
        deflater.end();
        return new Msg().i(compressed.size()).i(raw.length).raw(compressed.toByteArray()).done();
    }

    /**
     * Values within -119..119 take one byte; others a length byte (119 + n, or -(119 + n) for
     * negatives) and n little-endian bytes of |v| - 119.
     */
    static void writeVarLong(Msg m, long v) {
        if (v >= -119 && v <= 119) {
            m.b((int) v);
            return;
        }
        long magnitude = (v > 0 ? v : -v) - 119;
        int n = 1;
        while (n < 8 && (magnitude >>> (8 * n)) != 0) {
            n++;
        }
        m.b(v > 0 ? 119 + n : -(119 + n));
        for (int k = 0; k < n; k++) {
            m.b((int) (magnitude >>> (8 * k)));
        }
    }

    // ---- MapObject ------------------------------------------------------------------------

    /**
     * A MapObject: an object id and fields by id. Each value is an array of one of String,
     * boolean, byte, short, char, int, long, float, double or MapObj.
     */
    static final class MapObj {
        final int objectId;
        final Map<Integer, Object> fields = new LinkedHashMap<>();

        MapObj(int objectId) {
            this.objectId = objectId;
        }

        MapObj put(int field, Object array) {
            fields.put(field, array);
            return this;
        }

        MapObj copy(int newObjectId) {
            MapObj c = new MapObj(newObjectId);
            c.fields.putAll(fields);
            return c;
        }

        boolean has(int field) {
            return fields.containsKey(field);
        }

        String string(int field, String fallback) {
            Object v = fields.get(field);
            if (v == null || java.lang.reflect.Array.getLength(v) == 0) {
                return fallback;
            }
            return String.valueOf(java.lang.reflect.Array.get(v, 0));
        }

        long number(int field, long fallback) {
            Object v = fields.get(field);
            if (v == null || java.lang.reflect.Array.getLength(v) == 0) {
                return fallback;
            }
            Object first = java.lang.reflect.Array.get(v, 0);
            if (first instanceof Number) {
                return ((Number) first).longValue();
            }
            if (first instanceof Boolean) {
                return ((Boolean) first) ? 1 : 0;
            }
            try {
                return Long.parseLong(first.toString().trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** All values of the field as longs (int[] of ids, or strings holding numbers). */
        long[] numbers(int field) {
            Object v = fields.get(field);
            if (v == null) {
                return new long[0];
            }
            List<Long> out = new ArrayList<>();
            for (int k = 0; k < java.lang.reflect.Array.getLength(v); k++) {
                Object o = java.lang.reflect.Array.get(v, k);
                try {
                    out.add(o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim()));
                } catch (NumberFormatException e) {
                    // not a number: skipped
                }
            }
            long[] result = new long[out.size()];
            for (int k = 0; k < result.length; k++) {
                result[k] = out.get(k);
            }
            return result;
        }

        String[] strings(int field) {
            Object v = fields.get(field);
            if (v == null) {
                return new String[0];
            }
            String[] out = new String[java.lang.reflect.Array.getLength(v)];
            for (int k = 0; k < out.length; k++) {
                out[k] = String.valueOf(java.lang.reflect.Array.get(v, k));
            }
            return out;
        }
    }

    static MapObj readMap(DataInputStream in) throws IOException {
        MapObj object = new MapObj(in.readUnsignedByte());
        while (true) {
            int typeByte = in.readByte();
            boolean isArray = (typeByte & 0x80) != 0;
            int type = typeByte & 0x7F;
            if (type == 0) {
                return object;
            }
            int field = in.readUnsignedByte();
            int n = isArray ? in.readUnsignedShort() : 1;
            Object values;
            switch (type) {
                case 1: {
                    MapObj[] a = new MapObj[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = readMap(in);
                    }
                    values = a;
                    break;
                }
                case 2: {
                    String[] a = new String[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readUTF();
                    }
                    values = a;
                    break;
                }
                case 3: {
                    boolean[] a = new boolean[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readBoolean();
                    }
                    values = a;
                    break;
                }
                case 4: {
                    byte[] a = new byte[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readByte();
                    }
                    values = a;
                    break;
                }
                case 5: {
                    short[] a = new short[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readShort();
                    }
                    values = a;
                    break;
                }
                case 6: {
                    char[] a = new char[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readChar();
                    }
                    values = a;
                    break;
                }
                case 7: {
                    int[] a = new int[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readInt();
                    }
                    values = a;
                    break;
                }
                case 8: {
                    long[] a = new long[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readLong();
                    }
                    values = a;
                    break;
                }
                case 9: {
                    float[] a = new float[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readFloat();
                    }
                    values = a;
                    break;
                }
                case 10: {
                    double[] a = new double[n];
                    for (int k = 0; k < n; k++) {
                        a[k] = in.readDouble();
                    }
                    values = a;
                    break;
                }
                default:
                    throw new IOException("Unsupported field-type!");
            }
            object.fields.put(field, values);
        }
    }

    static void writeMap(DataOutputStream out, MapObj object) throws IOException {
        out.write(object.objectId);
        for (Map.Entry<Integer, Object> f : object.fields.entrySet()) {
            Object v = f.getValue();
            int n = java.lang.reflect.Array.getLength(v);
            int type = v instanceof MapObj[] ? 1 : v instanceof String[] ? 2 : v instanceof boolean[] ? 3
                    : v instanceof byte[] ? 4 : v instanceof short[] ? 5 : v instanceof char[] ? 6
                    : v instanceof int[] ? 7 : v instanceof long[] ? 8 : v instanceof float[] ? 9 : 10;
            out.writeByte(n == 1 ? type : type | 0x80);
            out.write(f.getKey());
            if (n != 1) {
                out.writeShort(n);
            }
            for (int k = 0; k < n; k++) {
                Object e = java.lang.reflect.Array.get(v, k);
                switch (type) {
                    case 1: writeMap(out, (MapObj) e); break;
                    case 2: out.writeUTF((String) e); break;
                    case 3: out.writeBoolean((Boolean) e); break;
                    case 4: out.writeByte((Byte) e); break;
                    case 5: out.writeShort((Short) e); break;
                    case 6: out.writeChar((Character) e); break;
                    case 7: out.writeInt((Integer) e); break;
                    case 8: out.writeLong((Long) e); break;
                    case 9: out.writeFloat((Float) e); break;
                    default: out.writeDouble((Double) e); break;
                }
            }
        }
        out.writeByte(0);
    }

    // ---- JSON -----------------------------------------------------------------------------

    /**
     * Reads JSON into Map (insertion order), List, String, Long/Double, Boolean or null. Lenient
     * where the app's texts need it: an unknown escape such as the "\C" of a file name keeps the
     * backslash and the character.
     */
    static Object parseJson(String text) {
        int[] pos = {0};
        Object value = readValue(text, pos);
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        try {
            Object value = parseJson(text.trim());
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void skipSpace(String t, int[] p) {
        while (p[0] < t.length() && Character.isWhitespace(t.charAt(p[0]))) {
            p[0]++;
        }
    }

    private static Object readValue(String t, int[] p) {
        skipSpace(t, p);
        char c = t.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            p[0]++;
            skipSpace(t, p);
            if (t.charAt(p[0]) == '}') {
                p[0]++;
                return map;
            }
            while (true) {
                skipSpace(t, p);
                String key = readString(t, p);
                skipSpace(t, p);
                p[0]++; // ':'
                map.put(key, readValue(t, p));
                skipSpace(t, p);
                // Whatever character follows a member counts as the separator, so anything other
                // than '}' continues the object. Standard JSON accepts only ',' or '}' here and
                // rejects other text.
                char sep = t.charAt(p[0]++);
                if (sep == '}') {
                    return map;
                }
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            p[0]++;
            skipSpace(t, p);
            if (t.charAt(p[0]) == ']') {
                p[0]++;
                return list;
            }
            while (true) {
                list.add(readValue(t, p));
                skipSpace(t, p);
                // Likewise, any character other than ']' after an element continues the array,
                // where standard JSON requires a ','.
                char sep = t.charAt(p[0]++);
                if (sep == ']') {
                    return list;
                }
            }
        }
        if (c == '"') {
            return readString(t, p);
        }
        int start = p[0];
        while (p[0] < t.length() && ",}] \t\r\n".indexOf(t.charAt(p[0])) < 0) {
            p[0]++;
        }
        String word = t.substring(start, p[0]);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        if (word.equals("null")) {
            return null;
        }
        if (word.matches("-?\\d+")) {
            return Long.valueOf(word);
        }
        // Words that are neither literals nor plain integers go to Double.valueOf. It also accepts
        // forms such as "NaN", "Infinity", "+1" or "1f", which standard JSON rejects.
        return Double.valueOf(word);
    }

    private static String readString(String t, int[] p) {
        StringBuilder sb = new StringBuilder();
        p[0]++; // opening quote
        while (true) {
            char c = t.charAt(p[0]++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = t.charAt(p[0]++);
            switch (e) {
                case '"': case '\\': case '/': sb.append(e); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(t.substring(p[0], p[0] + 4), 16));
                    p[0] += 4;
                    break;
                default:
                    sb.append('\\').append(e);
            }
        }
    }

    /** Writes Map, List, String, Number, Boolean and null as JSON. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        } else {
            // Numbers are written through their toString. So a Double that is NaN or infinite
            // comes out as a bare NaN or Infinity, which standard JSON does not allow.
            sb.append(v);
        }
    }

    /** A JSON object from key, value pairs, in the given order. */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < keyValues.length; k += 2) {
            m.put((String) keyValues[k], keyValues[k + 1]);
        }
        return m;
    }
}
