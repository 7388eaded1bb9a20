/*
 * Forwards subscription changes to a PowerManagerListener. Once this instance is added to the
 * SubscriptionManager, each change callback reads the active subscription count and the default
 * data subscription id fresh and reports both. The same instance is used to add and to remove the
 * listener, so start and stop must be called on one object.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular.listener;

import android.content.Context;
import android.telephony.SubscriptionManager;

import androidx.annotation.NonNull;

/**
 * Listens for subscription changes and reports the active SIM count and the default data
 * subscription.
 */
public class PowerManagerSubscriptionChangedListener
        extends SubscriptionManager.OnSubscriptionsChangedListener {
    private final Context mContext;
    private final PowerManagerListener mPowerManagerListener;

    public PowerManagerSubscriptionChangedListener(@NonNull Context context,
            @NonNull PowerManagerListener powerManagerListener) {
        mContext = context;
        mPowerManagerListener = powerManagerListener;
    }

    /** Starts listening; the current subscriptions are reported once registered. */
    public void startListeningForSubscriptionChanges() {
        // The main executor is passed here, so onSubscriptionsChanged runs on the main thread and
        // the listener gets its reports there.
        mContext.getSystemService(SubscriptionManager.class)
                .addOnSubscriptionsChangedListener(mContext.getMainExecutor(), this);
    }

    /** Stops listening. */
    public void stopListeningForSubscriptionChanges() {
        // Removal matches by this instance, so it only takes effect for the object that earlier
        // called startListeningForSubscriptionChanges.
        mContext.getSystemService(SubscriptionManager.class)
                .removeOnSubscriptionsChangedListener(this);
    }

    @Override
    public void onSubscriptionsChanged() {
        // The count is queried on each callback rather than cached, so every report carries the
        // state at the moment of the change.
        mPowerManagerListener.reportActiveSimCountChanged(
                mContext.getSystemService(SubscriptionManager.class)
                        .getActiveSubscriptionInfoCount());
        // The default data subscription id is read through a static call, so it does not depend on
        // mContext.
        mPowerManagerListener.reportDefaultDataSimSubIdChanged(
                SubscriptionManager.getDefaultDataSubscriptionId());
    }
}
