package com.google.android.connectivitythermalpowermanager.common.poller;

import android.annotation.IntDef;
import android.os.Handler;
import android.os.Looper;
import android.provider.DeviceConfig;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CellularDataPollerConstants is used to pull Device Config values for poller behavior to use when
 * constants change. To add a constant to use in the poller:
 *     1. Add a Device Config flag with a sensible initial value.
 *     2. Add a default value for the constant.
 *     3. Add a method for the new constant which can be accessed via CellularDataPollerConstants.
 *     4. Add a listener in the corresponding method to get the new value.
 */
public class CellularDataPollerConstants {
    private static final String TAG = CellularDataPollerConstants.class.getSimpleName();

    // Default values of the Device Config flags.
    private static final int DEFAULT_ATM_POWER_ODPM_POWER_LEVEL_CHANGE_COOLDOWN_MILLIS = 30000;
    private static final int DEFAULT_ATM_POWER_SAMPLE_WINDOW = 5;
    private static final int DEFAULT_ATM_POWER_THRESHOLD_MW = 800;
    private static final int DEFAULT_ATM_POWER_TRIGGER_SAMPLES = 30;
    private static final int DEFAULT_ATM_THROUGHPUT_DATA_RATE_CHANGE_COOLDOWN_MILLIS = 30000;
    private static final int DEFAULT_ATM_THROUGHPUT_POLLING_INTERVAL_MILLI_S = 1000;
    private static final int DEFAULT_ATM_THROUGHPUT_SAMPLE_WINDOW = 10;
    private static final int DEFAULT_ATM_THROUGHPUT_THRESHOLD_KBPS = 10000;
    private static final int DEFAULT_ATM_THROUGHPUT_TRIGGER_SAMPLES = 30;
    /**
     * Window, offset and trigger values are sample counts, not milliseconds. At this 1000 ms
     * interval, the default trailing window of 10 covers 10 seconds and the offset of 30 covers 30
     * seconds.
     */
    private static final int DEFAULT_CELLULAR_DATA_RATE_POLLING_INTERVAL_MILLIS = 1000;
    private static final int DEFAULT_CELLULAR_DATA_RATE_SAMPLE_OFFSET = 30;
    private static final boolean DEFAULT_ENABLE_VERBOSE_LOGGING = false;
    private static final int DEFAULT_ODPM_POWER_POLLING_INTERVAL_MILLIS = 1000;
    private static final int DEFAULT_POWER_SAMPLE_OFFSET = 30;
    private static final int DEFAULT_TRAILING_CELLULAR_DATA_RATE_SAMPLE_WINDOW = 10;
    private static final int DEFAULT_TRAILING_POWER_SAMPLE_WINDOW = 10;

    // Device Config flag keys.
    private static final String KEY_ATM_POWER_ODPM_POWER_LEVEL_CHANGE_COOLDOWN_MILLI_S =
            "atm_power_cooldown_millis";
    private static final String KEY_ATM_POWER_SAMPLE_WINDOW = "atm_power_sample_window";
    private static final String KEY_ATM_POWER_THRESHOLD_MW = "atm_power_threshold_mw";
    private static final String KEY_ATM_POWER_TRIGGER_SAMPLES = "atm_power_trigger_samples";
    private static final String KEY_ATM_THROUGHPUT_DATA_RATE_CHANGE_COOLDOWN_MILLI_S =
            "atm_tput_cooldown_millis";
    private static final String KEY_ATM_THROUGHPUT_SAMPLE_WINDOW = "atm_tput_sample_window";
    private static final String KEY_ATM_THROUGHPUT_THRESHOLD_KBPS = "atm_tput_threshold_kpbs";
    private static final String KEY_ATM_THROUGHPUT_TRIGGER_SAMPLES = "atm_tput_trigger_samples";
    private static final String KEY_CELLULAR_DATA_RATE_POLLING_INTERVAL =
            "cellular_data_rate_polling_interval_ms";
    private static final String KEY_CELLULAR_DATA_RATE_SAMPLE_OFFSET =
            "cellular_data_rate_sample_offset";
    private static final String KEY_ENABLE_VERBOSE_LOGGING = "enable_verbose_logging";
    private static final String KEY_ODPM_POWER_POLLING_INTERVAL = "odpm_power_polling_interval_ms";
    private static final String KEY_POWER_SAMPLE_OFFSET = "power_sample_offset";
    private static final String KEY_TRAILING_CELLULAR_DATA_RATE_SAMPLE_WINDOW =
            "trailing_cellular_data_rate_sample_window";
    private static final String KEY_TRAILING_POWER_SAMPLE_WINDOW = "trailing_power_sample_window";

