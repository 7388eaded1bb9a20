/*
 * Carries four int readings (mobility, thermal, battery, screen) through a Parcel in that fixed
 * order. The no-argument constructor zeroes all four. The private Parcel constructor, reached only
 * through CREATOR, delegates to readFromParcel, which must mirror writeToParcel. Because
 * readFromParcel is public, an existing instance can also be refilled from a parcel.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contains the SCONE info from Modem.
 * @Hide
 */
public final class SconeInfo implements Parcelable {
    /**
     * @Hide
     */
    public int mobility;

    /**
     * @Hide
     */
    public int thermal;

    /**
     * @Hide
     */
    public int battery;

    /**
     * @Hide
     */
    public int screen;

    /**
     * Sets each field to 0, the same value Java gives an int field by default.
     */
    public SconeInfo() {
        mobility = 0;
        thermal = 0;
        battery = 0;
        screen = 0;
    }

    private SconeInfo(Parcel in) {
        readFromParcel(in);
    }

    /** @Override */
    public static final Parcelable.Creator<SconeInfo> CREATOR
        = new Parcelable.Creator<SconeInfo>() {
            /** @Override */
            public SconeInfo createFromParcel(Parcel in) {
                return new SconeInfo(in);
            }

            /** @Override */
            public SconeInfo[] newArray(int size) {
                return new SconeInfo[size];
            }
        };

    /** @Override */
    public int describeContents() {
        return 0;
    }

    /** @Override */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(mobility);
        p.writeInt(thermal);
        p.writeInt(battery);
        p.writeInt(screen);
    }

    /**
     * Overwrites all four fields. The parcel must be positioned at data written by writeToParcel.
     */
    public void readFromParcel(Parcel p) {
        mobility = p.readInt();
        thermal = p.readInt();
        battery = p.readInt();
        screen = p.readInt();
    }
}
