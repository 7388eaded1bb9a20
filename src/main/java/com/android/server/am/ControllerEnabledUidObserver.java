/*
 * Keeps one uid-level LimiterEnabled per uid in mLimiters. Entries are created lazily by
 * getLimiter and setManifest, and removed when the uid goes away or when setManifest replaces the
 * limiter with one built from a new manifest. Map changes and creation happen while holding the
 * mLimiters lock. Listener registration, uid watching, teardown and window metrics updates run
 * after that lock is released. Uid callbacks forward process states to these limiters. Per-process
 * limiters of the same uid live in controller.mLimiterMap and are torn down or refreshed
 * alongside. Three counters track creations, live entries and replacements for toString.
 */
package com.android.server.am;

import android.annotation.BytesLong;
import android.annotation.Nullable;
import android.app.ActivityManager;
import android.app.UidObserver;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.WindowMetrics;

import com.android.server.wm.WindowProcessController;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class ControllerEnabledUidObserver extends UidObserver {
    final ControllerEnabled controller;

    /**
     * Keyed by uid and guarded by synchronizing on this array itself.
     */
    private final SparseArray<LimiterEnabled> mLimiters = new SparseArray<>();

    /**
     * Started counts every creation, current rises on creation and falls on removal or
     * replacement, and updated counts manifest replacements.
     */
    private final AtomicInteger mStarted = new AtomicInteger(0);
    private final AtomicInteger mCurrent = new AtomicInteger(0);
    private final AtomicInteger mUpdated = new AtomicInteger(0);

    ControllerEnabledUidObserver(ControllerEnabled controller) {
        this.controller = controller;
    }

    /** Add or remove uid from watched uids for process state changes. */
    void updateUidWatching(int uid, @Nullable LimiterEnabled pl) {
        if (controller.mUserUidLimits.isStateDependent()) {
            // Already watching all uids since this is a system-wide setting.
            return;
        }

        // Only state-dependent limiters are watched; when the uid is newly added, its present
        // state is applied at once instead of waiting for the next change, unless that state is
        // UNKNOWN or NONEXISTENT.
        if (pl != null && pl.isStateDependent()) {
            if (controller.mInjector.addUidToObserver(this, uid)) {
                final int procState = controller.mInjector.getUidProcessState(uid);
                if (procState != ActivityManager.PROCESS_STATE_UNKNOWN
                        && procState != ActivityManager.PROCESS_STATE_NONEXISTENT) {
                    pl.onProcStateUpdated(procState);
                }
            }
        } else {
            // A null or non-state-dependent limiter drops the uid from watching.
            controller.mInjector.removeUidFromObserver(this, uid);
        }
    }

    @Override
    public void onUidGone(int uid, boolean disabled) {
        controller.mInjector.removeUidFromObserver(this, uid);

        LimiterEnabled gone = null;
        synchronized (mLimiters) {
            // current is decremented only when an entry was present, so a repeated gone call does
            // not lower it twice.
            gone = mLimiters.removeReturnOld(uid);
            if (gone != null) {
                mCurrent.decrementAndGet();
                controller.mLimiterMap.remove(gone);
            }
        }

        if (gone != null) {
            // Teardown runs outside the mLimiters lock.
            gone.teardown(true);
        }

        // The uid limiter was removed from mLimiterMap above, so this loop tears down only the
        // remaining limiters of that uid and never the same one twice.
        for (LimiterEnabled pl : controller.mLimiterMap.getAll()) {
            if (pl.mUid == uid) {
                controller.mLimiterMap.remove(pl);
                pl.teardown(true);
            }
        }
    }

    /**
     * Caller must hold the mLimiters lock. An existing limiter is returned unchanged, so manifest,
     * wpcRef, windowMetrics and previous only affect a newly created one.
     */
    private LimiterEnabled getOrCreateLimiterLocked(
            int uid,
            @Nullable ManifestMemoryBudgets manifest,
            @Nullable WpcRef wpcRef,
            @Nullable WindowMetrics windowMetrics,
            @Nullable LimiterEnabled previous) {
        LimiterEnabled limiter = mLimiters.get(uid);
        if (limiter == null) {
            String pkgName = controller.mInjector.getPackageNameForUid(uid);
            limiter =
                    new LimiterEnabled(
                            controller,
                            uid,
                            pkgName,
                            null,
                            true,
                            manifest,
                            wpcRef,
                            windowMetrics,
                            previous,
                            false);
            mLimiters.put(uid, limiter);
            mStarted.incrementAndGet();
            mCurrent.incrementAndGet();
        }
        return limiter;
    }

    LimiterEnabled getLimiter(int uid) {
        LimiterEnabled pl;
        boolean isNew;
        synchronized (mLimiters) {
            // Checked under the same lock as creation, so only one concurrent caller sees true and
            // registers listeners.
            isNew = mLimiters.get(uid) == null;
            pl = getOrCreateLimiterLocked(uid, null, null, null, null);
        }
        if (isNew) {
            pl.registerListenersIfActive();
            updateUidWatching(uid, pl);
        }
        return pl;
    }

    @Override
    public void onUidStateChanged(int uid, int procState, long procStateSeq, int capability) {
        // Creates the uid limiter if none exists yet.
        getLimiter(uid).onProcStateUpdated(procState);
    }

    @Nullable
    public WindowMetrics setManifest(
            int uid, @Nullable ManifestMemoryBudgets manifest, @Nullable WpcRef wpcRef) {
        // A null manifest changes nothing and returns null.
        if (manifest == null) return null;

        final boolean trackActivity =
                manifest.hasDisplayScaling(true)
                        || manifest.hasDisplayScaling(false);
        final WindowProcessController wpc =
                wpcRef != null ? (WindowProcessController) wpcRef.get() : null;
        // Window metrics are fetched only when the manifest has display scaling in either mode;
        // otherwise they stay null.
        final WindowMetrics windowMetrics =
                trackActivity ? controller.mInjector.getWindowMetrics(wpc) : null;
        boolean wasPresent;
        LimiterEnabled pl;

        boolean configChanged = false;
        boolean addNewListeners = false;
        boolean activateLimiter = false;
        List listeners = null;
        LimiterEnabled cleanup = null;
        synchronized (mLimiters) {
            wasPresent = mLimiters.get(uid) != null;
            pl = getOrCreateLimiterLocked(uid, manifest, wpcRef, windowMetrics, null);

            // A limiter already configured from its manifest is kept and is activated only if it
            // was just created.
            if (pl.hasConfiguredManifest()) {
                activateLimiter = !wasPresent;
                addNewListeners = !wasPresent;
            } else if (pl.requiresWindowMetrics() && windowMetrics == null) {
                activateLimiter = !wasPresent;
                addNewListeners = !wasPresent;
                // Forcing wasPresent false keeps the later else-if from reapplying a limit to a
                // limiter still waiting for window metrics.
                wasPresent = false;
            } else {
                // Replace the limiter with one built from the new manifest.
                mLimiters.remove(uid);
                controller.mLimiterMap.remove(pl);
                synchronized (pl) {
                    listeners = pl.teardownLocked(false);
                }
                mCurrent.decrementAndGet();
                mUpdated.incrementAndGet();
                LimiterEnabled newLimiter = getOrCreateLimiterLocked(uid, manifest, wpcRef, windowMetrics, pl);
                synchronized (pl) {
                    pl.mWpcs.clear();
                    cleanup = pl;
                    pl = newLimiter;
                    activateLimiter = true;
                    addNewListeners = true;
                    configChanged = true;
                }
            }
        }

        // The old limiter's window metrics listeners are unregistered only after the mLimiters
        // lock is released.
        if (cleanup != null && listeners != null) cleanup.unregisterWindowMetricsListeners(listeners);
        if (activateLimiter) pl.registerListenersIfActive();

        // Runs in every branch, so the caller's process is always attached to the current limiter.
        pl.addWindowProcessController(wpcRef);

        if (addNewListeners) {
            updateUidWatching(uid, pl);
        } else if (wasPresent && !controller.mInjector.isWatchingUid(uid)) {
            synchronized (pl) {
                if (pl.mLimit != null) {
                    controller.setLimit(pl.mPid, pl.mUid, pl.mLimit);
                }
            }
        }

        if (configChanged) {
            // With more than one process attached, the limiter recomputes metrics from all of them
            // instead of using only the caller's.
            if (trackActivity && pl.mWpcs.size() > 1) {
                WindowMetrics wm = pl.getWindowMetrics();
                if (wm != null) {
                    pl.onWindowMetricsChanged(wm);
                }
            }

            // Propagate window metrics to the per-process limiters of this uid.
            if (windowMetrics != null) {
                // With fresh metrics, every per-process limiter of this uid receives them;
                // otherwise only those needing metrics recompute their own.
                for (final LimiterEnabled leaf : controller.mLimiterMap.getAll()) {
                    if (leaf.mUid == uid && !leaf.mIsUidLimiter) {
                        leaf.onWindowMetricsChanged(windowMetrics);
                    }
                }
            } else {
                for (final LimiterEnabled leaf : controller.mLimiterMap.getAll()) {
                    if (leaf.mUid == uid && !leaf.mIsUidLimiter && leaf.requiresWindowMetrics()) {
                        final WindowMetrics wm = leaf.getWindowMetrics();
                        if (wm != null) {
                            leaf.onWindowMetricsChanged(wm);
                        }
                    }
                }
            }
        }

        return windowMetrics;
    }

    void removeWindowProcessControllers(int uid, Collection wpcRefs) {
        LimiterEnabled pl;
        synchronized (mLimiters) {
            // Looked up under the lock but changed outside it; nothing happens when the uid has no
            // limiter.
            pl = mLimiters.get(uid);
        }
        if (pl != null) {
            pl.removeWindowProcessControllers(wpcRefs);
        }
    }

    public void setManualLimit(int uid, long limit) {
        // Creates the uid limiter if missing, as does setBudget.
        getLimiter(uid).setManualLimit(limit);
    }

    public void setBudget(int uid, @BytesLong long budget) {
        getLimiter(uid).setBudget(budget);
    }

    public String toString() {
        return TextUtils.formatSimple(
                "uid-started=%d uid-current=%d uid-updated=%d",
                mStarted.get(), mCurrent.get(), mUpdated.get());
    }
}
