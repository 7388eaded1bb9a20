/*
 * Keeps the memory limit for one process, or for a whole uid when mIsUidLimiter is set, and sends
 * the limit for its current proc-state bucket to the controller. computeSource picks the highest
 * layer that is set, out of baseline, manifest budgets, dynamic budget and manual override. A
 * proc-state change picks a bucket, the bucket picks a Limits from that layer, and
 * refreshLimitsLocked sends it only when it changes. When budgets scale with display size,
 * window-metrics listeners on the tracked controllers rebuild the manifest layer. State is guarded
 * by this object's lock, and the Locked methods return a scaling change that callers apply after
 * releasing it.
 */
package com.android.server.am;

import android.app.ActivityManager;
import android.content.pm.MemoryBudgetInfo;
import android.graphics.Rect;
import android.os.Process;
import android.text.TextUtils;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import com.android.server.wm.Transition$$ExternalSyntheticBUOutline0;
import com.android.server.wm.WindowProcessController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

class MemoryLimiter$ControllerEnabled$LimiterEnabled implements MemoryLimiter$Limiter {
    /**
     * Last limit sent to the controller through setLimit. It is null until the first refresh after
     * start, so that refresh always sends.
     */
    MemoryLimiter$Limits mLimit;
    /**
     * True when one limiter covers the whole uid. Such a limiter counts as ready without a pid and
     * reads budgets and display scaling through the uid variants.
     */
    final boolean mIsUidLimiter;
    /**
     * Layers in rising priority: mBaseline is fixed at construction, mManifest is rebuilt from
     * manifest budgets and window metrics, mDynamic comes from setBudget and mOverride from
     * setManualLimit. Null means the layer is unset.
     */
    private final MemoryLimiter$ProcessLimits mBaseline;
    private MemoryLimiter$ProcessLimits mManifest;
    private MemoryLimiter$ProcessLimits mDynamic;
    private MemoryLimiter$ProcessLimits mOverride;
    /**
     * -1 means no process, and setPid maps 0 to -1. A uid limiter starts at 0.
     */
    int mPid;
    final int mUid;
    /**
     * Cached by updateIsReady. Only a ready limiter sits in mController.mLimiterMap and pushes
     * limits.
     */
    private boolean mIsReady;
    final String mPkg;
    final String mName;
    /**
     * The same listener instance is handed to every register and unregister call, so each
     * unregister matches an earlier register.
     */
    private final Consumer<WindowMetrics> mWindowMetricsListener;
    /**
     * References whose get() may return null once the controller is gone. Dead entries are pruned
     * whenever the set is walked, and the copy-on-write set lets those walks remove entries and
     * run outside the lock.
     */
    final CopyOnWriteArraySet<MemoryLimiter$ControllerEnabled$WpcRef> mWpcs;
    int mProcState;
    long mProcStateChangedMs;
    /**
     * Which layer is in force: 1 baseline, 2 manifest, 3 dynamic, 4 override, as set by
     * computeSource.
     */
    int mSource;
    /**
     * Whether window-metrics listeners should be registered. Only updateDisplayScalingActiveLocked
     * and teardownLocked change it.
     */
    private boolean mDisplayScalingActive;
    /**
     * True when the manifest budgets scale with display size but mManifest was built without
     * window metrics.
     */
    private boolean mRequiresWindowMetrics;
    private ManifestMemoryBudgets mManifestBudgets;
    final MemoryLimiter$ControllerEnabled mController;

    /**
     * Must run under the lock. A pid limiter with mPid -1, or any limiter with mUid -1, is not
     * ready.
     */
    private boolean updateIsReady() {
        mIsReady = (mIsUidLimiter || mPid != -1) && mUid != -1;
        return mIsReady;
    }

    /**
     * Registers a ready limiter with the controller and sends its first limit. If display scaling
     * switches on during a pid change, the limit push is deferred, so it comes from a manifest
     * rebuilt with real window metrics. With applyDisplayScalingChange the listeners are also
     * registered, and the manifest is rebuilt when fromPidChange is set. Without it, only the
     * deferred rebuild runs.
     */
    private void maybeStart(boolean fromPidChange, boolean applyDisplayScalingChange) {
        int scalingChange;
        boolean deferDisplayScalingRefresh;
        synchronized (this) {
            if (!updateIsReady()) {
                return;
            }
            mController.mLimiterMap.add(this);
            // Clearing the cached limit makes the next refreshLimitsLocked send, even if the value
            // equals what the previous pid was given.
            mLimit = null;
            mController.setPidUid(mPid, mUid);

            scalingChange = updateDisplayScalingActiveLocked();
            // From the constructor fromPidChange is false, so even when scaling turns on, the
            // limit is pushed now from the existing manifest.
            deferDisplayScalingRefresh = scalingChange == 1 && fromPidChange;
            if (!deferDisplayScalingRefresh) {
                refreshLimitsLocked();
            }
        }
        if (applyDisplayScalingChange) {
            applyDisplayScalingTransition(scalingChange, fromPidChange);
        } else if (deferDisplayScalingRefresh) {
            refreshManifestFromWindowMetrics();
        }
    }

