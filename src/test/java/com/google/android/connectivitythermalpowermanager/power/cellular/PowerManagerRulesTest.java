/*
 * Checks the rules beneath the 5G power manager's jobs, using the device and timing helpers of
 * PowerManagerTestBase. It covers the order in which listen-only reasons win and which criteria
 * PowerManagerCriteriaChecker reports for a given PowerManagerState. It also covers the EN-DC
 * hysteresis and duty-cycle timers as the data rate, radio and default data subscription change,
 * and the network state derived from physical channel configurations. The evaluation test changes
 * one condition at a time and reads the reason after settle, so each step shows the highest-ranked
 * reason still present.
 */
package com.google.android.connectivitythermalpowermanager.power.cellular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.connectivitythermalpowermanager.host.PowerEvents;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.DataRateState;
import com.google.android.connectivitythermalpowermanager.power.cellular.decision.PowerManagerCriteriaChecker;
import com.google.android.connectivitythermalpowermanager.power.cellular.decision.PowerManagerDecision;
import com.google.android.connectivitythermalpowermanager.power.cellular.listener.PowerManagerNetworkModeEvaluator;

import org.junit.Test;

import java.util.Arrays;

/** The rules that the 5G power manager's jobs rest on. */
public class PowerManagerRulesTest extends PowerManagerTestBase {

  @Test
  public void evaluatorTakesTheListenOnlyReasonsInOrder() {
    config("power_manager_enable_criteria_1", "false");
    config("power_manager_enable_criteria_2", "false");
    config("power_manager_enable_criteria_3", "false");
    // An id past the int range is skipped; 1839 still counts.
    config("power_manager_excluded_carrier_ids", "99999999999,1839");
    // Every condition that can give a reason is set at once, and reason 5 for disabled criteria
    // outranks them all.
    mDevice.subscriptions(1, 1);
    settle();
    mDevice.batterySaver(true);
    mDevice.adaptiveConnectivity(false);
    mDevice.radio(false);
    mDevice.roaming(true);
    mDevice.carrier(1839);
    mDevice.charging(true);
    settle();
    assertEquals(5, listenOnlyReason()); // all criteria disabled

    config("power_manager_enable_criteria_2", "true");
    // Each step clears the reason just seen and shows the next one in rank: 7, 9, 1, 2, 4, 6, 4,
    // 10, then 0. Hotspot changes are used only to trigger an evaluation after a flag change.
    assertEquals(7, after(() -> mDevice.hotspot(true))); // battery saver
    assertEquals(9, after(() -> mDevice.batterySaver(false))); // adaptive connectivity off
    assertEquals(1, after(() -> mDevice.adaptiveConnectivity(true))); // not 5G capable
    assertEquals(2, after(() -> mDevice.nr(true))); // radio off
    assertEquals(4, after(() -> mDevice.radio(true))); // roaming, not approved
    config("power_manager_approved_roaming_carrier_ids", "1839");
    // Approving 1839 for roaming removes reason 4, exposing 6 for the excluded carrier. Moving to
    // carrier 1, which is not approved, brings 4 back.
    assertEquals(6, after(() -> mDevice.hotspot(false))); // excluded carrier
    assertEquals(4, after(() -> mDevice.carrier(1))); // roaming with a carrier not approved
    assertEquals(10, after(() -> mDevice.roaming(false))); // charging
    assertEquals(0, after(() -> mDevice.charging(false))); // decision mode
  }

  @Test
  public void eachCriterionNeedsItsFlagALowDataRateAndDecisionModeWithout5gForcedOn() {
    // The checker is called directly on built states, with no service running.
    PowerManagerCriteriaChecker checker =
        new PowerManagerCriteriaChecker(new PowerManagerDecision(mApp, null, null));
    PowerManagerState screenOff = PowerManagerState.newBuilder()
        .setListenOnlyReason(PowerManagerState.ListenOnlyReason.DECISION_MODE)
        .setDataRateState(DataRateState.DATA_RATE_STATE_LOW)
        .setScreenState(PowerManagerState.ScreenState.SCREEN_OFF)
        .setWifiHotspotState(PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_DISABLED)
        .build();
    PowerManagerState screenOn =
        screenOff.toBuilder().setScreenState(PowerManagerState.ScreenState.SCREEN_ON).build();
    PowerManagerState.Builder hotspot = screenOff.toBuilder()
        .setWifiHotspotState(PowerManagerState.WifiHotspotState.WIFI_HOTSPOT_ENABLED);

    // Screen off gives criterion 1, screen on gives 2, hotspot gives 3, and hotspot with screen on
    // gives 2 and 3.
    assertEquals("1", active(checker, screenOff));
    assertEquals("2", active(checker, screenOn));
    assertEquals("3", active(checker, hotspot.build()));
    assertEquals("23", active(checker,
        hotspot.setScreenState(PowerManagerState.ScreenState.SCREEN_ON).build()));
    // Any of a high data rate, forced 5G or a reason other than decision mode leaves no criterion
    // active.
    assertEquals("", active(checker,
        screenOn.toBuilder().setDataRateState(DataRateState.DATA_RATE_STATE_HIGH).build()));
    assertEquals("", active(checker, screenOn.toBuilder().setIs5GForcedEnabled(true).build()));
    assertEquals("", active(checker, screenOff.toBuilder().setListenOnlyReason(
        PowerManagerState.ListenOnlyReason.LISTEN_ONLY_REASON_DEVICE_CHARGING).build()));
    config("power_manager_enable_criteria_1", "false");
    // The flag is read at each call, so the same screen-off state that gave "1" now gives "".
    assertEquals("", active(checker, screenOff));
  }

