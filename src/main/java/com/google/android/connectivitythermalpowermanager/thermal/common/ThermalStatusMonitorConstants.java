package com.google.android.connectivitythermalpowermanager.thermal.common;

import android.provider.DeviceConfig;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;

/**
 * Class holding constants for AdaptiveThermalMitigation Notification.
 *
 * <p>This class is updated from {@link DeviceConfig} property values.
 */
public final class ThermalStatusMonitorConstants {

  private final String TAG = ThermalStatusMonitorConstants.class.getSimpleName();

  // Enable to test change of action per thermal status
  private boolean mTestModeNotifyActionChange = false;

  /** Main mThermalStatusMonitor class for common callbacks and notifications */
  private ThermalStatusMonitor mThermalStatusMonitor;

  /*
   * Constants for elements to be set from {@link DeviceConfig}.
   */
  // DeviceConfig keys for Adaptive Actions
  private static final String KEY_THERMAL_STATUS_MONITOR_THREAD_POOL_SIZE =
      "thermal_status_monitor_thread_pool_size";

  private static final int DEFAULT_THERMAL_STATUS_MONITOR_THREAD_POOL_SIZE = 2;
  int THERMAL_STATUS_MONITOR_THREAD_POOL_SIZE = DEFAULT_THERMAL_STATUS_MONITOR_THREAD_POOL_SIZE;

  // Configure to decide applying adaptive thermal actions
  private static final String KEY_THERMAL_STATUS_MONITOR_ENABLE_ADAPTIVE_ACTIONS =
      "thermal_status_monitor_enable_adaptive_actions";

  private static final boolean DEFAULT_ENABLE_ADAPTIVE_ACTIONS = true;
  private boolean mAdaptiveThermalMitigationEnabled = DEFAULT_ENABLE_ADAPTIVE_ACTIONS;

  // Configure to decide whether the shared device state should be used.
  private static final String KEY_THERMAL_STATUS_MONITOR_USE_SHARED_DEVICE_STATE =
      "thermal_status_monitor_use_shared_device_state";

  private static final boolean DEFAULT_USE_SHARED_DEVICE_STATE = false;
  private boolean mUseSharedDeviceState = DEFAULT_USE_SHARED_DEVICE_STATE;

  // Enable to test change of action per thermal status
  private static final String KEY_TEST_MODE_NOTIFY_ACTION_CHANGE =
      "test_mode_notify_action_change";

  private static final boolean DEFAULT_TEST_MODE_NOTIFY_ACTION_CHANGE = false;

  // Enable test mode
  boolean mTestMode = false;

  public void setTestMode(boolean mode) {
    mTestMode = mode;
  }

  public boolean isAdaptiveThermalMitigationEnabled() {
    return mAdaptiveThermalMitigationEnabled;
  }

  public boolean shouldUseSharedDeviceState() {
    return mUseSharedDeviceState;
  }

  @VisibleForTesting
  public void setShouldUseSharedDeviceState(boolean useSharedDeviceState) {
    mUseSharedDeviceState = useSharedDeviceState;
  }

  public boolean isTestMode() {
    return mTestMode;
  }

  /**
   * Property updates reach the monitor only after this is set.
   */
  void setThermalStatusMonitor(ThermalStatusMonitor thermalStatusMonitor) {
    mThermalStatusMonitor = thermalStatusMonitor;
  }

  /**
   * Updates constants from {@link DeviceConfig} properties in the namespace
   * "connectivity_thermal_power_manager"
   */
  public void updateFromDeviceConfigFlags() {
    // Each DeviceConfig getter returns the default when the key is unset or unparsable. The pool
    // size is not range-checked here, so 0 or a negative value is stored as is.
    THERMAL_STATUS_MONITOR_THREAD_POOL_SIZE =
        DeviceConfig.getInt(
            "connectivity_thermal_power_manager",
            KEY_THERMAL_STATUS_MONITOR_THREAD_POOL_SIZE,
            DEFAULT_THERMAL_STATUS_MONITOR_THREAD_POOL_SIZE);

    mAdaptiveThermalMitigationEnabled =
        DeviceConfig.getBoolean(
            "connectivity_thermal_power_manager",
            KEY_THERMAL_STATUS_MONITOR_ENABLE_ADAPTIVE_ACTIONS,
            DEFAULT_ENABLE_ADAPTIVE_ACTIONS);

    mUseSharedDeviceState =
        DeviceConfig.getBoolean(
            "connectivity_thermal_power_manager",
            KEY_THERMAL_STATUS_MONITOR_USE_SHARED_DEVICE_STATE,
            DEFAULT_USE_SHARED_DEVICE_STATE);

    mTestModeNotifyActionChange =
        DeviceConfig.getBoolean(
            "connectivity_thermal_power_manager",
            KEY_TEST_MODE_NOTIFY_ACTION_CHANGE,
            DEFAULT_TEST_MODE_NOTIFY_ACTION_CHANGE);
    // Notify only after every field is written, so monitor callbacks read the new values.
    notifyPropertyUpdates();
  }

  /**
   * If no monitor has been set, the new values are stored but nothing is notified.
   */
  private void notifyPropertyUpdates() {
    Log.d(TAG, "Notify Property Updates");
    // update thermal status change and after that change the action
    if (mThermalStatusMonitor != null) {
      // 1. testModeNotifyActionChange
      if (mTestModeNotifyActionChange) {
        // The flag is cleared before the call, so the test status change runs at most once per
        // update. The next updateFromDeviceConfigFlags reads it from DeviceConfig again and can
        // set it again.
        mTestModeNotifyActionChange = false;
        mThermalStatusMonitor.testModeThermalStatusChange();
      }
      // 2. Update adaptive actions
      mThermalStatusMonitor.updateAdaptiveThermalActions();
    }
  }
}