    /**
     * A Device Config pulling class to be passed to the target poller class.
     */
    private static CellularDataPollerConstants sCellularDataPollerConstants;

    interface CellularDataPollerConstantsListener {
        /**
         * Called when the device config constants change.
         *
         * Devs can register for and receive callback onDeviceConfigUpdates for various parameters
         * using CellularDataPollerConstants.addListener(listener).
         */
        void onDeviceConfigUpdate();
    }

    // Initialize data arrays and objects.
    private final List<CellularDataPollerConstantsListener> mListeners =
            new ArrayList<CellularDataPollerConstantsListener>();
    /**
     * Kept so the same listener object can be passed to removeOnPropertiesChangedListener.
     */
    private DeviceConfig.OnPropertiesChangedListener mDeviceConfigChangedListener;
    /**
     * One worker thread, so listener callbacks never overlap each other.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // The constants are initialized to their defaults on creation.
    // The polling interval is static and integral, so it gets a default when created.
    // The trailing as well as other reactive sample values are initialized to match the Flags
    // default values.
    private int mODPMPowerPollingIntervalMs =
            DEFAULT_ODPM_POWER_POLLING_INTERVAL_MILLIS;
    private int mCellularDataRatePollingIntervalMs =
            DEFAULT_CELLULAR_DATA_RATE_POLLING_INTERVAL_MILLIS;

    // ODPM parameters.
    private int mTrailingPowerSampleWindow =
            DEFAULT_TRAILING_POWER_SAMPLE_WINDOW;
    private int mPowerSampleOffset =
            DEFAULT_POWER_SAMPLE_OFFSET;

    // ATM parameters.
    // ATM throughput thresholding parameters.
    private int mAtmThroughputThresholdKbps =
            DEFAULT_ATM_THROUGHPUT_THRESHOLD_KBPS;
    private int mAtmThroughputSampleWindow =
            DEFAULT_ATM_THROUGHPUT_SAMPLE_WINDOW;
    private int mAtmThroughputTriggerSamples =
            DEFAULT_ATM_THROUGHPUT_TRIGGER_SAMPLES;
    private int mAtmThroughputDataRateChangeCooldownMillis =
            DEFAULT_ATM_THROUGHPUT_DATA_RATE_CHANGE_COOLDOWN_MILLIS;

    // ATM power thresholding parameters.
    private int mAtmPowerThresholdMW =
            DEFAULT_ATM_POWER_THRESHOLD_MW;
    private int mAtmPowerSampleWindowSize =
            DEFAULT_ATM_POWER_SAMPLE_WINDOW;
    private int mAtmPowerLevelChangeCooldownMillis =
            DEFAULT_ATM_POWER_ODPM_POWER_LEVEL_CHANGE_COOLDOWN_MILLIS;
    private int mAtmPowerTriggerSamples =
            DEFAULT_ATM_POWER_TRIGGER_SAMPLES;

    // Relating to Modem ODPM channel state.
    public static final int MODEM_ODPM_STATE_UNKNOWN = 0;
    public static final int MODEM_ODPM_STATE_LOW = 1;
    public static final int MODEM_ODPM_STATE_HIGH = 2;
    /**
     * With source retention, the annotation only drives compile-time checks. At runtime the level
     * is a plain int from 0 to 2.
     */
    @IntDef(
            prefix = {"MODEM_ODPM_STATE_"},
            value = {
                MODEM_ODPM_STATE_UNKNOWN,
                MODEM_ODPM_STATE_LOW,
                MODEM_ODPM_STATE_HIGH
            })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CellularDataModemOdpmLevel {}

    // Miscellaneous parameters.
    // Verbose logging flag, and the default value.
    private boolean mEnableVerboseLogging = DEFAULT_ENABLE_VERBOSE_LOGGING;
    /**
     * Bound to the main looper; DeviceConfig callbacks are posted here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * This field and the next are static, unlike the other constants, so they outlive teardown().
     * A new instance from getInstance() starts the other values at their defaults but keeps the
     * last data rate offset and window.
     */
    private static int mCellularDataRateSampleOffset =
            DEFAULT_CELLULAR_DATA_RATE_SAMPLE_OFFSET;
    private static int mTrailingCellularDataRateSampleWindow =
            DEFAULT_TRAILING_CELLULAR_DATA_RATE_SAMPLE_WINDOW;

