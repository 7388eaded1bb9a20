package com.google.android.connectivitythermalpowermanager.thermal.common;

import android.util.StatsEvent;
import android.util.StatsLog;

/**
 * Logs each thermal status transition that the thermal service reports to statsd.
 */
public class ThermalStatusMetrics {
    private static final int THERMAL_STATE_TRANSITION_ATOM_ID = 100038;

    /**
     * Logs the thermal state transition atom.
     *
     * @param thermalStatus the throttling status {@link android.os.Temperature#getStatus()}
     * @param thermalType   the type of temperature data {@link android.os.Temperature#getType()}
     */
    public void reportThermalStateTransition(int thermalStatus, int thermalType) {
        // The write order is the atom's field order: status, type.
        StatsEvent event = StatsEvent.newBuilder()
            .setAtomId(THERMAL_STATE_TRANSITION_ATOM_ID)
            .writeInt(thermalStatus)
            .writeInt(thermalType)
            .build();

        StatsLog.write(event);
    }
}
