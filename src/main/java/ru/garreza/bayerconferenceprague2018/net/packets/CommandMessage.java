/*
 * Carries one command as JSON text. The constructors build it by plain string concatenation
 * without escaping, and packFields writes it ahead of the shared id string.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class CommandMessage extends BaseGameMessage {

    private String mData;

    public CommandMessage(Context context, String com, String data) {
        super(context);
        // With com "ping" and null data this gives {"command":"ping"}; non-null data is inserted
        // raw, so it must already be JSON text.
        if (data == null) mData = "{\"command\":\"" + com + "\"}";
        else mData = "{\"command\":\"" + com + "\",\"data\":" + data + "}";
    }

    public CommandMessage(Context context, String data) {
        super(context);
        // Used when the caller already holds the full JSON text; it is kept as given.
        mData = data;
    }

    public CommandMessage(Context context, String com, String device, String push) {
        super(context);
        mData = "{\"command\":\"" + com + "\",\"device\":\"" + device + "\",\"push\":\"" + push + "\"}";
        Log.d("CommandMessage", "mData = " + mData);
    }


    @Override
    public void packFields(ArrayList<Object> list) {
        list.add(mData);
        super.packFields(list);
    }

    @Override
    public Type getType() {
        return Type.COMMAND_MESSAGE;
    }

    public String getData() {
        return mData;
    }
}
