/*
 * Holds total and available memory in megabytes as two longs and parcels them. A Parcel carries no
 * field names, so the constructor must read totalMB before availableMB, as writeToParcel writes
 * them. Reading them in another order would silently swap the values.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Memory information
 */
public class MemoryInfo implements Parcelable {
    public long totalMB;
    public long availableMB;

    public MemoryInfo() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected MemoryInfo(Parcel in) {
        totalMB = in.readLong();
        availableMB = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(totalMB);
        dest.writeLong(availableMB);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MemoryInfo> CREATOR = new Creator<MemoryInfo>() {
        @Override
        public MemoryInfo createFromParcel(Parcel in) {
            return new MemoryInfo(in);
        }

        @Override
        public MemoryInfo[] newArray(int size) {
            return new MemoryInfo[size];
        }
    };
}
