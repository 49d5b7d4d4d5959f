/*
 * Shows the HTML sign-in page kept under the app's files directory in a WebView, after first
 * writing the device GUID into that page. It then routes the page's special links: an ok link goes
 * back to HtmlAuth to load content, a qr link opens the QR scanner, and other http links open
 * outside the app. The scan result reaches the page indirectly, since onResume reads it from the
 * pin_qr preference and calls the page's qr JavaScript function. Back presses walk the history
 * stack in the MoscowGarreZa singleton and exit only on a second press within two seconds.
 * newWebView and setOrientation are static helpers shared with GarreZaWebView.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.CommandHandler;
import ru.garreza.bayerconferenceprague2018.net.MyWebSocketServer;
import ru.garreza.bayerconferenceprague2018.net.WebSocketFactory;
import ru.garreza.bayerconferenceprague2018.utility.Utility;
import ru.garreza.bayerconferenceprague2018.utility.qr.CaptureActivity;

public class HtmlAuthWebview extends AppCompatActivity implements KeyEvent.Callback {
    public int checkQR;
    public WebView webView;
    /**
     * Base file URL of index.html. onKeyUp appends relative history entries to it.
     */
    public String main_path;
    Intent intent;
    Intent socket_service;
    MyReceiver myReceiver;

    /**
     * Set by the first Back press on an empty history and cleared again 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        // The Crashlytics user id comes from the device_guid preference, while the page text below
        // takes the GUID from the SQLite variable.
        Crashlytics.setUserIdentifier(new DataStorePrefs(this).getStringByKey("device_guid"));

        checkQR = 0;

        setOrientation(this);

        LinearLayout linLayout = new LinearLayout(this);
        linLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView = newWebView(this, linLayoutParam);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.contains("http://ok")) {
                    Log.d("MoscowGarreZa", "HtmlAuthWebview url = " + url);
                    Intent myIntent = new Intent(HtmlAuthWebview.this, HtmlAuth.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    HtmlAuthWebview.this.finish();
                    return false;

                }
                // The scanner's result is not taken from onActivityResult, which only calls super.
                // onResume reads it from preferences when this activity returns to the foreground.
                if(url.contains("http://qr")) {
                    checkQR = checkQR+4;
                    Intent qrIntent = new Intent(HtmlAuthWebview.this, CaptureActivity.class);
                    qrIntent.putExtra("pin_qr", 1);
                    qrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(qrIntent, 1);
                    return true;
                }
                // Other web links open in the browser, away from the page's JavaScript interface
                if (url.startsWith("http")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // Returning false lets the WebView load non-http URLs such as file pages itself.
                return false;
            }
        });

        linLayout.addView(webView);
        setContentView(linLayout, linLayoutParam);
        // The command handler and the web socket server are prepared before the page loads, so
        // scripts in the page find them.
        CommandHandler.getInstance().init(HtmlAuthWebview.this);
        MyWebSocketServer.getInstance();
        File file = new File(getFilesDir(), "authHtml/pages/index.html");
        main_path = "file:///" + file.getPath();
        // On a restore the page comes back through onRestoreInstanceState and is not rewritten or
        // reloaded.
        if (savedInstanceState == null) {
            Log.d("MoscowGarreZa", "GarreZaWebView.onCreate file.exists() = " + file.exists());
            Log.d("MoscowGarreZa", "GarreZaWebView.onCreate file.getPath() = " + file.getPath());
            try {
                String html_index = getFileContents(file);
                Log.d("MoscowGarreZa", "HTML INDEX STRING = " + html_index);
                EventVariable variable = new EventSQLiteHelper(HtmlAuthWebview.this).getEventVariable("device_guid");
                Log.d("MoscowGarreZa", "HtmlAuthWebview device_guid = " + variable.getVar_value());
                // The placeholder is replaced and the file is overwritten in place, so after the
                // first run the page no longer contains {device_guid} and later replacements
                // change nothing.
                String updated_html = html_index.replace("{device_guid}", variable.getVar_value());
                Log.d("MoscowGarreZa", "HtmlAuthWebview updated_html = " + updated_html);
                // Opening with append false truncates the file; getBytes uses the platform default
                // charset.
                final FileOutputStream out = new FileOutputStream(file, false);
                out.write(updated_html.getBytes());
                out.flush();
                out.close();
                Log.d("MoscowGarreZa", "HTML INDEX STRING AFTER SAVE = " + getFileContents(file));
                // Loads only after the write succeeded. On an IOException the page is not loaded.
                webView.loadUrl("file:///" + file.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The web view with the settings and the WebSocketFactory interface that the event pages need;
     * GarreZaWebView uses it too.
     */
    static WebView newWebView(Activity activity, LinearLayout.LayoutParams linLayoutParam) {
        // Builds the WebView in code with the given layout params, so callers add it to their own
        // layout.
        WebView webView = new WebView(activity);
        webView.setLayoutParams(linLayoutParam);
        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Scripts in the page reach the WebSocketFactory object under that name; it needs
        // JavaScript to be enabled further down.
        webView.addJavascriptInterface(new WebSocketFactory(null, webView), "WebSocketFactory");
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.getSettings().setJavaScriptEnabled(true); // включаем поддержку JavaScript
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // LOAD_NO_CACHE makes each load read the page files again, so edits such as the GUID
        // replacement show up.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // Загружаем без использования кеша
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        return webView;
    }

    /**
     * Sets the orientation from the stored content settings; GarreZaWebView uses it too.
     */
    static void setOrientation(Activity activity) {
        // Reads the tablet_ or phone_ pair of flags depending on Utility.isTablet.
        DataStorePrefs dataStorePrefs = new DataStorePrefs(activity);
        if (Utility.isTablet(activity)){
            if (dataStorePrefs.getBooleanByKey("tablet_portrait") && dataStorePrefs.getBooleanByKey("tablet_land")){
                // Both flags set let the sensor rotate freely, and one flag locks that
                // orientation. With neither flag set, the requested orientation is left unchanged.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else if (dataStorePrefs.getBooleanByKey("tablet_portrait")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (dataStorePrefs.getBooleanByKey("tablet_land")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (dataStorePrefs.getBooleanByKey("phone_portrait") && dataStorePrefs.getBooleanByKey("phone_land")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else if (dataStorePrefs.getBooleanByKey("phone_portrait")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (dataStorePrefs.getBooleanByKey("phone_land")){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } 
        }
    }

    /**
     * Reads the file line by line with the platform default charset and appends '\n' after every
     * line. A file without a final newline comes back with one, and a missing file throws
     * FileNotFoundException.
     */
    public static String getFileContents(final File file) throws IOException {
        final InputStream inputStream = new FileInputStream(file);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        final StringBuilder stringBuilder = new StringBuilder();
        boolean done = false;
        while (!done) {
            final String line = reader.readLine();
            done = (line == null);

            if (line != null) {
                stringBuilder.append(line).append('\n');
            }
        }
        reader.close();
        inputStream.close();
        return stringBuilder.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's state into the bundle, and onRestoreInstanceState brings it back so
        // onCreate can skip rewriting the page.
        webView.saveState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MoscowGarreZa", "onResume РЕЬД");
        // Runs on every resume, including the first, so the page's qr function is called even
        // before any scan.
        String qr_scan = new DataStorePrefs(this).getStringByKey("pin_qr");
        Log.d("MoscowGarreZa", "qr_scan=" + qr_scan);
        // Экранируем значение как строковый литерал JS; '%' экранируется, чтобы URL-декодирование не ломало литерал
        String qr_literal = JSONObject.quote(String.valueOf(qr_scan)).replace("%", "\\u0025");
        webView.loadUrl("javascript:qr(" + qr_literal + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("MoscowGarreZa", "onKeyUp keycode =" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A non-empty history stack pops the newest relative URL and loads it under main_path,
            // in place of leaving the screen.
            if (!MoscowGarreZa.getInstance().history.empty()) {
                String url = MoscowGarreZa.getInstance().history.pop();
                Log.d("MoscowGarreZa", "path =" + main_path + url);
                webView.loadUrl(main_path + url);
                Log.d("MoscowGarreZa", "history url =" + url);
            } else {
                if (doubleBackToExitPressedOnce) {
                    // Only a second Back within 2000 ms of the first reaches the default handling,
                    // which leaves the activity.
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
        // Every other case reports the key as not handled.
        return false;
    }
}
