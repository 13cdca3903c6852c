/*
 * Describes one timezone the device offers: its id, a display name and its GMT offset, all as
 * strings. TimezoneListResult writes a list of these with writeTypedList, which calls this class's
 * writeToParcel for each element, and rebuilds them with this CREATOR. Null strings round-trip as
 * null.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One timezone the device offers
 */
public class TimezoneInfo implements Parcelable {
    public String id;
    public String displayName;
    public String gmtOffset;

    public TimezoneInfo() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TimezoneInfo(Parcel in) {
        id = in.readString();
        displayName = in.readString();
        gmtOffset = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(gmtOffset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimezoneInfo> CREATOR = new Creator<TimezoneInfo>() {
        @Override
        public TimezoneInfo createFromParcel(Parcel in) {
            return new TimezoneInfo(in);
        }

        @Override
        public TimezoneInfo[] newArray(int size) {
            return new TimezoneInfo[size];
        }
    };
}
