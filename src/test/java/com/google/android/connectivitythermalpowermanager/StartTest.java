/*
 * Checks the boot path: a boot-completed broadcast starts ConnectivityThermalPowerManagerService,
 * and creating that service registers a receiver for Wi-Fi state changes.
 */
package com.google.android.connectivitythermalpowermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void bootCompletedStartsTheServiceWhichRegistersTheWatcher() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the test looks for started
        // services.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectivityThermalPowerManagerService.class.getName(),
                started.getComponent().getClassName());
        // The recorded start does not run the service, so the test creates it from the same intent
        // to trigger registration.
        Robolectric.buildService(ConnectivityThermalPowerManagerService.class, started).create();
        assertTrue(shadowOf(app).hasReceiverForIntent(
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
    }
}
