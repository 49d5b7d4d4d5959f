/*
 * A login screen that takes a participant PIN, typed in or read from a QR scan, and runs the full
 * sign-in and content setup on a background task. LoadContent stores device and app details in the
 * event database. It then picks the server, sends an "online" message, authorises, registers for
 * push messages and downloads and parses the event content. On OK it opens the web view and closes
 * this screen; any failure shows a toast and leaves the screen open. The server field is set
 * inside doInBackground before registerGSM reads it. The handler posts toasts to the main thread
 * from background work and is also passed to the downloader.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import java.io.IOException;

import ru.garreza.bayerconferenceprague2018.R;
import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.SocketManager;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.CoreMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.DataPacker;
import ru.garreza.bayerconferenceprague2018.utility.AlarmPushHelper;
import ru.garreza.bayerconferenceprague2018.utility.Authorise;
import ru.garreza.bayerconferenceprague2018.utility.ContentDownloader;
import ru.garreza.bayerconferenceprague2018.utility.ContentFileHelper;
import ru.garreza.bayerconferenceprague2018.utility.Utility;
import ru.garreza.bayerconferenceprague2018.utility.qr.CaptureActivity;

public class AuthActivity extends AppCompatActivity{

    private EditText editParticipantPin;
    private LinearLayout layout;
    private Button btn_login;

    /**
     * Set in LoadContent.doInBackground; registerGSM sends its push subscription to this address,
     * so it must be chosen first.
     */
    public String server;
    private GoogleCloudMessaging gcm;
    /**
     * Set true in onCreate and cleared after an authorisation failure.
     */
    public boolean is_first;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from the
     * background task run on the UI thread.
     */
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        is_first=true;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The QR path delivers the PIN through preferences rather than an activity result. The
        // "qr_activity" flag is cleared even when no PIN was stored, so each scan is processed at
        // most once.
        if(new DataStorePrefs(this).getBooleanByKey("qr_activity"))
        {
            String pin = new DataStorePrefs(this).getStringByKey("pin_qr");
            if(pin!=null) {
                Log.d("MoscowGarreZa", "pin from qr received");

                //check user pin variables in database
                LoadContent loadContent = new LoadContent(AuthActivity.this, getString(R.string.authorization));
                loadContent.execute(pin);
            }
            new DataStorePrefs(this).saveBooleanByKey("qr_activity", false);
        }
    }

    /**
     * Takes the PIN as its single parameter and reports progress strings into the dialog. It
     * returns a ResponseCheck that onPostExecute turns into navigation or a toast.
     */
    public class LoadContent extends AsyncTask<String, String, MainActivity.ResponseCheck>
    {
        private ProgressDialog dialog;
        private Context context;
        private String pin;
        private String message_info;
        public LoadContent(AuthActivity activity, String message_info)
        {
            this.message_info=message_info;
            this.context = activity;
            // Indeterminate and not cancelable, so the user cannot dismiss it while the task runs.
            dialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(message_info);
            dialog.show();
        }

        @Override
        public void onProgressUpdate(String... values)
        {
            // Only the first progress value is shown.
            dialog.setMessage(values[0]);
        }

        @Override
        protected MainActivity.ResponseCheck doInBackground(String... params) {
            pin = params[0];
            // Removes every character that is not an ASCII letter or digit; for example "ab-12 3"
            // becomes "ab123".
            pin=pin.replaceAll("[^a-zA-Z0-9]","");
            Log.d("MoscowGarreZa","Participant PIN received");
            boolean hasConnection;
            // Requires both an available network and an active connection; the same check is
            // repeated after authorisation.
            hasConnection = Utility.isNetworkAvailable(context) && Utility.isNetworkActive();

            if (!hasConnection) {
                return MainActivity.ResponseCheck.NETWORK_ERROR;
            } else {

                //save guid, platform
                //check user pin variables in database
                EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(context);

                EventVariable variable_device_id = eventSQLiteHelper.getEventVariable("device_guid");

                // Database rows are inserted only when missing, so the first stored device_guid
                // stays. The preference copy saved further down is overwritten with the current
                // PIN on every run.
                if (variable_device_id == null) {
                    eventSQLiteHelper.insertEventVariable(new EventVariable("device_guid", pin, "device_"));
                }

                EventVariable variable_device_platform = eventSQLiteHelper.getEventVariable("device_platform");

                if (variable_device_platform == null) {
                    eventSQLiteHelper.insertEventVariable(new EventVariable("device_platform", "android", "device_"));
                }

                EventVariable variable_device_event_id = eventSQLiteHelper.getEventVariable("event_guid");

                if (variable_device_event_id == null) {
                    // The event GUID is copied from preferences the first time only.
                    eventSQLiteHelper.insertEventVariable(new EventVariable("event_guid", new DataStorePrefs(context).getStringByKey("event_guid"), "event_"));
                }

                //save app version
                String versionName = "";
                String versionCode = "";
                // If the package lookup fails, both version strings stay empty and those empty
                // values are stored.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionName = pInfo.versionName;
                    versionCode = pInfo.versionCode + "";

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                EventVariable variable_device_platform_version = eventSQLiteHelper.getEventVariable("device_platform_version");

                if (variable_device_platform_version == null) {
                    eventSQLiteHelper.insertEventVariable(new EventVariable("device_platform_version", versionCode, "device_"));
                }

                EventVariable variable_device_platform_version_name = eventSQLiteHelper.getEventVariable("device_platform_version_name");

                if (variable_device_platform_version_name == null) {
                    eventSQLiteHelper.insertEventVariable(new EventVariable("device_platform_version_name", versionName, "device_"));
                }

                new DataStorePrefs(context).saveStringByKey("device_guid", pin);


                //check if server sends alternate server address
                EventVariable variable_server_alternate = eventSQLiteHelper.getEventVariable("server_alternate");
                boolean server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
                Log.d("MoscowGarreZa","server_address_enabled Auth = "+server_check);

                boolean check_profile=false;
                if(variable_server_alternate!=null)
                {
                    Log.d("MoscowGarreZa","server_alternate = "+variable_server_alternate.getVar_value());
                    // The database flag counts as on for any case of "true", for example "TRUE".
                    if(variable_server_alternate.getVar_value().equalsIgnoreCase("true"))
                    {
                        check_profile=true;
                    }
                }
                String temp_alt_server=new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");

                // The alternate address is used only when a switch is on and a non-empty address
                // is stored. For example, with the preference off, the database flag "TRUE" and an
                // empty stored address, the common server is chosen.
                if((server_check || (check_profile)) && (temp_alt_server.equalsIgnoreCase("")==false))
                {
                    server=new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
                }
                else {
                    server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
                }

                Log.d("MoscowGarreZa","server = "+server);

                //send online status
                CommandMessage msg = new CommandMessage(context, "online", null);

                CoreMessage core = new CoreMessage(context, msg, false);
                byte[] _msg = DataPacker.pack(core);

                SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                // The "online" status is sent before authorisation, and its outcome is not
                // checked.
                socketManager.send(_msg);

                //get authorise packet
                Authorise authorise = new Authorise(context);

                // On failure a "(404)" server-error toast is posted through the handler, and
                // onPostExecute then shows the authorisation-error toast as well.
                if (!authorise.authorise()) {
                    AuthActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.server_error)+"(404)", Toast.LENGTH_LONG).show();
                        }
                    });
                    return MainActivity.ResponseCheck.AUTHORISE_ERROR;
                }

                //device registration for push notification
                registerGSM(pin);

                //Prepare to dowload other data
                publishProgress(context.getString(R.string.prepare_to_download));
                // Connectivity is checked again after authorisation and push registration, before
                // the download starts.
                hasConnection = Utility.isNetworkAvailable(context) && Utility.isNetworkActive();
                if (!hasConnection) {
                    return MainActivity.ResponseCheck.NETWORK_ERROR;
                }

                //get file list
                ContentDownloader contentDownloader = new ContentDownloader(context, false);
                // The file list is fetched first, and download() then works from it using the
                // dialog and handler for progress.
                contentDownloader.getListOfFiles();

                //download all files
                if (!contentDownloader.download(dialog, handler)) {
                    // The update date and content parsing below run only after every file
                    // downloaded successfully.
                    return MainActivity.ResponseCheck.DOWNLOAD_ERROR;
                }

                //if everything is ok write info in configs
                new DataStorePrefs(context).saveIntByKey("update_date", contentDownloader.getUpdate_date());

                ContentFileHelper contentFileHelper = new ContentFileHelper(context);
                // Parses the downloaded content file, then schedules offline push alarms as the
                // last setup step.
                contentFileHelper.parseContentFile();

                AlarmPushHelper alarmPushHelper = new AlarmPushHelper(context);
                alarmPushHelper.setOfflinePush();

                return MainActivity.ResponseCheck.OK;
            }
        }


        @Override
        protected void onPostExecute(final MainActivity.ResponseCheck result) {
            // The dialog is dismissed before any result handling, so toasts are not shown under
            // it.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.d("MoscowGarreZa", "result = " + result);

            switch (result) {
                case OK:
                    Intent myIntent = new Intent(AuthActivity.this, GarreZaWebView.class);
                    // CLEAR_TOP together with finish() removes the login screen, so Back does not
                    // return to it.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AuthActivity.this.startActivity(myIntent);
                    AuthActivity.this.finish();
                    break;
                case AUTHORISE_ERROR:
                    Toast.makeText(context, R.string.auth_error, Toast.LENGTH_LONG).show();
                    is_first=false;
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                    break;
                // Download failures show the same internet-error message as network failures.
                case DOWNLOAD_ERROR:
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    private void initView() {
        setContentView(R.layout.activity_device_pin_request);
        editParticipantPin = (EditText) findViewById(R.id.editPin);
        // Tapping the field makes it focusable again after the layout touch removed focusability.
        // Returning false lets normal touch handling place the cursor and open the keyboard.
        editParticipantPin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        layout = (LinearLayout) findViewById(R.id.wrap_pin_layout);
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                hideKeyboard(view);
                // Tapping outside the field hides the keyboard and drops focus from the field.
                editParticipantPin.setFocusable(false);

                return false;
            }
        });

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = editParticipantPin.getText().toString();
                // Only a literally empty field is rejected. Input such as "---" passes here and
                // becomes an empty PIN once doInBackground strips it.
                if (pin.equalsIgnoreCase("")) {
                    editParticipantPin.setError(getString(R.string.incorrect_pin));
                } else {

                    //check user pin variables in database
                    LoadContent loadContent = new LoadContent(AuthActivity.this, getString(R.string.authorization));
                    loadContent.execute(pin);
                }
                // The keyboard is hidden whether or not the task started.
                hideKeyboard(layout);
            }
        });

        //qr reader
        final Button qr_btn = (Button) findViewById(R.id.btn_qr);
        qr_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthActivity.this, CaptureActivity.class);
                // The scanned PIN reaches this activity through the "pin_qr" preference, which
                // onResume reads.
                intent.putExtra("pin_qr",1);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, 1);
            }
        });

    }


    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Called from doInBackground, so the blocking GCM registration and socket send run off the
     * main thread.
     */
    private void registerGSM(String device_id) {
        //register device to GCM
        EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(AuthActivity.this);
        try {
            if (gcm == null) {
                // The GoogleCloudMessaging instance is created on first use and reused afterwards.
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            }
            String regid = gcm.register("YOUR_GCM_SENDER_ID");
            Log.d("MoscowGarreZa", "Device registered, registration ID=" + regid);

            //send token to server
            CommandMessage subscribe = new CommandMessage(AuthActivity.this, "push", device_id, regid);

            // The push subscription carries the device id and registration id and is sent at high
            // priority, unlike the "online" message.
            CoreMessage core = new CoreMessage(AuthActivity.this, CoreMessage.PRIORITY_HIGH, subscribe, false);
            byte[] _msg = DataPacker.pack(core);

            SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
            socketManager.send(_msg);


            //push db
            EventVariable variable_push_token = eventSQLiteHelper.getEventVariable("device_push_token");

            // Inserts the token the first time and updates the existing row on later runs, so only
            // one token row is kept.
            if (variable_push_token == null) {
                eventSQLiteHelper.insertEventVariable(new EventVariable("device_push_token", regid, "device_"));
            } else {
                variable_push_token.setVar_key("device_push_token");
                variable_push_token.setVar_value(regid);
                eventSQLiteHelper.updateEventVariable(variable_push_token);
            }

        } catch (NullPointerException ex) {
            // Registration errors are only logged and not rethrown, so authorisation and
            // downloading continue without push registration.
            Log.d("MoscowGarreZa", "Error :" + ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MoscowGarreZa", "Error :" + e.getMessage());
        }
    }
}
