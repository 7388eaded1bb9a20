/*
 * Checks that DeviceStateManager merges Wi-Fi, data rate and modem power broadcasts into debounced
 * DeviceState notifications. BroadcastDeviceStateWatcher turns the broadcasts into updates, and
 * the manager posts them on the main looper. setUp wires the watcher to the manager and records
 * every notified state in mNotified. The tests send broadcasts, then move the looper clock with
 * idleFor to see when notifications come out.
 */
package com.google.android.connectivitythermalpowermanager.common.devicestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DataRateState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DeviceState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.ModemPowerState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.WifiState;
import com.google.android.connectivitythermalpowermanager.common.devicestate.watchers.BroadcastDeviceStateWatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled in notification order by the listener; it is only ever appended to.
     */
    private final List<DeviceState> mNotified = new ArrayList<>();

    @Before
    public void setUp() {
        // The manager's handler runs on the main looper, so nothing is notified until a test idles
        // that looper.
        DeviceStateManager manager = new DeviceStateManager(new Handler(Looper.getMainLooper()));
        new BroadcastDeviceStateWatcher(mApp, manager);
        manager.registerListener(mNotified::add);
    }

    /**
     * Sends a WIFI_STATE_CHANGED_ACTION broadcast carrying the given WifiManager state.
     */
    private void wifi(int state) {
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void mergesTheWatchersBroadcastsIntoOneDebouncedNotification() {
        wifi(WifiManager.WIFI_STATE_ENABLED);
        mApp.sendBroadcast(new Intent(
                "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_DATA_RATE_CHANGED")
                .putExtra("EXTRA_DATA_RATE_BUCKET", DataRateState.DATA_RATE_STATE_HIGH));
        // Bucket 2 is the value that the assertion below reads back as MODEM_POWER_STATE_HIGH.
        mApp.sendBroadcast(new Intent(
                "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_MODEM_ODPM_CHANGED")
                .putExtra("EXTRA_MODEM_ODPM_BUCKET", 2));
        // Three updates, then 50 ms with no notification, then one notification by 150 ms. The
        // debounce delay therefore lies between 50 and 150 ms, and all three updates land in one
        // state.
        idleFor(50);
        assertTrue(mNotified.isEmpty());

        idleFor(100);
        assertEquals(1, mNotified.size());
        assertEquals(DeviceState.newBuilder()
                .setWifiState(WifiState.WIFI_STATE_ON)
                .setThermalDataRateState(DataRateState.DATA_RATE_STATE_HIGH)
                .setModemPowerState(ModemPowerState.MODEM_POWER_STATE_HIGH)
                .build(), mNotified.get(0));
    }

    @Test
    public void anUnknownSetByAnUpdateOverridesTheKnownValue() {
        wifi(WifiManager.WIFI_STATE_ENABLED);
        idleFor(150);
        // The first update has already been notified after 150 ms, so the UNKNOWN update becomes
        // the second notification rather than merging with it.
        wifi(WifiManager.WIFI_STATE_UNKNOWN);
        idleFor(150);

        assertEquals(2, mNotified.size());
        DeviceState last = mNotified.get(1);
        assertEquals(WifiState.WIFI_STATE_UNKNOWN, last.getWifiState());
        // hasWifiState stays true: UNKNOWN is stored as a set value, not as a cleared field.
        assertTrue(last.hasWifiState());
    }

    @Test
    public void aLongBurstIsNotifiedOnceTheForceUpdateTimeoutPasses() {
        // Thirty updates 50 ms apart span 1500 ms. Each arrives within the 50 ms that the first
        // test showed is too short for a notification, so only a forced update can produce one
        // inside the burst.
        for (int i = 0; i < 30; i++) {
            wifi(i % 2 == 0 ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
            idleFor(50);
        }
        // Without the timeout every update would cancel the last: nothing before the burst ends.
        assertTrue(mNotified.size() >= 1);
    }
}
