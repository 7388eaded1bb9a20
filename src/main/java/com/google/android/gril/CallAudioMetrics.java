/*
 * Holds four audio measurements for a call and moves them across a Parcel as two ints followed by
 * two floats. The public fields start at -1 for the status and counter and at 0 for the
 * impedances, and readFromParcel overwrites all four, so these defaults only remain on objects
 * built with the no-argument constructor.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * CallAudioMetrics stores audio metrics for calls
 */
public final class CallAudioMetrics implements Parcelable {
    /**
     * Status of microphone array during call capture. Unset: -1
     */
    public int micStatus = -1;

    /** Reference to indicate the crash capture. */
    public int crashCounter = -1;

    /** Impedence of left speaker */
    public float speakerImpedenceLeft = 0;

    /** Impedence of right speaker */
    public float speakerImpedenceRight = 0;

    /**
     * Leaves every field at its declared default, which marks it unset.
     */
    public CallAudioMetrics() {}

    public CallAudioMetrics(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Field order here must match writeToParcel exactly, since Parcel values carry no names;
     * reordering one side shifts every later value.
     */
    public void readFromParcel(Parcel in) {
        micStatus = in.readInt();
        crashCounter = in.readInt();
        speakerImpedenceLeft = in.readFloat();
        speakerImpedenceRight = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(micStatus);
        out.writeInt(crashCounter);
        out.writeFloat(speakerImpedenceLeft);
        out.writeFloat(speakerImpedenceRight);
    }

    public static final Creator<CallAudioMetrics> CREATOR =
            new Creator<CallAudioMetrics>() {
                public CallAudioMetrics createFromParcel(Parcel in) {
                    return new CallAudioMetrics(in);
                }

                public CallAudioMetrics[] newArray(int size) {
                    return new CallAudioMetrics[size];
                }
            };

    @Override
    public String toString() {
        return "CallAudioMetrics: "
                + ", Mic Status:" + micStatus
                + ", Crash Counter:" + crashCounter
                + ", Left Speaker Impedance: " + speakerImpedenceLeft
                + ", Right Speaker Impedance: " + speakerImpedenceRight;
    }
}
