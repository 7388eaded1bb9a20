/*
 * Runs the limiter controller's work on one looper thread: each message's what selects an
 * operation, arg1 carries the pid and arg2 the uid, and most operations call static MemoryLimiter
 * methods with the native pointer from controller.mNative. It also changes controller state: the
 * ignored uid, the uid observer registration and mInitialized. Once shutdown has run, mOpen stays
 * false, and every later message except the latch one is logged and dropped.
 */
package com.android.server.am;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Slog;

import java.util.concurrent.CountDownLatch;

/**
 * Handles messages posted to the limiter controller's looper.
 */
class ControllerEnabledHandler extends Handler {
    final ControllerEnabled controller;

    /**
     * Written only by shutdown, which runs only from handleMessage, so this flag is touched on the
     * looper thread alone.
     */
    private boolean mOpen = true;

    ControllerEnabledHandler(ControllerEnabled controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        // Latch signals are handled even after shutdown.
        if (msg.what == 6) {
            ((CountDownLatch) msg.obj).countDown();
            return;
        }

        if (!mOpen) {
            Slog.i("MemoryLimiter", "discarding " + msg.what);
            return;
        }

        final long nativePtr = controller.mNative.get();
        final int pid = msg.arg1;
        final int uid = msg.arg2;

        switch (msg.what) {
            case 0:
                if (!controller.shouldIgnore(uid)) {
                    MemoryLimiter.startLimiter(nativePtr, pid, uid);
                }
                break;

            case 1:
                if (msg.obj != null && !controller.shouldIgnore(uid)) {
                    final Limits limits = (Limits) msg.obj;
                    final long high = limits.memHigh;
                    final long max = limits.memMax;
                    // Expedited when either limit is non-negative: high -1 with max 4096 gives
                    // true, while high -1 with max -1 gives false.
                    final boolean writesExpedited = high >= 0 || max >= 0;
                    final long traceCookie =
                            MemoryLimiter.configureLimiter(
                                    nativePtr, pid, uid, high, max, limits.swapMax,
                                    writesExpedited);
                    controller.logHighWriteDuration(pid, uid, high, traceCookie);
                }
                break;

            case 2:
                final Boolean update = (Boolean) msg.obj;
                if (update) {
                    MemoryLimiter.configureLimiter(
                            nativePtr, 0, uid, -2, -2, -2, false);
                }
                // Read before mIgnoredUid changes so the log shows both the new and the previous
                // value; a false update resets the ignored uid to -1.
                String oldUid = controller.ignoredUid();
                controller.mIgnoredUid.set(update ? uid : -1);
                Slog.i("MemoryLimiter", "ignoring "
                        + controller.ignoredUid() + " was " + oldUid);
                break;

            case 3:
                shutdown();
                break;

            case 5:
                controller.initializeExemptList();
                if (controller.mUserUidLimits.isStateDependent()) {
                    controller.mInjector.registerUidObserver(controller.mUidObserver);
                }
                // Set only after the exempt list is built and any observer registration is done.
                controller.mInitialized = true;
                break;

            default:
                Slog.e("MemoryLimiter", "invalid message: op=" + msg.what);
        }
    }

    private void shutdown() {
        synchronized (controller.mDumpLock) {
            final long nativePtr = controller.mNative.get();
            // The pointer is cleared before the service is closed, and both happen under
            // mDumpLock, so a reader holding that lock sees either the live pointer or 0.
            controller.mNative.set(0L);
            MemoryLimiter.closeService(nativePtr);
        }
        controller.mInjector.unregisterUidObserver(controller.mUidObserver);
        mOpen = false;
        Slog.i("MemoryLimiter", "shutdown");
    }
}