    /**
     * Reads the flag under the lock but registers outside it. registerWindowMetricsListeners
     * rechecks the flag after each registration.
     */
    void registerListenersIfActive() {
        synchronized (this) {
            if (!mDisplayScalingActive) {
                return;
            }
        }
        registerWindowMetricsListeners();
    }

    /**
     * Moves the limiter to a new pid. A ready limiter leaves the controller map before mPid
     * changes, because equals and hashCode use mPid, and is then torn down. When the new pid is
     * -1, the tracked controllers are dropped as well. Listener unregistration and the restart
     * through maybeStart run after the lock is released.
     */
    @Override
    public void setPid(int pid) {
        boolean wasReady;
        boolean pidReset;
        List<MemoryLimiter$ControllerEnabled$WpcRef> pidResetWpcsToCleanup = Collections.emptyList();
        List<MemoryLimiter$ControllerEnabled$WpcRef> wpcsToTeardown;
        synchronized (this) {
            // 0 is treated like -1, so setPid(0) on a pid limiter already at -1 returns without
            // work.
            if (pid == 0) {
                pid = -1;
            }
            if (pid == mPid) {
                return;
            }
            wasReady = mIsReady;
            pidReset = pid == -1;

            // Copied before teardown clears mWpcs, so these controllers can later be passed to the
            // uid observer for mUid. Uid limiters skip this.
            if (!mIsUidLimiter && pidReset && !mWpcs.isEmpty()) {
                pidResetWpcsToCleanup = List.copyOf(mWpcs);
            }

            if (wasReady) {
                mController.mLimiterMap.remove(this);
                wpcsToTeardown = teardownLocked(pidReset);
            } else {
                // A limiter that is not ready has no listeners registered, so clearing the set is
                // enough.
                if (pidReset) {
                    mWpcs.clear();
                }
                wpcsToTeardown = null;
            }
            mPid = pid;
        }
        if (wpcsToTeardown != null) {
            unregisterWindowMetricsListeners(wpcsToTeardown);
        }
        // fromPidChange is true here, so if scaling turns on, the limit waits for a manifest
        // rebuilt from the window metrics.
        maybeStart(true, true);
        if (!pidResetWpcsToCleanup.isEmpty()) {
            mController.mUidObserver.removeWindowProcessControllers(mUid, pidResetWpcsToCleanup);
        }
    }

    /**
     * Only these buckets have a case in isDisplayScalingActiveLocked. Bucket 0 and anything above
     * 3 are not active.
     */
    private static boolean isActiveBucket(int bucket) {
        return bucket == 1 || bucket == 2 || bucket == 3;
    }

    /**
     * Maps a proc state to a bucket. The states -1 and 20 go straight to bucket 1 when the limits
     * are not state dependent. The exception is when the baseline is in force, is not the
     * restricted-PCC set, and no real limit has been sent yet (mLimit null or the ignored limits).
     * In that case, and for every other state, MemoryLimiter maps the state by limit for baseline
     * and override sources and by budget for manifest and dynamic sources. An unknown source
     * yields bucket 0.
     */
    private int getBucketLocked(int procState) {
        if ((procState == ActivityManager.PROCESS_STATE_UNKNOWN || procState == ActivityManager.PROCESS_STATE_NONEXISTENT) && !isStateDependentLocked() && !(mSource == 1 && !Objects.equals(mBaseline, MemoryLimiter$ProcessLimits.sRestrictedPccProcessLimits) && (mLimit == null || Objects.equals(mLimit, MemoryLimiter$ProcessLimits.sIgnoredLimits)))) {
            return 1;
        }
        int bucket = 0;
        switch (mSource) {
            case 1:
                bucket = MemoryLimiter.bucketForLimit(procState);
                break;
            case 2:
                bucket = MemoryLimiter.bucketForBudget(procState);
                break;
            case 3:
                bucket = MemoryLimiter.bucketForBudget(procState);
                break;
            case 4:
                bucket = MemoryLimiter.bucketForLimit(procState);
                break;
            default:
                Transition$$ExternalSyntheticBUOutline0.m("invalid source ", mSource);
                break;
        }
        return bucket;
    }

    /**
     * Returns the layer a new value is checked against. A level above 3 takes mDynamic if set, a
     * level above 2 takes mManifest if set, and otherwise the baseline is used. Example: with
     * mDynamic null and mManifest set, baseLimits(4) returns mManifest.
     */
    private MemoryLimiter$ProcessLimits baseLimits(int bucket) {
        MemoryLimiter$ProcessLimits limits = mBaseline;
        if (bucket > 3 && mDynamic != null) {
            limits = mDynamic;
        } else if (bucket > 2 && mManifest != null) {
            limits = mManifest;
        }
        return limits;
    }

    /**
     * computeSource only selects a layer that is non-null, so the field read here is set. An
     * unknown source returns null, which refreshLimitsLocked ignores.
     */
    private MemoryLimiter$Limits getBucketLimitLocked(int bucket) {
        switch (mSource) {
            case 1:
                return mBaseline.limitForBucket(bucket);
            case 2:
                return mManifest.limitForBucket(bucket);
            case 3:
                return mDynamic.limitForBucket(bucket);
            case 4:
                return mOverride.limitForBucket(bucket);
            default:
                Transition$$ExternalSyntheticBUOutline0.m("invalid source ", mSource);
                return null;
        }
    }

