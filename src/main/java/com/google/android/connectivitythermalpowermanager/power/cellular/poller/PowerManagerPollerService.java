package com.google.android.connectivitythermalpowermanager.power.cellular.poller;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManager.PowerManagerState.DataRateState;
import com.google.android.connectivitythermalpowermanager.power.cellular.PowerManagerGlobalStates;

/**
 * Runs while the 5G power manager decides. It polls the mobile traffic on the main looper and,
 * when the data rate bucket changes, broadcasts {@link #ACTION_DATA_RATE_CHANGED} with the
 * {@link DataRateState} in {@link #EXTRA_DATA_RATE_BUCKET}.
 */
public class PowerManagerPollerService extends Service {
  public static final String ACTION_DATA_RATE_CHANGED =
      "com.google.android.connectivitythermalpowermanager.power.cellular.ACTION_DATA_RATE_CHANGED";
  public static final String EXTRA_DATA_RATE_BUCKET = "EXTRA_DATA_RATE_BUCKET";
  private static final String TAG = PowerManagerPollerService.class.getSimpleName();
  /** Bytes per millisecond times eight are kilobits per second. */
  private static final int BITS_PER_BYTE = 8;

  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final Runnable mPollingRunnable = this::poll;
  private PowerManagerGlobalStates mPowerManagerGlobalStates;
  /** Mobile bytes received and sent at the last poll; -1 before the first one. */
  private long mLastMobileBytes = -1;
  private long mLastPollTimeMilliS;
  private DataRateState mDataRateState = DataRateState.DATA_RATE_STATE_UNKNOWN;

  @Override
  public void onCreate() {
    super.onCreate();
    mPowerManagerGlobalStates = PowerManagerGlobalStates.getInstance();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    mHandler.removeCallbacks(mPollingRunnable);
    mLastMobileBytes = -1;
    poll();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    mHandler.removeCallbacks(mPollingRunnable);
    // Listeners get UNKNOWN, so a stale rate does not outlive the polling.
    broadcastDataRateState(DataRateState.DATA_RATE_STATE_UNKNOWN);
    super.onDestroy();
  }

  private void poll() {
    long mobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
    long timeMilliS = SystemClock.elapsedRealtime();
    // The counters are UNSUPPORTED (-1) where the device keeps no mobile stats.
    if (TrafficStats.getMobileRxBytes() >= 0 && TrafficStats.getMobileTxBytes() >= 0) {
      if (mLastMobileBytes >= 0 && timeMilliS > mLastPollTimeMilliS) {
        double kiloBitsPerSecond = (double) (mobileBytes - mLastMobileBytes) * BITS_PER_BYTE
            / (timeMilliS - mLastPollTimeMilliS);
        broadcastDataRateState(
            kiloBitsPerSecond > mPowerManagerGlobalStates.getDataRateThresholdKbps()
                ? DataRateState.DATA_RATE_STATE_HIGH
                : DataRateState.DATA_RATE_STATE_LOW);
      }
      mLastMobileBytes = mobileBytes;
      mLastPollTimeMilliS = timeMilliS;
    }
    mHandler.postDelayed(mPollingRunnable,
        mPowerManagerGlobalStates.getDataRatePollingIntervalMilliS());
  }

  private void broadcastDataRateState(DataRateState dataRateState) {
    if (dataRateState != mDataRateState) {
      mDataRateState = dataRateState;
      Log.d(TAG, "Data rate changed to: " + dataRateState);
      sendBroadcast(new Intent(ACTION_DATA_RATE_CHANGED)
          .putExtra(EXTRA_DATA_RATE_BUCKET, dataRateState));
    }
  }
}
