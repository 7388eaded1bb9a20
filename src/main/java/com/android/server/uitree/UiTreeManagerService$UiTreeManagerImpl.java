/*
 * Brokers UI tree data between app windows and subscribers holding RETRIEVE_UI_TREE. Windows
 * register one client per window token and report settled snapshots and scrolling state. Each
 * report is checked against subscriber presence, owner uid, focus and a rate limit, coalesced into
 * one pending slot per session, and broadcast to every listener on the foreground handler.
 * Presence changes are pushed to clients or bare window tokens so they start or stop reporting.
 * mLock guards sessions, focus and subscriber state, while mWmRegistrationLock serializes
 * attaching focus and removal listeners to the window manager; without a window manager every
 * registered window counts as active.
 */
package com.android.server.uitree;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Slog;
import android.view.IWindow;
import android.view.uitree.IUiTreeChangeListener;
import android.view.uitree.IUiTreeClient;
import android.view.uitree.IUiTreeManager;
import android.view.uitree.UiTreeSnapshot;

import com.android.internal.util.DumpUtils;
import com.android.server.FgThread;
import com.android.server.wm.WindowManagerInternal;
import com.android.server.wm.WindowManagerInternal$OnWindowRemovedListener;
import com.android.server.wm.WindowManagerInternal$WindowFocusChangeListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class UiTreeManagerService$UiTreeManagerImpl extends IUiTreeManager.Stub {
    /**
     * Caps new sessions per uid; a same-uid re-registration for an existing token replaces a
     * session and is not counted.
     */
    static final int MAX_SESSIONS_PER_UID = 64;
    /**
     * Reports at 1000, 1059 and 1060 ms: the second is dropped and the third is accepted.
     */
    static final long MIN_SNAPSHOT_REPORT_INTERVAL_MS = 60;
    /**
     * Transaction code that onTransact pre-checks; its parcel is read as the interface token
     * followed by the window token.
     */
    static final int TRANSACTION_REPORT_UI_TREE_SETTLED = 5;
    private final Context mContext;
    private final Handler mDispatchHandler;
    /**
     * Set by focus changes, filled from a window manager query when listeners attach, and cleared
     * on removal of that window or when subscribers leave.
     */
    private IBinder mFocusedWindowToken;
    private final Object mLock = new Object();
    /**
     * One session per window token; lookups use the binder's equals and hashCode.
     */
    private final ArrayMap<IBinder, UiTreeManagerService$UiTreeManagerImpl$WindowClientSession> mWindowTokenToClientSession =
            new ArrayMap<>();
    /**
     * When a listener's process dies the registry drops it and calls onCallbackDied, which
     * recomputes subscriber presence.
     */
    private final RemoteCallbackList mUiTreeChangeListeners = new RemoteCallbackList() {
        @Override
        public void onCallbackDied(IInterface callback) {
            onCallbackDied((IUiTreeChangeListener) callback);
        }

        public void onCallbackDied(IUiTreeChangeListener listener) {
            handleSubscriberRemoved();
        }
    };
    /**
     * Cached registry state, kept in step under mLock; most gates read it instead of counting
     * listeners.
     */
    private boolean mHasSubscribers = false;
    private final Object mWmRegistrationLock = new Object();
    /**
     * Written only inside mWmRegistrationLock; volatile so it can be read without that lock.
     */
    private volatile boolean mWmListenersRegistered = false;
    /**
     * Null means focus is not tracked through listeners and every session is treated as active.
     */
    private volatile WindowManagerInternal mWindowManagerInternal;
    /**
     * Clock for the snapshot rate limit; the package-private constructor can substitute it.
     */
    private final LongSupplier mUptimeMillisSupplier;
    private final WindowManagerInternal$WindowFocusChangeListener mWindowFocusListener;
    private final WindowManagerInternal$OnWindowRemovedListener mWindowRemovedListener;

    /**
     * Listener adapters are built first so reconcileWmListeners can register them later; a window
     * manager passed here is only stored, and nothing is registered until a subscriber arrives.
     */
    UiTreeManagerService$UiTreeManagerImpl(Context context, WindowManagerInternal windowManagerInternal, LongSupplier uptimeMillisSupplier) {
        this.mWindowFocusListener = new UiTreeManagerService$UiTreeManagerImpl$WindowFocusAdapter(this);
        this.mWindowRemovedListener = new UiTreeManagerService$UiTreeManagerImpl$WindowRemovedAdapter(this);
        this.mContext = context;
        this.mDispatchHandler = FgThread.getHandler();
        this.mUptimeMillisSupplier = uptimeMillisSupplier;
        if (windowManagerInternal != null) {
            onSystemServiceStart(windowManagerInternal);
        }
    }

    public UiTreeManagerService$UiTreeManagerImpl(Context context, WindowManagerInternal windowManagerInternal) {
        this(context, windowManagerInternal, new LongSupplier() {
            @Override
            public final long getAsLong() {
                return SystemClock.uptimeMillis();
            }
        });
    }

    /**
     * Only stores the reference; existing subscribers or clients are not revisited here.
     */
    void onSystemServiceStart(WindowManagerInternal windowManagerInternal) {
        this.mWindowManagerInternal = windowManagerInternal;
    }

    /**
     * Prefers the focus derived from window states and falls back to the other focus query when
     * that returns null.
     */
    private static IBinder queryFocusedWindowToken(WindowManagerInternal wmInternal) {
        IBinder windowToken = wmInternal.getFocusedWindowTokenFromWindowStates();
        return windowToken != null ? windowToken : wmInternal.getFocusedWindowToken();
    }

    private void enforceRetrieveUiTreePermission() {
        this.mContext.enforceCallingOrSelfPermission("android.permission.RETRIEVE_UI_TREE", "Requires RETRIEVE_UI_TREE permission");
    }

    /**
     * Adds a subscriber. The first one starts window reporting; each later one resets the rate
     * limit and asks active clients for a forced snapshot. All remote calls are posted to the
     * handler instead of being made under mLock.
     */
    public void registerUiTreeChangeListener(IUiTreeChangeListener listener) {
        enforceRetrieveUiTreePermission();
        if (listener == null) {
            return;
        }
        // Read before clearing identity, after which Binder would report this process.
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        long identity = Binder.clearCallingIdentity();
        try {
            PackageManager pm = this.mContext.getPackageManager();
            String[] uidPackages = pm != null ? pm.getPackagesForUid(callingUid) : null;
            // Arrays.toString(null) gives "null" when there is no package manager or no packages.
            UiTreeManagerService$UiTreeManagerImpl$SubscriberCookie cookie = new UiTreeManagerService$UiTreeManagerImpl$SubscriberCookie(callingUid, callingPid, Arrays.toString(uidPackages));
            // Local copy of the volatile field so the decision inside the lock and the reconcile
            // step after it use the same value.
            WindowManagerInternal wmInternal = this.mWindowManagerInternal;
            boolean needsWmReconcile = false;
            synchronized (this.mLock) {
                // Taken from the cached flag, so it reflects the state before this registration.
                boolean wasEmpty = !this.mHasSubscribers;
                this.mUiTreeChangeListeners.register(listener, cookie);
                // Recomputed from the registry instead of set to true, because register fails if
                // the listener's process has already died.
                this.mHasSubscribers = this.mUiTreeChangeListeners.getRegisteredCallbackCount() > 0;
                if (wasEmpty) {
                    if (this.mHasSubscribers) {
                        needsWmReconcile = true;
                        // Without a window manager no listener attachment will announce presence,
                        // so clients are told here; with one, reconcileWmListeners does it after
                        // the lock is released.
                        if (wmInternal == null) {
                            final List<IUiTreeClient> clients = getActiveClientsLocked();
                            if (!clients.isEmpty()) {
                                this.mDispatchHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToClients(clients, true);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    if (this.mHasSubscribers) {
                        // Resetting the rate limit keeps the forced snapshot requested below from
                        // being dropped.
                        allowImmediateForcedSnapshotLocked();
                        final List<IUiTreeClient> clients = getActiveClientsLocked();
                        if (!clients.isEmpty()) {
                            this.mDispatchHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    UiTreeManagerService$UiTreeManagerImpl.requestSnapshotFromClients(clients, true);
                                }
                            });
                        } else {
                            // No client for the focused window: the focused window token itself is
                            // addressed, with this manager passed along.
                            final IBinder focusedToken = this.mFocusedWindowToken;
                            if (focusedToken != null) {
                                this.mDispatchHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToWindow(focusedToken, true, UiTreeManagerService$UiTreeManagerImpl.this);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            // Called after mLock is released because reconcileWmListeners takes
            // mWmRegistrationLock and then mLock; taking them in the reverse order could deadlock.
            if (needsWmReconcile && wmInternal != null) {
                reconcileWmListeners();
            }
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Removes a subscriber; when it was the last, every session is torn down and the window
     * manager listeners are detached. An unknown listener changes nothing, as the count and cached
     * flag stay equal.
     */
    public void unregisterUiTreeChangeListener(IUiTreeChangeListener listener) {
        enforceRetrieveUiTreePermission();
        if (listener == null) {
            return;
        }
        long identity = Binder.clearCallingIdentity();
        try {
            synchronized (this.mLock) {
                this.mUiTreeChangeListeners.unregister(listener);
                notifyClientsOfSubscriberPresenceLocked();
            }
            reconcileWmListeners();
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    // Drops settled-tree reports that would be rejected anyway before the snapshot is unparceled.
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == TRANSACTION_REPORT_UI_TREE_SETTLED) {
            IBinder windowToken = null;
            // The position is restored in finally so the regular stub dispatch reads the parcel
            // from the start, whether the pre-check passes or throws.
            int dataStartPos = data.dataPosition();
            try {
                data.enforceInterface("android.view.uitree.IUiTreeManager");
                windowToken = data.readStrongBinder();
                if (!canAcceptSnapshotFromCaller(windowToken, Binder.getCallingUid(), this.mUptimeMillisSupplier.getAsLong())) {
                    // Ends the transaction as handled without unparceling the snapshot or calling
                    // reportUiTreeSettled.
                    return true;
                }
            } finally {
                data.setDataPosition(dataStartPos);
            }
        }
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Same gates as reportUiTreeSettled, but it records nothing; the real call checks again and
     * stores the time. Example: last accepted at 500 ms, a call at 540 gives 40 < 60 and is
     * rejected, while one at 560 passes. A null token, missing session, other uid or inactive
     * token also returns false.
     */
    private boolean canAcceptSnapshotFromCaller(IBinder windowToken, int callingUid, long nowMs) {
        UiTreeManagerService$UiTreeManagerImpl$WindowClientSession clientSession;
        if (windowToken != null) {
            synchronized (this.mLock) {
                if (this.mHasSubscribers && (clientSession = this.mWindowTokenToClientSession.get(windowToken)) != null && clientSession.mCallingUid == callingUid && isWindowTokenActiveLocked(windowToken)) {
                    return clientSession.mLastSnapshotReportUptimeMs == -1 || nowMs - clientSession.mLastSnapshotReportUptimeMs >= MIN_SNAPSHOT_REPORT_INTERVAL_MS;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Registers or replaces the client for a window token. With a window manager, it is refused
     * while there are no subscribers; without one, it is kept. Presence is posted only when
     * subscribers exist, as true just for the active window.
     */
    public void registerClient(IBinder windowToken, final IUiTreeClient client) {
        if (windowToken == null || client == null) {
            return;
        }
        // Stored as the session owner and compared against callers of the report methods and
        // unregisterClient.
        int callingUid = Binder.getCallingUid();
        long identity = Binder.clearCallingIdentity();
        try {
            synchronized (this.mLock) {
                if (!this.mHasSubscribers && this.mWindowManagerInternal != null) {
                    return;
                }
                UiTreeManagerService$UiTreeManagerImpl$WindowClientSession existingSession = this.mWindowTokenToClientSession.get(windowToken);
                if (existingSession != null) {
                    if (existingSession.mCallingUid != callingUid) {
                        Slog.w("UiTreeManagerService", "Rejecting registerClient for windowToken already owned by another UID");
                        return;
                    } else {
                        // Same uid re-registering: the old session is removed and unlinked, and
                        // its ids, scrolling flag and rate-limit time are not carried over.
                        this.mWindowTokenToClientSession.remove(windowToken);
                        existingSession.unlinkDeathRecipient();
                    }
                } else if (countSessionsForUidLocked(callingUid) >= MAX_SESSIONS_PER_UID) {
                    Slog.w("UiTreeManagerService", "Rejecting registerClient for UID " + callingUid + ": exceeded max sessions per UID (" + MAX_SESSIONS_PER_UID + ")");
                    return;
                }
                final UiTreeManagerService$UiTreeManagerImpl$WindowClientSession clientSession = new UiTreeManagerService$UiTreeManagerImpl$WindowClientSession(this, windowToken, client, callingUid);
                // A dead token fails the link and nothing is stored.
                if (!clientSession.linkDeathRecipient()) {
                    return;
                }
                this.mWindowTokenToClientSession.put(windowToken, clientSession);
                if (this.mHasSubscribers) {
                    // Computed under the lock so the posted message reflects focus at registration
                    // time.
                    final boolean isActive = isWindowTokenActiveLocked(windowToken);
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToClient(client, isActive);
                        }
                    });
                }
            }
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Only a session owned by the caller's uid is removed; a mismatch removes nothing and leaves
     * focus alone.
     */
    public void unregisterClient(IBinder windowToken) {
        if (windowToken == null) {
            return;
        }
        int callingUid = Binder.getCallingUid();
        long identity = Binder.clearCallingIdentity();
        try {
            removeClientAndNotify(windowToken, null, callingUid);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Accepts a snapshot only after the subscriber, owner, active-window and rate-limit checks,
     * then records the time, ids and reported flag. Snapshots coalesce: if one is still pending,
     * the newer one overwrites it and no second message is posted, so a flush sends only the
     * latest.
     */
    public void reportUiTreeSettled(IBinder windowToken, UiTreeSnapshot snapshot) {
        if (windowToken == null || snapshot == null) {
            return;
        }
        final int callingUid = Binder.getCallingUid();
        // Read once before taking the lock and used for both the check and the stored time.
        long nowMs = this.mUptimeMillisSupplier.getAsLong();
        synchronized (this.mLock) {
            if (!this.mHasSubscribers) {
                return;
            }
            final UiTreeManagerService$UiTreeManagerImpl$WindowClientSession clientSession = this.mWindowTokenToClientSession.get(windowToken);
            if (clientSession == null || clientSession.mCallingUid != callingUid) {
                Slog.w("UiTreeManagerService", "Ignoring reportUiTreeSettled from unregistered window token or mismatched UID");
                return;
            }
            if (!isWindowTokenActiveLocked(windowToken)) {
                return;
            }
            if (clientSession.mLastSnapshotReportUptimeMs != -1 && nowMs - clientSession.mLastSnapshotReportUptimeMs < MIN_SNAPSHOT_REPORT_INTERVAL_MS) {
                return;
            }
            // Recorded when accepted, not when delivered, so a report overwritten before the flush
            // still counts against the limit.
            clientSession.mLastSnapshotReportUptimeMs = nowMs;
            // Kept so removal can later broadcast an empty snapshot carrying these ids.
            clientSession.mLastDisplayId = snapshot.getDisplayId();
            clientSession.mLastWindowId = snapshot.getWindowId();
            clientSession.mHasReportedSnapshot = true;
            boolean needToPost = clientSession.mPendingSnapshotToSend == null;
            clientSession.mPendingSnapshotToSend = snapshot;
            if (needToPost) {
                this.mDispatchHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        UiTreeManagerService$UiTreeManagerImpl.this.flushPendingSnapshot(clientSession);
                    }
                });
            }
        }
    }

    /**
     * Runs on the dispatch handler. It takes and clears the slot under the lock and broadcasts
     * outside it. A null slot means focus loss, removal or subscriber teardown discarded the
     * snapshot first.
     */
    private void flushPendingSnapshot(UiTreeManagerService$UiTreeManagerImpl$WindowClientSession clientSession) {
        UiTreeSnapshot toDispatch;
        synchronized (this.mLock) {
            toDispatch = clientSession.mPendingSnapshotToSend;
            clientSession.mPendingSnapshotToSend = null;
        }
        if (toDispatch != null) {
            dispatchUiTreeSettled(toDispatch);
        }
    }

    /**
     * Forwards only changes of a session's scrolling state and drops repeats. Pending values
     * coalesce: true then false before the flush runs sends only false, so listeners never see the
     * true.
     */
    public void reportUiTreeMotionStateChanged(IBinder windowToken, boolean scrolling) {
        if (windowToken == null) {
            return;
        }
        final int callingUid = Binder.getCallingUid();
        synchronized (this.mLock) {
            if (!this.mHasSubscribers) {
                return;
            }
            final UiTreeManagerService$UiTreeManagerImpl$WindowClientSession clientSession = this.mWindowTokenToClientSession.get(windowToken);
            if (clientSession == null || clientSession.mCallingUid != callingUid) {
                Slog.w("UiTreeManagerService", "Ignoring reportUiTreeMotionStateChanged from unregistered window token or mismatched UID");
                return;
            }
            if (!isWindowTokenActiveLocked(windowToken)) {
                return;
            }
            if (clientSession.mLastReportedScrolling != scrolling) {
                clientSession.mLastReportedScrolling = scrolling;
                boolean needToPost = clientSession.mPendingScrollingStateToSend == null;
                clientSession.mPendingScrollingStateToSend = Boolean.valueOf(scrolling);
                if (needToPost) {
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.this.flushPendingScrollingState(clientSession);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the handler; a null slot means a focus change or removal already cleared it.
     */
    private void flushPendingScrollingState(UiTreeManagerService$UiTreeManagerImpl$WindowClientSession clientSession) {
        Boolean toDispatch;
        synchronized (this.mLock) {
            toDispatch = clientSession.mPendingScrollingStateToSend;
            clientSession.mPendingScrollingStateToSend = null;
        }
        if (toDispatch != null) {
            dispatchMotionStateChanged(toDispatch.booleanValue());
        }
    }

    /**
     * Called from the window manager listener. Under the lock it swaps the focused token, clears
     * pending output of windows losing activity, and posts notifications in this order: scrolling
     * stopped, batch deactivations, the old window's deactivation, then the new window's
     * activation.
     */
    public void onWindowFocusChanged(IBinder focusedWindowToken) {
        synchronized (this.mLock) {
            // Repeated focus on the same token is ignored, so no duplicate presence messages are
            // sent.
            if (Objects.equals(this.mFocusedWindowToken, focusedWindowToken)) {
                return;
            }
            IBinder previousFocusedWindowToken = this.mFocusedWindowToken;
            this.mFocusedWindowToken = focusedWindowToken;
            // Focus is recorded even without subscribers, but nothing is sent.
            if (this.mHasSubscribers) {
                IUiTreeClient previousViewRoot = null;
                List<IUiTreeClient> clientsToDeactivate = null;
                boolean batchNeedsScrollingReset = false;
                if (previousFocusedWindowToken != null) {
                    UiTreeManagerService$UiTreeManagerImpl$WindowClientSession prevSession = this.mWindowTokenToClientSession.get(previousFocusedWindowToken);
                    if (prevSession != null) {
                        previousViewRoot = prevSession.mViewRootClient;
                        prevSession.mPendingSnapshotToSend = null;
                        prevSession.mPendingScrollingStateToSend = null;
                        // The old window is no longer active, so its later reports are ignored;
                        // one scrolling-stopped event keeps listeners from holding a stale true.
                        if (prevSession.mLastReportedScrolling) {
                            prevSession.mLastReportedScrolling = false;
                            batchNeedsScrollingReset = true;
                        }
                    }
                } else if (this.mWindowManagerInternal == null) {
                    for (int i = 0; i < this.mWindowTokenToClientSession.size(); i++) {
                        UiTreeManagerService$UiTreeManagerImpl$WindowClientSession session = this.mWindowTokenToClientSession.valueAt(i);
                        if (!Objects.equals(session.mWindowToken, focusedWindowToken)) {
                            if (clientsToDeactivate == null) {
                                clientsToDeactivate = new ArrayList<>();
                            }
                            clientsToDeactivate.add(session.mViewRootClient);
                            session.mPendingSnapshotToSend = null;
                            session.mPendingScrollingStateToSend = null;
                            if (session.mLastReportedScrolling) {
                                session.mLastReportedScrolling = false;
                                batchNeedsScrollingReset = true;
                            }
                        }
                    }
                }
                IUiTreeClient newViewRoot = null;
                if (focusedWindowToken != null) {
                    UiTreeManagerService$UiTreeManagerImpl$WindowClientSession newFocusSession = this.mWindowTokenToClientSession.get(focusedWindowToken);
                    if (newFocusSession != null) {
                        newViewRoot = newFocusSession.mViewRootClient;
                    }
                }
                if (batchNeedsScrollingReset) {
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.this.dispatchScrollingStoppedAfterFocusChange();
                        }
                    });
                }
                if (clientsToDeactivate != null) {
                    final List<IUiTreeClient> finalClientsToDeactivate = clientsToDeactivate;
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToClients(finalClientsToDeactivate, false);
                        }
                    });
                }
                // When the old window has no session, its token is addressed directly, with no
                // manager passed.
                if (previousViewRoot != null) {
                    final IUiTreeClient finalPrevViewRoot = previousViewRoot;
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToClient(finalPrevViewRoot, false);
                        }
                    });
                } else if (previousFocusedWindowToken != null) {
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToWindow(previousFocusedWindowToken, false, null);
                        }
                    });
                }
                // When the new focus has no session, its token is addressed directly and given
                // this manager.
                if (newViewRoot != null) {
                    final IUiTreeClient finalNewViewRoot = newViewRoot;
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToClient(finalNewViewRoot, true);
                        }
                    });
                } else if (focusedWindowToken != null) {
                    this.mDispatchHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToWindow(focusedWindowToken, true, UiTreeManagerService$UiTreeManagerImpl.this);
                        }
                    });
                }
            }
        }
    }

    private void dispatchScrollingStoppedAfterFocusChange() {
        dispatchMotionStateChanged(false);
    }

    /**
     * Called from the window manager listener. Uid -1 with no expected session removes any owner's
     * session and clears focus even when no session exists for the token.
     */
    public void onWindowRemoved(IBinder windowToken) {
        if (windowToken == null) {
            return;
        }
        removeClientAndNotify(windowToken, null, -1);
    }

    /**
     * Broadcasts to every registered listener with identity cleared. finishBroadcast must pair
     * with beginBroadcast: a RemoteException is logged and the loop continues, while any other
     * throwable finishes the broadcast before propagating.
     */
    private void dispatchUiTreeSettled(UiTreeSnapshot snapshot) {
        long identity = Binder.clearCallingIdentity();
        try {
            int listenerCount = this.mUiTreeChangeListeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    try {
                        IUiTreeChangeListener listener = (IUiTreeChangeListener) this.mUiTreeChangeListeners.getBroadcastItem(i);
                        listener.onUiTreeSettled(snapshot);
                    } catch (RemoteException e) {
                        Slog.w("UiTreeManagerService", "Failed to dispatch settled UI tree snapshot", e);
                    }
                } catch (Throwable th) {
                    this.mUiTreeChangeListeners.finishBroadcast();
                    throw th;
                }
            }
            this.mUiTreeChangeListeners.finishBroadcast();
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Same broadcast pattern as dispatchUiTreeSettled; the event carries only the flag and no
     * window identity.
     */
    private void dispatchMotionStateChanged(boolean scrolling) {
        long identity = Binder.clearCallingIdentity();
        try {
            int listenerCount = this.mUiTreeChangeListeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    try {
                        IUiTreeChangeListener listener = (IUiTreeChangeListener) this.mUiTreeChangeListeners.getBroadcastItem(i);
                        listener.onUiTreeMotionStateChanged(scrolling);
                    } catch (RemoteException e) {
                        Slog.w("UiTreeManagerService", "Failed to dispatch motion state change", e);
                    }
                } catch (Throwable th) {
                    this.mUiTreeChangeListeners.finishBroadcast();
                    throw th;
                }
            }
            this.mUiTreeChangeListeners.finishBroadcast();
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Builds a snapshot with only the given ids set by this code and sends it through the normal
     * settled path.
     */
    private void dispatchWindowClearedSnapshot(int displayId, int windowId) {
        UiTreeSnapshot emptySnapshot = new UiTreeSnapshot.Builder(displayId, windowId).build();
        dispatchUiTreeSettled(emptySnapshot);
    }

    /**
     * Used by unregisterClient (caller uid, no session), binderDied (the session itself, uid -1)
     * and window removal (no session, uid -1). A session is removed only if it exists, is
     * expectedSession when one is given, and has callingUid unless that is -1.
     */
    final void removeClientAndNotify(IBinder windowToken, UiTreeManagerService$UiTreeManagerImpl$WindowClientSession expectedSession, int callingUid) {
        boolean isScrollingActive;
        final UiTreeManagerService$UiTreeManagerImpl$WindowClientSession session;
        boolean shouldNotifyClient;
        boolean shouldClearFocus;
        synchronized (this.mLock) {
            UiTreeManagerService$UiTreeManagerImpl$WindowClientSession activeSession = this.mWindowTokenToClientSession.get(windowToken);
            // Example: a late binderDied from a replaced session finds a different activeSession,
            // so nothing is removed.
            boolean shouldMatchSession = (activeSession == null || (expectedSession != null && activeSession != expectedSession)) ? false : (callingUid == -1 || activeSession.mCallingUid == callingUid);
            if (shouldMatchSession) {
                session = this.mWindowTokenToClientSession.remove(windowToken);
                session.unlinkDeathRecipient();
                session.mPendingSnapshotToSend = null;
                session.mPendingScrollingStateToSend = null;
                // Notifications are sent only if subscribers exist now. The cleared snapshot is
                // sent only if this window ever reported one, so its last ids are set.
                boolean shouldClearSnapshot = this.mHasSubscribers && session.mHasReportedSnapshot;
                isScrollingActive = this.mHasSubscribers && session.mLastReportedScrolling;
                session.mLastReportedScrolling = false;
                shouldNotifyClient = shouldClearSnapshot;
            } else {
                isScrollingActive = false;
                session = null;
                shouldNotifyClient = false;
            }
            // Focus is cleared when a session was removed, or on a window removal even without a
            // session; an unregister that matched nothing leaves focus alone.
            if ((shouldMatchSession || (expectedSession == null && callingUid == -1)) && Objects.equals(this.mFocusedWindowToken, windowToken)) {
                shouldClearFocus = true;
            } else {
                shouldClearFocus = false;
            }
            if (shouldClearFocus) {
                this.mFocusedWindowToken = null;
            }
            // Both messages are posted while mLock is held, so they queue ahead of any event
            // posted later under the lock.
            if (isScrollingActive) {
                this.mDispatchHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        UiTreeManagerService$UiTreeManagerImpl.this.dispatchScrollingStoppedAfterRemoval();
                    }
                });
            }
            if (shouldNotifyClient) {
                final int displayId = session.mLastDisplayId;
                final int windowId = session.mLastWindowId;
                this.mDispatchHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        UiTreeManagerService$UiTreeManagerImpl.this.dispatchWindowClearedAfterRemoval(displayId, windowId);
                    }
                });
            }
        }
    }

    private void dispatchWindowClearedAfterRemoval(int displayId, int windowId) {
        dispatchWindowClearedSnapshot(displayId, windowId);
    }

    private void dispatchScrollingStoppedAfterRemoval() {
        dispatchMotionStateChanged(false);
    }

    /**
     * Called after the registry has dropped a dead listener; it does what
     * unregisterUiTreeChangeListener does after unregister.
     */
    final void handleSubscriberRemoved() {
        synchronized (this.mLock) {
            notifyClientsOfSubscriberPresenceLocked();
        }
        reconcileWmListeners();
    }

    // Repeats until the WM listener registration matches the current subscriber state.
    private void reconcileWmListeners() {
        final WindowManagerInternal wmInternal = this.mWindowManagerInternal;
        if (wmInternal == null) {
            return;
        }
        // Registration changes happen only under this lock. mLock is taken only briefly inside it,
        // keeping the order registration lock then mLock.
        synchronized (this.mWmRegistrationLock) {
            while (true) {
                // Re-read on each pass: if subscribers come or go during registration, the loop
                // repeats to undo or redo it.
                boolean hasSubs = hasSubscribersForTesting();
                if (hasSubs == this.mWmListenersRegistered) {
                    return;
                }
                if (hasSubs) {
                    wmInternal.registerWindowFocusChangeListener(this.mWindowFocusListener);
                    wmInternal.registerOnWindowRemovedListener(this.mWindowRemovedListener);
                    this.mWmListenersRegistered = true;
                    // Queried after the listeners are attached; a focus event that arrives
                    // meanwhile has already set mFocusedWindowToken, which takes precedence below.
                    final IBinder queriedFocusedToken = queryFocusedWindowToken(wmInternal);
                    synchronized (this.mLock) {
                        if (!this.mHasSubscribers) {
                            // Subscribers left during registration: the next pass sees the
                            // mismatch and unregisters.
                            continue;
                        } else {
                            IBinder effectiveTokenForDispatch = this.mFocusedWindowToken != null ? this.mFocusedWindowToken : queriedFocusedToken;
                            if (this.mFocusedWindowToken == null) {
                                this.mFocusedWindowToken = queriedFocusedToken;
                            }
                            final List<IUiTreeClient> clients = getActiveClientsLocked();
                            if (!clients.isEmpty()) {
                                this.mDispatchHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToClients(clients, true);
                                    }
                                });
                            } else if (effectiveTokenForDispatch != null) {
                                this.mDispatchHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToWindow(effectiveTokenForDispatch, true, UiTreeManagerService$UiTreeManagerImpl.this);
                                    }
                                });
                            }
                        }
                    }
                    return;
                }
                // Reached when listeners are attached but no subscribers remain; the loop then
                // re-checks in case one arrived meanwhile.
                wmInternal.unregisterWindowFocusChangeListener(this.mWindowFocusListener);
                wmInternal.unregisterOnWindowRemovedListener(this.mWindowRemovedListener);
                this.mWmListenersRegistered = false;
            }
        }
    }

    /**
     * Recomputes the cached flag from the registry and acts only on a transition. Gaining
     * subscribers tells active clients. Losing them drops every session, unlinks death recipients,
     * clears pending output and focus, and posts one message to all clients and affected window
     * tokens.
     */
    private void notifyClientsOfSubscriberPresenceLocked() {
        boolean hasSubscribersNow = this.mUiTreeChangeListeners.getRegisteredCallbackCount() > 0;
        boolean subscriberStateChanged = hasSubscribersNow != this.mHasSubscribers;
        this.mHasSubscribers = hasSubscribersNow;
        if (subscriberStateChanged) {
            if (hasSubscribersNow) {
                final List<IUiTreeClient> clients = getActiveClientsLocked();
                this.mDispatchHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        UiTreeManagerService$UiTreeManagerImpl.dispatchSubscriberPresenceToClients(clients, true);
                    }
                });
                return;
            }
            final List<IUiTreeClient> allClients = getAllClientsLocked();
            int clientCount = this.mWindowTokenToClientSession.size();
            // The extra slot holds the focused token when it has no session.
            final List<IBinder> tokensToClear = new ArrayList<>(clientCount + 1);
            for (int i = 0; i < clientCount; i++) {
                UiTreeManagerService$UiTreeManagerImpl$WindowClientSession session = this.mWindowTokenToClientSession.valueAt(i);
                tokensToClear.add(session.mWindowToken);
                session.unlinkDeathRecipient();
                session.mPendingSnapshotToSend = null;
                session.mPendingScrollingStateToSend = null;
                session.mLastReportedScrolling = false;
            }
            if (this.mFocusedWindowToken != null && !tokensToClear.contains(this.mFocusedWindowToken)) {
                tokensToClear.add(this.mFocusedWindowToken);
            }
            // With the map empty, later reports are ignored until windows register again.
            this.mWindowTokenToClientSession.clear();
            this.mFocusedWindowToken = null;
            if (!allClients.isEmpty() || !tokensToClear.isEmpty()) {
                this.mDispatchHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        UiTreeManagerService$UiTreeManagerImpl.this.dispatchSubscribersGone(allClients, tokensToClear);
                    }
                });
            }
        }
    }

    /**
     * Clients are told first, then every collected window token, with no manager passed.
     */
    private void dispatchSubscribersGone(List<IUiTreeClient> allClients, List<IBinder> tokensToClear) {
        dispatchSubscriberPresenceToClients(allClients, false);
        for (int i = 0; i < tokensToClear.size(); i++) {
            dispatchSubscriberPresenceToWindow(tokensToClear.get(i), false, null);
        }
    }

    /**
     * Lets the next report through at once. With a window manager only the focused session is
     * reset, and without one every session is, the same set getActiveClientsLocked returns.
     */
    private void allowImmediateForcedSnapshotLocked() {
        if (this.mWindowManagerInternal != null) {
            if (this.mFocusedWindowToken == null) {
                return;
            }
            UiTreeManagerService$UiTreeManagerImpl$WindowClientSession focusedSession = this.mWindowTokenToClientSession.get(this.mFocusedWindowToken);
            if (focusedSession != null) {
                focusedSession.mLastSnapshotReportUptimeMs = -1L;
                return;
            }
            return;
        }
        for (int i = 0; i < this.mWindowTokenToClientSession.size(); i++) {
            UiTreeManagerService$UiTreeManagerImpl$WindowClientSession session = this.mWindowTokenToClientSession.valueAt(i);
            session.mLastSnapshotReportUptimeMs = -1L;
        }
    }

    /**
     * Linear scan over all sessions, run only for tokens not already in the map.
     */
    private int countSessionsForUidLocked(int callingUid) {
        int count = 0;
        int size = this.mWindowTokenToClientSession.size();
        for (int i = 0; i < size; i++) {
            UiTreeManagerService$UiTreeManagerImpl$WindowClientSession session = this.mWindowTokenToClientSession.valueAt(i);
            if (session.mCallingUid == callingUid) {
                count++;
            }
        }
        return count;
    }

    /**
     * With a window manager only the focused token is active, and none when focus is null; without
     * one every registered token is.
     */
    private boolean isWindowTokenActiveLocked(IBinder windowToken) {
        if (this.mWindowManagerInternal == null) {
            return true;
        }
        return windowToken.equals(this.mFocusedWindowToken);
    }

    /**
     * With a window manager, the focused session's client alone or none; without one, every
     * client.
     */
    private List<IUiTreeClient> getActiveClientsLocked() {
        if (this.mWindowManagerInternal != null) {
            if (this.mFocusedWindowToken == null) {
                return Collections.EMPTY_LIST;
            }
            UiTreeManagerService$UiTreeManagerImpl$WindowClientSession focusedSession = this.mWindowTokenToClientSession.get(this.mFocusedWindowToken);
            if (focusedSession != null) {
                return Collections.singletonList(focusedSession.mViewRootClient);
            }
            return Collections.EMPTY_LIST;
        }
        return getAllClientsLocked();
    }

    /**
     * Returns a new read-only list, so posted runnables see the clients as of this call despite
     * later map changes.
     */
    private List<IUiTreeClient> getAllClientsLocked() {
        int clientCount = this.mWindowTokenToClientSession.size();
        if (clientCount == 0) {
            return Collections.EMPTY_LIST;
        }
        List<IUiTreeClient> clients = new ArrayList<>(clientCount);
        for (int i = 0; i < clientCount; i++) {
            UiTreeManagerService$UiTreeManagerImpl$WindowClientSession session = this.mWindowTokenToClientSession.valueAt(i);
            clients.add(session.mViewRootClient);
        }
        return Collections.unmodifiableList(clients);
    }

    /**
     * Converts the raw token to an IWindow; null ends the call. Remote failures are logged, not
     * thrown, so a batch continues past a dead window.
     */
    private static void dispatchSubscriberPresenceToWindow(IBinder windowToken, boolean hasSubscribers, IUiTreeManager manager) {
        IWindow window = IWindow.Stub.asInterface(windowToken);
        if (window == null) {
            return;
        }
        try {
            window.dispatchUiTreeSubscriberPresence(hasSubscribers, manager);
        } catch (RemoteException e) {
            Slog.w("UiTreeManagerService", "Failed to dispatch subscriber presence to window", e);
        }
    }

    /**
     * Logs remote failures so callers iterating over clients reach the rest.
     */
    private static void dispatchSubscriberPresenceToClient(IUiTreeClient client, boolean hasSubscribers) {
        try {
            client.onSubscriberPresenceChanged(hasSubscribers);
        } catch (RemoteException e) {
            Slog.w("UiTreeManagerService", "Failed to dispatch subscriber presence to client", e);
        }
    }

    private static void dispatchSubscriberPresenceToClients(List<IUiTreeClient> clients, boolean hasSubscribers) {
        for (int i = 0; i < clients.size(); i++) {
            dispatchSubscriberPresenceToClient(clients.get(i), hasSubscribers);
        }
    }

    /**
     * Called with true after the rate limit was reset; each failure is logged and the loop
     * continues.
     */
    private static void requestSnapshotFromClients(List<IUiTreeClient> clients, boolean forceSnapshot) {
        for (int i = 0; i < clients.size(); i++) {
            try {
                clients.get(i).requestUiTreeSnapshot(forceSnapshot);
            } catch (RemoteException e) {
                Slog.w("UiTreeManagerService", "Failed to request snapshot from client", e);
            }
        }
    }

    /**
     * Also used by reconcileWmListeners, inside mWmRegistrationLock, to read the flag under mLock.
     */
    boolean hasSubscribersForTesting() {
        synchronized (this.mLock) {
            return this.mHasSubscribers;
        }
    }

    /**
     * dump calls this before taking mLock, keeping the lock order.
     */
    boolean isWmListenersRegisteredForTesting() {
        synchronized (this.mWmRegistrationLock) {
            return this.mWmListenersRegistered;
        }
    }

    int getRegisteredSessionCountForTesting() {
        synchronized (this.mLock) {
            return this.mWindowTokenToClientSession.size();
        }
    }

    /**
     * Prints subscribers with their cookies, registration state, focus and sessions under mLock,
     * after reading the registration flag outside it.
     */
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (DumpUtils.checkDumpPermission(this.mContext, "UiTreeManagerService", pw)) {
            boolean wmRegistered = isWmListenersRegisteredForTesting();
            synchronized (this.mLock) {
                pw.println("UiTreeManagerService:");
                pw.println("  hasSubscribers=" + this.mHasSubscribers);
                int count = this.mUiTreeChangeListeners.getRegisteredCallbackCount();
                pw.println("  subscriberCount=" + count);
                for (int i = 0; i < count; i++) {
                    Object cookie = this.mUiTreeChangeListeners.getRegisteredCallbackCookie(i);
                    // Cookies stored by registerUiTreeChangeListener are SubscriberCookie;
                    // anything else is printed with toString.
                    if (cookie instanceof UiTreeManagerService$UiTreeManagerImpl$SubscriberCookie) {
                        UiTreeManagerService$UiTreeManagerImpl$SubscriberCookie sc = (UiTreeManagerService$UiTreeManagerImpl$SubscriberCookie) cookie;
                        pw.println("    subscriber[" + i + "]: uid=" + sc.mCallingUid + " pid=" + sc.mCallingPid + " packages=" + sc.mPackagesSummary);
                    } else {
                        pw.println("    subscriber[" + i + "]: " + cookie);
                    }
                }
                pw.println("  wmListenersRegistered=" + wmRegistered);
                pw.println("  focusedWindowToken=" + this.mFocusedWindowToken);
                pw.println("  registeredSessionCount=" + this.mWindowTokenToClientSession.size());
                for (int i = 0; i < this.mWindowTokenToClientSession.size(); i++) {
                    UiTreeManagerService$UiTreeManagerImpl$WindowClientSession session = this.mWindowTokenToClientSession.valueAt(i);
                    pw.println("    session[" + i + "]: token=" + session.mWindowToken + " uid=" + session.mCallingUid + " displayId=" + session.mLastDisplayId + " windowId=" + session.mLastWindowId + " scrolling=" + session.mLastReportedScrolling);
                }
            }
        }
    }
}
