package com.android.server.am.pli;

/**
 * Receives process lifecycle events from {@link ProcessLifecycleInfoController}.
 *
 * <p>Callbacks are dispatched on the executor passed to
 * {@link ProcessLifecycleInfoController#registerListener}.
 * {@link #onLifecycleInfoChanged} is dispatched only if the changed bits intersect the
 * interest mask, receiving the changed-bits-in-mask subset.
 */
public interface ProcessLifecycleInfoListener {
    /**
     * Called when a process has been registered with its initial state.
     *
     * @param uid               User ID
     * @param pid               Process ID
     * @param processName       Human-readable process name
     * @param initialState      The packed process lifecycle state supplied by creator
     * @param registrationTs    SystemClock.elapsedRealtime() when the process was registered
     */
    void onProcessStarted(int uid, int pid, String processName, long initialState,
                          long registrationTs);

    /**
     * Called when a subset of a process's lifecycle bits changed.
     *
     * @param uid            User ID
     * @param pid            Process ID
     * @param oldState       Old packed lifecycle state
     * @param newState       New packed lifecycle state
     * @param changedMask    Bits that changed inside the registered interest mask
     * @param changeTsMillis SystemClock.elapsedRealtime() when the state change was applied
     */
    void onLifecycleInfoChanged(int uid, int pid, long oldState, long newState,
                                long changedMask, long changeTsMillis);

    /**
     * Called when a process died. Does nothing by default.
     *
     * @param uid          User ID
     * @param pid          Process ID
     * @param processName  Human-readable process name
     * @param finalState   Last packed process lifecycle state before the process was removed
     * @param deathLogTsMillis SystemClock.elapsedRealtime() when the removal was applied
     */
    default void onProcessDied(int uid, int pid, String processName, long finalState,
            long deathLogTsMillis) {
    }
}
