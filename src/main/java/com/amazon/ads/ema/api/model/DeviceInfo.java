/*
 * Carries a device info reply between processes as a Parcelable: a status code, a message, a
 * timestamp and a nested DeviceData payload. writeToParcel and the Parcel constructor must list
 * the fields in the same order and with matching types. CREATOR rebuilds instances through that
 * constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device info response
 */
public class DeviceInfo implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public DeviceData data;

    public DeviceInfo() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected DeviceInfo(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // The DeviceData class loader lets the nested Parcelable be found when it is read in
        // another process. A null data is written as null and read back as null.
        data = in.readParcelable(DeviceData.class.getClassLoader());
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

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
