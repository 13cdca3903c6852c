/*
 * Holds total and available storage in megabytes as two longs. writeToParcel and the Parcel
 * constructor use the same order, totalMB then availableMB. A Parcel holds only values, so
 * changing one order without the other would swap the two numbers.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Storage information
 */
public class StorageInfo implements Parcelable {
    public long totalMB;
    public long availableMB;

    public StorageInfo() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected StorageInfo(Parcel in) {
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

    public static final Creator<StorageInfo> CREATOR = new Creator<StorageInfo>() {
        @Override
        public StorageInfo createFromParcel(Parcel in) {
            return new StorageInfo(in);
        }

        @Override
        public StorageInfo[] newArray(int size) {
            return new StorageInfo[size];
        }
    };
}
