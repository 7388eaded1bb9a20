/*
 * Carries a thermal mitigation action and a completion window in seconds, plus a status, as three
 * ints through a Parcel. The two-argument constructor sets the status to 1. An instance built from
 * a parcel takes whatever status was written, and getStatus exposes it. readFromParcel mirrors
 * writeToParcel's order of action, window, status.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Hide
 */
public final class WifiThermalMitigationConfig implements Parcelable  {
    /**
     * @Hide
     */
    private int mAction;
    /**
     * @Hide
     */
    private int mCompletionWindowSeconds;
    /**
     * @Hide
     */
    private int mStatus;

    /**
     * @Hide
     */
    public WifiThermalMitigationConfig(int action, int window) {
        mAction = action;
        mCompletionWindowSeconds = window;
        // Status is not a constructor argument. It is fixed at 1 here and changes only through
        // readFromParcel.
        mStatus = 1;
    }

    /** @Hide */
    public String toString() {
        return "WifiThermalMitigationConfig " + "mAction= " + mAction
                + ", mCompletionWindowSeconds=" + mCompletionWindowSeconds
                + ", mStatus=" + mStatus + "\n";
    }

    /**
     * @Hide
     */
    public int getStatus() {
        // Only the status has a getter. Action and window are reachable just through toString or
        // the parcel.
        return mStatus;
    }

    public WifiThermalMitigationConfig(Parcel p) {
        readFromParcel(p);
    }

    /** @Hide */
    public static final Parcelable.Creator<WifiThermalMitigationConfig> CREATOR =
        new Parcelable.Creator<WifiThermalMitigationConfig>() {
            /** @Hide */
            public WifiThermalMitigationConfig createFromParcel(Parcel p) {
                return new WifiThermalMitigationConfig(p);
            }

            /** @Hide */
            public WifiThermalMitigationConfig[] newArray(int size) {
                return new WifiThermalMitigationConfig[size];
            }
        };

    /** @Hide */
    public int describeContents() {
        return 0;
    }

    /** @Hide */
    public void readFromParcel(Parcel p) {
        // Replaces all three fields, status included, in writeToParcel's order.
        mAction = p.readInt();
        mCompletionWindowSeconds = p.readInt();
        mStatus = p.readInt();
    }

    /** @Hide */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(mAction);
        p.writeInt(mCompletionWindowSeconds);
        p.writeInt(mStatus);
    }
}
