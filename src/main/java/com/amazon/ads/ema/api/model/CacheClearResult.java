package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cache clear response
 */
public class CacheClearResult implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public CacheClearData data;

    public CacheClearResult() {}

    /**
     * Envelope fields come first, in the same order as writeToParcel.
     */
    protected CacheClearResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // Returns null when null data was written. Only the class name is written with the
        // payload, so this loader must be able to see CacheClearData.
        data = in.readParcelable(CacheClearData.class.getClassLoader());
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

    public static final Creator<CacheClearResult> CREATOR = new Creator<CacheClearResult>() {
        @Override
        public CacheClearResult createFromParcel(Parcel in) {
            return new CacheClearResult(in);
        }

        @Override
        public CacheClearResult[] newArray(int size) {
            return new CacheClearResult[size];
        }
    };
}
