/*
 * Started service that periodically refreshes event content in the background. Each start cancels
 * any running Timer and schedules MyTimerTask at a period read from preferences; every run
 * authorises with the server, lists and downloads content through ContentDownloader, announces a
 * successful download with an ACTION_UPDATE broadcast and stores the update date.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;

/**
 * Service that periodically checks for content updates in the background
 */

public class BackgroundUpdate extends Service {

    private static final String TAG = "MoscowGarreZa";
    Timer timer;
    MyTimerTask myTimerTask;
    Handler handler;
    private boolean isRunning = false;
    String current_url;

    /**
     * Action string of the broadcast sent after a successful background download.
     */
    public static final String ACTION_UPDATE = "BackgroundUpdate";

    @Override
    public void onCreate() {
        Log.d(TAG, "Service onCreate");
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        handler = new Handler();

        // Cancelling first keeps repeated start commands from leaving several timers polling at
        // once.
        if(timer != null){
            timer.cancel();
        }

        // The preference is in minutes: 5 gives 300000 ms, and zero falls back to 10 minutes,
        // 600000 ms. The product is int arithmetic and so holds only up to 35791 minutes.
        int update_time = new DataStorePrefs(this).getIntByKey(Constants.ContentFile.UPDATE_INTERVAL) * 60000;
        if(update_time == 0)
            update_time = 10 * 60000;

        Log.d(TAG, "Service update_time = " + update_time);
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        // First run after one second, then every update_time ms on the Timer's own thread, so the
        // network and download work stays off the main thread.
        timer.schedule(myTimerTask,  1000, update_time);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        Log.d(TAG, "Service onDestroy");
    }

    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d(TAG, "run check download");
            boolean content_ok, network_available = false;

            network_available = (Utility.isNetworkAvailable(BackgroundUpdate.this) && Utility.isNetworkActive());

            if (network_available) {
                Authorise authObj = new Authorise(BackgroundUpdate.this);
                if(authObj.authorise()){
                    ContentDownloader mDownloader = new ContentDownloader( BackgroundUpdate.this, false);
                    mDownloader.setBackground_download(true);
                    mDownloader.getListOfFiles();
                    content_ok = mDownloader.download(null, null);
                    if(content_ok) {
                        Log.d(TAG, "Udpate is downloaded");
                        Log.d(TAG, "Udpate date = " + mDownloader.getUpdate_date());

                        //Inform App
                        sendBroadcast(new Intent(ACTION_UPDATE));
                    }

                    // Saved after every successful authorisation, whether or not the download
                    // succeeded.
                    new DataStorePrefs(BackgroundUpdate.this).saveIntByKey(Constants.EventSettings.UPDATE_DATE, mDownloader.getUpdate_date());
                }
            }
        }
    }

}
