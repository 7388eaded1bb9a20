package com.google.android.connectivitythermalpowermanager.thermal.cellular;

import android.provider.DeviceConfig;
import android.util.Log;

import java.util.Arrays;

/**
 * Class holding constants for cellular thermal mitigation: the actions, completion windows and
 * metrics action of each cellular thermal throttling level (0 to 7), and the test mode values.
 *
 * <p>Per-level values are comma-separated lists indexed by the level. A mitigation action or data
 * throttling action of -1 means no action, and so does a level past the end of a list.
 *
 * <p>This class is updated from {@link DeviceConfig} property values.
 */
public final class CellularThermalConstants {
    private final String TAG = CellularThermalConstants.class.getSimpleName();

    /*
     * Constants for elements to be set from {@link DeviceConfig}.
     */
    // ThermalMitigationRequest action per level: 0 data throttling, 1 voice only, 2 radio off
    private static final String KEY_THERMAL_MITIGATION_ACTIONS =
            "cellular_thermal_mitigation_actions";
    private static final String DEFAULT_THERMAL_MITIGATION_ACTIONS = "0,0,0,0,1,1,2,2";

    // Same, when adaptive actions apply: each step is reached a level earlier
    private static final String KEY_ADAPTIVE_THERMAL_MITIGATION_ACTIONS =
            "cellular_thermal_adaptive_mitigation_actions";
    private static final String DEFAULT_ADAPTIVE_THERMAL_MITIGATION_ACTIONS = "0,0,0,1,1,2,2,2";

    // DataThrottlingRequest action per level: 0 none, 1 secondary carrier (5G), 2 primary
    // carrier (4G), 3 hold
    private static final String KEY_DATA_THROTTLING_ACTIONS =
            "cellular_thermal_data_throttling_actions";
    private static final String DEFAULT_DATA_THROTTLING_ACTIONS = "0,0,1,2,-1,-1,-1,-1";

    private static final String KEY_ADAPTIVE_DATA_THROTTLING_ACTIONS =
            "cellular_thermal_adaptive_data_throttling_actions";
    private static final String DEFAULT_ADAPTIVE_DATA_THROTTLING_ACTIONS = "0,1,2,-1,-1,-1,-1,-1";

    // Metrics action per level: 0 no data throttling, 1 5G throttling, 2 4G throttling, 3 hold,
    // 4 voice only, 5 limited service
    private static final String KEY_CELLULAR_THERMAL_ACTIONS = "cellular_thermal_actions";
    private static final String DEFAULT_CELLULAR_THERMAL_ACTIONS = "0,0,1,2,4,4,5,5";

    // Completion window per level; pre-shutdown and shutdown act at once
    private static final String KEY_COMPLETION_WINDOWS_MILLI_S =
            "cellular_thermal_completion_windows_millis";
    private static final String DEFAULT_COMPLETION_WINDOWS_MILLI_S =
            "0,5000,10000,15000,20000,25000,0,0";

    private static final String KEY_MINIMUM_COMPLETION_WINDOW_MILLI_S =
            "cellular_thermal_minimum_completion_window_millis";
    private static final int DEFAULT_MINIMUM_COMPLETION_WINDOW_MILLI_S = 0;
    public int MINIMUM_COMPLETION_WINDOW_MILLI_S = DEFAULT_MINIMUM_COMPLETION_WINDOW_MILLI_S;

    private static final String KEY_MAXIMUM_COMPLETION_WINDOW_MILLI_S =
            "cellular_thermal_maximum_completion_window_millis";
    private static final int DEFAULT_MAXIMUM_COMPLETION_WINDOW_MILLI_S = 60000;
    public int MAXIMUM_COMPLETION_WINDOW_MILLI_S = DEFAULT_MAXIMUM_COMPLETION_WINDOW_MILLI_S;

    // Test mode: the level whose actions are sent, and the window and direction sent with them
    private static final String KEY_TEST_MODE_CELLULAR_THERMAL_THROTTLING_LEVEL =
            "cellular_thermal_test_mode_throttling_level";
    private static final int DEFAULT_TEST_MODE_CELLULAR_THERMAL_THROTTLING_LEVEL = 2;

    private static final String KEY_TEST_MODE_COMPLETION_WINDOW_MILLI_S =
            "cellular_thermal_test_mode_completion_window_millis";
    private static final int DEFAULT_TEST_MODE_COMPLETION_WINDOW_MILLI_S = 0;

    private static final String KEY_TEST_MODE_DIRECTION = "cellular_thermal_test_mode_direction";
    private static final int DEFAULT_TEST_MODE_DIRECTION = 1;