  @Test
  public void hysteresisStopsWhenTheStateMatchesAndKeepsItsFirstTarget() {
    decisionMode();
    dataRate(DataRateState.DATA_RATE_STATE_LOW); // criterion 2: disable in 30 s
    waitFor(10_000);
    // EN-DC was never turned off, so the match stops the timer, and 40 s later EN-DC is still on.
    dataRate(DataRateState.DATA_RATE_STATE_HIGH); // EN-DC is on as wanted: the timer stops
    waitFor(40_000);
    assertTrue(endc(1));

    dataRate(DataRateState.DATA_RATE_STATE_LOW);
    waitFor(20_000);
    mDevice.hotspot(true); // criterion 2 still: the pending change is kept, not restarted
    settle();
    waitFor(10_000);
    // 20 s plus 10 s makes the first 30 s target: the hotspot change did not restart the
    // countdown.
    assertFalse(endc(1));
  }

  @Test
  public void radioOffStopsTheTimersAndRadioOnEnablesEndcAtOnce() {
    decisionMode();
    dataRate(DataRateState.DATA_RATE_STATE_LOW);
    waitFor(30_000);
    assertFalse(endc(1));

    mDevice.radio(false);
    settle();
    assertEquals(2, listenOnlyReason());
    // 31 minutes is past the 30-minute duty cycle, yet EN-DC is not forced on while the radio is
    // off.
    waitFor(31 * MINUTE); // no duty cycle while the radio is off
    assertFalse(endc(1));
    mDevice.radio(true); // the states were reset: EN-DC is enabled before criterion 2 counts
    settle();
    assertTrue(endc(1));
  }

  @Test
  public void newDefaultDataSubscriptionEnables5gOnTheOldOneAndDecidesOnTheNewOne() {
    decisionMode();
    dataRate(DataRateState.DATA_RATE_STATE_LOW);
    waitFor(30_000);
    assertFalse(endc(1));

    mDevice.subscriptions(2, 1, 2);
    settle();
    // The old subscription gets EN-DC back at once, and decisions wait until 5G is seen on the new
    // one.
    assertTrue(endc(1));
    assertEquals(1, listenOnlyReason()); // the 5G capability is forgotten
    mDevice.nr(true);
    waitFor(30_000);
    // After 30 s only subscription 2 is disabled, and subscription 1 keeps EN-DC on.
    assertFalse(endc(2));
    assertTrue(endc(1));
  }

  @Test
  public void dutyCycleRestartsItsTimerWhenEndcIsDisabledAgain() {
    decisionMode();
    dataRate(DataRateState.DATA_RATE_STATE_LOW);
    waitFor(30_000);
    waitFor(20 * MINUTE);
    dataRate(DataRateState.DATA_RATE_STATE_HIGH); // enabled after 5 s: the timer stops
    waitFor(5_000);
    assertTrue(endc(1));
    dataRate(DataRateState.DATA_RATE_STATE_LOW);
    waitFor(30_000);
    assertFalse(endc(1));
    // 20 minutes, 5 s, 30 s and 10 minutes after the first disable, the first timer's 30 minutes
    // are over, yet EN-DC stays off.
    waitFor(10 * MINUTE); // the first timer would have forced 5G on by now
    assertFalse(endc(1));
    waitFor(20 * MINUTE - 1);
    assertFalse(endc(1));
    // Exactly 30 minutes (10 + 20) after the second disable, EN-DC is forced on: the timer
    // restarted at that disable.
    waitFor(1);
    assertTrue(endc(1));
  }

  @Test
  public void physicalChannelConfigsGiveTheNetworkState() {
    // Each row gives the expected state name, then band:role entries for
    // PowerEvents.physicalChannelConfigs. For example, lte primary with fr1 and fr2 secondaries
    // gives LTE_FR1_FR2, and an empty list gives OTHER.
    String[][] cases = {
      {"OTHER"},
      {"OTHER", "other:primary", "fr1:secondary"},
      {"LTE", "lte:primary", "other:secondary"},
      {"LTE_FR1", "lte:primary", "fr1:secondary"},
      {"LTE_FR2", "lte:primary", "fr2:secondary"},
      {"LTE_FR1_FR2", "lte:primary", "fr1:secondary", "fr2:secondary"},
      {"FR1", "fr1:primary", "lte:primary", "lte:secondary"},
      {"FR1_FR1", "fr1:primary", "fr1:secondary"},
      {"FR1_FR2", "fr1:primary", "fr2:secondary"},
      {"FR2", "fr1:primary", "fr2:primary", "lte:secondary"},
    };
    for (String[] c : cases) {
      assertEquals("NETWORK_STATE_" + c[0], PowerManagerNetworkModeEvaluator
          .translatePhysicalChannelConfigurationToNetworkMode(
              PowerEvents.physicalChannelConfigs(Arrays.copyOfRange(c, 1, c.length)))
          .name());
    }
  }

  /**
   * Fires one event, lets the evaluation settle and returns the reason it led to.
   */
  private int after(Runnable event) {
    event.run();
    settle();
    return listenOnlyReason();
  }

  /**
   * Joins the numbers of the active criteria in order, for example "23" for criteria 2 and 3, or
   * "" when none is active.
   */
  private static String active(PowerManagerCriteriaChecker checker, PowerManagerState state) {
    return (checker.isCriteria1Active(state) ? "1" : "")
        + (checker.isCriteria2Active(state) ? "2" : "")
        + (checker.isCriteria3Active(state) ? "3" : "");
  }
}
