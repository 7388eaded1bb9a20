/*
 * Reports, for one slot, whether the radio link is degraded and which degradation event applies,
 * packed into a Parcel as int, boolean, int. The Parcel constructor and CREATOR go through
 * readFromParcel, which must mirror writeToParcel field for field. Until data is read, slotId and
 * degradationEvent hold -1 and isDegraded is false.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contains the RadioLinkCondition info from Modem.
 * @Hide
 */
public final class RadioLinkConditionInfo implements Parcelable {
    /**
     * @Hide
     */
    public int slotId = -1;

    /**
     * @Hide
     */
    public boolean isDegraded;

    /**
     * @Hide
     */
    public int degradationEvent = -1;

    public RadioLinkConditionInfo() {
    }

    public RadioLinkConditionInfo(Parcel p) {
        readFromParcel(p);
    }

    /** @Override */
    public static final Parcelable.Creator<RadioLinkConditionInfo> CREATOR
        = new Parcelable.Creator<RadioLinkConditionInfo>() {

            /** @Override */
            public RadioLinkConditionInfo createFromParcel(Parcel in) {
                return new RadioLinkConditionInfo(in);
            }

            /** @Override */
            public RadioLinkConditionInfo[] newArray(int size) {
                return new RadioLinkConditionInfo[size];
            }
        };

    /** @Override */
    public int describeContents() {
        return 0;
    }

    /**
     * @Hide
     */
    public void readFromParcel(Parcel p) {
        // Reads slot, flag and event in the same order as writeToParcel. The flag is read with
        // readBoolean to pair with the writeBoolean call there.
        slotId = p.readInt();
        isDegraded = p.readBoolean();
        degradationEvent = p.readInt();
    }

    /**
     * @Override
     * @Hide
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(slotId);
        p.writeBoolean(isDegraded);
        p.writeInt(degradationEvent);
    }

    /** @Override @Hide */
    public String toString() {
        // Prints all three fields. The flag appears as true or false.
        return "RadioLinkConditionInfo { slotId=" + slotId + " isDegraded=" + isDegraded
                + " degradationEvent=" + degradationEvent + "}";
    }
}