    /**
     * This only registers; no flags are read here. Every value stays at its default until a
     * DeviceConfig change arrives or updateFromDeviceConfigFlags() is called.
     */
    private CellularDataPollerConstants() {
        registerDeviceConfigUpdates();
    }

    /**
     * The constructor registers with DeviceConfig, so the first call here is what starts listening
     * for pushes.
     */
    public static CellularDataPollerConstants getInstance() {
        if (sCellularDataPollerConstants == null) {
            sCellularDataPollerConstants = new CellularDataPollerConstants();
        }
        return sCellularDataPollerConstants;
    }

    /**
     * Unregisters before dropping the singleton so the old instance stops receiving DeviceConfig
     * callbacks. Its listeners are dropped and its worker thread ends once the callbacks already
     * queued have run. The next getInstance() builds a new instance that registers again and
     * starts with no listeners.
     */
    public void teardown() {
        unregisterDeviceConfigUpdates();
        mListeners.clear();
        mExecutor.shutdown();
        sCellularDataPollerConstants = null;
    }

    /** Returns verbose logging flag. */
    public boolean verboseLoggingEnabled() {
        return mEnableVerboseLogging;
    }

    /**
     * Sets the ATM throughput threshold in kbps for ATM activation.
     */
    @VisibleForTesting
    void setAtmThroughputThresholdKbps(int thresholdkbps) {
        mAtmThroughputThresholdKbps = thresholdkbps;
    }

    /**
     * Gets the ATM throughput threshold in kbps for ATM activation.
     */
    public int getAtmThroughputThresholdKbps() {
        return mAtmThroughputThresholdKbps;
    }

    /**
     * Sets the window size for ATM throughput thresholding.
     */
    @VisibleForTesting
    void setAtmThroughputWindowSize(int windowSize) {
        mAtmThroughputSampleWindow = windowSize;
    }

    /**
     * Gets the window size for ATM throughput thresholding.
     */
    public int getAtmThroughputWindowSize() {
        return mAtmThroughputSampleWindow;
    }

    /**
     * Sets the trailing window sample count that the data rate level will be based on.
     */
    @VisibleForTesting
    public void setTrailingCellularDataRateSampleWindow(int windowSize) {
        // Writes the static field, so the value is shared by every instance and persists past
        // teardown().
        mTrailingCellularDataRateSampleWindow = windowSize;
    }

    /**
     * Sets the leading window sample offset of which the trailing window will be used.
     */
    @VisibleForTesting
    public void setCellularDataRateSampleOffset(int offset) {
        mCellularDataRateSampleOffset = offset;
    }

    /**
     * Get the trailing window sample count that the data rate level will be based on.
     */
    public int getTrailingCellularDataRateSampleWindow() {
        return mTrailingCellularDataRateSampleWindow;
    }

    /**
     * Get the leading window sample offset of which the trailing window will be used.
     */
    public int getCellularDataRateSampleOffset() {
        return mCellularDataRateSampleOffset;
    }

    /**
     * Sets the cellular data rate polling interval in milliseconds.
     */
    @VisibleForTesting
    void setDataRatePollingIntervalMs(int interval) {
        mCellularDataRatePollingIntervalMs = interval;
    }

    /**
     * Gets the cellular data rate polling interval in milliseconds.
     */
    public int getDataRatePollingIntervalMs() {
        return mCellularDataRatePollingIntervalMs;
    }

    /**
     * Sets the ATM throughtput trigger samples needed for rate change.
     */
    @VisibleForTesting
    void setAtmThroughputTriggerSamples(int triggerSamples) {
        mAtmThroughputTriggerSamples = triggerSamples;
    }

    /**
     * Gets the ATM throughtput trigger samples needed for rate change.
     */
    public int getAtmThroughputTriggerSamples() {
        return mAtmThroughputTriggerSamples;
    }

    /**
     * Sets the ATM throughput data rate change cooldown time in milliseconds.
     */
    @VisibleForTesting
    void setAtmThroughputDataRateChangeCooldownMillis(int cooldownMillis) {
        mAtmThroughputDataRateChangeCooldownMillis = cooldownMillis;
    }

    /**
     * Gets the ATM data rate change cooldown time in milliseconds.
     */
    public int getAtmDataRateChangeCooldownMilliS() {
        return mAtmThroughputDataRateChangeCooldownMillis;
    }

