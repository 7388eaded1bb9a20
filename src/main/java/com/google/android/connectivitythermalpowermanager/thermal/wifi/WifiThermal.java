/*
 * Turns thermal and brownout notifications into a Wi-Fi mitigation action from 0 to 5 and sends it
 * to gRIL through WifiThermalMitigationGril. Each call to wifiThermalStatusUpdate first records or
 * restores the thermal state, then lets checkThermalStatusForChangeOfAction pick the next action
 * and say whether it must be sent. A send is retried up to the configured attempt count; its
 * outcome sets the applied flag and is reported to WifiThermalMetrics. The applied flag is what
 * makes an undelivered action count as a change on the next update.
 */
package com.google.android.connectivitythermalpowermanager.thermal.wifi;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Temperature;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;
import com.google.android.gril.WifiThermalMitigationConfig;

/**
 * Class to handle Wifi specific thermal actions
 *
 * <p>Handles the decision making and gRIL communication for Wifi
 */
public class WifiThermal {

  private static final boolean DEBUG = false;

  private final String TAG = getClass().getSimpleName();
  private WifiThermalMetrics mWifiThermalMetrics;
  private WifiThermalConstants mWifiThermalConstants;
  private WifiThermalMitigationGril mWifiThermalMitigationGril;

  /**
   * Set by an emergency BCL_VOLTAGE update and cleared by any other BCL_VOLTAGE update; while set,
   * every update forces action 5 whatever thermal status arrives.
   */
  private boolean mIsBrownoutForceMaxStateActive;
  /**
   * Captured only on non-brownout updates, so brownout sends reuse the last value, or 0 if none
   * has arrived yet.
   */
  private int mCurrentWifiCompletionWindowS;
  private float mCurrentTemperatureMilliC;
  private long mCurrentTimeMilliS;
  /**
   * Chosen action, written before delivery; it may not have reached gRIL.
   */
  private int mCurrentWifiThermalMitigationAction = 0;
  /** Whether gRIL accepted mCurrentWifiThermalMitigationAction; the starting action 0 needs none. */
  private boolean mIsCurrentWifiThermalMitigationActionApplied = true;
  /**
   * Last non-brownout thermal status; reused to restore the normal action when a brownout clears.
   */
  private int mCurrentWifiThermalStatus = 0;

  public WifiThermal(
      Context context,
      WifiThermalConstants wifiThermalConstants,
      WifiThermalMetrics wifiThermalMetrics) {
    mWifiThermalMetrics = wifiThermalMetrics;
    mWifiThermalConstants = wifiThermalConstants;
    mWifiThermalMitigationGril =
        new WifiThermalMitigationGril(context, mWifiThermalConstants);
  }

  /**
   * Takes the gRIL sender directly instead of building one from the context.
   */
  @VisibleForTesting
  public WifiThermal(
      Context context,
      WifiThermalConstants wifiThermalConstants,
      WifiThermalMetrics wifiThermalMetrics,
      WifiThermalMitigationGril wifiThermalMitigationGril) {
    mWifiThermalMetrics = wifiThermalMetrics;
    mWifiThermalConstants = wifiThermalConstants;
    mWifiThermalMitigationGril = wifiThermalMitigationGril;
  }

  public int getCurrentWifiThermalStatus() {
    return mCurrentWifiThermalStatus;
  }

