/*
 * Holds a single temperature in degrees Celsius and moves it across a Parcel as a float. With only
 * one field, the read and write orders cannot disagree. Any new field must be placed at the same
 * position in both writeToParcel and the Parcel constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Temperature information
 */
public class TemperatureInfo implements Parcelable {
    public float celsius;

    public TemperatureInfo() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TemperatureInfo(Parcel in) {
        celsius = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(celsius);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TemperatureInfo> CREATOR = new Creator<TemperatureInfo>() {
        @Override
        public TemperatureInfo createFromParcel(Parcel in) {
            return new TemperatureInfo(in);
        }

        @Override
        public TemperatureInfo[] newArray(int size) {
            return new TemperatureInfo[size];
        }
    };
}
