package com.android.server.am.pli;

import android.os.SystemClock;
import android.util.Slog;

import com.android.internal.util.IndentingPrintWriter;

import java.io.PrintWriter;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton owner of the {@link ProcessLifecycleInfoMap} and the {@code (uid, processName)} →
 * pid identity index.
 */
public final class ProcessLifecycleInfoController {
    private static final String TAG = "ProcessLifecycleInfoController";

    private static final ProcessLifecycleInfoController sInstance =
            new ProcessLifecycleInfoController();

    private final ProcessLifecycleInfoMap mMap = new ProcessLifecycleInfoMap();
    private final ProcessLifecycleInfoNameIndex mNameIndex = new ProcessLifecycleInfoNameIndex();

    /**
     * Dispatch iterates the list without locking; writes copy it. A registration's
     * {@link ListenerRegistration#mActive} flag is shared with replacing entries — unregister
     * flips it and the dispatch runnables skip inactive registrations. The counter is
     * accessed only under the mListeners lock (dump included).
     */
    private final CopyOnWriteArrayList<ListenerRegistration> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Counts listeners removed by unregisterFailedListener. It is reset only by clear().
     */
    private int mAutoUnregisterCount;

    private ProcessLifecycleInfoController() {
    }

    public static ProcessLifecycleInfoController getInstance() {
        return sInstance;
    }

    // ── Listeners ────────────────────────────────────────────────────────────

    /**
     * Registers a listener, replacing any existing registration of an equal
     * listener (the replacement keeps its active flag).
     *
     * @param listener     the callback sink, must not be null
     * @param interestMask bit mask of interested {@link ProcessLifecycleInfo} bits (bit 63 ignored)
     * @param executor     executor to dispatch callbacks on, must not be null
     */
    public void registerListener(ProcessLifecycleInfoListener listener, long interestMask,
            Executor executor) {
        Objects.requireNonNull(listener, "listener cannot be null");
        Objects.requireNonNull(executor, "executor cannot be null");
        // Bit 63 is dropped, so a listener never matches on the bit that only the -1 marker has.
        final long mask = interestMask & ProcessLifecycleInfo.MASK_ALL_BITS;
        // The lock serializes writers. Dispatch iterates copy-on-write snapshots without taking
        // it.
        synchronized (mListeners) {
            // Re-registering replaces the prior subscription instead of double-delivering
            // callbacks.
            for (int i = 0, size = mListeners.size(); i < size; i++) {
                final ListenerRegistration existing = mListeners.get(i);
                if (existing.mListener.equals(listener)) {
                    // Sharing the old AtomicBoolean means tasks already queued for the old
                    // registration still deliver. A failure in either one removes this new entry.
                    mListeners.set(i, new ListenerRegistration(listener, mask, executor,
                            existing.mActive));
                    return;
                }
            }
            mListeners.add(new ListenerRegistration(listener, mask, executor, new AtomicBoolean(true)));
        }

    }

    /**
     * Removes a listener, identified by listener equality. No-op if not
     * registered. Dispatch tasks already submitted to the executor skip
     * delivery once it is removed.
     */
    public void unregisterListener(ProcessLifecycleInfoListener listener) {
        Objects.requireNonNull(listener, "listener cannot be null");
        synchronized (mListeners) {
            for (int i = 0, size = mListeners.size(); i < size; i++) {
                final ListenerRegistration existing = mListeners.get(i);
                if (existing.mListener.equals(listener)) {
                    // The entry is removed and its flag cleared under the lock. A dispatch loop
                    // holding an older snapshot may still reach it, but submit skips it once the
                    // flag is false.
                    mListeners.remove(i);
                    existing.mActive.set(false);
                    return;
                }
            }
        }
    }

