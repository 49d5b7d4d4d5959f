/*
 * Starts MainActivity with the preferences an earlier PUSH2018 sign-in leaves behind and checks
 * its three startup paths. With quick_start set it opens the main screen at once. Otherwise it
 * refreshes the content first. If the event's auth type no longer matches the stored one, it
 * clears the content and goes back to the PIN form.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.TestSupport;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.garreza.bayerconferenceprague2018.ui.PinSignInTest.assertOpens;
import static ru.garreza.bayerconferenceprague2018.ui.PinSignInTest.next;

/** A start with content already downloaded (content_available 1) by an earlier sign-in. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DataStorePrefs prefs = new DataStorePrefs(app);

    @Before
    public void signedInEarlier() {
        // Each test starts from a reset server and the same saved sign-in.
        TestSupport.admin("reset");
        prefs.saveIntByKey("content_available", 1);
        prefs.saveStringByKey("device_guid", "dev1");
        prefs.saveStringByKey("auth_type", "push");
        prefs.saveStringByKey("event_guid", "PUSH2018");
    }

    @Test
    public void quickStartOpensTheWebViewAtOnce() {
        prefs.saveBooleanByKey("quick_start", true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // No waiting: with quick_start the intent is already started when setup returns, and the
        // activity finishes itself.
        assertOpens(GarreZaWebView.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateRefreshesTheContentFirst() {
        // Without quick_start the intent comes only after the content refresh, so next() has to
        // wait for it.
        assertOpens(GarreZaWebView.class, next(Robolectric.setupActivity(MainActivity.class)));
        assertTrue(new File(app.getFilesDir(), "pages/index.html").exists());
        assertTrue(prefs.getIntByKey("update_date") > 0);
        // The refresh also connects the device to the server, which then reports it online.
        assertTrue(TestSupport.admin("state").contains("\"online\""));
    }

    @Test
    public void changedAuthTypeGoesBackToThePinForm() {
        // PULL2018's auth type is not push, so it no longer matches the stored auth_type.
        prefs.saveStringByKey("event_guid", "PULL2018");
        Intent again = next(Robolectric.setupActivity(MainActivity.class));
        assertOpens(MainActivity.class, again);
        // The mismatch clears content_available to 0 and restarts MainActivity.
        assertEquals(0, prefs.getIntByKey("content_available"));
        // The restarted MainActivity shows the PIN field again.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, again).setup().get().findViewById(R.id.editPin));
    }
}
