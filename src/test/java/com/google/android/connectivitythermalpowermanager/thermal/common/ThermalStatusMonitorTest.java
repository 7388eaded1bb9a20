/*
 * Checks that a poller data-rate broadcast reaches CellularThermal exactly once, along the path
 * chosen by ThermalStatusMonitorConstants' shared-state flag. A BroadcastDeviceStateWatcher feeds
 * a DeviceStateManager, and the monitor is registered as that manager's listener. The same
 * constants object is shared with the monitor, so flipping the flag between two broadcasts
 * switches paths without rebuilding anything. CellularThermal is subclassed so that a report is
 * only recorded.
 */
package com.google.android.connectivitythermalpowermanager.thermal.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DataRateState;
import com.google.android.connectivitythermalpowermanager.common.devicestate.DeviceStateManager;
import com.google.android.connectivitythermalpowermanager.common.devicestate.watchers.BroadcastDeviceStateWatcher;
import com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerService;
import com.google.android.connectivitythermalpowermanager.host.StandInThermalService;
import com.google.android.connectivitythermalpowermanager.thermal.cellular.CellularThermal;
import com.google.android.connectivitythermalpowermanager.thermal.cellular.CellularThermalConstants;
import com.google.android.connectivitythermalpowermanager.thermal.cellular.CellularThermalMetrics;
import com.google.android.connectivitythermalpowermanager.thermal.wifi.WifiThermal;
import com.google.android.connectivitythermalpowermanager.thermal.wifi.WifiThermalConstants;
import com.google.android.connectivitythermalpowermanager.thermal.wifi.WifiThermalMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The shared-state flag chooses the DeviceStateManager path or the intent path. */
@RunWith(RobolectricTestRunner.class)
public class ThermalStatusMonitorTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void dataRatesReachCellularThroughOnePathChosenByTheSharedStateFlag() {
        StandInThermalService.install();
        // CopyOnWriteArrayList lets a report be added from any thread while the assertions read
        // the list.
        List<DataRateState> reported = new CopyOnWriteArrayList<>();
        ThermalStatusMonitorConstants constants = new ThermalStatusMonitorConstants();
        CellularThermal cellularThermal = new CellularThermal(mApp,
                new CellularThermalConstants(), constants, new CellularThermalMetrics(mApp),
                new Handler(Looper.getMainLooper()), new ArrayList<>()) {
            @Override
            public void reportCellularDataRateStateChanged(DataRateState dataRateState) {
                // super is not called, so a report only lands in the list and no thermal request
                // is made.
                reported.add(dataRateState);
            }
        };
        WifiThermal wifiThermal =
                new WifiThermal(mApp, new WifiThermalConstants(), new WifiThermalMetrics());
        // The monitor gets the same constants instance, so setShouldUseSharedDeviceState at the
        // second broadcast takes effect for it immediately.
        ThermalStatusMonitor monitor =
                new ThermalStatusMonitor(mApp, cellularThermal, wifiThermal, constants);
        DeviceStateManager deviceStateManager =
                new DeviceStateManager(new Handler(Looper.getMainLooper()));
        // Built for its side effects; the test keeps no reference to the watcher.
        new BroadcastDeviceStateWatcher(mApp, deviceStateManager);
        // The monitor stays registered while the flag is off, so the first assertion also shows
        // that the registered path did not report a second LOW.
        deviceStateManager.registerListener(monitor);

        sendDataRate(DataRateState.DATA_RATE_STATE_LOW);
        assertEquals(List.of(DataRateState.DATA_RATE_STATE_LOW), reported);
        constants.setShouldUseSharedDeviceState(true);
        // The assertion checks the exact list, so if both paths had reported, a second HIGH entry
        // would make it fail.
        sendDataRate(DataRateState.DATA_RATE_STATE_HIGH);
        // The state manager's notification carries the merged state: only the change counts.
        assertEquals(List.of(DataRateState.DATA_RATE_STATE_LOW,
                DataRateState.DATA_RATE_STATE_HIGH), reported);
    }

    /** Broadcasts a data rate as the poller does, and lets the state manager's delay pass. */
    private void sendDataRate(DataRateState dataRateState) {
        mApp.sendBroadcast(new Intent(CellularDataPollerService.ACTION_DATA_RATE_CHANGED)
                .putExtra(CellularDataPollerService.EXTRA_DATA_RATE_BUCKET, dataRateState));
        // 200 ms of main-looper time covers both the broadcast delivery and the state manager's
        // delayed notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
