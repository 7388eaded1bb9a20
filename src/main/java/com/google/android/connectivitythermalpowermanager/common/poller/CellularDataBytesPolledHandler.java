package com.google.android.connectivitythermalpowermanager.common.poller;

import android.util.Log;

import java.util.LinkedList;

/**
 * Collects a window of {@link CellularDataBytesPolled} samples.
 * The window size is determined by:
 * {@link CellularDataPollerConstants#getAtmThroughputWindowSize}
 */
public class CellularDataBytesPolledHandler implements
        CellularDataPollerConstants.CellularDataPollerConstantsListener {
    /**
     * Eight bits per byte. This turns bytes per millisecond into kilobits per second, because the
     * milli and kilo factors of 1000 cancel.
     */
    private static final int BITS_PER_BYTE = 8;
    private static final String TAG = CellularDataBytesPolledHandler.class.getSimpleName();

    private final LinkedList<CellularDataBytesPolled> mCellularDataBytesPolledQueue;
    private final CellularDataPollerConstants mCellularDataPollerConstants;
    private int windowSize;

    /**
     * -1 means there is no average yet. It stays until the window holds two samples with different
     * times. With both at -1 the sum is -2, which the service buckets as UNKNOWN.
     */
    private double rxAverageKiloBitsPerSecond = -1;
    private double txAverageKiloBitsPerSecond = -1;

    public CellularDataBytesPolledHandler(CellularDataPollerConstants cellularDataPollerConstants) {
        mCellularDataBytesPolledQueue = new LinkedList<>();
        mCellularDataPollerConstants =  cellularDataPollerConstants;
        // Observe any changes to the config in Device Config
        cellularDataPollerConstants.addListener(this);
        windowSize = cellularDataPollerConstants.getAtmThroughputWindowSize();
    }

    /**
     * Clears the data collected.
     *
     * Preserves the size of the sliding window based on PollerConstants,
     * which are loaded initially or potentially updated.
     */
    public void reset() {
        mCellularDataBytesPolledQueue.clear();
        rxAverageKiloBitsPerSecond = -1;
        txAverageKiloBitsPerSecond = -1;
    }

    /**
     * @return the Rx average in kbps
     */
    public double getRxAverageKiloBitsPerSecond() {
        return rxAverageKiloBitsPerSecond;
    }
    /**
     * @return the Tx average in kbps
     */
    public double getTxAverageKiloBitsPerSecond() {
        return txAverageKiloBitsPerSecond;
    }


    /**
     * Adds a sample of the cumulative mobile bytes received (rx) and transmitted (tx).
     * The throughput is derived from the change of the cumulative bytes over time
     * across the samples in the window.
     *
     * @param mobileDataRxBytes cumulative mobile rx bytes
     * @param mobileDataTxBytes cumulative mobile tx bytes
     * @param elapsedRealtimeMs
     * {@link android.os.SystemClock#elapsedRealtime}
     */

    public void addDataPoint(long mobileDataRxBytes, long mobileDataTxBytes, long elapsedRealtimeMs) {
        // With no earlier sample, these hold the raw cumulative counters and the elapsed time
        // itself. They only feed the verbose log below.
        long rxBytesDelta = mobileDataRxBytes;
        long txBytesDelta = mobileDataTxBytes;
        long timeDeltaMilliS = elapsedRealtimeMs;

        // Deltas against the previous sample, if any
        if (!mCellularDataBytesPolledQueue.isEmpty()) {
            final CellularDataBytesPolled prev = mCellularDataBytesPolledQueue.getLast();
            rxBytesDelta = mobileDataRxBytes - prev.getRxBytes();
            txBytesDelta = mobileDataTxBytes - prev.getTxBytes();
            timeDeltaMilliS = elapsedRealtimeMs - prev.getTimeMilliS();
        }

        final CellularDataBytesPolled dataPoint = new CellularDataBytesPolled(mobileDataRxBytes,
                mobileDataTxBytes, elapsedRealtimeMs);
        // Add New Data Sample to the Window.
        mCellularDataBytesPolledQueue.addLast(dataPoint);
        // Recompute the average.
        recomputeAverage();

        if (mCellularDataPollerConstants.verboseLoggingEnabled()) {
            Log.v(TAG, String.format("Polled Mobile Rx Bytes: %s, Avg Kbps %s",
                    rxBytesDelta, rxAverageKiloBitsPerSecond));
            Log.v(TAG, String.format("Polled Mobile Tx Bytes: %s, Avg Kbps %s",
                    txBytesDelta, txAverageKiloBitsPerSecond));
            Log.v(TAG, "Time (ms): " + timeDeltaMilliS);
        }
    }

    /**
     * Re-computes the moving average based on the first and last elements in the window.
     * Sets rxAverageKiloBitsPerSecond and txAverageKiloBitsPerSecond.
     * Called automatically when a tx/rx sample is added.
     */
    private void recomputeAverage() {
        // Drop the oldest samples beyond the window size.
        while (mCellularDataBytesPolledQueue.size() > windowSize) {
            // pop removes the head, which is the oldest sample because new samples go in with
            // addLast. A window size of zero or less empties the queue.
            mCellularDataBytesPolledQueue.pop();
        }
        // Reached when the window size is zero or less, or when no sample has been added. The
        // averages then keep their earlier values.
        if (mCellularDataBytesPolledQueue.isEmpty()) {
            return;
        }

        // Mobile Bytes Delta in the window.
        final CellularDataBytesPolled last = mCellularDataBytesPolledQueue.getLast();
        final CellularDataBytesPolled first = mCellularDataBytesPolledQueue.getFirst();
        // This is zero with a single sample or with two samples at the same time. The averages
        // then keep their earlier values, which are -1 right after reset.
        final double durationMilliS = last.getTimeMilliS() - first.getTimeMilliS();

        // Skip computing an average until the window spans some time.
        if (durationMilliS == 0) {
            return;
        }
        // Bytes per millisecond times 8 equals kilobits per second.
        final long rxBytesDelta = last.getRxBytes() - first.getRxBytes();
        // For example, 125,000 bytes over 1,000 ms is 125 bytes/ms, which gives 1,000 kbps. The
        // span runs from first to last sample, so a window of N samples covers N-1 polls.
        rxAverageKiloBitsPerSecond = computeAvgKiloBitsPerSecond(rxBytesDelta, durationMilliS);
        final long txBytesDelta = last.getTxBytes() - first.getTxBytes();
        txAverageKiloBitsPerSecond =  computeAvgKiloBitsPerSecond(txBytesDelta, durationMilliS);
    }

    /**
     * Updates the window size when the device config changes.
     */
    @Override
    public void onDeviceConfigUpdate() {
        final int newWindowSize = mCellularDataPollerConstants.getAtmThroughputWindowSize();
        final int oldWindowSize = windowSize;
        if (newWindowSize != oldWindowSize) {
            // Shrinking drops the oldest samples at once. Growing keeps the current samples, and
            // the window fills up with later ones.
            windowSize = mCellularDataPollerConstants.getAtmThroughputWindowSize();
            // Trim the window to the new size and recompute the averages.
            recomputeAverage();
            Log.v(TAG, String.format(
                    "Resized buffer: %s -> %s, txAvgKbps: %s, rxAvgKbps: %s",
                    oldWindowSize, windowSize, getTxAverageKiloBitsPerSecond(),
                    getRxAverageKiloBitsPerSecond()));
        }
    }

    /**
     * Computes throughput on average over a certain period of time.
     *
     * @param bytes the total number of bytes transferred over the period of time.
     * @return the throughput during that period of time in kbps.
     */
    private static double computeAvgKiloBitsPerSecond(long bytes, double durationMilliS) {
        // durationMilliS is a double, so this division is floating point and keeps a fractional
        // rate.
        return (bytes / durationMilliS) * BITS_PER_BYTE;
    }

}
