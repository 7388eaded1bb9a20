/*
 * Describes a traffic-statistics setup for one slot: trigger type, monitoring time, IP type, IPv4
 * and IPv6 address strings and a packet-dump flag. Numbers are held as bytes. writeToParcel and
 * readFromParcel use the same order of four bytes, two strings and one byte. The Parcel
 * constructor and CREATOR go through readFromParcel. Before reading, byte fields hold -1 and the
 * address strings are empty.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @Hide
 */
public class TrafficStatsConfig implements Parcelable  {
    /**
     * @Hide
     */
    public byte mSlotId = -1;

    /**
     * @Hide
     */
    public byte mTriggerType = -1;

    /**
     * @Hide
     */
    public byte mMonitorTimeSec = -1;

    /**
     * @Hide
     */
    public byte mIpType = -1;

    /**
     * @Hide
     */
    public String mIpv4Addr = "";

    /**
     * @Hide
     */
    public String mIpv6Addr = "";

    /**
     * @Hide
     */
    public byte mIsPktDumpNeeded = -1;

    public TrafficStatsConfig() {
    }

    public TrafficStatsConfig(Parcel p) {
        readFromParcel(p);
    }

    /** @Override */
    public static final Parcelable.Creator<TrafficStatsConfig> CREATOR
        = new Parcelable.Creator<TrafficStatsConfig>() {

            /** @Override */
            public TrafficStatsConfig createFromParcel(Parcel in) {
                return new TrafficStatsConfig(in);
            }

            /** @Override */
            public TrafficStatsConfig[] newArray(int size) {
                return new TrafficStatsConfig[size];
            }
        };

    /** @Override */
    public int describeContents() {
        return 0;
    }

    /**
     * Replaces every field, including the empty-string address defaults, with what the parcel
     * holds.
     */
    public void readFromParcel(Parcel p) {
        mSlotId = p.readByte();
        mTriggerType = p.readByte();
        // Because it is a byte, the monitor time is limited to -128..127. A value of 200 cast to
        // byte arrives here as -56.
        mMonitorTimeSec = p.readByte();
        mIpType = p.readByte();
        mIpv4Addr = p.readString();
        mIpv6Addr = p.readString();
        mIsPktDumpNeeded = p.readByte();
    }

    /** @Override */
    public void writeToParcel(Parcel p, int flags) {
        p.writeByte(mSlotId);
        p.writeByte(mTriggerType);
        p.writeByte(mMonitorTimeSec);
        p.writeByte(mIpType);
        // Both address strings are always written, even when empty, so the reader always finds two
        // strings before the final byte.
        p.writeString(mIpv4Addr);
        p.writeString(mIpv6Addr);
        p.writeByte(mIsPktDumpNeeded);
    }

    /** @Override */
    public String toString() {
        return "TrafficStatsConfig: Slot Id:" + mSlotId + "Trigger Type:" + mTriggerType
                + ", Monitor Time Sec: " + mMonitorTimeSec + ", Ip Type: " + mIpType
                + ", mIpv4Addr: " + mIpv4Addr + ", mIpv6Addr: " + mIpv6Addr
                + ", mIsPktDumpNeeded: " + mIsPktDumpNeeded;
    }
}
