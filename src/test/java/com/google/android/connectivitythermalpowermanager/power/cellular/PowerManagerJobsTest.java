/*
 * Runs the 5G power manager through the app's started service, using the helpers of
 * PowerManagerTestBase. mDevice changes device conditions; settle and waitFor run the looper;
 * listenOnlyReason, nrAllowed, endc and atoms read the outcome. The tests cover entering decision
 * mode and the poller start and stop that go with it. They also cover criterion 1 acting at once,
 * criterion 2 waiting out a 30 s hysteresis, the duty cycle's forced 5G, the poller's data rate
 * broadcast, and flags read at the next evaluation.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.DeviceConfig;

import com.google.android.connectivitythermalpowermanager.host.PowerEvents;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.DataRateState;
import com.google.android.connectivitythermalpowermanager.power.cellular.decision.PowerManagerCriteriaChecker;
import com.google.android.connectivitythermalpowermanager.power.cellular.poller.PowerManagerPollerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.stream.Collectors;

/** The 5G power manager's jobs, through the app's started service. */
public class PowerManagerJobsTest extends PowerManagerTestBase {
  private static final String POLLER = PowerManagerPollerService.class.getName();

  @Test
  public void listenOnlyUntil5gIsSeenThenDecidesWithThePollerRunning() {
    // Reason 1 holds until 5G is seen; decisionMode brings the reason to 0, and entering decision
    // mode starts the poller.
    assertEquals(1, listenOnlyReason()); // not 5G capable

    decisionMode();
    assertEquals(0, listenOnlyReason());
    assertEquals(POLLER, shadowOf(mApp).getNextStartedService().getComponent().getClassName());

    mDevice.nr(false); // 5G once seen stays the capability
    mDevice.charging(true);
    settle();
    // Charging moves the reason to 10, and leaving decision mode stops the poller.
    assertEquals(10, listenOnlyReason());
    assertEquals(POLLER, shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void criterion1DisallowsAtOnceAndCriterion2DisablesEndcAfterTheHysteresis() {
    decisionMode();
    mDevice.screen(false);
    dataRate(DataRateState.DATA_RATE_STATE_LOW);
    // Screen off with a low data rate is criterion 1: NR is disallowed with no wait, and a single
    // atom is written.
    assertFalse(nrAllowed(1));
    assertEquals(List.of(List.of(false, 1, 1)), atoms(FIVE_G_ATOM));

    mDevice.screen(true);
    // At 29,999 ms EN-DC is still on, and 1 ms later it is off, so the hysteresis is exactly
    // 30,000 ms.
    waitFor(29_999);
    assertTrue(nrAllowed(1));
    assertTrue(endc(1));
    waitFor(1);
    assertFalse(endc(1));
    assertEquals(List.of(false, 3, 2), atoms(FIVE_G_ATOM).get(2));
  }

  @Test
  public void dutyCycleForces5gOnAfterTheContinuousDisabledTime() {
    decisionMode();
    dataRate(DataRateState.DATA_RATE_STATE_LOW); // screen on: criterion 2
    waitFor(30_000);
    assertFalse(endc(1));
    // EN-DC has been off since the 30 s mark; it stays off for 30 minutes less 1 ms, then is
    // forced on at the full 30 minutes.
    waitFor(30 * MINUTE - 1);
    assertFalse(endc(1));
    waitFor(1);
    assertTrue(endc(1));

    waitFor(10_000);
    mDevice.hotspot(true); // while forced on, the criteria do not count
    // 10,000 + 49,999 ms after being forced on, EN-DC is still on despite the hotspot change; by
    // 90,000 ms it is off again.
    waitFor(50_000 - 1);
    assertTrue(endc(1));
    waitFor(1 + 30_000);
    assertFalse(endc(1));
  }

  @Test
  public void pollerBroadcastsTheDataRateThatTheDecisionUses() {
    decisionMode();
    mDevice.screen(false);
    // Counters start at zero; 1,000,000 bytes in the next second is 1,000,000 × 8 / 1000 = 8000
    // kbps, enough for HIGH here.
    PowerEvents.traffic(0, 0);
    ServiceController<PowerManagerPollerService> poller =
        Robolectric.buildService(PowerManagerPollerService.class).create().startCommand(0, 0);
    waitFor(1000);
    assertFalse(nrAllowed(1)); // low: criterion 1

    PowerEvents.traffic(1_000_000, 0); // 8000 kbps
    waitFor(1000);
    assertTrue(nrAllowed(1));
    List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
    assertEquals(DataRateState.DATA_RATE_STATE_HIGH, broadcasts.get(broadcasts.size() - 1)
        .getSerializableExtra(PowerManagerPollerService.EXTRA_DATA_RATE_BUCKET));
    poller.destroy();
    // The data rate is taken from this app alone: its action is registered not exported.
    assertEquals(List.of(Context.RECEIVER_NOT_EXPORTED), shadowOf(mApp).getRegisteredReceivers()
        .stream()
        .filter(receiver -> receiver.intentFilter.hasAction(
            PowerManagerPollerService.ACTION_DATA_RATE_CHANGED))
        .map(receiver -> receiver.flags)
        .collect(Collectors.toList()));
  }

  @Test
  public void flagsTakeEffectAtTheNextEvaluation() {
    // Without 5G seen, the reason stays 1. The bypass flag set next takes effect only when the
    // screen change triggers an evaluation.
    mDevice.subscriptions(1, 1);
    settle();
    assertEquals(1, listenOnlyReason());
    DeviceConfig.setProperty("connectivity_thermal_power_manager",
        PowerManagerCriteriaChecker.KEY_BYPASS_NR_CAPABILITY_CHECK, "true", false);
    mDevice.screen(false);
    settle();
    assertEquals(0, listenOnlyReason());

    config("power_manager_enable_criteria_1", "false");
    config("power_manager_enable_criteria_2", "false");
    config("power_manager_enable_criteria_3", "false");
    mDevice.screen(true);
    settle();
    // With all three criteria flags false, the screen change gives reason 5.
    assertEquals(5, listenOnlyReason());
  }
}