    /**
     * Must be called under the lock. It does nothing until the limiter is ready, and calls
     * mController.setLimit only when the proposed Limits differs from mLimit, so a refresh with no
     * change costs no controller call.
     */
    void refreshLimitsLocked() {
        if (mIsReady) {
            MemoryLimiter$Limits proposedLimit = getBucketLimitLocked(getBucketLocked(mProcState));
            if (proposedLimit != null && !Objects.equals(mLimit, proposedLimit)) {
                mLimit = proposedLimit;
                mController.setLimit(mPid, mUid, proposedLimit);
            }
        }
    }

    /**
     * Records the new state and its time, then acts only when the bucket changes. A move between
     * two of buckets 1 to 3 with state-independent limits returns early. Otherwise the scaling
     * flag is recomputed. If scaling just turned on, the limit push is left to
     * applyDisplayScalingTransition, which rebuilds the manifest from window metrics and then
     * refreshes.
     */
    @Override
    public void onProcStateUpdated(int procState) {
        int scalingChange;
        synchronized (this) {
            if (procState == mProcState) {
                return;
            }
            // The old bucket must be computed before mProcState is overwritten.
            int oldBucket = getBucketLocked(mProcState);
            mProcState = procState;
            mProcStateChangedMs = MemoryLimiter.now();
            int newBucket = getBucketLocked(mProcState);
            if (oldBucket == newBucket) {
                return;
            }
            if (isStateDependentLocked() || !isActiveBucket(oldBucket) || !isActiveBucket(newBucket)) {
                scalingChange = updateDisplayScalingActiveLocked();
            } else {
                return;
            }
            if (scalingChange != 1) {
                refreshLimitsLocked();
            }
        }
        applyDisplayScalingTransition(scalingChange, true);
    }

    /**
     * The Locked variant updates the layer, the source and the scaling flag under the lock.
     * Listener changes happen after release, and when scaling becomes active the manifest rebuild
     * also refreshes the limit.
     */
    void setDynamicLimits(MemoryLimiter$ProcessLimits limits) {
        int scalingChange;
        synchronized (this) {
            scalingChange = setDynamicLimitsLocked(limits);
        }
        applyDisplayScalingTransition(scalingChange, true);
    }

    /**
     * Returns the change code from updateDisplayScalingActiveLocked. Callers must pass it to
     * applyDisplayScalingTransition outside the lock.
     */
    private int setDynamicLimitsLocked(MemoryLimiter$ProcessLimits limits) {
        mDynamic = limits;
        computeSource();
        return updateDisplayScalingActiveLocked();
    }

    void setOverrideLimits(MemoryLimiter$ProcessLimits limits) {
        int scalingChange;
        synchronized (this) {
            scalingChange = setOverrideLimitsLocked(limits);
        }
        applyDisplayScalingTransition(scalingChange, true);
    }

    /**
     * Same contract as setDynamicLimitsLocked, but for the override layer, which outranks every
     * other layer.
     */
    private int setOverrideLimitsLocked(MemoryLimiter$ProcessLimits limits) {
        mOverride = limits;
        computeSource();
        return updateDisplayScalingActiveLocked();
    }

    /**
     * False while the manifest still waits for window metrics, even though mManifest then holds
     * budgets computed without them.
     */
    synchronized boolean hasConfiguredManifest() {
        return mManifest != null && !mRequiresWindowMetrics;
    }

    synchronized boolean requiresWindowMetrics() {
        return mRequiresWindowMetrics;
    }

