/*
 * Turns system Wi-Fi state broadcasts and the poller's data-rate and modem ODPM broadcasts into
 * partial DeviceState updates. The constructor registers one receiver for the three actions, and
 * onReceive dispatches each intent by action. Each converter reads its intent extra, maps it to
 * the matching enum, and builds a DeviceState with only that one field set. It then hands that
 * state to DeviceStateManager.update(), which merges it with the other fields and debounces
 * listener notification.
 */
package com.google.android.connectivitythermalpowermanager.common.devicestate.watchers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.android.internal.annotations.VisibleForTesting;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DataRateState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DeviceState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.ModemPowerState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.WifiState;
import com.google.android.connectivitythermalpowermanager.common.devicestate.DeviceStateManager;
import com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerConstants;

public class BroadcastDeviceStateWatcher {

    private final DeviceStateIntentReceiver mDeviceStateIntentReceiver;
    private final DeviceStateManager mDeviceStateManager;

    public BroadcastDeviceStateWatcher(Context context, DeviceStateManager deviceStateManager) {
        mDeviceStateManager = deviceStateManager;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("com.google.android.connectivitythermalpowermanager.common.poller.ACTION_DATA_RATE_CHANGED");
        filter.addAction("com.google.android.connectivitythermalpowermanager.common.poller.ACTION_MODEM_ODPM_CHANGED");

        mDeviceStateIntentReceiver = new DeviceStateIntentReceiver();
        // Registered as not exported, so broadcasts from other apps are not delivered. onReceive
        // runs on the main thread because no handler is passed.
        context.registerReceiver(mDeviceStateIntentReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    @VisibleForTesting
    class DeviceStateIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    updateWifiState(intent);
                    break;
                case "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_DATA_RATE_CHANGED":
                    updateThermalDataRateState(intent);
                    break;
                case "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_MODEM_ODPM_CHANGED":
                    updateModemPowerState(intent);
                    break;
                // Any other action is ignored.
                default:
                    break;
            }
        }

    }

    private void updateThermalDataRateState(Intent intent) {
        final DataRateState dataRateState =
                intent.getSerializableExtra("EXTRA_DATA_RATE_BUCKET", DataRateState.class);
        DeviceState deviceState =
                DeviceState.newBuilder()
                        .setThermalDataRateState(dataRateState)
                        .build();
        // Only the data-rate field is set, so the manager's merge leaves Wi-Fi and modem power
        // state unchanged.
        mDeviceStateManager.update(deviceState);
    }

    private void updateWifiState(Intent intent) {
        final int wifiIntentState =
                intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
        // ENABLED becomes ON and every other value, such as ENABLING or DISABLING, becomes OFF.
        // The next assignment replaces that result only when the state is UNKNOWN, which is also
        // the default when the extra is missing.
        WifiState wifiState = wifiIntentState == WifiManager.WIFI_STATE_ENABLED
                ? WifiState.WIFI_STATE_ON : WifiState.WIFI_STATE_OFF;
        wifiState = wifiIntentState == WifiManager.WIFI_STATE_UNKNOWN
                ? WifiState.WIFI_STATE_UNKNOWN : wifiState;
        DeviceState deviceState =
                DeviceState.newBuilder()
                        .setWifiState(wifiState)
                        .build();
        mDeviceStateManager.update(deviceState);
    }

    private void updateModemPowerState(Intent intent) {
        // Bucket values: 0 unknown, 1 low, 2 high.
        final int modemOdpmGroup = intent.getIntExtra("EXTRA_MODEM_ODPM_BUCKET",
                CellularDataPollerConstants.MODEM_ODPM_STATE_UNKNOWN);
        // Any bucket other than low or high, including a missing extra, leaves the state as
        // unknown.
        ModemPowerState modemPowerState = ModemPowerState.MODEM_POWER_STATE_UNKNOWN;
        switch (modemOdpmGroup) {
            case CellularDataPollerConstants.MODEM_ODPM_STATE_LOW:
                modemPowerState = ModemPowerState.MODEM_POWER_STATE_LOW;
                break;
            case CellularDataPollerConstants.MODEM_ODPM_STATE_HIGH:
                modemPowerState = ModemPowerState.MODEM_POWER_STATE_HIGH;
                break;
        }
        // Only the modem power field is set, so the merge keeps the Wi-Fi and data-rate fields as
        // they were.
        DeviceState deviceState =
                DeviceState.newBuilder()
                        .setModemPowerState(modemPowerState)
                        .build();
        mDeviceStateManager.update(deviceState);
    }

}
