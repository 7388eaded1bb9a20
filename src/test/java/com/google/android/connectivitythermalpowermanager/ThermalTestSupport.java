package com.google.android.connectivitythermalpowermanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.connectivitythermalpowermanager.host.HostRun;
import com.google.android.connectivitythermalpowermanager.host.StandInTelephonyManager;

import org.robolectric.shadows.ShadowStatsLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Waits and readings shared by the thermal tests. */
public final class ThermalTestSupport {
    private ThermalTestSupport() {}

    /**
     * Waits, for about 5 s at most, until {@code done}, letting the app's threads run; with
     * {@code advanceClock}, each round also runs the main looper 100 ms further.
     */
    public static void await(BooleanSupplier done, boolean advanceClock) {
        boolean finished = done.getAsBoolean();
        // Counted in rounds: the app's clock, System's included, is the device's.
        for (int round = 0; round < 500 && !finished; round++) {
            if (advanceClock) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            finished = done.getAsBoolean();
        }
        assertTrue(finished);
    }

    /** The last thermal mitigation request that subscription {@code subId} got, or "". */
    public static String lastRequest(int subId) {
        List<String> requests = StandInTelephonyManager.getThermalRequests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith("sub " + subId + " ")) {
                return requests.get(i);
            }
        }
        return "";
    }

    /** The atoms written so far, as "id [values]". */
    public static List<String> atoms() {
        return ShadowStatsLog.getStatsEvents().stream().map(HostRun::atom)
                .collect(Collectors.toList());
    }
}
