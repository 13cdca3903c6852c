package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cache clear options
 */
public class CacheClearOptions implements Parcelable {
    public boolean systemCache;
    public boolean appCache;
    public String[] packageNames;

    public CacheClearOptions() {}

    /**
     * Two flag bytes come before the string array. Keep this order in step with writeToParcel.
     */
    protected CacheClearOptions(Parcel in) {
        systemCache = in.readByte() != 0;
        appCache = in.readByte() != 0;
        // A null packageNames comes back as null. An empty array comes back empty.
        packageNames = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (systemCache ? 1 : 0));
        dest.writeByte((byte) (appCache ? 1 : 0));
        dest.writeStringArray(packageNames);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheClearOptions> CREATOR = new Creator<CacheClearOptions>() {
        @Override
        public CacheClearOptions createFromParcel(Parcel in) {
            return new CacheClearOptions(in);
        }

        @Override
        public CacheClearOptions[] newArray(int size) {
            return new CacheClearOptions[size];
        }
    };
}
