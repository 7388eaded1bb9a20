/*
 * Collects partial DeviceState updates into one merged snapshot and tells listeners about it on
 * the given handler after a 100 ms delay. Each update() merges under the lock, stamps the start of
 * a burst if none is open, and re-posts the notification runnable. The runnable clears the burst
 * start and passes the snapshot to each listener outside the lock. getInstantDeviceState() returns
 * the merged state at once, without waiting for the delay.
 */
package com.google.android.connectivitythermalpowermanager.common.devicestate;

import android.os.Handler;
import android.os.SystemClock;

import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DeviceState;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Aggregates device state updates and notifies registered listeners after a short delay.
 */
public class DeviceStateManager {


    /**
     * Upper bound on how long a steady stream of updates can keep postponing notification.
     */
    private static final long DEVICE_STATE_FORCE_UPDATE_TIMEOUT_MILLIS = 1000;
    private static final long DEFAULT_FIRST_DIRTY_STATE_TIME_MILLIS = -1;

    private static final long DEVICE_STATE_CHANGE_DELAY_MILLIS = 100;

    private final CopyOnWriteArraySet<DeviceStateListener> mListeners = new CopyOnWriteArraySet<>();
    private final Object lock;
    private final Handler mHandler;
    @GuardedBy("lock")
    private DeviceState mDeviceState;
    /**
     * Start of the open burst in elapsedRealtime, or -1 when none is open. It is only read and
     * written while holding lock.
     */
    private long initialStateChangeTimeMillis;
    @GuardedBy("lock")
    private Runnable mDelayedDeviceStateUpdateRunnable;


    public DeviceStateManager(Handler handler) {
        this.lock = new Object();
        mHandler = handler;
        mDeviceState = DeviceState.getDefaultInstance();
        initialStateChangeTimeMillis = DEFAULT_FIRST_DIRTY_STATE_TIME_MILLIS;
    }


    public void update(DeviceState newState) {
        synchronized (lock) {
            mDeviceState = mergeDeviceState(mDeviceState, newState);
            if (initialStateChangeTimeMillis == DEFAULT_FIRST_DIRTY_STATE_TIME_MILLIS) {
                initialStateChangeTimeMillis = SystemClock.elapsedRealtime();
            }
            postDelayedDeviceStateUpdateRunnable();
        }
    }

    public DeviceState getInstantDeviceState() {
        synchronized (lock) {
            return mDeviceState;
        }
    }

    /**
     * Example with updates every 50 ms from 0 ms: each update up to 1000 ms cancels the previous
     * runnable. At 1050 ms, 1050 − 0 > 1000, so the runnable posted at 1000 ms stays and fires at
     * 1100 ms, and another is posted. The field then points at the new runnable, so the old one
     * can no longer be cancelled.
     */
    private void postDelayedDeviceStateUpdateRunnable() {
        final long currentTimeMillis = SystemClock.elapsedRealtime();

        // Pending updates are only debounced until the force-update timeout elapses.
        if (mDelayedDeviceStateUpdateRunnable != null
                && !hasStaleStateTimeoutElapsed(currentTimeMillis)) {
            mHandler.removeCallbacks(mDelayedDeviceStateUpdateRunnable);
        }

        mDelayedDeviceStateUpdateRunnable =
                () -> notifyListenersOfCurrentDeviceState();

        mHandler.postDelayed(mDelayedDeviceStateUpdateRunnable, DEVICE_STATE_CHANGE_DELAY_MILLIS);
    }


    /**
     * Merges the fields set in {@code newState} into {@code currentState}.
     *
     * @param currentState the current aggregated DeviceState.
     * @param newState DeviceState with updated fields.
     * @return merged aggregated {@link DeviceState}.
     */
    @VisibleForTesting
    DeviceState mergeDeviceState(DeviceState currentState, DeviceState newState) {
        // Fields set in newState overwrite, and fields left unset keep their current value. A
        // watcher sending only Wi-Fi state therefore leaves the modem and data-rate fields intact.
        return currentState.toBuilder()
                .mergeFrom(newState)
                .build();
    }

    private boolean hasStaleStateTimeoutElapsed(long currentTimeMillis) {
        // The comparison is strict, so an update exactly 1000 ms after the burst start still
        // cancels the pending runnable.
        return initialStateChangeTimeMillis != DEFAULT_FIRST_DIRTY_STATE_TIME_MILLIS
                && currentTimeMillis
                - initialStateChangeTimeMillis
                > DEVICE_STATE_FORCE_UPDATE_TIMEOUT_MILLIS;
    }

    public void registerListener(DeviceStateListener listener) {
        this.mListeners.add(listener);
    }


    public void removeListener(DeviceStateListener listener) {
        this.mListeners.remove(listener);
    }

    void notifyListenersOfCurrentDeviceState() {
        final DeviceState deviceState;
        // Cleared before notifying, so an update arriving during notification starts a new burst.
        // Both are taken under the lock that update() holds; listeners are called outside it.
        synchronized (lock) {
            initialStateChangeTimeMillis = DEFAULT_FIRST_DIRTY_STATE_TIME_MILLIS;
            deviceState = mDeviceState;
        }
        notifyListenersOfDeviceStateUpdate(deviceState);
    }

    void notifyListenersOfDeviceStateUpdate(DeviceState newState) {
        // Runs on the handler thread. CopyOnWriteArraySet iterates over a snapshot, so a listener
        // added or removed during this loop does not disturb it.
        for (DeviceStateListener listener : mListeners) {
            listener.notify(newState);
        }
    }

    public void onDestroy() {
        // Removing inside forEach is allowed because the set iterates over a snapshot.
        mListeners.forEach(listener -> {
            removeListener(listener);
        });
    }
}
