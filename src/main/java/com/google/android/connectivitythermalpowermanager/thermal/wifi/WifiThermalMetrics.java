package com.google.android.connectivitythermalpowermanager.thermal.wifi;

import android.util.StatsEvent;
import android.util.StatsLog;

/** Logs the Wi-Fi thermal mitigation actions to statsd. */
public class WifiThermalMetrics {
  private static final int WIFI_THERMAL_ACTION_ATOM_ID = 100037;

  /**
   * Logs the Wi-Fi thermal action atom.
   *
   * @param action the Wi-Fi thermal mitigation action, 0 to 5
   * @param status the status that the GRil service returned in the request's config
   * @param retries the failed attempts before the request went through
   */
  public void reportWifiThermalActionMetric(int action, int status, int retries) {
    // The write order is the atom's field order: action, status, retries.
    StatsEvent event =
        StatsEvent.newBuilder()
            .setAtomId(WIFI_THERMAL_ACTION_ATOM_ID)
            .writeInt(action)
            .writeInt(status)
            .writeInt(retries)
            .build();

    StatsLog.write(event);
  }
}
