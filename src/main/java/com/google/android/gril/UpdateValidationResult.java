/*
 * Pairs a sequence number with a one-byte validation result and carries both through a Parcel as
 * an int followed by a byte. The Parcel constructor and CREATOR both route through readFromParcel,
 * which must read in the order writeToParcel writes. Both fields start at -1.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Hide
 */
public class UpdateValidationResult implements Parcelable {
    /**
     * @Hide
     */
    public int mSeqNum = -1;

    /**
     * @Hide
     */
    public byte mValidationResult = -1;

    public UpdateValidationResult() {
    }

    public UpdateValidationResult(Parcel p) {
        readFromParcel(p);
    }

    /** @Override */
    public static final Parcelable.Creator<UpdateValidationResult> CREATOR
        = new Parcelable.Creator<UpdateValidationResult>() {

            /** @Override */
            public UpdateValidationResult createFromParcel(Parcel in) {
                return new UpdateValidationResult(in);
            }

            /** @Override */
            public UpdateValidationResult[] newArray(int size) {
                return new UpdateValidationResult[size];
            }
        };

    /** @Override */
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the int before the byte, mirroring writeToParcel. Swapping them would misread both
     * values.
     */
    public void readFromParcel(Parcel p) {
        mSeqNum = p.readInt();
        // The result is a byte, so it only spans -128..127.
        mValidationResult = p.readByte();
    }

    /** @Override */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(mSeqNum);
        p.writeByte(mValidationResult);
    }

    /** @Override */
    public String toString() {
        return "UpdateValidationResult: mSeqNum:" + mSeqNum
                + ", mValidationResult:" + mValidationResult;
    }
}
