/*
 * Forwards window removals from the window manager to the manager, which drops that window's
 * session and may send a cleared snapshot and a scrolling-stopped event.
 */
package com.android.server.uitree;

import android.os.IBinder;

import com.android.server.wm.WindowManagerInternal$OnWindowRemovedListener;

public final class UiTreeManagerService$UiTreeManagerImpl$WindowRemovedAdapter implements WindowManagerInternal$OnWindowRemovedListener {
    public final UiTreeManagerService$UiTreeManagerImpl mImpl;

    public UiTreeManagerService$UiTreeManagerImpl$WindowRemovedAdapter(UiTreeManagerService$UiTreeManagerImpl impl) {
        this.mImpl = impl;
    }

    @Override
    public void onWindowRemoved(IBinder windowToken) {
        this.mImpl.onWindowRemoved(windowToken);
    }
}
