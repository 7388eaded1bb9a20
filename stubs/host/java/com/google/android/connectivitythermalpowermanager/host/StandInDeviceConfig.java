/*
 * Host stand-in (see README): DeviceConfig as the device's settings service delivers it. Under
 * Robolectric a property set does not reach the listeners; this shadow notifies them, as the
 * platform does after each change.
 */
package com.google.android.connectivitythermalpowermanager.host;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(value = Settings.Config.class, isInAndroidSdk = false)
public class StandInDeviceConfig extends ShadowSettings.ShadowConfig {
    @Implementation
    protected static boolean putString(String namespace, String name, String value,
            boolean makeDefault) {
        boolean changed = ShadowSettings.ShadowConfig.putString(namespace, name, value, makeDefault);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.notifyChange(Uri.withAppendedPath(Settings.Config.CONTENT_URI,
                namespace + "/" + name), null);
        return changed;
    }
}
