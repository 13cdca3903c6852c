/*
 * Describes a captured screenshot: the image bytes when they are sent whole, their format, their
 * pixel and byte size, whether the image must be fetched in chunks instead, and its total size.
 * ScreenshotResult nests it. Its fields are parcelled in one fixed order that the Parcel
 * constructor reads back.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screenshot data payload
 */
public class ScreenshotData implements Parcelable {
    /**
     * imageData is null when the image is too large to send at once. chunked and totalSize then tell
     * the caller to read it with getScreenshotChunk.
     */
    public byte[] imageData;
    public String format;
    public int widthPx;
    public int heightPx;
    public long fileSizeBytes;
    public boolean chunked;
    public long totalSize;

    public ScreenshotData() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ScreenshotData(Parcel in) {
        // createByteArray returns null when a null array was written, so a chunked result still
        // has a null imageData after unparcelling.
        imageData = in.createByteArray();
        format = in.readString();
        widthPx = in.readInt();
        heightPx = in.readInt();
        fileSizeBytes = in.readLong();
        chunked = in.readByte() != 0;
        totalSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(imageData);
        dest.writeString(format);
        dest.writeInt(widthPx);
        dest.writeInt(heightPx);
        dest.writeLong(fileSizeBytes);
        // Written as a single byte. On reading, any non-zero value sets chunked to true.
        dest.writeByte((byte) (chunked ? 1 : 0));
        dest.writeLong(totalSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScreenshotData> CREATOR = new Creator<ScreenshotData>() {
        @Override
        public ScreenshotData createFromParcel(Parcel in) {
            return new ScreenshotData(in);
        }

        @Override
        public ScreenshotData[] newArray(int size) {
            return new ScreenshotData[size];
        }
    };
}
