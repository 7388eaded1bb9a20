/*
 * Turns each device state into two settings, whether the power reason allows NR in the allowed
 * network types and whether NR dual connectivity is on, and applies them through TelephonyManager.
 * reportDeviceStateToDecisionModule asks PowerManagerCriteriaChecker which criteria hold and
 * queues changes on one worker thread; ENDC changes from criteria 2 and 3 wait on a hysteresis
 * timer on the main looper. Worker tasks reread telephony under telephonyLock, skip the write when
 * it already matches, and otherwise write and report to the listener and metrics. The disablement
 * criteria set is changed only inside worker tasks, so submission order decides what each report
 * contains.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular.decision;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.ArraySet;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.AllowedNetworkTypeState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.NrDualConnectivityState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerGlobalStates;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerMetrics;
import com.google.android.connectivitythermalpowermanager.power.cellular.listener.PowerManagerListener;
import com.google.android.powermanagernrdualconnectivityinterface.PowerManagerNrDualConnectivityInterface;
import com.google.android.powermanagernrdualconnectivityqcril.PowerManagerNrDualConnectivityQcrilInterfaceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** This class holds the logic that determines the 5G RAT for this device. */
public class PowerManagerDecision {

  /**
   * Uses the runtime class, so a subclass logs under its own simple name.
   */
  private final String TAG = this.getClass().getSimpleName();
  private final Context mContext;
  private final PowerManagerGlobalStates mPowerManagerGlobalStates;
  private final PowerManagerListener mPowerManagerListener;
  private final PowerManagerMetrics mPowerManagerMetrics;
  private final PowerManagerCriteriaChecker mPowerManagerCriteriaChecker;
  private final PowerManager5GDutyCycle mPowerManager5GDutyCycle;
  /**
   * Not final: filled in by getPowerManagerNrDualConnectivityInterface(Context) from the
   * constructors and returned unchanged by the no-argument getter.
   */
  private PowerManagerNrDualConnectivityInterface mPowerManagerNrDualConnectivityInterface;
  private final ArraySet<Integer> mCurrentDisablementCriteriaList;
  /**
   * Bound to the main looper, so hysteresis runnables run on the main thread, not on the worker.
   */
  private final Handler mHandler;
  /**
   * Re-fetched from the context when found null, and rebound to a subscription by
   * updateTelephonyManager.
   */
  private TelephonyManager mTelephonyManager;
  /**
   * The hysteresis runnable last posted to mHandler, kept so stopHysteresisTimer can remove it
   * before it fires.
   */
  private Runnable mCurrentRunnable;
  /**
   * Held around every use or replacement of mTelephonyManager outside the second constructor.
   */
  private Object telephonyLock = new Object();
  /**
   * One worker thread, so network-type and ENDC requests, and the changes to the criteria list, run
   * one at a time, in the order they were submitted.
   */
  private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

  /**
   * Builds its own duty cycle and criteria checker around this object and fetches TelephonyManager
   * from the context.
   */
  public PowerManagerDecision(
      Context context,
      PowerManagerMetrics powerManagerMetrics,
      PowerManagerListener powerManagerListener) {
    mContext = context;
    mPowerManagerListener = powerManagerListener;
    mPowerManagerMetrics = powerManagerMetrics;
    mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
    mPowerManager5GDutyCycle =
        new PowerManager5GDutyCycle(context, this, mPowerManagerListener);
    mPowerManagerCriteriaChecker = new PowerManagerCriteriaChecker(this);
    mCurrentDisablementCriteriaList = new ArraySet<>();
    synchronized (telephonyLock) {
      getPowerManagerNrDualConnectivityInterface(context);
      mTelephonyManager = context.getSystemService(TelephonyManager.class);
    }
    mHandler = new Handler(context.getMainLooper());
  }

  /**
   * Takes the TelephonyManager and duty cycle from the caller instead of creating them; the
   * criteria checker is still built here.
   */
  public PowerManagerDecision(
      Context context,
      PowerManagerMetrics powerManagerMetrics,
      PowerManagerListener powerManagerListener,
      TelephonyManager telephonyManager,
      PowerManager5GDutyCycle powerManager5GDutyCycle) {
    mContext = context;
    mPowerManagerListener = powerManagerListener;
    mPowerManagerMetrics = powerManagerMetrics;
    mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
    mPowerManager5GDutyCycle = powerManager5GDutyCycle;
    mPowerManagerCriteriaChecker = new PowerManagerCriteriaChecker(this);
    mCurrentDisablementCriteriaList = new ArraySet<>();
    synchronized (telephonyLock) {
      getPowerManagerNrDualConnectivityInterface(context);
    }
    mTelephonyManager = telephonyManager;
    mHandler = new Handler(context.getMainLooper());
  }

