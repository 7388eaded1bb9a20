/*
 * Holds a TWT enable flag with a wakeup duration and a session interval, parceled in the order
 * boolean, int, int. The only constructor takes a Parcel, so every instance is built from parceled
 * data, either directly or through CREATOR. Fields are private and exposed only through toString
 * and the parcel.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wifi TWT config
 * @Hide
 */
public final class WifiTwtConfig implements Parcelable {
    /**
     * @Hide
     */
    private boolean mEnable = false;

    /**
     * @Hide
     */
    private int mWakeupDurationUs;

    /**
     * @Hide
     */
    private int mSessionIntervalUs;

    /**
     * The enable flag starts at false and the two ints at 0, but readFromParcel overwrites all
     * three at once.
     */
    public WifiTwtConfig(Parcel p) {
        readFromParcel(p);
    }

    /** @Hide */
    public String toString() {
        return "WifiTwtConfig " + "mEnable=" + mEnable
                + ", mWakeupDurationUs=" + mWakeupDurationUs
                + ", mSessionIntervalUs=" + mSessionIntervalUs + "\n";
    }

    /** @Hide */
    public static final Parcelable.Creator<WifiTwtConfig> CREATOR
        = new Parcelable.Creator<WifiTwtConfig>() {
            /** @Hide */
            public WifiTwtConfig createFromParcel(Parcel p) {
                return new WifiTwtConfig(p);
            }

            /** @Hide */
            public WifiTwtConfig[] newArray(int size) {
                return new WifiTwtConfig[size];
            }
        };

    /** @Hide */
    public int describeContents() {
        return 0;
    }

    /** @Hide */
    public void readFromParcel(Parcel p) {
        // The flag is read first with readBoolean, matching writeBoolean in writeToParcel,
        // followed by the two ints.
        mEnable = p.readBoolean();
        mWakeupDurationUs = p.readInt();
        mSessionIntervalUs = p.readInt();
    }

    /** @Hide */
    public void writeToParcel(Parcel p, int flags) {
        p.writeBoolean(mEnable);
        p.writeInt(mWakeupDurationUs);
        p.writeInt(mSessionIntervalUs);
    }
}
