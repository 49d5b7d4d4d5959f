/*
 * Serves as the entry screen that either reuses content already downloaded or checks a PIN to set
 * the device up for an event. When the "content_available" preference is 1, it either opens
 * GarreZaWebView at once or runs the Update task, which checks the stored event GUID again,
 * re-authorises and refreshes content before opening the web view. Otherwise the CheckPin task
 * validates a typed, scanned or built-in PIN over HTTP, stores device variables, talks to the
 * server over sockets and routes to one of three screens by the returned auth type. Both tasks
 * share the activity's server field, its main-thread handler for toasts and the JsonUtils
 * singleton, whose parse call must come before its validity getters are read.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.HTTPRequest;
import ru.garreza.bayerconferenceprague2018.net.SocketManager;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.CoreMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.DataPacker;
import ru.garreza.bayerconferenceprague2018.utility.AlarmPushHelper;
import ru.garreza.bayerconferenceprague2018.utility.Authorise;
import ru.garreza.bayerconferenceprague2018.utility.Constants;
import ru.garreza.bayerconferenceprague2018.utility.ContentDownloader;
import ru.garreza.bayerconferenceprague2018.utility.ContentFileHelper;
import ru.garreza.bayerconferenceprague2018.utility.JsonUtils;
import ru.garreza.bayerconferenceprague2018.utility.Utility;
import ru.garreza.bayerconferenceprague2018.utility.qr.CaptureActivity;

public class MainActivity extends AppCompatActivity {
    private EditText editPin;
    private Button btn_login;
    private LinearLayout layout;
    private Button again;
    private Button qr_btn;
    /**
     * Assigned on the background thread by CheckPin and Update; registerGSM reads it, so it must
     * only be called after one of those assignments.
     */
    public String server;
    public int port;
    /**
     * Built when the activity is created, so it is bound to the main thread; background tasks post
     * toasts through it and pass it to ContentDownloader.download.
     */
    private Handler handler = new Handler();

    /**
     * Shared singleton: parsePinResponse stores the parsed state that getIsValid and getCheckAuth
     * later return, so those getters are meaningful only after a parse.
     */
    private JsonUtils jsonUtils = null;
    /**
     * Fetched lazily on first use inside registerGSM and reused after that.
     */
    private GoogleCloudMessaging gcm;


    /**
     * Chooses the first path: content marked as downloaded skips the PIN screen, and anything else
     * goes to PIN handling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts before any other setup, so it is active for the rest of startup.
        Fabric.with(this, new Crashlytics());
        jsonUtils = JsonUtils.getInstance();
        DataStorePrefs dataStore = new DataStorePrefs(this);
        // A value of 1 means an earlier CheckPin or Update run finished downloading; any other
        // value takes the PIN path.
        if(dataStore.getIntByKey("content_available") == 1){
            // The empty layout stays on screen while the Update dialog runs or until finish()
            // takes effect.
            setContentView(R.layout.empty_layout);
            if (dataStore.getBooleanByKey("quick_start")) {
                Log.d("MoscowGarreZa", "Quick start: skip update");
                Intent myIntentOK = new Intent(MainActivity.this, GarreZaWebView.class);
                // CLEAR_TOP together with finish() makes sure this activity does not stay on the
                // back stack behind the web view.
                myIntentOK.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntentOK);
                finish();
            }
            else{
                Log.d("MoscowGarreZa", "Quick start: update");
                // Refreshes content for the stored event before GarreZaWebView opens;
                // Update.onPostExecute picks the next screen.
                Update update = new Update(this, getString(R.string.check_update_content));
                update.execute();
            }
        }
        else {
            checkConstantPIN();
        }
    }

    /**
     * Handles a PIN that was saved under "pin_qr" while the "qr_activity" flag was set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //if we have pin from qr coder
        if (new DataStorePrefs(this).getBooleanByKey("qr_activity")) {
            // A null value means no PIN was saved, so no check starts, but the flag is cleared
            // anyway.
            String pin = new DataStorePrefs(this).getStringByKey("pin_qr");
            if (pin != null) {
                Log.d("MoscowGarreZa","pin from qr=" + pin);
                CheckPin task = new CheckPin(MainActivity.this, getString(R.string.ckecking_pin));
                task.execute(pin);
            }
            // The flag is cleared on every run of this block, so the same scanned PIN is not sent
            // again on the next resume.
            new DataStorePrefs(this).saveBooleanByKey("qr_activity", false);
        }
    }

    /**
     * On return from CaptureActivity this runs before onResume; requestCode and resultCode are
     * ignored, and any non-null "pin_qr" value is checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String pin = new DataStorePrefs(this).getStringByKey("pin_qr");
        if (pin != null)  {
            Log.d("MoscowGarreZa","pin from qr=" + pin);
            CheckPin task = new CheckPin(MainActivity.this, getString(R.string.ckecking_pin));
            task.execute(pin);
        }
    }

    /**
     * Runs on the CheckPin background thread, since gcm.register blocks on the network. It gets a
     * registration ID, sends a "push" command with the device ID and that ID through
     * SocketManager, then inserts or updates the "device_push_token" row. NullPointerException and
     * IOException are logged and swallowed, so a failure here never stops the CheckPin download
     * that follows.
     */
    private void registerGSM(String device_id) {
        String regid;
        Log.d("MoscowGarreZa","registerGSM " + device_id);
        EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(MainActivity.this);
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            }
            // If register throws, nothing is sent and no token is stored, because control jumps
            // straight to a catch block.
            regid = gcm.register("YOUR_GCM_SENDER_ID");
            Log.d("MoscowGarreZa","Device registered, registration ID=" + regid);

            CommandMessage subscribe = new CommandMessage(MainActivity.this, "push", device_id, regid);
            CoreMessage _msg1 = new CoreMessage(MainActivity.this, CoreMessage.PRIORITY_HIGH, subscribe, false);
            byte[] _msg = DataPacker.pack(_msg1);
            // Uses the server field set earlier in CheckPin.doInBackground together with the
            // common server port.
            SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
            socketManager.send(_msg);

            // Upsert: a missing row is inserted, and an existing row gets its key and value
            // overwritten with the new registration ID.
            EventVariable variable_push_token = eventSQLiteHelper.getEventVariable("device_push_token");
            if (variable_push_token == null) {
                EventVariable eventVariable = new EventVariable("device_push_token", regid, "device_");
                eventSQLiteHelper.insertEventVariable(eventVariable);
            } else {
                variable_push_token.setVar_key("device_push_token");
                variable_push_token.setVar_value(regid);
                eventSQLiteHelper.updateEventVariable(variable_push_token);
            }
        }
        catch (NullPointerException ex) {
            Log.d("MoscowGarreZa", "Error :" + ex.getMessage());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.d("MoscowGarreZa","Error :" + e.getMessage());
        }
    }

    /**
     * An empty pin string resource shows the manual entry screen; a non-empty one is checked at
     * once, with a retry button for failures.
     */
    private void checkConstantPIN() {
        if (getString(R.string.pin).equalsIgnoreCase("")) {
            initViews();
        }
        else {
            setContentView(R.layout.empty_layout);
            // The again button exists only on this path, which is why onPostExecute touches it
            // only when the pin resource is non-empty.
            again = (Button) findViewById(R.id.btn_again);
            again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden while a check is running; onPostExecute shows it again
                    // for the error results that allow a retry.
                    v.setVisibility(View.INVISIBLE);
                    CheckPin task = new CheckPin(MainActivity.this, getString(R.string.ckecking_pin));
                    task.execute(getString(R.string.pin));
                }
            });
            // The first check starts without waiting for a tap.
            CheckPin task = new CheckPin(MainActivity.this, getString(R.string.ckecking_pin));
            task.execute(getString(R.string.pin));
        }
    }

    /**
     * Builds the manual PIN screen: a text field, a login button and a button that starts QR
     * scanning.
     */
    private void initViews() {
        setContentView(R.layout.activity_pin_request);
        editPin = (EditText) findViewById(R.id.editPin);
        // Touching the field gives back the focusability that touching the outer layout takes
        // away; returning false lets normal handling such as placing the cursor go on.
        editPin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        layout = (LinearLayout)findViewById(R.id.wrap_pin_layout);
        // Touching outside the field hides the keyboard and makes the field unfocusable, so it
        // does not grab focus again by itself.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                hideKeyboard(view);
                editPin.setFocusable(false);
                return false;
            }
        });
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = editPin.getText().toString();
                // Only an empty entry is rejected here; other characters are stripped later in
                // doInBackground, so "ab-12" is sent as "ab12".
                if (pin.equalsIgnoreCase("")) {
                    editPin.setError(getString(R.string.incorrect_pin));
                }
                else {
                    CheckPin task = new CheckPin(MainActivity.this, getString(R.string.ckecking_pin));
                    task.execute(pin);
                    hideKeyboard(layout);
                }
            }
        });
        qr_btn = (Button) findViewById(R.id.btn_qr);
        qr_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                // Starts CaptureActivity with request code 1; the PIN it yields is read from the
                // "pin_qr" preference in onActivityResult and onResume, not from the result
                // Intent.
                intent.putExtra("pin_qr", 1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 1);
            }
        });
    }

    protected void hideKeyboard(View view)
    {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Each background task returns one of these values, and its onPostExecute switches on the
     * value to pick the next screen or error message.
     */
    public enum ResponseCheck {
        OK,
        PUSH,
        NETWORK_ERROR,
        PIN_ERROR,
        AUTHORISE_ERROR,
        DOWNLOAD_ERROR,
        PULL,
        HTML,
        DateError,
        AuthChange,
    }

    /**
     * Validates the PIN given as params[0], records device details, registers with the server and
     * downloads content, then routes by the result. Only one task result reaches onPostExecute,
     * where the UI changes happen.
     */
    public class CheckPin extends AsyncTask<String, String, ResponseCheck> {
        private Context context;
        private ProgressDialog dialog;
        private String message_info;
        private String pin;

        public CheckPin(MainActivity activity, String message_info) {
            this.message_info = message_info;
            context = activity;
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it;
            // messages change only through publishProgress.
            dialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(message_info);
            dialog.show();
        }

        @Override
        public void onProgressUpdate(String... values) {
            dialog.setMessage(values[0]);
        }

        @Override
        protected ResponseCheck doInBackground(String... params) {
            // Both checks must pass; failing either returns NETWORK_ERROR before any request is
            // made.
            boolean hasConnection = Utility.isNetworkAvailable(context) && Utility.isNetworkActive();
            if (!hasConnection)
                return ResponseCheck.NETWORK_ERROR;
            else {
                Log.d("MoscowGarreZa Dev","Pin = "+params[0]);
                pin = params[0];
                // Keeps only ASCII letters and digits, so "12 34-AB" becomes "1234AB"; this
                // cleaned value goes into the URL and is stored as the event GUID.
                pin = pin.replaceAll("[^a-zA-Z0-9]", "");
                Log.d("MoscowGarreZa","Participant PIN =" + pin);
                // The check URL is filled with the common server address and the cleaned PIN.
                String str_pin_request = String.format(Constants.Urls.check_pin, MoscowGarreZa.getInstance().getCOMMON_SERVER_IP(), pin);
                HTTPRequest _http_pin_request = new HTTPRequest(str_pin_request);
                String response = _http_pin_request.sendGetRequest();
                Log.d("MoscowGarreZa", "Response from pin request = " + response);
                // An empty response counts as a bad PIN and returns PIN_ERROR in the else branch
                // at the end.
                if(!response.equalsIgnoreCase("")){
                    // Returns the auth type string and stores the validity flag read on the next
                    // line.
                    String auth_type = jsonUtils.parsePinResponse(context,response);
                    if(!jsonUtils.getIsValid()){
                        return  ResponseCheck.DateError;
                    }
                    else{
                        DataStorePrefs prefs = new DataStorePrefs(context);
                        // Stored for later runs: Update uses it as the PIN, and the html branch
                        // encrypts it.
                        prefs.saveStringByKey("event_guid", pin);
                        boolean hasConnectionNow;
                        // Three branches: "push" and "html" are matched case-insensitively, and
                        // any other type falls through to PULL at the end.
                        if(auth_type.equalsIgnoreCase("push")){
                            EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(MainActivity.this);
                            server = Utility.getServerIp(MainActivity.this);
                            Log.d("MoscowGarreZa","server = " + server);
                            // Each variable is inserted only if missing and never overwritten, so
                            // a later PIN does not replace an existing "event_guid" row.
                            if(eventSQLiteHelper.getEventVariable("device_guid") == null) {
                                EventVariable eventVariable = new EventVariable("device_guid", Utility.getDeviceID(MainActivity.this), "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            if(eventSQLiteHelper.getEventVariable("device_platform") == null){
                                EventVariable eventVariable = new EventVariable("device_platform", "android", "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            if(eventSQLiteHelper.getEventVariable("event_guid") == null) {
                                EventVariable eventVariable = new EventVariable("event_guid", pin, "event_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            // Both version strings stay empty if the package lookup fails, and the
                            // empty values are then stored.
                            String versionCode = "";
                            String versionName = "";
                            try {
                                PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                                versionName =  pInfo.versionName;
                                versionCode = "" + pInfo.versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if(eventSQLiteHelper.getEventVariable("device_platform_version") == null){
                                EventVariable eventVariable = new EventVariable("device_platform_version", versionCode, "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            if(eventSQLiteHelper.getEventVariable("device_platform_version_name") == null){
                                EventVariable eventVariable = new EventVariable("device_platform_version_name", versionName, "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            DataStorePrefs d_prefs = new DataStorePrefs(context) ;
                            // The same device ID goes to preferences so registerGSM can read it
                            // back below.
                            d_prefs.saveStringByKey("device_guid",Utility.getDeviceID(MainActivity.this));

                            publishProgress(getString(R.string.authorization));

                            // Sends the "register" command through SocketManager before
                            // authorising.
                            CommandMessage msg = new CommandMessage(MainActivity.this, "register", null);
                            CoreMessage msg1 = new CoreMessage(MainActivity.this, msg, false);
                            byte[] _msg = DataPacker.pack(msg1);
                            SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                            socketManager.send(_msg);

                            Authorise authorise = new Authorise(MainActivity.this);

                            // On success the device registers for push messages and downloads
                            // content; on failure a toast is posted and AUTHORISE_ERROR returned.
                            if(authorise.authorise()){
                                registerGSM(new DataStorePrefs(MainActivity.this).getStringByKey("device_guid"));

                                publishProgress(context.getString(R.string.prepare_to_download));
                                // Connectivity is checked again right before the download, since
                                // the first check was made before several network calls.
                                hasConnectionNow = Utility.isNetworkAvailable(context) && Utility.isNetworkActive();
                                if (!hasConnectionNow)
                                    return ResponseCheck.NETWORK_ERROR;
                                ContentDownloader contentDownloader = new ContentDownloader(context, false);
                                // The file list is fetched before download, which then reports
                                // success or failure.
                                contentDownloader.getListOfFiles();
                                if (!contentDownloader.download(dialog, handler)) {
                                    return ResponseCheck.DOWNLOAD_ERROR;
                                }
                                // The download's update date is saved, then the content file is
                                // parsed and offline notifications are scheduled before PUSH is
                                // returned.
                                new DataStorePrefs(context).saveIntByKey("update_date", contentDownloader.getUpdate_date());
                                new ContentFileHelper(context).parseContentFile();
                                new AlarmPushHelper(context).setOfflinePush();
                                return ResponseCheck.PUSH;
                            }
                            else{
                                // Toasts must be shown on the UI thread, so the call is posted to
                                // the main-thread handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getResources().getString(R.string.server_error) + "(" + 404 + ")", Toast.LENGTH_LONG).show();
                                    }
                                });
                                return ResponseCheck.AUTHORISE_ERROR;
                            }
                        }
                        else if (auth_type.equalsIgnoreCase("html")){
                            server = Utility.getServerIp(MainActivity.this);
                            Log.d("MoscowGarreZa","server = " + server);
                            EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(MainActivity.this);
                            if(eventSQLiteHelper.getEventVariable("device_guid") == null) {
                                EventVariable eventVariable = new EventVariable("device_guid", Utility.getDeviceID(MainActivity.this), "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            if(eventSQLiteHelper.getEventVariable("device_platform") == null){
                                EventVariable eventVariable = new EventVariable("device_platform", "android", "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            if(eventSQLiteHelper.getEventVariable("event_guid") == null) {
                                EventVariable eventVariable = new EventVariable("event_guid", pin, "event_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            String versionCode = "";
                            String versionName = "";
                            try {
                                PackageInfo pInfo = MainActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                                versionName =  pInfo.versionName;
                                versionCode = "" + pInfo.versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if(eventSQLiteHelper.getEventVariable("device_platform_version") == null){
                                EventVariable eventVariable = new EventVariable("device_platform_version", versionCode, "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            if(eventSQLiteHelper.getEventVariable("device_platform_version_name") == null){
                                EventVariable eventVariable = new EventVariable("device_platform_version_name", versionName, "device_");
                                eventSQLiteHelper.insertEventVariable(eventVariable);
                            }
                            DataStorePrefs d_prefs = new DataStorePrefs(context) ;
                            d_prefs.saveStringByKey("device_guid",Utility.getDeviceID(MainActivity.this));

                            publishProgress(getString(R.string.authorization));

                            // Sets up the same device variables as the push branch, then keeps its
                            // own socket open to read the server's replies until an "update"
                            // command arrives.
                            boolean mIsStopped = false;
                            // Replaces the current thread's StrictMode policy with one that
                            // permits network access.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
                            StrictMode.setThreadPolicy(policy);
                            try {
                                InetAddress inetAddress = InetAddress.getByName(server);
                                Log.d("SocketService", "InetAddress = " + inetAddress.toString());
                                // Connects directly to the resolved server on port 8090 instead of
                                // going through SocketManager, since this branch must read the
                                // replies.
                                Socket mSocket = new Socket(inetAddress, 8090);
                                mSocket.setTcpNoDelay(true);
                                mSocket.setSoLinger(false, 0);
                                mSocket.setReceiveBufferSize(4096);
                                OutputStream mOutputStream =    new BufferedOutputStream(mSocket.getOutputStream());
                                InputStream mInputStream = new BufferedInputStream(mSocket.getInputStream());

                                // The same "register" command as the push branch is packed and
                                // written once, then flushed.
                                CommandMessage msg = new CommandMessage(context, "register", null);
                                CoreMessage msg1 = new CoreMessage(context, msg, false);
                                byte[] _msg = DataPacker.pack(msg1);

                                if (mOutputStream != null) {

                                    mOutputStream.write(_msg);
                                    mOutputStream.flush();
                                }

                                Log.d("SocketService", "mSocket.isConnected() = " + mSocket.isConnected());
                                Log.d("SocketService", "mSocket.isClosed() = " + mSocket.isClosed());
                                Log.d("SocketService", "(!mSocket.isConnected() || mSocket.isClosed()) = " + (!mSocket.isConnected() || mSocket.isClosed()));
                                // Read the socket until the server sends the "update" command
                                String partial = "";
                                while ((!mIsStopped) && (mSocket.isConnected()) && (!mSocket.isClosed())) {
                                    int FROM_SERVER_BUFFER_SIZE = 4096;
                                    // Wait for the next bytes; -1 means the server closed the connection
                                    mInputStream.mark(1);
                                    if (mInputStream.read() == -1) break;
                                    mInputStream.reset();
                                    int length = mInputStream.available();

                                    if (length != 0) {
                                        // Reads are capped at 4096 bytes; whatever is left stays
                                        // in the stream for the next loop turn.
                                        if (length > FROM_SERVER_BUFFER_SIZE) {
                                            length = FROM_SERVER_BUFFER_SIZE;
                                        }
                                        final byte[] buffer = new byte[length];
                                        mInputStream.read(buffer, 0, buffer.length);

                                        String received = partial + new String(buffer);
                                        Log.d("SocketService", "thread reading from socket: " + buffer.length);
                                        Log.d("SocketService", "thread reading from socket: " + received);
                                        // Only the text from the first "{" to the last "}" is
                                        // parsed, so bytes around the JSON are ignored. For
                                        // example, xx{"command":"update"}yy yields
                                        // {"command":"update"}. A message split across reads is
                                        // kept until its closing "}" has come.
                                        int index_first = received.indexOf("{");
                                        int index_last = received.lastIndexOf("}");
                                        // Example: a read of {"command":"up gives first 0 and last
                                        // -1, so it is kept whole; the next read date"} is
                                        // appended, and the joined text parses. Text with no
                                        // braces gives -1 for both and is dropped.
                                        partial = index_last < index_first ? received : "";
                                        // Parsing runs only when a brace pair exists and the text
                                        // holds "command"; any other text is skipped without
                                        // error.
                                        if (index_first >= 0 && index_last > index_first && received.contains("command")) {
                                            received = received.substring(index_first, index_last + 1);
                                            Log.d("SocketService", "Substring recieved: " + received);
                                            JSONObject json_out_msg = new JSONObject(received);
                                            String command = json_out_msg.getString("command");
                                            Log.d("SocketService", "Substring recieved command: " + command);
                                            // "data" is skipped, and any other command except
                                            // "update" also just goes round the loop again.
                                            if (command.equalsIgnoreCase("data")) {
                                                continue;
                                            } else if (command.equalsIgnoreCase("update")) {
                                                DataStorePrefs prefs_s = new DataStorePrefs(context);
                                                // The event GUID is RSA-encrypted and then
                                                // URI-encoded twice, so a "+" becomes "%2B" and then
                                                // "%252B" before being saved as "encrypt_key".
                                                String encrypt_key = Utility.encryptRsa(prefs_s.getStringByKey("event_guid"));
                                                String auth = Uri.encode(Uri.encode(encrypt_key));
                                                prefs_s.saveStringByKey("encrypt_key", auth);
                                                publishProgress(context.getString(R.string.prepare_to_download));
                                                hasConnectionNow = Utility.isNetworkAvailable(context) && Utility.isNetworkActive();
                                                // The socket is closed before the connectivity
                                                // result is acted on, so both outcomes leave it
                                                // closed.
                                                mSocket.close();
                                                if (!hasConnectionNow)
                                                    return ResponseCheck.NETWORK_ERROR;

                                                ContentDownloader contentDownloader = new ContentDownloader(context, true);
                                                contentDownloader.getListOfFiles();

                                                // A failed download returns DOWNLOAD_ERROR; success
                                                // returns HTML, which opens HtmlAuthWebview.
                                                if (!contentDownloader.download(dialog, handler)) {
                                                    return ResponseCheck.DOWNLOAD_ERROR;
                                                }
                                                Log.d("SocketService", "Udpate is downloaded");
                                                return ResponseCheck.HTML;
                                            }
                                        }

                                    }
                                }
                                // Reached when the server closes the connection; like any caught
                                // exception below, this falls through to return PULL.
                                mSocket.close();
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            } catch (SocketException se) {
                                se.printStackTrace();
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                            } catch (JSONException jxe) {
                                jxe.printStackTrace();
                            }
                        }
                        // Both the fall-through from the html branch and every unmatched auth type
                        // end here, and PULL opens AuthActivity.
                        server = Utility.getServerIp(MainActivity.this);
                        Log.d("MoscowGarreZa","server = " + server);
                        return ResponseCheck.PULL;
                    }

                }
                else
                    return ResponseCheck.PIN_ERROR;
            }
        }

        @Override
        protected void onPostExecute(ResponseCheck result) {
            if (dialog.isShowing())
                dialog.dismiss();
            Log.d("MoscowGarreZa", "result = " + result);
            switch (result) {
                case PUSH:
                    Intent myIntent = new Intent(MainActivity.this, GarreZaWebView.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    finish();
                    break;
                case HTML:
                    Intent html_auth = new Intent(MainActivity.this, HtmlAuthWebview.class);
                    html_auth.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(html_auth);
                    finish();
                    break;
                // CheckPin never returns AuthChange, so this case is never reached by this task.
                case AuthChange:
                    break;
                case PULL:
                    Intent auth_intent = new Intent(MainActivity.this, AuthActivity.class);
                    auth_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(auth_intent);
                    finish();
                    break;
                case AUTHORISE_ERROR:
                    // again was only assigned in checkConstantPIN, so it is shown only when the
                    // pin resource is non-empty.
                    if (!getString(R.string.pin).equalsIgnoreCase(""))
                        again.setVisibility(View.VISIBLE);
                    Toast.makeText(context, R.string.auth_error, Toast.LENGTH_LONG).show();
                    break;
                case PIN_ERROR:
                    // On the manual screen the error shows on the field; with a built-in PIN the
                    // retry button and a toast are shown.
                    if (getString(R.string.pin).equalsIgnoreCase(""))
                        editPin.setError(getString(R.string.incorrect_pin));
                    else {
                        again.setVisibility(View.VISIBLE);
                        Toast.makeText(context, R.string.incorrect_pin, Toast.LENGTH_LONG).show();
                    }
                    break;
                case DOWNLOAD_ERROR:
                    if (!getString(R.string.pin).equalsIgnoreCase(""))
                        again.setVisibility(View.VISIBLE);
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_ERROR:
                    if (!getString(R.string.pin).equalsIgnoreCase(""))
                        again.setVisibility(View.VISIBLE);
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                    break;
                // Only a toast is shown, and the screen stays as it is.
                case DateError:
                    Toast.makeText(context, R.string.date_error, Toast.LENGTH_LONG).show();
                    break;

            }
        }
    }

    /**
     * Checks the stored event GUID again, re-authorises with the chosen server and refreshes
     * downloaded content, then opens the web view or restarts this activity.
     */
    public class Update extends AsyncTask<String,String, ResponseCheck> {
        private Context context;
        private ProgressDialog dialog;
        private String message_info;

        public Update(MainActivity activity, String message_info) {
            this.message_info = message_info;
            context = activity;
            dialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(message_info);
            dialog.show();
        }

        @Override
        public void onProgressUpdate(String... values) {dialog.setMessage(values[0]);
        }

        @Override
        protected ResponseCheck doInBackground(String... params) {
            Log.d("MoscowGarreZa","Update AsyncTask doInBackground");
            ResponseCheck check;
            boolean hasConnection = Utility.isNetworkAvailable(context) && Utility.isNetworkActive();
            if (!hasConnection)
                return ResponseCheck.NETWORK_ERROR;
            else {

                // Uses the "event_guid" saved by an earlier CheckPin run instead of a typed PIN.
                String str_pin_request = String.format(Constants.Urls.check_pin, MoscowGarreZa.getInstance().getCOMMON_SERVER_IP(), new DataStorePrefs(context).getStringByKey("event_guid"));

                HTTPRequest _http_pin_request = new HTTPRequest(str_pin_request);
                String response = _http_pin_request.sendGetRequest();
                Log.d("MoscowGarreZa", "Response from pin request = " + response);
                // When the response is empty nothing is parsed, so the checks below read whatever
                // state the singleton already holds.
                if(!response.equalsIgnoreCase("")){
                    jsonUtils.parsePinResponse(context,response);

                }

                // Failed auth clears "content_available" and "update_date"; onPostExecute then
                // restarts the activity, which takes the PIN path.
                if(!jsonUtils.getCheckAuth()){
                    new DataStorePrefs(context).saveIntByKey("content_available",0);
                    new DataStorePrefs(context).saveIntByKey("update_date", 0);
                    return ResponseCheck.AUTHORISE_ERROR ;
                }
                if(!jsonUtils.getIsValid()){

                    return ResponseCheck.DateError;
                }
                else{
                    EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(context);
                    // The alternate address is used when the "server_address_enabled" preference
                    // is true or the "server_alternate" variable equals "true" in any case, and
                    // the stored "ALTER_SERVER_IP" is non-empty. For example, a false preference,
                    // a variable of "TRUE" and a stored address select that address; an empty
                    // stored address falls back to the common server.
                    EventVariable variable = eventSQLiteHelper.getEventVariable("server_alternate");
                    boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
                    Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
                    boolean check_profile = false;
                    if(variable != null){
                        Log.d("MoscowGarreZa", "server_alternate = " + variable.getVar_value());
                        if(variable.getVar_value().equalsIgnoreCase("true")) check_profile = true;
                        else check_profile = false;
                    }

                    String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
                    if((server_check || check_profile) && !temp_alt_server.equalsIgnoreCase("")){
                         server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
                    }
                    else {
                        server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
                    }

                    Log.d("MoscowGarreZa","server = " + server);

                    publishProgress(getString(R.string.authorization));

                    Authorise authorise = new Authorise(context);

                    if(authorise.authorise()){
                        // Sends an "online" command rather than "register", because the device was
                        // set up on an earlier run.
                        CommandMessage msg = new CommandMessage(context, "online", null);
                        CoreMessage msg1 = new CoreMessage(context, msg, false);
                        byte[] _msg = DataPacker.pack(msg1);
                        SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                        socketManager.send(_msg);


                        publishProgress(context.getString(R.string.prepare_to_download));

                        ContentDownloader contentDownloader = new ContentDownloader(context,false);
                        contentDownloader.getListOfFiles();
                        // If the download fails, the content file on disk is still parsed and
                        // NETWORK_ERROR is returned; onPostExecute handles that in its default
                        // branch, which still opens the web view.
                        if (!contentDownloader.download(dialog,handler)) {
                            new ContentFileHelper(context).parseContentFile();
                            return ResponseCheck.NETWORK_ERROR;
                        }
                        new DataStorePrefs(context).saveIntByKey("update_date", contentDownloader.getUpdate_date());
                        new ContentFileHelper(context).parseContentFile();
                        new AlarmPushHelper(context).setOfflinePush();
                        check = ResponseCheck.OK;
                    }
                    else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.server_error) + "(" + 404 + ")", Toast.LENGTH_LONG).show();
                            }
                        });
                        return ResponseCheck.AUTHORISE_ERROR;
                    }
                }
            }

            // Reached only through the success path, where check has been set to OK.
            return check;
        }
        @Override
        protected void onPostExecute(ResponseCheck result) {
            // AUTHORISE_ERROR restarts this activity, DateError only shows a toast, and every
            // other result, including OK and NETWORK_ERROR, opens GarreZaWebView.
            if (dialog.isShowing()) dialog.dismiss();
            switch (result) {
                case AUTHORISE_ERROR:
                    new DataStorePrefs(context).saveIntByKey("content_available",0);
                    new DataStorePrefs(context).saveIntByKey("update_date", 0);
                    // The launching Intent is saved before finish(), then restarted; the reset
                    // "content_available" makes the new instance show the PIN path.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                    break;
                case DateError:
                    Toast.makeText(context, R.string.date_error, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Log.d("MoscowGarreZa","Update AsyncTask onPostExecute result = " + result);
                    Intent myIntentOK = new Intent(MainActivity.this, GarreZaWebView.class);
                    myIntentOK.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntentOK);
                    finish();
                    break;
            }


        }
    }
}