    public int getListenerCount() {
        return mListeners.size();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Registers a process and its initial state. Dispatches {@code onProcessStarted} to
     * all registered listeners.
     *
     * @param uid         application UID, must be >= 0
     * @param pid         OS process id, must be > 0
     * @param processName human-readable process name for the UID+name identity index
     * @param initialState packed process lifecycle state (bit 63 ignored)
     */
    public void onProcessStarted(int uid, int pid, String processName, long initialState) {
        // Invalid identities are dropped without logging or dispatch.
        if (uid < 0 || pid <= 0 || processName == null) {
            return;
        }
        // One timestamp is used for both the map record and the callback, so listeners see the
        // stored registration time.
        final long registrationTs = SystemClock.elapsedRealtime();
        // Clearing bit 63 keeps the stored state distinct from INITIAL_STATE_UNKNOWN. For example,
        // -1 passed in is stored as 0x7fffffffffffffff.
        final long packed = initialState & ProcessLifecycleInfo.MASK_ALL_BITS;
        if (mMap.add(uid, pid, packed, registrationTs)) {
            // The name index is written only after the map accepted the record.
            mNameIndex.put(uid, processName, pid);
            dispatchProcessStarted(uid, pid, processName, packed, registrationTs);
        } else {
            // The map refused the record; the name index and listeners are left untouched.
            Slog.w(TAG, "Failed to insert process lifecycle info for PID " + pid
                    + ", UID " + uid);
        }
    }

    /**
     * Removes a process. Dispatches {@code onProcessDied} to all
     * registered listeners.
     */
    public void onProcessDied(int uid, int pid, String processName) {
        if (uid < 0 || pid <= 0 || processName == null) {
            return;
        }
        final long deathTs = SystemClock.elapsedRealtime();
        final long finalState = mMap.removeAndGetFinalState(uid, pid, deathTs);
        // This is compare-and-remove on pid. A late death of an older pid leaves a newer entry for
        // the same name.
        mNameIndex.remove(uid, processName, pid);
        // This dispatch happens whether or not the map held a record for the pid.
        dispatchProcessDied(uid, pid, processName, finalState, deathTs);
    }

    /** Returns the packed process lifecycle state */
    public long getLifecycleInfo(int uid, int pid) {
        return getLifecycleInfo(uid, pid, false);
    }

    /**
     * Returns the packed process lifecycle state; {@code allowHistorical} is passed on to the
     * map lookup.
     */
    public long getLifecycleInfo(int uid, int pid, boolean allowHistorical) {
        return mMap.get(uid, pid, allowHistorical);
    }

    /**
     * Masked-set primitive: replaces exactly the bits selected by {@code mask} with the {@code value}
     * bits, leaving every unmasked bit untouched. Dispatches {@code onLifecycleInfoChanged} to
     * listeners interested in the bits that actually changed.
     *
     * @param mask        bits to update: 1 = replace, 0 = leave untouched
     * @param value       the new bits; bits outside {@code mask} are ignored
     * @return {@code true} if a record for the process was found and updated
     */
    public boolean updateLifecycleInfo(int uid, int pid, long mask, long value) {
        boolean found = false;
        mask &= ProcessLifecycleInfo.MASK_ALL_BITS;
        value &= ProcessLifecycleInfo.MASK_ALL_BITS;
        // A zero mask skips the map and returns false, even if a record exists.
        if (mask != 0L) {
            final long changeTs = SystemClock.elapsedRealtime();
            final long oldInfo = mMap.updateAndGetOldState(uid, pid, mask, value, changeTs);
            if (oldInfo != ProcessLifecycleInfo.INITIAL_STATE_UNKNOWN) { // ok we found the pid to update
                // True means a record was found, even if no bit changed. The dispatch then drops
                // the no-op.
                found = true;
                // The new state is recomputed here from oldInfo with the same mask and value.
                dispatchLifecycleInfoChanged(uid, pid, oldInfo,
                        ProcessLifecycleInfo.applyMasked(oldInfo, mask, value),
                        changeTs);
            }
            // else no pid record exists, we can't update state of process
        }
        return found;
    }

    /**
     * Sets the freeze state for a process. Dispatches
     * {@code onLifecycleInfoChanged} if the state changed.
     */
    public boolean setProcessFreezeState(int uid, int pid, int freezeState) {
        // FREEZE_UNKNOWN (-1) packs to 3, so it is stored with FREEZE_RESERVED's bits.
        return updateLifecycleInfo(uid, pid, ProcessLifecycleInfo.BITS_FREEZE_STATE_ALL,
                ProcessLifecycleInfo.packFreezeState(freezeState)
                        & ProcessLifecycleInfo.BITS_FREEZE_STATE_ALL);
    }

    /**
     * Boolean convenience for {@link #setProcessFreezeState(int, int, int)}: true maps
     * to {@link ProcessLifecycleInfo#FREEZE_FROZEN}, false to
     * {@link ProcessLifecycleInfo#FREEZE_UNFROZEN}.
     */
    public boolean setProcessFreezeState(int uid, int pid, boolean frozen) {
        return setProcessFreezeState(uid, pid, frozen
                ? ProcessLifecycleInfo.FREEZE_FROZEN : ProcessLifecycleInfo.FREEZE_UNFROZEN);
    }

    /**
     * Sets — or clears — the foreground service fields of the process.
     *
     * @param uid            Application UID.
     * @param pid            The OS PID of the process in question.
     * @param typesPresence  True if the process runs a foreground service; false clears all
     *                       FGS bits.
     * @param typesBitField  bit field of foreground service types of this process.
     * @param typeNone       True if the process runs a foreground service of type
     *                       {@code FOREGROUND_SERVICE_TYPE_NONE}.
     * @return {@code true} if a record was updated, {@code false} if the identity is invalid
     *         ({@code uid < 0} or {@code pid <= 0}) or no record exists for it.
     */
    public boolean setProcessForegroundServiceTypes(int uid, int pid,
            boolean typesPresence, int typesBitField, boolean typeNone) {
        if (uid < 0 || pid <= 0) {
            return false;
        }
       // With BITS_FGS_ALL as the mask, typesPresence false writes 0, which clears the types, the
       // dynamic slot and the 'none' flag.
       return updateLifecycleInfo(uid, pid, ProcessLifecycleInfo.BITS_FGS_ALL,
               ProcessLifecycleInfo.packFgs(typesPresence, typesBitField, typeNone));
    }

    // ── Reset ────────────────────────────────────────────────────────────────

    /** Clears all records and listeners. */
    public void clear() {
        // Records are dropped without dispatching onProcessDied.
        mMap.clear();
        mNameIndex.clear();
        synchronized (mListeners) {
            // Deactivate first so dispatch tasks still queued on executors skip delivery.
            for (ListenerRegistration r : mListeners) {
                r.mActive.set(false);
            }
            mListeners.clear();
            mAutoUnregisterCount = 0;
        }
    }

    /** Dumps the process lifecycle info map and the listeners to the given writer. */
    public void dump(PrintWriter pw) {
        // This reuses the caller's IndentingPrintWriter, so the dump keeps the caller's
        // indentation.
        final IndentingPrintWriter ipw = pw instanceof IndentingPrintWriter
                ? (IndentingPrintWriter) pw : new IndentingPrintWriter(pw, "  ");
        ipw.println("PROCESS LIFECYCLE INFO MAP (dumpsys activity plim)");
        ipw.increaseIndent();
        mMap.dump(ipw, mNameIndex);
        dumpListeners(ipw);
        ipw.decreaseIndent();
    }

    private void dumpListeners(IndentingPrintWriter ipw) {
        final int autoUnregistered;
        // The count is read under the lock, but the list is printed from a snapshot, so the two
        // can briefly disagree.
        synchronized (mListeners) {
            autoUnregistered = mAutoUnregisterCount;
        }
        ipw.println();
        ipw.println("Listeners (" + mListeners.size() + " registered, "
                + autoUnregistered + " auto-unregistered after a failure):");
        ipw.increaseIndent();
        for (ListenerRegistration r : mListeners) {
            ipw.println(new StringBuilder()
                    .append(r.mListener.getClass().getName())
                    .append(" interestMask=0x").append(Long.toHexString(r.mInterestMask))
                    .append(" executor=").append(r.mExecutor.getClass().getName())
                    .toString());
        }
        ipw.decreaseIndent();
    }

    // ── Listener dispatch ────────────────────────────────────────────────────

    private void dispatchProcessStarted(int uid, int pid, String processName,
            long initialState, long registrationTs) {
        // This skips per-listener work when no one is registered.
        if (mListeners.isEmpty()) {
            return;
        }
        for (ListenerRegistration reg : mListeners) {
            submit(reg, "onProcessStarted", () ->
                    reg.mListener.onProcessStarted(uid, pid, processName, initialState,
                            registrationTs));
        }
    }

    private void dispatchLifecycleInfoChanged(int uid, int pid, long oldInfo, long newInfo,
            long changeTs) {
        if (mListeners.isEmpty()) {
            return;
        }
        // XOR gives the bits that differ. For example, old 0x1f and new 0x5f give 0x40.
        final long changedMask = oldInfo ^ newInfo;
        if (changedMask == 0L) {
            return;
        }
        for (ListenerRegistration reg : mListeners) {
            // Each listener receives only the changed bits inside its own mask. A listener with no
            // overlap gets no call.
            final long matchedMask = changedMask & reg.mInterestMask;
            if (matchedMask != 0L) {
                submit(reg, "onLifecycleInfoChanged", () ->
                        reg.mListener.onLifecycleInfoChanged(uid, pid, oldInfo, newInfo,
                                matchedMask, changeTs));
            }
        }
    }

    private void dispatchProcessDied(int uid, int pid, String processName,
            long finalState, long deathTs) {
        if (mListeners.isEmpty()) {
            return;
        }
        for (ListenerRegistration reg : mListeners) {
            submit(reg, "onProcessDied", () ->
                    reg.mListener.onProcessDied(uid, pid, processName, finalState, deathTs));
        }
    }

    /**
     * Runs {@code call} on the listener's executor. A throwable escaping submission (such as a
     * {@link java.util.concurrent.RejectedExecutionException}) or escaping the listener
     * unregisters it.
     */
    private void submit(ListenerRegistration reg, String callName, Runnable call) {
        // Registrations that were already removed never reach the executor.
        if (!reg.mActive.get()) {
            return;
        }
        try {
            reg.mExecutor.execute(() -> {
                // Re-check inside the task: an unregister racing submit+run must not deliver.
                if (!reg.mActive.get()) {
                    return;
                }
                try {
                    call.run();
                } catch (Throwable t) {
                    // requireContained is false because the failing task may belong to a
                    // registration that has since been replaced. The shared flag still removes the
                    // replacement.
                    if (unregisterFailedListener(reg, false)) {
                        Slog.e(TAG, "Unregistered " + reg.mListener.getClass().getName()
                                + " after exception in " + callName, t);
                    }
                }
            });
        } catch (Throwable t) {
            // The executor rejected the task or threw on this thread. The listener is unregistered
            // only if this exact registration is still listed, so a stale snapshot entry does not
            // take down its replacement.
            if (unregisterFailedListener(reg, true)) {
                Slog.e(TAG, "Unregistered " + reg.mListener.getClass().getName()
                        + " after failing to dispatch " + callName, t);
            }
        }
    }

    private boolean unregisterFailedListener(ListenerRegistration reg, boolean requireContained) {
        synchronized (mListeners) {
            if (requireContained && !mListeners.contains(reg)) {
                return false;
            }
            // getAndSet ensures only the first failure is counted and logged. Later failures of
            // the same registration return false.
            if (!reg.mActive.getAndSet(false)) {
                return false;
            }
            // Matching is by the shared flag object rather than by listener, so whichever entry
            // currently carries this flag is removed.
            mListeners.removeIf(r -> r.mActive == reg.mActive);
            mAutoUnregisterCount++;
            return true;
        }
    }
}
