/*
 * Runs ConnectivityThermalPowerManagerService end to end under Robolectric and checks what reaches
 * cellular and Wi-Fi. setUp installs StandInThermalService and StandInPowerStats, maps the GRil
 * component to GRilServiceStandIn and gives two active subscriptions. It then creates the service
 * and waits until subscription 2 has its first request with action 0. Each test raises thermal
 * events through mThermalService and reads the results through ThermalTestSupport: lastRequest
 * gives the mitigation requests that StandInTelephonyManager recorded for each subscription, and
 * atoms gives the stats events written. Flags are written with setFlag, which idles the main
 * looper so the change is delivered before the next step.
 */
package com.google.android.connectivitythermalpowermanager;

import static com.google.android.connectivitythermalpowermanager.ThermalTestSupport.atoms;
import static com.google.android.connectivitythermalpowermanager.ThermalTestSupport.await;
import static com.google.android.connectivitythermalpowermanager.ThermalTestSupport.lastRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Temperature;
import android.provider.DeviceConfig;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerService;
import com.google.android.connectivitythermalpowermanager.host.GRilServiceStandIn;
import com.google.android.connectivitythermalpowermanager.host.StandInDeviceConfig;
import com.google.android.connectivitythermalpowermanager.host.StandInPowerStats;
import com.google.android.connectivitythermalpowermanager.host.StandInTelephonyManager;
import com.google.android.connectivitythermalpowermanager.host.StandInThermalService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The thermal jobs, through the started service and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInTelephonyManager.class, StandInDeviceConfig.class})
public class ThermalJobsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    // Kept from install() so that each test can emit throttling events with a type, a severity and
    // a temperature.
    private StandInThermalService mThermalService;
    // Destroyed in tearDown, so every test builds its own service in setUp.
    private ServiceController<ConnectivityThermalPowerManagerService> mService;

    @Before
    public void setUp() {
        // Robolectric resets only its own shadows.
        StandInTelephonyManager.reset();
        // Installed before the service is created below, so the service finds them when it starts.
        mThermalService = StandInThermalService.install();
        StandInPowerStats.install();
        // Binding by this component name connects in-process to GRilServiceStandIn, which is how
        // throttling requests for Wi-Fi get a GRil service to reach.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(
                "com.google.android.grilservice", "com.google.android.grilservice.GRilService"),
                new GRilServiceStandIn());
        List<SubscriptionInfo> subscriptions = new ArrayList<>();
        // Ids 1 and 2 are the subscriptions the tests later read with lastRequest(1) and
        // lastRequest(2).
        for (int id = 1; id <= 2; id++) {
            subscriptions.add(
                    SubscriptionInfoBuilder.newBuilder().setId(id).buildSubscriptionInfo());
        }
        shadowOf(mApp.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfoList(subscriptions);
        mService = Robolectric.buildService(ConnectivityThermalPowerManagerService.class).create();
        // The subscriptions get the current (unthrottled) state; then 500 ms pass.
        await(() -> lastRequest(2).contains("DataThrottlingAction=0"), true);
        // idleFor runs every main-looper task due within the next second, so delayed startup work
        // is done before a test raises its first event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    @Test
    public void throttlingEventThrottlesEverySubscription() throws Exception {
        mThermalService.throttle(Temperature.TYPE_SKIN, Temperature.THROTTLING_SEVERE, 44f);

        // The clock is advanced while waiting, so any delayed sends to either subscription can
        // happen.
        await(() -> lastRequest(1).contains("DataThrottlingAction=2")
                && lastRequest(2).contains("DataThrottlingAction=2"), true);
        // Waits without moving the clock, only letting the app's threads run; the atom is matched
        // as the whole formatted string, so its field order and values must match exactly.
        await(() -> atoms().contains("100036 [4, true, 1, 0, false, 1.4E-45, 1.4E-45]"), false);
    }

    @Test
    public void throttlingEventReachesWifiThroughGRil() throws Exception {
        // The first request binds GRil: its attempts all fail before the connection is made.
        mThermalService.throttle(Temperature.TYPE_SKIN, Temperature.THROTTLING_MODERATE, 41f);
        await(() -> atoms().contains("100037 [2, 1, 3]"), false);
        // Runs the main-looper tasks that are pending, so the GRil connection is in place before
        // the second event.
        shadowOf(Looper.getMainLooper()).idle();

        // A BCL voltage event with a 0f temperature; the atom that follows differs in every field
        // from the one for the skin event above.
        mThermalService.throttle(
                Temperature.TYPE_BCL_VOLTAGE, Temperature.THROTTLING_EMERGENCY, 0f);
        await(() -> atoms().contains("100037 [5, 0, 0]"), false);
    }

    @Test
    public void lowDataRateAndHighModemPowerMoveTheActionsALevelEarlier() throws Exception {
        // The poller's broadcasts reach cellular through the service's DeviceStateManager.
        setFlag("thermal_status_monitor_use_shared_device_state", "true");
        mThermalService.throttle(Temperature.TYPE_SKIN, Temperature.THROTTLING_MODERATE, 41f);
        await(() -> lastRequest(1).contains("DataThrottlingAction=1"), true);
        // 1500 mW of modem power together with 2000 mobile bytes are the inputs that the test name
        // calls high modem power and a low data rate.
        StandInPowerStats.setModemPower(1500);
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(1000);
        StandInTelephonyManager telephony = Shadow.extract(
                mApp.getSystemService(TelephonyManager.class));

        // Turning the radio on makes the service start the poller. Robolectric only records that
        // start, so the recorded intent is used to build and run the poller by hand.
        telephony.setRadioPower(true);
        // A one-element array lets the lambda hand back the intent it finds.
        Intent[] poller = new Intent[1];
        await(() -> (poller[0] = nextStartedPoller()) != null, true);
        ServiceController<CellularDataPollerService> pollerService = Robolectric.buildService(
                CellularDataPollerService.class, poller[0]).create().startCommand(0, 0);
        // Under MODERATE the action was 1; once the poller's buckets arrive, the same event gives
        // action 2.
        await(() -> lastRequest(1).contains("DataThrottlingAction=2"), true);

        // Turning the radio off stops the poller, and the next recorded stop names its class.
        telephony.setRadioPower(false);
        assertEquals(CellularDataPollerService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        pollerService.destroy();
    }

    @Test
    public void settingsTakeEffectOnChange() throws Exception {
        // With this table, MODERATE gives action 2 with completionDurationMillis 10000, where the
        // default setup gives action 1.
        setFlag("cellular_thermal_data_throttling_actions", "0,0,2,2,-1,-1,-1,-1");
        mThermalService.throttle(Temperature.TYPE_SKIN, Temperature.THROTTLING_MODERATE, 41f);
        await(() -> lastRequest(1).contains(
                "DataThrottlingAction=2, completionDurationMillis=10000"), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Test mode: one forced test notification reaches cellular and Wi-Fi; real events don't.
        setFlag("test_mode", "true");
        setFlag("test_mode_notify_action_change", "true");
        // The forced notification comes with completionDurationMillis 0, unlike the 10000 of the
        // real event above.
        await(() -> lastRequest(1).contains("DataThrottlingAction=2, completionDurationMillis=0"),
                true);
        await(() -> atoms().stream().anyMatch(atom -> atom.startsWith("100037 [0,")), false);
        // The count is taken before a real CRITICAL event, so an equal count a second later shows
        // that the event wrote no atom in test mode.
        int atoms = atoms().size();
        mThermalService.throttle(Temperature.TYPE_SKIN, Temperature.THROTTLING_CRITICAL, 47f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(atoms, atoms().size());
        // Cellular likewise got no request for the CRITICAL event.
        assertFalse(lastRequest(1).contains("thermalMitigationAction=1"));
    }

    /** The next start of the poller service; other starts (GRil's binding) are passed over. */
    private Intent nextStartedPoller() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so skipped starts are gone for
        // later calls; the loop returns null once the queue is empty.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(
                    CellularDataPollerService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void setFlag(String name, String value) {
        // The fourth argument, false, writes the value without making it the default. Idling
        // afterwards delivers the change to listeners on the main looper.
        DeviceConfig.setProperty("connectivity_thermal_power_manager", name, value, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
