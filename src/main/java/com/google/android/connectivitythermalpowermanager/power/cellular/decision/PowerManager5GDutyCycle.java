package com.google.android.connectivitythermalpowermanager.power.cellular.decision;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.NrDualConnectivityState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerGlobalStates;
import com.google.android.connectivitythermalpowermanager.power.cellular.listener.PowerManagerListener;

/**
 * Keeps 5G from staying off for good. Once EN-DC has stayed disabled for the continuous-disabled
 * time, 5G is forced on for the forced-enabled time; then the criteria decide again. Timers run
 * on the main looper.
 */
public class PowerManager5GDutyCycle {
  private final String TAG = getClass().getSimpleName();
  private final PowerManagerDecision mPowerManagerDecision;
  private final PowerManagerListener mPowerManagerListener;
  private final PowerManagerGlobalStates mPowerManagerGlobalStates;
  private final Handler mHandler;
  private final Runnable mContinuousDisabledRunnable = this::force5gOn;
  private final Runnable mForcedEnabledRunnable = this::end5gForcedOn;

  public PowerManager5GDutyCycle(
      Context context,
      PowerManagerDecision powerManagerDecision,
      PowerManagerListener powerManagerListener) {
    mPowerManagerDecision = powerManagerDecision;
    mPowerManagerListener = powerManagerListener;
    mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
    mHandler = new Handler(context.getMainLooper());
  }

  /** Starts the continuous-disabled timer; a running one is kept. */
  public synchronized void start5gContinuousDisabledTimer() {
    if (mPowerManagerListener.getPowerManagerState().getContinuousDisabled5GTimerActive()) {
      return;
    }
    mPowerManagerListener.reportContinuousDisabled5GTimerActive(true);
    mHandler.postDelayed(mContinuousDisabledRunnable,
        mPowerManagerGlobalStates.get5gContinuousDisabledTimeMilliS());
  }

  public synchronized void stop5gContinuousDisabledTimer() {
    mHandler.removeCallbacks(mContinuousDisabledRunnable);
    mPowerManagerListener.reportContinuousDisabled5GTimerActive(false);
  }

  /** Ends a forced-on period at once, so the criteria count again. */
  public void stopForcedEnabledTimer() {
    mHandler.removeCallbacks(mForcedEnabledRunnable);
    end5gForcedOn();
  }

  private void force5gOn() {
    Log.d(TAG, "5G disabled too long, forcing it on");
    mPowerManagerListener.reportContinuousDisabled5GTimerActive(false);
    mPowerManagerListener.reportForcedEnabled5GTimerActive(true);
    mHandler.postDelayed(mForcedEnabledRunnable,
        mPowerManagerGlobalStates.get5gForcedEnabledTimeMilliS());
    mPowerManagerDecision.changeNrDualConnectivityConfiguration(
        mPowerManagerListener.getPowerManagerState(),
        NrDualConnectivityState.NR_DUAL_CONNECTIVITY_STATE_ENABLE);
    mPowerManagerListener.reportIs5GForcedEnabled(true);
  }

  private void end5gForcedOn() {
    mPowerManagerListener.reportForcedEnabled5GTimerActive(false);
    // Evaluates the device state again when 5G was forced on.
    mPowerManagerListener.reportIs5GForcedEnabled(false);
  }
}