    /**
     *  Gets the ATM power threshold.
     */
    public int getAtmPowerThresholdMW() {
        return mAtmPowerThresholdMW;
    }

    /**
     * Sets the ATM power sample window size.
     */
    @VisibleForTesting
    void setAtmPowerSampleWindowSize(int windowSize) {
        mAtmPowerSampleWindowSize = windowSize;
    }

    /**
     * Sets the leading trailing power sample window size relative to the offset.
     */
    @VisibleForTesting
    void setTrailingPowerSampleWindow(int windowSize) {
        mTrailingPowerSampleWindow = windowSize;
    }

    /**
     * Sets the leading power sample offset.
     */
    @VisibleForTesting
    void setPowerSampleOffset(int offset) {
        mPowerSampleOffset = offset;
    }

    /**
     * Gets the ATM power sample window size.
     */
    public int getAtmPowerSampleWindowSize() {
        return mAtmPowerSampleWindowSize;
    }

    /**
     * Gets the ODPM power polling interval in milliseconds.
     */
    public int getODPMPowerPollingIntervalMs() {
        return mODPMPowerPollingIntervalMs;
    }

    /**
     * Gets the trailing power sample window size relative to the offset.
     */
    public int getTrailingPowerSampleWindow() {
        return mTrailingPowerSampleWindow;
    }

    /**
     * Gets the leading power sample offset.
     */
    public int getPowerSampleOffset() {
        return mPowerSampleOffset;
    }

    /**
     * Sets the ATM power min required change cooldown in milliseconds.
     */
    @VisibleForTesting
    void setAtmPowerLevelChangeCooldownMillis(int cooldownMillis) {
        mAtmPowerLevelChangeCooldownMillis = cooldownMillis;
    }

    /**
     * Gets the ATM power min required change cooldown in milliseconds.
     */
    public int getAtmPowerLevelChangeCooldownMillis() {
        return mAtmPowerLevelChangeCooldownMillis;
    }

    /**
     * Sets the ATM power trigger samples needed for state change.
     */
    @VisibleForTesting
    void setAtmPowerTriggerSamples(int atmPowerTriggerSamples) {
        mAtmPowerTriggerSamples = atmPowerTriggerSamples;
    }

    /**
     * Gets the ATM power trigger samples needed for state change.
     */
    public int getAtmPowerTriggerSamples() {
        return mAtmPowerTriggerSamples;
    }

