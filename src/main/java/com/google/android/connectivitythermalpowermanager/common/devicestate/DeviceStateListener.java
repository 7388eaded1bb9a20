/*
 * Callback that receives the merged device state each time DeviceStateManager flushes a debounced
 * update.
 */
package com.google.android.connectivitythermalpowermanager.common.devicestate;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DeviceState;

/** Interface defined for DeviceStateManager listener. */
public interface DeviceStateListener {
    void notify(DeviceState newDeviceState);
}
