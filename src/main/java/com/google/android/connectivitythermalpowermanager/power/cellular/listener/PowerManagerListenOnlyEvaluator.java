package com.google.android.connectivitythermalpowermanager.power.cellular.listener;

import android.provider.DeviceConfig;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerGlobalStates;
import com.google.android.connectivitythermalpowermanager.power.cellular.decision.PowerManagerCriteriaChecker;

/**
 * Responsible for determining whether the device should be listen only based on the device state.
 */
public class PowerManagerListenOnlyEvaluator {
    private final String TAG = getClass().getSimpleName();
    private final PowerManagerListener mPowerManagerListener;
    private final PowerManagerGlobalStates mPowerManagerGlobalStates;

    public PowerManagerListenOnlyEvaluator(@NonNull PowerManagerListener listener) {
        mPowerManagerListener = listener;
        mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
    }

    /**
     * Based on the current device state, determine whether we should be in listen only mode or not.
     *
     * @param powerManagerState The current device state.
     * @return Is listen only enabled.
     */
    public boolean checkDeviceStateForListenOnlyMode(PowerManagerState powerManagerState) {
        // If none of the criteria are enabled, stay listen only defensively.
        if (!mPowerManagerGlobalStates.isCriteria1Enabled()
                && !mPowerManagerGlobalStates.isCriteria2Enabled()
                && !mPowerManagerGlobalStates.isCriteria3Enabled()
        ) {
            return transitionListenOnlyMode(
                    PowerManagerState.ListenOnlyReason.LISTEN_ONLY_REASON_ALL_CRITERIA_DISABLED,
                    powerManagerState);
        }

        // If battery saver mode is on, we are in listen only mode.
        if (powerManagerState.getBatterySaverState()
                == PowerManagerState.BatterySaverState.BATTERY_SAVER_ON) {
            return transitionListenOnlyMode(
                    PowerManagerState.ListenOnlyReason.LISTEN_ONLY_REASON_BATTERY_SAVER_MODE,
                    powerManagerState);
        }

        // If adaptive connectivity is disabled, stay in listen only mode.
        if (powerManagerState.getAdaptiveConnectivityState()
                == PowerManagerState.AdaptiveConnectivity.ADAPTIVE_CONNECTIVITY_DISABLED) {
            return transitionListenOnlyMode(
                    PowerManagerState
                            .ListenOnlyReason
                            .LISTEN_ONLY_REASON_ADAPTIVE_CONNECTIVITY_DISABLED,
                    powerManagerState);
        }

        // If the device does not currently support 5G and the feature to bypass the 5G capability
        // check has not been enabled, stay in listen only mode.
        if (powerManagerState.getDeviceCapabilityState()
                != PowerManagerState.DeviceCapabilityState.CAPABILITY_5G
                && !DeviceConfig.getBoolean(
                        "connectivity_thermal_power_manager",
                        PowerManagerCriteriaChecker.KEY_BYPASS_NR_CAPABILITY_CHECK,
                        PowerManagerCriteriaChecker.DEFAULT_BYPASS_NR_CAPABILITY_CHECK)) {
            return transitionListenOnlyMode(
                    PowerManagerState
                            .ListenOnlyReason
                            .LISTEN_ONLY_REASON_DEVICE_CURRENTLY_NOT_5G_CAPABLE,
                    powerManagerState);
        }

        // If the radio is off, we can't evaluate any disablement criteria so stay in listen only
        // mode.
        if (powerManagerState.getRadioPowerState()
                == PowerManagerState.RadioPowerState.RADIO_POWER_OFF) {
            return transitionListenOnlyMode(
                    PowerManagerState.ListenOnlyReason.LISTEN_ONLY_REASON_RADIO_OFF,
                    powerManagerState);
        }

        // If we are in roaming and the carrier we are currently roaming in is not in the Approved
        // Roaming list, remain in listen only mode.
        if (powerManagerState.getRoamingState() == PowerManagerState.RoamingState.ROAMING
                && !mPowerManagerGlobalStates.isApprovedRoamingCarrierId(
                        powerManagerState.getPrimaryCarrierId())) {
            return transitionListenOnlyMode(
                    PowerManagerState
                            .ListenOnlyReason
                            .LISTEN_ONLY_REASON_IN_NOT_APPROVED_ROAMING,
                    powerManagerState);
        }

        // If we have seen a carrier Id in the exclude list, remain in listen only mode.
        if (mPowerManagerGlobalStates.isExcludedCarrierId(
                powerManagerState.getPrimaryCarrierId())) {
            return transitionListenOnlyMode(
                    PowerManagerState.ListenOnlyReason.LISTEN_ONLY_REASON_EXCLUDED_CARRIER_ID,
                    powerManagerState);
        }

        // If the battery is charging, remain in listen only mode.
        if (powerManagerState.getBatteryChargingState()
                == PowerManagerState.ChargingState.CHARGING_STATE_CHARGING) {
            return transitionListenOnlyMode(
                    PowerManagerState.ListenOnlyReason.LISTEN_ONLY_REASON_DEVICE_CHARGING,
                    powerManagerState);
        }

        return
                transitionListenOnlyMode(
                        PowerManagerState.ListenOnlyReason.DECISION_MODE, powerManagerState);
    }

