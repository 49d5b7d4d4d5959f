/*
 * Serializes objects as untagged field sequences into a ByteBuffer whose byte order the caller
 * sets. pack asks the subclass for its fields in order, recurses into nested units and writes
 * every other value through writeValue. writeValue prefixes a presence byte (1 for set, 0 for
 * null) and picks an encoding by runtime type. Each read helper undoes one such value and returns
 * null when the presence byte is 0. No type tags are written, so a reader must consume fields in
 * the same order they were packed.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class TransferUnit {

    private static final long TICKS_PER_MILLISECOND = 10000;
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    // Converts a Java date into 100-nanosecond ticks counted from 0001-01-01.
    protected static long getMSTime(Date date) {
        // Example: a date at epoch millisecond 0 gives 621355968000000000, and each further
        // millisecond adds 10000.
        return date.getTime() * TICKS_PER_MILLISECOND + TICKS_AT_EPOCH;
    }

    protected abstract void packFields(ArrayList<Object> list);

    protected static void writeBoolean(Boolean b, ByteBuffer byteBuffer) {
        // A Boolean is one byte, 1 or 0; a null b throws NullPointerException on unboxing.
        byteBuffer.put((byte) (b ? 1 : 0));
    }

    protected static void writeString(String string, ByteBuffer byteBuffer) {
        Log.d("MoscowGarreZa", "buffer"+byteBuffer.capacity());
        try {
            byte[] buffer = string.getBytes("utf-8");
            // The length is the UTF-8 byte count, so "é" writes 2 rather than 1, and those bytes
            // follow.
            byteBuffer.putInt(buffer.length);
            byteBuffer.put(buffer);
        } catch (UnsupportedEncodingException e) {
            Log.d("MoscowGarreZa", "UnsupportedEncodingException");
            byteBuffer.put((byte) 0);
            e.printStackTrace();
        }
    }

    protected static void writeByteArray(byte[] array, ByteBuffer byteBuffer) {
        byteBuffer.putInt(array.length);
        for (Byte b : array) byteBuffer.put(b);
    }

    public void pack(ByteBuffer byteBuffer) {
        ArrayList<Object> list = new ArrayList<>();
        packFields(list);

        for (Object o : list) {
            Log.d("MoscowGarreZa", "write: field " + o);
            // Nested units are written whole through their own pack and get no presence byte from
            // writeValue.
            if (o instanceof TransferUnit) {
                ((TransferUnit) o).pack(byteBuffer);
            } else {
                writeValue(o, byteBuffer);
            }
        }
    }

    protected static void writeArray(List list, ByteBuffer byteBuffer) {
        // Example: [5, null] writes the int 2, then 01 and the int 5, then a single 00.
        byteBuffer.putInt(list.size());
        for (Object o : list) writeValue(o, byteBuffer);
    }

    protected static void writeStringArray(String[] strings, ByteBuffer byteBuffer) {
        byteBuffer.putInt(strings.length);
        // Elements go through writeString directly, so unlike writeArray they carry no presence
        // byte.
        for (String o : strings) writeString(o, byteBuffer);
    }

    protected static void writeValue(Object o, ByteBuffer byteBuffer) {
        writeBoolean(o != null, byteBuffer);
        if (o != null) {
            if (o instanceof Boolean) {
                writeBoolean((Boolean) o, byteBuffer);
            } else if (o instanceof Byte) {
                byteBuffer.put((Byte) o);
            } else if (o instanceof Integer) {
                byteBuffer.putInt((Integer) o);
            } else if (o instanceof Long) {
                byteBuffer.putLong((Long) o);
            } else if (o instanceof Double) {
                byteBuffer.putDouble((Double) o);
            } else if (o instanceof String) {
                writeString((String) o, byteBuffer);
            } else if (o instanceof byte[]) {
                writeByteArray((byte[]) o, byteBuffer);
            } else if (o instanceof List) {
                writeArray((List<?>) o, byteBuffer);
            } else if (o instanceof String[]) {
                writeStringArray((String[]) o, byteBuffer);
            } else if (o instanceof Date) {
                // Dates travel as ticks from getMSTime, which readDate reverses.
                byteBuffer.putLong(getMSTime((Date) o));
            } else {
                // The presence byte has already been written when this is thrown.
                throw new IllegalArgumentException("Not supported value: " + o);
            }
        }
    }

    public static boolean exists(byte value) {
        return value != 0;
    }

    protected static Date readDate(ByteBuffer byteBuffer) {
        Date value = null;
        if (exists(byteBuffer.get())) {
            Calendar calendar = Calendar.getInstance();
            long longValue = byteBuffer.getLong();
            // Dividing back to milliseconds drops only sub-millisecond ticks, so a Date packed
            // here reads back unchanged.
            calendar.setTimeInMillis((longValue - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
            value = calendar.getTime();
        }
        return value;
    }

    protected static Byte readByte(ByteBuffer byteBuffer) {
        Byte value = null;
        if (exists(byteBuffer.get())) {
            value = byteBuffer.get();
        }
        return value;
    }

    protected static Long readLong(ByteBuffer byteBuffer) {
        Long value = null;
        if (exists(byteBuffer.get())) {
            value = byteBuffer.getLong();
        }
        return value;
    }

    protected static Integer readInt(ByteBuffer byteBuffer) {
        Integer value = null;
        if (exists(byteBuffer.get())) {
            value = byteBuffer.getInt();
        }
        return value;
    }

    protected static Boolean readBoolean(ByteBuffer byteBuffer) {
        Boolean value = null;
        if (exists(byteBuffer.get())) {
            // Reads two bytes, the presence flag and then the value, mirroring writeValue on a
            // Boolean.
            value = exists(byteBuffer.get());
        }
        return value;
    }

    protected static String readString(ByteBuffer byteBuffer) {
        String value = null;
        byte[] b = readByteArray(byteBuffer);
        if (b != null) {
            // Decodes with the platform default charset rather than naming UTF-8.
            value = new String(b);
        }
        return value;
    }

    protected static byte[] readByteArray(ByteBuffer byteBuffer) {
        byte[] result = null;
        if (exists(byteBuffer.get())) {
            int l = byteBuffer.getInt();
            Log.d("MoscowGarreZa", "read byte array: l=" + l);
            // A length beyond the remaining bytes throws BufferUnderflowException before any array
            // is allocated.
            if (l > byteBuffer.remaining()) {
                throw new BufferUnderflowException();
            }
            result = new byte[l];
            byteBuffer.get(result);
        }
        return result;
    }

    protected static ArrayList<Integer> readIntArray(ByteBuffer byteBuffer) {
        ArrayList<Integer> result = null;
        if (exists(byteBuffer.get())) {
            int l = byteBuffer.getInt();
            Log.d("MoscowGarreZa", "read int array: l=" + l);
            if (l > byteBuffer.remaining()) {
                throw new BufferUnderflowException();
            }
            result = new ArrayList<>(l);
            for (int i = 0; i < l; i++) {
                // Each element carries its own presence byte, as writeArray writes it, so null
                // entries read back as null.
                result.add(readInt(byteBuffer));
            }
        }
        return result;
    }
}