    /**
     * Chooses the window metrics that manifest budgets are scaled by. Controllers with visible
     * activities win, then ones with any activities, then the largest-area other controller, then
     * the injector's metrics for a null controller. Entries with zero area or non-positive density
     * are skipped, and dead references are removed as they are met. Runs without the lock, relying
     * on the copy-on-write set.
     */
    WindowMetrics getWindowMetrics() {
        int sizedVisibleWpcs = 0;
        WindowMetrics visibleMetrics = null;
        long totalVisibleSizeSq = 0;
        float maxVisibleDensity = 0.0f;

        int sizedProcessWpcs = 0;
        WindowMetrics processLevelMetrics = null;
        long totalProcessLevelSizeSq = 0;
        float maxProcessLevelDensity = 0.0f;

        WindowMetrics activeMetrics = null;
        long maxActiveSize = -1;

        Iterator<MemoryLimiter$ControllerEnabled$WpcRef> wpcsIt = mWpcs.iterator();
        while (wpcsIt.hasNext()) {
            MemoryLimiter$ControllerEnabled$WpcRef wpcRef = wpcsIt.next();
            WindowProcessController wpc = (WindowProcessController) wpcRef.get();
            if (wpc == null) {
                mWpcs.remove(wpcRef);
            } else {
                WindowMetrics wpcMetrics = mController.mInjector.getWindowMetrics(wpc);
                if (wpcMetrics != null) {
                    Rect bounds = wpcMetrics.getBounds();
                    // A long product, so large bounds cannot overflow int. For example, 1080 x
                    // 2400 gives 2,592,000.
                    long size = (long) bounds.width() * bounds.height();
                    float density = wpcMetrics.getDensity();
                    if (size > 0 && !(density <= 0.0f)) {
                        if (wpc.hasVisibleActivities()) {
                            sizedVisibleWpcs++;
                            totalVisibleSizeSq += size;
                            if (density > maxVisibleDensity) {
                                maxVisibleDensity = density;
                            }
                            visibleMetrics = wpcMetrics;
                        } else if (wpc.hasActivities()) {
                            sizedProcessWpcs++;
                            totalProcessLevelSizeSq += size;
                            if (density > maxProcessLevelDensity) {
                                maxProcessLevelDensity = density;
                            }
                            processLevelMetrics = wpcMetrics;
                        } else if (size > maxActiveSize) {
                            activeMetrics = wpcMetrics;
                            maxActiveSize = size;
                        }
                    }
                }
            }
        }
        // A single visible controller is used as it is. Example: two visible controllers of
        // 1080x2400 at density 2.5 and 1080x1200 at 3.0 sum to 3,888,000. With the last width of
        // 1080, that becomes a 1080x3600 area at density 3.0.
        if (sizedVisibleWpcs != 1) {
            if (sizedVisibleWpcs > 1) {
                visibleMetrics = combineWindowMetrics(visibleMetrics.getBounds().width(), totalVisibleSizeSq, maxVisibleDensity);
            } else if (sizedProcessWpcs == 1) {
                visibleMetrics = processLevelMetrics;
            } else if (sizedProcessWpcs > 1) {
                visibleMetrics = combineWindowMetrics(processLevelMetrics.getBounds().width(), totalProcessLevelSizeSq, maxProcessLevelDensity);
            } else if (activeMetrics != null) {
                visibleMetrics = activeMetrics;
            } else {
                visibleMetrics = mController.mInjector.getWindowMetrics(null);
            }
        }
        return visibleMetrics;
    }

    // Builds metrics covering the combined area, keeping the given width when it divides the area evenly.
    private static WindowMetrics combineWindowMetrics(int initialWidth, long totalSize, float maxDensity) {
        int height;
        // Example: width 1080 with a total of 3,888,000 gives height 3600. If the width is zero or
        // does not divide the total, say 1000 and 2,500,001, the result is a 2,500,001 x 1 strip
        // capped at Integer.MAX_VALUE wide. That keeps the area but not the shape.
        if (initialWidth > 0 && totalSize % initialWidth == 0 && totalSize / initialWidth <= Integer.MAX_VALUE) {
            height = (int) (totalSize / initialWidth);
        } else {
            initialWidth = (int) Math.min(totalSize, Integer.MAX_VALUE);
            height = 1;
        }
        return new WindowMetrics(new Rect(0, 0, initialWidth, height), WindowInsets.CONSUMED, maxDensity);
    }

    /**
     * Called outside the lock. After each register, a check under the lock confirms that scaling
     * is still on and the controller is still tracked. If a teardown or removal ran in between,
     * the registration is undone so no listener is left behind. When no live controller exists,
     * the listener is registered for a null controller instead, and kept only while the set stays
     * empty.
     */
    private void registerWindowMetricsListeners() {
        boolean hasRegistration = false;
        Iterator<MemoryLimiter$ControllerEnabled$WpcRef> wpcsIt = mWpcs.iterator();
        while (wpcsIt.hasNext()) {
            MemoryLimiter$ControllerEnabled$WpcRef wpcRef = wpcsIt.next();
            WindowProcessController wpc = (WindowProcessController) wpcRef.get();
            if (wpc != null) {
                mController.mInjector.registerWindowMetricsListener(wpc, mWindowMetricsListener);
                boolean stillActive;
                synchronized (this) {
                    stillActive = mDisplayScalingActive && mWpcs.contains(wpcRef);
                }
                if (!stillActive) {
                    mController.mInjector.unregisterWindowMetricsListener(wpc, mWindowMetricsListener);
                }
                hasRegistration = true;
            } else {
                mWpcs.remove(wpcRef);
            }
        }
        if (!hasRegistration) {
            mController.mInjector.registerWindowMetricsListener(null, mWindowMetricsListener);
            boolean stillActive;
            synchronized (this) {
                stillActive = mDisplayScalingActive && mWpcs.isEmpty();
            }
            if (!stillActive) {
                mController.mInjector.unregisterWindowMetricsListener(null, mWindowMetricsListener);
            }
        }
    }

    private void unregisterWindowMetricsListeners() {
        unregisterWindowMetricsListeners(mWpcs);
    }

    /**
     * Unregisters from every live controller in wpcs, which may be a copy taken by teardownLocked,
     * and also removes dead references from mWpcs. If none was live, the null-controller
     * registration is undone instead.
     */
    final void unregisterWindowMetricsListeners(Collection<MemoryLimiter$ControllerEnabled$WpcRef> wpcs) {
        boolean hasRegistration = false;
        Iterator<MemoryLimiter$ControllerEnabled$WpcRef> wpcsIt = wpcs.iterator();
        while (wpcsIt.hasNext()) {
            MemoryLimiter$ControllerEnabled$WpcRef wpcRef = wpcsIt.next();
            WindowProcessController wpc = (WindowProcessController) wpcRef.get();
            if (wpc != null) {
                mController.mInjector.unregisterWindowMetricsListener(wpc, mWindowMetricsListener);
                hasRegistration = true;
            } else {
                mWpcs.remove(wpcRef);
            }
        }
        if (!hasRegistration) {
            mController.mInjector.unregisterWindowMetricsListener(null, mWindowMetricsListener);
        }
    }

