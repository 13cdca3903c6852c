package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network status response
 */
public class NetworkStatus implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public NetworkData data;

    public NetworkStatus() {}

    /**
     * Same layout as the other responses: code, message and timestamp, then the nested payload.
     */
    protected NetworkStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // Null if no NetworkData was written.
        data = in.readParcelable(NetworkData.class.getClassLoader());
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

    public static final Creator<NetworkStatus> CREATOR = new Creator<NetworkStatus>() {
        @Override
        public NetworkStatus createFromParcel(Parcel in) {
            return new NetworkStatus(in);
        }

        @Override
        public NetworkStatus[] newArray(int size) {
            return new NetworkStatus[size];
        }
    };
}
