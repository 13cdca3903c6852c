/*
 * Carries an update status reply: code, message and timestamp, the update state and OS version as
 * strings, and the time of the last check in milliseconds. All six fields are parcelled flat in
 * one order, and the Parcel constructor mirrors it field for field.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * OTA update status response
 */
public class UpdateStatus implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public String state;
    public String osVersion;
    /**
     * A long count of milliseconds. This class neither converts nor checks it, so its meaning is
     * set by the code that fills it.
     */
    public long lastCheckMs;

    public UpdateStatus() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected UpdateStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        state = in.readString();
        osVersion = in.readString();
        lastCheckMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeString(state);
        dest.writeString(osVersion);
        dest.writeLong(lastCheckMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpdateStatus> CREATOR = new Creator<UpdateStatus>() {
        @Override
        public UpdateStatus createFromParcel(Parcel in) {
            return new UpdateStatus(in);
        }

        @Override
        public UpdateStatus[] newArray(int size) {
            return new UpdateStatus[size];
        }
    };
}
