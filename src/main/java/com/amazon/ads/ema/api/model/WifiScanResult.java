/*
 * Wraps a Wi-Fi scan reply: code, message, timestamp and the visible networks as a WifiNetwork
 * list. The list is written with writeTypedList and rebuilt with createTypedArrayList and
 * WifiNetwork.CREATOR. An empty list comes back empty and a null list comes back null, so readers
 * have to handle both.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Visible Wi-Fi networks response
 */
public class WifiScanResult implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public List<WifiNetwork> networks;

    public WifiScanResult() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected WifiScanResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        networks = in.createTypedArrayList(WifiNetwork.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeTypedList(networks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiScanResult> CREATOR = new Creator<WifiScanResult>() {
        @Override
        public WifiScanResult createFromParcel(Parcel in) {
            return new WifiScanResult(in);
        }

        @Override
        public WifiScanResult[] newArray(int size) {
            return new WifiScanResult[size];
        }
    };
}
