/*
 * Robolectric test that delivers push broadcasts to the app's receiver and checks what each push
 * type leaves behind. push() sends an ordered RECEIVE broadcast and runs the main looper until it
 * is idle, so the receiver has finished before any assertion reads the notification manager or the
 * preferences. Three pushes of different types go out, and only the Regular and Table ones must
 * post a notification. The badge count and the stored action must reflect those two.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GSMBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a RECEIVE intent whose alert, message and action never change, so only the type and
     * the sent time tell the pushes apart.
     */
    private void push(String type, String sentTime) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", type).putExtra("aps", "{\"alert\":\"Hall A\"}").putExtra("message", "Session starts")
                .putExtra("google.sent_time", sentTime).putExtra("action", "open_agenda");
        app.sendOrderedBroadcast(intent, null);
        // Ordered broadcasts are queued on the main looper; without idling it, the receiver would
        // not have run when the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void regularAndTablePushesPostAndRaiseTheBadge() {
        push("Regular", "1530000001");
        push("Table", "1530000002");
        push("Survey", "1530000003");

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Three pushes but two notifications: the Survey push posts nothing.
        assertEquals(2, notifications.size());
        // Notifications are looked up by their id, and the id is the push's google.sent_time, so
        // 1530000001 finds the Regular push.
        Notification regular = notifications.getNotification(1530000001);
        assertEquals("Hall A", text(regular, Notification.EXTRA_TITLE));
        assertEquals("Session starts", text(regular, Notification.EXTRA_TEXT));
        Notification table = notifications.getNotification(1530000002);
        // Table pushes differ from Regular ones: the title is the app name and the text is the aps
        // alert, not the message.
        assertEquals(app.getString(R.string.app_name), text(table, Notification.EXTRA_TITLE));
        assertEquals("Hall A", text(table, Notification.EXTRA_TEXT));
        DataStorePrefs prefs = new DataStorePrefs(app);
        // The badge counts only the two pushes that posted, so it is 2 rather than 3.
        assertEquals(2, prefs.getIntByKey("badger_count"));
        assertEquals("open_agenda", prefs.getStringByKey("gsmaction"));
    }
}
