package com.google.android.connectivitythermalpowermanager.power.cellular.listener;

import android.content.Context;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhysicalChannelConfig;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;

import java.util.List;

/**
 * Listens for the service state, which gives radio power, roaming and 5G capability, and for the
 * physical channel configs, which give the network state.
 */
public class PowerManagerPhoneStateListener extends TelephonyCallback implements
        TelephonyCallback.ServiceStateListener, TelephonyCallback.PhysicalChannelConfigListener {
    private final Context mContext;
    private final PowerManagerListener mPowerManagerListener;

    public PowerManagerPhoneStateListener(@NonNull Context context,
            @NonNull PowerManagerListener powerManagerListener) {
        mContext = context;
        mPowerManagerListener = powerManagerListener;
    }

    /** Starts listening; callbacks run on the main thread. */
    public void startListeningForPhoneStateChanges() {
        mContext.getSystemService(TelephonyManager.class)
                .registerTelephonyCallback(mContext.getMainExecutor(), this);
    }

    /** Stops listening. */
    public void stopListeningForPhoneStateChanges() {
        mContext.getSystemService(TelephonyManager.class).unregisterTelephonyCallback(this);
    }

    @Override
    public void onServiceStateChanged(@NonNull ServiceState serviceState) {
        mPowerManagerListener.reportRadioPowerStateChange(
                serviceState.getState() == ServiceState.STATE_POWER_OFF
                        ? PowerManagerState.RadioPowerState.RADIO_POWER_OFF
                        : PowerManagerState.RadioPowerState.RADIO_POWER_ON);
        mPowerManagerListener.reportRoamingStateChanged(serviceState.getRoaming()
                ? PowerManagerState.RoamingState.ROAMING
                : PowerManagerState.RoamingState.NOT_ROAMING);
        // 5G once seen stays the capability until the default data subscription changes, so 5G
        // that the power manager itself turns down is not taken for a lack of capability.
        if (serviceState.getNrState() != NetworkRegistrationInfo.NR_STATE_NONE
                || serviceState.getDataNetworkType() == TelephonyManager.NETWORK_TYPE_NR) {
            mPowerManagerListener.report5GCapabilityState(
                    PowerManagerState.DeviceCapabilityState.CAPABILITY_5G);
        } else if (mPowerManagerListener.getPowerManagerState().getDeviceCapabilityState()
                != PowerManagerState.DeviceCapabilityState.CAPABILITY_5G) {
            mPowerManagerListener.report5GCapabilityState(
                    PowerManagerState.DeviceCapabilityState.CAPABILITY_NOT_5G);
        }
    }

    @Override
    public void onPhysicalChannelConfigChanged(@NonNull List<PhysicalChannelConfig> configs) {
        mPowerManagerListener.reportNetworkStateChanged(PowerManagerNetworkModeEvaluator
                .translatePhysicalChannelConfigurationToNetworkMode(configs));
    }
}
