/*
 * Keeps one immutable PowerManagerState snapshot of device conditions (screen, battery, radio,
 * network, SIMs, 5G flags and timers) and updates it as the phone-state, intent, subscription and
 * adaptive-connectivity listeners call the report methods. Each report method replaces the whole
 * snapshot through toBuilder, and only when the reported value differs from the cached one. Most
 * reports then run evaluateDeviceState, which asks the listen-only evaluator whether to stay
 * passive, starts or stops the poller service to match, records the listen-only reason in metrics
 * and hands the snapshot to the decision module. Listening begins at the end of construction and
 * ends, along with the poller, in onDestroy.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerGlobalStates;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerMetrics;
import com.google.android.connectivitythermalpowermanager.power.cellular.decision.PowerManagerDecision;
import com.google.android.connectivitythermalpowermanager.power.cellular.poller.PowerManagerPollerService;

/** Power manager listener for setting the current status of all states. */
public class PowerManagerListener {
  private Context mContext;
  private PowerManagerMetrics mPowerManagerMetrics;
  /**
   * Shared singleton; here it supplies the verbose-logging switch and receives the numeric network
   * state.
   */
  private PowerManagerGlobalStates mPowerManagerGlobalStates;
  private PowerManagerDecision mPowerManagerDecision;
  private PowerManagerListenOnlyEvaluator mPowerManagerListenOnlyEvaluator;
  private PowerManagerAdaptiveConnectivitySettingListener
      mPowerManagerAdaptiveConnectivitySettingListener;
  private PowerManagerSubscriptionChangedListener mPowerManagerSubscriptionChangedListener;
  private PowerManagerIntentReceiver mPowerManagerIntentReceiver;
  private PowerManagerPhoneStateListener mPowerManagerPhoneStateListener;
  /**
   * Current snapshot; it is never changed in place, only replaced by setPowerManagerState with a
   * rebuilt copy, so a reference obtained from getPowerManagerState keeps its values.
   */
  private PowerManager.PowerManagerState mPowerManagerState;
  private final String TAG = getClass().getSimpleName();
  /**
   * Guards only the assignment in setPowerManagerState; it is a different monitor from the one
   * held by the synchronized methods, which lock this object.
   */
  private final Object mLock = new Object();
  /**
   * Records what this class last asked of the poller service, not a value read back from the
   * system; it stops evaluateDeviceState and stopListening from issuing a second start or stop.
   */
  private boolean mIsPollerServiceRunning;
  /**
   * Built once during initialization and reused for every startService and stopService call, so
   * starts and stops target the same service component.
   */
  public Intent mPowerManagerPollerIntent;

  /**
   * Builds the decision module and the three platform listeners itself, passing this listener so
   * they can call its report methods.
   */
  public PowerManagerListener(Context context, PowerManagerMetrics powerManagerMetrics) {
    initializePowerManagerListener(
        context,
        powerManagerMetrics,
        new PowerManagerDecision(context, powerManagerMetrics, this),
        new PowerManagerPhoneStateListener(context, this),
        new PowerManagerIntentReceiver(context, this),
        new PowerManagerSubscriptionChangedListener(context, this));
  }

  /**
   * The caller supplies these four collaborators; the listen-only evaluator and the adaptive
   * connectivity listener are still created internally.
   */
  public PowerManagerListener(
      Context context,
      PowerManagerMetrics powerManagerMetrics,
      PowerManagerDecision decision,
      PowerManagerPhoneStateListener phoneStateListener,
      PowerManagerIntentReceiver powerManagerIntentReceiver,
      PowerManagerSubscriptionChangedListener subscriptionChangedListener) {
    initializePowerManagerListener(
        context,
        powerManagerMetrics,
        decision,
        phoneStateListener,
        powerManagerIntentReceiver,
        subscriptionChangedListener);
  }

