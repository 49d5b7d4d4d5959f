/*
 * Runs SocketService and BackgroundUpdate against the stub server after a successful PIN check of
 * PUSH2018. startSocketService starts the service and registers a listener whose onDataCommand
 * count lets tests wait until each server command has been handled. The first test drives the
 * service through admin send requests. The split-message test instead points the app's server port
 * at a plain socket it writes to itself.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.apache.commons.io.IOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import ru.garreza.bayerconferenceprague2018.TestSupport;
import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.ui.MainActivity;
import ru.garreza.bayerconferenceprague2018.ui.startup.CheckPinStrategy;
import ru.garreza.bayerconferenceprague2018.utility.BackgroundUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SocketService's server commands and BackgroundUpdate's timer, after a PIN check of PUSH2018. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundContentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DataStorePrefs prefs = new DataStorePrefs(app);

    @Before
    public void pinChecked() {
        // Clears the stub server's record before each test.
        TestSupport.admin("reset");
        prefs.saveStringByKey("event_guid", "PUSH2018");
        prefs.saveStringByKey("device_guid", "dev1");
        // The stub server must accept PUSH2018, with dev1 as the device, before any test runs.
        assertEquals(MainActivity.ResponseCheck.OK, new CheckPinStrategy(app, "PUSH2018").execute());
    }

    /** Starts SocketService with a listener that counts its onDataCommand calls. */
    private static ServiceController<SocketService> startSocketService(AtomicInteger calls) {
        // Creates the service and calls onStartCommand with flags 0 and start id 1, as the system
        // does on a first start.
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
        ((SocketService.SocketServiceBinder) service.get().onBind(new Intent())).registerListener(
                new SocketService.ISocketServiceListener() {
                    public void onUpdateCommand() {
                    }

                    // Counts the handled commands; tests wait for this count to reach 1 or 2.
                    public void onDataCommand() {
                        calls.incrementAndGet();
                    }
                });
        return service;
    }

    @Test
    public void socketServiceAuthorisesOnDataAndDownloadsOnUpdate() {
        AtomicInteger calls = new AtomicInteger();
        ServiceController<SocketService> service = startSocketService(calls);
        // A page in the stub server's content, relative to the working directory; its modification
        // time decides whether the update finds newer content.
        File page = new File("stubs/events/content/pages/index.html");
        long changed = page.lastModified();
        // Seconds since the epoch, the unit of update_date, as the final check compares.
        int now = (int) (System.currentTimeMillis() / 1000);
        prefs.saveIntByKey("update_date", now);
        try {
            // Waits until the service has reported itself online to the stub server.
            TestSupport.waitFor(() -> TestSupport.admin("state").contains("\"online\""));
            EventSQLiteHelper db = new EventSQLiteHelper(app);
            // No personal_name is stored locally until the data command arrives.
            assertNull(db.getEventVariable("personal_name"));
            TestSupport.admin("send?command=data");
            TestSupport.waitFor(() -> calls.get() == 1);
            assertEquals("Anna Novak", db.getEventVariable("personal_name").getVar_value());

            // Moves the page's modification time 60 s ahead, given in milliseconds, so the update
            // sees newer content.
            assertTrue(page.setLastModified((now + 60) * 1000L));
            TestSupport.admin("send?command=update");
            TestSupport.waitFor(() -> calls.get() == 2);
        } finally {
            // Restores the page's time and stops the service even if a wait fails.
            page.setLastModified(changed);
            service.destroy();
        }
        assertTrue(new File(app.getFilesDir(), "pages/index.html").exists());
        assertFalse(new File(app.getFilesDir(), "files/content.json").exists());
        // update_date moves from now to now+60, the page's new time in seconds.
        assertEquals(now + 60, prefs.getIntByKey("update_date"));
    }

    @Test
    public void socketServiceJoinsASplitCommandConnectsAgainAndClosesWhenStopped() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Any accept that waits longer than 30 s fails the test with a timeout.
            server.setSoTimeout(30000);
            // Points the service at this socket instead of the stub server.
            MoscowGarreZa.getInstance().setCOMMON_SERVERPORT(server.getLocalPort());
            AtomicInteger calls = new AtomicInteger();
            ServiceController<SocketService> service = startSocketService(calls);
            try (Socket first = server.accept()) {
                OutputStream out = first.getOutputStream();
                // A command split across two writes 300 ms apart; onDataCommand has to fire once,
                // for the joined message.
                out.write("{\"command\":\"da".getBytes("UTF-8"));
                out.flush();
                Thread.sleep(300);
                out.write("ta\"}".getBytes("UTF-8"));
                out.flush();
                TestSupport.waitFor(() -> calls.get() == 1);
            }
            // The server closed the connection: the service connects again after its pause.
            CompletableFuture<Socket> second = CompletableFuture.supplyAsync(() -> {
                try {
                    return server.accept();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            TestSupport.waitFor(() -> {
                // Each poll advances the main looper's clock by 5 s, which runs out the service's
                // reconnect pause without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return second.isDone();
            });
            try (Socket again = second.get()) {
                again.setSoTimeout(10000);
                service.destroy();
                // Reading to end of stream succeeds only if destroy closes the connection; the 10
                // s timeout fails the test otherwise.
                IOUtils.toByteArray(again.getInputStream()); // its "online", then the end of the connection
            }
        }
    }

    @Test
    public void backgroundUpdateDownloadsAndTellsTheApp() {
        ServiceController<BackgroundUpdate> service = Robolectric.buildService(BackgroundUpdate.class).create().startCommand(0, 1);
        try {
            // Waits for both the ACTION_UPDATE broadcast and a saved update_date above zero.
            TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(intent -> BackgroundUpdate.ACTION_UPDATE.equals(intent.getAction()))
                    && prefs.getIntByKey("update_date") > 0);
        } finally {
            // The service is stopped even if the wait fails.
            service.destroy();
        }
        // The background download writes push.json under files in the app's files folder.
        assertTrue(new File(app.getFilesDir(), "files/push.json").exists());
    }
}
