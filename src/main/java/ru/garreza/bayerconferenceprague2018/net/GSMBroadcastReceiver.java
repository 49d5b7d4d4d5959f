/*
 * Receives push messages as broadcasts and copies their extras into a NotificationContent; each
 * extra is read as a string, and a null becomes empty text. The aps extra is parsed as JSON for
 * its alert text, and the action extra is also persisted under gsmaction. Type Regular and type
 * Table each post a system notification and raise the launcher badge count kept in DataStorePrefs.
 * Table shows the alert as the body under the app name, and any other type only logs.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.model.NotificationContent;
import ru.garreza.bayerconferenceprague2018.ui.GarreZaWebView;

public class GSMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MoscowGarreZa", "GSMBroadcastReceiver onReceive");
        DataStorePrefs ds = new DataStorePrefs(context);
        // Reports RESULT_OK back to the broadcast before the extras are processed.
        setResult(Activity.RESULT_OK, null, null);
        String action = intent.getAction();
        Log.d("MoscowGarreZa", "onReceive: " + action);
        NotificationContent notificationContent = new NotificationContent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String value;
            Set<String> keySet = bundle.keySet();
            Iterator<String> iter = keySet.iterator();
            Log.d("MoscowGarreZa", "Dumping Intent start");
            // Both start empty, so a message without a type extra matches neither branch below and
            // posts nothing. alertGlobal stays empty if aps is absent or cannot be parsed.
            String type = "";
            String alertGlobal = "";

            while (iter.hasNext()) {
                String key = iter.next();
                Log.d("MoscowGarreZa", "[" + key + "=" + bundle.get(key) + "]");
                try {
                    // A key whose value is null makes toString throw, and the catch turns that
                    // into empty text so the switch still runs.
                    value = bundle.get(key).toString();
                } catch (NullPointerException e) {
                    value = "";
                    Log.d("MoscowGarreZa", "NullPointerException in bundle.get(key).toString(); message = " + e.getMessage());
                }

                if (value == null) {
                    value = "";
                }

                switch (key) {
                    // Expects a JSON object with an alert field; for example {"alert":"Hello"}
                    // gives short text Hello. Without that field, getString throws and the short
                    // text stays unset.
                    case "aps":
                        try {
                            JSONObject json_parse_object = new JSONObject(value);
                            String alert = json_parse_object.getString("alert");
                            notificationContent.setShort_text(alert);
                            alertGlobal = alert;
                        } catch (JSONException e1) {
                            Log.e("MoscowGarreZa", "JSONException message = " + e1.getMessage());
                        }
                        break;
                    // Kept as text here, and showNotification later parses it into the
                    // notification id.
                    case "google.sent_time":
                        notificationContent.setSent_time(value);
                        break;
                    case "type":
                        notificationContent.setType(value);
                        type = value;
                        break;
                    case "action":
                        notificationContent.setAction(value);

                        // Written to preferences right away, even when the message type leads to
                        // no notification.
                        DataStorePrefs dataStorePrefs = new DataStorePrefs(context);

                        dataStorePrefs.saveStringByKey("gsmaction",value);

                        break;

                    case "message":
                        notificationContent.setMessage(value);
                        break;
                }

            }
            Log.d("MoscowGarreZa", "Dumping Intent end");

            Log.d("MoscowGarreZa", "NotificationContent: " + notificationContent.toString());

            if (type.equalsIgnoreCase("Regular")) {
                showNotification(notificationContent, context);
                // The count persists in preferences, so each shown message raises it by one, for
                // example 3 becomes 4, and that number is applied to the launcher icon.
                int badger_count = ds.getIntByKey("badger_count");
                badger_count++;
                ds.saveIntByKey("badger_count",badger_count);
                Log.d("MoscowGarreZa","Badger count = "+badger_count);
                ShortcutBadger.applyCount(context, badger_count);
            }
            if (type.equalsIgnoreCase("Table")) {
                // Runs after the loop, so the alert text replaces any message extra, whatever
                // order the keys arrived in.
                notificationContent.setMessage(alertGlobal);
                notificationContent.setShort_text(context.getResources().getString(R.string.app_name));
                showNotification(notificationContent, context);
                int badger_count = ds.getIntByKey("badger_count");
                badger_count++;
                ds.saveIntByKey("badger_count",badger_count);
                Log.d("MoscowGarreZa","Badger count = "+badger_count);
                ShortcutBadger.applyCount(context, badger_count);
            }
        }
    }

    /**
     * Builds a notification titled with the short text, with a body shown in full through
     * BigTextStyle. Tapping it opens GarreZaWebView with its declared parent activities behind it
     * on the back stack.
     */
    public static void showNotification(NotificationContent nc, Context context) {
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(nc.getShort_text())
                    .setContentText(nc.getMessage())
                    .setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(nc.getMessage()));


            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your app to the Home screen.
            Intent resultIntent = new Intent(context, GarreZaWebView.class);
            // Creates the back stack for the Intent (but not the Intent itself)
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // Adds the back stack for the Intent, but not the Intent itself
            stackBuilder.addParentStack(GarreZaWebView.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
            // PendingIntent rather than getting its own per message.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setFullScreenIntent(resultPendingIntent, true);
            mBuilder.setContentIntent(resultPendingIntent);

            // The sent time is parsed as a long and cut to its low 32 bits; for example,
            // 1500000000000 becomes 1056413696. Messages with the same sent time share an id, so
            // the later one replaces the earlier. A non-numeric time throws NumberFormatException,
            // and the notification is skipped without any log.
            int mNotificationId = (int) Long.parseLong(nc.getSent_time());
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());
        } catch (NumberFormatException e) {
        }
    }

}
