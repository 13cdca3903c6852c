/*
 * Reports whether the device is on Wi-Fi and which SSID it uses. connected goes first as one byte,
 * 1 or 0, and ssid goes second; the Parcel constructor reads them in that same order. A null ssid
 * round-trips as null.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi connectivity information
 */
public class WifiInfo implements Parcelable {
    public boolean connected;
    public String ssid;

    public WifiInfo() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected WifiInfo(Parcel in) {
        connected = in.readByte() != 0;
        ssid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(ssid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
        @Override
        public WifiInfo createFromParcel(Parcel in) {
            return new WifiInfo(in);
        }

        @Override
        public WifiInfo[] newArray(int size) {
            return new WifiInfo[size];
        }
    };
}