  /**
   * Queries the Qcril factory for the PowerManagerNrDualConnectivityInterface instance. Callers
   * hold telephonyLock while doing so.
   */
  protected PowerManagerNrDualConnectivityInterface
      getPowerManagerNrDualConnectivityInterface(Context context) {
    // Overwrites the cached field on each call, so the no-argument getter returns whatever the
    // latest query produced.
    mPowerManagerNrDualConnectivityInterface = PowerManagerNrDualConnectivityQcrilInterfaceFactory
        .getPowerManagerNrDualConnectivityInterface(context);
    return mPowerManagerNrDualConnectivityInterface;
  }

  /**
   * Main function called when the device state change. This function checks which criteria are met
   * and decides if nr dual connectivity or allowed network types should be updated.
   *
   * @param powerManagerState the {@link PowerManagerState} object that contains information
   *     relevant to the logic.
   */
  public void reportDeviceStateToDecisionModule(PowerManagerState powerManagerState) {

    // With the radio off no setting is changed: only the 5G continuous-disabled timer and any
    // pending hysteresis timer are cancelled, so neither fires later.
    if (powerManagerState.getRadioPowerState()
        == PowerManagerState.RadioPowerState.RADIO_POWER_OFF) {
      // Update dispositions so nothing is pending.
      mPowerManager5GDutyCycle.stop5gContinuousDisabledTimer();
      stopHysteresisTimer(powerManagerState);
      return;
    }

    // Initialize both 5g on and 5g ui on when state is UNKNOWN.
    if (powerManagerState.getAllowedNetworkTypeState()
        == PowerManagerState.AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_UNKNOWN) {
      applyCriteriaAllowedNetworkTypes(
          powerManagerState,
          PowerManagerState.AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED);
    }
    if (powerManagerState.getNrDualConnectivityState()
        == PowerManagerState.NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_UNKNOWN) {
      changeNrDualConnectivityConfiguration(
          powerManagerState,
          PowerManagerState.NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE);
    }

    // Criteria 1 disables 5G through the allowed network types, while ENDC is set to enabled at
    // once, without hysteresis.
    if (mPowerManagerCriteriaChecker.isCriteria1Active(powerManagerState)) {
      // Criteria 1 meets disable 5g conditions
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "criteria 1 active");
      }
      mExecutorService.execute(() -> mCurrentDisablementCriteriaList.clear());
      changeNrDualConnectivityConfiguration(
          powerManagerState,
          PowerManagerState.NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE);
      // Queued after the ENDC enable task above, whose clear of the set would otherwise remove it;
      // the NOT_ALLOWED task that follows then reports criteria [1] to metrics.
      addCriteriaToDisablementList(/* criteria= */ 1);
      applyCriteriaAllowedNetworkTypes(
          powerManagerState,
          PowerManagerState.AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_NOT_ALLOWED);
    } else {
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "criteria 1 not active");
      }
      mExecutorService.execute(() -> mCurrentDisablementCriteriaList.clear());
      // Outside criteria 1, 5G is always allowed in the network types; only ENDC is decided below.
      applyCriteriaAllowedNetworkTypes(
          powerManagerState,
          PowerManagerState.AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED);

      // In legacy mode, we just changed the allowed network types per the decision module.
      // We will need to update ENDC here unless we are in DECISION mode, which is handled below.
      if (powerManagerState.getListenOnlyReason()
          != PowerManagerState.ListenOnlyReason.DECISION_MODE) {
        if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
          Log.v(TAG, "ENDC in listen only, Update ENDC");
        }
        changeNrDualConnectivityConfiguration(
            powerManagerState,
            PowerManagerState.NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE);
        // Returning here skips the hysteresis path, so in any mode other than DECISION_MODE ENDC
        // goes to enabled without delay.
        return;
      }

      // In DECISION_MODE, ENDC changes go through applyCriteriaNrDualConnectivityConfiguration,
      // which delays them by the hysteresis timer instead of queueing them at once.
      if (mPowerManagerCriteriaChecker.isCriteria2Active(powerManagerState)
          || mPowerManagerCriteriaChecker.isCriteria3Active(powerManagerState)) {
        // Criteria 2|3 meets disable ENDC conditions.
        if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
          Log.v(TAG, "Criteria 2|3 active");
        }
        applyCriteriaNrDualConnectivityConfiguration(
            powerManagerState,
            PowerManagerState.NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_DISABLE);
      } else {
        if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
          Log.v(TAG, "Criteria 2|3 not active");
        }
        mExecutorService.execute(() -> mCurrentDisablementCriteriaList.clear());
        applyCriteriaNrDualConnectivityConfiguration(
            powerManagerState,
            PowerManagerState.NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE);
      }
    }
  }

  /**
   * Acts only when the state says a timer is active: removes the pending runnable from the
   * main-thread queue and tells the listener the timer is inactive. A runnable already running is
   * not affected.
   */
  private void stopHysteresisTimer(PowerManagerState powerManagerState) {
    if (powerManagerState.getHysteresisTimerActive()) {
      Log.d(TAG, "Stop hysteresis timer for nr dual connectivity configuration change.");
      mHandler.removeCallbacks(mCurrentRunnable);
      mPowerManagerListener.reportHysteresisTimerActiveStateChanged(false);
    }
  }

  /**
   * Delays an ENDC change by a hysteresis timer. If the state already matches the target, any
   * pending timer is cancelled, so a condition that flips back within the window never reaches
   * telephony. While a timer is pending, later calls whose target differs from the state neither
   * restart nor replace it. When it fires on the main thread, the runnable marks the timer
   * inactive and queues the change with the listener's current state, not the state seen here.
   * Example: target DISABLE waits getEndcDisablementTimeMilliS, target ENABLE waits
   * getEndcEnablementTimeMilliS.
   */
  protected void applyCriteriaNrDualConnectivityConfiguration(
      PowerManagerState powerManagerState, NrDualConnectivityState targetType) {
    if (powerManagerState.getNrDualConnectivityState() == targetType) {
      stopHysteresisTimer(powerManagerState);
      return;
    }
    if (!powerManagerState.getHysteresisTimerActive()) {
      Log.d(TAG, "Start hysteresis timer for nr dual connectivity configuration change: "
          + targetType.toString());
      mPowerManagerListener.reportHysteresisTimerActiveStateChanged(true);
      mCurrentRunnable =
          () -> {
            mPowerManagerListener.reportHysteresisTimerActiveStateChanged(false);
            changeNrDualConnectivityConfiguration(mPowerManagerListener.getPowerManagerState(),
                targetType);
          };
      mHandler.postDelayed(
          mCurrentRunnable,
          (targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE)
              ? mPowerManagerGlobalStates.getEndcEnablementTimeMilliS()
              : mPowerManagerGlobalStates.getEndcDisablementTimeMilliS());
    }
  }

  /**
   * Entry for ENDC changes without hysteresis: queues the work on the worker and returns at once,
   * so the outcome shows only through the listener. The state object is read when the task runs.
   */
  public void changeNrDualConnectivityConfiguration(
      PowerManagerState powerManagerState, NrDualConnectivityState targetType) {
    mExecutorService.execute(() -> internalChangeNrDualConnectivityConfiguration(
      powerManagerState, targetType));
  }

  private void internalChangeNrDualConnectivityConfiguration(
      PowerManagerState powerManagerState, NrDualConnectivityState targetType) {
    // If Nr Dual Connectivity Configuration state is already the same as the target type,
    // return.
    synchronized (telephonyLock) {
      // Nothing is written when the target equals the recorded state, is UNKNOWN, or no manager is
      // available; each case cancels the 5G continuous-disabled timer and any hysteresis timer. A
      // null manager is fetched again, but this request is not retried; a later call uses the new
      // manager.
      if (targetType == powerManagerState.getNrDualConnectivityState()
        || targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_UNKNOWN
          || mTelephonyManager == null) {
        if (mTelephonyManager == null) {
          mTelephonyManager = mContext.getSystemService(TelephonyManager.class);
          Log.w(TAG, "Reinitializing Telephony Manager as it was previously null");
        }
        // Update dispositions so nothing is pending.
        mPowerManager5GDutyCycle.stop5gContinuousDisabledTimer();
        if (powerManagerState.getHysteresisTimerActive()) {
          stopHysteresisTimer(powerManagerState);
        }
        return;
      }

      boolean result = false;
      // Enabling drops recorded criteria; only a DISABLE reports the set, and it then holds
      // criteria added after this point.
      if (targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE) {
        mCurrentDisablementCriteriaList.clear();
      }
      TelephonyManager telephonyManager = mTelephonyManager;
      boolean isNrDualConnectivityEnabled;
      // If telephony cannot answer, the request is dropped without touching timers, the listener
      // or metrics.
      try {
        isNrDualConnectivityEnabled = telephonyManager.isNrDualConnectivityEnabled();
      } catch (IllegalStateException e) {
        Log.w(TAG, "Unable to call isNrDualConnectivityEnabled(), " + e.toString());
        Log.w(TAG, "Unable to apply: " + targetType);
        return;
      }
      // Telephony already matches (enabled with target ENABLE, or disabled with target DISABLE):
      // only the listener's local state is updated; metrics and duty-cycle timers are left as they
      // are.
      if ((isNrDualConnectivityEnabled && targetType ==
          NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE)
          || (!isNrDualConnectivityEnabled && targetType ==
          NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_DISABLE)) {
        Log.d(TAG, "NR Dual Connectivity is already in correct state. Updating local state");
        mPowerManagerListener.reportNrDualConnectivityState(targetType);
        return;
      }
      try {
        // Only ENABLE_NR_DUAL_CONNECTIVITY_SUCCESS counts as applied; any other returned code or
        // any exception leaves result false, and the method returns before reporting.
        int nrDualConnectivityReportedState = telephonyManager.setNrDualConnectivityState(
          (targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE)
              ? TelephonyManager.NR_DUAL_CONNECTIVITY_ENABLE
              : TelephonyManager.NR_DUAL_CONNECTIVITY_DISABLE);
        if (nrDualConnectivityReportedState
            == TelephonyManager.ENABLE_NR_DUAL_CONNECTIVITY_SUCCESS) {
          result = true;
        }
      } catch (Exception e) {
        Log.w(TAG, "Unable to call setNrDualConnectivityState(), " + e.toString());
        result = false;
      }

      if (!result) {
        Log.w(TAG, "Unable to apply: " + targetType);
        return;
      }
    }
    // Reached only after a successful write; the reports below run outside telephonyLock, still on
    // the worker thread.
    mPowerManagerListener.reportNrDualConnectivityState(targetType);
    Log.d(TAG, "5G power manager decision: Nr Dual Connectivity configuration updated to: "
      + targetType.toString()
      + ((targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE)
      ? ""
      : " | Criteria " + mCurrentDisablementCriteriaList.toString() + " applied"));

    // Report changes to metrics
    mPowerManagerMetrics.reportEnableDisableTransition();
    if (targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_DISABLE) {
      mPowerManagerMetrics.reportCriteriaUsed(mCurrentDisablementCriteriaList);
    }
    // Gets false for DISABLE and true for any other target that reaches this point.
    mPowerManagerMetrics.update5GState(
      (targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_DISABLE) ? false : true);

    // Update dispositions
    if (targetType == NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_DISABLE) {
      // A disable starts the duty cycle's continuous-disabled timer; an enable stops it.
      mPowerManager5GDutyCycle.start5gContinuousDisabledTimer();
    } else {
      mPowerManager5GDutyCycle.stop5gContinuousDisabledTimer();
    }
  }

  /**
   * Queues an allowed-network-type change on the worker; this setting has no hysteresis, and the
   * state object is read when the task runs.
   */
  protected void applyCriteriaAllowedNetworkTypes(
    PowerManagerState powerManagerState, AllowedNetworkTypeState targetType) {
    mExecutorService.execute(() -> internalApplyCriteriaAllowedNetworkTypes(powerManagerState,
      targetType));
  }

  private void internalApplyCriteriaAllowedNetworkTypes(
          PowerManagerState powerManagerState, AllowedNetworkTypeState targetType) {
    synchronized (telephonyLock) {
      // Skipped when the target equals the recorded state, is UNKNOWN, or no manager is available;
      // unlike the ENDC path, no timers are cancelled. A null manager is fetched again, but this
      // request is not retried.
      if (targetType == powerManagerState.getAllowedNetworkTypeState()
          || targetType == AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_UNKNOWN
          || mTelephonyManager == null) {
        if (mTelephonyManager == null) {
          mTelephonyManager = mContext.getSystemService(TelephonyManager.class);
          Log.w(TAG, "Reinitializing Telephony Manager as it was previously null");
        }
        return;
      }

      // Stays UNKNOWN if telephony cannot be queried; since UNKNOWN targets already returned, the
      // comparison below then fails and the write is still attempted.
      AllowedNetworkTypeState telephonyReportedAllowedNetworkTypesState =
          AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_UNKNOWN;

      TelephonyManager telephonyManager = mTelephonyManager;
      long allowedNetworkTypes;
      try {
        allowedNetworkTypes = telephonyManager.getAllowedNetworkTypesForReason(
            TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_POWER);

        // Only the NR bit decides: a mask with NR set among other bits reads as 5G_ALLOWED, and
        // any mask with NR cleared reads as 5G_NOT_ALLOWED, whatever the other bits are.
        if ((allowedNetworkTypes & TelephonyManager.NETWORK_TYPE_BITMASK_NR)
        == TelephonyManager.NETWORK_TYPE_BITMASK_NR) {
          telephonyReportedAllowedNetworkTypesState =
          AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED;
        } else {
          telephonyReportedAllowedNetworkTypesState =
          AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_NOT_ALLOWED;
        }
      } catch (IllegalStateException e) {
        Log.w(TAG, "Unable to call getAllowedNetworkTypesForReason(), " + e.toString());
      }

      // Telephony already holds the target, so nothing is written or reported, and unlike the ENDC
      // path the listener's state is not updated.
      if (telephonyReportedAllowedNetworkTypesState == targetType) {
        if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
          Log.v(TAG, "Telephony reporting: " + telephonyReportedAllowedNetworkTypesState
              + ", No action needed");
        }
        return;
      }

      // Allowing 5G drops recorded criteria; a NOT_ALLOWED write keeps the set, so metrics below
      // get the criteria added before it, such as 1 from criteria 1.
      if (targetType == AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED) {
        mCurrentDisablementCriteriaList.clear();
      }

      try {
        // Writes one of two preset bitmasks under the power reason; on failure it returns before
        // the listener and metrics hear of a change.
        mTelephonyManager
        .setAllowedNetworkTypesForReason(TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_POWER,
        (targetType == AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED)
        ? PowerManagerGlobalStates.getNetworkTypeBitmask5gEnabled()
        : PowerManagerGlobalStates.getNetworkTypeBitmask5gDisabled());
      } catch (Exception e) {
        Log.e(TAG, "Unable to call setAllowedNetworkTypesForReason(), " + e.toString());
        return;
      }
    }

    // Reached only after a successful write; reported outside telephonyLock, still on the worker.
    mPowerManagerListener.reportAllowedNetworkTypeStateChanged(targetType);
    Log.d(TAG, "5G power manager decision: allowed network type state updated to: "
      + targetType.toString()
      + ((targetType == AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED)
      ? ""
      : " | Criteria 1 applied."));
    // Report changes to metrics
    mPowerManagerMetrics.reportEnableDisableTransition();
    if (targetType == AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_NOT_ALLOWED) {
      mPowerManagerMetrics.reportCriteriaUsed(mCurrentDisablementCriteriaList);
    }
    mPowerManagerMetrics.update5GState(
      (targetType == AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED) ? true : false);
  }

  /**
   * The list is a set, so adding the same criterion again has no effect. Like every change to the
   * list, it is made on the worker thread, in order with the requests queued before it.
   */
  public void addCriteriaToDisablementList(int criteria) {
    mExecutorService.execute(() -> mCurrentDisablementCriteriaList.add(criteria));
  }

  /**
   * This method is needed so PowerManagerDecision is able to provide updated TM to all monitors,
   * poller and criteria checker.
   */
  public void updateTelephonyManager(int subId) {
    // Before rebinding, cancels pending hysteresis and queues a reset to 5G allowed and ENDC
    // enabled; those tasks run on the old manager because the replacement is queued after them on
    // the same single worker.
    stopHysteresisTimer(mPowerManagerListener.getPowerManagerState());
    applyCriteriaAllowedNetworkTypes(mPowerManagerListener.getPowerManagerState(),
        AllowedNetworkTypeState.ALLOWED_NETWORK_TYPE_STATE_5G_ALLOWED);
    changeNrDualConnectivityConfiguration(mPowerManagerListener.getPowerManagerState(),
        NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE);
    mPowerManager5GDutyCycle.stop5gContinuousDisabledTimer();
    // Both duty-cycle timers are stopped here, not just the continuous-disabled one the ENDC path
    // handles.
    mPowerManager5GDutyCycle.stopForcedEnabledTimer();
    mExecutorService.execute(() -> {
      synchronized (telephonyLock) {
        // The new manager is derived from the current one, so mTelephonyManager must be non-null
        // when this task runs.
        mTelephonyManager = mTelephonyManager.createForSubscriptionId(subId);
        Log.d(TAG, "Telephony Manager has been updated for sub id: " + subId);
      }
    });
  }

  /**
   * Returns the cached interface without querying the factory again.
   */
  protected PowerManagerNrDualConnectivityInterface
      getPowerManagerNrDualConnectivityInterface() {
    return mPowerManagerNrDualConnectivityInterface;
  }
}
