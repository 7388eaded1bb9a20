package com.google.android.connectivitythermalpowermanager.powerstats;

import android.hardware.power.stats.Channel;
import android.hardware.power.stats.EnergyMeasurement;

/** The power stats HAL calls that the app uses: the energy meter's channels and readings. */
public interface PowerStatsHALInterface {
  Channel[] getEnergyMeterInfo();

  EnergyMeasurement[] readEnergyMeter(int[] channelIds);
}
