/*
 * Gives every message a header: a true flag byte, then its type key as a presence-flagged byte,
 * then its fields.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

import java.nio.ByteBuffer;

public abstract class BaseMessage extends TransferUnit {

    @Override
    public void pack(ByteBuffer byteBuffer) {
        writeBoolean(true, byteBuffer);
        writeValue(getType().getKey(), byteBuffer);
        super.pack(byteBuffer);
    }

    abstract public Type getType();
}
