/*
 * Drives the app's web-socket commands end to end under Robolectric: each test sends JSON commands
 * the way the page does, over a WebSocket client connected to the loopback server on port 8091.
 * The tests then check the reply on the socket, the activities the app starts, the local database
 * and what the stub server recorded. connectPage registers SocketService's binder, sets up
 * GarreZaWebView, adds a camera and resets the stub server before it connects, so every test
 * starts against empty server state. Replies arrive on the client's own thread into a queue that
 * answer drains while waitFor keeps the main looper running.
 */
package ru.garreza.bayerconferenceprague2018;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vk.sdk.api.VKApi;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.net.SocketService;
import ru.garreza.bayerconferenceprague2018.net.social.FaceBookHelper;
import ru.garreza.bayerconferenceprague2018.net.social.VKHelper;
import ru.garreza.bayerconferenceprague2018.ui.EasyImageAcivity;
import ru.garreza.bayerconferenceprague2018.ui.GarreZaWebView;
import ru.garreza.bayerconferenceprague2018.ui.MainActivity;
import ru.garreza.bayerconferenceprague2018.ui.PictureAcivity;
import ru.garreza.bayerconferenceprague2018.utility.qr.CaptureActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garreza.bayerconferenceprague2018.TestSupport.admin;
import static ru.garreza.bayerconferenceprague2018.TestSupport.waitFor;

