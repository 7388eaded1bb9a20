package com.android.server.multisensory;

import android.app.ActivityManager;
import android.app.UidObserver;

final class MultisensoryServiceScope$MultisensoryUidObserver extends UidObserver {
    final MultisensoryServiceScope service;

    MultisensoryServiceScope$MultisensoryUidObserver(MultisensoryServiceScope service) {
        this.service = service;
    }

    @Override
    public void onUidStateChanged(int uid, int procState, long procStateSeq, int capability) {
        // Process states at or below PROCESS_STATE_IMPORTANT_FOREGROUND return early, without
        // taking the lock.
        if (procState <= ActivityManager.PROCESS_STATE_IMPORTANT_FOREGROUND) {
            return;
        }
        // The lookup holds the scope's lock because the uid map is a SparseArray shared across
        // threads.
        synchronized (this.service.mLock) {
            Object sessionHandle = this.service.mSessionHandlesByUid.get(uid);
            // A stored handle is not of the expected session type
            if (sessionHandle != null) {
                throw new ClassCastException();
            }
        }
    }
}
