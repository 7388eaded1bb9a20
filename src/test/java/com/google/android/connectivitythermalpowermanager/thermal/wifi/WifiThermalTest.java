/*
 * Tests WifiThermal's requests over a GRil link. FlakyGril replaces the link with a counter that
 * fails a set number of requests, so the returned status, the number of attempts per update,
 * brownout handling and the logged atoms can be checked. The last test uses the real
 * WifiThermalMitigationGril, bound by Robolectric to GRilServiceStandIn.
 */
package com.google.android.connectivitythermalpowermanager.thermal.wifi;

import static com.google.android.connectivitythermalpowermanager.ThermalTestSupport.atoms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.google.android.connectivitythermalpowermanager.host.GRilServiceStandIn;
import com.google.android.gril.WifiThermalMitigationConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** WifiThermal's retries and brownout, and its GRil link. */
@RunWith(RobolectricTestRunner.class)
public class WifiThermalTest {
    private static final int SKIN = 3;
    private static final int BROWNOUT = 6;

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A GRil link that fails a given number of requests, then applies each one. */
    private static class FlakyGril extends WifiThermalMitigationGril {
        /**
         * Requests still to fail. It is decremented on every request and goes negative once
         * failures run out.
         */
        int mFailures;
        int mRequests;

        FlakyGril(WifiThermalConstants constants) {
            super(RuntimeEnvironment.getApplication(), constants);
        }

        @Override
        public boolean gRilWifiThermalMitigationRequest(WifiThermalMitigationConfig config) {
            mRequests++;
            // Post-decrement compares the old value: with mFailures 2, requests one and two fail
            // (2 and 1 are above 0) and the third succeeds (0).
            return mFailures-- <= 0;
        }
    }

    @Test
    public void aRequestIsRetriedUpToTheAttemptsAndItsFailuresAreCounted() {
        WifiThermalConstants constants = new WifiThermalConstants();
        FlakyGril gril = new FlakyGril(constants);
        WifiThermal wifiThermal =
                new WifiThermal(mApp, constants, new WifiThermalMetrics(), gril);

        gril.mFailures = 2;
        // Two failures, then success on the third request: three requests in all.
        assertEquals(3, wifiThermal.wifiThermalStatusUpdate(SKIN, 3, 44000, 0, false));
        assertEquals(3, gril.mRequests);
        gril.mFailures = 5;
        // Five failures set, but only three more requests are made (6 − 3), so an update stops
        // after three attempts. The status is still returned, and two failures are left for the
        // next update.
        assertEquals(4, wifiThermal.wifiThermalStatusUpdate(SKIN, 4, 47000, 0, false));
        assertEquals(6, gril.mRequests);
        // Every attempt failed, so the same status is sent again; its third attempt succeeds.
        assertEquals(4, wifiThermal.wifiThermalStatusUpdate(SKIN, 4, 47000, 0, false));
        // The two remaining failures plus one success make three more requests, giving nine. In
        // the atoms, the third value is the failed attempts of each update: 2, 3 and 2.
        assertEquals(9, gril.mRequests);
        // The local config's status is 1: the GRil service did not answer it.
        assertEquals(List.of("100037 [3, 1, 2]", "100037 [4, 1, 3]", "100037 [4, 1, 2]"),
                atoms());
    }

    @Test
    public void brownoutHoldsTheTopActionUntilItEndsAndThenRestoresTheStatusAction() {
        WifiThermalConstants constants = new WifiThermalConstants();
        FlakyGril gril = new FlakyGril(constants);
        WifiThermal wifiThermal =
                new WifiThermal(mApp, constants, new WifiThermalMetrics(), gril);

        // mFailures stays 0, so every request here succeeds on its first attempt.
        wifiThermal.wifiThermalStatusUpdate(SKIN, 2, 41000, 0, false);
        assertEquals(5, wifiThermal.wifiThermalStatusUpdate(BROWNOUT, 5, 0, 0, false));
        // The request count is still 2: skin 1 during the brownout makes no request, and the
        // brownout's 5 is returned.
        assertEquals(5, wifiThermal.wifiThermalStatusUpdate(SKIN, 1, 38000, 0, false));
        assertEquals(2, gril.mRequests);
        // When the brownout ends, skin 1's action 1 is sent, which is the third request.
        assertEquals(1, wifiThermal.wifiThermalStatusUpdate(BROWNOUT, 0, 0, 0, false));
        assertEquals(3, gril.mRequests);
    }

    @Test
    public void requestGoesThroughGRilManagerConnectToTheGRilService() {
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(
                "com.google.android.grilservice", "com.google.android.grilservice.GRilService"),
                new GRilServiceStandIn());
        WifiThermalMitigationGril gril =
                new WifiThermalMitigationGril(mApp, new WifiThermalConstants());
        WifiThermalMitigationConfig config = new WifiThermalMitigationConfig(3, 10);

        // connect() binds; the request fails until the service is connected.
        assertFalse(gril.gRilWifiThermalMitigationRequest(config));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gril.gRilWifiThermalMitigationRequest(config));
        assertEquals(0, config.getStatus());
        // The service refuses an action it does not know.
        assertFalse(gril.gRilWifiThermalMitigationRequest(new WifiThermalMitigationConfig(7, 10)));
    }
}
