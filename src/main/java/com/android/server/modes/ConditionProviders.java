/*
 * Abstract ManagedServices subclass that passes null for all four super-constructor arguments and
 * defines one tag constant.
 */
package com.android.server.modes;

import com.android.server.notification.ManagedServices;

public abstract class ConditionProviders extends ManagedServices {
    public static final String TAG_ENABLED_DND_APPS = "dnd_apps";

    protected ConditionProviders() {
        super(null, null, null, null);
    }
}
