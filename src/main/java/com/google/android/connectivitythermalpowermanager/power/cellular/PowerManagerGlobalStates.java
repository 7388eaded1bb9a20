/*
 * Process-wide holder of the 5G power manager's tunable settings: criteria switches, carrier id
 * lists, EN-DC and duty-cycle timings, and data-rate polling values. Fields start at their
 * defaults and change only when updateFromDeviceConfigFlags reads them again from DeviceConfig.
 * That update also parses the two comma-separated carrier lists into sets for lookup. Other parts
 * get the single instance through getInstance and read values through plain getters. Two static
 * helpers derive the allowed network types with and without 5G from TelephonyManager.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular;

import android.provider.DeviceConfig;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the 5G power manager's settings, shared by all of its parts.
 *
 * <p>This class is updated from {@link DeviceConfig} property values in the namespace
 * "connectivity_thermal_power_manager".
 */
public final class PowerManagerGlobalStates {
  private static final String TAG = PowerManagerGlobalStates.class.getSimpleName();
  /**
   * Every DeviceConfig read below uses this namespace, so a flag set under another namespace is
   * not seen.
   */
  private static final String NAMESPACE = "connectivity_thermal_power_manager";

  /**
   * Created lazily by getInstance and never replaced, so all callers share the same settings
   * object.
   */
  private static PowerManagerGlobalStates sPowerManagerGlobalStates;

  // DeviceConfig keys.
  private static final String KEY_ENABLE_VERBOSE_LOGGING = "power_manager_enable_verbose_logging";
  private static final String KEY_ENABLE_CRITERIA_1 = "power_manager_enable_criteria_1";
  private static final String KEY_ENABLE_CRITERIA_2 = "power_manager_enable_criteria_2";
  private static final String KEY_ENABLE_CRITERIA_3 = "power_manager_enable_criteria_3";
  private static final String KEY_APPROVED_ROAMING_CARRIER_IDS =
      "power_manager_approved_roaming_carrier_ids";
  private static final String KEY_EXCLUDED_CARRIER_IDS = "power_manager_excluded_carrier_ids";
  private static final String KEY_ENDC_ENABLEMENT_TIME_MILLI_S =
      "power_manager_endc_enablement_time_millis";
  private static final String KEY_ENDC_DISABLEMENT_TIME_MILLI_S =
      "power_manager_endc_disablement_time_millis";
  private static final String KEY_5G_CONTINUOUS_DISABLED_TIME_MILLI_S =
      "power_manager_5g_continuous_disabled_time_millis";
  private static final String KEY_5G_FORCED_ENABLED_TIME_MILLI_S =
      "power_manager_5g_forced_enabled_time_millis";
  private static final String KEY_DATA_RATE_POLLING_INTERVAL_MILLI_S =
      "power_manager_data_rate_polling_interval_millis";
  private static final String KEY_DATA_RATE_THRESHOLD_KBPS =
      "power_manager_data_rate_threshold_kbps";

  // Default values. Carrier id lists are comma-separated.
  private static final boolean DEFAULT_ENABLE_VERBOSE_LOGGING = false;
  /**
   * All three criteria are on by default, so each applies unless its flag turns it off.
   */
  private static final boolean DEFAULT_ENABLE_CRITERIA_1 = true;
  private static final boolean DEFAULT_ENABLE_CRITERIA_2 = true;
  private static final boolean DEFAULT_ENABLE_CRITERIA_3 = true;
  /**
   * An empty default list parses to an empty set, so no carrier is approved for roaming or
   * excluded until a flag lists one.
   */
  private static final String DEFAULT_APPROVED_ROAMING_CARRIER_IDS = "";
  private static final String DEFAULT_EXCLUDED_CARRIER_IDS = "";
  private static final long DEFAULT_ENDC_ENABLEMENT_TIME_MILLI_S = 5000;
  private static final long DEFAULT_ENDC_DISABLEMENT_TIME_MILLI_S = 30000;
  /**
   * 1800000 ms is 30 minutes of continuous disablement. The 60000 ms forced-on default below is
   * one minute.
   */
  private static final long DEFAULT_5G_CONTINUOUS_DISABLED_TIME_MILLI_S = 1800000;
  private static final long DEFAULT_5G_FORCED_ENABLED_TIME_MILLI_S = 60000;
  private static final long DEFAULT_DATA_RATE_POLLING_INTERVAL_MILLI_S = 1000;
  /**
   * 5000 kbps is 5 Mbps of received and sent traffic combined.
   */
  private static final long DEFAULT_DATA_RATE_THRESHOLD_KBPS = 5000;

