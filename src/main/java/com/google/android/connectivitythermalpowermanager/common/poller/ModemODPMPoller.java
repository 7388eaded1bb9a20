package com.google.android.connectivitythermalpowermanager.common.poller;

import static com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerConstants.MODEM_ODPM_STATE_HIGH;
import static com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerConstants.MODEM_ODPM_STATE_LOW;
import static com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerConstants.MODEM_ODPM_STATE_UNKNOWN;

import android.content.Context;
import android.content.Intent;
import android.hardware.power.stats.Channel;
import android.hardware.power.stats.EnergyMeasurement;
import android.os.Handler;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.powerstats.PowerStatsHALInterface;
import com.google.android.connectivitythermalpowermanager.powerstats.PowerStatsHALWrapperFactory;

import java.util.LinkedList;

/**
 * Polls the modem rail's energy meter (ODPM) through the power stats HAL, averages the modem power
 * over a window of samples and broadcasts its bucket with {@link #ACTION_MODEM_ODPM_CHANGED} when
 * it changes.
 *
 * {@link CellularDataPollerConstants} gives the interval, window, threshold and hold-back.
 */
public class ModemODPMPoller {
    private static final String TAG = ModemODPMPoller.class.getSimpleName();
    public static final String ACTION_MODEM_ODPM_CHANGED =
            "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_MODEM_ODPM_CHANGED";
    /** Extra of {@link #ACTION_MODEM_ODPM_CHANGED} holding a MODEM_ODPM_STATE_* value. */
    public static final String EXTRA_MODEM_ODPM_BUCKET = "EXTRA_MODEM_ODPM_BUCKET";
    /** The energy meter channel whose name or subsystem holds this word is the modem rail. */
    private static final String MODEM_CHANNEL = "modem";

    private final Context mContext;
    private final CellularDataPollerConstants mCellularDataPollerConstants;
    private final Handler mHandler;
    private final PowerStatsHALInterface mPowerStatsHal;
    /** Id of the modem channel, or -1 when there is no HAL or no modem channel: nothing polls. */
    private int mModemChannelId = -1;

    /** The energy readings in the window, oldest first. */
    private final LinkedList<EnergyMeasurement> mEnergySamples = new LinkedList<>();
    private int mLastBroadcastOdpmState = MODEM_ODPM_STATE_UNKNOWN;
    private int mCurrentOdpmState = MODEM_ODPM_STATE_UNKNOWN;
    /** Number of consecutive samples in the current state that differ from the last broadcast. */
    private int mConsecutiveOdpmSamples = 0;

    private final Runnable mPollingRunnable = this::pollModemEnergy;

    public ModemODPMPoller(Context context,
            CellularDataPollerConstants cellularDataPollerConstants) {
        mContext = context;
        mCellularDataPollerConstants = cellularDataPollerConstants;
        mHandler = new Handler(context.getMainLooper());
        mPowerStatsHal = PowerStatsHALWrapperFactory.getPowerStatsHal();
        Channel[] channels = mPowerStatsHal == null ? null : mPowerStatsHal.getEnergyMeterInfo();
        if (channels == null) {
            Log.w(TAG, "No power stats HAL, modem ODPM is not polled");
            return;
        }
        for (Channel channel : channels) {
            if (channel.name.toLowerCase().contains(MODEM_CHANNEL)
                    || channel.subsystem.toLowerCase().contains(MODEM_CHANNEL)) {
                mModemChannelId = channel.id;
                return;
            }
        }
        Log.w(TAG, "No modem energy meter channel, modem ODPM is not polled");
    }

    /** Takes a sample now and then every ODPM polling interval. */
    public void startPolling() {
        if (mModemChannelId == -1) {
            return;
        }
        mHandler.removeCallbacks(mPollingRunnable);
        mHandler.post(mPollingRunnable);
    }

    /** Stops polling and, if a bucket was reported, reports the power as unknown. */
    public void stopPolling() {
        mHandler.removeCallbacks(mPollingRunnable);
        mEnergySamples.clear();
        mCurrentOdpmState = MODEM_ODPM_STATE_UNKNOWN;
        mConsecutiveOdpmSamples = 0;
        if (mLastBroadcastOdpmState != MODEM_ODPM_STATE_UNKNOWN) {
            broadcastOdpmState(MODEM_ODPM_STATE_UNKNOWN);
        }
    }

    private void pollModemEnergy() {
        EnergyMeasurement[] measurements =
                mPowerStatsHal.readEnergyMeter(new int[] {mModemChannelId});
        boolean changed = false;
        if (measurements != null && measurements.length > 0) {
            mEnergySamples.addLast(measurements[0]);
            final int windowSize = mCellularDataPollerConstants.getAtmPowerSampleWindowSize();
            while (mEnergySamples.size() > windowSize) {
                mEnergySamples.removeFirst();
            }
            final int odpmState = categorizeOdpmPower(getAveragePowerMilliW());
            if (odpmState != mLastBroadcastOdpmState) {
                broadcastOdpmState(odpmState);
                changed = true;
            }
        }
        // After a broadcast, the next poll waits for the cooldown instead of the regular interval.
        mHandler.postDelayed(mPollingRunnable, changed
                ? mCellularDataPollerConstants.getAtmPowerLevelChangeCooldownMillis()
                : mCellularDataPollerConstants.getODPMPowerPollingIntervalMs());
    }

    /**
     * The energy (uWs) used from the first to the last sample of the window over its duration
     * (ms), which is milliwatts; -1 while the window spans no time.
     */
    private double getAveragePowerMilliW() {
        if (mEnergySamples.isEmpty()) {
            return -1;
        }
        final EnergyMeasurement first = mEnergySamples.getFirst();
        final EnergyMeasurement last = mEnergySamples.getLast();
        final long durationMilliS = last.timestampMs - first.timestampMs;
        if (durationMilliS <= 0) {
            return -1;
        }
        return (double) (last.energyUWs - first.energyUWs) / durationMilliS;
    }

    /**
     * HIGH is reported at once; LOW only after more than the trigger samples in a row, or when it
     * ranks above the last broadcast state. Otherwise the last broadcast state stays.
     */
    private int categorizeOdpmPower(double powerMilliW) {
        final int triggerSamples = mCellularDataPollerConstants.getAtmPowerTriggerSamples();
        final int newOdpmState = powerMilliW < 0 ? MODEM_ODPM_STATE_UNKNOWN
                : powerMilliW > mCellularDataPollerConstants.getAtmPowerThresholdMW()
                        ? MODEM_ODPM_STATE_HIGH : MODEM_ODPM_STATE_LOW;
        if (newOdpmState != mCurrentOdpmState) {
            mConsecutiveOdpmSamples = 0;
            mCurrentOdpmState = newOdpmState;
        }
        if (newOdpmState != mLastBroadcastOdpmState) {
            mConsecutiveOdpmSamples++;
        }
        if (newOdpmState == MODEM_ODPM_STATE_HIGH) {
            return newOdpmState;
        } else if (newOdpmState == MODEM_ODPM_STATE_LOW
                && (mConsecutiveOdpmSamples > triggerSamples
                        || newOdpmState > mLastBroadcastOdpmState)) {
            return newOdpmState;
        }
        return mLastBroadcastOdpmState;
    }

    private void broadcastOdpmState(int odpmState) {
        Log.d(TAG, "Sending broadcast of modem ODPM bucket changed: " + odpmState);
        mContext.sendBroadcast(new Intent(ACTION_MODEM_ODPM_CHANGED)
                .putExtra(EXTRA_MODEM_ODPM_BUCKET, odpmState));
        mLastBroadcastOdpmState = odpmState;
    }
}