    /**
     * Adds a controller for this process after pruning dead references. A duplicate or a dead
     * reference changes nothing. If scaling is on, the new controller gets the listener. Once it
     * is confirmed still active and tracked, the manifest is rebuilt, since the chosen metrics may
     * have changed.
     */
    void addWindowProcessController(MemoryLimiter$ControllerEnabled$WpcRef wpcRef) {
        if (wpcRef != null) {
            WindowProcessController wpc = (WindowProcessController) wpcRef.get();
            if (wpc == null) {
                return;
            }
            boolean scalingActive = false;
            synchronized (this) {
                Iterator<MemoryLimiter$ControllerEnabled$WpcRef> wpcsIt = mWpcs.iterator();
                while (wpcsIt.hasNext()) {
                    MemoryLimiter$ControllerEnabled$WpcRef oldWpcRef = wpcsIt.next();
                    if (oldWpcRef.get() == null) {
                        mWpcs.remove(oldWpcRef);
                    }
                }
                if (!mWpcs.add(wpcRef)) {
                    return;
                }
                if (mDisplayScalingActive) {
                    scalingActive = true;
                }
            }
            if (scalingActive) {
                mController.mInjector.registerWindowMetricsListener(wpc, mWindowMetricsListener);
                boolean stillActive;
                synchronized (this) {
                    stillActive = mDisplayScalingActive && mWpcs.contains(wpcRef);
                }
                if (!stillActive) {
                    mController.mInjector.unregisterWindowMetricsListener(wpc, mWindowMetricsListener);
                } else {
                    refreshManifestFromWindowMetrics();
                }
            }
        }
    }

    /**
     * Drops the given controllers. If scaling is on, the live ones are collected and unregistered
     * after the lock is released. The manifest is rebuilt only when something was actually removed
     * and scaling is still on.
     */
    void removeWindowProcessControllers(Collection<MemoryLimiter$ControllerEnabled$WpcRef> wpcRefs) {
        if (!wpcRefs.isEmpty()) {
            List<WindowProcessController> inactiveWpcs = null;
            boolean scalingActive;
            boolean removedScaledWpcs = false;
            synchronized (this) {
                Iterator<MemoryLimiter$ControllerEnabled$WpcRef> wpcsIt = mWpcs.iterator();
                while (wpcsIt.hasNext()) {
                    MemoryLimiter$ControllerEnabled$WpcRef oldWpcRef = wpcsIt.next();
                    if (oldWpcRef.get() == null) {
                        mWpcs.remove(oldWpcRef);
                    }
                }
                Iterator<MemoryLimiter$ControllerEnabled$WpcRef> wpcRefsIt = wpcRefs.iterator();
                while (wpcRefsIt.hasNext()) {
                    MemoryLimiter$ControllerEnabled$WpcRef wpcRef = wpcRefsIt.next();
                    boolean removed = mWpcs.remove(wpcRef);
                    if (removed) {
                        if (mDisplayScalingActive) {
                            WindowProcessController wpc = (WindowProcessController) wpcRef.get();
                            if (wpc != null) {
                                if (inactiveWpcs == null) {
                                    inactiveWpcs = new ArrayList<>(wpcRefs.size());
                                }
                                inactiveWpcs.add(wpc);
                            }
                        }
                        removedScaledWpcs = true;
                    }
                }
                scalingActive = removedScaledWpcs && mDisplayScalingActive;
            }
            if (inactiveWpcs != null) {
                int count = inactiveWpcs.size();
                for (int i = 0; i < count; i++) {
                    WindowProcessController wpc = inactiveWpcs.get(i);
                    mController.mInjector.unregisterWindowMetricsListener(wpc, mWindowMetricsListener);
                }
            }
            if (scalingActive) {
                refreshManifestFromWindowMetrics();
            }
        }
    }

    /**
     * A uid limiter ignores the metrics of the single controller and recomputes the choice over
     * all its controllers through getWindowMetrics.
     */
    final void onWpcWindowMetricsChanged(WindowMetrics windowMetrics) {
        if (mIsUidLimiter) {
            windowMetrics = getWindowMetrics();
        }
        if (windowMetrics != null) {
            onWindowMetricsChanged(windowMetrics);
        }
    }

    /**
     * Rebuilds the manifest layer from the given metrics, but only when the budgets scale with
     * display size. The transition is applied with refreshManifestFromMetrics false, because the
     * manifest was just built from these metrics. A uid limiter then reports itself to the uid
     * observer.
     */
    void onWindowMetricsChanged(WindowMetrics windowMetrics) {
        int scalingChange;
        synchronized (this) {
            if (mManifestBudgets != null && mManifestBudgets.hasDisplayScaling(mIsUidLimiter)) {
                mRequiresWindowMetrics = false;
                mManifest = manifestLimits(mManifestBudgets, mBaseline, windowMetrics);
                computeSource();
                refreshLimitsLocked();
                scalingChange = updateDisplayScalingActiveLocked();
            } else {
                return;
            }
        }
        applyDisplayScalingTransition(scalingChange, false);

        if (mIsUidLimiter) {
            mController.mUidObserver.updateUidWatching(mUid, this);
        }
    }

