/*
 * Loads the module's DeviceConfig settings and keeps them current. The constructor builds the
 * cellular, Wi-Fi and thermal-status constant holders, takes the shared PowerManagerGlobalStates
 * instance, and subscribes to the connectivity_thermal_power_manager namespace. Each reload, at
 * start and on each change, first reads test_mode here and pushes it to the thermal status monitor
 * constants and the global states. It then asks each of the four holders to refresh its own flags.
 * Change callbacks are posted to the main looper, so reloads run on the main thread.
 */
package com.google.android.connectivitythermalpowermanager;

import android.os.Handler;
import android.os.Looper;
import android.provider.DeviceConfig;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerGlobalStates;
import com.google.android.connectivitythermalpowermanager.thermal.cellular.CellularThermalConstants;
import com.google.android.connectivitythermalpowermanager.thermal.common.ThermalStatusMonitorConstants;
import com.google.android.connectivitythermalpowermanager.thermal.wifi.WifiThermalConstants;

public final class ConnectivityThermalPowerManagerConstants {
    private static final String TAG = "ConnTPManagerConstants";
    private static final String KEY_TEST_MODE = "test_mode";
    private static final boolean DEFAULT_TEST_MODE = false;

    private final Handler mHandler;
    private boolean mTestMode = DEFAULT_TEST_MODE;

    private CellularThermalConstants mCellularThermalConstants;
    private WifiThermalConstants mWifiThermalConstants;
    private ThermalStatusMonitorConstants mThermalStatusMonitorConstants;
    private PowerManagerGlobalStates mPowerManagerGlobalStates;


    ConnectivityThermalPowerManagerConstants() {
        // Used as the DeviceConfig executor, so change callbacks and the reloads they trigger run
        // on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mCellularThermalConstants = new CellularThermalConstants();
        mWifiThermalConstants = new WifiThermalConstants();
        mThermalStatusMonitorConstants = new ThermalStatusMonitorConstants();
        // Obtained through getInstance() rather than constructed, so the test mode set here is
        // seen by every other user of that instance.
        mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
        // Called last so that all four holders exist before the first reload reaches them.
        registerDeviceConfigs();
    }

    @VisibleForTesting
    private DeviceConfig.OnPropertiesChangedListener mDeviceConfigChangedListener;

    private void registerDeviceConfigs() {
        mDeviceConfigChangedListener =
                properties -> onDeviceConfigPropertiesChanged(properties.getNamespace());
        DeviceConfig.addOnPropertiesChangedListener(
                "connectivity_thermal_power_manager",
                this::postToHandler,
                mDeviceConfigChangedListener);
        // Initial load. The listener fires only on later changes, so without this the defaults
        // would stay until the first change.
        updateFromDeviceConfigFlags();
        mCellularThermalConstants.updateFromDeviceConfigFlags();
        mWifiThermalConstants.updateFromDeviceConfigFlags();
        mThermalStatusMonitorConstants.updateFromDeviceConfigFlags();
        mPowerManagerGlobalStates.updateFromDeviceConfigFlags();
    }

    private void postToHandler(Runnable r) {
        mHandler.post(r);
    }

    @VisibleForTesting
    void unregisterDeviceConfigs() {
        // The null check makes a second call a no-op.
        if (mDeviceConfigChangedListener != null) {
            DeviceConfig.removeOnPropertiesChangedListener(
                    mDeviceConfigChangedListener);
            mDeviceConfigChangedListener = null;
        }
    }

    @VisibleForTesting
    private void onDeviceConfigPropertiesChanged(String namespace) {
        // Callbacks for any other namespace are logged and dropped without a reload.
        if (!"connectivity_thermal_power_manager".equals(namespace)) {
            Log.w(TAG,
                    "Received update from DeviceConfig for unrelated namespace: "
                            + namespace);
            return;
        }
        updateFromDeviceConfigFlags();
        mCellularThermalConstants.updateFromDeviceConfigFlags();
        mWifiThermalConstants.updateFromDeviceConfigFlags();
        mThermalStatusMonitorConstants.updateFromDeviceConfigFlags();
        mPowerManagerGlobalStates.updateFromDeviceConfigFlags();
    }

    private void updateFromDeviceConfigFlags() {
        mTestMode =
                DeviceConfig.getBoolean(
                        "connectivity_thermal_power_manager",
                        KEY_TEST_MODE,
                        DEFAULT_TEST_MODE);
        // Test mode is pushed on every reload, even when its value has not changed.
        notifyPropertyUpdates();
    }

    private void notifyPropertyUpdates() {
        Log.d(TAG, "Notify Property Updates");
        mThermalStatusMonitorConstants.setTestMode(mTestMode);
        mPowerManagerGlobalStates.setTestMode(mTestMode);
    }

    /**
     * The getters return the instances made in the constructor. These fields are never reassigned.
     */
    public CellularThermalConstants getCellularThermalConstants() {
        return mCellularThermalConstants;
    }

    public WifiThermalConstants getWifiThermalConstants() {
        return mWifiThermalConstants;
    }

    public ThermalStatusMonitorConstants getThermalStatusMonitorConstants() {
        return mThermalStatusMonitorConstants;
    }

    public PowerManagerGlobalStates getPowerManagerGlobalStates() {
        return mPowerManagerGlobalStates;
    }
}
