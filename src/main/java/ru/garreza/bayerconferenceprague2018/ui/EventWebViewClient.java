/*
 * Intercepts WebView traffic so that page scripts can reach app services through special URLs.
 * Requests whose text contains "vars?", "/ondemand/", "json?", "email?", "sms?" or "push?" get
 * generated text/plain responses instead of a normal load. Variables and JSON come from the local
 * SQLite helper and Utility. Email, SMS and push calls are relayed as POST requests to a server
 * chosen from preferences. On-demand files are fetched by the inner AsyncTask into the app files
 * directory. Navigations either start such a download with a progress dialog or go to parseLink,
 * which opens the target in another activity, an external app or the same WebView.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.HTTPRequest;
import ru.garreza.bayerconferenceprague2018.utility.Constants;
import ru.garreza.bayerconferenceprague2018.utility.Utility;

/**
 * One instance serves one WebView, and the constructor's context is used for databases,
 * preferences, files and starting activities.
 */
public class EventWebViewClient extends WebViewClient {

    private static final String LOGTAG = "EventWebViewClient";
    private Context context;
    /**
     * Set on every parseOnDemand call to whether that request carried mode=local. It starts false
     * and is never reset elsewhere in this class.
     */
    public boolean isLocalglobal;
    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so toasts
     * posted through it from parseLink run on that thread.
     */
    Handler handler = new Handler();

    public EventWebViewClient(Context context) {
        this.context = context;
        // Crashlytics is initialized again each time a client is constructed.
        Fabric.with(context, new Crashlytics());
        isLocalglobal = false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d(LOGTAG, "onLoadResource url: " + url);
        // Everything from the first '?' is dropped, so "app.js?unique=7" becomes "app.js". The
        // shortened url is only used for the super call.
        if (url.contains("?unique")) {
            Log.d(LOGTAG, "WebResourceResponse url with ?unique: " + url);
            int index_of_unique = url.indexOf("?");
            url = url.substring(0,index_of_unique);
            Log.d(LOGTAG, "WebResourceResponse url with ?unique substring: " + url);
        }
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Log.d(LOGTAG, "WebResourceResponse url: " + url);
        boolean isLocal = false;
        // The mode is read before the query is cut below. A URL such as
        // ".../ondemand/a.pdf?unique=1&mode=local" would otherwise lose its mode=local.
        if (url.contains("/ondemand/") && url.contains("mode=local")) {
            isLocal = true;
        }
        // The cut uses the first '?', so the whole query goes, not just the unique part.
        if (url.contains("?unique")) {
            Log.d(LOGTAG, "WebResourceResponse url with ?unique: " + url);
            int index_of_unique = url.indexOf("?");
            url = url.substring(0,index_of_unique);
            Log.d(LOGTAG, "WebResourceResponse url with ?unique substring: " + url);
        }
        // The markers are matched with contains anywhere in the URL, and the order of these tests
        // decides the handler. A URL holding both "vars?" and "/ondemand/" goes to parseVars.
        if (url.contains("vars?")) {
            return parseVars(url);
        }
        else if (url.contains("/ondemand/")) {
            return parseOnDemand(view, url, isLocal);
        }
        else if (url.contains("json?")) {
            return parseJson(url);
        }
        else if (url.contains("email?")) {
            return sendEmail(url);
        }
        else if (url.contains("sms?")) {
            return sendSms(url);
        }
        else if (url.contains("push?")) {
            return sendPush(url);
        }

        // URLs with no marker return the default result, so the WebView loads them itself.
        return super.shouldInterceptRequest(view, url);
    }


