/*
 * Host events (see README) of the thermal jobs: the thermal service's throttling events, the
 * modem's radio power and subscriptions, the mobile byte counts and the modem's power. It installs
 * the thermal service and power stats HAL stand-ins.
 */
package com.google.android.connectivitythermalpowermanager.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.RemoteException;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.List;

final class ThermalEvents {
    private ThermalEvents() {}

    static void register(HostRun host) {
        StandInThermalService thermalService = StandInThermalService.install();
        StandInPowerStats.install();
        // thermal <type> <status> [celsius]: a sensor's throttling status changes.
        host.on("thermal", args -> {
            try {
                thermalService.throttle(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                        args.length > 2 ? Float.parseFloat(args[2]) : 0f);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
        // radio on|off: the modem's radio power.
        host.on("radio", args -> ((StandInTelephonyManager) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)))
                .setRadioPower("on".equals(args[0])));
        // subscriptions <id>...: the active subscriptions.
        host.on("subscriptions", args -> {
            List<SubscriptionInfo> subscriptions = new ArrayList<>();
            for (String id : args) {
                subscriptions.add(SubscriptionInfoBuilder.newBuilder()
                        .setId(Integer.parseInt(id)).buildSubscriptionInfo());
            }
            shadowOf(RuntimeEnvironment.getApplication()
                    .getSystemService(SubscriptionManager.class))
                    .setActiveSubscriptionInfoList(subscriptions);
        });
        // traffic <rx> <tx>: the mobile bytes received and sent since boot.
        host.on("traffic", args -> {
            ShadowTrafficStats.setMobileRxBytes(Integer.parseInt(args[0]));
            ShadowTrafficStats.setMobileTxBytes(Integer.parseInt(args[1]));
        });
        // modem-power <mW>: the power that the modem draws from now on.
        host.on("modem-power", args -> StandInPowerStats.setModemPower(Long.parseLong(args[0])));
    }
}
