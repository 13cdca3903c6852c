/*
 * Carries one slice of a screenshot that is read piece by piece. Alongside the reply's code,
 * message and timestamp, it holds the slice's bytes, where they start in the whole image, their
 * size, the image's total size, and whether this slice ends the image.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Individual screenshot chunk response
 */
public class ScreenshotChunk implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public byte[] data;
    public long offset;
    public int chunkSize;
    public long totalSize;
    public boolean isLastChunk;

    public ScreenshotChunk() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ScreenshotChunk(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // writeByteArray and createByteArray carry the length with the bytes, so a null data comes
        // back as null and an empty one as an empty array.
        data = in.createByteArray();
        offset = in.readLong();
        chunkSize = in.readInt();
        totalSize = in.readLong();
        // The boolean travels as one byte, 1 for true and 0 for false. Any non-zero byte reads
        // back as true.
        isLastChunk = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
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

    public static final Creator<ScreenshotChunk> CREATOR = new Creator<ScreenshotChunk>() {
        @Override
        public ScreenshotChunk createFromParcel(Parcel in) {
            return new ScreenshotChunk(in);
        }

        @Override
        public ScreenshotChunk[] newArray(int size) {
            return new ScreenshotChunk[size];
        }
    };
}
