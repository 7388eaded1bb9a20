/*
 * Adapts the platform power stats HAL wrapper to PowerStatsHALInterface. getPowerStatsHal looks up
 * the platform implementation and wraps it, and the wrapper's methods pass each call straight
 * through to it.
 */
package com.google.android.connectivitythermalpowermanager.powerstats;

import android.hardware.power.stats.Channel;
import android.hardware.power.stats.EnergyMeasurement;

import com.android.server.powerstats.PowerStatsHALWrapper;

public class PowerStatsHALWrapperFactory {

  public static PowerStatsHALImpl getPowerStatsHal() {
    PowerStatsHALWrapper.IPowerStatsHALWrapper halWrapper =
        PowerStatsHALWrapper.getPowerStatsHalImpl();
    // Returns null when the platform has no implementation, so callers must check before use.
    // Within this code the private constructor is reached only past this check, so every wrapper
    // holds a non-null HAL.
    if (halWrapper == null) {
      return null;
    }
    return new PowerStatsHALWrapperFactory.PowerStatsHALImpl(halWrapper);
  }

  /** Wrapper for PowerStatsHALWrapper. */
  public static class PowerStatsHALImpl implements PowerStatsHALInterface {
    private PowerStatsHALWrapper.IPowerStatsHALWrapper mHalWrapper;

    private PowerStatsHALImpl(PowerStatsHALWrapper.IPowerStatsHALWrapper halWrapper) {
      this.mHalWrapper = halWrapper;
    }

    @Override
    public Channel[] getEnergyMeterInfo() {
      return mHalWrapper.getEnergyMeterInfo();
    }

    @Override
    public EnergyMeasurement[] readEnergyMeter(int[] channelIds) {
      return mHalWrapper.readEnergyMeter(channelIds);
    }
  }
}
