/*
 * Turns device broadcasts into the state values a PowerManagerListener expects. Starting first
 * pushes a full snapshot of hotspot, charging, battery saver, screen, data rate and carrier id
 * state by querying system services. It then registers this one receiver under two filters, so
 * later broadcasts update the same values through onReceive. Each action maps to one report call:
 * most handlers read the new value from intent extras, while the battery saver case queries
 * PowerManager again. Stop must follow start, since it unregisters the instance registered there.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;

/**
 * Intent receiver to listen for broadcasts relating to device state and data state updates.
 */
public class PowerManagerIntentReceiver extends BroadcastReceiver {
    /**
     * Log tag for the warnings about data rate intents with no usable bucket and about unmatched
     * actions.
     */
    private static final String TAG = PowerManagerIntentReceiver.class.getSimpleName();
    private final Context mContext;
    private final PowerManagerListener mPowerManagerListener;

    /**
     * The context both registers this receiver and supplies every system service queried below;
     * the listener receives every report.
     */
    public PowerManagerIntentReceiver(@NonNull Context context,
            @NonNull PowerManagerListener powerManagerListener) {
        mContext = context;
        mPowerManagerListener = powerManagerListener;
    }

    /** Starts intent receiver to listen for device state changes. */
    public void startListeningForDeviceStateChanges() {
        // The snapshot is reported before registering, so the listener has a baseline for every
        // value before any broadcast can change one.
        reportInitialState();

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Battery changed is a sticky broadcast, so registering typically delivers the latest one
        // at once, which can re-report the charging state just taken from BatteryManager.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(TelephonyManager.ACTION_SUBSCRIPTION_CARRIER_IDENTITY_CHANGED);
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);

        // Register with the flag RECEIVER_EXPORTED (the given Intent receiver should be able to
        // receive Intents broadcast by other applications).
        mContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        // The data rate comes from this app's poller alone, so its action is not exported.
        mContext.registerReceiver(this, new IntentFilter(
                "com.google.android.connectivitythermalpowermanager.power.cellular.ACTION_DATA_RATE_CHANGED"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /** Stops the Intent Receiver. */
    public void stopListeningForDeviceStateChanges() {
        // One call removes both registrations made in start, because Android drops every filter
        // tied to this receiver instance; calling it without a prior start throws
        // IllegalArgumentException.
        mContext.unregisterReceiver(this);
    }

    /** Reports the initial state of the device at the start of the listener. */
    private void reportInitialState() {
        mPowerManagerListener.reportWifiHotspotStateChanged(getWifiHotspotState());
        mPowerManagerListener.reportBatteryChargingStateChanged(getBatteryChargingState());
        mPowerManagerListener.reportBatterySaverModeStateChanged(getBatterySaverModeState());
        mPowerManagerListener.reportScreenStateChanged(getScreenState());
        // No data rate query exists here, so the state stays unknown until the first data rate
        // broadcast arrives.
        mPowerManagerListener.reportDataRateStateChanged(
                PowerManagerState.DataRateState.DATA_RATE_STATE_UNKNOWN);
        mPowerManagerListener.reportPrimaryCarrierIdChanged(getPrimaryCarrierId());
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        switch(intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                mPowerManagerListener.reportScreenStateChanged(
                        PowerManagerState.ScreenState.SCREEN_ON);
                break;
            case Intent.ACTION_SCREEN_OFF:
                mPowerManagerListener.reportScreenStateChanged(
                        PowerManagerState.ScreenState.SCREEN_OFF);
                break;
            // The broadcast carries no new mode, so the current value is read back from
            // PowerManager.
            case PowerManager.ACTION_POWER_SAVE_MODE_CHANGED:
                mPowerManagerListener.reportBatterySaverModeStateChanged(
                        getBatterySaverModeState());
                break;
            case "com.google.android.connectivitythermalpowermanager.power.cellular.ACTION_DATA_RATE_CHANGED":
                // The typed lookup returns null both when the extra is absent and when it is not a
                // DataRateState, so one null check covers both cases.
                PowerManagerState.DataRateState dataRateState = intent.getSerializableExtra(
                        "EXTRA_DATA_RATE_BUCKET", PowerManagerState.DataRateState.class);

                if (dataRateState == null) {
                    Log.w(TAG, "Missing or invalid data rate bucket: " + intent.getAction());
                    // A bad intent is dropped without any report, leaving the listener's last data
                    // rate in place.
                    break;
                }

                mPowerManagerListener.reportDataRateStateChanged(dataRateState);
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                // A missing extra defaults to 1 and so counts as charging; any positive plug type
                // counts, so AC (1) or USB (2) report charging and only 0 reports discharging.
                int pluggedType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, /* defaultValue= */ 1);

                if (pluggedType > 0) {
                    mPowerManagerListener.reportBatteryChargingStateChanged(
                            PowerManagerState.ChargingState.CHARGING_STATE_CHARGING);
                } else {
                    mPowerManagerListener.reportBatteryChargingStateChanged(
                            PowerManagerState.ChargingState.CHARGING_STATE_DISCHARGING);
                }

                break;
            case TelephonyManager.ACTION_SUBSCRIPTION_CARRIER_IDENTITY_CHANGED:
                // A missing carrier id extra is reported as TelephonyManager.UNKNOWN_CARRIER_ID.
                mPowerManagerListener.reportPrimaryCarrierIdChanged(
                        intent.getIntExtra(TelephonyManager.EXTRA_CARRIER_ID,
                                TelephonyManager.UNKNOWN_CARRIER_ID));
                break;
            case WifiManager.WIFI_AP_STATE_CHANGED_ACTION:
                int wifiHotspotState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_DISABLED);

                // Only the fully enabled state counts, so enabling, disabling and failed states,
                // like a missing extra, all report the hotspot as disabled.
                if (wifiHotspotState == WifiManager.WIFI_AP_STATE_ENABLED) {
                    mPowerManagerListener.reportWifiHotspotStateChanged(
                            PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_ENABLED);
                } else {
                    mPowerManagerListener.reportWifiHotspotStateChanged(
                            PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_DISABLED);
                }

                break;
            default:
                // Actions outside the matched cases are logged and ignored, with no report to the
                // listener.
                Log.w(TAG, "Unprocessed intent: " + intent.getAction());
                break;
        }
    }

