/*
 * Runs sign-in and the first content load for a device GUID already stored in SQLite, then opens
 * GarreZaWebView. onCreate, or a tap on the retry button, starts a LoadContent task with that
 * GUID. Its background step checks the network, checks the event's pin status over HTTP, picks the
 * common or alternate server, authorises, announces the device as online over a socket, registers
 * for push, and downloads and parses content. onPostExecute turns the resulting status into
 * navigation, or into a toast plus a visible retry button. The background step writes the public
 * server field before registerGSM reads it, so those calls must keep that order.
 */
package ru.garreza.bayerconferenceprague2018.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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

public class HtmlAuth extends AppCompatActivity {
    private LinearLayout layout;
    private Button again;
    private EditText editParticipantPin;
    private GoogleCloudMessaging gcm;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * doInBackground run on the UI thread. It is also handed to the content downloader.
     */
    private Handler handler = new Handler();

    private JsonUtils jsonUtils = null;
    /**
     * Chosen inside LoadContent.doInBackground and read by registerGSM. It is only meaningful
     * after that choice has run.
     */
    public String server;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.empty_layout);
        // Holds the device_guid row; both the first attempt and every retry look it up again here,
        // so a GUID stored later is picked up by the retry button.
        final EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(this);
        again = (Button)findViewById(R.id.btn_again);
        again.setOnClickListener(new View.OnClickListener() {
                        @Override
            public void onClick(View v) {
                // Hiding the button stops a second task from starting while one is running. Every
                // failure branch in onPostExecute shows it again, and a missing GUID shows it at
                // once.
                v.setVisibility(View.INVISIBLE);
                if(eventSQLiteHelper.getEventVariable("device_guid") != null){
                    LoadContent loadContent = new LoadContent(HtmlAuth.this , getString(R.string.authorization));
                    loadContent.execute(eventSQLiteHelper.getEventVariable("device_guid").getVar_value());
                }
                else {
                    v.setVisibility(View.VISIBLE);
                    Toast.makeText(HtmlAuth.this, R.string.auth_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Must be assigned before execute below, because doInBackground reads jsonUtils on the
        // worker thread.
        jsonUtils = JsonUtils.getInstance();
        if(eventSQLiteHelper.getEventVariable("device_guid") != null){
            LoadContent loadContent = new LoadContent(HtmlAuth.this, getString(R.string.authorization));
            loadContent.execute(eventSQLiteHelper.getEventVariable("device_guid").getVar_value());
        }
        else{
            // Without a stored device GUID no task starts, and the retry button is the only way
            // forward.
            again.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.auth_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    /**
     * Takes the device GUID as params[0], sends status text as progress, and returns a
     * MainActivity.ResponseCheck that onPostExecute maps to the next screen or to an error toast.
     */
    public class LoadContent extends AsyncTask<String, String, MainActivity.ResponseCheck> {
        private Context context;
        private ProgressDialog dialog;
        private String message_info;
        private String pin;

        public LoadContent(HtmlAuth activity, String message_info) {
            this.message_info = message_info;
            context = activity;
            // The dialog is indeterminate and cannot be cancelled, so the user waits until
            // onPostExecute dismisses it.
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
            // Runs on the UI thread for each publishProgress call; only the first string is shown.
            dialog.setMessage(values[0]);
        }

        @Override
        protected MainActivity.ResponseCheck doInBackground(String... params) {
            Log.d("MoscowGarreZa", "Update AsyncTask doInBackground" );
            // Both the availability check and the activity check must pass; otherwise nothing is
            // requested and the result is NETWORK_ERROR.
            boolean hasConnection = Utility.isNetworkAvailable(this.context) && Utility.isNetworkActive();
            if (!hasConnection) {
                return MainActivity.ResponseCheck.NETWORK_ERROR;
            } else {
                // The pin check always goes to the common server IP with the stored event_guid,
                // because the alternate server is chosen only further down.
                String str_pin_request = String.format(Constants.Urls.check_pin, MoscowGarreZa.getInstance().getCOMMON_SERVER_IP(), new DataStorePrefs(context).getStringByKey("event_guid"));
                HTTPRequest _http_pin_request = new HTTPRequest(str_pin_request);
                String response = _http_pin_request.sendGetRequest();
                Log.d("MoscowGarreZa", "Response from pin request = " + response);
                // An empty response is not parsed, and the two checks below then read what the
                // JsonUtils singleton already holds.
                if (!response.equalsIgnoreCase("")) {
                    jsonUtils.parsePinResponse(context, response);
                }
                // A failed auth check resets content_available and update_date to 0 before it
                // reports AUTHORISE_ERROR.
                if (!jsonUtils.getCheckAuth()) {
                    new DataStorePrefs(context).saveIntByKey("content_available", 0);
                    new DataStorePrefs(context).saveIntByKey("update_date", 0);
                   return MainActivity.ResponseCheck.AUTHORISE_ERROR;

                }
                if (!jsonUtils.getIsValid()) {
                  return MainActivity.ResponseCheck.DateError;
                }
                // The alternate server applies when the server_address_enabled preference is set
                // or the server_alternate variable equals "true" in any case.
                boolean server_check = false;
                EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(context);
                EventVariable variable = eventSQLiteHelper.getEventVariable("server_alternate");
                server_check = new DataStorePrefs(context).getBooleanByKey("server_address_enabled");
                boolean check_profile = false;
                Log.d("MoscowGarreZa", "server_address_enabled Auth = " + server_check);
                if (variable != null) {
                    Log.d("MoscowGarreZa", "server_alternate = " +  variable.getVar_value());
                    if (variable.getVar_value().equalsIgnoreCase("true")) {
                        check_profile = true;
                    }
                }
                String temp_alt_server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
                // For example, with both switches false the common IP is used. If either switch is
                // true but ALTER_SERVER_IP is empty, the common IP is still used. Only a switch
                // that is on together with a non-empty ALTER_SERVER_IP selects the alternate
                // address.
                if ((!server_check && !check_profile) || temp_alt_server.equalsIgnoreCase("")){
                    server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();
                }else{
                    server = new DataStorePrefs(context).getStringByKey("ALTER_SERVER_IP");
                }
                Log.d("MoscowGarreZa", "server = " + server);
                this.publishProgress(getString(R.string.authorization));
                Authorise authorise = new Authorise(context);
                // Only a successful authorise leads to the online message, push registration and
                // download. A failure posts a 404 toast and returns AUTHORISE_ERROR.
                if (authorise.authorise()) {
                    CommandMessage msg = new CommandMessage(context, "online", null);
                    CoreMessage core = new CoreMessage(context, msg, false);
                    // The "online" command is wrapped in a CoreMessage, packed to bytes and sent
                    // to the server chosen above on the common port.
                    byte [] packedMsg = DataPacker.pack(core);
                    SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
                    socketManager.send(packedMsg);
                    this.publishProgress(context.getString(R.string.prepare_to_download));
                    // registerGSM reads the server field, which has already been set by this
                    // point. Its errors are caught inside it, so the download goes ahead either
                    // way.
                    registerGSM(params[0]);
                    ContentDownloader contentDownloader = new ContentDownloader(context, false);
                    contentDownloader.getListOfFiles();
                    // The dialog and handler are passed in so the downloader can change the UI
                    // from this thread. The content file is parsed on both branches; only success
                    // stores update_date and schedules the offline push.
                    if (!contentDownloader.download(dialog, handler)) {
                        new ContentFileHelper(context).parseContentFile();
                        return MainActivity.ResponseCheck.NETWORK_ERROR;
                    } else {
                        new DataStorePrefs(context).saveIntByKey("update_date", contentDownloader.getUpdate_date());
                        new ContentFileHelper(context).parseContentFile();
                        new AlarmPushHelper(context).setOfflinePush();
                        return MainActivity.ResponseCheck.OK;
                    }
                } else {
                    // doInBackground is not on the UI thread, so the toast is posted through the
                    // main-thread handler.
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.server_error) + "(404)", Toast.LENGTH_LONG).show();
                        }
                    });
                    return MainActivity.ResponseCheck.AUTHORISE_ERROR;
                }
            }
        }

        @Override
        protected void onPostExecute(MainActivity.ResponseCheck result) {
            // Dismissed before the result is handled, so every outcome closes the dialog.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.d("MoscowGarreZa", "result = " + result);
            switch(result) {
                case OK:
                    // CLEAR_TOP plus finish() removes this screen, so Back from the web view does
                    // not return to sign-in.
                    Intent myIntent = new Intent(HtmlAuth.this, GarreZaWebView.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    finish();
                    break;
                case DOWNLOAD_ERROR:
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                    again.setVisibility(View.VISIBLE);
                    break;
                case AUTHORISE_ERROR:
                    Toast.makeText(context, R.string.auth_error, Toast.LENGTH_LONG).show();
                    again.setVisibility(View.VISIBLE);
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(context, R.string.internet_error, Toast.LENGTH_LONG).show();
                    again.setVisibility(View.VISIBLE);
                    break;
                case DateError:
                    Toast.makeText(context, R.string.date_error, Toast.LENGTH_LONG).show();
                    again.setVisibility(View.VISIBLE);
                    break;
            }

        }

    }

    /**
     * The GCM register call and the socket send are made on the calling thread. The only caller is
     * LoadContent.doInBackground, which keeps them off the UI thread.
     */
    private void registerGSM(String device_id){
        String regid = "";
        EventSQLiteHelper eventSQLiteHelper = new EventSQLiteHelper(this);
        try {
            // The GCM instance is created once on first use and then reused by later calls on this
            // activity.
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            }
            regid = gcm.register("YOUR_GCM_SENDER_ID") ;
            Log.d("MoscowGarreZa", "Device registered, registration ID=" + regid);
            //Отправляем   ID на сервер, что бы сохранить его и при необходимости отправить push notification
            CommandMessage subscribe = new CommandMessage(this, "push", device_id, regid);
            // The subscribe command, which carries the device GUID and the registration id, is
            // sent at high priority to the same server as the online message.
            CoreMessage core = new CoreMessage(this, CoreMessage.PRIORITY_HIGH, subscribe, false);
            byte [] packedMsg = DataPacker.pack(core);
            SocketManager socketManager = new SocketManager(server, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
            socketManager.send(packedMsg);
            // Upserts the token: a missing device_push_token row is inserted, and an existing one
            // has its value replaced with the new regid.
            EventVariable variable_push_token = eventSQLiteHelper.getEventVariable("device_push_token");
            if (variable_push_token == null) {
                eventSQLiteHelper.insertEventVariable(new EventVariable("device_push_token", regid, "device_"));
            } else {
                variable_push_token.setVar_key("device_push_token");
                variable_push_token.setVar_value(regid);
                eventSQLiteHelper.updateEventVariable(variable_push_token);
            }
        } catch (NullPointerException ex) {
            Log.d("MoscowGarreZa", "Error :" + ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("MoscowGarreZa", "Error :"+e.getMessage());
        }
    }

}
