package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CPU information
 */
public class CpuInfo implements Parcelable {
    public float usagePercent;

    public CpuInfo() {}

    protected CpuInfo(Parcel in) {
        // The parcel layout is just this one float. A new field must be added to both this
        // constructor and writeToParcel, in the same position.
        usagePercent = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(usagePercent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CpuInfo> CREATOR = new Creator<CpuInfo>() {
        @Override
        public CpuInfo createFromParcel(Parcel in) {
            return new CpuInfo(in);
        }

        @Override
        public CpuInfo[] newArray(int size) {
            return new CpuInfo[size];
        }
    };
}
