/*
 * Runs a startup sequence as a lazily created singleton: start dispatches on mState, and since
 * State has only IDLE and mState is never reassigned, each call runs checkPin and returns IDLE.
 */
package ru.garreza.bayerconferenceprague2018.ui.startup;

import android.content.Context;

import ru.garreza.bayerconferenceprague2018.ui.MainActivity;
import ru.garreza.bayerconferenceprague2018.utility.Utility;

/**
 * Startup sequence runner
 */

public class StartupHandler {
    public enum State {
        IDLE
    }

    private State mState = State.IDLE;
    private static StartupHandler sInstance = null;

    public static StartupHandler getInstance() {
        if (sInstance == null)
            sInstance = new StartupHandler ();
        return sInstance;
    }

    public State start(Context context) {
        switch (mState) {
            case IDLE: {
                checkPin(context);
                break;
            }
        }
        return mState;
    }

    /**
     * Reports NETWORK_ERROR when the network is unavailable or inactive; start discards whatever
     * this returns.
     */
    private MainActivity.ResponseCheck checkPin(Context context) {
        if (Utility.isNetworkAvailable(context) && Utility.isNetworkActive()) {

        } else return MainActivity.ResponseCheck.NETWORK_ERROR;
        
        return null;
    }
}
