package com.google.android.connectivitythermalpowermanager.common.poller;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DataRateState;

/**
 * Polls the mobile traffic stats on a {@link HandlerThread}, both periodically through a
 * delayed runnable and whenever network stats are updated.
 *
 * The samples are fed into a {@link CellularDataBytesPolledHandler}, which computes a moving
 * average. When the resulting {@link DataRateState} changes, it is broadcast with
 * {@link #ACTION_DATA_RATE_CHANGED}.
 *
 *{@link CellularDataPollerConstants} determines the frequency, duration and listens for any changes to configuration.
 */
public class CellularDataPollerService extends Service {
    private static final String ACTION_NETWORK_STATS_UPDATED =
            "com.android.server.action.NETWORK_STATS_UPDATED";
    private boolean mIsStatsReceiverRegistered = false;
    public static final String ACTION_DATA_RATE_CHANGED =
            "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_DATA_RATE_CHANGED";

    private static final String TAG = CellularDataPollerService.class.getSimpleName();
    private Context mContext;

    /** Handler on a background thread that runs the polling. */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /** Extra of {@link #ACTION_DATA_RATE_CHANGED} holding the {@link DataRateState}. */
    public static final String EXTRA_DATA_RATE_BUCKET =  "EXTRA_DATA_RATE_BUCKET";
    private ModemODPMPoller mModemODPMPoller;


    /**
     * This is the state most recently sent with ACTION_DATA_RATE_CHANGED. categorizeDataRate falls
     * back to it whenever a change is held back.
     */
    private DataRateState mLastBroadcastDataRateState = DataRateState.DATA_RATE_STATE_UNKNOWN;
    /** Local state since broadcast are async */
    private DataRateState mCurrentDataRateState = DataRateState.DATA_RATE_STATE_UNKNOWN;



    /**
     * Number of consecutive samples in the current state that differ from the last broadcast state.
     */
    private int consecutiveDataRateSamples = 0;
    private CellularDataPollerConstants mCellularDataPollerConstants;

    private CellularDataBytesPolledHandler mCellularDataBytesPolledHandler;
    private IntentFilter mStatsFilter;

    /**
     * A runnable that is placed back into
     * {@link android.os.Handler#postDelayed(Runnable, long)} after each poll, based on
     * configuration in
     * {@link com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerConstants}
     */
    private Runnable trafficPollingRunnable = () -> {
        // Runs on the polling thread. Each run schedules the next one through
        // requestDataRateUpdate.
        requestDataRateUpdate(TrafficStats.getMobileRxBytes(),
                TrafficStats.getMobileTxBytes(), SystemClock.elapsedRealtime());
    };

