package com.google.android.connectivitythermalpowermanager.common.poller;

/**
 * One sample of the cumulative mobile bytes received (rx) and transmitted (tx), with the time it
 * was taken, as {@link CellularDataBytesPolledHandler} queues it.
 */
public class CellularDataBytesPolled {
    private final long mRxBytes;
    private final long mTxBytes;
    private final long mTimeMilliS;

    public CellularDataBytesPolled(long rxBytes, long txBytes, long timeMilliS) {
        mRxBytes = rxBytes;
        mTxBytes = txBytes;
        mTimeMilliS = timeMilliS;
    }

    public long getRxBytes() {
        return mRxBytes;
    }

    public long getTxBytes() {
        return mTxBytes;
    }

    /** {@link android.os.SystemClock#elapsedRealtime} when the sample was taken. */
    public long getTimeMilliS() {
        return mTimeMilliS;
    }
}
