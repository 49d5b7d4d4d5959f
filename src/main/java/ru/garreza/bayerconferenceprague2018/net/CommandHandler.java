/*
 * Handles JSON command messages, each naming a "command" and optional "data", by storing values
 * locally, forwarding packed messages to a remote server, replying through MyWebSocketServer,
 * starting activities or working on files. parseWebSocketMessage first chooses the server address,
 * then branches on the command text. The singleton needs init to supply a Context before any
 * message is handled, because every branch and helper reads that field. The "album" command copies
 * files from internal storage to external storage and registers them with the media store. Names
 * ending in .mp4 are first fetched by OnDemandLoader on a background thread, which then copies
 * them in onPostExecute.
 */
package ru.garreza.bayerconferenceprague2018.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.ar.EventArActivity;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.CoreMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.DataPacker;
import ru.garreza.bayerconferenceprague2018.net.social.FaceBookHelper;
import ru.garreza.bayerconferenceprague2018.net.social.VKHelper;
import ru.garreza.bayerconferenceprague2018.ui.EasyImageAcivity;
import ru.garreza.bayerconferenceprague2018.ui.PictureAcivity;
import ru.garreza.bayerconferenceprague2018.utility.Constants;
import ru.garreza.bayerconferenceprague2018.utility.GPSTracker;
import ru.garreza.bayerconferenceprague2018.utility.qr.CaptureActivity;

/**
 * Shared command dispatcher. getInstance creates the one instance on its first call, and the
 * Context handed to init is then used by every later call.
 */
