/*
 * Maps each message kind to the byte key that BaseMessage writes in its header; getByKey scans the
 * values and returns null for an unknown key.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

public enum Type {
    CORE_MESSAGE((byte) 0),
    COMMAND_MESSAGE((byte) 1),
    FILE_MESSAGE((byte) 2);

    private byte mKey;

    Type(byte key) {
        mKey = key;
    }

    public byte getKey() {
        return mKey;
    }

    public static Type getByKey(byte key) {
        for (Type t : Type.values()) {
            if (t.getKey() == key) return t;
        }
        return null;
    }
}
