package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * HDMI device data payload
 */
public class HdmiData implements Parcelable {
    public boolean connected;
    public String edid;
    public String monitorInfo;
    public boolean cecEnabled;
    public boolean activeSource;
    public DisplayInfo display;
    public PowerStatus power;
    public AudioStatus audio;

    public HdmiData() {}

    /**
     * The five flat fields come first. The three nested objects follow in display, power, audio
     * order, exactly as writeToParcel writes them.
     */
    protected HdmiData(Parcel in) {
        connected = in.readByte() != 0;
        edid = in.readString();
        monitorInfo = in.readString();
        cecEnabled = in.readByte() != 0;
        activeSource = in.readByte() != 0;
        // Each nested object may be null. readParcelable returns null where null was written.
        display = in.readParcelable(DisplayInfo.class.getClassLoader());
        power = in.readParcelable(PowerStatus.class.getClassLoader());
        audio = in.readParcelable(AudioStatus.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(edid);
        dest.writeString(monitorInfo);
        dest.writeByte((byte) (cecEnabled ? 1 : 0));
        dest.writeByte((byte) (activeSource ? 1 : 0));
        // Each nested object is written with its class name, so its class needs a CREATOR to be
        // read back.
        dest.writeParcelable(display, flags);
        dest.writeParcelable(power, flags);
        dest.writeParcelable(audio, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HdmiData> CREATOR = new Creator<HdmiData>() {
        @Override
        public HdmiData createFromParcel(Parcel in) {
            return new HdmiData(in);
        }

        @Override
        public HdmiData[] newArray(int size) {
            return new HdmiData[size];
        }
    };
}
