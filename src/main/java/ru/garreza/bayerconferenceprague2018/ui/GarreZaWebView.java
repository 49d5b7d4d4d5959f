/*
 * Builds the main screen around one WebView, starts the app-wide pieces the page uses
 * (CommandHandler, MyWebSocketServer, the BackgroundUpdate service), and keeps the page current
 * through two reload paths: a broadcast receiver for BackgroundUpdate.ACTION_UPDATE and a
 * SocketService listener registered once the service binds. Back presses walk the application's
 * own history stack, and with an empty stack need a second press within two seconds to leave.
 * Everything registered in onCreate is undone in onDestroy, in reverse order.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.net.CommandHandler;
import ru.garreza.bayerconferenceprague2018.net.MyWebSocketServer;
import ru.garreza.bayerconferenceprague2018.net.SocketService;
import ru.garreza.bayerconferenceprague2018.utility.BackgroundUpdate;

/**
 * Main screen: shows the downloaded event content (files/pages/index.html) and reloads it when
 * SocketService gets a command or BackgroundUpdate has downloaded new content.
 */
public class GarreZaWebView extends AppCompatActivity implements KeyEvent.Callback, SocketService.ISocketServiceListener {
    public WebView webView;
    public String main_path;
    Intent socket_service;
    MyReceiver myReceiver;
    /**
     * Null until the service connects and again after it disconnects, so onDestroy checks it
     * before use.
     */
    SocketService.SocketServiceBinder socketBinder;

    /**
     * Set by a back press with empty history and cleared 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MoscowGarreZa", "GarreZaWebView content updated, reload");
            // A receiver registered with registerReceiver runs on the main thread by default, so
            // the WebView can be reloaded directly.
            webView.reload();
        }
    }

    private ServiceConnection socketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            socketBinder = (SocketService.SocketServiceBinder) service;
            // The binder exists only once the connection is made, so the listener can be
            // registered no earlier than here.
            socketBinder.registerListener(GarreZaWebView.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            socketBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        // device_guid reads as null when it was never saved, and the identifier is then set to
        // null.
        Crashlytics.setUserIdentifier(new DataStorePrefs(this).getStringByKey("device_guid"));

        HtmlAuthWebview.setOrientation(this);

        LinearLayout linLayout = new LinearLayout(this);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView = HtmlAuthWebview.newWebView(this, linLayoutParam);

        webView.setWebViewClient(new EventWebViewClient(this));

        linLayout.addView(webView);
        setContentView(linLayout, linLayoutParam);
        CommandHandler.getInstance().init(GarreZaWebView.this);
        MyWebSocketServer.getInstance();

        // The page reloads when SocketService gets "data" or "update" from the server.
        socket_service = new Intent(this, SocketService.class);
        bindService(socket_service, socketConnection, Context.BIND_AUTO_CREATE);

        // ... and when BackgroundUpdate has downloaded new content.
        myReceiver = new MyReceiver();
        // Registered before the service starts, so a broadcast from the first download cannot
        // arrive before there is a receiver.
        registerReceiver(myReceiver, new IntentFilter(BackgroundUpdate.ACTION_UPDATE));
        startService(new Intent(this, BackgroundUpdate.class));

        File file = new File(getFilesDir(), "pages/index.html");
        main_path = "file://" + file.getPath();
        // On recreation the page is not loaded again; onRestoreInstanceState restores it and its
        // back history from the saved state.
        if (savedInstanceState == null) {
            Log.d("MoscowGarreZa", "GarreZaWebView.onCreate file.exists() = " + file.exists());
            webView.loadUrl(main_path);
        }
    }

    @Override
    public void onUpdateCommand() {
        reloadOnMainThread();
    }

    @Override
    public void onDataCommand() {
        reloadOnMainThread();
    }

    private void reloadOnMainThread() {
        // The listener may be called off the main thread; runOnUiThread runs the reload at once
        // when already on it and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("MoscowGarreZa", "GarreZaWebView command from the server, reload");
                webView.reload();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        if (socketBinder != null) {
            // The listener is removed before unbinding so the service keeps no reference to the
            // destroyed activity.
            socketBinder.unregisterListener(this);
        }
        unbindService(socketConnection);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("MoscowGarreZa", "onKeyUp keycode =" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The stack lives in the application object, so it outlasts this activity being
            // recreated.
            if (!MoscowGarreZa.getInstance().history.empty()) {
                String url = MoscowGarreZa.getInstance().history.pop();
                Log.d("MoscowGarreZa", "path =" + main_path + url);
                // The popped entry is appended to main_path with no separator, so entries must be
                // written as suffixes of the index.html URL.
                webView.loadUrl(main_path + url);
                Log.d("MoscowGarreZa", "history url =" + url);
            } else {
                if (doubleBackToExitPressedOnce) {
                    // A second press within the 2000 ms window falls through to the default back
                    // handling.
                    return super.onKeyUp(keyCode, event);
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
        // Every other key, and a back press handled above, returns false.
        return false;
    }
}
