/*
 * Forwards window manager focus changes to the manager, which registers this adapter only while
 * subscribers exist and uses it to move reporting between window sessions.
 */
package com.android.server.uitree;

import android.os.IBinder;

import com.android.server.wm.WindowManagerInternal$WindowFocusChangeListener;

public final class UiTreeManagerService$UiTreeManagerImpl$WindowFocusAdapter implements WindowManagerInternal$WindowFocusChangeListener {
    public final UiTreeManagerService$UiTreeManagerImpl mImpl;

    public UiTreeManagerService$UiTreeManagerImpl$WindowFocusAdapter(UiTreeManagerService$UiTreeManagerImpl impl) {
        this.mImpl = impl;
    }

    @Override
    public void onWindowFocusChanged(IBinder focusedWindowToken) {
        this.mImpl.onWindowFocusChanged(focusedWindowToken);
    }
}
