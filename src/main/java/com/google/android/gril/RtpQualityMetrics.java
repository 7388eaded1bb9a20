/*
 * Holds RTP quality thresholds and intervals for a call on a slot, tagged with a message id, as
 * seven ints that travel in a Parcel. The Parcel constructor, used by CREATOR, reads the ints in
 * exactly the order writeToParcel writes them. A default-constructed instance has all seven at 0.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contains the RtpQualityMetrics info from Modem.
 * @Hide
 */
public final class RtpQualityMetrics implements Parcelable {
    /**
     * @Hide
     */
    public int messageId;

    /**
     * @Hide
     */
    public int slotId;

    /**
     * @Hide
     */
    public int callId;

    /**
     * @Hide
     */
    public int jitterThreshold;

    /**
     * @Hide
     */
    public int packetLossThreshold;

    /**
     * @Hide
     */
    public int packetLossInterval;

    /**
     * @Hide
     */
    public int noRtpInterval;

    /**
     * @hide
     */
    public RtpQualityMetrics() {}

    /**
     * The order is fixed: messageId, slotId, callId, jitterThreshold, packetLossThreshold,
     * packetLossInterval, noRtpInterval. A field added here must go at the same position in
     * writeToParcel, or every value after it shifts by one.
     */
    public RtpQualityMetrics(Parcel p) {
        messageId = p.readInt();
        slotId = p.readInt();
        callId = p.readInt();
        jitterThreshold = p.readInt();
        packetLossThreshold = p.readInt();
        packetLossInterval = p.readInt();
        noRtpInterval = p.readInt();
    }

    /**
     * @hide
     * @Override
     */
    public String toString() {
        // Lists all seven fields in parcel order, which helps check a parceled instance against
        // its source.
        return "RTP Quality Metrics{"
                + "messageId = " + messageId
                + ", slotId = " + slotId
                + ", callId = " + callId
                + ", jitterThreshold = " + jitterThreshold
                + ", packetLossThreshold = " + packetLossThreshold
                + ", packetLossInterval = " + packetLossInterval
                + ", noRtpInterval = " + noRtpInterval
                + "}";
    }

    /**
     * @hide
     * @Override
     */
    public void writeToParcel(Parcel p, int flags) {
        // Mirrors the constructor's read order, one int per field.
        p.writeInt(messageId);
        p.writeInt(slotId);
        p.writeInt(callId);
        p.writeInt(jitterThreshold);
        p.writeInt(packetLossThreshold);
        p.writeInt(packetLossInterval);
        p.writeInt(noRtpInterval);
    }

    /** @Override */
    public int describeContents() {
        return 0;
    }

    /** @Override */
    public static final Parcelable.Creator<RtpQualityMetrics> CREATOR
            = new Parcelable.Creator<RtpQualityMetrics>() {
        /** @Override */
        public RtpQualityMetrics createFromParcel(Parcel p) {
            return new RtpQualityMetrics(p);
        }

        /** @Override */
        public RtpQualityMetrics[] newArray(int size) {
            return new RtpQualityMetrics[size];
        }
    };
}
