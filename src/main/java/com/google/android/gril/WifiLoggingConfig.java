/*
 * Holds a maximum log file count and size, a target directory path and a force-restart flag,
 * parceled as int, int, string, boolean. The no-argument constructor keeps the field defaults of
 * 100, 100, the fixed path and true. The Parcel constructor and CREATOR replace all four through
 * readFromParcel. The fields are private with no accessors in this class, so values come only from
 * those defaults or from a parcel.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Hide
 */
public final class WifiLoggingConfig implements Parcelable  {
    /**
     * @Hide
     */
    private int mMaxLogFileCount = 100;
    /**
     * @Hide
     */
    private int mMaxLogFileSize = 100;
    /**
     * @Hide
     */
    private String mTargetFilePath = "/data/vendor/wifi/wlan_logs";
    /**
     * @Hide
     */
    private boolean mIsForceRestart = true;

    public WifiLoggingConfig() {
    }

    /** @Hide */
    public String toString() {
        // Prints all four fields, including the path, in parcel order.
        return "WifiLoggingConfig: "
                + " mMaxLogFileCount: " + String.valueOf(mMaxLogFileCount)
                + " mMaxLogFileSize: " + String.valueOf(mMaxLogFileSize)
                + " mTargetFilePath: " + mTargetFilePath
                + " mIsForceRestart: " + Boolean.toString(mIsForceRestart);
    }

    public WifiLoggingConfig(Parcel p) {
        readFromParcel(p);
    }

    /** @Hide */
    public static final Parcelable.Creator<WifiLoggingConfig> CREATOR =
        new Parcelable.Creator<WifiLoggingConfig>() {
            /** @Hide */
            public WifiLoggingConfig createFromParcel(Parcel p) {
                return new WifiLoggingConfig(p);
            }

            /** @Hide */
            public WifiLoggingConfig[] newArray(int size) {
                return new WifiLoggingConfig[size];
            }
        };

    /** @Hide */
    public int describeContents() {
        return 0;
    }

    /** @Hide */
    public void readFromParcel(Parcel p) {
        // Overwrites the defaults in the same order writeToParcel writes: count, size, path, flag.
        mMaxLogFileCount = p.readInt();
        mMaxLogFileSize = p.readInt();
        mTargetFilePath = p.readString();
        mIsForceRestart = p.readBoolean();
    }

    /** @Hide */
    public void writeToParcel(Parcel p, int flags) {
        // The flag goes last with writeBoolean, pairing with readBoolean on the reading side.
        p.writeInt(mMaxLogFileCount);
        p.writeInt(mMaxLogFileSize);
        p.writeString(mTargetFilePath);
        p.writeBoolean(mIsForceRestart);
    }
}