    /**
     * Pull all device config ctw-cpm related flags. Called post device config push.
     *
     * This triggers a full refresh of all flags, not just the ones registered for changes.
     */
    public void updateFromDeviceConfigFlags() {
        // Get global ATM constants.
        mAtmThroughputThresholdKbps =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_THROUGHPUT_THRESHOLD_KBPS,
                        DEFAULT_ATM_THROUGHPUT_THRESHOLD_KBPS);
        // No range checks are made: a pushed zero or negative value is stored as is, and a flag
        // absent from the namespace yields the default passed beside it.
        mAtmThroughputSampleWindow =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_THROUGHPUT_SAMPLE_WINDOW,
                        DEFAULT_ATM_THROUGHPUT_SAMPLE_WINDOW);
        mAtmThroughputTriggerSamples =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_THROUGHPUT_TRIGGER_SAMPLES,
                        DEFAULT_ATM_THROUGHPUT_TRIGGER_SAMPLES);
        mAtmThroughputDataRateChangeCooldownMillis =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_THROUGHPUT_DATA_RATE_CHANGE_COOLDOWN_MILLI_S,
                        DEFAULT_ATM_THROUGHPUT_DATA_RATE_CHANGE_COOLDOWN_MILLIS);
        mTrailingCellularDataRateSampleWindow =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_TRAILING_CELLULAR_DATA_RATE_SAMPLE_WINDOW,
                        DEFAULT_TRAILING_CELLULAR_DATA_RATE_SAMPLE_WINDOW);
        mCellularDataRateSampleOffset =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_CELLULAR_DATA_RATE_SAMPLE_OFFSET,
                        DEFAULT_CELLULAR_DATA_RATE_SAMPLE_OFFSET);
        mCellularDataRatePollingIntervalMs =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_CELLULAR_DATA_RATE_POLLING_INTERVAL,
                        DEFAULT_CELLULAR_DATA_RATE_POLLING_INTERVAL_MILLIS);

        // Get ATM power constants.
        mAtmPowerThresholdMW =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_POWER_THRESHOLD_MW,
                        DEFAULT_ATM_POWER_THRESHOLD_MW);
        mAtmPowerLevelChangeCooldownMillis =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_POWER_ODPM_POWER_LEVEL_CHANGE_COOLDOWN_MILLI_S,
                        DEFAULT_ATM_POWER_ODPM_POWER_LEVEL_CHANGE_COOLDOWN_MILLIS);
        mAtmPowerTriggerSamples =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_POWER_TRIGGER_SAMPLES,
                        DEFAULT_ATM_POWER_TRIGGER_SAMPLES);
        mAtmPowerSampleWindowSize =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ATM_POWER_SAMPLE_WINDOW,
                        DEFAULT_ATM_POWER_SAMPLE_WINDOW);

        // Get the logging flag.
        mEnableVerboseLogging =
                DeviceConfig.getBoolean(
                        "connectivity_thermal_power_manager",
                        KEY_ENABLE_VERBOSE_LOGGING,
                        DEFAULT_ENABLE_VERBOSE_LOGGING);

        // Get the ODPM power constants.
        mTrailingPowerSampleWindow =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_TRAILING_POWER_SAMPLE_WINDOW,
                        DEFAULT_TRAILING_POWER_SAMPLE_WINDOW);
        mPowerSampleOffset =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_POWER_SAMPLE_OFFSET,
                        DEFAULT_POWER_SAMPLE_OFFSET);
        // This is the last read, so notifyListeners() queues callbacks only after every field has
        // been assigned. A direct call to this method also notifies listeners.
        mODPMPowerPollingIntervalMs =
                DeviceConfig.getInt(
                        "connectivity_thermal_power_manager",
                        KEY_ODPM_POWER_POLLING_INTERVAL,
                        DEFAULT_ODPM_POWER_POLLING_INTERVAL_MILLIS);
        // Send notifications to any listeners when the properties change.
        notifyListeners();
    }

    /**
     * Handles device config property update events.
     * @param namespace namespace of the changed properties
     */
    @VisibleForTesting
    private void onDeviceConfigPropertiesChanged(String namespace) {
        // Registration is already limited to this namespace; this guard logs and ignores anything
        // else without refreshing.
        if (!"connectivity_thermal_power_manager".equals(namespace)) {
            Log.w(TAG, "Received update from DeviceConfig for unrelated namespace: " + namespace);
            return;
        }
        // Any change in the namespace re-reads every flag, not only the ones named in the event.
        updateFromDeviceConfigFlags();
    }

    /**
     * Register for DeviceConfig updates.
     */
    private void registerDeviceConfigUpdates() {
        // Only the namespace of the event is used; the changed values themselves are read again
        // through getInt.
        mDeviceConfigChangedListener =
                properties -> onDeviceConfigPropertiesChanged(properties.getNamespace());
        // DeviceConfig delivers changes through mHandler::post, so onDeviceConfigPropertiesChanged
        // and the full refresh run on the main thread. Listener callbacks are later handed to
        // mExecutor.
        DeviceConfig.addOnPropertiesChangedListener(
                "connectivity_thermal_power_manager",
                mHandler::post,
                mDeviceConfigChangedListener);
    }

    /**
     * Unregisters for DeviceConfig callbacks.
     */
    private void unregisterDeviceConfigUpdates() {
        // The null check makes repeated teardown() calls harmless.
        if (mDeviceConfigChangedListener != null) {
            DeviceConfig.removeOnPropertiesChangedListener(mDeviceConfigChangedListener);
            mDeviceConfigChangedListener = null;
        }
    }

    /**
     * Add a new CTW-CPM constants listener for state updates.
     * @param listener constants listener
     */
    public void addListener(CellularDataPollerConstantsListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per update.
        mListeners.add(listener);
    }

    /**
     * Unregisters a {@link CellularDataPollerConstantsListener}.
     * @param listener constants listener
     */
    public void removeListener(CellularDataPollerConstantsListener listener) {
        // Drops only the first matching entry; removing an absent listener does nothing. Callbacks
        // already queued on mExecutor still run.
        mListeners.remove(listener);
    }

    /**
     * Notifies all listeners that device config properties have been updated.
     */
    public void notifyListeners() {
        // Each listener gets its own task on the single-thread executor, so callbacks run one at a
        // time in registration order and never on the thread that called this method. With no
        // listeners, nothing is queued.
        mListeners.forEach(
                listener ->
                    mExecutor.execute(() -> listener.onDeviceConfigUpdate()));
    }
}
