/*
 * Authorises this device with the content server. authorise picks the server and scheme, builds a
 * token from the stored pin and device id, RSA-encrypts and URL-encodes it into the auth URL,
 * sends one GET request, and on a non-empty reply saves the encoded token and hands the reply to
 * JsonUtils.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.HTTPRequest;

public class Authorise {
    private Context context;
    /**
     * Set only when the reply is empty, so it then holds the empty string.
     */
    public String response_error;
    private JsonUtils jsonUtils = null;

    public Authorise(Context context) {
        this.context = context;
        jsonUtils = JsonUtils.getInstance();
    }

    public boolean authorise() {
        String schema = MoscowGarreZa.getInstance().schema;
        // check_profile comes from the event database variable server_alternate and server_check
        // from a preference; either one enables the alternate server.
        boolean server_check, check_profile = false;
        EventSQLiteHelper sqLiteHelper = new EventSQLiteHelper(context);
        EventVariable variable = sqLiteHelper.getEventVariable("server_alternate");

        DataStorePrefs scheprefs = new DataStorePrefs(context);
        server_check = scheprefs.getBooleanByKey(Constants.EventSettings.ALTER_SERVER_IP_ENABLE);
        Log.d("MoscowGarreZa", "server_address_enabled Auth = " +server_check);
        if(variable != null) {
            Log.d("MoscowGarreZa", "server_alternate = " +variable.getVar_value());
            if (variable.getVar_value().equalsIgnoreCase("true"))
                check_profile =  true;
        }

        String temp_alt_server = new DataStorePrefs(context).getStringByKey(Constants.EventSettings.ALTER_SERVER_IP);
        Log.d("MoscowGarreZa", "temp_alt_server.equalsIgnoreCase(\"\") = " +temp_alt_server.equalsIgnoreCase(""));

        String server;
        // The alternate server is used only when enabled and its stored address is non-empty; then
        // the scheme comes from the server_schema preference, true giving https and false http,
        // instead of the app default.
        if((server_check || check_profile) && !temp_alt_server.equalsIgnoreCase("")){
            server = new DataStorePrefs(context).getStringByKey(Constants.EventSettings.ALTER_SERVER_IP);
            if(new DataStorePrefs(context).getBooleanByKey("server_schema")) {
                schema = "https";
            }
            else {
                schema = "http";
            }
        }
        else
            server = MoscowGarreZa.getInstance().getCOMMON_SERVER_IP();

        DataStorePrefs prefs = new DataStorePrefs(context);

        Log.d("MoscowGarreZa", "server = " + server);
        Log.d("MoscowGarreZa", "schema = " + schema);
        //Уникальный идентификатор участника на мероприятии
        Log.d("MoscowGarreZa", "scheprefs.getStringByKey(Constants.EventSettings.PIN) = " + prefs.getStringByKey(Constants.EventSettings.PIN));
        //Уникальный идентификатор устройства
        Log.d("MoscowGarreZa", "prefs.getStringByKey(Constants.EventSettings.DEVICE_GUID) = " + prefs.getStringByKey(Constants.EventSettings.DEVICE_GUID));

        // For pin 1234 and device id abc the plaintext is 1234|abc.
        String _to_encrypt = prefs.getStringByKey(Constants.EventSettings.PIN) + "|" + prefs.getStringByKey(Constants.EventSettings.DEVICE_GUID);

        String auth = Utility.encryptRsa(_to_encrypt);
        // Encoding twice turns a + in the encrypted text into %2B and then %252B; this doubly
        // encoded string is what goes into the URL and what is saved as ENCRYPT_KEY.
        auth = Uri.encode(Uri.encode(auth));

        // The auth template takes scheme, server and token in that order.
        String str_auth_request = String.format(Constants.Urls.auth, schema, server, auth);
        Log.d("MoscowGarreZa", "str_auth_request = " + str_auth_request);
        HTTPRequest request = new HTTPRequest(str_auth_request);

        String response = request.sendGetRequest();
        Log.d("MoscowGarreZa", "AUTH response = " + response);
        if(!response.equalsIgnoreCase("")){
            prefs.saveStringByKey(Constants.EventSettings.ENCRYPT_KEY, auth);
            jsonUtils.parseAuthResponse(context, response);
        }
        else{
            response_error = response;
            return false;
        }
        return true;
    }
}
