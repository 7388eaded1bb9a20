/*
 * Drives a CellularThermal built on one TelephonyManager for subscription 1 with thermal status
 * updates of three types (skin, pre-shutdown and brownout), then checks the thermal requests that
 * StandInTelephonyManager recorded. Updates normally go through update(), which first lets a
 * second of main-looper time pass so that the half-second spacing never holds a send back; the
 * spacing test instead calls the status update directly, back to back. sent() reduces each
 * recorded request text to "mitigation action/throttling action", with "-" where the request has
 * no throttling action.
 */
package com.google.android.connectivitythermalpowermanager.thermal.cellular;

import static com.google.android.connectivitythermalpowermanager.ThermalTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DataRateState;
import com.google.android.connectivitythermalpowermanager.host.StandInTelephonyManager;
import com.google.android.connectivitythermalpowermanager.host.StandInThermalService;
import com.google.android.connectivitythermalpowermanager.thermal.common.ThermalStatusMonitorConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** CellularThermal's levels, brownout, pre-shutdown, spacing and adaptive choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTelephonyManager.class)
public class CellularThermalTest {
    /**
     * Type codes passed as the first argument of cellularThermalStatusUpdate.
     */
    private static final int SKIN = 3;
    private static final int PRE_SHUTDOWN = 5;
    private static final int BROWNOUT = 6;
    /**
     * Group 1 is the digits after thermalMitigationAction=. The lazy skip then stops at the first
     * DataThrottlingAction=digits or the literal null, so group 2 is null in the second case. For
     * example, "...thermalMitigationAction=1 ... null" becomes "1/-".
     */
    private static final Pattern ACTIONS = Pattern.compile(
            "thermalMitigationAction=(\\d+).*?(?:DataThrottlingAction=(\\d+)|null)");

    private CellularThermal mCellularThermal;

    @Before
    public void setUp() {
        StandInTelephonyManager.reset();
        StandInThermalService.install();
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<TelephonyManager> managers = new ArrayList<>(List.of(
                app.getSystemService(TelephonyManager.class).createForSubscriptionId(1)));
        // Delayed sends are posted to the main looper, so time passes for CellularThermal only
        // when a test idles that looper.
        mCellularThermal = new CellularThermal(app, new CellularThermalConstants(),
                new ThermalStatusMonitorConstants(), new CellularThermalMetrics(app),
                new Handler(Looper.getMainLooper()), managers);
    }

    @Test
    public void eachSkinStatusSendsItsLevelsActionsWhenTheyChange() {
        // Seven updates give five requests. Following the assertion's comment: 1 sends nothing, 2
        // sends 0/1, 3 sends 0/2, 4 sends 1/-, 5 sends nothing, 6 sends 2/- and 0 sends 0/0.
        for (int status : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            update(SKIN, status);
        }
        // Status 1 and 5 keep the actions of the level before; status 6 is shutdown.
        assertEquals(List.of("0/1", "0/2", "1/-", "2/-", "0/0"), sent());
    }

    @Test
    public void brownoutAndPreShutdownTurnTheRadioOffUntilTheyEnd() {
        // Trace: skin 3 sends 0/2 and brownout 5 sends 2/-. Skin 4 sends nothing while the
        // brownout lasts, and its 1/- goes out when the brownout ends. Pre-shutdown sends 2/-,
        // skin 2 is held, and it gives 0/1 when pre-shutdown ends.
        update(SKIN, 3);
        update(BROWNOUT, 5);
        update(SKIN, 4);
        update(BROWNOUT, 0);
        update(PRE_SHUTDOWN, 5);
        update(SKIN, 2);
        update(PRE_SHUTDOWN, 0);
        // Skin 4 waits out the brownout; skin 2 is what remains when pre-shutdown ends.
        assertEquals(List.of("0/2", "2/-", "1/-", "2/-", "0/1"), sent());
    }

    @Test
    public void sendsAreSpacedByHalfASecondAndTheLatestPendingOneWins() {
        update(SKIN, 2);
        // Both calls carry the same timestamp as each other and come right after the send for skin
        // 2, so both fall inside the half-second gap and are held.
        mCellularThermal.cellularThermalStatusUpdate(
                SKIN, 3, 0, SystemClock.elapsedRealtime(), false, false);
        mCellularThermal.cellularThermalStatusUpdate(
                SKIN, 4, 0, SystemClock.elapsedRealtime(), false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(List.of("0/1"), sent());

        // At exactly 500 ms one request goes out, and it is 1/-, skin 4's actions, so skin 3's 0/2
        // was replaced rather than queued. The test waits for the second entry to appear before
        // comparing the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        await(() -> sent().size() == 2, false);
        assertEquals(List.of("0/1", "1/-"), sent());
    }

    @Test
    public void lowDataRateAndHighModemPowerReachEachStepALevelEarlier() {
        update(SKIN, 2);
        mCellularThermal.reportCellularDataRateStateChanged(DataRateState.DATA_RATE_STATE_LOW);
        // A second passes between changes so that no change is merged into the next one by the
        // spacing. Of the five changes, four add a request: skin 3 ends at 1/- instead of its
        // plain 0/2, and the high data rate brings back 0/2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mCellularThermal.reportOdpmStateChanged(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        update(SKIN, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mCellularThermal.reportCellularDataRateStateChanged(DataRateState.DATA_RATE_STATE_HIGH);
        assertEquals(List.of("0/1", "0/2", "1/-", "0/2"), sent());
    }

    /** A thermal update a second after the one before, so that none is held back. */
    private void update(int type, int status) {
        // One second is more than the 500 ms spacing, so each update is sent at once if it changes
        // the actions; elapsedRealtime advances with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mCellularThermal.cellularThermalStatusUpdate(
                type, status, 0, SystemClock.elapsedRealtime(), false, false);
    }

    /** The requests sent, as "thermal mitigation action/data throttling action". */
    private static List<String> sent() {
        return StandInTelephonyManager.getThermalRequests().stream().map(request -> {
            Matcher actions = ACTIONS.matcher(request);
            // find() is not checked, so a request text without a match makes group() throw
            // IllegalStateException, which fails the test.
            actions.find();
            return actions.group(1) + "/" + (actions.group(2) == null ? "-" : actions.group(2));
        }).collect(Collectors.toList());
    }
}
