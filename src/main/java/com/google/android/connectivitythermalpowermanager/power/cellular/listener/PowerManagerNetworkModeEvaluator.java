/*
 * Reduces a list of physical channel configurations to one NetworkState by classifying the primary
 * and the secondary serving carriers separately and combining the two results. Each classification
 * ORs in one bit per radio technology found among the matching configurations, then collapses the
 * bits by priority into a single code.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular.listener;

import android.telephony.PhysicalChannelConfig;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.annotation.IntDef;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Power manager network mode evaluator class to determine current network mode by using physical
 * channel configuration.
 */
public class PowerManagerNetworkModeEvaluator {
  // Network type RAT
  @IntDef({
    NETWORK_TYPE_FR1,
    NETWORK_TYPE_LTE,
    NETWORK_TYPE_FR2,
    NETWORK_TYPE_FR1_FR2,
    NETWORK_TYPE_OTHER
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface NetworkTypeRat {}

  /**
   * Each constant is a distinct bit, so the helper can OR several technologies together; FR1_FR2
   * is never ORed in and appears only as a result, when both the FR1 and FR2 bits are set.
   */
  public static final int NETWORK_TYPE_OTHER = 1; // 0000 0001
  public static final int NETWORK_TYPE_LTE = 2; // 0000 0010
  public static final int NETWORK_TYPE_FR1 = 4; // 0000 0100
  public static final int NETWORK_TYPE_FR2 = 8; // 0000 1000
  public static final int NETWORK_TYPE_FR1_FR2 = 16; // 0001 0000


  /**
   * Translate physical channel configuration to network mode.
   *
   * @param physicalChannelConfigs List of current physical channel configurations.
   * @return {@code PowerManagerState.NetworkState} Network mode based on physical channel
   *     configuration.
   */
  public static PowerManagerState.NetworkState translatePhysicalChannelConfigurationToNetworkMode(
      List<PhysicalChannelConfig> physicalChannelConfigs) {
    // Get primary component carrier network rat type.
    @NetworkTypeRat
    int primaryRat = getNetworkRatTypeForConnectionStatus(physicalChannelConfigs,
        PhysicalChannelConfig.CONNECTION_PRIMARY_SERVING);
    // Get secondary component carrier network rat type.
    @NetworkTypeRat
    int secondaryRat = getNetworkRatTypeForConnectionStatus(physicalChannelConfigs,
        PhysicalChannelConfig.CONNECTION_SECONDARY_SERVING);

    // The LTE and FR1 branches handle every code the helper can return, so the final OTHER is
    // reached only for an OTHER primary, which includes a list with no primary serving config.
    if (primaryRat == NETWORK_TYPE_LTE) {
      if (secondaryRat == NETWORK_TYPE_OTHER || secondaryRat == NETWORK_TYPE_LTE) {
        return PowerManagerState.NetworkState.NETWORK_STATE_LTE;
      } else if (secondaryRat == NETWORK_TYPE_FR1) {
        return PowerManagerState.NetworkState.NETWORK_STATE_LTE_FR1;
      } else if (secondaryRat == NETWORK_TYPE_FR2) {
          return PowerManagerState.NetworkState.NETWORK_STATE_LTE_FR2;
      } else if (secondaryRat == NETWORK_TYPE_FR1_FR2) {
        return PowerManagerState.NetworkState.NETWORK_STATE_LTE_FR1_FR2;
      }
    } else if (primaryRat == NETWORK_TYPE_FR1) {
      if (secondaryRat == NETWORK_TYPE_OTHER || secondaryRat == NETWORK_TYPE_LTE) {
        return PowerManagerState.NetworkState.NETWORK_STATE_FR1;
      } else if (secondaryRat == NETWORK_TYPE_FR1) {
          return PowerManagerState.NetworkState.NETWORK_STATE_FR1_FR1;
      } else if (secondaryRat == NETWORK_TYPE_FR2 || secondaryRat == NETWORK_TYPE_FR1_FR2) {
        return PowerManagerState.NetworkState.NETWORK_STATE_FR1_FR2;
      }
    } else {
      // An FR2 or FR1_FR2 primary yields NETWORK_STATE_FR2 whatever the secondary carriers are.
      if (primaryRat == NETWORK_TYPE_FR2 || primaryRat == NETWORK_TYPE_FR1_FR2) {
        return PowerManagerState.NetworkState.NETWORK_STATE_FR2;
      }
    }
    return PowerManagerState.NetworkState.NETWORK_STATE_OTHER;
  }

  /**
   * Return network RAT type for provided connection status.
   *
   * @param physicalChannelConfigs List of current physical channel configurations.
   * @param connectionStatus Connection status
   * @return {@code NetworkTypeRat} RAT type for provided connection status.
   */
  private static @NetworkTypeRat int getNetworkRatTypeForConnectionStatus(
      List<PhysicalChannelConfig> physicalChannelConfigs, int connectionStatus) {
    // Stays 0 when no config has the requested status, including for an empty list, and 0 falls
    // through to OTHER below; the list itself must not be null.
    int networkTypeBits = 0;
    for (PhysicalChannelConfig config : physicalChannelConfigs) {
      if (config.getConnectionStatus() == connectionStatus) {
        switch (config.getNetworkType()) {
          case TelephonyManager.NETWORK_TYPE_LTE: // fall through
          // LTE carrier aggregation counts the same as plain LTE.
          case TelephonyManager.NETWORK_TYPE_LTE_CA:
            networkTypeBits |= NETWORK_TYPE_LTE;
            break;
          case TelephonyManager.NETWORK_TYPE_NR:
            // NR is split by frequency range: mmWave sets the FR2 bit, and any other range sets
            // FR1.
            if (config.getFrequencyRange()
                == ServiceState.FREQUENCY_RANGE_MMWAVE) {
              networkTypeBits |= NETWORK_TYPE_FR2;
            } else {
              networkTypeBits |= NETWORK_TYPE_FR1;
            }
            break;
          default:
            networkTypeBits |= NETWORK_TYPE_OTHER;
        }
      }
    }

    // The highest technology wins. For example, secondary configs of NR sub-6 and NR mmWave give
    // bits 4|8 = 12 and return FR1_FR2, while LTE plus an unrecognized type gives 2|1 = 3 and
    // returns LTE.
    if ((networkTypeBits & NETWORK_TYPE_FR1) == NETWORK_TYPE_FR1
            && (networkTypeBits & NETWORK_TYPE_FR2) == NETWORK_TYPE_FR2) {
      return NETWORK_TYPE_FR1_FR2;
    } else if ((networkTypeBits & NETWORK_TYPE_FR2) == NETWORK_TYPE_FR2) {
      return NETWORK_TYPE_FR2;
    } else if ((networkTypeBits & NETWORK_TYPE_FR1) == NETWORK_TYPE_FR1) {
      return NETWORK_TYPE_FR1;
    } else if ((networkTypeBits & NETWORK_TYPE_LTE) == NETWORK_TYPE_LTE) {
      return NETWORK_TYPE_LTE;
    }
    return NETWORK_TYPE_OTHER;
  }
}