    private final BroadcastReceiver mStatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adds a poll on top of the scheduled one. requestDataRateUpdate then replaces the
            // pending delayed run, so the interval restarts from this sample.
            mHandler.post(trafficPollingRunnable);
        }

    };

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Provides an interface to the bound clients. */
    public class LocalBinder extends Binder {
        public CellularDataPollerService getService() {
            // Return this instance of LocalService so clients can call public methods
            return CellularDataPollerService.this;
        }
    }

    /**
     * Sets up the constants from the current flags, the bytes polled handler and the modem ODPM
     * poller.
     *
     * HandleThread (background thread / event loop thread) is started.
     * Handler is set to the newly built looper.
     */
    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        mCellularDataPollerConstants = CellularDataPollerConstants.getInstance();
        // The constants only listen for later changes, so the flags set before this start are
        // read once here.
        mCellularDataPollerConstants.updateFromDeviceConfigFlags();
        mCellularDataBytesPolledHandler = new CellularDataBytesPolledHandler(
                mCellularDataPollerConstants);
        // Start the polling thread
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mStatsFilter = new IntentFilter(ACTION_NETWORK_STATS_UPDATED);

        mModemODPMPoller = new ModemODPMPoller(mContext,
                mCellularDataPollerConstants);
    }
    /**
     * This, onDestroy and requestDataRateUpdate hold the service's lock, so the polling thread's
     * samples never run while the buffer and the states are reset here.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Build new buffer of data
        mCellularDataBytesPolledHandler.reset();

        // Register mStatsReceiver for data collection
        if (!mIsStatsReceiverRegistered) {
            // Only broadcasts from senders holding READ_NETWORK_USAGE_HISTORY are delivered, and
            // onReceive runs on mHandler's thread. The flag keeps repeated start commands from
            // registering the receiver twice.
            mContext.registerReceiver(mStatsReceiver, mStatsFilter,
                    "android.permission.READ_NETWORK_USAGE_HISTORY", mHandler);
            mIsStatsReceiverRegistered = true;
        }
        // Take the first sample now; further samples come from the delayed runnable
        // and from the stats broadcast.
        requestDataRateUpdate(TrafficStats.getMobileRxBytes(),
                TrafficStats.getMobileTxBytes(), SystemClock.elapsedRealtime());

        // Mobile Odpm Stats
        mModemODPMPoller.startPolling();

        // The system does not recreate the service after killing it. Polling resumes only on a new
        // start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        if (mIsStatsReceiverRegistered) {
            mContext.unregisterReceiver(mStatsReceiver);
            mIsStatsReceiverRegistered = false;
        }

        // Drops the pending scheduled poll, which would otherwise keep rescheduling itself, and ends
        // the polling thread.
        mHandler.removeCallbacks(trafficPollingRunnable);
        mHandlerThread.quitSafely();

        // Reset states
        mCurrentDataRateState = DataRateState.DATA_RATE_STATE_UNKNOWN;
        mCellularDataBytesPolledHandler.reset();
        // Listeners get UNKNOWN on shutdown, and mLastBroadcastDataRateState becomes UNKNOWN as
        // well.
        broadcastDataRateState(mCurrentDataRateState);

        // ODPM
        mModemODPMPoller.stopPolling();

        mCellularDataPollerConstants.teardown();
    }

    /**
     * Adds a sample, broadcasts a changed data rate state and schedules the next poll.
     * @param timeMilliS in milliseconds
     */
    public synchronized void requestDataRateUpdate(
            long mobileRxBytes,long mobileTxBytes, long timeMilliS) {
        mCellularDataBytesPolledHandler.addDataPoint(mobileRxBytes, mobileTxBytes, timeMilliS);
        final double rxKiloBitsPerSecond =
                mCellularDataBytesPolledHandler.getRxAverageKiloBitsPerSecond();
        final double txKiloBitsPerSecond =
                mCellularDataBytesPolledHandler.getTxAverageKiloBitsPerSecond();

        // If data rate bucket category changed, notify listeners.
        final boolean dataRateChanged = categorizeDataRateAndSendToListener(
                rxKiloBitsPerSecond,
                txKiloBitsPerSecond);

        // Update polling cadence
        final int atmThroughputPollingIntervalMilliS =
                mCellularDataPollerConstants.getDataRatePollingIntervalMs();
        // After a broadcast, the next poll waits for the cooldown instead of the regular interval.
        final int delayTillNextPolledMilliS = dataRateChanged ?
                mCellularDataPollerConstants.getAtmDataRateChangeCooldownMilliS()
                : atmThroughputPollingIntervalMilliS;

        // Reregister a new delayed runnable that polls the stats:
        mHandler.removeCallbacks(trafficPollingRunnable);
        // Removing callbacks first keeps at most one delayed poll pending, whichever path
        // triggered this update.
        mHandler.postDelayed(trafficPollingRunnable, delayTillNextPolledMilliS);
    }

    /**
     * Categorizes the data rate and broadcasts it if it differs from the last broadcast state.
     * @param rxKiloBitsPerSecond
     * @param txKiloBitsPerSecond
     * @return true if a state change in {@link DataRateState} occurred
     */
    private boolean categorizeDataRateAndSendToListener(
            double rxKiloBitsPerSecond,
            double txKiloBitsPerSecond) {
        // This equals mLastBroadcastDataRateState whenever categorizeDataRate holds a change back,
        // so no broadcast follows.
        final DataRateState currDataRate = categorizeDataRate(rxKiloBitsPerSecond, txKiloBitsPerSecond);
        // Use last states in comparison rather than the throughput
        if (!currDataRate.equals(mLastBroadcastDataRateState)) {
            Log.d(TAG, "Current Moving Average Rx Data Rate (Kbps): " + rxKiloBitsPerSecond);
            Log.d(TAG, "Current Moving Average Tx Data Rate (Kbps): " + txKiloBitsPerSecond);
            Log.d(TAG, "Sending broadcast of data rate bucket changed: " + currDataRate);
            broadcastDataRateState(currDataRate);
            return true;
        }
        return false;
    }

    private void broadcastDataRateState(DataRateState currDataRate) {
        Intent intent = new Intent(ACTION_DATA_RATE_CHANGED).
                putExtra(EXTRA_DATA_RATE_BUCKET, currDataRate);
        mContext.sendBroadcast(intent);
        // Recorded on every broadcast, including the UNKNOWN sent from onDestroy.
        mLastBroadcastDataRateState = currDataRate;
    }

    /**
     * Determines the data rate state to report from the smoothed rates.
     * @param rx      the smoothed rx rate
     * @param tx      the smoothed tx rate.
     * @return the data rate state to report
     */
    private DataRateState categorizeDataRate(double rx, double tx) {
        // Both averages at -1 give a sum of -2, which determineDataRateBucket maps to UNKNOWN.
        final double rxTxSum = rx + tx;
        final double thresholdKbps = mCellularDataPollerConstants.getAtmThroughputThresholdKbps();

        final DataRateState newDataRateState = determineDataRateBucket(rxTxSum, thresholdKbps);
        // Update internal states of consecutive samples and current data rate state
        if (newDataRateState != mCurrentDataRateState) {
            // The count restarts whenever the bucket flips, so it only measures an unbroken run of
            // one state.
            consecutiveDataRateSamples = 0;
            mCurrentDataRateState = newDataRateState;
        }
        if (newDataRateState != mLastBroadcastDataRateState) {
            // Counts only samples that differ from the last broadcast state. Once that state has
            // been broadcast, the count stops growing.
            consecutiveDataRateSamples++;
        }
        // High is reported at once; low only after enough consecutive samples
        // or when it ranks above the last broadcast state.
        if (newDataRateState.equals(DataRateState.DATA_RATE_STATE_HIGH)) {
            // HIGH is returned on its first sample.
            return newDataRateState;
        } else if (newDataRateState.equals(DataRateState.DATA_RATE_STATE_LOW) &&
                (consecutiveDataRateSamples
                        > mCellularDataPollerConstants.getAtmThroughputTriggerSamples() ||
                        newDataRateState.getNumber() > mLastBroadcastDataRateState.getNumber()) ) {
            // The run must strictly exceed the trigger count. With a trigger of 3, LOW is returned
            // on the fourth consecutive LOW sample. It is returned at once if its getNumber() is
            // above that of the last broadcast state.
            return newDataRateState;
        }

        // Held-back LOW and any UNKNOWN bucket end up here. So a sample never causes an UNKNOWN
        // broadcast; only onDestroy sends it.
        return mLastBroadcastDataRateState;
    }

    /**
     * Compares the measured throughput against the threshold.
     * @param thresholdKbps at or below which the bucket is low
     * @return the {@link DataRateState}  matching the bucket category for rate of data transfer
     */
    private DataRateState determineDataRateBucket(
            double measuredThroughputKbps,
            double thresholdKbps) {

        // The sum is negative while the averages are still -1, or when a cumulative counter drops
        // between the first and last samples.
        if (measuredThroughputKbps < 0) {
            return DataRateState.DATA_RATE_STATE_UNKNOWN;
        }

        // A sum exactly at the threshold counts as LOW.
        return (measuredThroughputKbps > thresholdKbps) ?
                DataRateState.DATA_RATE_STATE_HIGH :
                DataRateState.DATA_RATE_STATE_LOW;
    }


}