  /**
   * Returns the current action whether or not a send happened or succeeded; the status,
   * temperature and time parameters are ignored for BCL_VOLTAGE updates.
   */
  public int wifiThermalStatusUpdate(
      int thermalCoolingType,
      int thermalStatus,
      float temperatureMilliC,
      long timeMilliS,
      boolean shouldTriggerGrilWifiThermalMitigationRequest) {
    int retries = 0;

    // Cooling type 6 is the brownout notification
    if (thermalCoolingType == Temperature.TYPE_BCL_VOLTAGE
        && thermalStatus == PowerManager.THERMAL_STATUS_EMERGENCY) {
      mIsBrownoutForceMaxStateActive = true;
    } else if (thermalCoolingType == Temperature.TYPE_BCL_VOLTAGE) {

      // Ending a brownout recomputes the action from the pre-brownout status and forces a send,
      // even if that action equals the current one.
      thermalStatus = mCurrentWifiThermalStatus;
      // Uses the current elapsed realtime, not the caller's timestamp.
      mCurrentTimeMilliS = SystemClock.elapsedRealtime();
      mIsBrownoutForceMaxStateActive = false;
      shouldTriggerGrilWifiThermalMitigationRequest = true;
    } else {
      mCurrentWifiThermalStatus = thermalStatus;
      mCurrentWifiCompletionWindowS =
          mWifiThermalConstants.getWifiThermalCompletionWindowS();
      mCurrentTemperatureMilliC = temperatureMilliC;
      mCurrentTimeMilliS = timeMilliS;
    }

    // The check runs first and always, so the action is updated even when the caller forces a
    // send.
    if (checkThermalStatusForChangeOfAction(thermalStatus, mIsBrownoutForceMaxStateActive)
        || shouldTriggerGrilWifiThermalMitigationRequest) {

      // Built after the check so it carries the newly chosen action.
      WifiThermalMitigationConfig config =
          new WifiThermalMitigationConfig(
              mCurrentWifiThermalMitigationAction, mCurrentWifiCompletionWindowS);

      Log.d(
          TAG,
          "Wifi mitigation change action sent to Wifi due to thermal status change : "
              + thermalStatus
              + " completionTime (s): "
              + mCurrentWifiCompletionWindowS
              + " : action set to: "
              + mCurrentWifiThermalMitigationAction);

      boolean result = false;

      try {
        // retries counts the failed attempts before a success. With 3 attempts and success
        // on the second, it reports 1. If every attempt fails, it equals the attempt limit.
        for (retries = 0;
            retries < mWifiThermalConstants.WIFI_THERMAL_GRIL_RETRY_ATTEMPTS;
            retries++) {
          result = mWifiThermalMitigationGril.gRilWifiThermalMitigationRequest(config);
          if (result == true) {
            Log.d(TAG, "Mitigation Action Applied:\n Wifi status: " + config.getStatus());
            break;
          }
        }

        if (!result) {
          Log.w(
              TAG,
              "GRIL SERVICE COULD NOT BE CONNECTED FOR ACTION: "
                  + mCurrentWifiThermalMitigationAction);
        }
      } catch (Exception e) {
        // On an exception result stays false, so the action is treated as undelivered and retries
        // holds the attempts counted so far.
        e.printStackTrace();
      }
      mIsCurrentWifiThermalMitigationActionApplied = result;

      // Reported after every send attempt, successful or not.
      mWifiThermalMetrics.reportWifiThermalActionMetric(
          mCurrentWifiThermalMitigationAction, config.getStatus(), retries);
    }

    // The action was recorded before delivery. After a failed send, the same status counts as a
    // change again, so the next update retries it.
    return mCurrentWifiThermalMitigationAction;
  }

  /**
   * Chooses the next action and returns whether gRIL must be told; only the brownout path and a
   * valid, differing or unapplied mapping return true.
   */
  private boolean checkThermalStatusForChangeOfAction(int thermalStatus, boolean isBrownout) {
    boolean actionHasChanged = true;

    // Always send the max operation mode when on extreme brownout scenario
    // else send the operation mode corresponding to the thermal status
    if (isBrownout == true) {
      // Brownout always forces action 5, the top of the accepted 0–5 range. It counts as a change
      // unless 5 was already current and applied.
      actionHasChanged = !(mCurrentWifiThermalMitigationAction == 5
          && mIsCurrentWifiThermalMitigationActionApplied);
      mCurrentWifiThermalMitigationAction = 5;
    } else if (thermalStatus >= PowerManager.THERMAL_STATUS_NONE &&
            thermalStatus <= PowerManager.THERMAL_STATUS_SHUTDOWN) {

      // A status with no mapped action leaves the current action untouched and sends nothing.
      if (!mWifiThermalConstants.WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST
          .containsKey(thermalStatus)) {
        Log.w(
            TAG,
            "No wifi thermal mitigation action specified for thermalstatus : " + thermalStatus);
        actionHasChanged = false;
      } else if ((mWifiThermalConstants.WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST.get(
                      thermalStatus).intValue() >= 0)
              && (mWifiThermalConstants.WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST.get(
                      thermalStatus).intValue() <= 5)) {

        // For example, if status 3 maps to 2 and action 2 is current and applied, nothing is sent;
        // had its last send failed, it is sent again.
        int nextAction =
            mWifiThermalConstants.WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST.get(thermalStatus);

        if (nextAction == mCurrentWifiThermalMitigationAction
            && mIsCurrentWifiThermalMitigationActionApplied) {
          actionHasChanged = false;
          Log.d(TAG, "Action is the same as current action. No GRil communication needed");
        } else {
          mCurrentWifiThermalMitigationAction = nextAction;
        }
      } else {
        // Mapped values outside 0–5 are logged and ignored, keeping the current action.
        actionHasChanged = false;
        Log.w(
            TAG,
            "Wifi thermal mitigation action: "
                + mWifiThermalConstants.WIFI_THERMAL_THERMAL_STATUS_ACTION_LIST
                    .get(thermalStatus)
                + " for thermal status: "
                + thermalStatus);
      }
    } else {
      // Status outside THERMAL_STATUS_NONE to THERMAL_STATUS_SHUTDOWN is logged and causes no
      // send.
      actionHasChanged = false;
      Log.w(TAG, "Thermal status value is invalid: " + thermalStatus);
    }

    return actionHasChanged;
  }

  /**
   * Disconnects from the GRIL service
   *
   * <p>Call this upon destruction
   */
  public void onDestroy() {

    // The testing constructor accepts any sender, so null is checked before disconnecting.
    if (mWifiThermalMitigationGril != null) {
      mWifiThermalMitigationGril.onDestroy();
    }
  }
}
