package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Individual chunk response
 */
public class ScreenRecordChunk implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public byte[] data;
    public long offset;
    public int chunkSize;
    public long totalSize;
    public boolean isLastChunk;

    public ScreenRecordChunk() {}

    protected ScreenRecordChunk(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // Null data comes back as null. Otherwise a new array of the written length is allocated.
        data = in.createByteArray();
        offset = in.readLong();
        // chunkSize is parcelled on its own and is not derived from data.length.
        chunkSize = in.readInt();
        totalSize = in.readLong();
        isLastChunk = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        // The whole byte array goes into this parcel, so a large chunk counts against the Binder
        // transaction buffer.
        dest.writeByteArray(data);
        dest.writeLong(offset);
        dest.writeInt(chunkSize);
        dest.writeLong(totalSize);
        dest.writeByte((byte) (isLastChunk ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScreenRecordChunk> CREATOR = new Creator<ScreenRecordChunk>() {
        @Override
        public ScreenRecordChunk createFromParcel(Parcel in) {
            return new ScreenRecordChunk(in);
        }

        @Override
        public ScreenRecordChunk[] newArray(int size) {
            return new ScreenRecordChunk[size];
        }
    };
}
