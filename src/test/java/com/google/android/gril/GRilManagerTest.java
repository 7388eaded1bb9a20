package com.google.android.gril;

import static com.google.android.connectivitythermalpowermanager.ThermalTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.cellularthermalgril.CellularThermalGrilInterfaceFactory;
import com.google.android.cellularthermalinterface.CellularThermalInterface;
import com.google.android.connectivitythermalpowermanager.host.GRilServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class GRilManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The default service for every test; the connect-wait test replaces it with
        // QuietGRilService.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(
                "com.google.android.grilservice", "com.google.android.grilservice.GRilService"),
                new GRilServiceStandIn());
    }

    /** Runs a blocking GRil call off the main thread while the main looper delivers the bind. */
    private static <T> T offMainThread(java.util.function.Supplier<T> call) {
        // supplyAsync runs the call on another thread, so the test thread stays free to idle the
        // main looper.
        CompletableFuture<T> result = CompletableFuture.supplyAsync(call);
        // Loops until the call ends, idling the main looper each round so that the bind and posted
        // callbacks run. A call that never returns keeps this loop spinning forever.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // join rethrows a failure of the call wrapped in CompletionException, which fails the
        // test.
        return result.join();
    }

    @Test
    public void cellularThermalGrilSendsTheModemRequestToTheGRilService() {
        CellularThermalInterface gril =
                CellularThermalGrilInterfaceFactory.getCellularThermalInterface(mApp);

        // Data throttling of the secondary carrier, reduce: accepted.
        assertEquals(0, (int) offMainThread(() ->
                gril.sendModemThermalMitigationRequest(1, 2, 10, false, 1, 5000)));
        // An unknown direction is refused by the service with REQUEST_NOT_SUPPORTED.
        assertEquals(1, (int) offMainThread(() ->
                gril.sendModemThermalMitigationRequest(1, 7, 10, false, 2, 5000)));
        // Releases the interface so that its connection does not outlive the test.
        gril.onDestroy();
    }

    /** A GRil service whose radio is already available: it tells of no state change. */
    private static class QuietGRilService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            reply.writeNoException();
            reply.writeBoolean(true);
            return true;
        }
    }

    @Test
    public void blockingConnectReturnsOnceConnectedToARadioAlreadyAvailable() {
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(
                "com.google.android.grilservice", "com.google.android.grilservice.GRilService"),
                new QuietGRilService());
        GRilManager manager = new GRilManager(mApp);
        CompletableFuture<Boolean> connected =
                CompletableFuture.supplyAsync(() -> manager.blockingConnect(60_000, null));

        // Well within its minute: the connection itself wakes the wait.
        await(connected::isDone, true);
        assertTrue(connected.join());
        manager.disconnect();
    }

    @Test
    public void voiceOnlyActionsAreAnsweredWithoutTheService() {
        GRilManager manager = new GRilManager(mApp);
        // Connecting first means the result below cannot be the no-service failure 6.
        assertTrue(offMainThread(() -> manager.blockingConnect(5000, null)));

        for (int action : new int[] {3, 4}) {
            ModemThermalMitigationConfig config = new ModemThermalMitigationConfig(action, 2, 10);
            assertEquals(2, manager.modemThermalMitigationRequest(config));
            assertFalse(config.isAccepted());
            assertEquals(2, config.getError());
        }
        manager.disconnect();
    }

    @Test
    public void requestsWithoutAServiceFail() {
        GRilManager manager = new GRilManager(mApp);
        assertFalse(manager.isRadioAvailable());
        // Without a connection, both request types return 6 and never reach a service.
        assertEquals(6, manager.modemThermalMitigationRequest(
                new ModemThermalMitigationConfig(1, 2, 10)));
        assertEquals(6, manager.wifiThermalMitigationRequest(
                new WifiThermalMitigationConfig(1, 10)));
        // blockingConnect refuses the main thread, where its wait could last minutes.
        assertFalse(manager.blockingConnect(100, null));
    }
}
