package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * General API response wrapper
 */
public class ApiResponse implements Parcelable {
    /**
     * A status code, message and timestamp head every response type in this package, each followed
     * by its own payload.
     */
    public int code;
    public String message;
    public String timestamp;
    public Map<String, Object> data;

    /**
     * Starts with an empty map, so a response built here never has null data.
     */
    public ApiResponse() {
        this.data = new HashMap<>();
    }

    protected ApiResponse(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        // Read last, to mirror writeToParcel. If null data was written, this yields null.
        data = in.readHashMap(Object.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        // Every map value must be a type Parcel can marshal, otherwise writing throws at runtime.
        dest.writeMap(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {
        @Override
        public ApiResponse createFromParcel(Parcel in) {
            return new ApiResponse(in);
        }

        @Override
        public ApiResponse[] newArray(int size) {
            return new ApiResponse[size];
        }
    };
}
