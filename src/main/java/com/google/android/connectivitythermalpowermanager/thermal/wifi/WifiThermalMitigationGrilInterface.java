package com.google.android.connectivitythermalpowermanager.thermal.wifi;

import com.google.android.gril.WifiThermalMitigationConfig;

/** Sends Wi-Fi thermal mitigation actions to the GRil service. */
public interface WifiThermalMitigationGrilInterface {
  /** Returns true if the GRil service applied {@code config}. */
  boolean gRilWifiThermalMitigationRequest(WifiThermalMitigationConfig config);

  /** Disconnects from the GRil service. */
  void onDestroy();
}
