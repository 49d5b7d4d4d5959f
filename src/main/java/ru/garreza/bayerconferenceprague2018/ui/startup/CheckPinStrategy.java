/*
 * Checks a participant pin against the common server: when the network is up, execute sends one
 * GET request carrying the pin and hands any non-empty reply to JsonUtils for parsing.
 */
package ru.garreza.bayerconferenceprague2018.ui.startup;

import android.content.Context;
import android.util.Log;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.net.HTTPRequest;
import ru.garreza.bayerconferenceprague2018.ui.MainActivity;
import ru.garreza.bayerconferenceprague2018.utility.Constants;
import ru.garreza.bayerconferenceprague2018.utility.JsonUtils;
import ru.garreza.bayerconferenceprague2018.utility.Utility;

/**
 * Class for checking input pin code
 */

public class CheckPinStrategy {
    private String mPin;
    private Context mContext;


    public CheckPinStrategy(Context context, String pin) {
        mPin = pin;
        mContext = context;
    }

    /**
     * Gives NETWORK_ERROR only when the network is unavailable or inactive; otherwise it gives OK
     * whatever the reply held, including an empty one.
     */
    public MainActivity.ResponseCheck execute() {

        if (Utility.isNetworkAvailable(mContext) && Utility.isNetworkActive()) {

            Log.d("Startup Ira", "Participant pin = " + mPin);

            // check_pin fixes the https scheme and takes the server address first, then the pin,
            // which is inserted as given.
            HTTPRequest request = new HTTPRequest(String.format(Constants.Urls.check_pin, MoscowGarreZa.getInstance().getCOMMON_SERVER_IP() ,mPin));
            String response = request.sendGetRequest();

            Log.d("Startup Ira", "Response from pin request = " + response);
            if(!response.equalsIgnoreCase("")){
                JsonUtils.getInstance().parsePinResponse(mContext, response);
            }

        } else return MainActivity.ResponseCheck.NETWORK_ERROR;

        return MainActivity.ResponseCheck.OK;
    }
}