    /**
     * Scaling counts as active only for a ready limiter whose manifest layer is in force and whose
     * current bucket 1, 2 or 3 has a display-scaled budget. The check uses 100, 200 and 300, the
     * same values manifestLimits uses for the three tiers.
     */
    private boolean isDisplayScalingActiveLocked() {
        boolean active = false;
        if (mIsReady && mSource == 2 && mManifestBudgets != null) {
            int bucket = getBucketLocked(mProcState);
            switch (bucket) {
                case 1:
                    active = mManifestBudgets.isDisplayScaled(mIsUidLimiter, 100);
                    break;
                case 2:
                    active = mManifestBudgets.isDisplayScaled(mIsUidLimiter, 200);
                    break;
                case 3:
                    active = mManifestBudgets.isDisplayScaled(mIsUidLimiter, 300);
                    break;
            }
        }
        return active;
    }

    /**
     * Returns 1 when scaling just turned on, -1 when it just turned off, and 0 when it is
     * unchanged.
     */
    private int updateDisplayScalingActiveLocked() {
        boolean active = isDisplayScalingActiveLocked();
        if (mDisplayScalingActive != active) {
            mDisplayScalingActive = active;
            return mDisplayScalingActive ? 1 : -1;
        }
        return 0;
    }

    /**
     * Must be called without the lock, since the injector calls and getWindowMetrics run here. On
     * 1 the listeners are registered and, when asked, the manifest is rebuilt from current
     * metrics. On -1 they are all removed, and 0 does nothing.
     */
    private void applyDisplayScalingTransition(int change, boolean refreshManifestFromMetrics) {
        if (change == 1) {
            registerWindowMetricsListeners();
            if (refreshManifestFromMetrics) {
                refreshManifestFromWindowMetrics();
            }
        } else if (change == -1) {
            unregisterWindowMetricsListeners();
        }
    }

    /**
     * Metrics are read before taking the lock. With no metrics or no budgets the manifest is left
     * alone, but the limit is still refreshed, which sends any limit deferred by a caller that
     * skipped refreshLimitsLocked.
     */
    private void refreshManifestFromWindowMetrics() {
        WindowMetrics windowMetrics = getWindowMetrics();
        synchronized (this) {
            if (windowMetrics != null && mManifestBudgets != null) {
                mRequiresWindowMetrics = false;
                mManifest = manifestLimits(mManifestBudgets, mBaseline, windowMetrics);
                computeSource();
            }
            refreshLimitsLocked();
        }
    }

    /**
     * Marks the limiter not ready and turns scaling off. When scaling was on, it returns a copy of
     * the controllers to unregister outside the lock, taken before clearWpcs empties the set.
     * Otherwise it returns null, because no listeners were registered.
     */
    List<MemoryLimiter$ControllerEnabled$WpcRef> teardownLocked(boolean clearWpcs) {
        List<MemoryLimiter$ControllerEnabled$WpcRef> wpcsToTeardown = null;
        mIsReady = false;
        if (mDisplayScalingActive) {
            mDisplayScalingActive = false;
            wpcsToTeardown = List.copyOf(mWpcs);
        }
        if (clearWpcs) {
            mWpcs.clear();
        }
        return wpcsToTeardown;
    }

    void teardown(boolean clearWpcs) {
        List<MemoryLimiter$ControllerEnabled$WpcRef> wpcsToTeardown;
        synchronized (this) {
            wpcsToTeardown = teardownLocked(clearWpcs);
        }
        if (wpcsToTeardown != null) {
            unregisterWindowMetricsListeners(wpcsToTeardown);
        }
    }

    /**
     * A value of -2 removes the override. Any other value becomes one Limits with all three fields
     * equal, used for all three tiers. It must fit inside the layer returned by baseLimits(4), or
     * the exception is thrown before anything changes.
     */
    @Override
    public void setManualLimit(long bytes) {
        int scalingChange;
        synchronized (this) {
            if (bytes == -2) {
                scalingChange = setOverrideLimitsLocked(null);
            } else {
                MemoryLimiter$Limits limit = new MemoryLimiter$Limits(bytes, bytes, bytes);
                MemoryLimiter$ProcessLimits baseline = baseLimits(4);
                MemoryLimiter$ProcessLimits manualLimits = new MemoryLimiter$ProcessLimits(limit, limit, limit);
                if (!baseline.contains(manualLimits)) {
                    throw new MemoryLimiter$InvalidLimitsException(TextUtils.formatSimple("manual limit %s is too large", MemoryLimiter$Limits.limStr(bytes)));
                }
                scalingChange = setOverrideLimitsLocked(manualLimits);
            }
            // When scaling has just turned on, the refresh waits until
            // applyDisplayScalingTransition has rebuilt the manifest.
            if (scalingChange != 1) {
                refreshLimitsLocked();
            }
        }
        applyDisplayScalingTransition(scalingChange, true);
        if (mIsUidLimiter) {
            mController.mUidObserver.updateUidWatching(mUid, this);
        }
    }

