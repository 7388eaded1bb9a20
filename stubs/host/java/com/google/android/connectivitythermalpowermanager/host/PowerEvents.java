/*
 * Host events of the 5G power manager (see README): they play the device's screen, battery, Wi-Fi
 * hotspot, carrier, settings, radio, subscriptions and mobile traffic as Android reports them.
 * The tests use them too.
 */
package com.google.android.connectivitythermalpowermanager.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhysicalChannelConfig;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class PowerEvents {
    private final Application mApp;
    private final Consumer<Intent> mSend;
    private boolean mRadioOn = true;
    private boolean mRoaming;
    private boolean mNr;

    /** Events that send their broadcasts through {@code send}. */
    public PowerEvents(Application app, Consumer<Intent> send) {
        mApp = app;
        mSend = send;
    }

    /** Adds the power events to the host run. */
    static void register(HostRun host) {
        PowerEvents device = new PowerEvents(RuntimeEnvironment.getApplication(), host::send);
        host.on("screen", args -> device.screen(on(args)));
        host.on("battery-saver", args -> device.batterySaver(on(args)));
        host.on("charging", args -> device.charging(on(args)));
        host.on("hotspot", args -> device.hotspot(on(args)));
        host.on("carrier", args -> device.carrier(Integer.parseInt(args[0])));
        host.on("adaptive-connectivity", args -> device.adaptiveConnectivity(on(args)));
        host.on("radio", args -> device.radio(on(args)));
        host.on("roaming", args -> device.roaming(on(args)));
        host.on("nr", args -> device.nr(on(args)));
        host.on("channels", device::channels);
        host.on("subscriptions", args -> {
            String[] ids = args[0].split(",");
            int[] subIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                subIds[i] = Integer.parseInt(ids[i]);
            }
            device.subscriptions(args.length > 2 && "default-data".equals(args[1])
                    ? Integer.parseInt(args[2]) : subIds[0], subIds);
        });
        host.on("traffic", args -> traffic(Integer.parseInt(args[0]), Integer.parseInt(args[1])));
    }

    private static boolean on(String[] args) {
        return "on".equals(args[0]);
    }

    public void screen(boolean on) {
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsInteractive(on);
        mSend.accept(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    public void batterySaver(boolean on) {
        shadowOf(mApp.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
        mSend.accept(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }

    public void charging(boolean on) {
        shadowOf(mApp.getSystemService(BatteryManager.class)).setIsCharging(on);
        // Android's sticky battery broadcast also carries level, scale and status extras, but this
        // one sets only EXTRA_PLUGGED: AC power while charging and 0 otherwise.
        mSend.accept(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED,
                        on ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    public void hotspot(boolean on) {
        // Android also puts EXTRA_PREVIOUS_WIFI_AP_STATE in this broadcast, but only the new state
        // is sent here.
        mSend.accept(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_WIFI_AP_STATE,
                on ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED));
    }

    public void carrier(int carrierId) {
        shadowOf(telephony()).setSimCarrierId(carrierId);
        // Android's broadcast also carries the subscription ID and the carrier name, but only the
        // carrier ID extra is set here.
        mSend.accept(new Intent(TelephonyManager.ACTION_SUBSCRIPTION_CARRIER_IDENTITY_CHANGED)
                .putExtra(TelephonyManager.EXTRA_CARRIER_ID, carrierId));
    }

    public void adaptiveConnectivity(boolean on) {
        Settings.Secure.putInt(mApp.getContentResolver(),
                Settings.Secure.ADAPTIVE_CONNECTIVITY_ENABLED, on ? 1 : 0);
    }

    /** The modem's radio power: its service state and its radio power listeners. */
    public void radio(boolean on) {
        mRadioOn = on;
        updateServiceState();
        ((StandInTelephonyManager) Shadow.extract(telephony())).setRadioPower(on);
    }

    public void roaming(boolean on) {
        mRoaming = on;
        updateServiceState();
    }

    /** Whether the LTE cell offers 5G (EN-DC). */
    public void nr(boolean on) {
        mNr = on;
        updateServiceState();
    }

    private void updateServiceState() {
        ServiceState serviceState = new ServiceState();
        NetworkRegistrationInfo data = new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE)
                .setRegistrationState(mRoaming ? NetworkRegistrationInfo.REGISTRATION_STATE_ROAMING
                        : NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .build();
        data.setNrState(mNr ? NetworkRegistrationInfo.NR_STATE_CONNECTED
                : NetworkRegistrationInfo.NR_STATE_NONE);
        serviceState.addNetworkRegistrationInfo(data);
        serviceState.setState(
                mRadioOn ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_POWER_OFF);
        shadowOf(telephony()).setServiceState(serviceState);
    }

    /**
     * Physical channel configs, each {@code <lte|fr1|fr2|other>:<primary|secondary>}, e.g.
     * {@code lte:primary fr1:secondary}; none gives an empty list.
     */
    public void channels(String... configs) {
        ((StandInTelephonyManager) Shadow.extract(telephony()))
                .setPhysicalChannelConfigs(physicalChannelConfigs(configs));
    }

    /** The physical channel configs that {@link #channels} describes. */
    public static List<PhysicalChannelConfig> physicalChannelConfigs(String... configs) {
        List<PhysicalChannelConfig> list = new ArrayList<>();
        for (String config : configs) {
            String[] parts = config.split(":");
            PhysicalChannelConfig.Builder builder = new PhysicalChannelConfig.Builder()
                    .setCellConnectionStatus("primary".equals(parts[1])
                            ? PhysicalChannelConfig.CONNECTION_PRIMARY_SERVING
                            : PhysicalChannelConfig.CONNECTION_SECONDARY_SERVING);
            switch (parts[0]) {
                case "lte":
                    builder.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
                    break;
                case "fr1":
                    builder.setNetworkType(TelephonyManager.NETWORK_TYPE_NR)
                            .setFrequencyRange(ServiceState.FREQUENCY_RANGE_MID);
                    break;
                case "fr2":
                    builder.setNetworkType(TelephonyManager.NETWORK_TYPE_NR)
                            .setFrequencyRange(ServiceState.FREQUENCY_RANGE_MMWAVE);
                    break;
                default:
                    builder.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
            }
            list.add(builder.build());
        }
        return list;
    }

    /** Active subscriptions and the default data subscription. */
    public void subscriptions(int defaultDataSubId, int... subIds) {
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int subId : subIds) {
            infos.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                    .setId(subId).buildSubscriptionInfo());
        }
        // Set without the shadow's setter, which sends its broadcast as if the app did.
        ReflectionHelpers.setStaticField(ShadowSubscriptionManager.class,
                "defaultDataSubscriptionId", defaultDataSubId);
        shadowOf(mApp.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfoList(infos);
    }

    /** The mobile bytes received and sent since boot. */
    public static void traffic(int rxBytes, int txBytes) {
        ShadowTrafficStats.setMobileRxBytes(rxBytes);
        ShadowTrafficStats.setMobileTxBytes(txBytes);
    }

    private TelephonyManager telephony() {
        return mApp.getSystemService(TelephonyManager.class);
    }
}
