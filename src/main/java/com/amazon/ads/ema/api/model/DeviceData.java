package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device data payload
 */
public class DeviceData implements Parcelable {
    public String dsn;
    public String emaVersion;
    public String versionName;
    public int versionCode;
    public String kioskApp;
    public String timezone;
    public String monitorInfo;
    public String edid;
    public long elapsedMs;
    public String model;

    public DeviceData() {}

    /**
     * The ten fields are read in a fixed order. versionCode and elapsedMs are the only non-string
     * fields, and moving either one breaks every read after it.
     */
    protected DeviceData(Parcel in) {
        dsn = in.readString();
        emaVersion = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        kioskApp = in.readString();
        timezone = in.readString();
        monitorInfo = in.readString();
        edid = in.readString();
        elapsedMs = in.readLong();
        model = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of these strings may be null. writeString and readString carry null through.
        dest.writeString(dsn);
        dest.writeString(emaVersion);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeString(kioskApp);
        dest.writeString(timezone);
        dest.writeString(monitorInfo);
        dest.writeString(edid);
        // This long sits between strings, so it must keep this exact slot on both sides.
        dest.writeLong(elapsedMs);
        dest.writeString(model);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };
}