    /**
     * A value of -2 removes the dynamic layer. Otherwise the budget is applied through withBudget
     * on top of the manifest layer, or on the baseline if there is none. Unlike setManualLimit,
     * the new layer is installed, listeners are updated and the uid observer is told before the
     * range exception is thrown, so the budget stays in force even when the caller gets the
     * exception.
     */
    @Override
    public void setBudget(long bytes) {
        boolean withinBaseline;
        MemoryLimiter$ProcessLimits baseline;
        int scalingChange;
        synchronized (this) {
            if (bytes == -2) {
                baseline = null;
                scalingChange = setDynamicLimitsLocked(null);
                withinBaseline = true;
            } else {
                baseline = baseLimits(3);
                withinBaseline = baseline.contains(bytes);
                scalingChange = setDynamicLimitsLocked(baseline.withBudget(bytes));
            }
            if (scalingChange != 1) {
                refreshLimitsLocked();
            }
        }
        applyDisplayScalingTransition(scalingChange, true);
        if (mIsUidLimiter) {
            mController.mUidObserver.updateUidWatching(mUid, this);
        }
        if (!withinBaseline) {
            throw new MemoryLimiter$InvalidLimitsException(TextUtils.formatSimple("budget %s exceeds %s", MemoryLimiter$Limits.limStr(bytes), baseline.toString()));
        }
    }

    @Override
    public String toString() {
        return TextUtils.formatSimple("pid=%d uid=%d", mPid, mUid);
    }

    /**
     * Higher layers win: override, then dynamic, then manifest, else baseline. Must run after any
     * layer field changes and before buckets or limits are read.
     */
    private void computeSource() {
        if (mOverride != null) {
            mSource = 4;
        } else if (mDynamic != null) {
            mSource = 3;
        } else if (mManifest != null) {
            mSource = 2;
        } else {
            mSource = 1;
        }
    }

    /**
     * Returns the layer named by mSource. It returns null only for an unknown source.
     */
    private MemoryLimiter$ProcessLimits activeLimitsLocked() {
        switch (mSource) {
            case 1:
                return mBaseline;
            case 2:
                return mManifest;
            case 3:
                return mDynamic;
            case 4:
                return mOverride;
            default:
                Transition$$ExternalSyntheticBUOutline0.m("invalid source ", mSource);
                return null;
        }
    }

    /**
     * True while the manifest is in force but still waits for window metrics and its budgets are
     * state dependent. Otherwise the active layer decides.
     */
    boolean isStateDependentLocked() {
        return (!(mSource == 2 && mRequiresWindowMetrics && mManifestBudgets != null && mManifestBudgets.isStateDependent(mIsUidLimiter))) ? activeLimitsLocked().isStateDependent() : true;
    }

    synchronized boolean isStateDependent() {
        return isStateDependentLocked();
    }

    /**
     * Builds a limiter, optionally replacing oldLimiterEnabled. Live controller references, the
     * proc state with its timestamp, and the dynamic and override layers carry over, while the
     * baseline and manifest are recomputed. Metrics are discarded when the budgets do not scale
     * with display size. When they do scale but no metrics were given, the manifest is built
     * without them and mRequiresWindowMetrics is set. maybeStart runs last, so the limiter may
     * register with the controller from inside the constructor.
     */
    MemoryLimiter$ControllerEnabled$LimiterEnabled(MemoryLimiter$ControllerEnabled controllerEnabled, int uid, String pkg, String name, boolean isUidLimiter, ManifestMemoryBudgets manifestBudgets, MemoryLimiter$ControllerEnabled$WpcRef wpcRef, WindowMetrics metrics, MemoryLimiter$ControllerEnabled$LimiterEnabled oldLimiterEnabled, boolean applyDisplayScalingChange) {
        boolean hasDisplayScaling;
        this.mController = controllerEnabled;
        mPid = -1;
        mLimit = null;
        mIsReady = false;
        mSource = 1;
        mDisplayScalingActive = false;
        mWpcs = new CopyOnWriteArraySet<>();
        mWindowMetricsListener = new MemoryLimiter$ControllerEnabled$WpcMetricsListener(this);
        mUid = uid;
        mPkg = pkg;
        mName = name;
        mIsUidLimiter = isUidLimiter;
        // Replaces the -1 set above: a uid limiter starts at pid 0.
        mPid = isUidLimiter ? 0 : -1;
        mBaseline = baselineLimits();
        mManifestBudgets = manifestBudgets;
        if (oldLimiterEnabled != null) {
            Iterator<MemoryLimiter$ControllerEnabled$WpcRef> it = oldLimiterEnabled.mWpcs.iterator();
            while (it.hasNext()) {
                MemoryLimiter$ControllerEnabled$WpcRef oldWpcRef = it.next();
                if (oldWpcRef.get() != null) {
                    mWpcs.add(oldWpcRef);
                }
            }
        }
        if (wpcRef != null && wpcRef.get() != null) {
            this.mWpcs.add(wpcRef);
        }
        if (this.mManifestBudgets == null || !this.mManifestBudgets.hasDisplayScaling(this.mIsUidLimiter)) {
            hasDisplayScaling = false;
        } else {
            hasDisplayScaling = true;
        }
        if (!hasDisplayScaling) {
            metrics = null;
        }
        boolean requiresWindowMetrics = false;
        if (hasDisplayScaling && metrics == null) {
            requiresWindowMetrics = true;
        }
        this.mRequiresWindowMetrics = requiresWindowMetrics;
        this.mManifest = manifestLimits(this.mManifestBudgets, this.mBaseline, metrics);
        if (oldLimiterEnabled != null) {
            this.mProcState = oldLimiterEnabled.mProcState;
            this.mProcStateChangedMs = oldLimiterEnabled.mProcStateChangedMs;
            this.mDynamic = oldLimiterEnabled.mDynamic;
            this.mOverride = oldLimiterEnabled.mOverride;
        } else {
            // A new limiter starts at proc state -1, which getBucketLocked may map to bucket 1.
            this.mProcState = ActivityManager.PROCESS_STATE_UNKNOWN;
            this.mProcStateChangedMs = MemoryLimiter.now();
        }
        computeSource();
        maybeStart(false, applyDisplayScalingChange);
    }

