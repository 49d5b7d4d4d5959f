/*
 * Runs once for each fired alarm. It copies the two text extras of the alarm intent into a
 * NotificationContent and hands that to the shared notification code.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.garreza.bayerconferenceprague2018.datastore.model.NotificationContent;
import ru.garreza.bayerconferenceprague2018.net.GSMBroadcastReceiver;

/**
 * Receives the alarms AlarmPushHelper schedules from files/push.json and posts their alert and
 * message as a notification that opens GarreZaWebView.
 */
public class EventAlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MoscowGarreZa", "EventAlarmReciever onReceive");
        // A new object is built for each alarm, so alarms share no state.
        NotificationContent notificationContent = new NotificationContent();
        // A missing extra gives a null text, which is passed on as it is.
        notificationContent.setShort_text(intent.getStringExtra("shortText"));
        notificationContent.setMessage(intent.getStringExtra("longText"));
        // showNotification takes the notification id from the sent time, so each alarm gets the
        // time it fired.
        notificationContent.setSent_time(String.valueOf(System.currentTimeMillis()));
        GSMBroadcastReceiver.showNotification(notificationContent, context);
    }
}
