/*
 * System service holding one final flag, fixed at construction, that says whether a login screen
 * is supported; the binder stub reads it directly.
 */
package com.android.server.login;

import android.content.Context;

import com.android.server.SystemService;

public class LoginManagerService extends SystemService {
        final boolean mIsLoginScreenSupported;

        LoginManagerService(final Context context, final boolean isLoginScreenSupported) {
            super(context);
            mIsLoginScreenSupported = isLoginScreenSupported;
        }
}
