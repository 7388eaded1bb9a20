package com.google.android.connectivitythermalpowermanager.power.cellular.decision;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerGlobalStates;

/**
 * Tells which 5G disablement criteria the device state meets. Each needs a low data rate:
 *
 * <ul>
 *   <li>Criterion 1: the screen is off and the Wi-Fi hotspot is not on, so 5G is not needed at
 *       all and is not allowed.
 *   <li>Criterion 2: the screen is on; EN-DC is turned off.
 *   <li>Criterion 3: the Wi-Fi hotspot is on; EN-DC is turned off.
 * </ul>
 *
 * A criterion counts only in decision mode, while its flag is on, and none while 5G is forced on.
 */
public class PowerManagerCriteriaChecker {
  /** DeviceConfig flag: decide even where 5G has not been seen since boot. */
  public static final String KEY_BYPASS_NR_CAPABILITY_CHECK =
      "power_manager_bypass_nr_capability_check";
  public static final boolean DEFAULT_BYPASS_NR_CAPABILITY_CHECK = false;

  private final PowerManagerDecision mPowerManagerDecision;
  private final PowerManagerGlobalStates mPowerManagerGlobalStates;

  public PowerManagerCriteriaChecker(PowerManagerDecision powerManagerDecision) {
    mPowerManagerDecision = powerManagerDecision;
    mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
  }

  /** The decision records criterion 1 itself. */
  public boolean isCriteria1Active(PowerManagerState powerManagerState) {
    return canApply(powerManagerState, mPowerManagerGlobalStates.isCriteria1Enabled())
        && powerManagerState.getScreenState() == PowerManagerState.ScreenState.SCREEN_OFF
        && powerManagerState.getWifiHotspotState()
            != PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_ENABLED;
  }

  /** An active criterion 2 is added to the decision's disablement list. */
  public boolean isCriteria2Active(PowerManagerState powerManagerState) {
    return record(2, canApply(powerManagerState, mPowerManagerGlobalStates.isCriteria2Enabled())
        && powerManagerState.getScreenState() == PowerManagerState.ScreenState.SCREEN_ON);
  }

  /** An active criterion 3 is added to the decision's disablement list. */
  public boolean isCriteria3Active(PowerManagerState powerManagerState) {
    return record(3, canApply(powerManagerState, mPowerManagerGlobalStates.isCriteria3Enabled())
        && powerManagerState.getWifiHotspotState()
            == PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_ENABLED);
  }

  private static boolean canApply(PowerManagerState powerManagerState, boolean criteriaEnabled) {
    return criteriaEnabled
        && !powerManagerState.getIs5GForcedEnabled()
        && powerManagerState.getListenOnlyReason()
            == PowerManagerState.ListenOnlyReason.DECISION_MODE
        && powerManagerState.getDataRateState()
            == PowerManagerState.DataRateState.DATA_RATE_STATE_LOW;
  }

  private boolean record(int criteria, boolean active) {
    if (active) {
      mPowerManagerDecision.addCriteriaToDisablementList(criteria);
    }
    return active;
  }
}
