/*
 * Gives the Robolectric tests three helpers. waitFor keeps the main looper running while it polls
 * a condition, so work posted back from the app's background threads is delivered. dropDownload
 * plays a server whose download breaks off partway. admin queries or resets the stub server
 * through its admin path on port 80 of loopback, the default for an http URL with no port.
 */
package ru.garreza.bayerconferenceprague2018;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for the app's background work, and asks the conference server's replacement (stubs/server.py)
 * what it got.
 */
public class TestSupport {

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // Runs every task due on the main looper, so callbacks posted there from the app's
                // threads are handled before each check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error and not an Exception, so
                    // the catch below lets it through unchanged.
                    fail("condition not met in 30 s");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition, such as JSON errors, and an interrupted sleep
            // become test failures.
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the next request on the server socket with an X-Date of 5 and the start of a chunked
     * body, then drops the connection, as a network that fails mid-download does.
     */
    public static void dropDownload(ServerSocket server) {
        // Serves a single connection on its own thread, so the caller can go on and trigger the
        // download.
        new Thread(() -> {
            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                // Skips the request line and headers, up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                }
                // The chunk size 100 is hexadecimal and promises 256 bytes, but only the four
                // bytes of part follow before the socket closes, so the client sees a cut-off
                // body.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nX-Date: 5\r\nTransfer-Encoding: chunked\r\n\r\n100\r\npart".getBytes("UTF-8"));
            } catch (Exception e) {
                // Errors here are only printed; the test sees the outcome through the app's
                // behaviour.
                e.printStackTrace();
            }
        }).start();
    }

    /** GET http://127.0.0.1/admin/&lt;path&gt; on the server replacement, e.g. "state" or "reset". */
    public static String admin(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/admin/" + path).openConnection();
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes the whole body one token; an empty body gives the empty
                // string.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
