/*
 * Drives MainActivity's PIN form against the server replacement, with one event PIN for each auth
 * type: PUSH2018 push, HTML2018 html, PULL2018 another type, and a SPLIT2018 event the test writes
 * into the stubs. signIn, next and assertOpens are shared with the other screen tests. signIn
 * types a PIN and clicks, and next waits for the asynchronous sign-in to start an activity and
 * takes its intent. Every test starts from a reset server, so devices and commands do not carry
 * over between tests.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.TestSupport;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.net.CommandHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's PIN form against the server replacement, one auth type a test. */
@RunWith(RobolectricTestRunner.class)
public class PinSignInTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        TestSupport.admin("reset");
    }

    /** Types the PIN, clicks sign-in and returns the screen MainActivity opened. */
    static Intent signIn(String pin) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.editPin)).setText(pin);
        activity.findViewById(R.id.btn_login).performClick();
        return next(activity);
    }

    static Intent next(Activity activity) {
        // Peeking leaves the intent in place while polling; only the get afterwards removes it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        // Compares class names, so the intent must name an explicit component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pushEventDownloadsTheContentAndOpensIt() throws Exception {
        assertOpens(GarreZaWebView.class, signIn("PUSH2018"));

        assertTrue(new File(app.getFilesDir(), "pages/index.html").exists());
        DataStorePrefs prefs = new DataStorePrefs(app);
        // The push sign-in stores the event's settings: content is marked available, the update
        // interval is 5, and landscape is allowed on tablets but not on phones.
        assertEquals(1, prefs.getIntByKey("content_available"));
        assertEquals(5, prefs.getIntByKey("event_update_interval"));
        assertTrue(prefs.getBooleanByKey("tablet_land"));
        assertFalse(prefs.getBooleanByKey("phone_land"));
        assertTrue(prefs.getIntByKey("update_date") > 0);
        // The event's vars go into the SQLite store, where the page's vars endpoint later reads
        // them.
        assertEquals("Anna Novak", new EventSQLiteHelper(app).getEventVariable("personal_name").getVar_value());
        String commands = new JSONObject(TestSupport.admin("state")).getJSONArray("commands").toString();
        // The server must have received both a register and a push command from the device.
        assertTrue(commands, commands.contains("\"register\"") && commands.contains("\"push\""));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The sign-in leaves exactly two alarms scheduled.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void htmlEventSignsInThroughItsAuthPage() throws Exception {
        Intent authPage = signIn("HTML2018");
        // html events go through an auth page before the main screen.
        assertOpens(HtmlAuthWebview.class, authPage);
        // The page keeps its lines, such as a script's line comment, when the device guid goes in.
        File index = new File(app.getFilesDir(), "authHtml/pages/index.html");
        // The added script has a line comment followed by code on the next line; if the guid
        // substitution lost the newline, the comment would run over that code.
        String source = "<script>// the page's script\nvar ready = true;</script>\n" + FileUtils.readFileToString(index, "UTF-8");
        FileUtils.writeStringToFile(index, source, "UTF-8");
        ActivityController<HtmlAuthWebview> controller = Robolectric.buildActivity(HtmlAuthWebview.class, authPage).setup();
        HtmlAuthWebview page = controller.get();
        String guid = new DataStorePrefs(app).getStringByKey("device_guid");
        String html = FileUtils.readFileToString(index, "UTF-8");
        assertTrue(html, html.contains("Device " + guid));
        // The whole file must equal the source with only {device_guid} replaced, so nothing else
        // may change.
        assertEquals(source.replace("{device_guid}", guid), html);

        // Other web links open in the browser, not in the page.
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://example.org/"));
        assertEquals(Uri.parse("http://example.org/"), shadowOf(page).getNextStartedActivity().getData());
        // After a rotation the back key still loads the page's history.
        CommandHandler.getInstance().parseWebSocketMessage("{\"command\":\"history\",\"data\":{\"url\":\"#step2\"}}");
        // recreate stands for a rotation; the history pushed before it must survive into the new
        // activity.
        page = controller.recreate().get();
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("file:///" + index.getPath() + "#step2", shadowOf(page.webView).getLastLoadedUrl());

        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://ok/");
        Intent htmlAuth = shadowOf(page).getNextStartedActivity();
        assertOpens(HtmlAuth.class, htmlAuth);
        assertOpens(GarreZaWebView.class, next(Robolectric.buildActivity(HtmlAuth.class, htmlAuth).setup().get()));
        assertEquals(1, new DataStorePrefs(app).getIntByKey("content_available"));
    }

    /** Accepts the app's socket, reads its "register", then sends the parts given and closes. */
    private static void answerRegister(ServerSocket server, String... parts) {
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                for (String part : parts) {
                    out.write(part.getBytes("UTF-8"));
                    out.flush();
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Test
    public void htmlEventReadsAnUpdateSplitAcrossReadsAndStopsAtAClosedConnection() throws Exception {
        // An html event whose socket server is this test, on 127.0.0.2.
        File event = new File("stubs/events/SPLIT2018");
        FileUtils.writeStringToFile(new File(event, "settings.json"), "{\"auth\": \"html\", \"valid_till\": 2145916800, "
                + "\"server_address\": \"127.0.0.2\", \"server_address_enabled\": true}", "UTF-8");
        FileUtils.writeStringToFile(new File(event, "vars.json"), "[]", "UTF-8");
        // A backlog of 1 is enough, because each answerRegister call accepts exactly one
        // connection.
        try (ServerSocket server = new ServerSocket(8090, 1, InetAddress.getByName("127.0.0.2"))) {
            // A server that closes without an update: the sign-in goes on to the participant PIN.
            answerRegister(server);
            assertOpens(AuthActivity.class, signIn("SPLIT2018"));

            // The update arrives in two reads: it is understood, and the download from 127.0.0.2 fails.
            answerRegister(server, "{\"command\":\"upd", "ate\"}");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            ((EditText) activity.findViewById(R.id.editPin)).setText("SPLIT2018");
            activity.findViewById(R.id.btn_login).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        } finally {
            // Removes the stub event even when an assertion fails, so other tests never see
            // SPLIT2018.
            FileUtils.deleteDirectory(event);
        }
    }

    @Test
    public void otherAuthTypeAsksForTheParticipantPin() {
        Intent form = signIn("PULL2018");
        assertOpens(AuthActivity.class, form);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, form).setup().get();
        ((EditText) auth.findViewById(R.id.editPin)).setText("P-123");
        auth.findViewById(R.id.btn_login).performClick();

        assertOpens(GarreZaWebView.class, next(auth));
        assertEquals("P123", new DataStorePrefs(app).getStringByKey("device_guid"));
        // After the participant sign-in, push.json is downloaded into the app's files.
        assertTrue(new File(app.getFilesDir(), "files/push.json").exists());
    }
}