  // Initializing PowerManagerListener.
  private void initializePowerManagerListener(
      Context context,
      PowerManagerMetrics powerManagerMetrics,
      PowerManagerDecision decision,
      PowerManagerPhoneStateListener phoneStateListener,
      PowerManagerIntentReceiver powerManagerIntentReceiver,
      PowerManagerSubscriptionChangedListener subscriptionChangedListener) {
    mContext = context;
    mPowerManagerMetrics = powerManagerMetrics;
    mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
    // The field is still null at this point, so getPowerManagerState logs its warning and fills in
    // the default all-unknown snapshot before any listener can report.
    mPowerManagerState = getPowerManagerState();
    mPowerManagerDecision = decision;
    mPowerManagerListenOnlyEvaluator = new PowerManagerListenOnlyEvaluator(this);
    // The setting listener gets a Handler bound to the main looper, so anything it posts runs on
    // the main thread.
    mPowerManagerAdaptiveConnectivitySettingListener =
        new PowerManagerAdaptiveConnectivitySettingListener(
            new Handler(Looper.getMainLooper()), mContext, this);
    mPowerManagerPhoneStateListener = phoneStateListener;
    mPowerManagerIntentReceiver = powerManagerIntentReceiver;
    mPowerManagerSubscriptionChangedListener = subscriptionChangedListener;
    // Created before startListening, so the first report that reaches evaluateDeviceState can
    // already start or stop the poller.
    this.mPowerManagerPollerIntent = new Intent(mContext, PowerManagerPollerService.class);
    // Runs last because from here on listeners may call report methods, and those use every field
    // assigned above.
    startListening();
  }

  /**
   * After this call no listener is registered, and the poller is stopped if this class had started
   * it.
   */
  public void onDestroy() {
    stopListening();
  }

  /** Trigger the listener to request updates for device status. */
  void startListening() {
    // Fills the snapshot only when it is null; after construction it is already set, so this keeps
    // the existing values.
    initPowerManagerState();
    mPowerManagerAdaptiveConnectivitySettingListener.startListeningForAdaptiveConnectivityChanges();
    mPowerManagerIntentReceiver.startListeningForDeviceStateChanges();
    mPowerManagerPhoneStateListener.startListeningForPhoneStateChanges();
    mPowerManagerSubscriptionChangedListener.startListeningForSubscriptionChanges();
  }

  /** Stop the listeners' activity, such as logging device state and listening to state changes. */
  synchronized void stopListening() {
    // Synchronized on this, like evaluateDeviceState, so an evaluation cannot interleave with the
    // poller check and flag update here.
    mPowerManagerAdaptiveConnectivitySettingListener.stopListeningForAdaptiveConnectivityChanges();
    mPowerManagerIntentReceiver.stopListeningForDeviceStateChanges();
    mPowerManagerPhoneStateListener.stopListeningForPhoneStateChanges();
    mPowerManagerSubscriptionChangedListener.stopListeningForSubscriptionChanges();
    // Stop Poller, if not already stopped.
    if (isPollerServiceRunning()) {
      // Uses the same intent that started the service; the flag is cleared only after the stop
      // request has been issued.
      mContext.stopService(mPowerManagerPollerIntent);
      setPollerServiceRunning(false);
    }
  }

