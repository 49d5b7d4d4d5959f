/*
 * Envelope that DataPacker serializes: it wraps one game message with a creation time, a random
 * UUID and a response flag. Priority is held only in memory for callers through getPriority and is
 * not packed. packFields writes the time, the id, the flag and then the inner message inline, and
 * does not call the superclass, so the envelope itself carries no event/device id string.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class CoreMessage extends BaseGameMessage {

    public static final byte PRIORITY_HIGH = 1;
    public static final byte PRIORITY_MEDIUM = 2;
    public static final byte PRIORITY_LOW = 3;
    public static final byte PRIORITY_LOWEST = 4;

    private Boolean mRequiredResponse;
    private BaseGameMessage mMessage;

    private String mGuid;
    /**
     * Stays PRIORITY_HIGH when a constructor without a priority argument is used.
     */
    private byte mPriority = PRIORITY_HIGH;
    private Date mTime;


    public CoreMessage(Context context, byte priority, BaseGameMessage message, boolean requiredResponse) {
        super(context);
        mTime = Calendar.getInstance().getTime();
        mGuid = UUID.randomUUID().toString();
        mRequiredResponse = requiredResponse;
        mMessage = message;

        mPriority = priority;
    }

    public CoreMessage(Context context, BaseGameMessage message, boolean requiredResponse) {
        super(context);
        mTime = Calendar.getInstance().getTime();
        mGuid = UUID.randomUUID().toString();
        mRequiredResponse = requiredResponse;
        mMessage = message;
    }

    public CoreMessage(Context context, BaseGameMessage message) {
        this(context, message, false);
    }

    public CoreMessage(Context context, byte priority, BaseGameMessage message) {
        this(context, priority, message, false);
    }

    public BaseGameMessage getMessage() {
        return mMessage;
    }

    @Override
    public void packFields(ArrayList<Object> list) {
        list.add(mTime);
        list.add(mGuid);
        list.add(mRequiredResponse);
        // A non-null inner message is written through its own pack, so it gets its header but no
        // presence byte from writeValue; a null one becomes a single zero byte.
        list.add(mMessage);
    }

    @Override
    public Type getType() {
        return Type.CORE_MESSAGE;
    }

    public String getGuid() {
        return mGuid;
    }

    public Date getTime() {
        return mTime;
    }

    public boolean requiredResponse() {
        return mRequiredResponse;
    }

    public byte getPriority() {
        return mPriority;
    }
}
