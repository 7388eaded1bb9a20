/*
 * Host events (see README) of the thermal jobs: the thermal service's throttling events and the
 * modem's power; PowerEvents plays the radio, the subscriptions and the mobile traffic. It installs
 * the thermal service and power stats HAL stand-ins.
 */
package com.google.android.connectivitythermalpowermanager.host;

import android.os.RemoteException;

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
        // modem-power <mW>: the power that the modem draws from now on.
        host.on("modem-power", args -> StandInPowerStats.setModemPower(Long.parseLong(args[0])));
    }
}