  // Initiating power manager state.
  private void initPowerManagerState() {
    if (mPowerManagerState == null) {
      // Default snapshot: enums start at their UNKNOWN values, carrier id and active SIM count at
      // -1, the four booleans at false, and the listen-only reason at DECISION_MODE. Report
      // methods act only on a change, so a first report of -1 or false is ignored, while a first
      // report of 0 active SIMs differs from -1 and triggers an evaluation. The default data SIM
      // sub id is not set here and keeps the builder's default.
      mPowerManagerState =
          PowerManager.PowerManagerState.newBuilder()
              .setScreenState(PowerManager.PowerManagerState.ScreenState.SCREEN_UNKNOWN)
              .setBatterySaverState(
                  PowerManager.PowerManagerState.BatterySaverState.BATTERY_SAVER_UNKNOWN)
              .setBatteryChargingState(
                  PowerManager.PowerManagerState.ChargingState.CHARGING_STATE_UNKNOWN)
              .setDataRateState(
                  PowerManager.PowerManagerState.DataRateState.DATA_RATE_STATE_UNKNOWN)
              .setPrimaryCarrierId(-1)
              .setWifiHotspotState(
                  PowerManager.PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_UNKNOWN)
              .setAdaptiveConnectivityState(
                  PowerManager.PowerManagerState.AdaptiveConnectivity.ADAPTIVE_CONNECTIVITY_UNKNOWN)
              .setRadioPowerState(PowerManager.PowerManagerState.RadioPowerState.RADIO_POWER_UNKNOWN)
              .setRoamingState(PowerManager.PowerManagerState.RoamingState.ROAMING_UNKNOWN)
              .setDeviceCapabilityState(
                  PowerManager.PowerManagerState.DeviceCapabilityState.CAPABILITY_UNKNOWN)
              .setNetworkState(PowerManager.PowerManagerState.NetworkState.NETWORK_STATE_UNKNOWN)
              .setActiveSimCount(-1)
              .setListenOnlyReason(
                  PowerManager.PowerManagerState.ListenOnlyReason.DECISION_MODE)
              .setAllowedNetworkTypeState(
                  PowerManager.PowerManagerState.AllowedNetworkTypeState
                      .ALLOWED_NETWORK_TYPE_STATE_UNKNOWN)
              .setNrDualConnectivityState(
                  PowerManager.PowerManagerState.NrDualConnectivityState
                      .NR_DUAL_CONNECTIVITY_STATE_UNKNOWN)
              .setHysteresisTimerActive(false)
              .setIs5GForcedEnabled(false)
              .setContinuousDisabled5GTimerActive(false)
              .setForcedEnabled5GTimerActive(false)
              .build();
    }
  }

  /** Get current state of the power manager. */
  public PowerManager.PowerManagerState getPowerManagerState() {
    // Restores the default snapshot if the field is null, so callers never receive null;
    // construction takes this path once.
    if (mPowerManagerState == null) {
      Log.w(TAG, "Power manager state is null. Reinitializing.");
      initPowerManagerState();
    }
    return mPowerManagerState;
  }

  /** Set power manager state. */
  public void setPowerManagerState(PowerManager.PowerManagerState powerManagerState) {
    // Only the reference swap is locked; the caller builds the new snapshot before calling.
    synchronized (mLock) {
      this.mPowerManagerState = powerManagerState;
    }
  }

  /**
   * Synchronized on this, so the poller start/stop and its flag change cannot interleave with the
   * same steps in stopListening.
   */
  private synchronized void evaluateDeviceState() {
    // False means the device is not in listen-only mode, so polling is needed and the poller is
    // started; true means listen-only, so the poller is stopped. The running flag leaves the
    // service untouched when repeated evaluations give the same outcome.
    if (!mPowerManagerListenOnlyEvaluator.checkDeviceStateForListenOnlyMode(
        getPowerManagerState())) {
      // Start Poller if not already running.
      if (!isPollerServiceRunning()) {
        mContext.startService(mPowerManagerPollerIntent);
        setPollerServiceRunning(true);
      }
    } else {
      // Stop Poller, if not already stopped.
      if (isPollerServiceRunning()) {
        mContext.stopService(mPowerManagerPollerIntent);
        setPollerServiceRunning(false);
      }
    }
    // The snapshot is fetched again instead of kept in a local, so any state stored during the
    // check (the evaluator holds this listener) is what metrics and the decision module receive.
    mPowerManagerMetrics.updateListenOnlyState(getPowerManagerState().getListenOnlyReason());
    // Send state to Decision module.
    mPowerManagerDecision.reportDeviceStateToDecisionModule(getPowerManagerState());
  }

