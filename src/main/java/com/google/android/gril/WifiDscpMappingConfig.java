/*
 * Carries a list of DscpRange entries plus a result code, written to a Parcel as a list followed
 * by an int. The Parcel constructor and CREATOR go through readFromParcel, which loads the list
 * using DscpRange's class loader. toString prints each range and then the result code as text from
 * resultCodeToString.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * To indicate WiFi Dscp Mapping Config from Modem.
 * @Hide
 */
public final class WifiDscpMappingConfig implements Parcelable {
    /**
     * @Hide
     */
    private List<DscpRange> mDscpRanges = new ArrayList<>();

    /**
     * @Hide
     */
    private int mResultCode = 0;

    public WifiDscpMappingConfig() {
    }

    /** @Hide */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("WifiDscpMappingConfig{Ranges: ");
        // Each range is followed by a space. With an empty list the output is
        // "WifiDscpMappingConfig{Ranges:  Result code: STATUS SUCCESS" for code 0.
        for (DscpRange range : mDscpRanges) {
            builder.append(range);
            builder.append(" ");
        }
        builder.append(" Result code: ");
        builder.append(resultCodeToString(mResultCode));
        return builder.toString();
    }

    public WifiDscpMappingConfig(Parcel p) {
        readFromParcel(p);
    }

    /** @Hide */
    public static final Parcelable.Creator<WifiDscpMappingConfig> CREATOR =
        new Parcelable.Creator<WifiDscpMappingConfig>() {
            /** @Hide */
            public WifiDscpMappingConfig createFromParcel(Parcel p) {
                return new WifiDscpMappingConfig(p);
            }

            /** @Hide */
            public WifiDscpMappingConfig[] newArray(int size) {
                return new WifiDscpMappingConfig[size];
            }
        };

    /** @Hide */
    public int describeContents() {
        return 0;
    }

    /** Hide */
    public void writeToParcel(Parcel p, int flags) {
        // The list must be written before the result code, since readFromParcel reads them in that
        // order.
        p.writeList(mDscpRanges);
        p.writeInt(mResultCode);
    }

    /** @Hide */
    public void readFromParcel(Parcel p) {
        // readList adds the parceled entries to the existing list rather than replacing it.
        // Reading twice into one instance keeps the ranges from both reads.
        p.readList(mDscpRanges, DscpRange.class.getClassLoader());
        mResultCode = p.readInt();
    }

    /** @Hide */
    private String resultCodeToString(int value) {
        // Codes 0 through 3 map to names. Any other value, such as 7, gives "Invalid Status
        // value".
        switch (value) {
            case 0:
                return "STATUS SUCCESS";
            case 1:
                return "STATUS WIFI OFFLINE";
            case 2:
                return "STATUS INVALID RANGE";
            case 3:
                return "STATUS UNSUPPORTED";
            default:
                return "Invalid Status value";
        }
    }
}
