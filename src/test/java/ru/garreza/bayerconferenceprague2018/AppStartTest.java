/*
 * Checks that the application singleton is the application Robolectric created, with the expected
 * server address, port and schema. It then checks that MainActivity starts on the PIN form with
 * the field, the login button and the QR button visible.
 */
package ru.garreza.bayerconferenceprague2018;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsThePinFormWithTheServerSettings() {
        MoscowGarreZa app = MoscowGarreZa.getInstance();
        // assertSame requires the singleton to be the very instance Robolectric created, not just
        // an equal one.
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertEquals("localhost", app.getCOMMON_SERVER_IP());
        assertEquals(8090, app.getCOMMON_SERVERPORT());
        assertEquals("https", app.schema);

        // setupActivity runs the full start, so visibility is checked as it is after resume.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editPin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_qr).getVisibility());
    }
}
