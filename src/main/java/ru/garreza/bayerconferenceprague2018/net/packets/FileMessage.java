/*
 * Carries one chunk of a file. createFirstMessage negates the size so that the first chunk can be
 * told apart from chunks that carry an offset.
 */
package ru.garreza.bayerconferenceprague2018.net.packets;

import android.content.Context;

import java.util.ArrayList;

public class FileMessage extends BaseGameMessage {

    private String mType;
    private String mName;
    private byte[] mData;

    public long mSizeAndOffset;

    public FileMessage(Context context, String type, byte[] data, long offset, String name) {
        super(context);

        mType = type;
        mName = name;
        mData = data;
        mSizeAndOffset = offset;
    }

    public static FileMessage createFirstMessage(Context context, String type, byte[] data, long size, String name) {
        // For a 5000-byte file the field holds -5000; a chunk built with the constructor holds its
        // offset as given.
        return new FileMessage(context, type, data, -size, name);
    }

    @Override
    public void packFields(ArrayList<Object> list) {
        list.add("");
        list.add(mName);
        list.add(mData);
        list.add(mSizeAndOffset);
        super.packFields(list);
    }

    @Override
    public Type getType() {
        return Type.FILE_MESSAGE;
    }
}