    /**
     * Relays an email request to the send_email endpoint and gives the server's reply text back to
     * the page unchanged. The server and schema are chosen the same way as in sendSms, sendPush
     * and download.
     */
    private WebResourceResponse sendEmail(String url) {

        String schema;
        String server;

        EventVariable variable = new EventSQLiteHelper(context).getEventVariable("server_alternate");
        boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
        Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
        boolean check_profile = false;
        if (variable != null) {
            Log.d("MoscowGarreZa", "server_alternate = " + variable.getVar_value());
            if (variable.getVar_value().equalsIgnoreCase("true")) {
                check_profile = true;
            }
        }
        schema = MoscowGarreZa.getInstance().schema;
        String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
        // && binds tighter than ||, so the test reads (neither flag set) or (no alternate
        // address). For example, server_address_enabled true with ALTER_SERVER_IP "" still uses
        // the common server. The alternate schema comes from the server_schema preference only
        // when ALTER_SERVER_IP is used.
        if (!server_check && !check_profile || temp_alt_server.equalsIgnoreCase("")) {
            server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
        }
        else {
            server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
            if (new DataStorePrefs(context).getBooleanByKey("server_schema")) {
                schema = "https";
            }
            else {
                schema = "http";
            }
        }
        Log.d("MoscowGarreZa", "server = " + server);

        Log.d(LOGTAG, "sendEmail url: " + url);

        String auth = new DataStorePrefs(context).getStringByKey("encrypt_key");

        Log.d("MoscowGarreZa", "schema = " + schema);

        HTTPRequest send_email = new HTTPRequest(String.format(Constants.Urls.send_email,schema,server));
        // The body starts with the encrypt_key preference as auth, then the parameters
        // HTTPRequest.getPOSTDataParams builds from the intercepted URL.
        String post_data = "auth="+auth+"&"+HTTPRequest.getPOSTDataParams(url);
        String post_response = send_email.sendPostRequest(post_data);
        Log.d(LOGTAG, "post_response: " + post_response);
        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(post_response.getBytes()));
    }

    /**
     * Same flow as sendEmail, but posts to the send_sms endpoint.
     */
    private WebResourceResponse sendSms(String url) {

        String schema;
        String server;

        EventVariable variable = new EventSQLiteHelper(context).getEventVariable("server_alternate");
        boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
        Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
        boolean check_profile = false;
        if (variable != null) {
            Log.d("MoscowGarreZa", "server_alternate = " + variable.getVar_value());
            if (variable.getVar_value().equalsIgnoreCase("true")) {
                check_profile = true;
            }
        }
        schema = MoscowGarreZa.getInstance().schema;
        String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
        if (!server_check && !check_profile || temp_alt_server.equalsIgnoreCase("")) {
            server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
        }
        else {
            server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
            if (new DataStorePrefs(context).getBooleanByKey("server_schema")) {
                schema = "https";
            }
            else {
                schema = "http";
            }
        }
        Log.d("MoscowGarreZa", "server = " + server);

        Log.d(LOGTAG, "sendEmail url: " + url);

        String auth = new DataStorePrefs(context).getStringByKey("encrypt_key");

        Log.d("MoscowGarreZa", "schema = " + schema);

        HTTPRequest send_sms = new HTTPRequest(String.format(Constants.Urls.send_sms,schema,server));
        String post_data = "auth="+auth+"&"+HTTPRequest.getPOSTDataParams(url);
        String post_response = send_sms.sendPostRequest(post_data);
        Log.d(LOGTAG, "post_response: " + post_response);
        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(post_response.getBytes()));
    }

    /**
     * Same flow as sendEmail, but posts to the send_push endpoint.
     */
    private WebResourceResponse sendPush(String url) {

        String schema;
        String server;

        EventVariable variable = new EventSQLiteHelper(context).getEventVariable("server_alternate");
        boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
        Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
        boolean check_profile = false;
        if (variable != null) {
            Log.d("MoscowGarreZa", "server_alternate = " + variable.getVar_value());
            if (variable.getVar_value().equalsIgnoreCase("true")) {
                check_profile = true;
            }
        }
        schema = MoscowGarreZa.getInstance().schema;
        String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
        if (!server_check && !check_profile || temp_alt_server.equalsIgnoreCase("")) {
            server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
        }
        else {
            server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
            if (new DataStorePrefs(context).getBooleanByKey("server_schema")) {
                schema = "https";
            }
            else {
                schema = "http";
            }
        }
        Log.d("MoscowGarreZa", "server = " + server);

        Log.d(LOGTAG, "sendEmail url: " + url);

        String auth = new DataStorePrefs(context).getStringByKey("encrypt_key");

        Log.d("MoscowGarreZa", "schema = " + schema);

        HTTPRequest send_push = new HTTPRequest(String.format(Constants.Urls.send_push,schema,server));
        String post_data = "auth="+auth+"&"+HTTPRequest.getPOSTDataParams(url);
        String post_response = send_push.sendPostRequest(post_data);
        Log.d(LOGTAG, "post_response: " + post_response);
        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(post_response.getBytes()));
    }

    private WebResourceResponse parseOnDemand(WebView view, String url, Boolean isLocal) {
        Log.d(LOGTAG, "onDemand: " + url);

        String pathToFile = url;
        // lastIndexOf handles queries that were not removed by the earlier "?unique" cut, such as
        // mode=local.
        if (url.contains("?")) {
            int index = url.lastIndexOf('?');
            pathToFile = pathToFile.substring(0,index);// substring containing from index 0 to index -1.
            Log.d(LOGTAG, "pathToFile: " + pathToFile);
        }
        int index = pathToFile.lastIndexOf('/');
        String file = pathToFile.substring(index+1,pathToFile.length());
        Log.d(LOGTAG, "file: " + file);

        String key = "ondemand/" + file;

        File file_ondemand = new File(context.getFilesDir(), key);
        isLocalglobal = isLocal;
        // In remote mode, get() waits for the download to finish, so the read below sees the
        // refreshed copy. The returned path overwrites url, and url is used only by the final
        // fallback. If the wait is interrupted or fails, the stack trace is printed and the
        // existing file is still read.
        if (!isLocal) {
            OnDemandLoader onDemandLoader = new OnDemandLoader(context, false, null);

            try {
                url = onDemandLoader.execute(file).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            try {
                byte[] bytes = FileUtils.readFileToByteArray(file_ondemand);
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // In local mode, the download starts without waiting. This response serves whatever
            // copy is already on disk, and the refresh only helps later requests.
            Log.d(LOGTAG, "mode local");

            OnDemandLoader onDemandLoader = new OnDemandLoader(context, false, null);
            onDemandLoader.execute(file);

            Log.d(LOGTAG, "file_ondemand.getPath() = " + file_ondemand.getPath());
            Log.d(LOGTAG, "file_ondemand.exists() = " + file_ondemand.exists());
            try {
                byte[] bytes = FileUtils.readFileToByteArray(file_ondemand);
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when the file could not be read.
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Downloads one named file into filesDir/ondemand and returns its path. When built with a
     * dialog, it shows a progress dialog and afterwards opens the file through the outer
     * parseLink. That outer call is possible because this is an inner class.
     */
    private class OnDemandLoader extends AsyncTask<String, String, String> {

        private Context context;
        private Boolean is_show_dialog;
        private WebView webView;
        private ProgressDialog dialog;

        public OnDemandLoader(Context context, boolean is_show_dialog, WebView webView) {
            this.context = context;
            this.is_show_dialog = is_show_dialog;
            this.webView = webView;
            // The dialog exists only when it is to be shown. Every other use of it is guarded by
            // the same flag.
            if (is_show_dialog) {
                dialog = new ProgressDialog(this.context);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (is_show_dialog) {
                dialog.setMessage("Загрузка документа, пожалуйста подождите.");
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(String... params) {
            String key = "ondemand/" + params[0];

            File file = new File(context.getFilesDir(), key);
            DataStorePrefs prefs = new DataStorePrefs(context);
            // The preference keyed by the bare file name holds the X-Date of the last complete
            // download. "0" is sent when none was stored.
            String date = prefs.getStringByKey(params[0]);
            if(date == null) {date="0";}
            boolean isLoad = download(key, params[0],date);

            Log.d(LOGTAG, "OnDemandLoader isLoad: " + isLoad);
            Log.d(LOGTAG, "OnDemandLoader file.getPath(): " + file.getPath());
            Log.d(LOGTAG, "OnDemandLoader file.exists(): " + file.exists());
            // The path is returned whatever download reported. isLoad is only logged, so callers
            // cannot tell a failure from success.
            return file.getPath();
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            Log.d(LOGTAG, "Ondemand file path AsyncTask = " + path);
            if (is_show_dialog) {
                dialog.dismiss();
                File file = new File(path);
                Log.d(LOGTAG, "Ondemand file path AsyncTask exists = " + file.exists());
                // "/data/" is six characters, matching the substring(6) in parseLink, which gives
                // the path back. For example, "/x/files/ondemand/a.pdf" becomes
                // "/data//x/files/ondemand/a.pdf" and then "/x/files/ondemand/a.pdf" again. The
                // extension at the end picks the parseLink branch.
                parseLink(webView, "/data/" + path);

            }

        }

        /**
         * Returns true when the server sends no X-Date, with nothing written, or after a full
         * copy. Returns false on any exception.
         */
        private boolean download(String key, String file_to_download, String date) {

            int count;
            String server;
            String schema;


            EventVariable variable = new EventSQLiteHelper(context).getEventVariable("server_alternate");
            boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
            Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
            boolean check_profile = false;
            if (variable != null) {
                Log.d("MoscowGarreZa", "server_alternate = " + variable.getVar_value());
                if (variable.getVar_value().equalsIgnoreCase("true")) {
                    check_profile = true;
                }
            }
            schema = MoscowGarreZa.getInstance().schema;
            String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
            if (!server_check && !check_profile || temp_alt_server.equalsIgnoreCase("")) {
                server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
            } else {
                server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
                if (new DataStorePrefs(context).getBooleanByKey("server_schema")) {
                    schema = "https";
                } else {
                    schema = "http";
                }
            }
            Log.d("MoscowGarreZa", "server = " + server);
            Log.d("MoscowGarreZa", "schema = " + schema);

            File file = new File(context.getFilesDir(), key);

            // Before a FileOutputStream can open the target, the "ondemand" parent directory must
            // exist.
            if(file.isDirectory())
            {
                file.mkdirs();
            }
            else {
                File parent =  file.getParentFile();
                if(!parent.exists())
                    parent.mkdirs();
            }

            InputStream input = null;
            OutputStream output = null;
            try {

                String auth = new DataStorePrefs(context).getStringByKey("encrypt_key");
                // The download_ondemand pattern receives five arguments in this order: schema,
                // server, auth, file name, stored date.
                String download_ondemand = String.format(Constants.Urls.download_ondemand, schema, server,
                        auth, file_to_download, date);

                // the auth key is masked in the log
                Log.d(LOGTAG, "download_ondemand url: " + download_ondemand.replace("auth=" + auth, "auth=***"));

                URL url = new URL(download_ondemand);
                URLConnection urlConn = url.openConnection();
                // Reading a header makes the connection send the request. A missing X-Date returns
                // early, leaving both the file and its stored date as they were.
                String x_date = urlConn.getHeaderField("X-Date");

                Log.d(LOGTAG, "HTTPRequest X-Date : " + x_date);

                if(x_date == null) return true;

                // download the file
                input = new BufferedInputStream(urlConn.getInputStream());
                // FileOutputStream truncates an existing file, so the old copy is gone once
                // writing starts.
                output = new BufferedOutputStream(new FileOutputStream(file));

                byte data[] = new byte[8192];
                // The loop copies in 8 KB chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                // the date is kept only for a whole file, so a broken download is fetched again
                DataStorePrefs prefs = new DataStorePrefs(context);
                prefs.saveStringByKey(file_to_download, x_date);

            } catch (Exception e) {
                Log.d(LOGTAG,"Exception message = "+ e.getMessage());
                return false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            return true;
        }
    }

    /**
     * Builds a JavaScript assignment "vars = {...}", or a bare JSON object when the URL contains
     * "raw". Each entry is followed by `,"`, and the last two characters are trimmed at the end.
     */
    private WebResourceResponse parseVars(String url) {
        EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(context);
        String vars;

        // Raw mode cuts the URL at its first '&', so the key list must come before any other
        // parameter, as in "vars?keys=a,b&raw".
        if (url.contains("raw")) {
            vars = "{ \"";
            int index_of_raw = url.indexOf("&");
            url = url.substring(0,index_of_raw);
            Log.d(LOGTAG, "url after substring = " + url);
        }
        else {
            vars = "vars = { \"";
        }
        // Keys are everything after the first '=', split on commas. For example, "vars?keys=a,b"
        // gives ["a","b"].
        int start = url.indexOf("=");
        url = url.substring(start+1);
        String[] array = url.split(",");

        for (String keys : array) {
            // A key ending in '*' loses that character and is used as a prefix. For example,
            // "day*" adds every variable whose key starts with "day", under the stored key names.
            if (keys.contains("*")) {
                String prefix = keys.substring(0,keys.length()-1);
                Log.d(LOGTAG, "parseVars prefix with (*): " + prefix);
                ArrayList<EventVariable> variables = eventSQLiteHelper.getEventVariableByPrefix(prefix);
                for (int v = 0; v < variables.size(); v++) {
                    Log.d(LOGTAG, "EventVariable variable key: " + variables.get(v).getVar_key()
                            + " , value: " + variables.get(v).getVar_value());
                    // Values that start with '{' or '[' are inserted unquoted as JSON. Other
                    // values become JSON strings.
                    if (variables.get(v).getVar_value().startsWith("{") || variables.get(v).getVar_value().startsWith("[")) {
                        vars += variables.get(v).getVar_key() + "\" : " + variables.get(v).getVar_value()+",\"";
                    }
                    else {
                        // Backslashes are doubled before quotes are escaped. In the reverse order,
                        // the backslashes added for quotes would be doubled as well.
                        String value = variables.get(v).getVar_value().replace("\\", "\\\\").replace("\"", "\\\"");
                        vars += variables.get(v).getVar_key() + "\" : \"" + value + "\",\"";
                    }
                }
            }
            else {
                EventVariable variable = eventSQLiteHelper.getEventVariable(keys);
                // A key with no stored variable is skipped, and nothing is written for it.
                if (variable != null) {
                    Log.d(LOGTAG, "EventVariable variable key: " + variable.getVar_key()
                            + " , value: " + variable.getVar_value());
                    if (variable.getVar_value().startsWith("{") || variable.getVar_value().startsWith("[")) {
                        vars += keys + "\" : " + variable.getVar_value()+",\"";
                    }
                    else {
                        String value = variable.getVar_value().replace("\\", "\\\\").replace("\"", "\\\"");
                        vars += keys + "\" : \"" + value + "\",\"";
                    }
                }
            }
        }
        // Trims the trailing space-and-quote or comma-and-quote. For example, `vars = { "a" :
        // "1","` becomes `vars = { "a" : "1"}`. With no entries, `vars = { "` becomes `vars = {}`,
        // and raw `{ "` becomes `{}`.
        vars = vars.substring(0,vars.length()-2);
        vars += "}";

        Log.d(LOGTAG, "parseVars vars: " + vars);

        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(vars.getBytes()));
    }

    /**
     * Each query parameter becomes a property whose value is the unquoted text
     * Utility.loadJsonFile returns for the parameter's value. For example,
     * "json?speakers=s.json&raw" gives `{"speakers":<contents of s.json>}`. Without raw, the text
     * is prefixed by "json = ".
     */
    private WebResourceResponse parseJson(String url) {

        Log.d(LOGTAG, "Requested json: " + url);

        URL my_url = null;
        Map<String,String> parameters = new HashMap<String,String>();
        try {
            my_url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            // splitQuery returns a LinkedHashMap, so properties follow query order. The HashMap
            // above remains only if decoding fails.
            parameters = splitQuery(my_url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ArrayList<String> json = new ArrayList<>();
        Iterator<Map.Entry<String ,String>> iterator = parameters.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String,String> pair = iterator.next();
            String key = pair.getKey();
            String value = pair.getValue();
            Log.d(LOGTAG, key + " = " + value);

            String get_json = Utility.loadJsonFile(context, value);
            Log.d(LOGTAG, "parseJson get_json = " + get_json);
            String temp_json = "\""+key+"\":"+get_json;

            json.add(temp_json);
            iterator.remove();
        }

        String send_json="json = ";

        if (url.contains("raw")) {
            send_json = "";
        }

        String tmp = "{";
        if (json.size() > 0) {
            for (int i = 0; i < json.size(); i++) {
                tmp += json.get(i) + ",";
            }
            // Drops the comma after the last property.
            tmp = tmp.substring(0, tmp.length() - 1);
            tmp += "}";

            send_json += tmp;
        }
        else {
            // With no parameters the result is still valid: "json = {}", or "{}" in raw mode.
            send_json = "json = {}";
            if (url.contains("raw")) {
                send_json = "{}";
            }
        }
        Log.d(LOGTAG, "send json = " + send_json);
        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(send_json.getBytes()));
    }

    /**
     * Splits the query on '&' and URL-decodes each name and value as UTF-8. Pieces without '=' are
     * skipped. A repeated name keeps its first position in the map but takes the last value.
     */
    public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = url.getQuery().split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // a flag such as raw names no file
            if (idx < 0 || pair.substring(0, idx).equals("raw")) continue;
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    /**
     * Always returns true, so the WebView never follows a link on its own. Every link is either
     * downloaded and opened by OnDemandLoader or passed to parseLink.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String link) {

        Log.d(LOGTAG, "shouldOverrideUrlLoading link: " + link);
        if (link.contains("?unique")) {
            Log.d(LOGTAG, "WebResourceResponse url with ?unique: " + link);
            int index_of_unique = link.indexOf("?");
            link = link.substring(0,index_of_unique);
            Log.d(LOGTAG, "WebResourceResponse url with ?unique substring: " + link);
        }
        // The file name is taken exactly as in parseOnDemand, from the last path segment after any
        // query is cut.
        if (link.contains("/ondemand/")) {
            Log.d(LOGTAG, "onDemand: " + link);

            String pathToFile = link;
            if (link.contains("?")) {
                int index = link.lastIndexOf('?');
                pathToFile = pathToFile.substring(0,index);// substring containing from index 0 to index -1.
                Log.d(LOGTAG, "pathToFile: " + pathToFile);
            }
            int index = pathToFile.lastIndexOf('/');
            String file = pathToFile.substring(index+1,pathToFile.length());
            Log.d(LOGTAG, "file: " + file);


            // The dialog and WebView let onPostExecute open the file once it is ready. execute
            // does not wait, so this method returns at once.
            OnDemandLoader onDemandLoader = new OnDemandLoader(context,true, webView);
            onDemandLoader.execute(file);

        }
        else {
            parseLink(webView, link);
        }

        return true;
    }

    /**
     * Picks a target by the link's suffix or scheme. endsWith and startsWith are case-sensitive,
     * so ".PDF" falls through to loadUrl. File branches drop the first six characters of the link,
     * which match the "/data/" prefix added by onPostExecute.
     */
    private void parseLink(WebView webView, String link) {
        if (link.endsWith(".pdf")) {
            Intent intent = new Intent(context, PDFViewer.class);
            String pdf_link = link.substring(6,link.length());
            intent.putExtra("link", pdf_link);
            context.startActivity(intent);
        }
        else if (link.endsWith(".doc") || link.endsWith(".docx")) {
            File file = new File(link.substring(6,link.length()));

            try {
                // Office files are copied to shared storage first, and the viewer intent receives
                // the file URI of that copy.
                final File file_uri = copyFile(file, link.substring(6,link.length()));
                if (file_uri != null ) {

                    Uri uri = Uri.fromFile(file_uri);
                    Log.d("parseLink", "file path = " + file_uri.getAbsolutePath());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/msword");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                // If no app handles the type, startActivity throws ActivityNotFoundException
                // before this line. The toast is then skipped and the exception ignored.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.doc_saved), Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (ActivityNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (link.endsWith(".ppt") || link.endsWith(".pptx") || link.endsWith(".pps")) {
            File file = new File(link.substring(6,link.length()));

            try {
                final File file_uri = copyFile(file, link.substring(6, link.length()));
                if (file_uri != null ) {

                    Uri uri = Uri.fromFile(file_uri);
                    Log.d("parseLink", "file path = " + file_uri.getAbsolutePath());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.doc_saved), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (ActivityNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (link.endsWith(".xls") || link.endsWith(".xlsx")) {
            File file = new File(link.substring(6,link.length()));

            try {
                final File file_uri = copyFile(file, link.substring(6, link.length()));
                if (file_uri != null) {

                    Uri uri = Uri.fromFile(file_uri);
                    Log.d("parseLink", "file path = " + file_uri.getAbsolutePath());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.ms-excel");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.doc_saved), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (ActivityNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (link.startsWith("http") || link.startsWith("tel")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }
        else if (link.startsWith("mailto")) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setType("text/html");
            // Uri.encode turns "%25" into "%2525", so an already encoded percent sign survives one
            // more decoding step.
            String remail = link.replace("%25", Uri.encode("%25"));
            Uri msEmailUri = Uri.parse(remail);
            emailIntent.setData(msEmailUri);
            context.startActivity(emailIntent);
        }
        else {
            // Any other link, including on-demand paths with no known extension, is loaded in the
            // same WebView.
            webView.loadUrl(link);
        }
    }


    /**
     * Copies source to external storage under documents/, named after the last segment of link. An
     * existing file of that name is overwritten, because createNewFile leaves it and
     * FileOutputStream truncates it. The nested finally blocks close the input even when the
     * output side fails.
     */
    private File copyFile(File source, String link) throws IOException {
        int index = link.lastIndexOf("/");
        String file_name = link.substring(index + 1, link.length());
        Log.d("PDFViewer", "file_name msg = " + file_name);

        File copy;

        FileInputStream is = new FileInputStream(source);

        try {
            File myFile = new File(Environment.getExternalStorageDirectory(), "documents/");
            if (!myFile.exists()) {
                myFile.mkdirs();
            }
            copy = new File(myFile.getAbsolutePath(), file_name);
            copy.createNewFile();
            FileOutputStream os = new FileOutputStream(copy);

            try {
                byte[] buffer = new byte[4096];
                int length;
                // The loop copies in 4 KB chunks and stops when read returns 0 or -1.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }

        return copy;
    }
}
