/*
 * Wraps a system resources reply: the common code, message and timestamp, and a nested
 * ResourceData payload parcelled with writeParcelable. The constructor reads the fields back in
 * the order written and loads the payload with ResourceData's class loader. A null payload
 * round-trips as null.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * System resources response
 */
public class SystemResources implements Parcelable {
    /**
     * code, message and timestamp lead the layout here, as in the other reply types. The timestamp
     * stays text and is never parsed in this class.
     */
    public int code;
    public String message;
    public String timestamp;
    public ResourceData data;

    public SystemResources() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected SystemResources(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        data = in.readParcelable(ResourceData.class.getClassLoader());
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

    public static final Creator<SystemResources> CREATOR = new Creator<SystemResources>() {
        @Override
        public SystemResources createFromParcel(Parcel in) {
            return new SystemResources(in);
        }

        @Override
        public SystemResources[] newArray(int size) {
            return new SystemResources[size];
        }
    };
}
