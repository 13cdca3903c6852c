package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network data payload
 */
public class NetworkData implements Parcelable {
    public WifiInfo wifi;
    public EthernetInfo ethernet;

    public NetworkData() {}

    /**
     * wifi is always read before ethernet, mirroring the write order. Either may be null if null
     * was written.
     */
    protected NetworkData(Parcel in) {
        wifi = in.readParcelable(WifiInfo.class.getClassLoader());
        ethernet = in.readParcelable(EthernetInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Swapping these two writes without swapping the reads would hand each field the other's
        // data.
        dest.writeParcelable(wifi, flags);
        dest.writeParcelable(ethernet, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NetworkData> CREATOR = new Creator<NetworkData>() {
        @Override
        public NetworkData createFromParcel(Parcel in) {
            return new NetworkData(in);
        }

        @Override
        public NetworkData[] newArray(int size) {
            return new NetworkData[size];
        }
    };
}
