/*
 * Exercises the offline push path from file to notification. A push list is written into the app's
 * files folder, and AlarmPushHelper.setOfflinePush runs once before and once after one entry is
 * edited. The test then reads the alarms back from Robolectric's shadow AlarmManager. It fires
 * only the edited entry's alarm and drains the main looper. Exactly one notification must then be
 * posted, with the edited title and text and a content intent that opens GarreZaWebView.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;

import ru.garreza.bayerconferenceprague2018.ui.GarreZaWebView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventAlarmRecieverTest {

    @Test
    public void firedAlarmPostsItsLatestPushOpeningTheWebView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extra entry is spliced in by replacing the fixture's closing "}}}", so the fixture
        // must end with exactly that text; otherwise String.replace leaves the content unchanged
        // and no third entry is written.
        File push = new File(app.getFilesDir(), "files/push.json");
        // A third push whose date has passed gets no alarm.
        FileUtils.writeStringToFile(push, FileUtils.readFileToString(new File("stubs/events/content/files/push.json"), "UTF-8")
                .replace("}}}", "}, \"3\": {\"alert\": \"Welcome\", \"type\": \"regular\", \"message\": \"Hello.\", \"date\": \"1483228800\"}}}"), "UTF-8");
        new AlarmPushHelper(app).setOfflinePush();
        // A content update changes the second entry; running again replaces its alarm and its text.
        FileUtils.writeStringToFile(push, FileUtils.readFileToString(push, "UTF-8").replace("\"Dinner\"", "\"Late dinner\"")
                .replace("on the terrace", "in the hall").replace("2145920400", "2145924000"), "UTF-8");
        new AlarmPushHelper(app).setOfflinePush();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Two, not three or four: the second run must replace the edited entry's alarm rather than
        // add another one beside it.
        assertEquals(2, alarms.size());

        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Trigger times are in milliseconds, here the edited date 2145924000 times 1000, so
            // only the edited entry's alarm is fired.
            if (alarm.triggerAtTime == 2145924000000L) {
                alarm.operation.send();
            }
        }
        // Drains the main looper so that anything the fired alarm queued there runs before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Late dinner", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dinner is served in the hall.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(GarreZaWebView.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
