package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Hide
 */
public class TrafficStatsIndication implements Parcelable  {
    /**
     * @Hide
     */
    public int mIfaceId = -1;

    /**
     * @Hide
     */
    public int mSeqNum = -1;

    /**
     * @Hide
     */
    public int mIpDirection = -1;

    /**
     * @Hide
     */
    public int mTotalCount = -1;

    /**
     * @Hide
     */
    public int mDumpSize = -1;

    /**
     * @Hide
     */
    public byte[] mIpPacketDump = null;

    public TrafficStatsIndication() {
    }

    public TrafficStatsIndication(Parcel p) {
        readFromParcel(p);
    }

    /** @Override */
    public static final Parcelable.Creator<TrafficStatsIndication> CREATOR
        = new Parcelable.Creator<TrafficStatsIndication>() {

            /** @Override */
            public TrafficStatsIndication createFromParcel(Parcel in) {
                return new TrafficStatsIndication(in);
            }

            /** @Override */
            public TrafficStatsIndication[] newArray(int size) {
                return new TrafficStatsIndication[size];
            }
        };

    /** @Override */
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel p) {
        mIfaceId = p.readInt();
        mSeqNum = p.readInt();
        mIpDirection = p.readInt();
        mTotalCount = p.readInt();
        mDumpSize = p.readInt();
        // A zero or negative size leaves no dump, and the array written after it (its length word
        // alone when there is no dump) is consumed. For a size of 1500, a 1500-byte array is
        // allocated and filled.
        if (mDumpSize <= 0) {
            p.createByteArray();
            mIpPacketDump = null;
        } else {
            mIpPacketDump = new byte[mDumpSize];
            // readByteArray requires the length stored in the parcel to equal the array size and
            // throws otherwise, so mDumpSize must match the written array length.
            p.readByteArray(mIpPacketDump);
        }
    }

    /** @Override */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(mIfaceId);
        p.writeInt(mSeqNum);
        p.writeInt(mIpDirection);
        p.writeInt(mTotalCount);
        p.writeInt(mDumpSize);
        // The array goes out with its own length prefix, after mDumpSize.
        p.writeByteArray(mIpPacketDump);
    }

    /** @Override */
    public String toString() {
        // The dump bytes are left out of the string; only their count is printed.
        return "TrafficStatsIndication : mIfaceId:" + mIfaceId
                + ", mSeqNum: " + mSeqNum + ", mIpDirection: " + mIpDirection
                + ", mTotalCount: " + mTotalCount + ", mDump_size: " + mDumpSize;
    }
}
