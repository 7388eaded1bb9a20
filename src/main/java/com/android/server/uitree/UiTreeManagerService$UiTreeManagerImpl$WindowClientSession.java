/*
 * Per-window registration state that the manager reads and writes under its lock: owner uid, the
 * client to notify, last reported ids and scrolling flag, coalescing slots for pending output, and
 * the last accepted report time. Linking to the window token's death makes binderDied remove
 * exactly this session.
 */
package com.android.server.uitree;

import android.os.IBinder;
import android.os.RemoteException;
import android.view.uitree.IUiTreeClient;
import android.view.uitree.UiTreeSnapshot;

final class UiTreeManagerService$UiTreeManagerImpl$WindowClientSession implements IBinder.DeathRecipient {
    final int mCallingUid;
    final IUiTreeClient mViewRootClient;
    final IBinder mWindowToken;
    int mLastDisplayId;
    int mLastWindowId = 0;
    boolean mLastReportedScrolling = false;
    /**
     * A non-null slot means a flush is already posted; the flush takes and clears it.
     */
    UiTreeSnapshot mPendingSnapshotToSend = null;
    Boolean mPendingScrollingStateToSend = null;
    boolean mHasReportedSnapshot = false;
    /**
     * -1 means no accepted snapshot yet, which also lets the next report pass the rate limit.
     */
    long mLastSnapshotReportUptimeMs = -1;
    final UiTreeManagerService$UiTreeManagerImpl mImpl;

    UiTreeManagerService$UiTreeManagerImpl$WindowClientSession(UiTreeManagerService$UiTreeManagerImpl impl, IBinder windowToken, IUiTreeClient viewRootClient, int callingUid) {
        this.mImpl = impl;
        this.mWindowToken = windowToken;
        this.mViewRootClient = viewRootClient;
        this.mCallingUid = callingUid;
    }

    /**
     * Returns false if the token's process is already gone; registerClient then discards the
     * session.
     */
    boolean linkDeathRecipient() {
        try {
            this.mWindowToken.linkToDeath(this, 0);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    void unlinkDeathRecipient() {
        try {
            this.mWindowToken.unlinkToDeath(this, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void binderDied() {
        // Passes itself with uid -1, so only this exact session is removed, whatever its owner.
        this.mImpl.removeClientAndNotify(this.mWindowToken, this, -1);
    }
}