/** CommandHandler's commands, sent over the loopback web socket as GarreZaWebView's page sends them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from the WebSocket client's thread and drained by answer on the test thread, so it
     * has to be a thread-safe queue; tests assert it empty to show that a command sent no reply.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Stays null until connectPage builds the first client; closePage closes whichever client
     * finally connected.
     */
    private WebSocketClient page;

    @Before
    public void connectPage() throws Exception {
        // GarreZaWebView, the page's screen, gives CommandHandler its context and starts the web
        // socket server; Robolectric doesn't create the SocketService it binds, so its binder is given.
        Intent socket = new Intent(app, SocketService.class);
        // The binder comes from a service that Robolectric.setupService built and created, so the
        // page screen gets a live SocketService binder when it binds.
        shadowOf(app).setComponentNameAndServiceForBindService(socket.getComponent(),
                Robolectric.setupService(SocketService.class).onBind(socket));
        // Must follow the binder registration above, so that a bind made while the activity is set
        // up finds it.
        Robolectric.buildActivity(GarreZaWebView.class).setup();
        // Gives Robolectric's camera shadow a camera with id 0, which CaptureActivity needs in the
        // QR tests when it opens its camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Clears the stub server's record, so later checks on admin("state") see only this test's
        // commands, variables and files.
        admin("reset");
        // The server starts listening on its own thread.
        for (int i = 0; page == null || !page.connectBlocking(); i++) {
            if (i > 0) Thread.sleep(200);
            page = new WebSocketClient(URI.create("ws://127.0.0.1:8091")) {
                public void onOpen(ServerHandshake handshake) {}
                // Runs on the client's read thread; every text frame the server sends is queued in
                // arrival order.
                public void onMessage(String message) { received.add(message); }
                public void onClose(int code, String reason, boolean remote) {}
                public void onError(Exception ex) {}
            };
        }
    }

    @After
    public void closePage() throws Exception {
        // Waits for the close handshake to finish before the next test builds its own client.
        page.closeBlocking();
    }

    /**
     * Runs the main looper until something has arrived, then takes the oldest message, so an
     * unexpected extra reply would shift every later answer by one.
     */
    private String answer() {
        waitFor(() -> !received.isEmpty());
        return received.poll();
    }

    private String logged() throws Exception {
        // Expects an answer shaped as {command, data:{result}}; for photo and video this result is
        // the uploaded file's name, which uploaded and the server's files map are keyed by.
        return new JSONObject(answer()).getJSONObject("data").getString("result");
    }

    /** The next activity started as the given class (others started meanwhile are passed over). */
    private Intent started(Class<? extends Activity> cls) {
        // A one-element array lets the lambda hand the matched intent back; each poll consumes one
        // started intent, so intents for other classes are dropped rather than kept for later.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && new ComponentName(app, cls).equals(next[0].getComponent()));
        return next[0];
    }

    private JSONObject serverState() throws Exception {
        return new JSONObject(admin("state"));
    }

    private String commands() throws Exception {
        // Returned as JSON text so tests can search it with contains for a command name or a key.
        return serverState().getJSONArray("commands").toString();
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all zeros, so this is a black JPEG; tests use it only where the
        // size or the exact bytes matter.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private BufferedImage uploaded(String name) throws Exception {
        // Waits until the stub server lists the name with a size above zero, then reads the file
        // from the directory the stub server writes uploads to, relative to the working directory.
        waitFor(() -> serverState().getJSONObject("files").optInt(name) > 0);
        return ImageIO.read(new File("target/server/uploads/" + name));
    }

    /** A 640x480 NV21 preview frame (the camera's default) showing the text as a QR code. */
    private static byte[] qrFrame(String text) throws Exception {
        // The matrix covers the whole 640x480 frame, so x and y below index it directly.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        // NV21 holds a full luma plane of 640*480 = 307200 bytes followed by interleaved chroma at
        // a quarter of that per channel, 153600 bytes, so 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 128 is neutral chroma, so the chroma plane adds no colour; only the luma bytes are
        // overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 480; y++) {
            // Dark modules become luma 0 and light ones 255, stored row by row at index y*640+x.
            for (int x = 0; x < 640; x++) frame[y * 640 + x] = code.get(x, y) ? 0 : (byte) 255;
        }
        return frame;
    }

    private static ShadowCamera camera(CaptureActivity activity) {
        // Reads CaptureActivity's private field named camera by reflection, so this ties the test
        // to that field name and works only after setup has opened the camera.
        return shadowOf((Camera) ReflectionHelpers.getField(activity, "camera"));
    }

    @Test
    public void dataTableAndFeedbackReachTheServer() throws Exception {
        // data_local goes only to the device database; the check on the commands record below
        // shows its value never reaches the server.
        page.send("{\"command\":\"data_local\",\"data\":{\"personal_note\":\"kept\"}}");
        // data_remote is stored locally and also sent to the server's vars list.
        page.send("{\"command\":\"data_remote\",\"data\":{\"personal_name\":\"Ann\"}}");
        page.send("{\"command\":\"feedback\",\"data\":{\"rate\":5}}");
        String table = "{\"command\":\"table\",\"data\":{\"row\":1}}";
        page.send(table);
        // The first reply on the socket is the table command echoed back unchanged, which also
        // shows that the three commands before it sent nothing back.
        assertEquals(table, answer());

        // Each command reaches the server on a connection of its own.
        waitFor(() -> commands().contains("feedback") && commands().contains("\"row\"") && commands().contains("data_remote"));
        assertFalse(commands().contains("kept"));
        // Each vars entry is a three-element array of name, a number and value.
        assertTrue(serverState().getJSONArray("vars").toString().matches(".*\\[\"personal_name\",\\d+,\"Ann\"].*"));
        EventSQLiteHelper db = new EventSQLiteHelper(app);
        assertEquals("kept", db.getEventVariable("personal_note").getVar_value());
        assertEquals("Ann", db.getEventVariable("personal_name").getVar_value());
    }

    @Test
    public void fileAnswersOnlyForTheFilesFolder() throws Exception {
        File file = new File(app.getFilesDir(), "a.txt");
        // Lies in the parent of the files folder, so it can only be named through ../.
        File outside = new File(app.getFilesDir().getParentFile(), "secret.txt");
        Files.write(file.toPath(), "abc".getBytes());
        Files.write(outside.toPath(), "x".getBytes());
        String ask = "{\"command\":\"file\",\"data\":{\"mode\":\"%s\",\"file\":\"%s\"}}";
        // The result is placed unquoted, so string results have to be passed already quoted, as
        // for delete below.
        String answer = "{\"command\":\"file\",\"data\":{\"mode\":\"%s\",\"result\":%s}}";

        page.send(String.format(ask, "exists", "a.txt"));
        assertEquals(String.format(answer, "exists", "true"), answer());
        page.send(String.format(ask, "size", "a.txt"));
        assertEquals(String.format(answer, "size", "3"), answer());
        page.send(String.format(ask, "exists", "../secret.txt"));
        // A path that leaves the files folder answers as though it were missing: exists false,
        // size 0.
        assertEquals(String.format(answer, "exists", "false"), answer());
        page.send(String.format(ask, "size", "../secret.txt"));
        assertEquals(String.format(answer, "size", "0"), answer());
        // A refused delete answers nothing: the next answer is the one for a.txt.
        page.send(String.format(ask, "delete", "../secret.txt"));
        page.send(String.format(ask, "delete", "a.txt"));
        // A delete answers with the file name as its result.
        assertEquals(String.format(answer, "delete", "\"a.txt\""), answer());
        assertTrue(outside.exists());
        assertFalse(file.exists());
    }

    @Test
    public void historyResetAndAnUnknownCommand() {
        page.send("{\"command\":\"history\",\"data\":{\"url\":\"a.html\"}}");
        page.send("{\"command\":\"history\",\"data\":{\"url\":\"b.html\"}}");
        // history pushes each url onto the app's history stack, so peek gives the latest one,
        // b.html.
        waitFor(() -> MoscowGarreZa.getInstance().history.size() == 2);
        assertEquals("b.html", MoscowGarreZa.getInstance().history.peek());

        page.send("{\"command\":\"launch\",\"data\":{\"url\":\"c.html\"}}");
        page.send("{\"command\":\"history_reset\"}");
        waitFor(() -> MoscowGarreZa.getInstance().history.isEmpty());
        // Neither launch nor history_reset sent a reply, and launch started no activity here.
        assertTrue(received.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void albumCopiesAStoredFileToTheGallery() throws Exception {
        File stored = new File(app.getFilesDir(), "pages/pic.jpg");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), jpeg(8, 8));
        // The gallery is a folder named after the app under external storage.
        File gallery = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));

        // The object form copies into an album subfolder; the string form on the next line copies
        // into the gallery root.
        page.send("{\"command\":\"album\",\"data\":{\"file\":\"pages/pic.jpg\",\"album\":\"Day 1\"}}");
        page.send("{\"command\":\"album\",\"data\":\"pages/pic.jpg\"}");
        // The test waits for the root copy from the second command, then compares the album copy
        // byte for byte with the stored file.
        waitFor(() -> new File(gallery, "pic.jpg").exists());
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(new File(gallery, "Day 1/pic.jpg").toPath()));

        // A video comes from the server; one whose download breaks off keeps no date, so it is fetched again.
        DataStorePrefs prefs = new DataStorePrefs(app);
        // Port 0 takes any free port; the socket listens only on loopback, with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestSupport.dropDownload(server);
            prefs.saveBooleanByKey("server_address_enabled", true);
            // Turns on the alternate-server flag with the dropping server's address, so the
            // download request goes there.
            prefs.saveStringByKey("ALTER_SERVER_IP", "127.0.0.1:" + server.getLocalPort());
            page.send("{\"command\":\"album\",\"data\":\"clip.mp4\"}");
            // The main looper stays still: Robolectric's media store refuses the gallery entry's _data.
            File fetched = new File(app.getFilesDir(), "ondemand/clip.mp4");
            // Polls for up to 30 s for the file the download writes to, without running the main
            // looper.
            for (long end = System.currentTimeMillis() + 30000; !fetched.exists() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertTrue(fetched.exists());
        }
        // Nothing is saved under the file's name, even though the server's header sent X-Date 5.
        assertNull(prefs.getStringByKey("clip.mp4"));
    }

    @Test
    public void qrCommandAnswersWithTheScannedText() throws Exception {
        // The id 7 comes back in the answer beside the scanned result.
        page.send("{\"command\":\"qr\",\"data\":{\"id\":7}}");
        Intent intent = started(CaptureActivity.class);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ShadowCamera camera = camera(capture);

        // An all-zero frame holds no code, so the activity stays open and waits for the next
        // frame.
        camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(capture.isFinishing());
        camera.invokePreviewCallback(qrFrame("HELLO"));
        assertEquals("{\"command\":\"qr\",\"data\":{\"id\":7,\"result\":\"HELLO\"}}", answer());
        assertTrue(capture.isFinishing());
        // Once it has read a code, the activity finishes and releases the camera.
        assertTrue(camera.isReleased());
    }

    @Test
    public void locationAnswersWithTheFirstFixThenTheLastKnown() {
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        // Enables the GPS provider that the simulated fix is reported on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String fix = "{\"command\":\"location\",\"data\":{\"latitude\":50.08,\"longitude\":14.42}}";

        page.send("{\"command\":\"location\"}");
        // With no fix known yet, the command registers for updates instead of answering at once.
        waitFor(() -> !locations.getLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50.08);
        location.setLongitude(14.42);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        assertEquals(fix, answer());
        // The answer carries only latitude and longitude, and the listener is removed after the
        // first fix.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // A second request is answered from the last known fix, without registering a listener
        // again.
        page.send("{\"command\":\"location\"}");
        assertEquals(fix, answer());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void photoIsScaledAndUploadedAndACancelledPickSendsNothing() throws Exception {
        // With size 100 the 400x200 capture comes out at 100x50: the width drops from 400 to 100
        // and the height from 200 to 50, so the 2:1 ratio is kept.
        page.send("{\"command\":\"photo\",\"data\":{\"size\":100,\"quality\":50}}");
        EasyImageAcivity photo = Robolectric.buildActivity(EasyImageAcivity.class, started(EasyImageAcivity.class)).setup().get();
        // The activity asks the camera app to write its capture to the content Uri given as
        // EXTRA_OUTPUT.
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // What the camera app writes into the gallery entry.
        shadowOf(app.getContentResolver()).registerInputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(jpeg(400, 200)));
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, new Intent());
        BufferedImage sent = uploaded(logged());
        assertEquals(100, sent.getWidth());
        assertEquals(50, sent.getHeight());
        waitFor(photo::isFinishing);

        page.send("{\"command\":\"photo\",\"data\":{\"mode\":\"gallery\"}}");
        EasyImageAcivity pick = Robolectric.buildActivity(EasyImageAcivity.class, started(EasyImageAcivity.class)).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A cancelled gallery pick finishes the activity and sends no answer to the page.
        shadowOf(pick).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pick.isFinishing());
        assertTrue(received.isEmpty());
    }

    @Test
    public void videoAndGalleryPictureAreUploaded() throws Exception {
        page.send("{\"command\":\"video\",\"data\":{}}");
        PictureAcivity video = Robolectric.buildActivity(PictureAcivity.class, started(PictureAcivity.class)).setup().get();
        Intent record = shadowOf(video).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // An EXTRA_VIDEO_QUALITY of 1 asks the camera app for high quality.
        assertEquals(1, record.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        // More than one 31 KB chunk.
        Uri recorded = Uri.parse("content://media/external/video/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(recorded, new ByteArrayInputStream(new byte[40000]));
        shadowOf(video).receiveResult(record, Activity.RESULT_OK, new Intent().setData(recorded));
        String name = logged();
        assertTrue(name.endsWith(".mp4"));
        // The server's size has to equal all 40000 bytes, so every chunk must have been sent and
        // joined.
        waitFor(() -> serverState().getJSONObject("files").optInt(name) == 40000);

        // Gallery mode of the video command picks an image instead of recording.
        page.send("{\"command\":\"video\",\"data\":{\"mode\":\"gallery\",\"quality\":80}}");
        PictureAcivity picture = Robolectric.buildActivity(PictureAcivity.class, started(PictureAcivity.class)).setup().get();
        Intent pick = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/2");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(400, 200)));
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked picture keeps its width of 400, since no size was given.
        assertEquals(400, uploaded(logged()).getWidth());
    }

    @Test
    public void socialSharesThroughVkAndFacebook() throws Exception {
        File pic = new File(app.getFilesDir(), "pages/share.jpg");
        pic.getParentFile().mkdirs();
        Files.write(pic.toPath(), jpeg(40, 20));
        String share = "{\"command\":\"social\",\"data\":{\"network\":\"%s\",\"file\":\"file://" + pic.getPath() + "\",\"text\":\"Hi\"}}";
        // Counted first, so the checks look only at the post that this share adds.
        int posts = VKApi.posts.size();

        page.send(String.format(share, "vkontakte"));
        VKHelper vk = Robolectric.buildActivity(VKHelper.class, started(VKHelper.class)).setup().get();
        waitFor(vk::isFinishing);
        assertEquals(posts + 1, VKApi.posts.size());
        assertEquals("Hi", VKApi.posts.get(posts).get("message"));

        page.send(String.format(share, "facebook"));
        FaceBookHelper facebook = Robolectric.buildActivity(FaceBookHelper.class, started(FaceBookHelper.class)).setup().get();
        // The Facebook share starts an ACTION_SEND intent aimed at a single package, carrying the
        // text and an image stream.
        Intent send = shadowOf(facebook).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("image/*", send.getType());
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_TEXT));
        File streamed = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The streamed Uri's path must hold the same bytes as the source picture.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(streamed.toPath()));
        assertTrue(facebook.isFinishing());
    }

    @Test
    public void qrScannedOnThePinScreenSignsIn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_qr).performClick();
        // Pressing the QR button starts the scanner for a result.
        Intent scan = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The pin screen is paused while the scanner runs, so the resume below brings it back the
        // way the system would.
        main.pause();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        camera(capture).invokePreviewCallback(qrFrame("PUSH2018"));
        assertTrue(capture.isFinishing());
        // The scan ends the scanner with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        main.resume();
        // After resume, GarreZaWebView is started, with the scanned text saved as event_guid and
        // qr_activity false.
        started(GarreZaWebView.class);
        assertEquals("PUSH2018", new DataStorePrefs(app).getStringByKey("event_guid"));
        assertFalse(new DataStorePrefs(app).getBooleanByKey("qr_activity"));
    }
}