    /**
     * Transition into or out of Listen Only Mode based on the {@link ListenOnlyReason}.
     *
     * @param reason The reason it is being proposed to enter listen only mode (or exit if
     *               {@link ListenOnlyReason} is {@code ListenOnlyReason.DECISION_MODE}).
     * @param powerManagerState The current device state.
     * @return Is Listen Only enabled. If the {@link ListenOnlyReason} param is
     * {@code DECISION_MODE}, false will be returned.
     */
    private boolean transitionListenOnlyMode(
            @NonNull PowerManagerState.ListenOnlyReason reason,
            @NonNull PowerManagerState powerManagerState) {
        // If the reason has not changed, log the reason (if verbose logging is enabled), but do not
        // report the reason to the PowerManagerListener.
        if (powerManagerState.getListenOnlyReason() == reason) {
            if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
                Log.v(TAG, "Listen only reason has not changed: " + reason);
            }

            return (reason == PowerManagerState.ListenOnlyReason.DECISION_MODE) ? false : true;
        }

        switch(reason) {
            case DECISION_MODE:
                Log.d(TAG, "5G Power Manager In Decision Mode");
                break;
            case LISTEN_ONLY_REASON_DEVICE_CURRENTLY_NOT_5G_CAPABLE:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To 5G Capability Not Seen On"
                        + " The Device Since Boot");
                break;
            case LISTEN_ONLY_REASON_RADIO_OFF:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To Radio Being Off");
                break;
            case LISTEN_ONLY_REASON_NON_SINGLE_SIM:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To Device Not In Single Sim"
                        + " Mode. Num Active Sims: " + powerManagerState.getActiveSimCount());
                break;
            case LISTEN_ONLY_REASON_IN_NOT_APPROVED_ROAMING:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To Not Approved "
                        + "Roaming For Carrier Id: " + powerManagerState.getPrimaryCarrierId()
                        + " | Approved Roaming Carrier Ids: "
                        + mPowerManagerGlobalStates.getStringListOfApprovedRoamingCarrierIds());
                break;
            case LISTEN_ONLY_REASON_ALL_CRITERIA_DISABLED:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To All 5G Disablement"
                        + " Criteria Are Disabled");
                break;
            case LISTEN_ONLY_REASON_EXCLUDED_CARRIER_ID:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To Carrier Id"
                        + " Excluded. Carrier Id Seen: " + powerManagerState.getPrimaryCarrierId()
                        + " | Exclude Carrier Id List: "
                        + mPowerManagerGlobalStates.getStringListOfExcludeCarrierIds());
                break;
            case LISTEN_ONLY_REASON_BATTERY_SAVER_MODE:
                Log.d(TAG,
                        "5G Power Manager In Listen Only Mode: Due To Battery Saver Mode Enabled");
                break;
            case LISTEN_ONLY_REASON_IN_SA_COVERAGE:
                Log.d(TAG,
                        "5G Power Manager In Listen Only Mode: Due To 5G SA Coverage");
                break;
            case LISTEN_ONLY_REASON_ADAPTIVE_CONNECTIVITY_DISABLED:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To Adaptive Connectivity "
                        + "Disabled");
                break;
            case LISTEN_ONLY_REASON_DEVICE_CHARGING:
                Log.d(TAG, "5G Power Manager In Listen Only Mode: Due To Battery Charging");
                break;
            default:
                Log.d(TAG, "Error: Unknown Listen Only Mode Reason Seen: " + reason);
                return (powerManagerState.getListenOnlyReason()
                        == PowerManagerState.ListenOnlyReason.DECISION_MODE) ? false : true;
        }

        mPowerManagerListener.reportListenOnlyReasonChanged(reason);
        return (reason == PowerManagerState.ListenOnlyReason.DECISION_MODE) ? false : true;
    }
}
