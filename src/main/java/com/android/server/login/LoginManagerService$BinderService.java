/*
 * Binder stub that answers isLoginScreenSupported with its service's fixed flag, so the service
 * field must be set first.
 */
package com.android.server.login;

import android.os.login.ILoginManager;

final class LoginManagerService$BinderService extends ILoginManager.Stub {
    LoginManagerService service;

    public boolean isLoginScreenSupported() {
        return service.mIsLoginScreenSupported;
    }
}
