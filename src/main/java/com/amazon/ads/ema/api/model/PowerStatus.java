package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Power status information
 */
public class PowerStatus implements Parcelable {
    public boolean displayOn;
    public String state;
    public boolean canControl;
    public long lastUpdatedMs;

    public PowerStatus() {}

    /**
     * The layout is byte, string, byte, long, and it must match writeToParcel exactly. state may
     * be null.
     */
    protected PowerStatus(Parcel in) {
        displayOn = in.readByte() != 0;
        state = in.readString();
        canControl = in.readByte() != 0;
        lastUpdatedMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes, 1 for true and 0 for false.
        dest.writeByte((byte) (displayOn ? 1 : 0));
        dest.writeString(state);
        dest.writeByte((byte) (canControl ? 1 : 0));
        dest.writeLong(lastUpdatedMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PowerStatus> CREATOR = new Creator<PowerStatus>() {
        @Override
        public PowerStatus createFromParcel(Parcel in) {
            return new PowerStatus(in);
        }

        @Override
        public PowerStatus[] newArray(int size) {
            return new PowerStatus[size];
        }
    };
}
