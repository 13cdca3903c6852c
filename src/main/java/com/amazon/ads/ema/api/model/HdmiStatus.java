package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HDMI status response
 */
public class HdmiStatus implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public HdmiData data;

    public HdmiStatus() {}

    /**
     * Same envelope layout as the other responses: code, message, timestamp, then the nested
     * payload.
     */
    protected HdmiStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // Null when the sender wrote no HdmiData. It is read with HdmiData's class loader.
        data = in.readParcelable(HdmiData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HdmiStatus> CREATOR = new Creator<HdmiStatus>() {
        @Override
        public HdmiStatus createFromParcel(Parcel in) {
            return new HdmiStatus(in);
        }

        @Override
        public HdmiStatus[] newArray(int size) {
            return new HdmiStatus[size];
        }
    };
}
