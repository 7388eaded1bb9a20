/*
 * Holds a weakly keyed set of LimiterEnabled objects, with every value null, so a limiter no
 * longer referenced elsewhere can drop out; each method synchronizes on this map object.
 */
package com.android.server.am;

import android.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

class ControllerEnabledLimiterMap {
    private final WeakHashMap<LimiterEnabled, Object> mLimiters = new WeakHashMap<>();

    void add(@NonNull LimiterEnabled limiter) {
        synchronized (this) {
            mLimiters.put(limiter, null);
        }
    }

    void remove(@NonNull LimiterEnabled limiter) {
        synchronized (this) {
            mLimiters.remove(limiter);
        }
    }

    /**
     * Linear scan that returns the first limiter matching both uid and pid, or null when none
     * matches.
     */
    LimiterEnabled get(int uid, int pid) {
        synchronized (this) {
            Iterator<LimiterEnabled> it = mLimiters.keySet().iterator();
            while (it.hasNext()) {
                LimiterEnabled limiter = it.next();
                if (limiter.mUid == uid && limiter.mPid == pid) {
                    return limiter;
                }
            }
        }

        return null;
    }

    @NonNull
    List<LimiterEnabled> getAll() {
        synchronized (this) {
            // Returns a copy, so callers can remove entries while looping over it.
            return new ArrayList<>(mLimiters.keySet());
        }
    }

    int size() {
        synchronized (this) {
            return mLimiters.size();
        }
    }
}
