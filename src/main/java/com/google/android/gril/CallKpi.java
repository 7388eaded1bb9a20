/*
 * Bundles per-call KPIs for one SIM slot into a tree of Parcelable objects so they can cross a
 * Parcel as one unit. CallKpi holds single nested objects for drop, audio, radio link failure
 * recovery, handover and end-of-call data, plus three lists of time spent per RAT, band and signal
 * level; some nested types hold their own lists or arrays. Every type writes its fields in a fixed
 * order and reads them back in that same order, and its int fields default to -1 to mark a value
 * as unset.
 */
package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The KPIs measured per call.
 */
public final class CallKpi implements Parcelable {
    /** Sim slot ID. -1 means invalid. */
    public int slotId = -1;

    /**
     * The RAT, band, and RSRP/RSCP of a call when it's dropped.
     */
    public CallDropInfo callDropInfo;

    /**
     * The info about the audio during a call.
     */
    public AudioInfo audioInfo;

    /**
     * The info about the RLF recovery.
     */
    public RlfRecoveryInfo rlfRecoveryInfo;

    /**
     * The info about the handover process during a call.
     */
    public HandoverInfo handoverInfo;

    /**
     * The duration of different RATs during the call.
     */
    public List<RatDurationInfo> ratDurationInfo;

    /**
     * The duration of different signal levels during the call.
     */
    public List<SignalDurationInfo> signalDurationInfo;

    /**
     * The duration of different radio bands during the call.
     */
    public List<BandDurationInfo> bandDurationInfo;

    /**
     * The call metrics information.
     */
    public CallMetricsInfo callMetricsInfo;

    /**
     * Leaves slotId at -1 and every nested field null; writeParcelable and writeList both accept
     * null, so a freshly built CallKpi can still be written.
     */
    public CallKpi() {}

