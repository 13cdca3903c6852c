/*
 * Describes one visible Wi-Fi network: SSID, BSSID, security type, a signal level, the signal
 * strength in dBm, the frequency and whether the network is hidden. WifiScanResult carries lists
 * of these with writeTypedList, which uses this writeToParcel for each entry, so the field order
 * must stay the same in writeToParcel and the Parcel constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One visible Wi-Fi network
 */
public class WifiNetwork implements Parcelable {
    public String ssid;
    public String bssid;
    public String securityType;
    public int signalLevel;
    public int signalDbm;
    public int frequency;
    public boolean hidden;

    public WifiNetwork() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected WifiNetwork(Parcel in) {
        ssid = in.readString();
        bssid = in.readString();
        securityType = in.readString();
        signalLevel = in.readInt();
        signalDbm = in.readInt();
        frequency = in.readInt();
        // One byte, read as true for any non-zero value, matching the 1 or 0 written for hidden.
        hidden = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeString(securityType);
        dest.writeInt(signalLevel);
        dest.writeInt(signalDbm);
        dest.writeInt(frequency);
        dest.writeByte((byte) (hidden ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiNetwork> CREATOR = new Creator<WifiNetwork>() {
        @Override
        public WifiNetwork createFromParcel(Parcel in) {
            return new WifiNetwork(in);
        }

        @Override
        public WifiNetwork[] newArray(int size) {
            return new WifiNetwork[size];
        }
    };
}
