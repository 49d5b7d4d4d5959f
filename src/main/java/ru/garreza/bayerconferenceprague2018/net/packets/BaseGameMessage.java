/*
 * Base for messages sent on behalf of this device. The event and device ids are read from
 * DataStorePrefs at construction and packed after each subclass's own fields.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

import android.content.Context;

import java.util.ArrayList;

import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;

public abstract class BaseGameMessage extends BaseMessage {

    protected String mEventGuid;
    protected String mParticipantGuid;

    protected Context context;

    public BaseGameMessage(Context context) {
        DataStorePrefs dataStorePrefs = new DataStorePrefs(context);
        mEventGuid = dataStorePrefs.getStringByKey("event_guid");
        mParticipantGuid = dataStorePrefs.getStringByKey("device_guid");
    }

    @Override
    public void packFields(ArrayList<Object> list) {
        // Both ids are joined into one string with a dot; a null stored value appears as the text
        // "null".
        list.add(mEventGuid + "." + mParticipantGuid);
    }
}
