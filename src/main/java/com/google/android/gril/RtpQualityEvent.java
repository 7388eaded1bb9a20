/*
 * Carries an RTP quality event for a call on a slot as three ints, parceled in the order slotId,
 * callId, event. The Parcel constructor is private, so an instance built from a parcel comes only
 * through CREATOR. toString renders the event code by name through the static
 * rtpQualityEventToString, which any caller can also use on a bare code.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contains the RtpQualityEvent info from Modem.
 * @Hide
 */
public final class RtpQualityEvent implements Parcelable {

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
    public int event;

    /**
     * @hide
     */
    public RtpQualityEvent() {}

    /**
     * Reads the three ints in exactly the order writeToParcel writes them. Reordering one side
     * alone swaps the ids.
     */
    private RtpQualityEvent(Parcel p) {
        slotId = p.readInt();
        callId = p.readInt();
        event = p.readInt();
    }

    /**
     * @hide
     * @Override
     */
    public String toString() {
        return "RTP Event{"
                + "slotId= " + slotId
                + ", callId= " + callId
                + ", event= " + rtpQualityEventToString(event)
                + "}";
    }

    /**
     * @hide
     * @Override
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(slotId);
        p.writeInt(callId);
        p.writeInt(event);
    }

    /** @Override */
    public int describeContents() {
        return 0;
    }

    /** @Override */
    public static final Parcelable.Creator<RtpQualityEvent> CREATOR
            = new Parcelable.Creator<RtpQualityEvent>() {

        /** @Override */
        public RtpQualityEvent createFromParcel(Parcel p) {
            return new RtpQualityEvent(p);
        }

        /** @Override */
        public RtpQualityEvent[] newArray(int size) {
            return new RtpQualityEvent[size];
        }
    };

    /**
     * @hide
     * Converts the event to a readable string
     */
    public static String rtpQualityEventToString(int event) {
        // Codes 0 through 3 map to names. Any other value, such as 4 or -1, yields "Invalid
        // Category" instead of failing.
        switch (event) {
            case 0: return "EVENT_NONE";
            case 1: return "EVENT_JITTER";
            case 2: return "EVENT_PACKET_LOSS";
            case 3: return "EVENT_NO_RTP";
            default: return "Invalid Category";
        }
    }
}
