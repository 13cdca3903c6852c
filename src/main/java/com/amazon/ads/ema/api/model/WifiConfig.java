/*
 * Holds the settings for joining one Wi-Fi network: SSID, password, security type, whether the
 * network is hidden, a priority and an optional static IP. The fields are parcelled in one order
 * that the Parcel constructor mirrors, with hidden written as a single byte.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi network configuration
 */
public class WifiConfig implements Parcelable {
    /**
     * staticIp is null for DHCP. password is empty for open networks.
     */
    public String ssid;
    /**
     * The password crosses the Parcel as an ordinary string, the same way as the other fields.
     */
    public String password;
    public String securityType;
    public boolean hidden;
    public int priority;
    public String staticIp;

    public WifiConfig() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected WifiConfig(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        securityType = in.readString();
        // Any non-zero byte reads back as true, matching the 1 or 0 that writeToParcel writes.
        hidden = in.readByte() != 0;
        priority = in.readInt();
        staticIp = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(securityType);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeInt(priority);
        dest.writeString(staticIp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiConfig> CREATOR = new Creator<WifiConfig>() {
        @Override
        public WifiConfig createFromParcel(Parcel in) {
            return new WifiConfig(in);
        }

        @Override
        public WifiConfig[] newArray(int size) {
            return new WifiConfig[size];
        }
    };
}
