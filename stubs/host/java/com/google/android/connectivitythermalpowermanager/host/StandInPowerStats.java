/*
 * Host stand-in (see README) for the power stats HAL, IPowerStats: an energy meter with one modem
 * channel whose energy grows, on the device's clock, at the power the host sets.
 */
package com.google.android.connectivitythermalpowermanager.host;

import android.hardware.power.stats.Channel;
import android.hardware.power.stats.EnergyMeasurement;
import android.hardware.power.stats.IPowerStats;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowServiceManager;

public class StandInPowerStats extends IPowerStats.Default {
    private static final String NAME = IPowerStats.DESCRIPTOR + "/default";
    private static final int MODEM_CHANNEL_ID = 0;

    // Static: the framework's HAL wrapper keeps the first HAL it finds.
    private static long sPowerMilliW;
    private static long sEnergyUWs;
    private static long sTimeMs;

    /** Declares the HAL with a modem drawing no power. */
    public static void install() {
        synchronized (StandInPowerStats.class) {
            sPowerMilliW = 0;
            sEnergyUWs = 0;
            sTimeMs = SystemClock.elapsedRealtime();
        }
        ShadowServiceManager.addBinderService(NAME, IPowerStats.class, new StandInPowerStats());
        ShadowServiceManager.setServiceDeclaredOrNot(NAME, true);
    }

    /** From now on the modem draws {@code milliW}. */
    public static synchronized void setModemPower(long milliW) {
        meter();
        sPowerMilliW = milliW;
    }

    /** Adds the energy used since the last reading: mW times ms gives uWs. */
    private static synchronized void meter() {
        long now = SystemClock.elapsedRealtime();
        sEnergyUWs += sPowerMilliW * (now - sTimeMs);
        sTimeMs = now;
    }

    @Override
    public Channel[] getEnergyMeterInfo() {
        Channel modem = new Channel();
        modem.id = MODEM_CHANNEL_ID;
        modem.name = "modem_rail";
        modem.subsystem = "modem";
        return new Channel[] {modem};
    }

    @Override
    public EnergyMeasurement[] readEnergyMeter(int[] channelIds) {
        synchronized (StandInPowerStats.class) {
            meter();
            EnergyMeasurement measurement = new EnergyMeasurement();
            measurement.id = MODEM_CHANNEL_ID;
            measurement.timestampMs = sTimeMs;
            measurement.durationMs = sTimeMs;
            measurement.energyUWs = sEnergyUWs;
            return new EnergyMeasurement[] {measurement};
        }
    }
}