  /**
   * Updates adaptive connectivity State.
   *
   * @param adaptiveConnectivityState New adaptive connectivity state.
   */
  public void reportAdaptiveConnectivityStateChanged(
      PowerManager.PowerManagerState.AdaptiveConnectivity adaptiveConnectivityState) {
    // Every report method follows this pattern: read the snapshot, return if the value is
    // unchanged, otherwise store a rebuilt copy, log when verbose logging is on and, for most
    // fields, re-evaluate. A duplicate report therefore returns early and never touches the
    // poller.
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getAdaptiveConnectivityState() != adaptiveConnectivityState) {
      setPowerManagerState(
          cachedState.toBuilder()
              .setAdaptiveConnectivityState(adaptiveConnectivityState)
              .build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        // Any value other than ADAPTIVE_CONNECTIVITY_ENABLED, including the unknown value, is
        // logged as Disabled.
        Log.v(
            TAG,
            "Adaptive connectivity network & internet settings toggle changed to: "
                + (adaptiveConnectivityState
                        == PowerManager.PowerManagerState.AdaptiveConnectivity
                            .ADAPTIVE_CONNECTIVITY_ENABLED
                    ? "Enabled"
                    : "Disabled"));
      }
      evaluateDeviceState();
    }
  }

  /**
   * Update network state
   *
   * @param networkState New network state
   */
  public void reportNetworkStateChanged(PowerManager.PowerManagerState.NetworkState networkState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getNetworkState() != networkState) {
      setPowerManagerState(cachedState.toBuilder().setNetworkState(networkState).build());
      // Also stores the enum's numeric value in the shared global states, where it is visible
      // beyond this listener.
      mPowerManagerGlobalStates.setNetworkStateConfiguration(
          networkState.getNumber());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Network state changed to: " + networkState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Updates radio power state.
   *
   * @param radioPowerState New radio power state.
   */
  public void reportRadioPowerStateChange(
      PowerManager.PowerManagerState.RadioPowerState radioPowerState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getRadioPowerState() != radioPowerState) {
      setPowerManagerState(cachedState.toBuilder().setRadioPowerState(radioPowerState).build());
      // On radio off, allowed network type and NR dual connectivity are reset to unknown in a
      // second rebuild. That rebuild starts from getPowerManagerState, so it keeps the radio value
      // just written. Example: RADIO_POWER_OFF reported while NR dual connectivity is known leaves
      // radio OFF and both fields UNKNOWN, and then one evaluation runs.
      if (radioPowerState
          == PowerManager.PowerManagerState.RadioPowerState.RADIO_POWER_OFF) {
        setPowerManagerState(
            getPowerManagerState().toBuilder()
                .setAllowedNetworkTypeState(
                    PowerManager.PowerManagerState.AllowedNetworkTypeState
                        .ALLOWED_NETWORK_TYPE_STATE_UNKNOWN)
                .setNrDualConnectivityState(
                    PowerManager.PowerManagerState.NrDualConnectivityState
                        .NR_DUAL_CONNECTIVITY_STATE_UNKNOWN)
                .build());
      }
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Radio power changed to: " + radioPowerState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Updates device cellular data network roaming state.
   *
   * @param roamingState New device roaming state.
   */
  public void reportRoamingStateChanged(PowerManager.PowerManagerState.RoamingState roamingState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getRoamingState() != roamingState) {
      setPowerManagerState(cachedState.toBuilder().setRoamingState(roamingState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Roaming changed to: " + roamingState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Update the device's 5G device capability.
   *
   * @param capability New device 5G capability state.
   */
  public void report5GCapabilityState(
      PowerManager.PowerManagerState.DeviceCapabilityState capability) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getDeviceCapabilityState() != capability) {
      setPowerManagerState(cachedState.toBuilder().setDeviceCapabilityState(capability).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Device capability changed to: " + capability);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Updates device cellular network data rates of network usage.
   *
   * @param dataRateState New device data rate state.
   */
  public void reportDataRateStateChanged(
      PowerManager.PowerManagerState.DataRateState dataRateState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getDataRateState() != dataRateState) {
      setPowerManagerState(cachedState.toBuilder().setDataRateState(dataRateState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Data rate state changed to: " + dataRateState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Update devices screen state.
   *
   * @param screenState New device screen state.
   */
  public void reportScreenStateChanged(PowerManager.PowerManagerState.ScreenState screenState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getScreenState() != screenState) {
      setPowerManagerState(cachedState.toBuilder().setScreenState(screenState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Screen state changed to: " + screenState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Update device's battery saver mode state.
   *
   * @param batterySaverState New battery saver mode state.
   */
  public void reportBatterySaverModeStateChanged(
      PowerManager.PowerManagerState.BatterySaverState batterySaverState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getBatterySaverState() != batterySaverState) {
      setPowerManagerState(
          cachedState.toBuilder().setBatterySaverState(batterySaverState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Battery saver mode state changed to: " + batterySaverState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Update devices battery charging state.
   *
   * @param batteryChargingState New battery charging state.
   */
  public void reportBatteryChargingStateChanged(
      PowerManager.PowerManagerState.ChargingState batteryChargingState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getBatteryChargingState() != batteryChargingState) {
      setPowerManagerState(
          cachedState.toBuilder().setBatteryChargingState(batteryChargingState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Battery charging state changed to: " + batteryChargingState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Update primary carrier id.
   *
   * @param carrierId New primary carrier id value.
   */
  public void reportPrimaryCarrierIdChanged(int carrierId) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    // The default snapshot holds -1, so the first real carrier id always counts as a change.
    if (cachedState.getPrimaryCarrierId() != carrierId) {
      setPowerManagerState(cachedState.toBuilder().setPrimaryCarrierId(carrierId).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Primary carrier id changed to: " + carrierId);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Updates wifi hotspot state.
   *
   * @param wifiHotspotState New wifi hotspot state.
   */
  public void reportWifiHotspotStateChanged(
      PowerManager.PowerManagerState.WifiHotspotState wifiHotspotState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getWifiHotspotState() != wifiHotspotState) {
      setPowerManagerState(
          cachedState.toBuilder().setWifiHotspotState(wifiHotspotState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Wifi hotspot state changed to: " + wifiHotspotState);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Updates sim count.
   *
   * @param simCount number of sims in the device.
   */
  public void reportActiveSimCountChanged(int simCount) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getActiveSimCount() != simCount) {
      setPowerManagerState(cachedState.toBuilder().setActiveSimCount(simCount).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Active sim count changed to: " + simCount);
      }
      evaluateDeviceState();
    }
  }

  /**
   * Updates default data sim change.
   *
   * @param defaultDataSubId default data sim subscription id.
   */
  public void reportDefaultDataSimSubIdChanged(int defaultDataSubId) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getDefaultDataSimSubId() != defaultDataSubId) {
      // Capability is reset in the same rebuild as the sub id, so the evaluation below sees
      // CAPABILITY_UNKNOWN until a capability is reported again.
      setPowerManagerState(
          cachedState.toBuilder()
              .setDefaultDataSimSubId(defaultDataSubId)
              // Reset the capability as it could change upon default data sub changed.
              .setDeviceCapabilityState(
                  PowerManager.PowerManagerState.DeviceCapabilityState.CAPABILITY_UNKNOWN)
              .build());
      // Logged at debug level whatever the verbose-logging switch says.
      Log.d(TAG, "Default data sim changed, reset 5G capability states to unknown");
      // The decision module gets the new sub id before evaluateDeviceState calls
      // reportDeviceStateToDecisionModule, so it already has the id when the new snapshot arrives.
      mPowerManagerDecision.updateTelephonyManager(defaultDataSubId);
      evaluateDeviceState();
    }
  }

  /**
   * Updates listen only reason change.
   *
   * @param listenOnlyReason mode which power manager is currently listening.
   */
  public void reportListenOnlyReasonChanged(
      PowerManager.PowerManagerState.ListenOnlyReason listenOnlyReason) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    // Only records the reason and does not call evaluateDeviceState, so calling it during an
    // evaluation starts no second one; the stored reason is what evaluateDeviceState next passes
    // to metrics.
    if (cachedState.getListenOnlyReason() != listenOnlyReason) {
      setPowerManagerState(
          cachedState.toBuilder().setListenOnlyReason(listenOnlyReason).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Listen mode changed to: " + listenOnlyReason);
      }
    }
  }

  /**
   * Updates allowed network type state.
   *
   * @param allowedNetworkTypeState New allowed network type state.
   */
  public void reportAllowedNetworkTypeStateChanged(
      PowerManager.PowerManagerState.AllowedNetworkTypeState allowedNetworkTypeState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    // This method, the NR dual connectivity report and the three timer reports below only record
    // the value; nothing is re-evaluated until another report calls evaluateDeviceState.
    if (cachedState.getAllowedNetworkTypeState() != allowedNetworkTypeState) {
      setPowerManagerState(
          cachedState.toBuilder().setAllowedNetworkTypeState(allowedNetworkTypeState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Allowed network type state changed to: " + allowedNetworkTypeState);
      }
    }
  }

  /**
   * Updates NR dual connectivity state.
   *
   * @param nrDualConnectivityState New NR dual connectivity state.
   */
  public void reportNrDualConnectivityState(
      PowerManager.PowerManagerState.NrDualConnectivityState nrDualConnectivityState) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getNrDualConnectivityState() != nrDualConnectivityState) {
      setPowerManagerState(
          cachedState.toBuilder().setNrDualConnectivityState(nrDualConnectivityState).build());
      // log if verbose logging is enabled.
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "NR dual connectivity configuration state changed to: " + nrDualConnectivityState);
      }
    }
  }

  /**
   * The default snapshot holds false, so a first report of false does nothing, and a report of
   * true is stored without re-evaluation.
   */
  public void reportHysteresisTimerActiveStateChanged(boolean hysteresisTimerActive) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getHysteresisTimerActive() != hysteresisTimerActive) {
      setPowerManagerState(
          cachedState.toBuilder().setHysteresisTimerActive(hysteresisTimerActive).build());
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Hysteresis timer active changed to: " + hysteresisTimerActive);
      }
    }
  }

  public void reportContinuousDisabled5GTimerActive(boolean continuousDisabled5GTimerActive) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getContinuousDisabled5GTimerActive() != continuousDisabled5GTimerActive) {
      setPowerManagerState(cachedState.toBuilder()
          .setContinuousDisabled5GTimerActive(continuousDisabled5GTimerActive).build());
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Continuous disabled 5G timer active changed to: "
            + continuousDisabled5GTimerActive);
      }
    }
  }

  public void reportForcedEnabled5GTimerActive(boolean forcedEnabled5GTimerActive) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    if (cachedState.getForcedEnabled5GTimerActive() != forcedEnabled5GTimerActive) {
      setPowerManagerState(cachedState.toBuilder()
          .setForcedEnabled5GTimerActive(forcedEnabled5GTimerActive).build());
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "Forced enabled 5G timer active changed to: "
            + forcedEnabled5GTimerActive);
      }
    }
  }

  public void reportIs5GForcedEnabled(boolean is5GForcedEnabled) {
    PowerManager.PowerManagerState cachedState = getPowerManagerState();
    // Unlike the timer flags, a change here re-evaluates the device state immediately.
    if (cachedState.getIs5GForcedEnabled() != is5GForcedEnabled) {
      setPowerManagerState(cachedState.toBuilder()
          .setIs5GForcedEnabled(is5GForcedEnabled).build());
      if (mPowerManagerGlobalStates.isEnableVerboseLogging()) {
        Log.v(TAG, "5G forced enabled changed to: " + is5GForcedEnabled);
      }
      evaluateDeviceState();
    }
  }

  public boolean isPollerServiceRunning() {
    return mIsPollerServiceRunning;
  }

  /**
   * Changing this flag alters whether evaluateDeviceState and stopListening treat the service as
   * running, without starting or stopping it.
   */
  public void setPollerServiceRunning(boolean pollerServiceRunning) {
    mIsPollerServiceRunning = pollerServiceRunning;
  }
}
