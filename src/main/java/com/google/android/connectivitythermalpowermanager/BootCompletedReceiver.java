/*
 * Starts the connectivity thermal power manager service when the boot-completed broadcast arrives;
 * a delivery with any other action is ignored.
 */
package com.google.android.connectivitythermalpowermanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the app's service once the device has booted. */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, ConnectivityThermalPowerManagerService.class));
        }
    }
}
