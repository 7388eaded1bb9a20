package com.google.android.connectivitythermalpowermanager.power.cellular;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.DeviceConfig;
import android.telephony.TelephonyManager;
import android.util.StatsEvent;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManagerService;
import com.google.android.connectivitythermalpowermanager.host.HostRun;
import com.google.android.connectivitythermalpowermanager.host.PowerEvents;
import com.google.android.connectivitythermalpowermanager.host.StandInDeviceConfig;
import com.google.android.connectivitythermalpowermanager.host.StandInTelephonyManager;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.DataRateState;
import com.google.android.connectivitythermalpowermanager.power.cellular.poller.PowerManagerPollerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatsLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Starts the app's service on the stand-ins and drives the device through the host events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInTelephonyManager.class, StandInDeviceConfig.class})
public abstract class PowerManagerTestBase {
  static final int LISTEN_ONLY_ATOM = 100039;
  static final int FIVE_G_ATOM = 100040;
  static final long MINUTE = 60_000;

  Application mApp;
  PowerEvents mDevice;
  ServiceController<ConnectivityThermalPowerManagerService> mService;

  @Before
  public void startService() {
    mApp = RuntimeEnvironment.getApplication();
    // Robolectric resets only its own shadows: the stand-in's modem state is reset here.
    StandInTelephonyManager.reset();
    mDevice = new PowerEvents(mApp, mApp::sendBroadcast);
    mService = Robolectric.buildService(ConnectivityThermalPowerManagerService.class).create();
    settle();
  }

  @After
  public void stopService() {
    mService.destroy();
  }

  /** Subscription 1, screen on and 5G seen: the app decides. */
  void decisionMode() {
    mDevice.subscriptions(1, 1);
    settle(); // the new default data subscription forgets the 5G capability
    mDevice.screen(true);
    mDevice.nr(true);
    settle();
  }

  /** The data rate, as the poller broadcasts it. */
  void dataRate(DataRateState dataRateState) {
    mApp.sendBroadcast(new Intent(PowerManagerPollerService.ACTION_DATA_RATE_CHANGED)
        .putExtra(PowerManagerPollerService.EXTRA_DATA_RATE_BUCKET, dataRateState));
    settle();
  }

  /** Sets a flag; the app's constants read the settings again on the main looper. */
  static void config(String key, String value) {
    DeviceConfig.setProperty("connectivity_thermal_power_manager", key, value, false);
    idleFor(0);
  }

  static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Lets the app settle at the current time: the main looper runs what is due and the decision's
   * worker thread, waited for boundedly, what it was handed.
   */
  void settle() {
    Object listener = ReflectionHelpers.getField(mService.get(), "mPowerManagerListener");
    ExecutorService worker = ReflectionHelpers.getField(
        ReflectionHelpers.getField(listener, "mPowerManagerDecision"), "mExecutorService");
    for (int i = 0; i < 3; i++) {
      idleFor(0);
      try {
        worker.submit(() -> {}).get(5, TimeUnit.SECONDS);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Advances the clock, then lets the app settle. */
  void waitFor(long millis) {
    idleFor(millis);
    settle();
  }

  TelephonyManager telephony(int subId) {
    return mApp.getSystemService(TelephonyManager.class).createForSubscriptionId(subId);
  }

  boolean endc(int subId) {
    return telephony(subId).isNrDualConnectivityEnabled();
  }

  boolean nrAllowed(int subId) {
    return (telephony(subId).getAllowedNetworkTypesForReason(
        TelephonyManager.ALLOWED_NETWORK_TYPES_REASON_POWER)
        & TelephonyManager.NETWORK_TYPE_BITMASK_NR) != 0;
  }

  /** The last listen-only reason logged. */
  static int listenOnlyReason() {
    List<List<Object>> atoms = atoms(LISTEN_ONLY_ATOM);
    return (Integer) atoms.get(atoms.size() - 1).get(0);
  }

  /** The values of the atoms with this id, oldest first. */
  static List<List<Object>> atoms(int atomId) {
    List<List<Object>> atoms = new ArrayList<>();
    for (StatsEvent event : ShadowStatsLog.getStatsEvents()) {
      List<Object> fields = HostRun.atomFields(event);
      if (fields.get(0).equals(atomId)) {
        atoms.add(fields.subList(1, fields.size()));
      }
    }
    return atoms;
  }
}
