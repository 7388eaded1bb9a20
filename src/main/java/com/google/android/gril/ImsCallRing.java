/*
 * Carries four int values across a Parcel, written by writeToParcel and read back through CREATOR
 * in one fixed order.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

public final class ImsCallRing implements Parcelable {
    public int slotId;
    public int callId;
    public int callType;
    public int mtCallReleaseCause;

    public ImsCallRing() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * put each value into the wrong field.
     */
    private ImsCallRing(Parcel in) {
        slotId = in.readInt();
        callId = in.readInt();
        callType = in.readInt();
        mtCallReleaseCause = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(slotId);
        out.writeInt(callId);
        out.writeInt(callType);
        out.writeInt(mtCallReleaseCause);
    }

    @Override
    public int describeContents() {
        // Zero, since only ints are written and no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<ImsCallRing> CREATOR
            = new Parcelable.Creator<ImsCallRing>() {
        @Override
        public ImsCallRing createFromParcel(Parcel in) {
            return new ImsCallRing(in);
        }

        @Override
        public ImsCallRing[] newArray(int size) {
            // Elements start as null.
            return new ImsCallRing[size];
        }
    };
}