    /**
     * Applies any display scaling change right after starting.
     */
    MemoryLimiter$ControllerEnabled$LimiterEnabled(MemoryLimiter$ControllerEnabled controllerEnabled, int uid, String pkg, String name, boolean isUidLimiter, ManifestMemoryBudgets manifestBudgets, MemoryLimiter$ControllerEnabled$WpcRef wpcRef, WindowMetrics metrics, MemoryLimiter$ControllerEnabled$LimiterEnabled oldLimiterEnabled) {
        this(controllerEnabled, uid, pkg, name, isUidLimiter, manifestBudgets, wpcRef, metrics, oldLimiterEnabled, true);
    }

    /**
     * Identity is uid plus pid only. Package, name and limiter kind are ignored.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof MemoryLimiter$ControllerEnabled$LimiterEnabled) {
            MemoryLimiter$ControllerEnabled$LimiterEnabled that = (MemoryLimiter$ControllerEnabled$LimiterEnabled) object;
            if (this.mUid == that.mUid && this.mPid == that.mPid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: uid 10050 and pid 1234 give (527 + 10050) * 31 + 1234 = 329,121.
     */
    @Override
    public int hashCode() {
        return (31 * ((17 * 31) + this.mUid)) + this.mPid;
    }

    /**
     * Picks the fixed baseline. Uids below 10000 or exempt packages get the controller's system
     * limits, and a uid the injector reports as restricted PCC gets the restricted-PCC limits. Any
     * other uid gets the user uid or pid limits, depending on the limiter kind.
     */
    private MemoryLimiter$ProcessLimits baselineLimits() {
        if (this.mUid < Process.FIRST_APPLICATION_UID || this.mController.isExempt(this.mPkg)) {
            return this.mController.mSystemAppLimits;
        }
        if (this.mController.mInjector.isRestrictedPccUid(this.mUid, this.mPkg)) {
            return MemoryLimiter$ProcessLimits.sRestrictedPccProcessLimits;
        }
        return this.mIsUidLimiter ? this.mController.mUserUidLimits : this.mController.mUserPidLimits;
    }

    /**
     * Returns null when there are no budgets for this limiter kind, which leaves the manifest
     * layer unset. Otherwise each tier (100 with foreground, 200 with perceptible, 300 with
     * background) takes its budget on top of the matching baseline tier, or keeps the baseline
     * tier unchanged when no budget exists.
     */
    private MemoryLimiter$ProcessLimits manifestLimits(ManifestMemoryBudgets budgets, MemoryLimiter$ProcessLimits baseline, WindowMetrics windowMetrics) {
        if (budgets == null || !budgets.hasBudgets(this.mIsUidLimiter)) {
            return null;
        }
        MemoryBudgetInfo fgInfo = budgets.getBudget(this.mIsUidLimiter, 100);
        MemoryBudgetInfo vsblInfo = budgets.getBudget(this.mIsUidLimiter, 200);
        MemoryBudgetInfo bgInfo = budgets.getBudget(this.mIsUidLimiter, 300);
        MemoryLimiter$Limits fg = budgetLimit(fgInfo, baseline.foreground(), windowMetrics);
        MemoryLimiter$Limits vsbl = budgetLimit(vsblInfo, baseline.perceptible(), windowMetrics);
        MemoryLimiter$Limits bg = budgetLimit(bgInfo, baseline.background(), windowMetrics);
        return new MemoryLimiter$ProcessLimits(fg, vsbl, bg);
    }

    /**
     * calculateBudgetInBytes receives windowMetrics, which is null when metrics are not yet known
     * or the budgets do not scale with display size.
     */
    private static MemoryLimiter$Limits budgetLimit(MemoryBudgetInfo budgetInfo, MemoryLimiter$Limits baseline, WindowMetrics windowMetrics) {
        return budgetInfo != null ? baseline.withBudget(budgetInfo.calculateBudgetInBytes(windowMetrics)) : baseline;
    }
}
