/*
 * Host stand-in (see README) for the modem's telephony side: a Robolectric shadow of
 * TelephonyManager that gives one manager per subscription and answers the thermal, allowed
 * network type and EN-DC calls as a modem would, keeping what each subscription was asked. It
 * reports the radio power that the host sets, and hands the host's physical channel configs to
 * the registered callbacks, as the modem does.
 */
package com.google.android.connectivitythermalpowermanager.host;

import android.telephony.DataThrottlingRequest;
import android.telephony.PhoneStateListener;
import android.telephony.PhysicalChannelConfig;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.telephony.ThermalMitigationRequest;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(TelephonyManager.class)
public class StandInTelephonyManager extends ShadowTelephonyManager {
    static final String TAG = "Telephony";
    /** Every network type, 5G included: what a modem allows before it is told otherwise. */
    static final long ALL_NETWORK_TYPES = TelephonyManager.getAllNetworkTypesBitmask();

    private static final Map<Integer, TelephonyManager> sManagers = new ConcurrentHashMap<>();
    private static final Map<String, Long> sAllowedNetworkTypes = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> sNrDualConnectivity = new ConcurrentHashMap<>();
    private static final List<String> sThermalRequests = new ArrayList<>();
    /** The thermal mitigation in force on each subscription, and whether the radio is on. */
    private static final Map<Integer, ThermalMitigationRequest> sThermalMitigations =
            new ConcurrentHashMap<>();
    private static volatile boolean sRadioOn = true;

    @RealObject
    private TelephonyManager mRealTelephonyManager;

    @Resetter
    public static void reset() {
        ShadowTelephonyManager.reset();
        sManagers.clear();
        sAllowedNetworkTypes.clear();
        sNrDualConnectivity.clear();
        synchronized (sThermalRequests) {
            sThermalRequests.clear();
        }
        sThermalMitigations.clear();
        sRadioOn = true;
    }

    private int subId() {
        return mRealTelephonyManager.getSubscriptionId();
    }

    @Implementation
    @Override
    protected TelephonyManager createForSubscriptionId(int subId) {
        return sManagers.computeIfAbsent(subId,
                id -> new TelephonyManager(RuntimeEnvironment.getApplication(), id));
    }

    /**
     * A modem with its radio off is not available; holding data throttling is refused while none
     * is in force on the subscription. Any other request is applied and is then in force.
     */
    @Implementation
    protected int sendThermalMitigationRequest(ThermalMitigationRequest request) {
        ThermalMitigationRequest current = sThermalMitigations.get(subId());
        DataThrottlingRequest data = request.getDataThrottlingRequest();
        int result = TelephonyManager.THERMAL_MITIGATION_RESULT_SUCCESS;
        if (!sRadioOn) {
            result = TelephonyManager.THERMAL_MITIGATION_RESULT_MODEM_NOT_AVAILABLE;
        } else if (data != null && data.getDataThrottlingAction()
                == DataThrottlingRequest.DATA_THROTTLING_ACTION_HOLD
                && (current == null || current.getDataThrottlingRequest() == null
                        || current.getDataThrottlingRequest().getDataThrottlingAction()
                        == DataThrottlingRequest.DATA_THROTTLING_ACTION_NO_DATA_THROTTLING)) {
            result = TelephonyManager.THERMAL_MITIGATION_RESULT_INVALID_STATE;
        } else {
            sThermalMitigations.put(subId(), request);
        }
        String text = "sub " + subId() + " thermal mitigation " + request
                + (result == TelephonyManager.THERMAL_MITIGATION_RESULT_SUCCESS
                        ? ": applied" : ": refused " + result);
        synchronized (sThermalRequests) {
            sThermalRequests.add(text);
        }
        Log.i(TAG, text);
        return result;
    }

    /** The modem turns the radio on or off and tells the radio power listeners. */
    public void setRadioPower(boolean on) {
        sRadioOn = on;
        for (PhoneStateListener listener : getListenersForFlags(
                PhoneStateListener.LISTEN_RADIO_POWER_STATE_CHANGED)) {
            listener.onRadioPowerStateChanged(on
                    ? TelephonyManager.RADIO_POWER_ON : TelephonyManager.RADIO_POWER_OFF);
        }
    }

    /** The thermal mitigation requests received so far, oldest first. */
    public static List<String> getThermalRequests() {
        synchronized (sThermalRequests) {
            return new ArrayList<>(sThermalRequests);
        }
    }

    @Implementation
    protected void setAllowedNetworkTypesForReason(int reason, long allowedNetworkTypes) {
        sAllowedNetworkTypes.put(subId() + "/" + reason, allowedNetworkTypes);
        Log.i(TAG, "sub " + subId() + " allowed network types for reason " + reason + ": "
                + TelephonyManager.convertNetworkTypeBitmaskToString(allowedNetworkTypes));
    }

    @Implementation
    protected long getAllowedNetworkTypesForReason(int reason) {
        return sAllowedNetworkTypes.getOrDefault(subId() + "/" + reason, ALL_NETWORK_TYPES);
    }

    @Implementation
    protected boolean isNrDualConnectivityEnabled() {
        return sNrDualConnectivity.getOrDefault(subId(), true);
    }

    @Implementation
    protected int setNrDualConnectivityState(int nrDualConnectivityState) {
        boolean enable = nrDualConnectivityState == TelephonyManager.NR_DUAL_CONNECTIVITY_ENABLE;
        sNrDualConnectivity.put(subId(), enable);
        Log.i(TAG, "sub " + subId() + " EN-DC " + (enable ? "enabled" : "disabled"));
        return TelephonyManager.ENABLE_NR_DUAL_CONNECTIVITY_SUCCESS;
    }

    /** Tells the callbacks registered on this manager of new physical channel configs. */
    public void setPhysicalChannelConfigs(List<PhysicalChannelConfig> configs) {
        for (TelephonyCallback.PhysicalChannelConfigListener listener :
                getCallbackForListener(TelephonyCallback.PhysicalChannelConfigListener.class)) {
            listener.onPhysicalChannelConfigChanged(configs);
        }
    }
}
