package com.google.android.connectivitythermalpowermanager.thermal.wifi;

import android.provider.DeviceConfig;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Class holding constants for Wifi thermal mitigation.
 *
 * <p>This class is updated from {@link DeviceConfig} property values.
 */
public final class WifiThermalConstants {

  private final String TAG = WifiThermalConstants.class.getSimpleName();

  /*
   * Constants for elements to be set from {@link DeviceConfig}.
   */
  // Attempts made to send one action to gRIL
  private static final String KEY_WIFI_THERMAL_GRIL_RETRY_ATTEMPTS =
      "wifi_thermal_gril_retry_attempts";

  private static final int DEFAULT_WIFI_THERMAL_GRIL_RETRY_ATTEMPTS = 3;
  int WIFI_THERMAL_GRIL_RETRY_ATTEMPTS = DEFAULT_WIFI_THERMAL_GRIL_RETRY_ATTEMPTS;

  // Wifi action (0 to 5) for each thermal status, as comma-separated "status:action" pairs
  private static final String KEY_WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST =
      "wifi_thermal_thermal_status_action_list";

  private static final String DEFAULT_WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST =
      "0:0,1:1,2:2,3:3,4:4,5:5,6:5";
  Map<Integer, Integer> WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST =
      toActionList(DEFAULT_WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST);

  // Seconds that Wifi has to apply an action
  private static final String KEY_WIFI_THERMAL_COMPLETION_WINDOW_S =
      "wifi_thermal_completion_window_s";

  private static final int DEFAULT_WIFI_THERMAL_COMPLETION_WINDOW_S = 10;
  private int mWifiThermalCompletionWindowS = DEFAULT_WIFI_THERMAL_COMPLETION_WINDOW_S;

  public int getWifiThermalCompletionWindowS() {
    return mWifiThermalCompletionWindowS;
  }

  /**
   * Updates constants from {@link DeviceConfig} properties in the namespace
   * "connectivity_thermal_power_manager"
   */
  public void updateFromDeviceConfigFlags() {
    WIFI_THERMAL_GRIL_RETRY_ATTEMPTS =
        DeviceConfig.getInt(
            "connectivity_thermal_power_manager",
            KEY_WIFI_THERMAL_GRIL_RETRY_ATTEMPTS,
            DEFAULT_WIFI_THERMAL_GRIL_RETRY_ATTEMPTS);

    WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST =
        toActionList(
            DeviceConfig.getString(
                "connectivity_thermal_power_manager",
                KEY_WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST,
                DEFAULT_WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST));

    mWifiThermalCompletionWindowS =
        DeviceConfig.getInt(
            "connectivity_thermal_power_manager",
            KEY_WIFI_THERMAL_COMPLETION_WINDOW_S,
            DEFAULT_WIFI_THERMAL_COMPLETION_WINDOW_S);
    Log.d(TAG, "Wifi thermal constants updated");
  }

  /** Parses "status:action" pairs; a pair that is not two numbers is skipped. */
  private static Map<Integer, Integer> toActionList(String actionList) {
    Map<Integer, Integer> actions = new HashMap<>();
    for (String pair : actionList.split(",")) {
      String[] statusAndAction = pair.trim().split(":");
      if (statusAndAction.length == 2
          && statusAndAction[0].trim().matches("-?\\d+")
          && statusAndAction[1].trim().matches("-?\\d+")) {
        actions.put(
            Integer.valueOf(statusAndAction[0].trim()), Integer.valueOf(statusAndAction[1].trim()));
      }
    }
    return actions;
  }
}