    /** Returns the current Battery Saver Mode state. */
    @NonNull
    public PowerManagerState.BatterySaverState getBatterySaverModeState() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(
                Context.POWER_SERVICE);

        // This same query serves both the initial snapshot and every power save mode broadcast.
        if (powerManager.isPowerSaveMode()) {
            return PowerManagerState.BatterySaverState.BATTERY_SAVER_ON;
        } else {
            return PowerManagerState.BatterySaverState.BATTERY_SAVER_OFF;
        }
    }

    /** Returns the current Screen state. */
    @NonNull
    public PowerManagerState.ScreenState getScreenState() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(
                Context.POWER_SERVICE);

        // Screen on is taken from isInteractive, which is true while the device is awake for
        // input, so the snapshot can read on even before any screen broadcast.
        if (powerManager.isInteractive()) {
            return PowerManagerState.ScreenState.SCREEN_ON;
        } else {
            return PowerManagerState.ScreenState.SCREEN_OFF;
        }
    }

    /** Returns the current Battery ChargingState. */
    @NonNull
    public PowerManagerState.ChargingState getBatteryChargingState() {
        BatteryManager batteryManager = (BatteryManager) mContext.getSystemService(
                Context.BATTERY_SERVICE);

        // The snapshot uses BatteryManager.isCharging, while later updates use the plug type from
        // the battery broadcast, so the two sources decide the charging state differently.
        if (batteryManager.isCharging()) {
            return PowerManagerState.ChargingState.CHARGING_STATE_CHARGING;
        } else {
            return PowerManagerState.ChargingState.CHARGING_STATE_DISCHARGING;
        }
    }

    /** Returns the current primary carrier Id. */
    public int getPrimaryCarrierId() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);

        // The value is passed on unmapped; without a recognised SIM carrier it is
        // TelephonyManager.UNKNOWN_CARRIER_ID, the same value a carrier broadcast with no extra
        // reports.
        return telephonyManager.getSimCarrierId();
    }

    /** Returns the current state of the Wi-Fi Hotspot. */
    @NonNull
    public PowerManagerState.WifiHotspotState getWifiHotspotState() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiApEnabled()) {
            return PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_ENABLED;
        } else {
            return PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_DISABLED;
        }
    }
}
