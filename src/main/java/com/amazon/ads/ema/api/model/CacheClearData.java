package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cache clear response data
 */
public class CacheClearData implements Parcelable {
    public long systemCacheFreedMB;
    public long appCacheFreedMB;
    public int appsProcessed;
    public long totalFreedMB;
    public long durationMs;

    public CacheClearData() {}

    /**
     * Field order and widths must match writeToParcel: long, long, int, long, long. Moving the int
     * shifts every later read.
     */
    protected CacheClearData(Parcel in) {
        systemCacheFreedMB = in.readLong();
        appCacheFreedMB = in.readLong();
        appsProcessed = in.readInt();
        totalFreedMB = in.readLong();
        durationMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(systemCacheFreedMB);
        dest.writeLong(appCacheFreedMB);
        dest.writeInt(appsProcessed);
        // totalFreedMB is parcelled as its own value and is not recomputed from the two parts on
        // read.
        dest.writeLong(totalFreedMB);
        dest.writeLong(durationMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheClearData> CREATOR = new Creator<CacheClearData>() {
        @Override
        public CacheClearData createFromParcel(Parcel in) {
            return new CacheClearData(in);
        }

        @Override
        public CacheClearData[] newArray(int size) {
            return new CacheClearData[size];
        }
    };
}
