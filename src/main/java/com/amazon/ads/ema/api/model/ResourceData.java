package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Resource data payload
 */
public class ResourceData implements Parcelable {
    public MemoryInfo memory;
    public StorageInfo storage;
    public TemperatureInfo temperature;
    public CpuInfo cpu;
    public long elapsedMs;

    public ResourceData() {}

    /**
     * Four nested objects come first, then elapsedMs. Each nested object may be null, and their
     * order must match writeToParcel.
     */
    protected ResourceData(Parcel in) {
        memory = in.readParcelable(MemoryInfo.class.getClassLoader());
        storage = in.readParcelable(StorageInfo.class.getClassLoader());
        temperature = in.readParcelable(TemperatureInfo.class.getClassLoader());
        cpu = in.readParcelable(CpuInfo.class.getClassLoader());
        elapsedMs = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(memory, flags);
        dest.writeParcelable(storage, flags);
        dest.writeParcelable(temperature, flags);
        dest.writeParcelable(cpu, flags);
        // The long is written after the variable-length nested objects. Moving it on only one side
        // misaligns everything.
        dest.writeLong(elapsedMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResourceData> CREATOR = new Creator<ResourceData>() {
        @Override
        public ResourceData createFromParcel(Parcel in) {
            return new ResourceData(in);
        }

        @Override
        public ResourceData[] newArray(int size) {
            return new ResourceData[size];
        }
    };
}
