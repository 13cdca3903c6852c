/*
 * Holds the pixel width and height of an attached display and moves them across a Parcel. Both
 * ints are written and read in the same order, width first, so swapping either pair of lines would
 * transpose the dimensions on the receiving side.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Attached display information
 */
public class DisplayInfo implements Parcelable {
    public int widthPx;
    public int heightPx;

    public DisplayInfo() {}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected DisplayInfo(Parcel in) {
        widthPx = in.readInt();
        heightPx = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(widthPx);
        dest.writeInt(heightPx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DisplayInfo> CREATOR = new Creator<DisplayInfo>() {
        @Override
        public DisplayInfo createFromParcel(Parcel in) {
            return new DisplayInfo(in);
        }

        @Override
        public DisplayInfo[] newArray(int size) {
            return new DisplayInfo[size];
        }
    };
}
