package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio status information
 */
public class AudioStatus implements Parcelable {
    public int volume;
    public boolean muted;
    public boolean canControl;
    public long lastUpdatedMs;

    public AudioStatus() {}

    /**
     * Reads must follow the write order below: int, two flag bytes, then long.
     */
    protected AudioStatus(Parcel in) {
        volume = in.readInt();
        muted = in.readByte() != 0;
        canControl = in.readByte() != 0;
        lastUpdatedMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(volume);
        // Booleans travel as one byte each, 1 for true and 0 for false. Any nonzero byte reads
        // back as true.
        dest.writeByte((byte) (muted ? 1 : 0));
        dest.writeByte((byte) (canControl ? 1 : 0));
        dest.writeLong(lastUpdatedMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioStatus> CREATOR = new Creator<AudioStatus>() {
        @Override
        public AudioStatus createFromParcel(Parcel in) {
            return new AudioStatus(in);
        }

        @Override
        public AudioStatus[] newArray(int size) {
            return new AudioStatus[size];
        }
    };
}
