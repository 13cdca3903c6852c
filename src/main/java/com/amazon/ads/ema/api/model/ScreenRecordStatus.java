/*
 * Carries a screen recording status reply: the common code, message and timestamp, plus a state
 * string and the recording's size in bytes. The fields are parcelled flat in one fixed order that
 * the Parcel constructor mirrors. A new field must go at the same position in both places.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screen recording status response
 */
public class ScreenRecordStatus implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public String state;
    /**
     * Kept as a long, so sizes above Integer.MAX_VALUE bytes still fit. It is written with
     * writeLong and read with readLong.
     */
    public long fileSizeBytes;

    public ScreenRecordStatus() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ScreenRecordStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        state = in.readString();
        fileSizeBytes = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeString(state);
        dest.writeLong(fileSizeBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScreenRecordStatus> CREATOR = new Creator<ScreenRecordStatus>() {
        @Override
        public ScreenRecordStatus createFromParcel(Parcel in) {
            return new ScreenRecordStatus(in);
        }

        @Override
        public ScreenRecordStatus[] newArray(int size) {
            return new ScreenRecordStatus[size];
        }
    };
}
