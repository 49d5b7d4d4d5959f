/*
 * Tests GarreZaWebView, the main screen, opened with the intent that a PUSH2018 sign-in against
 * the server replacement produces. Before each test the server is reset, the sign-in runs, and a
 * SocketService is created and its binder registered so that the activity's bindService reaches
 * it. The activity's WebViewClient is then taken from the shadow. shown() reads what the page last
 * loaded, request() passes a URL through shouldInterceptRequest and reads the body, and follow()
 * expects the client to handle a link and returns the activity it started. The tests cover page
 * history, the vars/json/ondemand/remote endpoints, link viewers, the WebSocket bridge and
 * reloads.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.garreza.bayerconferenceprague2018.TestSupport;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.net.CommandHandler;
import ru.garreza.bayerconferenceprague2018.net.SocketService;
import ru.garreza.bayerconferenceprague2018.net.WebSocketFactory;
import ru.garreza.bayerconferenceprague2018.utility.BackgroundUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, opened as MainActivity opens it after signing in to PUSH2018. */
@RunWith(RobolectricTestRunner.class)
public class GarreZaWebViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SocketService> socketService;
    private GarreZaWebView page;
    private WebViewClient client;

    @Before
    public void signInAndOpen() {
        // Resets the server replacement so that devices, forms and commands from earlier tests do
        // not carry into this one.
        TestSupport.admin("reset");
        Intent open = PinSignInTest.signIn("PUSH2018");
        // Robolectric creates no bound service: bindService gets SocketService's own binder.
        Intent bind = new Intent(app, SocketService.class);
        socketService = Robolectric.buildService(SocketService.class, bind).create();
        // Maps the service's intent to its own binder, so the activity's bindService connects to
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), socketService.get().onBind(bind));
        page = Robolectric.buildActivity(GarreZaWebView.class, open).setup().get();
        // Taken once; every request and link in the tests goes through this client, as it would
        // from the page.
        client = shadowOf(page.webView).getWebViewClient();
    }

    @After
    public void stopSocketService() {
        socketService.destroy();
    }

    private String shown() {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    private String request(String url) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(page.webView, url);
        // Reads the whole intercepted body as UTF-8, so assertions compare the exact text the page
        // would get.
        return IOUtils.toString(response.getData(), "UTF-8");
    }

    private Intent follow(String link) {
        // The client must claim the link itself; a false return would mean the WebView loads it.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, link));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsTheEventPagesAndWalksBackThroughTheHistory() {
        // The sign-in unpacks the event pages under the app's files directory, and the screen
        // opens their index.html.
        String index = "file://" + new File(app.getFilesDir(), "pages/index.html").getPath();
        assertEquals(index, shown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        // Opening the screen starts BackgroundUpdate; the started services are matched by class
        // name.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> BackgroundUpdate.class.getName().equals(i.getComponent().getClassName())));

        // A history command pushes #agenda, so the next back key loads the index with that
        // fragment.
        CommandHandler.getInstance().parseWebSocketMessage("{\"command\":\"history\",\"data\":{\"url\":\"#agenda\"}}");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Back is answered by loading the history entry, and onKeyUp returns false for it.
        assertFalse(page.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(index + "#agenda", shown());
        // The history is empty now: nothing loads and the screen stays.
        page.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(index + "#agenda", shown());
        assertFalse(page.isFinishing());
    }

    @Test
    public void answersThePageRequestsFromTheStoredDataAndTheServer() throws Exception {
        // personal_* matches every stored key with that prefix, while device_platform matches only
        // itself; the result is wrapped as a script assignment to vars.
        assertEquals("vars = { \"personal_name\" : \"Anna Novak\",\"device_platform\" : \"android\"}",
                request("file:///pages/vars?keys=personal_*,device_platform"));
        // raw leaves out the assignment, and keys that match nothing give an empty object.
        assertEquals("{}", request("file:///pages/vars?keys=nothing_here&raw"));
        // Serves a stored JSON file under the given key, wrapped as json = for the page's script.
        assertTrue(request("file:///pages/json?settings=files/content.json").startsWith("json = {\"settings\":{\"phone_portrait\": true,"));
        // raw is a flag, with or without a value, and names no file
        String raw = request("file:///pages/json?settings=files/content.json&raw");
        assertTrue(raw, raw.startsWith("{\"settings\":{\"phone_portrait\": true,"));
        assertEquals(raw, request("file:///pages/json?settings=files/content.json&raw=1"));
        // ondemand files are fetched from the server replacement and returned unchanged, so the
        // body equals the stub file.
        assertEquals(FileUtils.readFileToString(new File("stubs/events/content/ondemand/info.txt"), "UTF-8"),
                request("file:///pages/ondemand/info.txt"));

        String[] kinds = {"email", "sms", "push"};
        // Each kind goes to the server as a form, and the server's reply is returned to the page
        // as it came.
        for (String kind : kinds) {
            assertEquals("sent " + kind + " to=a", request("file:///pages/" + kind + "?to=a"));
        }
        JSONArray forms = new JSONObject(TestSupport.admin("state")).getJSONArray("forms");
        String auth = Uri.decode(new DataStorePrefs(app).getStringByKey("encrypt_key")); // the form decodes it once
        // The forms are recorded in arrival order, so form i belongs to kinds[i].
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("/remote/" + kinds[i], forms.getJSONObject(i).getString("path"));
            assertEquals(auth, forms.getJSONObject(i).getJSONObject("form").getString("auth"));
        }

        // An on-demand file whose download breaks off keeps its old date, so it is fetched again.
        DataStorePrefs prefs = new DataStorePrefs(app);
        // Each on-demand file's last download date is kept under the file's own name.
        String date = prefs.getStringByKey("info.txt");
        // Port 0 takes any free port, and the socket listens on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestSupport.dropDownload(server);
            prefs.saveBooleanByKey("server_address_enabled", true);
            // With the alternate address enabled, the download goes to the local socket, which
            // breaks it off.
            prefs.saveStringByKey("ALTER_SERVER_IP", "127.0.0.1:" + server.getLocalPort());
            request("file:///pages/ondemand/info.txt");
        }
        // An unchanged date means the next request downloads the file again.
        assertEquals(date, prefs.getStringByKey("info.txt"));
    }

    @Test
    public void linksOpenTheirViewers() throws Exception {
        // Viewers get a copy in the external documents directory, not the file under the app's own
        // directory.
        File documents = new File(Environment.getExternalStorageDirectory(), "documents");
        String[][] files = {{"guide.pdf", "application/pdf"}, {"a.doc", "application/msword"},
                {"a.ppt", "application/vnd.ms-powerpoint"}, {"a.xls", "application/vnd.ms-excel"}};
        for (String[] file : files) {
            File stored = new File(app.getFilesDir(), "files/" + file[0]);
            FileUtils.writeStringToFile(stored, file[0], "UTF-8");
            Intent viewer = follow("file://" + stored.getPath());
            // PDFs go through PDFViewer first; it finishes at once and starts the same view intent
            // that the other types get.
            if (file[0].endsWith(".pdf")) {
                assertEquals(PDFViewer.class.getName(), viewer.getComponent().getClassName());
                PDFViewer pdf = Robolectric.buildActivity(PDFViewer.class, viewer).setup().get();
                assertTrue(pdf.isFinishing());
                viewer = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(file[1], viewer.getType());
            // The view intent points at the copy in documents, and the copy must hold the
            // original's text.
            assertEquals(Uri.fromFile(new File(documents, file[0])), viewer.getData());
            assertEquals(file[0], FileUtils.readFileToString(new File(documents, file[0]), "UTF-8"));
        }

        assertEquals(Intent.ACTION_VIEW, follow("http://example.org/").getAction());
        assertEquals(Intent.ACTION_SENDTO, follow("mailto:a@example.org").getAction());
        follow("file:///pages/program.html");
        assertEquals("file:///pages/program.html", shown());

        // With no app for a spreadsheet the link is passed over.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "file://" + new File(app.getFilesDir(), "files/a.xls").getPath()));
    }

    @Test
    public void guidCommandSentThroughTheWebSocketComesBackToThePage() throws Exception {
        // The service's local WebSocket server on 8091 starts asynchronously, so the test waits
        // until a plain TCP connection succeeds.
        TestSupport.waitFor(() -> {
            try (Socket probe = new Socket("127.0.0.1", 8091)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The same bridge object the page's script uses; calling it directly stands for the script
        // opening a socket.
        WebSocketFactory factory = (WebSocketFactory) shadowOf(page.webView).getJavascriptInterface("WebSocketFactory");
        WebSocketFactory.PageSocket socket = factory.getInstance("ws://127.0.0.1:8091");
        // Socket events reach the page as javascript: URLs that call WebSocket.triggerEvent with
        // this socket's id; the prefix matches any event type for it.
        String event = "javascript:WebSocket.triggerEvent({\"_target\":\"" + socket.getId() + "\",\"type\":";
        TestSupport.waitFor(() -> shown().startsWith(event + "\"open\""));

        // The guid command comes back with a guid field added next to the data's own fields.
        socket.send("{\"command\":\"guid\",\"data\":{\"a\":1}}");
        TestSupport.waitFor(() -> shown().startsWith(event + "\"message\""));
        // The message travels inside a JS string, so its quotes appear escaped with backslashes.
        assertTrue(shown(), shown().contains("{\\\"command\\\":\\\"guid\\\",\\\"data\\\":{\\\"a\\\":1,\\\"guid\\\":\\\""));
        socket.close();
    }

    @Test
    public void backgroundUpdateAndServerUpdateReloadThePage() {
        // The broadcast alone makes the page reload once.
        app.sendBroadcast(new Intent(BackgroundUpdate.ACTION_UPDATE));
        TestSupport.waitFor(() -> shadowOf(page.webView).getReloadInvocations() == 1);

        TestSupport.admin("reset");
        // Starting the service connects it to the server; the update is sent only once the server
        // reports the device online.
        socketService.startCommand(0, 1);
        TestSupport.waitFor(() -> TestSupport.admin("state").contains("\"online\""));
        // An update command pushed from the server reloads the page a second time.
        TestSupport.admin("send?command=update");
        TestSupport.waitFor(() -> shadowOf(page.webView).getReloadInvocations() == 2);
    }
}