    public CallKpi(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The read sequence mirrors writeToParcel: slot, four nested objects, the rat, band and signal
     * lists, then call metrics. The lists travel as rat, band, signal, which differs from the
     * field declaration order, so both methods must be changed together.
     */
    public void readFromParcel(Parcel in) {
        slotId = in.readInt();
        // Each nested object is read with its own class's loader so the Parcel can find that
        // class's CREATOR; a null written by writeParcelable comes back as null.
        callDropInfo = in.readParcelable(CallDropInfo.class.getClassLoader());
        audioInfo = in.readParcelable(AudioInfo.class.getClassLoader());
        rlfRecoveryInfo = in.readParcelable(RlfRecoveryInfo.class.getClassLoader());
        handoverInfo = in.readParcelable(HandoverInfo.class.getClassLoader());
        // A new list is allocated before each readList, so the list fields are non-null after
        // reading and any list this object held before is replaced rather than appended to.
        ratDurationInfo = new ArrayList();
        in.readList(ratDurationInfo, RatDurationInfo.class.getClassLoader());
        bandDurationInfo = new ArrayList();
        in.readList(bandDurationInfo, BandDurationInfo.class.getClassLoader());
        signalDurationInfo = new ArrayList();
        in.readList(signalDurationInfo, SignalDurationInfo.class.getClassLoader());
        // Read last because writeToParcel writes it last.
        callMetricsInfo = in.readParcelable(CallMetricsInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor, the only special content the
        // Parcelable contents mask reports.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The caller's flags are passed on to each nested writeParcelable so the whole tree is
        // written under the same flags.
        out.writeInt(slotId);
        out.writeParcelable(callDropInfo, flags);
        out.writeParcelable(audioInfo, flags);
        out.writeParcelable(rlfRecoveryInfo, flags);
        out.writeParcelable(handoverInfo, flags);
        // writeList records each element's class name along with its data, which is why readList
        // needs a class loader on the reading side.
        out.writeList(ratDurationInfo);
        out.writeList(bandDurationInfo);
        out.writeList(signalDurationInfo);
        out.writeParcelable(callMetricsInfo, flags);
    }

    /**
     * The Parcel framework uses CREATOR to rebuild CallKpi objects; createFromParcel delegates to
     * the Parcel constructor, which calls readFromParcel.
     */
    public static final Creator<CallKpi> CREATOR =
            new Creator<CallKpi>() {
                public CallKpi createFromParcel(Parcel in) {
                    return new CallKpi(in);
                }

                // Lets the framework allocate typed arrays, for example when a Parcel holds an
                // array of CallKpi.
                public CallKpi[] newArray(int size) {
                    return new CallKpi[size];
                }
            };

    @Override
    public String toString() {
        // Nested objects and lists print through their own toString methods, and a null member
        // prints as null.
        return "CallKpi { "
                + "slotId=" + slotId
                + " callDropInfo=" + callDropInfo
                + " audioInfo=" + audioInfo
                + " rlfRecoveryInfo=" + rlfRecoveryInfo
                + " handoverInfo=" + handoverInfo
                + " ratDurationInfo=" + ratDurationInfo
                + " bandDurationInfo=" + bandDurationInfo
                + " signalDurationInfo=" + signalDurationInfo
                + " callMetricsInfo=" + callMetricsInfo
                + "}";
    }

    /** The RAT, band, and RSRP/RSCP of a call when it's dropped. */
    public static class CallDropInfo implements Parcelable {
        /**
         * The radio access technology. Unset: -1
         */
        public int rat = -1;
        /**
         * The radio band. Unset: -1
         */
        public int band = -1;
        /**
         * The radio channel number. Unset: -1
         */
        public int channel = -1;
        /**
         * The RSRP or RSCP when the call drops. Unset: -1
         */
        public int rsrpRscp = -1;
        /**
         * The RSRQ or Ec/No when the call drops. Unset: -1
         */
        public int rsrqEcNo = -1;

        /**
         * Leaves all five fields at -1, meaning no drop data was recorded.
         */
        public CallDropInfo() {}

        public CallDropInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Reads the five ints in declaration order, rat, band, channel, RSRP/RSCP, RSRQ/Ec/No,
         * matching writeToParcel one for one.
         */
        public void readFromParcel(Parcel in) {
            rat = in.readInt();
            band = in.readInt();
            channel = in.readInt();
            rsrpRscp = in.readInt();
            rsrqEcNo = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

         @Override
        public void writeToParcel(Parcel out, int flags) {
            // Every field is a plain int, so this object always occupies five ints in the Parcel
            // whatever values it holds.
            out.writeInt(rat);
            out.writeInt(band);
            out.writeInt(channel);
            out.writeInt(rsrpRscp);
            out.writeInt(rsrqEcNo);
        }

        /**
         * Needed because CallKpi reads this type through readParcelable, which looks up the
         * CREATOR field on the class loaded with the given loader.
         */
        public static final Creator<CallDropInfo> CREATOR =
                new Creator<CallDropInfo>() {
                    public CallDropInfo createFromParcel(Parcel in) {
                        return new CallDropInfo(in);
                    }

                    public CallDropInfo[] newArray(int size) {
                        return new CallDropInfo[size];
                    }
                };

        @Override
        public String toString() {
            return "CallDropInfo { "
                    + "rat=" + rat
                    + " band=" + band
                    + " channel=" + channel
                    + " rsrpRscp=" + rsrpRscp
                    + " rsrqEcNo=" + rsrqEcNo
                    + "}";
        }
    }

    /** The info about the audio during call. */
    public static class AudioInfo implements Parcelable {
        /** Whether the call is mobile-terminated. */
        public boolean isMt;

        /** The latency from call setup to in-call in milliseconds. Unset: -1 */
        public int setupLatencyMs = -1;

        /** The latency from IMS call setup to first tx packet in milliseconds. Unset: -1 */
        public int imsSetupToFirstTxPktLatencyMs = -1;

        /** The audio interruption information. */
        public List<AudioInterrupt> audioInterrupt;

        /**
         * isMt starts false and both latencies at -1; audioInterrupt stays null until
         * readFromParcel runs or a caller assigns it.
         */
        public AudioInfo() {}

        public AudioInfo(Parcel in) {
            readFromParcel(in);
        }

        public void readFromParcel(Parcel in) {
            // Order is isMt, setup latency, IMS latency, then the interrupt list, the same as
            // writeToParcel.
            isMt = in.readBoolean();
            setupLatencyMs = in.readInt();
            imsSetupToFirstTxPktLatencyMs = in.readInt();
            // A fresh list per read means reading again into the same AudioInfo replaces the
            // interrupts rather than accumulating them.
            audioInterrupt = new ArrayList();
            in.readList(audioInterrupt, AudioInterrupt.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeBoolean(isMt);
            out.writeInt(setupLatencyMs);
            out.writeInt(imsSetupToFirstTxPktLatencyMs);
            // Each AudioInterrupt element is written with its class name so readList can rebuild
            // it using AudioInterrupt's loader.
            out.writeList(audioInterrupt);
        }

        public static final Creator<AudioInfo> CREATOR =
                new Creator<AudioInfo>() {
                    public AudioInfo createFromParcel(Parcel in) {
                        return new AudioInfo(in);
                    }

                    public AudioInfo[] newArray(int size) {
                        return new AudioInfo[size];
                    }
                };

        @Override
        public String toString() {
            // The interrupt list prints through List.toString, which calls each AudioInterrupt's
            // toString in turn.
            return "AudioInfo { "
                    + "isMt=" + isMt
                    + " setupLatencyMs=" + setupLatencyMs
                    + " imsSetupToFirstTxPktLatencyMs=" + imsSetupToFirstTxPktLatencyMs
                    + " audioInterrupt=" + audioInterrupt
                    + "}";
        }
    }

    /** The info about audio interruption during call. */
    public static class AudioInterrupt implements Parcelable {
        /** The duration of audio interruption in milliseconds. Unset: -1 */
        public int durationMs = -1;

        /**
         * The cause of audio interruption.
         */
        public int cause;

        /**
         * durationMs starts at -1, but cause starts at the int default 0, so a zero cause alone
         * does not show that it was set.
         */
        public AudioInterrupt() {}

        public AudioInterrupt(Parcel in) {
            readFromParcel(in);
        }

        public void readFromParcel(Parcel in) {
            // Two ints, duration then cause, in the order writeToParcel writes them.
            durationMs = in.readInt();
            cause = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(durationMs);
            out.writeInt(cause);
        }

        /**
         * Found by readList in AudioInfo through AudioInterrupt's class loader.
         */
        public static final Creator<AudioInterrupt> CREATOR =
                new Creator<AudioInterrupt>() {
                    public AudioInterrupt createFromParcel(Parcel in) {
                        return new AudioInterrupt(in);
                    }

                    public AudioInterrupt[] newArray(int size) {
                        return new AudioInterrupt[size];
                    }
                };

        @Override
        public String toString() {
            return "AudioInterrupt { "
                    + "durationMs=" + durationMs
                    + " cause=" + cause
                    + "}";
        }
    }

    /** The info about RLF recovery. */
    public static class RlfRecoveryInfo implements Parcelable {
        /**
         * The number of RLF occurrences during a call. Unset: -1
         */
        public int numOfRlfRecovery = -1;

        /**
         * The number of successful RLF recovery during a call. Unset: -1
         */
        public int numOfRlfRecoverySuccess = -1;

        /**
         * The RLF recovery latency for each successful recovery.
         */
        public int[] rlfRecoverySuccessLatencyMs;

        /**
         * Both counters start at -1 and the latency array stays null.
         */
        public RlfRecoveryInfo() {}

        public RlfRecoveryInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Counters first, then the latency array; createIntArray reads the length written by
         * writeIntArray and returns null when a null array was written.
         */
        public void readFromParcel(Parcel in) {
            numOfRlfRecovery = in.readInt();
            numOfRlfRecoverySuccess = in.readInt();
            // The array's length comes from the Parcel itself, read separately from
            // numOfRlfRecoverySuccess.
            rlfRecoverySuccessLatencyMs = in.createIntArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(numOfRlfRecovery);
            out.writeInt(numOfRlfRecoverySuccess);
            out.writeIntArray(rlfRecoverySuccessLatencyMs);
        }

        public static final Creator<RlfRecoveryInfo> CREATOR =
                new Creator<RlfRecoveryInfo>() {
                    public RlfRecoveryInfo createFromParcel(Parcel in) {
                        return new RlfRecoveryInfo(in);
                    }

                    public RlfRecoveryInfo[] newArray(int size) {
                        return new RlfRecoveryInfo[size];
                    }
                };

        @Override
        public String toString() {
            // Arrays.toString prints the latencies element by element and prints null when no
            // array is set.
            return "RlfRecoveryInfo { "
                    + "numOfRlfRecovery=" + numOfRlfRecovery
                    + " numOfRlfRecoverySuccess=" + numOfRlfRecoverySuccess
                    + " rlfRecoverySuccessLatencyMs=" + Arrays.toString(rlfRecoverySuccessLatencyMs)
                    + "}";
        }
    }

    /** The info about handovers. */
    public static class HandoverInfo implements Parcelable {
        /**
         * The number of handover occurrences during a call. Unset: -1
         */
        public int numOfHandover = -1;

        /**
         * The number of successful handover during a call. Unset: -1
         */
        public int numOfHandoverSuccess = -1;

        /**
         * The successful handover information.
         */
        public List<HandoverSuccess> handoverSuccess;

        /**
         * Counters start at -1 and handoverSuccess stays null until read or assigned.
         */
        public HandoverInfo() {}

        public HandoverInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Reads the two counters then the success list, matching writeToParcel; the list is
         * replaced with a new ArrayList before being filled.
         */
        public void readFromParcel(Parcel in) {
            numOfHandover = in.readInt();
            numOfHandoverSuccess = in.readInt();
            handoverSuccess = new ArrayList();
            in.readList(handoverSuccess, HandoverSuccess.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(numOfHandover);
            out.writeInt(numOfHandoverSuccess);
            // Elements are HandoverSuccess objects, which readList rebuilds with HandoverSuccess's
            // class loader.
            out.writeList(handoverSuccess);
        }

        public static final Creator<HandoverInfo> CREATOR =
                new Creator<HandoverInfo>() {
                    public HandoverInfo createFromParcel(Parcel in) {
                        return new HandoverInfo(in);
                    }

                    public HandoverInfo[] newArray(int size) {
                        return new HandoverInfo[size];
                    }
                };

        @Override
        public String toString() {
            return "HandoverInfo { "
                    + "numOfHandover=" + numOfHandover
                    + " numOfHandoverSuccess=" + numOfHandoverSuccess
                    + " handoverSuccess=" + handoverSuccess
                    + "}";
        }

    }

    /** Measurements of a successful handover during a call. */
    public static class HandoverSuccess implements Parcelable {
        /**
         * The type of the handover. Unset: -1
         */
        public int type = -1;

        /**
         * The latency of the handover in milliseconds. Unset: -1
         */
        public int latencyMs = -1;

        /**
         * Type and latency both start at -1, marking an unrecorded handover.
         */
        public HandoverSuccess() {}

        public HandoverSuccess(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Type then latency, in writeToParcel's order.
         */
        public void readFromParcel(Parcel in) {
            type = in.readInt();
            latencyMs = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(type);
            out.writeInt(latencyMs);
        }

        /**
         * Found by readList in HandoverInfo through HandoverSuccess's class loader.
         */
        public static final Creator<HandoverSuccess> CREATOR =
                new Creator<HandoverSuccess>() {
                    public HandoverSuccess createFromParcel(Parcel in) {
                        return new HandoverSuccess(in);
                    }

                    public HandoverSuccess[] newArray(int size) {
                        return new HandoverSuccess[size];
                    }
                };

        @Override
        public String toString() {
            return "HandoverSuccess { "
                    + "type=" + type
                    + " latencyMs=" + latencyMs
                    + "}";
        }
    }

    /** Measurements of RATs during a call. */
    public static class RatDurationInfo implements Parcelable {
        /**
         * The radio access technology. Unset: -1
         */
        public int rat = -1;

        /**
         * The duration of the radio access technology in seconds. Unset: -1.
         */
        public int durationSec = -1;

        /**
         * rat and durationSec start at -1; durationSec counts whole seconds.
         */
        public RatDurationInfo() {}

        public RatDurationInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Reads rat then duration, as writeToParcel writes them.
         */
        public void readFromParcel(Parcel in) {
            rat = in.readInt();
            durationSec = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(rat);
            out.writeInt(durationSec);
        }

        /**
         * Used when CallKpi reads its ratDurationInfo list, the first of the three lists in the
         * stream.
         */
        public static final Creator<RatDurationInfo> CREATOR =
                new Creator<RatDurationInfo>() {
                    public RatDurationInfo createFromParcel(Parcel in) {
                        return new RatDurationInfo(in);
                    }

                    public RatDurationInfo[] newArray(int size) {
                        return new RatDurationInfo[size];
                    }
                };

        @Override
        public String toString() {
            return "RatDurationInfo { rat=" + rat
                    + " durationSec=" + durationSec
                    + "}";
        }
    }

    /** Measurements of signal strength during a call. */
    public static class SignalDurationInfo implements Parcelable {
        /** The signal strength level. Unset: -1 */
        public int level = -1;

        /** The duration of the signal level in seconds. Unset: -1 */
        public int durationSec = -1;

        /**
         * level and durationSec both start at -1.
         */
        public SignalDurationInfo() {}

        public SignalDurationInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Level then duration, the same two-int layout the RAT and band duration types use.
         */
        public void readFromParcel(Parcel in) {
            level = in.readInt();
            durationSec = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(level);
            out.writeInt(durationSec);
        }

        /**
         * Used when CallKpi reads its signalDurationInfo list, which follows the band list in the
         * stream.
         */
        public static final Creator<SignalDurationInfo> CREATOR =
                new Creator<SignalDurationInfo>() {
                    public SignalDurationInfo createFromParcel(Parcel in) {
                        return new SignalDurationInfo(in);
                    }

                    public SignalDurationInfo[] newArray(int size) {
                        return new SignalDurationInfo[size];
                    }
                };

        @Override
        public String toString() {
            return "SignalDurationInfo { level=" + level
                    + " durationSec=" + durationSec
                    + "}";
        }
    }

    /** Measurements of radio bands during a call. */
    public static class BandDurationInfo implements Parcelable {
        /**
         * The radio band. Unset: -1
         */
        public int band = -1;

        /** The duration of the radio band in seconds. Unset: -1 */
        public int durationSec = -1;

        /**
         * band and durationSec both start at -1.
         */
        public BandDurationInfo() {}

        public BandDurationInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Band then duration, mirroring writeToParcel.
         */
        public void readFromParcel(Parcel in) {
            band = in.readInt();
            durationSec = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(band);
            out.writeInt(durationSec);
        }

        /**
         * Used when CallKpi reads its bandDurationInfo list, the second of the three lists in the
         * stream.
         */
        public static final Creator<BandDurationInfo> CREATOR =
                new Creator<BandDurationInfo>() {
                    public BandDurationInfo createFromParcel(Parcel in) {
                        return new BandDurationInfo(in);
                    }

                    public BandDurationInfo[] newArray(int size) {
                        return new BandDurationInfo[size];
                    }
                };

        @Override
        public String toString() {
            return "BandDurationInfo { band=" + band
                    + " durationSec=" + durationSec
                    + "}";
        }
    }

    /** Call metrics information.  */
    public static class CallMetricsInfo implements Parcelable {
        /**  The call end reason. Unset: -1*/
        public int callEndReason = -1;

        /** Whether the call was active or not at the time the value was queried. */
        public boolean wasCallActive = false;

        /**
         * callEndReason starts at -1 and wasCallActive at false, so an object that was never read
         * reports an inactive call with no end reason.
         */
        public CallMetricsInfo() {}

        public CallMetricsInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * End reason then the active flag, in writeToParcel's order; readBoolean here pairs with
         * the writeBoolean used there.
         */
        public void readFromParcel(Parcel in) {
            callEndReason = in.readInt();
            wasCallActive = in.readBoolean();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(callEndReason);
            out.writeBoolean(wasCallActive);
        }

        public static final Creator<CallMetricsInfo> CREATOR =
                new Creator<CallMetricsInfo>() {
                    public CallMetricsInfo createFromParcel(Parcel in) {
                        return new CallMetricsInfo(in);
                    }

                    public CallMetricsInfo[] newArray(int size) {
                        return new CallMetricsInfo[size];
                    }
                };

        @Override
        public String toString() {
            // Prints both fields so they appear inside CallKpi's own toString output.
            return "CallMetricsInfo { callEndReason=" + callEndReason
                    + " wasCallActive=" + wasCallActive
                    + "}";
        }
    }

}
