/*
 * Wraps the timezone list reply: code, message, timestamp, the id of the current timezone, and
 * every offered timezone as a TimezoneInfo list. The list is written with writeTypedList and read
 * with createTypedArrayList using TimezoneInfo.CREATOR. Each element's fields are stored inline,
 * with no class name per item.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Timezone list response
 */
public class TimezoneListResult implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public String currentTimezoneId;
    public List<TimezoneInfo> timezones;

    public TimezoneListResult() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TimezoneListResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        currentTimezoneId = in.readString();
        // createTypedArrayList returns an ArrayList, or null when a null list was written.
        timezones = in.createTypedArrayList(TimezoneInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeString(currentTimezoneId);
        dest.writeTypedList(timezones);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimezoneListResult> CREATOR = new Creator<TimezoneListResult>() {
        @Override
        public TimezoneListResult createFromParcel(Parcel in) {
            return new TimezoneListResult(in);
        }

        @Override
        public TimezoneListResult[] newArray(int size) {
            return new TimezoneListResult[size];
        }
    };
}