  /**
   * Each field is volatile on its own, so readers on any thread see the latest write. During an
   * update, however, some fields can already hold new values while others still hold old ones.
   */
  private volatile boolean mEnableVerboseLogging = DEFAULT_ENABLE_VERBOSE_LOGGING;
  private volatile boolean mCriteria1Enabled = DEFAULT_ENABLE_CRITERIA_1;
  private volatile boolean mCriteria2Enabled = DEFAULT_ENABLE_CRITERIA_2;
  private volatile boolean mCriteria3Enabled = DEFAULT_ENABLE_CRITERIA_3;
  private volatile String mApprovedRoamingCarrierIds = DEFAULT_APPROVED_ROAMING_CARRIER_IDS;
  private volatile String mExcludedCarrierIds = DEFAULT_EXCLUDED_CARRIER_IDS;
  /** The two carrier id lists, parsed once when the flags are read. */
  private volatile Set<Integer> mApprovedRoamingCarrierIdSet = Set.of();
  private volatile Set<Integer> mExcludedCarrierIdSet = Set.of();
  private volatile long mEndcEnablementTimeMilliS = DEFAULT_ENDC_ENABLEMENT_TIME_MILLI_S;
  private volatile long mEndcDisablementTimeMilliS = DEFAULT_ENDC_DISABLEMENT_TIME_MILLI_S;
  private volatile long m5gContinuousDisabledTimeMilliS =
      DEFAULT_5G_CONTINUOUS_DISABLED_TIME_MILLI_S;
  private volatile long m5gForcedEnabledTimeMilliS = DEFAULT_5G_FORCED_ENABLED_TIME_MILLI_S;
  private volatile long mDataRatePollingIntervalMilliS = DEFAULT_DATA_RATE_POLLING_INTERVAL_MILLI_S;
  private volatile long mDataRateThresholdKbps = DEFAULT_DATA_RATE_THRESHOLD_KBPS;
  private volatile boolean mTestMode = false;
  /** The current NetworkState number, as PowerManagerListener reports it. */
  private volatile int mNetworkStateConfiguration = 0;

  private PowerManagerGlobalStates() {}

  /** Returns the one instance, created on the first call. */
  public static synchronized PowerManagerGlobalStates getInstance() {
    // The synchronized check-and-create makes concurrent first calls share one instance. The new
    // object holds only defaults until updateFromDeviceConfigFlags runs.
    if (sPowerManagerGlobalStates == null) {
      sPowerManagerGlobalStates = new PowerManagerGlobalStates();
    }
    return sPowerManagerGlobalStates;
  }

  /** Reads every setting again; an unset or unparsable flag takes its default. */
  public void updateFromDeviceConfigFlags() {
    // Each value is read synchronously from DeviceConfig and written straight to its field.
    // Nothing here listens for later flag changes, so a caller must run this again to pick them
    // up.
    mEnableVerboseLogging =
        DeviceConfig.getBoolean(NAMESPACE, KEY_ENABLE_VERBOSE_LOGGING,
            DEFAULT_ENABLE_VERBOSE_LOGGING);
    mCriteria1Enabled =
        DeviceConfig.getBoolean(NAMESPACE, KEY_ENABLE_CRITERIA_1, DEFAULT_ENABLE_CRITERIA_1);
    mCriteria2Enabled =
        DeviceConfig.getBoolean(NAMESPACE, KEY_ENABLE_CRITERIA_2, DEFAULT_ENABLE_CRITERIA_2);
    mCriteria3Enabled =
        DeviceConfig.getBoolean(NAMESPACE, KEY_ENABLE_CRITERIA_3, DEFAULT_ENABLE_CRITERIA_3);
    mApprovedRoamingCarrierIds =
        DeviceConfig.getString(NAMESPACE, KEY_APPROVED_ROAMING_CARRIER_IDS,
            DEFAULT_APPROVED_ROAMING_CARRIER_IDS);
    mExcludedCarrierIds =
        DeviceConfig.getString(NAMESPACE, KEY_EXCLUDED_CARRIER_IDS, DEFAULT_EXCLUDED_CARRIER_IDS);
    // The sets are rebuilt from the strings just read, so the string getters and the id lookups
    // describe the same list. A lookup then costs one hash check instead of a parse.
    mApprovedRoamingCarrierIdSet = toCarrierIds(mApprovedRoamingCarrierIds);
    mExcludedCarrierIdSet = toCarrierIds(mExcludedCarrierIds);
    // Timing and threshold values are stored as given, with no range check.
    mEndcEnablementTimeMilliS =
        DeviceConfig.getLong(NAMESPACE, KEY_ENDC_ENABLEMENT_TIME_MILLI_S,
            DEFAULT_ENDC_ENABLEMENT_TIME_MILLI_S);
    mEndcDisablementTimeMilliS =
        DeviceConfig.getLong(NAMESPACE, KEY_ENDC_DISABLEMENT_TIME_MILLI_S,
            DEFAULT_ENDC_DISABLEMENT_TIME_MILLI_S);
    m5gContinuousDisabledTimeMilliS =
        DeviceConfig.getLong(NAMESPACE, KEY_5G_CONTINUOUS_DISABLED_TIME_MILLI_S,
            DEFAULT_5G_CONTINUOUS_DISABLED_TIME_MILLI_S);
    m5gForcedEnabledTimeMilliS =
        DeviceConfig.getLong(NAMESPACE, KEY_5G_FORCED_ENABLED_TIME_MILLI_S,
            DEFAULT_5G_FORCED_ENABLED_TIME_MILLI_S);
    mDataRatePollingIntervalMilliS =
        DeviceConfig.getLong(NAMESPACE, KEY_DATA_RATE_POLLING_INTERVAL_MILLI_S,
            DEFAULT_DATA_RATE_POLLING_INTERVAL_MILLI_S);
    mDataRateThresholdKbps =
        DeviceConfig.getLong(NAMESPACE, KEY_DATA_RATE_THRESHOLD_KBPS,
            DEFAULT_DATA_RATE_THRESHOLD_KBPS);
    Log.d(TAG, "Power manager settings updated");
  }

