/*
 * Turns the push entries of files/push.json, loaded through Utility, into exact wake-up alarms.
 * Each alarm fires a broadcast to EventAlarmReciever carrying the entry's alert as shortText and
 * its message as longText, and setOfflinePush registers one PendingIntent per future entry with
 * AlarmManager.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmPushHelper {

    private Context context;

    public AlarmPushHelper(Context c) {
        this.context = c;
    }

    /**
     * Schedules one exact RTC_WAKEUP alarm for each object entry under "values" in
     * files/push.json whose date is still to come. Entries that are not objects are skipped, and
     * their alert, type, message and date keys are never read.
     */
    public void setOfflinePush() {
        // Request code of the next PendingIntent; it rises only after an alarm is set, so skipped
        // past entries leave no gaps and codes run 0, 1, 2. A later call starts again at 0, and
        // since PendingIntent equality ignores extras, it replaces the alarms set earlier under
        // the same codes.
        int one_event_push_count = 0;
        String content_json = Utility.loadJsonFile(this.context, "files/push.json");
        Log.d("AlarmPushHelper", "push json = " + content_json);
        try {
            JSONObject resobj = new JSONObject(content_json);
            resobj = resobj.getJSONObject("values");
            for(final Iterator<?> it = resobj.keys(); it.hasNext(); ) {
                String key = (String)it.next();
                if(resobj.get(key) instanceof JSONObject){
                    JSONObject push = new JSONObject(resobj.get(key).toString());
                    String alert = push.getString("alert");
                    Log.d("AlarmPushHelper", "alert = " + alert);
                    String types = push.getString("type");
                    Log.d("AlarmPushHelper", "type = " + types);
                    String message = push.getString("message");
                    Log.d("AlarmPushHelper", "message = " + message);
                    // A missing alert, type, message or date key throws JSONException, which ends
                    // the whole loop, so later entries are not scheduled.
                    String date = push.getString("date");
                    Log.d("AlarmPushHelper", "date = " + date);
                    // seconds to milliseconds
                    date=date+"000";
                    // The date must be whole epoch seconds: 1000 becomes 1000000 ms. A non-numeric
                    // date throws NumberFormatException, which the catch below does not handle.
                    Log.d("AlarmPushHelper", "Long.parseLong(date) = " + Long.parseLong(date));
                    // a push whose date has passed is not shown again
                    if (Long.parseLong(date) <= System.currentTimeMillis()) continue;

                    AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                    Intent myIntent = new Intent(this.context, EventAlarmReciever.class);
                    myIntent.putExtra("shortText", alert);
                    myIntent.putExtra("longText", message);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, one_event_push_count, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, Long.parseLong(date), pendingIntent);
                    one_event_push_count++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
