package com.google.android.connectivitythermalpowermanager.power.cellular.listener;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;

/**
 * Listens for changes in the Adaptive Connectivity system setting.
 */
public class PowerManagerAdaptiveConnectivitySettingListener extends ContentObserver {
    private final Context mContext;
    private final PowerManagerListener mPowerManagerListener;
    private ContentResolver mContentResolver;

    public PowerManagerAdaptiveConnectivitySettingListener(@NonNull Handler handler,
            @NonNull Context context, @NonNull PowerManagerListener powerManagerListener) {
        super(handler);
        mContext = context;
        mPowerManagerListener = powerManagerListener;
    }

    /**
     * Starts listening for changes in the adaptive connectivity enabled secure settings field.
     * Also sets the initial Adaptive Connectivity state.
     */
    public void startListeningForAdaptiveConnectivityChanges() {
        mPowerManagerListener.reportAdaptiveConnectivityStateChanged(getAdaptiveConnectivityState());
        getContentResolver(mContext).registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ADAPTIVE_CONNECTIVITY_ENABLED),
                true, this);
    }

    /**
     * Stops listening for setting changes.
     */
    public void stopListeningForAdaptiveConnectivityChanges() {
        getContentResolver(mContext).unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        mPowerManagerListener.reportAdaptiveConnectivityStateChanged(getAdaptiveConnectivityState());
    }

    /**
     * Converts the Adaptive Connectivity secure settings field to the correct Adaptive Connectivity
     * state enum.
     *
     * @return {@link PowerManagerState.AdaptiveConnectivity} based on the setting value.
     */
    public PowerManagerState.AdaptiveConnectivity getAdaptiveConnectivityState() {
        int adaptiveConnectivityState =
                Settings.Secure.getInt(
                        getContentResolver(mContext),
                        Settings.Secure.ADAPTIVE_CONNECTIVITY_ENABLED,
                        1);

        if (adaptiveConnectivityState == 1) {
            return PowerManagerState.AdaptiveConnectivity.ADAPTIVE_CONNECTIVITY_ENABLED;
        } else {
            return PowerManagerState.AdaptiveConnectivity.ADAPTIVE_CONNECTIVITY_DISABLED;
        }
    }

    @NonNull
    public ContentResolver getContentResolver(Context context) {
        if (mContentResolver == null) {
            mContentResolver = context.getContentResolver();
        }

        return mContentResolver;
    }
}
