package ru.garreza.bayerconferenceprague2018.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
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
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;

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
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pushEventDownloadsTheContentAndOpensIt() throws Exception {
        assertOpens(GarreZaWebView.class, signIn("PUSH2018"));

        assertTrue(new File(app.getFilesDir(), "pages/index.html").exists());
        DataStorePrefs prefs = new DataStorePrefs(app);
        assertEquals(1, prefs.getIntByKey("content_available"));
        assertEquals(5, prefs.getIntByKey("event_update_interval"));
        assertTrue(prefs.getBooleanByKey("tablet_land"));
        assertFalse(prefs.getBooleanByKey("phone_land"));
        assertTrue(prefs.getIntByKey("update_date") > 0);
        assertEquals("Anna Novak", new EventSQLiteHelper(app).getEventVariable("personal_name").getVar_value());
        String commands = new JSONObject(TestSupport.admin("state")).getJSONArray("commands").toString();
        assertTrue(commands, commands.contains("\"register\"") && commands.contains("\"push\""));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void htmlEventSignsInThroughItsAuthPage() throws Exception {
        Intent authPage = signIn("HTML2018");
        assertOpens(HtmlAuthWebview.class, authPage);
        HtmlAuthWebview page = Robolectric.buildActivity(HtmlAuthWebview.class, authPage).setup().get();
        String html = FileUtils.readFileToString(new File(app.getFilesDir(), "authHtml/pages/index.html"), "UTF-8");
        assertTrue(html, html.contains("Device " + new DataStorePrefs(app).getStringByKey("device_guid")));

        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://ok/");
        Intent htmlAuth = shadowOf(page).getNextStartedActivity();
        assertOpens(HtmlAuth.class, htmlAuth);
        assertOpens(GarreZaWebView.class, next(Robolectric.buildActivity(HtmlAuth.class, htmlAuth).setup().get()));
        assertEquals(1, new DataStorePrefs(app).getIntByKey("content_available"));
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
        assertTrue(new File(app.getFilesDir(), "files/push.json").exists());
    }
}