  public void setTestMode(boolean testMode) {
    mTestMode = testMode;
  }

  public boolean isEnableVerboseLogging() {
    return mEnableVerboseLogging;
  }

  public void setNetworkStateConfiguration(int networkStateConfiguration) {
    mNetworkStateConfiguration = networkStateConfiguration;
  }

  public boolean isCriteria1Enabled() {
    return mCriteria1Enabled;
  }

  public boolean isCriteria2Enabled() {
    return mCriteria2Enabled;
  }

  public boolean isCriteria3Enabled() {
    return mCriteria3Enabled;
  }

  public boolean isApprovedRoamingCarrierId(int carrierId) {
    // The int is boxed for the lookup. Before the first update the set is empty, so every id
    // returns false.
    return mApprovedRoamingCarrierIdSet.contains(carrierId);
  }

  public boolean isExcludedCarrierId(int carrierId) {
    return mExcludedCarrierIdSet.contains(carrierId);
  }

  /** The carrier ids in which roaming keeps the power manager working, as the flag lists them. */
  public String getStringListOfApprovedRoamingCarrierIds() {
    // Returns the raw flag text, including any entries that parsing skipped, so it can differ from
    // what isApprovedRoamingCarrierId accepts.
    return mApprovedRoamingCarrierIds;
  }

  public String getStringListOfExcludeCarrierIds() {
    return mExcludedCarrierIds;
  }

  public long getEndcEnablementTimeMilliS() {
    return mEndcEnablementTimeMilliS;
  }

  public long getEndcDisablementTimeMilliS() {
    return mEndcDisablementTimeMilliS;
  }

  /** How long EN-DC may stay disabled before the duty cycle forces 5G on. */
  public long get5gContinuousDisabledTimeMilliS() {
    return m5gContinuousDisabledTimeMilliS;
  }

  /** How long the duty cycle keeps 5G forced on. */
  public long get5gForcedEnabledTimeMilliS() {
    return m5gForcedEnabledTimeMilliS;
  }

  public long getDataRatePollingIntervalMilliS() {
    return mDataRatePollingIntervalMilliS;
  }

  /** Mobile traffic, received and sent together, above which the data rate counts as high. */
  public long getDataRateThresholdKbps() {
    return mDataRateThresholdKbps;
  }

  /** Every network type, 5G included. */
  public static long getNetworkTypeBitmask5gEnabled() {
    return TelephonyManager.getAllNetworkTypesBitmask();
  }

  /** Every network type but 5G. */
  public static long getNetworkTypeBitmask5gDisabled() {
    // ANDing with the complement of the NR bit clears only that bit. For example, with an
    // all-types mask of 0b1111 and NR as 0b1000, the result is 0b0111, so every other type stays
    // allowed.
    return TelephonyManager.getAllNetworkTypesBitmask() & ~TelephonyManager.NETWORK_TYPE_BITMASK_NR;
  }

  /**
   * Parses a comma-separated carrier id list; entries that are not numbers, or are past the int
   * range, are skipped.
   */
  private static Set<Integer> toCarrierIds(String carrierIds) {
    // A fresh set is built on each call, so an update replaces the field's set rather than
    // changing one a reader already holds.
    Set<Integer> ids = new HashSet<>();
    // For example, "310, 1 ,abc," splits into "310", " 1 " and "abc", because split drops the
    // trailing empty entry. Trimming gives 310 and 1, while "abc" throws and is skipped, so the
    // set is {310, 1}.
    for (String id : carrierIds.split(",")) {
      try {
        // Integer.valueOf accepts a leading sign, so negative ids are kept, and duplicates
        // collapse in the set.
        ids.add(Integer.valueOf(id.trim()));
      } catch (NumberFormatException e) {
        // Not a number (an empty list too), or past the int range: skipped.
      }
    }
    return ids;
  }
}
