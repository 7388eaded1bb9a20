/*
 * Turns thermal readings from skin, power-amplifier and battery-voltage sensors into cellular
 * thermal mitigation requests, which it sends through telephony for each active subscription.
 * cellularThermalStatusUpdate maps a reading to a throttling level, looks up the mitigation and
 * data-throttling actions for that level in CellularThermalConstants, and passes any change to
 * changeCellularThermalAction. That method applies the action at once, or posts it on a
 * main-looper handler so that sends stay at least 500 ms apart; the posted runnable then applies
 * it on the AsyncTask thread pool. Reports of the data rate and ODPM state choose between adaptive
 * and normal actions and re-run the lookup for the stored level. The subscription listener takes
 * the instance lock while it refills the per-subscription TelephonyManager list, and most other
 * shared state is also read and written under that lock.
 */
package com.google.android.connectivitythermalpowermanager.thermal.cellular;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Temperature;
import android.telephony.DataThrottlingRequest;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ThermalMitigationRequest;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;
import com.google.android.cellularthermalgril.CellularThermalGrilInterfaceFactory;
import com.google.android.cellularthermalinterface.CellularThermalInterface;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager;
import com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerConstants;
import com.google.android.connectivitythermalpowermanager.thermal.common.ThermalStatusMonitorConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * This class reports on cellular thermal status changes.
 *
 * The following functionality facilitates this:
 * {@link #cellularThermalStatusUpdate} - determine mitigation action for the thermal status and temperature
 * {@link #applyCellularThermalMitigationAction} - sends thermal mitigation requests to telephony
 * {@link #calculateMitigationCompletionTimeMilliS} - calculates completion window for mitigation actions
 * {@link #estimateCompletionTimeMilliS} - estimates time for thermal status mitigation
 *
 */
public class CellularThermal {
    /**
     * Built from the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    private static final boolean DEBUG = false;

    // Thermal mitigation action completion small window
    private int mCurrentCompletionWindowMilliS;

    // Thermal mitigation actions status
    private boolean mIsPreShutdownActive;
    /**
     * Set by the battery-voltage emergency path. While it is set, ordinary updates return before
     * any action changes, until a battery-voltage update that is not an emergency clears it.
     */
    private boolean mIsBrownoutForceRadioOffActive;

    // Thermal mitigation actions
    private int mCurrentDataThrottlingAction;
    /**
     * Last mitigation action value committed by an update or reevaluation path; new lookups are
     * compared against it so that an unchanged pair is not sent again.
     */
    private int mCurrentThermalMitigationAction;
    /**
     * Direction value recorded with the last committed change, either 1 or 2 from the direction
     * helpers.
     */
    private int mCurrentThermalMitigationDirection;
    /**
     * Request built by the most recent send, returned by getCurrentThermalMitigationRequest; null
     * until the first send.
     */
    private ThermalMitigationRequest mCurrentThermalMitigationRequest;

    // Cellular thermal throttling level
    private int mCurrentThermalThrottlingLevel;
    /**
     * True while a delayed post of mDelayThermalActionRunnable may be pending, so
     * changeCellularThermalAction removes that post before it schedules or applies a newer action.
     */
    private boolean mIsDelayThermalActionRunnableActive;

    // Current thermal status information
    private int mCurrentThermalType = Temperature.TYPE_SKIN;
    /**
     * Temperature of the last update that produced a valid action; the battery-voltage recovery
     * path and the subscription replay send it again.
     */
    private float mCurrentTemperatureMilliC;
    /**
     * Status of the last reading that reached level mapping; a power-amplifier reading below
     * emergency replaces it with the stored skin status.
     */
    private int mCurrentThermalStatus = 0;
    /**
     * Latest skin status; a later power-amplifier reading below emergency falls back to it to
     * choose the level.
     */
    private int mCurrentSkinThermalStatus = 0;

    // Current time information
    private long mPreviousThermalActionTimestamp;

    // Current cellular state
    private int mCurrentOdpmState = CellularDataPollerConstants.MODEM_ODPM_STATE_UNKNOWN;
    /**
     * Time of the last committed update, passed as the earlier time when the completion window is
     * computed.
     */
    private long mCurrentTimeMilliS;

    // Current cellular data rate state
    private ConnectivityThermalPowerManager.DataRateState mCurrentCellularDataRate =
        ConnectivityThermalPowerManager.DataRateState.DATA_RATE_STATE_UNKNOWN;

    // Global variables
    private final ArrayList<TelephonyManager> mTelephonyManagerArrayList;
    /**
     * Base manager from the context; the subscription listener derives one per-subscription
     * manager from it with createForSubscriptionId.
     */
    private final TelephonyManager mTelephonyManager;
    private CellularThermalInterface mCellularThermalGrilInterface;

    // Delays thermal actions that come too close together
    private final Handler mHandler;
    /**
     * One reusable runnable, so each delayed request overwrites the parameters of the previous one
     * and no more than one delayed action is pending.
     */
    private final DelayThermalActionRunnable mDelayThermalActionRunnable;

    // Cellular specific mitigation constants
    private final CellularThermalMetrics mCellularThermalMetrics;
    private final CellularThermalConstants mCellularThermalConstants;
    /**
     * Supplies the test-mode flag checked by reevaluation and the adaptive switch used for
     * thermal-test lookups.
     */
    private final ThermalStatusMonitorConstants mThermalStatusMonitorConstants;

    // Time between thermal actions in milliS
    public static final int MIN_TIME_BETWEEN_THERMAL_ACTIONS_MILLI_S = 500;

    /**
     * Holds the parameters of the newest delayed request; run passes them to
     * applyCellularThermalMitigationAction on the thread pool rather than on the handler's looper
     * thread.
     */
    private class DelayThermalActionRunnable implements Runnable {
        int mThermalMitigationActionLocal;
        int mDataThrottlingActionLocal;
        int mCellularThermalThrottlingLevelLocal;
        int mCompletionWindowMilliSLocal;
        boolean mTestModeLocal;
        int mDirectionLocal;

        @Override
        public void run() {
            // Cleared under the outer lock as the post leaves the queue, unless a newer request was
            // posted meanwhile, so a later request still cancels any post that is pending.
            synchronized (CellularThermal.this) {
                mIsDelayThermalActionRunnableActive = mHandler.hasCallbacks(this);
            }
            // Applying the action takes the outer lock, so it waits for any update that is in
            // progress to finish first.
            applyActionInBackground();
        }

        /**
         * Called under the outer lock by changeCellularThermalAction just before the post; the
         * runnable's own lock orders these writes with applyActionInBackground.
         */
        synchronized public void setParameters(
            int thermalMitigationAction,
            int dataThrottlingAction,
            int cellularThermalThrottlingLevel,
            int completionWindowMilliS,
            boolean testMode,
            int direction) {
            mThermalMitigationActionLocal = thermalMitigationAction;
            mDataThrottlingActionLocal = dataThrottlingAction;
            mCellularThermalThrottlingLevelLocal = cellularThermalThrottlingLevel;
            mCompletionWindowMilliSLocal = completionWindowMilliS;
            mTestModeLocal = testMode;
            mDirectionLocal = direction;
        }

        /**
         * The lambda reads the fields when it runs on the pool thread, not when it is queued, so
         * it applies whatever values the runnable holds at that moment.
         */
        synchronized private void applyActionInBackground() {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                applyCellularThermalMitigationAction(
                    mThermalMitigationActionLocal,
                    mDataThrottlingActionLocal,
                    mCellularThermalThrottlingLevelLocal,
                    mCompletionWindowMilliSLocal,
                    mTestModeLocal,
                    mDirectionLocal);
            });
        }
    }

    /**
     * Builds the handler on the main looper, fetches the interface and starts the subscription
     * listener, which fills the TelephonyManager list; until the list has entries, a send reaches
     * no subscription.
     */
    public CellularThermal(
            Context context,
            CellularThermalConstants cellularThermalConstants,
            ThermalStatusMonitorConstants thermalStatusMonitorConstants,
            CellularThermalMetrics cellularThermalMetrics) {

        mCellularThermalMetrics = cellularThermalMetrics;
        mCellularThermalConstants = cellularThermalConstants;
        mThermalStatusMonitorConstants = thermalStatusMonitorConstants;
        mTelephonyManagerArrayList = new ArrayList<>();
        mTelephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The return value is not needed here because the call also stores the interface in the
        // field.
        getCellularThermalInterface(context);
        mHandler = new Handler(context.getMainLooper());
        mDelayThermalActionRunnable = new DelayThermalActionRunnable();

        // As an inner class, the listener shares this instance's fields, including the list it
        // refills.
        SubscriptionChangedListener subscriptionChangedListener = new SubscriptionChangedListener(context, this);
        subscriptionChangedListener.startListeningForSubscriptionChanges();
    }

    /**
     * Takes the handler and the list directly and starts no subscription listener, so sends go
     * only to the managers the caller supplies.
     */
    @VisibleForTesting
    protected CellularThermal(
            Context context,
            CellularThermalConstants cellularThermalConstants,
            ThermalStatusMonitorConstants thermalStatusMonitorConstants,
            CellularThermalMetrics cellularThermalMetrics,
            Handler handler,
            ArrayList<TelephonyManager> telephonyManagerArrayList) {

        mCellularThermalMetrics = cellularThermalMetrics;
        mCellularThermalConstants = cellularThermalConstants;
        mThermalStatusMonitorConstants = thermalStatusMonitorConstants;
        mTelephonyManagerArrayList = telephonyManagerArrayList;
        mTelephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        getCellularThermalInterface(context);
        mHandler = handler;
        mDelayThermalActionRunnable = new DelayThermalActionRunnable();
    }

    /**
     * Fetches from the factory and stores the result under the instance lock, so a concurrent
     * getCellularThermalGrilInterface sees either the old interface or the new one.
     */
    @VisibleForTesting
    protected CellularThermalInterface getCellularThermalInterface(Context context) {
        synchronized (this) {
            mCellularThermalGrilInterface =
                CellularThermalGrilInterfaceFactory.getCellularThermalInterface(context);
            return mCellularThermalGrilInterface;
        }
    }

    @VisibleForTesting
    protected CellularThermalInterface getCellularThermalGrilInterface() {
        synchronized (this) {
            return mCellularThermalGrilInterface;
        }
    }

    synchronized public int getCurrentThermalType() {
        return mCurrentThermalType;
    }

    synchronized public int getCurrentThermalStatus() {
        return mCurrentThermalStatus;
    }

    synchronized public ThermalMitigationRequest getCurrentThermalMitigationRequest() {
        return mCurrentThermalMitigationRequest;
    }

    /**
     * Main entry point: maps the reading to a level, looks up both actions, then either returns
     * early or commits state and forwards the action. Example: skin status 3 with a stored level
     * of 1 gives level 3 and direction 1; if the looked-up pair differs from the stored pair, it
     * is stored and sent.
     */
    synchronized public void cellularThermalStatusUpdate(
            int thermalType,
            int thermalStatus,
            float temperatureMilliC,
            long timeMilliS,
            boolean testMode,
            boolean isThermalTest) {
        // Type 6 with status 5 forces the radio off; any other type 6 update re-applies the last state
        if (thermalType == Temperature.TYPE_BCL_VOLTAGE
                && thermalStatus == Temperature.THROTTLING_EMERGENCY) {
            // Sends with level 0, window 0 and testMode true, so no metric is reported; the flag
            // set next then makes later ordinary updates return early.
            changeCellularThermalAction(
                2,
                -1,
                0,
                0,
                true,
                0
            );
            mIsBrownoutForceRadioOffActive = true;
            return;
        } else if (thermalType == Temperature.TYPE_BCL_VOLTAGE) {
            // Recovery replays the last stored type, status and temperature with the current time.
            // Forcing testMode true keeps the same-level check from returning and sends the action
            // again even if it is unchanged.
            thermalType = mCurrentThermalType;
            thermalStatus = mCurrentThermalStatus;
            temperatureMilliC = mCurrentTemperatureMilliC;
            timeMilliS = SystemClock.elapsedRealtime();
            mIsBrownoutForceRadioOffActive = false;
            testMode = true;
            isThermalTest = false;
        }

        // Uses the previous level and the skin status stored before this reading; as a side effect
        // the mapping also updates mCurrentThermalType and mCurrentThermalStatus.
        int currentCellularThermalThrottlingLevel =
            getCellularThermalThrottlingLevel(
                thermalType,
                thermalStatus,
                mCurrentThermalThrottlingLevel,
                mCurrentSkinThermalStatus);

        int mitigationDirection =
            getThermalMitigationDirection(
                currentCellularThermalThrottlingLevel,
                mCurrentThermalThrottlingLevel);

        // Uses the previous temperature and time as the first point and this reading as the
        // second; the result is clamped between the constants' minimum and maximum.
        int completionTimeMilliS =
            calculateMitigationCompletionTimeMilliS(
                mCurrentTemperatureMilliC,
                temperatureMilliC,
                mCurrentTimeMilliS,
                timeMilliS,
                currentCellularThermalThrottlingLevel);

        int thermalMitigationAction = mCellularThermalConstants.getThermalMitigationAction(
            currentCellularThermalThrottlingLevel,
            shouldUseAdaptiveActions());

        int dataThrottlingAction = mCellularThermalConstants.getDataThrottlingAction(
            currentCellularThermalThrottlingLevel,
            shouldUseAdaptiveActions());

        // Stored after the level is computed and before the early returns, so a skin reading that
        // changes nothing still updates the fallback for later power-amplifier readings.
        if (thermalType == Temperature.TYPE_SKIN) {
            mCurrentSkinThermalStatus = thermalStatus;
        }

        // When the level is unchanged and no test flag is set, nothing is sent and the stored
        // temperature, time and window keep their old values.
        if (mCurrentThermalThrottlingLevel == currentCellularThermalThrottlingLevel &&
                !testMode &&
                !isThermalTest) {
            return;
        }

        // Prerequisites before thermal mitigation actions can be changed
        if (mIsBrownoutForceRadioOffActive) {
            return;
        }

        // During pre-shutdown only level 6 passes. A power-amplifier reading below emergency has
        // already cleared the flag in level mapping above, so it is not blocked here.
        if (mIsPreShutdownActive
                && currentCellularThermalThrottlingLevel != 6) {
            return;
        }

        // A thermal test looks up actions for the test-mode level with the monitor's adaptive
        // switch instead of shouldUseAdaptiveActions, sends them with the stored level, and
        // commits none of the stored state.
        if (isThermalTest) {
            thermalMitigationAction = mCellularThermalConstants.getThermalMitigationAction(
                mCellularThermalConstants.getTestModeCellularThermalThrottlingLevel(),
                mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled());

            dataThrottlingAction = mCellularThermalConstants.getDataThrottlingAction(
                mCellularThermalConstants.getTestModeCellularThermalThrottlingLevel(),
                mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled());

            changeCellularThermalAction(
                thermalMitigationAction,
                dataThrottlingAction,
                mCurrentThermalThrottlingLevel,
                mCellularThermalConstants.getTestModeCompletionWindowMilliS(),
                isThermalTest,
                mCellularThermalConstants.getTestModeDirection()
            );

            return;
        }

        // Skip when no valid mitigation action is configured for this level
        if (thermalMitigationAction == -1 ||
                (thermalMitigationAction == 0
                && dataThrottlingAction == -1)) {
            // The stored level and window stay as they were, so the same level arriving again is
            // evaluated again rather than treated as unchanged.
            return;
        }

        // Committed only after every early return, so these fields describe the last update that
        // produced a valid action.
        mCurrentThermalThrottlingLevel = currentCellularThermalThrottlingLevel;
        mCurrentCompletionWindowMilliS = completionTimeMilliS;
        mCurrentTemperatureMilliC = temperatureMilliC;
        mCurrentTimeMilliS = timeMilliS;

        // No need to change thermal actions if the action is the same.
        if (thermalMitigationAction != mCurrentThermalMitigationAction ||
            dataThrottlingAction != mCurrentDataThrottlingAction ||
            testMode) {
            // When the new pair is action 0 with data value 2 and the stored data value is still
            // -1, the window sent is 0 instead of the computed one; the stored window is zeroed
            // too, so a later reevaluation also sends 0.
            if (thermalMitigationAction == 0
                 && dataThrottlingAction == 2
                 && mCurrentDataThrottlingAction == -1) {
                mCurrentCompletionWindowMilliS = 0;
            }
            mCurrentThermalMitigationAction = thermalMitigationAction;
            mCurrentDataThrottlingAction = dataThrottlingAction;
            // The pair 0 and 0 always records direction 2, whatever the level comparison gave.
            if (thermalMitigationAction == 0 &&
                dataThrottlingAction == 0) {
                mitigationDirection = 2;
            }
            mCurrentThermalMitigationDirection = mitigationDirection;
            changeCellularThermalAction(
                thermalMitigationAction,
                dataThrottlingAction,
                currentCellularThermalThrottlingLevel,
                mCurrentCompletionWindowMilliS,
                isThermalTest,
                mitigationDirection);
        }
    }

    /**
     * Re-runs the lookup for the stored level after the adaptive inputs change. It sends with
     * testMode false, so a metric is reported, and it sends only when the pair differs from the
     * stored one.
     */
    synchronized private void reevaluateThermalStatusUpdate() {
        int thermalMitigationAction = mCellularThermalConstants.getThermalMitigationAction(
            mCurrentThermalThrottlingLevel,
            shouldUseAdaptiveActions());

        int dataThrottlingAction = mCellularThermalConstants.getDataThrottlingAction(
            mCurrentThermalThrottlingLevel,
            shouldUseAdaptiveActions());

        if (mThermalStatusMonitorConstants.isTestMode()) {
            return;
        }

        if (thermalMitigationAction == mCurrentThermalMitigationAction &&
                dataThrottlingAction == mCurrentDataThrottlingAction) {
            return;
        }

        Log.d(TAG, "Updating current mitigation due to adaptive state change");

        // Must run before the stored actions are overwritten below, because it compares the new
        // values against them.
        int direction =
            getThermalMitigationDirectionFromMitigations(
                thermalMitigationAction,
                dataThrottlingAction);

        mCurrentThermalMitigationAction = thermalMitigationAction;
        mCurrentDataThrottlingAction = dataThrottlingAction;
        mCurrentThermalMitigationDirection = direction;

        changeCellularThermalAction(
            thermalMitigationAction,
            dataThrottlingAction,
            mCurrentThermalThrottlingLevel,
            mCurrentCompletionWindowMilliS,
            false, /* testMode */
            direction);
    }

    /**
     * Returns 1 if either new value is greater than the stored one, otherwise 2. Example: stored
     * pair 1 and 0 with new pair 0 and 2 gives 1, because the data value rose.
     */
    private int getThermalMitigationDirectionFromMitigations(
        int newThermalMitigationAction,
        int newDataThrottlingAction) {
        if (newThermalMitigationAction > mCurrentThermalMitigationAction
                || newDataThrottlingAction > mCurrentDataThrottlingAction) {
            return 1;
        }

        return 2;
    }

    /**
     * A power-amplifier emergency gives 6 and sets pre-shutdown. Other power-amplifier readings
     * use the stored skin status, with shutdown mapped to 7. Skin statuses from NONE to SHUTDOWN
     * map to themselves, except SHUTDOWN, which gives 7. Other types and out-of-range statuses
     * keep the current level. Example: skin SHUTDOWN gives 7 and skin 4 gives 4, so level 6 comes
     * only from a power-amplifier emergency.
     */
    synchronized private int getCellularThermalThrottlingLevel(
            int thermalType,
            int thermalStatus,
            int currentThrottlingLevel,
            int skinThermalStatus) {
        mCurrentThermalType = thermalType;
        mCurrentThermalStatus = thermalStatus;

        if (thermalType == Temperature.TYPE_POWER_AMPLIFIER) {
            if (thermalStatus == Temperature.THROTTLING_EMERGENCY) {
                mIsPreShutdownActive = true;
                return 6;
            }
            mIsPreShutdownActive = false;
            mCurrentThermalStatus = skinThermalStatus;
            mCurrentThermalType = Temperature.TYPE_SKIN;
            return (skinThermalStatus == Temperature.THROTTLING_SHUTDOWN) ?
                7 : skinThermalStatus;
        } else if (thermalType != Temperature.TYPE_SKIN) {
            return currentThrottlingLevel;
        }

        if (thermalStatus >= Temperature.THROTTLING_NONE
                && thermalStatus <= Temperature.THROTTLING_SHUTDOWN) {
            return thermalStatus == Temperature.THROTTLING_SHUTDOWN ?
                7 : thermalStatus;
        }

        return currentThrottlingLevel;
    }

    /**
     * Rate-limits sends to one per 500 ms. Example: a send 200 ms ago gives 500 minus 200, a 300
     * ms delay; the clamps keep the delay between 0 and 500 ms.
     */
    synchronized public void changeCellularThermalAction(
            int thermalMitigationAction,
            int dataThrottlingAction,
            int cellularThermalThrottlingLevel,
            int completionWindowMilliS,
            boolean testMode,
            int direction) {

        // The pending post is removed first, so only the newest request survives, and a request
        // replaced within the window is never sent.
        if (mIsDelayThermalActionRunnableActive) {
            // Clear old request
            mHandler.removeCallbacks(mDelayThermalActionRunnable);
            mIsDelayThermalActionRunnableActive = false;
        }

        if (doesCellularThermalActionNeedToBeDelayed()) {
            long timeSinceLastMitigation = SystemClock.elapsedRealtime() - mPreviousThermalActionTimestamp;
            long delayTime = MIN_TIME_BETWEEN_THERMAL_ACTIONS_MILLI_S - timeSinceLastMitigation;
            delayTime = delayTime < 0 ? 0 : delayTime;
            delayTime = delayTime <= MIN_TIME_BETWEEN_THERMAL_ACTIONS_MILLI_S ? delayTime : MIN_TIME_BETWEEN_THERMAL_ACTIONS_MILLI_S;

            mDelayThermalActionRunnable.setParameters(
                thermalMitigationAction,
                dataThrottlingAction,
                cellularThermalThrottlingLevel,
                completionWindowMilliS,
                testMode,
                direction);

            mHandler.postDelayed(mDelayThermalActionRunnable, delayTime);
            mIsDelayThermalActionRunnableActive = true;

            return;
        }

        // Cleared because any earlier post was removed above and this request is applied directly.
        mIsDelayThermalActionRunnableActive = false;

        applyCellularThermalMitigationAction(
            thermalMitigationAction,
            dataThrottlingAction,
            cellularThermalThrottlingLevel,
            completionWindowMilliS,
            testMode,
            direction);
    }

    /**
     * Builds a data request only when the data value is not -1, and refuses action 0 without one.
     * It sends the same request to every non-null manager, so the metric reflects the result of
     * the last manager in the list.
     */
    synchronized public void applyCellularThermalMitigationAction(
            int thermalMitigationAction,
            int dataThrottlingAction,
            int cellularThermalThrottlingLevel,
            int completionWindowMilliS,
            boolean testMode,
            int direction) {
        DataThrottlingRequest dataThrottlingRequest = dataThrottlingAction ==
            -1 ? null :
                new DataThrottlingRequest.Builder()
                    .setDataThrottlingAction(dataThrottlingAction)
                    .setCompletionDurationMillis(completionWindowMilliS)
                    .build();

        if (thermalMitigationAction == 0
                && dataThrottlingRequest == null) {
            Log.w(TAG, "Data Throttling Request can not be null for" +
                "THERMAL_MITIGATION_ACTION_DATA_THROTTLING");
            return;
        }

        // Stays -1 when the list is empty or holds only nulls, and that code is what the metric
        // then reports.
        int errorCode = -1;
        Log.d(TAG, "Telephony API");
        // Stored before the sends, so getCurrentThermalMitigationRequest returns it even when
        // every send fails.
        mCurrentThermalMitigationRequest = new ThermalMitigationRequest.Builder()
            .setDataThrottlingRequest(dataThrottlingRequest)
            .setThermalMitigationAction(thermalMitigationAction).build();

        for (int i = 0; i < mTelephonyManagerArrayList.size(); i++) {
            TelephonyManager telephonyManager = mTelephonyManagerArrayList.get(i);
            if (telephonyManager != null) {
                errorCode = telephonyManager.sendThermalMitigationRequest(
                    mCurrentThermalMitigationRequest);

                if (errorCode == TelephonyManager.THERMAL_MITIGATION_RESULT_SUCCESS) {
                    Log.d(TAG, "Cellular Thermal Mitigation Action: " +
                        thermalMitigationAction +
                        ((dataThrottlingRequest != null) ? " Data Throttling Action: " +
                            dataThrottlingAction + " Completion Window Milli S: " +
                            completionWindowMilliS : "") + " Successfully Applied" +
                            " | SubId: " + telephonyManager.getSubscriptionId());
                } else {
                    Log.w(TAG, "Cellular Thermal Mitigation Action: " +
                        thermalMitigationAction +
                        ((dataThrottlingRequest != null) ? " Data Throttling Action: " +
                            dataThrottlingAction + " Completion Window Milli Milli S: " +
                            completionWindowMilliS : "") + " Failed To Be Applied. Error: " +
                        errorCode + " | SubId: " + telephonyManager.getSubscriptionId());
                }
            }
        }

        // Test-mode sends, including the emergency, recovery and replay paths, report no metric.
        if (!testMode) {
            mCellularThermalMetrics.reportCellularThermalActionMetric(
                mCellularThermalConstants.getCellularThermalAction(
                    cellularThermalThrottlingLevel),
                errorCode == TelephonyManager.THERMAL_MITIGATION_RESULT_SUCCESS,
                errorCode,
                0
            );
        }

        // Stamped after every send attempt, successful or not, which starts a new 500 ms window;
        // the refusal above returns before this and does not restart the window.
        mPreviousThermalActionTimestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Uses elapsedRealtime, so changes to the wall clock do not affect the window; with no send
     * yet, the stored timestamp is 0.
     */
    private synchronized boolean doesCellularThermalActionNeedToBeDelayed() {
        return SystemClock.elapsedRealtime() - mPreviousThermalActionTimestamp <
            MIN_TIME_BETWEEN_THERMAL_ACTIONS_MILLI_S;
    }

    /**
     * Clamps the estimate into the constants' range. Example: with bounds of 1000 and 10000, an
     * estimate of 300 gives 1000, 20000 gives 10000 and 4000 stays 4000.
     */
    private int calculateMitigationCompletionTimeMilliS(
            float tempMilliC1,
            float tempMilliC2,
            long timeMilliS1,
            long timeMilliS2,
            int tempThrottlingLevel) {
        int timeDiffMilliS = estimateCompletionTimeMilliS(
            tempMilliC1,
            tempMilliC2,
            timeMilliS1,
            timeMilliS2,
            tempThrottlingLevel);

        if (timeDiffMilliS < mCellularThermalConstants.MINIMUM_COMPLETION_WINDOW_MILLI_S) {
            return mCellularThermalConstants.MINIMUM_COMPLETION_WINDOW_MILLI_S;
        }

        return Math.min(
            timeDiffMilliS,
            mCellularThermalConstants.MAXIMUM_COMPLETION_WINDOW_MILLI_S);
    }

    /**
     * The result comes only from the per-level table; the temperature and time arguments do not
     * affect it.
     */
    private int estimateCompletionTimeMilliS(
            float tempMilliC1,
            float tempMilliC2,
            float timeMilliS1,
            long timeMilliS2,
            int tempThrottlingLevel) {
        return mCellularThermalConstants
            .getCompletionWindowMilliSForThrottlingLevel(tempThrottlingLevel);
    }

    /**
     * True only when the data rate is low and the ODPM state is high; an unknown state on either
     * side gives false.
     */
    private boolean shouldUseAdaptiveActions() {
        return mCurrentCellularDataRate == ConnectivityThermalPowerManager.DataRateState.DATA_RATE_STATE_LOW &&
            mCurrentOdpmState == CellularDataPollerConstants.MODEM_ODPM_STATE_HIGH;
    }

    /**
     * Stores the new rate, then re-runs the lookup for the stored level, which sends only if the
     * resulting pair changes.
     */
    public void reportCellularDataRateStateChanged(
            ConnectivityThermalPowerManager.DataRateState dataRateState) {
        Log.d(TAG, "Received new data rate state: " + dataRateState);
        mCurrentCellularDataRate = dataRateState;
        reevaluateThermalStatusUpdate();
    }

    /**
     * Same path as a data-rate report: store the ODPM state, then re-run the lookup for the stored
     * level.
     */
    public void reportOdpmStateChanged(int currentOdpmState) {
        Log.d(TAG, "Received new modem odpm state: " + currentOdpmState);
        mCurrentOdpmState = currentOdpmState;
        reevaluateThermalStatusUpdate();
    }

    /**
     * Steps the threshold by 3000 milli-degrees: down when currentTemp is zero or less, otherwise
     * up. Example: a threshold of 40000 with a currentTemp of 35000 gives 43000.
     */
    private double getNextTemperatureThreshold(double currentTemp, float currentThermalThreshold) {
        if (currentTemp <= 0) {
            return currentThermalThreshold - 3000.0f;
        }

        return currentThermalThreshold + 3000.0f;
    }

    /**
     * Returns 1 when the new level is greater than or equal to the previous one, so an equal level
     * counts as rising, and 2 when it falls. Example: 3 against 3 gives 1, and 2 against 5 gives
     * 2.
     */
    private int getThermalMitigationDirection(
            int currentActionToApply,
            int previousActionApplied) {
        return (currentActionToApply >= previousActionApplied) ? 1
            : 2;
    }

    public void onDestroy() {}

    /**
     * Refills the TelephonyManager list from the active subscriptions and replays the last thermal
     * state, so the current action reaches subscriptions that were added.
     */
    private class SubscriptionChangedListener extends SubscriptionManager.OnSubscriptionsChangedListener {
        private final SubscriptionManager mSubscriptionManager;
        private final CellularThermal mCellularThermal;
        public SubscriptionChangedListener(Context context, CellularThermal cellularThermal) {
            mSubscriptionManager = context.getSystemService(SubscriptionManager.class);
            mCellularThermal = cellularThermal;
        }

        /**
         * Runs one refresh on the pool at once, so the list fills without waiting for a first
         * callback, then registers callbacks on the same executor.
         */
        public void startListeningForSubscriptionChanges() {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(this::onSubscriptionsChanged);
            mSubscriptionManager.addOnSubscriptionsChangedListener(
                AsyncTask.THREAD_POOL_EXECUTOR, this);
        }

        @Override
        synchronized public void onSubscriptionsChanged() {
            List<SubscriptionInfo> subInfoList =
                mSubscriptionManager.getActiveSubscriptionInfoList();
            if (subInfoList == null) return;
            // Refilled under the outer lock, which a send holds while it walks the list.
            synchronized (mCellularThermal) {
                mTelephonyManagerArrayList.clear();
                for (SubscriptionInfo subInfo : subInfoList) {
                    mTelephonyManagerArrayList.add(
                        mTelephonyManager.createForSubscriptionId(subInfo.getSubscriptionId()));
                }
            }
            // Replays the stored type, status and temperature with testMode true, so the current
            // action is sent again to the new set of subscriptions even when the level is
            // unchanged; the stored completion window goes in the time argument.
            mCellularThermal.cellularThermalStatusUpdate(
                mCurrentThermalType,
                mCurrentThermalStatus,
                mCurrentTemperatureMilliC,
                mCurrentCompletionWindowMilliS,
                true,
                false
            );
        }
    }
}