    private int[] mThermalMitigationActions = toLevels(DEFAULT_THERMAL_MITIGATION_ACTIONS);
    private int[] mAdaptiveThermalMitigationActions =
            toLevels(DEFAULT_ADAPTIVE_THERMAL_MITIGATION_ACTIONS);
    private int[] mDataThrottlingActions = toLevels(DEFAULT_DATA_THROTTLING_ACTIONS);
    private int[] mAdaptiveDataThrottlingActions =
            toLevels(DEFAULT_ADAPTIVE_DATA_THROTTLING_ACTIONS);
    private int[] mCellularThermalActions = toLevels(DEFAULT_CELLULAR_THERMAL_ACTIONS);
    private int[] mCompletionWindowsMilliS = toLevels(DEFAULT_COMPLETION_WINDOWS_MILLI_S);
    private int mTestModeCellularThermalThrottlingLevel =
            DEFAULT_TEST_MODE_CELLULAR_THERMAL_THROTTLING_LEVEL;
    private int mTestModeCompletionWindowMilliS = DEFAULT_TEST_MODE_COMPLETION_WINDOW_MILLI_S;
    private int mTestModeDirection = DEFAULT_TEST_MODE_DIRECTION;

    public int getThermalMitigationAction(int level, boolean useAdaptiveActions) {
        return levelValue(useAdaptiveActions
                ? mAdaptiveThermalMitigationActions : mThermalMitigationActions, level);
    }

    public int getDataThrottlingAction(int level, boolean useAdaptiveActions) {
        return levelValue(useAdaptiveActions
                ? mAdaptiveDataThrottlingActions : mDataThrottlingActions, level);
    }

    public int getCellularThermalAction(int level) {
        return levelValue(mCellularThermalActions, level);
    }

    public int getCompletionWindowMilliSForThrottlingLevel(int level) {
        return levelValue(mCompletionWindowsMilliS, level);
    }

    public int getTestModeCellularThermalThrottlingLevel() {
        return mTestModeCellularThermalThrottlingLevel;
    }

    public int getTestModeCompletionWindowMilliS() {
        return mTestModeCompletionWindowMilliS;
    }

    public int getTestModeDirection() {
        return mTestModeDirection;
    }

    /**
     * Updates constants from {@link DeviceConfig} properties in the namespace
     * "connectivity_thermal_power_manager"
     */
    public void updateFromDeviceConfigFlags() {
        mThermalMitigationActions = getLevels(
                KEY_THERMAL_MITIGATION_ACTIONS, DEFAULT_THERMAL_MITIGATION_ACTIONS);
        mAdaptiveThermalMitigationActions = getLevels(
                KEY_ADAPTIVE_THERMAL_MITIGATION_ACTIONS,
                DEFAULT_ADAPTIVE_THERMAL_MITIGATION_ACTIONS);
        mDataThrottlingActions = getLevels(
                KEY_DATA_THROTTLING_ACTIONS, DEFAULT_DATA_THROTTLING_ACTIONS);
        mAdaptiveDataThrottlingActions = getLevels(
                KEY_ADAPTIVE_DATA_THROTTLING_ACTIONS, DEFAULT_ADAPTIVE_DATA_THROTTLING_ACTIONS);
        mCellularThermalActions = getLevels(
                KEY_CELLULAR_THERMAL_ACTIONS, DEFAULT_CELLULAR_THERMAL_ACTIONS);
        mCompletionWindowsMilliS = getLevels(
                KEY_COMPLETION_WINDOWS_MILLI_S, DEFAULT_COMPLETION_WINDOWS_MILLI_S);

        MINIMUM_COMPLETION_WINDOW_MILLI_S =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_MINIMUM_COMPLETION_WINDOW_MILLI_S,
                        DEFAULT_MINIMUM_COMPLETION_WINDOW_MILLI_S);
        MAXIMUM_COMPLETION_WINDOW_MILLI_S =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_MAXIMUM_COMPLETION_WINDOW_MILLI_S,
                        DEFAULT_MAXIMUM_COMPLETION_WINDOW_MILLI_S);
        mTestModeCellularThermalThrottlingLevel =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_TEST_MODE_CELLULAR_THERMAL_THROTTLING_LEVEL,
                        DEFAULT_TEST_MODE_CELLULAR_THERMAL_THROTTLING_LEVEL);
        mTestModeCompletionWindowMilliS =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_TEST_MODE_COMPLETION_WINDOW_MILLI_S,
                        DEFAULT_TEST_MODE_COMPLETION_WINDOW_MILLI_S);
        mTestModeDirection =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_TEST_MODE_DIRECTION,
                        DEFAULT_TEST_MODE_DIRECTION);
        Log.d(TAG, "Cellular thermal constants updated");
    }

    /** Reads a per-level list flag; an unset or unparsable list takes the default. */
    private static int[] getLevels(String key, String defaultValue) {
        int[] levels = toLevels(
                DeviceConfig.getString("connectivity_thermal_power_manager", key, defaultValue));
        return levels != null ? levels : toLevels(defaultValue);
    }

    /** Parses a comma-separated list of numbers, or returns null if an entry is not a number. */
    private static int[] toLevels(String levels) {
        try {
            return Arrays.stream(levels.split(","))
                    .map(String::trim)
                    .mapToInt(Integer::parseInt)
                    .toArray();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int levelValue(int[] levels, int level) {
        return level >= 0 && level < levels.length ? levels[level] : -1;
    }
}
