/*
 * Frames one CoreMessage as bytes: a little-endian start marker, the packed message and an end
 * marker, copied into an array exactly as long as what was written.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DataPacker {

    private static final int MAX_BUFFER_SIZE = 1024 * 32;
    public static final int MARKER_START = 0x01234567;
    public static final int MARKER_END = 0x89ABCDEF;

    public static byte[] pack(CoreMessage coreMessage) {

        // A message larger than 32 KiB minus the two 4-byte markers overflows this fixed buffer,
        // and ByteBuffer throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(MARKER_START);
        coreMessage.pack(buffer);
        buffer.putInt(MARKER_END);

        byte[] data = new byte[buffer.position()];
        ((Buffer) buffer).rewind();
        buffer.get(data);
        return data;
    }

    private static byte[] toByteArray(ArrayList<Byte> list) {
        byte[] newArray = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
            newArray[i] = list.get(i);
        return newArray;
    }
}
