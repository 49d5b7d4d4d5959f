/*
 * Downloads updated event content in two steps, and the steps must run in order. getListOfFiles
 * fetches the list of changed paths and the newest date from the server. download then fetches
 * each listed path through downloadFile into the app's files directory. The server address, schema
 * and auth key worked out in getListOfFiles are kept in fields and reused by downloadFile, so
 * calling download without a list returns false. update_date starts as the stored value and is
 * replaced only by a list that parsed, for the caller to read back with getUpdate_date.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.net.HTTPRequest;

/**
 * Downloads the event content that changed since the stored update_date into the files folder.
 * getListOfFiles asks the server for the list, download fetches every listed file.
 */
public class ContentDownloader {

    private static final String LOGTAG = "MoscowGarreZa";

    private Context context;
    private boolean is_show_dialog;
    /**
     * Off by default, so files are written straight over their old copies.
     */
    private boolean background_download = false;
    private String schema;
    private String server;
    /**
     * The key is read from the preferences and placed into both url formats, so it is sent with
     * the list request and with every file request.
     */
    private String auth;
    // Stays the stored date until a list arrives, so callers that save it keep the old date.
    private int update_date;
    // null until the list has been had
    private ArrayList<String> files;

    /**
     * With is_show_dialog true, download shows its progress on the dialog it is given.
     */
    public ContentDownloader(Context context, boolean is_show_dialog) {
        this.context = context;
        this.is_show_dialog = is_show_dialog;
        update_date = new DataStorePrefs(context).getIntByKey(Constants.EventSettings.UPDATE_DATE);
    }

    /**
     * A background download writes each file beside its old copy and swaps it in when complete,
     * so a page that is showing never reads a half-written file.
     */
    public void setBackground_download(boolean background_download) {
        this.background_download = background_download;
    }

    public int getUpdate_date() {
        return update_date;
    }

    /**
     * Asks for the files changed since update_date. The answer is {"date": newest, "files":
     * [paths relative to the files folder]}. An empty or broken answer leaves no list.
     */
    public void getListOfFiles() {
        // The address is chosen again on each call, so a list fetched after a server switch uses
        // the new one; the fields keep it for downloadFile.
        server = Utility.getServerIp(context);
        schema = MoscowGarreZa.getInstance().schema;
        // getServerIp gives the alternate address only when it is in use; as in Authorise, its
        // schema then comes from "server_schema".
        if (!server.equals(MoscowGarreZa.getInstance().getCOMMON_SERVER_IP())) {
            schema = new DataStorePrefs(context).getBooleanByKey("server_schema") ? "https" : "http";
        }
        auth = new DataStorePrefs(context).getStringByKey(Constants.EventSettings.ENCRYPT_KEY);

        // The format takes its arguments in the order schema, server, auth, date, and
        // download_file takes the same first three followed by the name.
        String list_url = String.format(Constants.Urls.list_of_file, schema, server, auth, update_date);
        String response = new HTTPRequest(list_url).sendGetRequest();
        Log.d(LOGTAG, "ContentDownloader list = " + response);
        // An empty reply leaves files null and update_date unchanged, so the next download returns
        // false.
        if (response.equalsIgnoreCase("")) return;
        try {
            JSONObject json = new JSONObject(response);
            JSONArray list = json.getJSONArray("files");
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                names.add(list.getString(i));
            }
            // The date is read only after every name, and the two fields are set together, so a
            // JSONException at any point leaves both unchanged.
            update_date = json.getInt("date");
            files = names;
        } catch (JSONException e) {
            Log.d(LOGTAG, "ContentDownloader JSONException message = " + e.getMessage());
        }
    }

    /**
     * Stores every listed file under getFilesDir() at its listed path. Returns false when there
     * is no list or a file could not be stored; files stored before that one stay.
     */
    public boolean download(final ProgressDialog dialog, Handler handler) {
        if (files == null) return false;
        // With 3 files the dialog reads the prepare text followed by 1/3, then 2/3, then 3/3, each
        // shown just before that file starts.
        for (int i = 0; i < files.size(); i++) {
            if (is_show_dialog && dialog != null) {
                final String message = context.getString(R.string.prepare_to_download) + " " + (i + 1) + "/" + files.size();
                // The dialog is changed only through the handler, which lets this loop run off the
                // thread that owns the dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(message);
                    }
                });
            }
            // The first failure stops the loop, so later files are not tried.
            if (!downloadFile(files.get(i))) return false;
        }
        return true;
    }

    private boolean downloadFile(String name) {
        File file = new File(context.getFilesDir(), name);
        // The .part file sits beside the final file; for a/b.html it is <filesDir>/a/b.html.part.
        File target = background_download ? new File(file.getPath() + ".part") : file;
        try {
            // Uri.encode also escapes the slashes of the relative path, so a/b.html goes into the
            // url as a%2Fb.html, a single part.
            URL url = new URL(String.format(Constants.Urls.download_file, schema, server, auth, Uri.encode(name)));
            // creates the parent folders and closes the stream
            FileUtils.copyInputStreamToFile(url.openConnection().getInputStream(), target);
            Log.d(LOGTAG, "ContentDownloader stored " + name);
            // When writing in place, the finished write is the result; otherwise the rename
            // decides, and a failed rename leaves the .part file behind and returns false.
            return target == file || target.renameTo(file);
        } catch (Exception e) {
            // Any failure, including a malformed url or a refused connection, ends here and
            // returns false.
            Log.d(LOGTAG, "ContentDownloader " + name + " exception message = " + e.getMessage());
            return false;
        }
    }
}
