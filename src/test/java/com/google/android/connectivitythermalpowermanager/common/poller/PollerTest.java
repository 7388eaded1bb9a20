/*
 * Checks CellularDataPollerService's data rate buckets and ModemODPMPoller's modem power buckets
 * by reading the broadcasts they send. StandInPowerStats supplies the modem power readings. The
 * tests set trigger samples, window sizes and cooldowns on the CellularDataPollerConstants
 * instance before any polling, and tearDown calls teardown on it. The modem poller's clock is the
 * main looper, so poll() moves it one polling interval per sample.
 */
package com.google.android.connectivitythermalpowermanager.common.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.DeviceConfig;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DataRateState;
import com.google.android.connectivitythermalpowermanager.host.StandInPowerStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The data rate and modem power buckets: HIGH at once, LOW held back. */
@RunWith(RobolectricTestRunner.class)
public class PollerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private CellularDataPollerConstants mConstants;

    @Before
    public void setUp() {
        StandInPowerStats.install();
        mConstants = CellularDataPollerConstants.getInstance();
    }

    @After
    public void tearDown() {
        mConstants.teardown();
    }

    @Test
    public void dataRateHighIsReportedAtOnceAndLowAfterTheTriggerSamples() {
        CellularDataPollerService service =
                Robolectric.buildService(CellularDataPollerService.class).create().get();
        // The data rate must stay low for more than one sample before LOW is broadcast.
        mConstants.setAtmThroughputTriggerSamples(2);

        // The arguments are received bytes, sent bytes and a time in ms; this first call only sets
        // the starting counters and sends nothing.
        service.requestDataRateUpdate(0, 0, 0);
        // 2,000,000 bytes in a second is 16,000 kbps, above the 10,000 kbps threshold.
        service.requestDataRateUpdate(2_000_000, 0, 1000);
        assertEquals(List.of(DataRateState.DATA_RATE_STATE_HIGH), dataRates());
        // No more bytes: the window's average falls to 8,000 kbps, then lower.
        service.requestDataRateUpdate(2_000_000, 0, 2000);
        service.requestDataRateUpdate(2_000_000, 0, 3000);
        assertEquals(List.of(DataRateState.DATA_RATE_STATE_HIGH), dataRates());
        // LOW comes only at the 4000 ms call: the calls at 2000 and 3000 ms were already below
        // 10,000 kbps but did not yet trigger it.
        service.requestDataRateUpdate(2_000_000, 0, 4000);
        assertEquals(List.of(DataRateState.DATA_RATE_STATE_HIGH,
                DataRateState.DATA_RATE_STATE_LOW), dataRates());
    }

    @Test
    public void modemPowerHighIsReportedAtOnceAndLowAfterTheTriggerSamples() {
        mConstants.setAtmPowerTriggerSamples(1);
        mConstants.setAtmPowerSampleWindowSize(2);
        // With a trigger of 1, a window of 2 samples and a 1000 ms cooldown, the poll interval
        // equals the cooldown.
        mConstants.setAtmPowerLevelChangeCooldownMillis(1000);
        ModemODPMPoller poller = new ModemODPMPoller(mApp, mConstants);
        StandInPowerStats.setModemPower(1500);

        poller.startPolling();
        shadowOf(Looper.getMainLooper()).idle();
        // startPolling plus idle() sends nothing; the first reading comes only after one polling
        // interval.
        assertEquals(List.of(), odpmBuckets());
        poll();
        // 1500 mW is above the 800 mW threshold, so bucket 2 is sent on the first poll with no
        // holding back.
        assertEquals(List.of(2), odpmBuckets());
        // 800 mW is the threshold: at or below it the modem's power is low.
        StandInPowerStats.setModemPower(800);
        poll();
        // LOW is held back one poll: the first 800 mW reading leaves the list at 2, and only the
        // second one sends 1.
        assertEquals(List.of(2), odpmBuckets());
        poll();
        assertEquals(List.of(2, 1), odpmBuckets());
        poller.stopPolling();
        // stopPolling itself broadcasts bucket 0, ending the list as [2, 1, 0].
        assertEquals(List.of(2, 1, 0), odpmBuckets());
    }

    @Test
    public void flagsSetBeforeThePollerStartsDecideTheModemPowerBucket() {
        // Written before the service starts, so this is the threshold the poller reads; the first
        // reading sends 1 with no 2 before it.
        DeviceConfig.setProperty("connectivity_thermal_power_manager", "atm_power_threshold_mw",
                "2000", false);
        StandInPowerStats.setModemPower(1500);
        Robolectric.buildService(CellularDataPollerService.class).create().startCommand(0, 0);

        poll();
        // At or below the 2000 mW threshold read at the start, 1500 mW is low.
        assertEquals(List.of(1), odpmBuckets());
    }

    @Test
    public void destroyEndsThePollingThread() throws InterruptedException {
        ServiceController<CellularDataPollerService> service = Robolectric.buildService(
                CellularDataPollerService.class).create().startCommand(0, 0);
        // mHandlerThread is private, so it is read by reflection to check that it ends.
        HandlerThread pollingThread = ReflectionHelpers.getField(service.get(), "mHandlerThread");

        service.destroy();
        // join waits at most 5 s; isAlive being false afterwards shows that destroy made the
        // thread quit.
        pollingThread.join(5000);
        assertFalse(pollingThread.isAlive());
    }

    /** Runs the main looper a polling interval on. */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private List<DataRateState> dataRates() {
        // The typed getSerializableExtra overload returns the bucket as a DataRateState.
        return broadcasts(CellularDataPollerService.ACTION_DATA_RATE_CHANGED).stream()
                .map(intent -> intent.getSerializableExtra(
                        CellularDataPollerService.EXTRA_DATA_RATE_BUCKET, DataRateState.class))
                .collect(Collectors.toList());
    }

    private List<Integer> odpmBuckets() {
        return broadcasts(ModemODPMPoller.ACTION_MODEM_ODPM_CHANGED).stream()
                .map(intent -> intent.getIntExtra(ModemODPMPoller.EXTRA_MODEM_ODPM_BUCKET, -1))
                .collect(Collectors.toList());
    }

    private List<Intent> broadcasts(String action) {
        // getBroadcastIntents lists the app's broadcasts in the order they were sent, so both
        // bucket lists keep that order.
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction()))
                .collect(Collectors.toList());
    }
}
