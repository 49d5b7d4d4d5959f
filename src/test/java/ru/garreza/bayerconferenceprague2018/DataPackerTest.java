/*
 * Pins down the wire format DataPacker produces for a command wrapped in a core message, reading
 * the frame field by field as little-endian. It then checks that SocketManager delivers the same
 * bytes unchanged over a loopback socket.
 */
package ru.garreza.bayerconferenceprague2018;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.net.SocketManager;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.CoreMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.DataPacker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataPackerTest {

    @Test
    public void framesACommandBetweenLittleEndianMarkers() throws Exception {
        // Both guids are stored first because the frame ends with them joined as "E.D".
        DataStorePrefs prefs = new DataStorePrefs(RuntimeEnvironment.getApplication());
        prefs.saveStringByKey("event_guid", "E");
        prefs.saveStringByKey("device_guid", "D");
        CoreMessage core = new CoreMessage(RuntimeEnvironment.getApplication(),
                new CommandMessage(RuntimeEnvironment.getApplication(), "online", null), false);

        ByteBuffer frame = ByteBuffer.wrap(DataPacker.pack(core)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(DataPacker.MARKER_START, frame.getInt());
        assertEquals(1, frame.get());
        assertEquals(1, frame.get());
        assertEquals(0, frame.get());      // core message type
        assertEquals(1, frame.get());
        // The time field is milliseconds times 10000 plus the fixed offset, so a time of 1 ms
        // packs as 621355968000010000.
        assertEquals(core.getTime().getTime() * 10000 + 621355968000000000L, frame.getLong());
        assertEquals(core.getGuid(), string(frame));
        assertEquals(1, frame.get());
        assertEquals(0, frame.get());      // no response required
        assertEquals(1, frame.get());
        assertEquals(1, frame.get());
        assertEquals(1, frame.get());      // command message type
        // The null argument gives a command JSON without any data key.
        assertEquals("{\"command\":\"online\"}", string(frame));
        assertEquals("E.D", string(frame));
        assertEquals(DataPacker.MARKER_END, frame.getInt());
        // Nothing may follow the end marker.
        assertEquals(0, frame.remaining());

        // SocketManager sends the frame on a connection of its own and closes it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 was given a free port, and the listener exists before send, so the connection
            // can wait in the backlog of 1 until accept.
            new SocketManager("127.0.0.1", server.getLocalPort()).send(frame.array());
            try (Socket sent = server.accept()) {
                // The timeout keeps the test from hanging, since toByteArray reads to end of
                // stream and needs send to have closed the connection.
                sent.setSoTimeout(5000);
                assertArrayEquals(frame.array(), IOUtils.toByteArray(sent.getInputStream()));
            }
        }
    }

    private static String string(ByteBuffer frame) {
        // Each string is a type byte of 1, a little-endian int length and that many bytes; "E.D"
        // is 01, then 03 00 00 00, then its three bytes.
        assertEquals(1, frame.get());
        byte[] bytes = new byte[frame.getInt()];
        frame.get(bytes);
        return new String(bytes);
    }
}