public class CommandHandler {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CommandHandler sInstance;
    /**
     * Set only by init and null until then. The nested OnDemandLoader keeps its own copy, taken
     * when it is constructed.
     */
    private Context context;
    public String server;

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static CommandHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CommandHandler();
        }
        return sInstance;
    }

    /**
     * Must run before parseWebSocketMessage, since the parser, the file helpers and the database
     * and preference helpers all use this context. A later call replaces it for every message
     * after that.
     */
    public void init(Context ctx) {
        context = ctx;
    }

    /**
     * The first group of commands is one if/else-if chain. history_reset, album, video and photo
     * are tested by separate ifs after it, so each command still reaches at most one branch. A
     * JSONException from any branch that is not caught inside it ends up in the catch at the
     * bottom, where it is logged and nothing more happens.
     */
    public void parseWebSocketMessage(String out_message) {
        Log.d("MoscowGarreZa", "CommandHandler out_message = " + out_message);

        EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(context);
        EventVariable alt_server = eventSQLiteHelper.getEventVariable("server_alternate");
        // The alternate server can be switched on in two ways: by this stored flag, or by a
        // "server_alternate" event variable whose value is "true".
        boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
        Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
        boolean check_profile = false;
        if (alt_server != null) {
            Log.d("MoscowGarreZa", "server_alternate = " + alt_server.getVar_value());
            check_profile = alt_server.getVar_value().equalsIgnoreCase("true");
        }
        String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
        String server = "";
        // The alternate IP is used only if one of the two flags is set and the stored IP is not
        // empty. For example, with server_address_enabled true but ALTER_SERVER_IP "", the common
        // server IP is still used.
        if ((server_check || check_profile) && !temp_alt_server.equalsIgnoreCase("")) {
            server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
        } else {
            server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
        }
        Log.d("MoscowGarreZa", "server = " + server);
        try {
            JSONObject json_out_msg = new JSONObject(out_message);
            // If "command" is missing, getString throws, and the whole message is dropped by the
            // outer catch.
            String command = json_out_msg.getString("command");
            JSONObject data = null;
            // data stays null when the key is absent or holds something other than an object, such
            // as a plain string. The "album" branch reads the raw "data" value itself for this
            // reason.
            if (json_out_msg.has("data")) {
                try {
                    data = json_out_msg.getJSONObject("data");
                    Log.d("MoscowGarreZa", "CommandHandler Has data = " + data.toString());
                } catch (JSONException jex) {
                }
            }
            Log.d("MoscowGarreZa", "CommandHandler command = " + command);

            // The pairs are saved locally first. The returned array text is then sent to the
            // server, packed by DataPacker, over a new SocketManager made for this one message.
            if (command.equalsIgnoreCase("data_remote")) {
                String vars = getJsonArrayVariable(data);

                CommandMessage cmd = new CommandMessage(context, "data_remote", vars);
                Log.d("MoscowGarreZa", "Data to server = " + cmd.getData());
                byte[] _msg = DataPacker.pack(new CoreMessage(context, cmd, false));
                SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                socketManager.send(_msg);
            } else if (command.equalsIgnoreCase("data_local")) {
                // Does the same local upsert as data_remote but throws away the returned array, so
                // nothing is sent.
                getJsonArrayVariable(data);
            } else if (command.equalsIgnoreCase("guid")) {
                String result = data.toString();
                // The object text loses its closing brace so the guid can be appended inside it,
                // e.g. {"a":1} becomes {"a":1,"guid":"<random uuid>"} and {} becomes
                // {"guid":"<random uuid>"}; the result is sent back
                // over the web socket, not to the server.
                result = result.substring(0, result.length() - 1);
                Log.d("MoscowGarreZa", "result = " + result);

                String uniqueID = UUID.randomUUID().toString();
                // After the brace is cut off, "{}" becomes "{" with length 1. So a comma is added
                // only when at least one field comes before the guid.
                result += (result.length() > 1 ? "," : "") + "\"guid\":\"" + uniqueID + "\"}";
                Log.d("MoscowGarreZa", "result = " + result);

                CommandMessage commandMessage = new CommandMessage(context, "guid", result);
                Log.d("CommandHandler", "commandMessage.getData() = " + commandMessage.getData());

                MyWebSocketServer.getInstance().sendDataToWebSocket(commandMessage.getData());
            } else if (command.equalsIgnoreCase("table")) {
                // The whole incoming message, not only its data, goes into the single-argument
                // CommandMessage. It is sent to the server and its data is also echoed back over
                // the web socket.
                Log.d("MoscowGarreZa", "result TAG_TABLE ADD or Delete= " + out_message);
                CommandMessage commandMessage = new CommandMessage(context, out_message);
                byte[] _msg = DataPacker.pack(new CoreMessage(context, commandMessage, false));
                SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                socketManager.send(_msg);
                Log.d("MoscowGarreZa", "commandMessage.getData() = " + commandMessage.getData());

                // return back to web browser
                MyWebSocketServer.getInstance().sendDataToWebSocket(commandMessage.getData());
            } else if (command.equalsIgnoreCase("file")) {
                String mode = data.getString("mode");
                String filePath = data.getString("file");

                // The name is resolved against the app's files directory. A name such as "../x"
                // that leads outside it counts as absent for exists and size and is never deleted.
                File file = new File(context.getFilesDir(), filePath);
                boolean inFilesDir = isInsideFilesDir(file);

                JSONObject response = new JSONObject();
                response.put("mode", mode);

                Object responseValue = null;
                // exists gives a boolean, size gives the length in bytes or 0L for a missing file,
                // and delete gives the path only when the deletion succeeds. An unknown mode or a
                // failed delete leaves the value null.
                if (mode.equalsIgnoreCase("exists")) {
                    responseValue = inFilesDir && file.exists();
                } else if (mode.equalsIgnoreCase("size")) {
                    responseValue = inFilesDir && file.exists() ? file.length() : 0L;
                } else if (mode.equalsIgnoreCase("delete")) {
                    if (inFilesDir && file.exists()) {
                        if (file.delete()) {
                            responseValue = filePath;
                        }
                    }
                }
                response.put("result", responseValue);

                // A null result means no reply is sent at all. So the page gets no answer for an
                // unknown mode or for a delete that did nothing.
                if (responseValue != null) {
                    CommandMessage commandMessage = new CommandMessage(context, "file", response.toString());
                    Log.d("CommandHandler", "commandMessage.getData() = " + commandMessage.getData());
                    MyWebSocketServer.getInstance().sendDataToWebSocket(commandMessage.getData());
                }
            } else if (command.equalsIgnoreCase("feedback")) {
                Log.d("FeedBack", data.toString());
                CommandMessage cmd = new CommandMessage(context, "feedback", data.toString());
                // Uses the two-argument CoreMessage constructor, unlike data_remote and table,
                // which pass false as the third argument.
                byte[] _msg = DataPacker.pack(new CoreMessage(context, cmd));
                SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                socketManager.send(_msg);
            } else if (command.equals("qr")) {
                Intent intent = new Intent(context, CaptureActivity.class);
                intent.putExtra("qrrequest", data.toString());
                intent.putExtra("pin_qr", 0);
                // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an activity is
                // started from a Context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            } else if (command.equals("location")) {
                // Posting to the main looper makes GPSTracker get built on the main thread,
                // whatever thread parses the message.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new GPSTracker(context);
                    }
                });
            } else if (command.equalsIgnoreCase("augmented")) {
                Intent intent = new Intent(context, EventArActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
            } else if (command.equalsIgnoreCase("history")) {
                String url = data.getString("url");
                // Pushes the page URL onto the application's history. history_reset below clears
                // that same collection.
                MoscowGarreZa.getInstance().history.push(url);
            } else if (command.equalsIgnoreCase("social")) {
                Log.d("CommandHandler", "Command = social, jsonObject = " + data.toString());
                try {
                    // The network name is matched case-insensitively, and any other value is
                    // ignored.
                    if (data.getString("network").equalsIgnoreCase("facebook")) {
                        String file = data.getString("file");
                        file = file.substring(7);
                        Intent intent = new Intent(context, FaceBookHelper.class);
                        intent.putExtra("post_msg", data.getString("text"));
                        intent.putExtra("file_path", file);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    } else if (data.getString("network").equalsIgnoreCase("vkontakte")) {
                        String file = data.getString("file");
                        file = file.substring(7);
                        Intent intent = new Intent(context, VKHelper.class);
                        intent.putExtra("post_msg", data.getString("text"));
                        intent.putExtra("file_path", file);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
            if (command.equalsIgnoreCase("history_reset")) {
                MoscowGarreZa.getInstance().history.clear();
            }

            // data may be an object with "file" and "album" keys, or a plain string path with no
            // album. In the string case the copy goes straight into the folder named after the
            // app.
            if (command.equalsIgnoreCase("album")) {
                String file_suffix_path = null;
                String album = null;

                // get throws if "data" is absent, and the outer catch handles that.
                Object jsonData = json_out_msg.get("data");
                if (jsonData instanceof JSONObject) {
                    file_suffix_path = ((JSONObject) jsonData).getString("file");
                    album = ((JSONObject) jsonData).getString("album");
                } else {
                    file_suffix_path = (String) jsonData;
                }
                Log.d("MoscowGarreZa", "Command data: file_suffix_path = " + file_suffix_path + ", " + album);
                try {
                    // IOExceptions, including the rejection of a path outside the files directory,
                    // are only logged. The page is not told.
                    copyFile(file_suffix_path, album);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // With a mode, only "gallery" starts PictureAcivity, passing optional size and
            // quality. Any other mode falls through the switch and does nothing. With no mode, the
            // activity opens in "video" command mode. Both paths pass cameraMode 1.
            if (command.equalsIgnoreCase("video")) {
                Intent intent = new Intent(context, PictureAcivity.class);
                if (data.has("mode")) {
                    String videoMode = data.getString("mode");
                    Log.d("MoscowGarreZa", "videMode = " + videoMode);
                    switch (videoMode) {
                        case "gallery": {
                            intent.putExtra("command", "gallery");
                            if (data.has("size")) intent.putExtra("size", data.getInt("size"));
                            if (data.has("quality"))
                                intent.putExtra("quality", data.getInt("quality"));
                            intent.putExtra("cameraMode", 1);
                            context.startActivity(intent);
                        }
                        break;
                    }
                } else {
                    intent.putExtra("command", "video");
                    intent.putExtra("cameraMode", 1);
                    context.startActivity(intent);
                }
            }

            if (command.equalsIgnoreCase("photo")) {
                Intent intent = new Intent(context, EasyImageAcivity.class);
                // Mode 1 is the default. It becomes 0 only when "mode" is "gallery" in any letter
                // case. size and quality are passed only when present.
                int mode = 1;
                if (data.has("mode") && data.getString("mode").equalsIgnoreCase("gallery")) {
                    mode = 0;
                }
                intent.putExtra("mode", mode);
                if (data.has("size")) intent.putExtra("size", data.getInt("size"));
                if (data.has("quality")) intent.putExtra("quality", data.getInt("quality"));
                context.startActivity(intent);
            }

        } catch (JSONException e) {
            Log.d("MoscowGarreZa", "CommandHandler JSONException message = " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void copyFile(String file_suffix_path, String album) throws IOException {
        File f = new File(context.getFilesDir(), file_suffix_path);
        Log.d("MoscowGarreZa", "copyFile: filename = " + f.getName() + " exists " + f.exists());
        String dir = context.getString(R.string.app_name);
        if (album != null) dir += File.separator + album;
        if (!file_suffix_path.endsWith(".mp4")) {
            // The check runs before any stream is opened, so a path that escapes the files
            // directory throws and nothing is created outside it.
            if (!isInsideFilesDir(f)) {
                throw new IOException("File is outside of the files directory: " + file_suffix_path);
            }

            FileInputStream inStream = new FileInputStream(f);// открываем соединение для чтения с исходным файлом
            try {
                File myFile = new File(Environment.getExternalStorageDirectory(), dir);
                if (!myFile.exists()) {
                    myFile.mkdirs();
                }
                // Only the last name part is kept. If a file of that name already exists,
                // createNewFile leaves it alone and the output stream truncates and overwrites it.
                File file = new File(myFile.getAbsolutePath(), f.getName());
                file.createNewFile();

                FileOutputStream outStream = new FileOutputStream(file); // Открываем соединение для записи, новый файл
                try {
                    byte[] buf = new byte[4096]; // Переносим байты из входного файла в выходной
                    int len;
                    // read returns -1 at end of stream. With a 4096-byte buffer it never returns 0
                    // otherwise, so the loop stops only at the end of the file.
                    while ((len = inStream.read(buf)) > 0) {
                        outStream.write(buf, 0, len);
                    }
                } finally {
                    // The inner finally closes the output and the outer one closes the input, so
                    // both are released even if the copy throws partway.
                    outStream.close();
                }
                // The media store entry is added before the toast, with MIME type image/jpeg
                // whatever the file's extension.
                addImageToGallery(file.getPath(), context);
                // Toast must be shown on the main thread, so it is posted there. That keeps
                // copyFile usable from any thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Image is saved.", Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                inStream.close();
            }
        } else {
            // The dialog flag and the WebView argument do not change how this download runs. The
            // task gets the file name and rebuilds the "ondemand/" path itself.
            OnDemandLoader onDemand = new OnDemandLoader(context, false, null);
            onDemand.execute(f.getName());
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. A separator is
     * appended to the base so that a sibling such as ".../files2/x" does not pass as inside
     * ".../files". If either path cannot be resolved, the file counts as outside.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            String base = context.getFilesDir().getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds a media store row with the current time as DATE_TAKEN, the JPEG MIME type and the
     * absolute path in the DATA column. The returned Uri is not used.
     */
    public static void addImageToGallery(final String filePath, final Context context) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * doInBackground downloads "ondemand/<name>" into the files directory off the main thread.
     * onPostExecute then copies it to external storage and registers it as a video. The task holds
     * its own context, taken from the constructor.
     */
    private class OnDemandLoader extends AsyncTask<String, String, String> {
        private Context context;
        private Boolean is_show_dialog;

        public OnDemandLoader(Context context, boolean is_show_dialog, WebView webView) {
            this.context = context;
            this.is_show_dialog = is_show_dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Uses only the first argument. The date sent is the value last saved under that file
         * name, or "0" if none was saved. The local path is returned whether or not the download
         * worked, so an earlier copy of the file is still used when this attempt fails.
         */
        @Override
        protected String doInBackground(String... f_url) {
            String filePath = "ondemand/" + f_url[0];
            File file = new File(context.getFilesDir(), filePath);
            DataStorePrefs prefs = new DataStorePrefs(context);
            String date = prefs.getStringByKey(f_url[0]);
            if (date == null) date = "0";
            boolean isLoad = download(filePath, f_url[0], date);
            Log.d("MoscowGarreZa", "OnDemandLoader isLoad: " + isLoad);
            Log.d("MoscowGarreZa", "OnDemandLoader file.getPath(): " + file.getPath());
            Log.d("MoscowGarreZa", "OnDemandLoader file.exists(): " + file.exists());

            return file.getPath();
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            Log.d("MoscowGarreZa", "Ondemand file path AsyncTask = " + path);
            File f = new File(path);
            Log.d("MoscowGarreZa", "Ondemand file path AsyncTask exists = " + f.exists());

            if (f.exists()) {
                // Keeps the text after the last "/". For example, ".../files/ondemand/clip.mp4"
                // gives "clip.mp4".
                int index = path.lastIndexOf("/");
                String filename = path.substring(index + 1, path.length());
                Log.d("MoscowGarreZa", "copyFile: filename = " + filename);

                FileInputStream inStream = null;// открываем соединение для чтения с исходным файлом
                try {
                    inStream = new FileInputStream(f);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
                try {

                    // Videos always go into a fixed "album/" folder at the top of external
                    // storage, not into the folder named after the app.
                    File myFile = new File(Environment.getExternalStorageDirectory(), "album/");
                    if (!myFile.exists()) {
                        myFile.mkdirs();
                    }
                    File filevideo = new File(myFile.getAbsolutePath(), filename);
                    filevideo.createNewFile();

                    FileOutputStream outStream = new FileOutputStream(filevideo); // Открываем соединение для записи, новый файл
                    try {
                        byte[] buf = new byte[4096]; // Переносим байты из входного файла в выходной
                        int len;
                        while ((len = inStream.read(buf)) > 0) {
                            outStream.write(buf, 0, len);
                        }
                    } finally {
                        outStream.close();
                    }
                    // The video is registered with the gallery as video/mp4.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    values.put(MediaStore.MediaColumns.DATA, filevideo.getPath());
                    context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Video is saved.", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the source stream whether or not the copy and the media store insert
                    // succeeded.
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }


        /**
         * Picks the server the same way parseWebSocketMessage does. With the alternate server, the
         * "server_schema" flag chooses https or http. Otherwise the application's default schema
         * is kept. Returns false only when an exception is thrown.
         */
        private boolean download(String file_to_save, String file_to_download, String date) {
            EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(context);
            EventVariable alt_server = eventSQLiteHelper.getEventVariable("server_alternate");
            boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
            Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
            boolean check_profile = false;
            if (alt_server != null) {
                Log.d("MoscowGarreZa", "server_alternate = " + alt_server.getVar_value());
                check_profile = alt_server.getVar_value().equalsIgnoreCase("true");
            }
            String schema = MoscowGarreZa.getInstance().schema;

            String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");

            String server = "";
            if ((server_check || check_profile) && !temp_alt_server.equalsIgnoreCase("")) {
                server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
                schema = new DataStorePrefs(context).getBooleanByKey("server_schema") ? "https" : "http";
            } else {
                server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
            }
            Log.d("MoscowGarreZa", "server = " + server);
            Log.d("MoscowGarreZa", "schema = " + schema);

            File file = new File(context.getFilesDir(), file_to_save);

            // A path that does not exist yet is not a directory, so on the first download its
            // parent, such as files/ondemand, is created.
            if (file.isDirectory()) {
                file.mkdirs();
            } else {
                File parentFile = file.getParentFile();
                if (parentFile.exists() == false) {
                    parentFile.mkdirs();
                }
            }

            InputStream i = null;
            OutputStream o = null;
            byte[] buffer = new byte[8192];
            int read = 0;
            try {
                // The format gets five values in this order: schema, server, the stored
                // "encrypt_key", the file name and the last saved date.
                String download_ondemand = String.format(Constants.Urls.download_ondemand,
                        schema, server, new DataStorePrefs(context).getStringByKey("encrypt_key"), file_to_download, date);
                // the auth key is kept out of the log
                Log.d("MoscowGarreZa", "download_ondemand url: " + String.format(Constants.Urls.download_ondemand,
                        schema, server, "***", file_to_download, date));
                URL url = new URL(download_ondemand);
                URLConnection urlConn = url.openConnection();
                // Reading a header opens the connection. With no X-Date header, nothing is
                // written, the current local file is kept, and the call still counts as a success.
                String x_date = urlConn.getHeaderField("X-Date");
                Log.d("MoscowGarreZa", "HTTPRequest X-Date : " + x_date);
                if (x_date == null) {
                    return true;
                } else {
                    // The body overwrites the local file in 8192-byte chunks.
                    i = new BufferedInputStream(urlConn.getInputStream());
                    o = new BufferedOutputStream(new FileOutputStream(file));
                    while ((read = i.read(buffer)) != -1) {
                        o.write(buffer, 0, read);
                    }
                    o.flush();
                    //Save new date to storage
                    DataStorePrefs dataStorePrefs = new DataStorePrefs(context);
                    // The header value is stored under the file name once the whole file is
                    // written, and is sent back as the date parameter on the next request for it.
                    dataStorePrefs.saveStringByKey(file_to_download, x_date);
                    return true;
                }
            } catch (Exception e) {
                Log.d("MoscowGarreZa", "Exception message = " + e.getMessage());
                return false;
            } finally {
                // Both streams are closed here on every path, and errors from closing are ignored.
                if (o != null) {
                    try {
                        o.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
                if (i != null) {
                    try {
                        i.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }
        }
    }

    /**
     * Works for both data_local and data_remote. Each key's value is read as text, so numbers and
     * booleans are stored as strings. The pair is inserted or updated in the event variable table
     * and added to the result as [key, seconds, value]. For example, {"device_os":"x"} returns
     * [["device_os",<seconds>,"x"]].
     */
    private String getJsonArrayVariable(JSONObject data) throws JSONException {
        JSONArray jarray2 = new JSONArray();
        String key;
        String value;

        EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(context);

        Iterator<String> keysIterator = data.keys();
        EventVariable eventVariable = null;
        while (keysIterator.hasNext()) {
            key = keysIterator.next();
            value = data.getString(key);
            // Unix time in seconds, worked out again for each key, so entries built in one call
            // can differ by a second.
            long time = System.currentTimeMillis() / 1000;
            String start = "none";
            // The first matching known prefix wins. "chats" is matched without its underscore, yet
            // stored as "chats_", so a key like "chatsOpen" is filed under "chats_".
            if (key.startsWith("device_")) {
                start = "device_";
            } else if (key.startsWith("access_")) {
                start = "access_";
            } else if (key.startsWith("contacts_")) {
                start = "contacts_";
            } else if (key.startsWith("organization_")) {
                start = "organization_";
            } else if (key.startsWith("event_")) {
                start = "event_";
            } else if (key.startsWith("personal_")) {
                start = "personal_";
            } else if (key.startsWith("stations_")) {
                start = "stations_";
            } else if (key.startsWith("messages_list_")) {
                start = "messages_list_";
            } else if (key.startsWith("chat_messages_")) {
                start = "chat_messages_";
            } else if (key.startsWith("chats")) {
                start = "chats_";
            } else if (key.startsWith("server_")) {
                start = "server_";
            } else if (key.startsWith("travel_")) {
                start = "travel_";
            }

            // For other keys, the prefix is everything up to and including the last underscore.
            // For example, "custom_theme_color" gives "custom_theme_", and a key with no
            // underscore gives "".
            if (start.equalsIgnoreCase("none")) {
                start = key.substring(0, key.lastIndexOf("_") + 1);
                Log.d("MoscowGarreZa", "prefix = " + start);
            }

            eventVariable = eventSQLiteHelper.getEventVariable(key);

            // A new key is inserted with its prefix. An existing row only gets the new value, and
            // the prefix stored when it was first inserted stays as it was.
            if (eventVariable == null) {
                eventSQLiteHelper.insertEventVariable(new EventVariable(key, value, start));
            } else {
                eventVariable.setVar_key(key);
                eventVariable.setVar_value(value);
                eventSQLiteHelper.updateEventVariable(eventVariable);
            }

            JSONArray jarray = new JSONArray();
            jarray.put(key).put(time).put(value);
            jarray2.put(jarray);
        }
        return jarray2.toString();
    }
}
