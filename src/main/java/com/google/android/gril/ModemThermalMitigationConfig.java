package com.google.android.gril;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The thermal mitigation modem configuration message.
 */
public class ModemThermalMitigationConfig implements Parcelable {

    // The thermal mitigation action (see thermalMitigationActionToString).
    private int action;
    // The thermal mitigation desired Tx power direction
    // (see thermalMitigationDirectionToString).
    private int direction;
    // The time set by the application context for changing the Tx to the desired power direction.
    // The unit is in seconds.
    private int completionWindowSeconds;
    // Whether modem has accepted the policy.
    private boolean accepted;
    // Applicable when accepted is false (see thermalMitigationErrorToString).
    private int error;

    /**
     * Starts as not accepted with error 4 (GENERIC_FAILURE). A config whose service call throws
     * therefore still reads as a failure.
     */
    public ModemThermalMitigationConfig(int action, int direction,
                                        int completionWindowSeconds) {
        this.action = action;
        this.direction = direction;
        this.completionWindowSeconds = completionWindowSeconds;
        this.accepted = false;
        // GENERIC_FAILURE
        this.error = 4;
    }

    @Override
    public String toString() {
        return "ModemThermalMitigationConfig"
                + " mAction= " + thermalMitigationActionToString(action)
                + "mDirection= " + thermalMitigationDirectionToString(direction)
                + ", mCompletionWindowSeconds=" + completionWindowSeconds
                + ", mAccepted=" + accepted
                + ", mError=" + thermalMitigationErrorToString(error)
                + "\n";
    }

    public int getAction() {
        return action;
    }

    public int getCompletionWindowSeconds() {
        return completionWindowSeconds;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public int getError() {
        return error;
    }

    /**
     * GRilManager sets 2 here when it rejects actions 3 and 4 itself.
     */
    public void setError(int error) {
        this.error = error;
    }

    public ModemThermalMitigationConfig(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The order is three ints, the accepted flag, then error. It must match writeToParcel field
     * for field, or every later field is misread.
     */
    public void readFromParcel(Parcel in) {
        action = in.readInt();
        direction = in.readInt();
        completionWindowSeconds = in.readInt();
        accepted = in.readBoolean();
        error = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(action);
        out.writeInt(direction);
        out.writeInt(completionWindowSeconds);
        out.writeBoolean(accepted);
        out.writeInt(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * --------------- HELPER FUNCTIONS -------------------------------------
     * ----------------------------------------------------------------------
     */

    /**
     * @param direction checks if a thermal mitigation direction is valid.
     * @return true if direction is valid.
     */
    public static boolean isThermalMitigationDirectionValid(int direction) {
        // Accepts exactly the three directions that thermalMitigationDirectionToString names: 0
        // HOLD, 1 INCREASE, 2 REDUCE. Any other value is invalid.
        switch (direction) {
            case 0:
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * @param action Thermal mitigation action.
     * @return string for the thermal action.
     */
    public static String thermalMitigationActionToString(int action) {
        // Values 0 to 4 are named, and anything else gives UNKNOWN_ACTION. GRilManager answers 3
        // and 4 itself without calling the service.
        switch (action) {
            case 0:
                return "NO_THERMAL_MITIGATION";
            case 1:
                return "DATA_THROTTLING_SECONDARY_CARRIER";
            case 2:
                return "DATA_THROTTLING_ANCHOR_CARRIER";
            case 3:
                return "VOICE_ONLY";
            case 4:
                return "RADIO_OFF";
            default:
                break;
        }
        return "UNKNOWN_ACTION";
    }

    /**
     * @param direction Thermal mitigation desired Tx power direction.
     * @return string for the thermal mitigation desired Tx power direction.
     */
    public static String thermalMitigationDirectionToString(int direction) {
        switch (direction) {
            case 0:
                return "HOLD";
            case 1:
                return "INCREASE";
            case 2:
                return "REDUCE";
            default:
                break;
        }
        return "UNKNOWN_DIRECTION";
    }

    /**
     * @param error Thermal mitigation response error.
     * @return string for the thermal mitigation response error
     */
    public static String thermalMitigationErrorToString(int error) {
        // Codes are matched by value, not in numeric order. 0 to 5 are named, and any other value
        // falls through to the default string.
        switch (error) {
            case 4:
                return "GENERIC_FAILURE";
            case 1:
                return "REQUEST_NOT_SUPPORTED";
            case 2:
                return "OP_NOT_ALLOWED_DURING_VOICE_CALL";
            case 3:
                return "SUBSCRIPTION_NOT_AVAILABLE";
            case 0:
                return "RADIO_OFFLINE";
            case 5:
                return "UNDEFINED_CMD";
            default:
                break;
        }
        return "UNKNOWN_DIRECTION";
    }

    /**
     * Builds through the Parcel constructor, which fills every field through readFromParcel.
     */
    public static final Parcelable.Creator<ModemThermalMitigationConfig> CREATOR
            = new Parcelable.Creator<ModemThermalMitigationConfig>() {
        public ModemThermalMitigationConfig createFromParcel(Parcel in) {
            return new ModemThermalMitigationConfig(in);
        }

        public ModemThermalMitigationConfig[] newArray(int size) {
            return new ModemThermalMitigationConfig[size];
        }
    };
}
