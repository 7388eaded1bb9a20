package com.android.server.am.pli;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Treat a registration as immutable */
final class ListenerRegistration {
    /**
     * All fields are final. Only the value inside mActive changes, and a replacing registration
     * may share the same AtomicBoolean instance.
     */
    final ProcessLifecycleInfoListener mListener;
    final long mInterestMask;
    final Executor mExecutor;

    /**
     * Set to false when the registration is removed. Dispatch tasks already submitted to the
     * executor re-check it before delivering, so a racing removal is never followed by a delivery.
     */
    final AtomicBoolean mActive;

    ListenerRegistration(ProcessLifecycleInfoListener listener, long interestMask,
            Executor executor, AtomicBoolean active) {
        mListener = listener;
        mInterestMask = interestMask;
        mExecutor = executor;
        mActive = active;
    }
}
