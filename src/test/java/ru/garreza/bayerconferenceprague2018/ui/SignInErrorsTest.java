/*
 * Checks the messages the PIN form shows when a sign-in fails, and the refusals of the steps
 * beneath it. CheckPinStrategy, StartupHandler, Authorise and ContentDownloader are also called
 * directly. submit() launches MainActivity, enters a PIN and clicks sign-in. assertToast() waits
 * for a toast, checks its text and checks that no screen was opened.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.TestSupport;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.ui.startup.CheckPinStrategy;
import ru.garreza.bayerconferenceprague2018.ui.startup.StartupHandler;
import ru.garreza.bayerconferenceprague2018.utility.Authorise;
import ru.garreza.bayerconferenceprague2018.utility.ContentDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The PIN form's messages, and the refusals the sign-in steps rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private MainActivity submit(String pin) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.editPin)).setText(pin);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    private void assertToast(String text, MainActivity activity) {
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // A failed sign-in must never start another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongAndEmptyPinMarkTheField() {
        // An empty PIN is marked on the field at once, without a dialog and without waiting for
        // the server.
        MainActivity activity = submit("");
        EditText pin = activity.findViewById(R.id.editPin);
        assertEquals("Incorrect PIN", pin.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // Clears the error first, so the wait below only ends on the error from the server's
        // answer.
        pin.setError(null);
        pin.setText("NOPE2018");
        activity.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> pin.getError() != null);
        assertEquals("Incorrect PIN", pin.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void expiredEventShowsTheDateError() {
        // OLD2017 is an event whose end has passed, so the sign-in stops with the date error.
        assertToast("This event has ended", submit("OLD2017"));

        // HtmlAuth says so too, and offers to try again.
        new DataStorePrefs(app).saveStringByKey("event_guid", "OLD2017");
        // Gives HtmlAuth the event and the device_guid variable that its own startup check reads.
        new EventSQLiteHelper(app).insertEventVariable(new EventVariable("device_guid", "dev1", "device_"));
        // Resets the toasts, so the wait sees HtmlAuth's toast rather than the one from the form.
        ShadowToast.reset();
        HtmlAuth auth = Robolectric.setupActivity(HtmlAuth.class);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This event has ended", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.btn_again).getVisibility());
    }

    @Test
    public void noNetworkShowsTheInternetError() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a disconnected Wi-Fi, so the connectivity check fails before
        // anything is sent.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertToast("No Internet connection", submit("PUSH2018"));

        // Without a network the PIN check returns NETWORK_ERROR, the startup handler stays IDLE
        // and no auth type is stored.
        assertEquals(MainActivity.ResponseCheck.NETWORK_ERROR, new CheckPinStrategy(app, "PUSH2018").execute());
        assertEquals(StartupHandler.State.IDLE, StartupHandler.getInstance().start(app));
        assertNull(new DataStorePrefs(app).getStringByKey("auth_type"));
    }

    @Test
    public void refusedKeyStopsAuthoriseAndDownload() {
        DataStorePrefs prefs = new DataStorePrefs(app);
        prefs.saveStringByKey("event_guid", "PUSH2018");
        // With a network and a known PIN, the check succeeds and stores the event's auth type.
        assertEquals(MainActivity.ResponseCheck.OK, new CheckPinStrategy(app, "PUSH2018").execute());
        assertEquals("push", prefs.getStringByKey("auth_type"));
        // After the reset the server refuses the device, so authorise returns false and stores no
        // encrypt_key.
        TestSupport.admin("reset");
        assertFalse(new Authorise(app).authorise());
        assertNull(prefs.getStringByKey("encrypt_key"));

        // Sets encrypt_key to an empty string before downloading.
        prefs.saveStringByKey("encrypt_key", "");
        ContentDownloader downloader = new ContentDownloader(app, false);
        downloader.getListOfFiles();
        // The download returns false and leaves update_date at 0, so the content is never marked
        // as updated.
        assertFalse(downloader.download(null, null));
        assertEquals(0, downloader.getUpdate_date());
    }
}
