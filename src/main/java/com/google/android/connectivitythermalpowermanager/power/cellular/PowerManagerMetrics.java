package com.google.android.connectivitythermalpowermanager.power.cellular;

import android.util.Log;
import android.util.StatsEvent;
import android.util.StatsLog;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.ListenOnlyReason;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Logs the 5G power manager's listen-only reason and each 5G change to statsd.
 *
 * <p>Called from the main thread and from the decision's worker thread.
 */
public class PowerManagerMetrics {
  private static final String TAG = PowerManagerMetrics.class.getSimpleName();

  /** Atom: the listen-only reason, as its ListenOnlyReason number (0 is decision mode). */
  private static final int ATOM_LISTEN_ONLY_STATE_CHANGED = 100039;
  /**
   * Atom: 5G enabled or not, the number of enable/disable transitions since start, and a bitmask
   * of the criteria that disabled 5G (bit 0 for criterion 1), 0 when 5G was enabled.
   */
  private static final int ATOM_5G_STATE_CHANGED = 100040;

  /** Null until the first report, so the first reason is always logged. */
  private ListenOnlyReason mListenOnlyReason;
  private int mEnableDisableTransitions;
  private int mCriteriaUsed;

  /** Logs the listen-only reason when it differs from the last one logged. */
  public synchronized void updateListenOnlyState(ListenOnlyReason listenOnlyReason) {
    if (listenOnlyReason == mListenOnlyReason) {
      return;
    }
    mListenOnlyReason = listenOnlyReason;
    StatsLog.write(StatsEvent.newBuilder()
        .setAtomId(ATOM_LISTEN_ONLY_STATE_CHANGED)
        .writeInt(listenOnlyReason.getNumber())
        .build());
  }

  /** Counts one 5G enable or disable. */
  public synchronized void reportEnableDisableTransition() {
    mEnableDisableTransitions++;
  }

  /** Records the criteria behind the 5G disablement that update5GState reports next. */
  public synchronized void reportCriteriaUsed(Collection<Integer> criteria) {
    for (int criterion : new ArrayList<>(criteria)) {
      mCriteriaUsed |= 1 << (criterion - 1);
    }
  }

  /** Logs the new 5G state with the transitions counted and the criteria recorded. */
  public synchronized void update5GState(boolean is5GEnabled) {
    Log.d(TAG, "5G " + (is5GEnabled ? "enabled" : "disabled") + ", criteria bitmask "
        + mCriteriaUsed);
    StatsLog.write(StatsEvent.newBuilder()
        .setAtomId(ATOM_5G_STATE_CHANGED)
        .writeBoolean(is5GEnabled)
        .writeInt(mEnableDisableTransitions)
        .writeInt(mCriteriaUsed)
        .build());
    mCriteriaUsed = 0;
  }
}
