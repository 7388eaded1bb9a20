/*
 * Android service that builds the thermal mitigation and 5G power management parts when it is
 * created and releases them when it is destroyed. A DeviceStateManager is given a Handler on the
 * main looper, and a broadcast-based watcher reports into it. The ThermalStatusMonitor is built
 * from the cellular and Wi-Fi thermal handlers and the shared constants, then registered with the
 * manager as a listener. The power manager listener is built on its own with a fresh metrics
 * object. The service runs only as a started service, since onBind returns no interface.
 */
package com.google.android.connectivitythermalpowermanager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.common.devicestate.DeviceStateManager;
import com.google.android.connectivitythermalpowermanager.common.devicestate.watchers.BroadcastDeviceStateWatcher;
import com.google.android.connectivitythermalpowermanager.thermal.cellular.CellularThermal;
import com.google.android.connectivitythermalpowermanager.thermal.cellular.CellularThermalMetrics;
import com.google.android.connectivitythermalpowermanager.thermal.common.ThermalStatusMonitor;
import com.google.android.connectivitythermalpowermanager.thermal.wifi.WifiThermal;
import com.google.android.connectivitythermalpowermanager.thermal.wifi.WifiThermalMetrics;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerMetrics;
import com.google.android.connectivitythermalpowermanager.power.cellular.listener.PowerManagerListener;

/** Builds the app's parts when it starts and tears them down when it stops. */
public class ConnectivityThermalPowerManagerService extends Service {
    private static final String TAG = "ConnTPManagerService";

    private DeviceStateManager mDeviceStateManager;
    private BroadcastDeviceStateWatcher mBroadcastDeviceStateWatcher;
    private ConnectivityThermalPowerManagerConstants mConstants;
    private CellularThermal mCellularThermal;
    private WifiThermal mWifiThermal;
    private ThermalStatusMonitor mThermalStatusMonitor;
    private PowerManagerMetrics mPowerManagerMetrics;
    private PowerManagerListener mPowerManagerListener;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Starting connectivity thermal power manager");
        // The watcher built next needs this manager, so the manager must exist first.
        mDeviceStateManager = new DeviceStateManager(new Handler(Looper.getMainLooper()));
        mBroadcastDeviceStateWatcher = new BroadcastDeviceStateWatcher(this, mDeviceStateManager);
        // Thermal mitigation: the monitor hands thermal and device state to cellular and Wi-Fi.
        mConstants = new ConnectivityThermalPowerManagerConstants();
        mCellularThermal = new CellularThermal(this, mConstants.getCellularThermalConstants(),
                mConstants.getThermalStatusMonitorConstants(), new CellularThermalMetrics(this));
        mWifiThermal = new WifiThermal(this, mConstants.getWifiThermalConstants(),
                new WifiThermalMetrics());
        // Must come after the cellular and Wi-Fi thermal objects, because the monitor takes both.
        // Registering it afterwards lets device state changes reach it.
        mThermalStatusMonitor = new ThermalStatusMonitor(this, mCellularThermal, mWifiThermal,
                mConstants.getThermalStatusMonitorConstants());
        mDeviceStateManager.registerListener(mThermalStatusMonitor);
        // The 5G power manager.
        mPowerManagerMetrics = new PowerManagerMetrics();
        mPowerManagerListener = new PowerManagerListener(this, mPowerManagerMetrics);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed. The intent, flags
        // and start id are not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a bind request gets no interface, so clients can only start the
        // service.
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the constants' DeviceConfig registrations first. Then it tears down the thermal
        // handlers, the device state manager and the power manager listener before calling the
        // base class.
        mConstants.unregisterDeviceConfigs();
        mCellularThermal.onDestroy();
        mWifiThermal.onDestroy();
        mDeviceStateManager.onDestroy();
        mPowerManagerListener.onDestroy();
        super.onDestroy();
    }
}
