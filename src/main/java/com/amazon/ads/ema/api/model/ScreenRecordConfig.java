package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Configuration for screen recording
 */
public class ScreenRecordConfig implements Parcelable {
    /**
     * These defaults apply only to the no-argument constructor. For example, 5 seconds at 4 Mbps
     * is 20 megabits.
     */
    public int durationSeconds = 5;
    public String resolution = "native";
    public int bitrateMbps = 4;

    public ScreenRecordConfig() {}

    protected ScreenRecordConfig(Parcel in) {
        // Parcel reads overwrite all three defaults with whatever was written, including a null
        // resolution.
        durationSeconds = in.readInt();
        resolution = in.readString();
        bitrateMbps = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(durationSeconds);
        dest.writeString(resolution);
        dest.writeInt(bitrateMbps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScreenRecordConfig> CREATOR = new Creator<ScreenRecordConfig>() {
        @Override
        public ScreenRecordConfig createFromParcel(Parcel in) {
            return new ScreenRecordConfig(in);
        }

        @Override
        public ScreenRecordConfig[] newArray(int size) {
            return new ScreenRecordConfig[size];
        }
    };
}
