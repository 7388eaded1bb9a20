package com.google.android.connectivitythermalpowermanager.thermal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.IThermalEventListener;
import android.os.IThermalService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.Temperature;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DataRateState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.DeviceState;
import com.google.android.connectivitythermalpowermanager.ConnectivityThermalPowerManager.WifiState;
import com.google.android.connectivitythermalpowermanager.common.devicestate.DeviceStateListener;
import com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerConstants;
import com.google.android.connectivitythermalpowermanager.common.poller.CellularDataPollerService;
import com.google.android.connectivitythermalpowermanager.thermal.cellular.CellularThermal;
import com.google.android.connectivitythermalpowermanager.thermal.wifi.WifiThermal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Monitors the device thermal status and state.
 */
public class ThermalStatusMonitor implements DeviceStateListener {
    protected ThermalEventListener mThermalEventListener;
    private final String TAG = this.getClass().getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * The lock is static, so all instances serialize on it. It guards only the submit calls, not
     * how the submitted tasks run.
     */
    private static final Object mLock = new Object();

    private Context mContext;
    private ThermalStatusMetrics mThermalStatusMetrics;
    private IThermalService mThermalService;
    protected ExecutorService mExecutorService;
    private CellularThermal mCellularThermal;
    private WifiThermal mWifiThermal;
    private ThermalStatusMonitorConstants mThermalStatusMonitorConstants;
    protected DeviceStateThermalIntentReceiver mDeviceStateThermalIntentReceiver;
    private Intent mPollerServiceIntent;
    /**
     * This flag lets repeated start and stop requests each reach the Context only once per
     * transition.
     */
    private boolean mPollerServiceStarted = false;
    /**
     * The initial value is not RADIO_POWER_ON, so updateAdaptiveThermalActions keeps the poller
     * stopped until a power-on callback has been seen.
     */
    private int lastRadioState = TelephonyManager.RADIO_POWER_UNAVAILABLE;
    // The current state of the device, around which adaptive actions are planned
    private DeviceState mDeviceState = DeviceState.getDefaultInstance();

    /** Previous temperature data. */
    private float mPreviousTemperatureMilliC;
    private long mPreviousTemperatureTimeMilliS;

    /**
     * Monitors radio power state to start or stop the {@link CellularDataPollerService}.
     */
    PhoneStateListener mPhoneStateListener;

    public ThermalStatusMonitor(Context context,
                                CellularThermal cellularThermal,
                                WifiThermal wifiThermal,
                                ThermalStatusMonitorConstants thermalStatusMonitorConstants) {
        mThermalStatusMonitorConstants = thermalStatusMonitorConstants;
        // The constants object gets a back-reference before the remaining fields are initialized.
        mThermalStatusMonitorConstants.setThermalStatusMonitor(this);
        mThermalStatusMetrics = new ThermalStatusMetrics();
        mContext = context;
        mPollerServiceIntent = new Intent(mContext, CellularDataPollerService.class);
        // One worker thread, so submitted updates run one at a time in the order they came, and a
        // later status is never overtaken by an older one.
        mExecutorService = Executors.newSingleThreadExecutor();
        mCellularThermal = cellularThermal;
        mWifiThermal = wifiThermal;
        IBinder b = ServiceManager.getService(Context.THERMAL_SERVICE);
        // Created whether or not the service exists, so testModeThermalStatusChange still has a
        // listener to call.
        mThermalEventListener = new ThermalEventListener();
        if (b != null) {
            mThermalService = IThermalService.Stub.asInterface(b);
            try {
                // If registration fails, it is only logged. No throttling notifications will
                // arrive.
                mThermalService.registerThermalEventListener(mThermalEventListener);
            } catch (RemoteException e) {
                Log.e(TAG, "register thermal listener error");
            }
        } else  {
            Log.w(TAG, "cannot find thermalservice, no throttling push notifications");
        }

        // register for intent broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("com.google.android.connectivitythermalpowermanager.common.poller.ACTION_DATA_RATE_CHANGED");
        filter.addAction("com.google.android.connectivitythermalpowermanager.common.poller.ACTION_MODEM_ODPM_CHANGED");
        mDeviceStateThermalIntentReceiver = new DeviceStateThermalIntentReceiver();
        // The receiver is not exported, so the two poller actions are accepted only from inside
        // this app. System broadcasts such as the Wi-Fi state change are still delivered.
        mContext.registerReceiver(
                mDeviceStateThermalIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // Monitor radio state and trigger data rate & ODPM polls if radio is on based on feature flag status
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener(){
            @Override
            public void onRadioPowerStateChanged(int radioPowerState) {
                // Recorded for every state before branching, so updateAdaptiveThermalActions sees
                // RADIO_POWER_UNAVAILABLE as well as on and off.
                lastRadioState = radioPowerState;
                if (radioPowerState == TelephonyManager.RADIO_POWER_ON) {
                    Log.d(TAG, "Radio power on detected. Send throttle level");
                    // Started on this thread, as the stop below is, so a quick power-off that
                    // follows always stops it.
                    if (mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled()) {
                        maybeStartPoller();
                    }
                    // send the current throttle state to our thermal mitigation
                    synchronized (mLock) {
                        // After power-on, the current cellular status is re-sent with forceUpdate
                        // set to true. The temperature is the first sensor of that type in Celsius
                        // times 1000 (41.5 becomes 41500), or 0 if there is no such sensor or
                        // thermal service.
                        mExecutorService.submit(() -> {
                            try {
                                mCellularThermal.cellularThermalStatusUpdate(mCellularThermal.getCurrentThermalType(),
                                    mCellularThermal.getCurrentThermalStatus(),
                                    mThermalService != null && mThermalService.getCurrentTemperaturesWithType(mCellularThermal.getCurrentThermalType()).length > 0 ?
                                    mThermalService.getCurrentTemperaturesWithType(mCellularThermal.getCurrentThermalType())[0].getValue() * 1000 : 0,
                                    SystemClock.elapsedRealtime(),
                                    true,
                                    mThermalStatusMonitorConstants.isTestMode());
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                } else if (radioPowerState == TelephonyManager.RADIO_POWER_OFF && mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled()) {
                    maybeStopPoller();
                }
            }
        };
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_RADIO_POWER_STATE_CHANGED);
    }

    /** Constructor for testing. */
    protected ThermalStatusMonitor(CellularThermal cellularThermal,
                                   WifiThermal wifiThermal,
                                   IThermalService thermalService,
                                   ExecutorService executorService,
                                   ThermalStatusMonitorConstants thermalStatusMonitorConstants) {
        // This constructor registers no thermal listener, receiver or phone listener. The caller
        // supplies the service and the executor.
        mCellularThermal = cellularThermal;
        mWifiThermal = wifiThermal;
        mExecutorService = executorService;
        mThermalService = thermalService;
        mThermalStatusMonitorConstants = thermalStatusMonitorConstants;
        mThermalStatusMetrics = new ThermalStatusMetrics();
        mDeviceStateThermalIntentReceiver = new DeviceStateThermalIntentReceiver();
    }

    /** Call to trigger a throttling test mode to simply notify all thermal consumers of a throttling event. */
    void testModeThermalStatusChange() {
        mThermalEventListener.notifyThrottlingTestMode();
    }

    /**
     * Receives state changes given to the {@link DeviceStateListener#notify} function.
     * <p>
     * State changes may be signals that actions should be performed.
     *
     * @param deviceState The updated status of the device state.
     */
    @Override
    public void notify(DeviceState deviceState) {
        // notify() and DeviceStateThermalIntentReceiver check the same flag in opposite ways, so
        // only one of the two paths acts on a change.
        if (!mThermalStatusMonitorConstants.shouldUseSharedDeviceState()) {
            return;
        }
        // Only fields that differ from the previous snapshot are handled. Because the snapshot
        // starts as the default instance, the first call acts on every non-default field.
        if (deviceState.getWifiState() != mDeviceState.getWifiState()) {
            handleWifiStateUpdate(deviceState.getWifiState());
        }
        if (deviceState.getThermalDataRateState() != mDeviceState.getThermalDataRateState()) {
            handleThermalDataRateStateUpdate(deviceState.getThermalDataRateState());
        }
        if (deviceState.getModemPowerState() != mDeviceState.getModemPowerState()) {
            handleModemPowerStateUpdate(deviceState.getModemPowerState().getNumber());
        }
        // Replaced only after all comparisons, so each comparison uses the old snapshot.
        mDeviceState = deviceState;
    }

    /**
     * Receiver for handling thermal actions due to device state changes, received from an Intent.
     * <p>
     * This receiver is only used when the {@link ThermalStatusMonitorConstants#shouldUseSharedDeviceState} flag is disabled.
     */
    class DeviceStateThermalIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts still arrive when shared device state is on, but they are ignored here.
            if (mThermalStatusMonitorConstants.shouldUseSharedDeviceState()) { return; }
            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    handleWifiStateUpdate(intent);
                    break;
                case "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_DATA_RATE_CHANGED":
                    handleThermalDataRateStateUpdate(intent);
                    break;
                case "com.google.android.connectivitythermalpowermanager.common.poller.ACTION_MODEM_ODPM_CHANGED":
                    handleModemPowerStateUpdate(intent);
                    break;
                default:
                    Log.w(TAG, "Unprocessed intent: " + intent.getAction());
                    break;
            }
        }
    }

    /** Begins thermal mitigation if the WIFI on event from {@code intent} indicates that wifi is on. */
    private void handleWifiStateUpdate(Intent intent) {
        // A missing extra reads as WIFI_STATE_UNKNOWN. Every state except enabled, including
        // disabling and disabled, is dropped.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
            return;
        }
        handleWifiStateUpdate(WifiState.WIFI_STATE_ON);
    }

    /** Begins thermal mitigation if {@code wifiState} indicates that wifi is on. */
    private void handleWifiStateUpdate(WifiState wifiState) {
        // Only the transition to on triggers an update. Turning Wi-Fi off sends nothing to
        // WifiThermal.
        if (wifiState != WifiState.WIFI_STATE_ON) {
            return;
        }

        Log.d(TAG, "Device wifi has been enabled. Send throttle level");

        // send the current throttle state to our thermal mitigation
        synchronized (mLock) {
            // Re-sends the current Wi-Fi status with forceUpdate set to true, using the first skin
            // sensor in millidegrees, or 0 if there is none or no thermal service.
            mExecutorService.submit(() -> {
                try {
                    mWifiThermal.wifiThermalStatusUpdate(Temperature.TYPE_SKIN,
                        mWifiThermal.getCurrentWifiThermalStatus(),
                        mThermalService != null && mThermalService.getCurrentTemperaturesWithType(Temperature.TYPE_SKIN).length > 0 ?
                            mThermalService.getCurrentTemperaturesWithType(Temperature.TYPE_SKIN)[0].getValue() * 1000 : 0,
                        SystemClock.elapsedRealtime(),
                        true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /** Handles intents for thermal data rate from {@code intent}. */
    private void handleThermalDataRateStateUpdate(Intent intent) {
        // If the extra is missing, null is passed on to CellularThermal.
        DataRateState dataRateState = intent.getSerializableExtra(
                "EXTRA_DATA_RATE_BUCKET", DataRateState.class);
        handleThermalDataRateStateUpdate(dataRateState);
    }

    /** Handles state changes for thermal data rate from {@code dataRateState}. */
    private void handleThermalDataRateStateUpdate(DataRateState dataRateState) {
        // With the feature disabled the update is dropped and the poller is stopped.
        if (!mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled()) {
            maybeStopPoller();
            return;
        }
        // send the current data rate throttle state to our thermal mitigation
        mCellularThermal.reportCellularDataRateStateChanged(dataRateState);
        notifyCellularThermal();
    }

    /** Handles modem ODPM state updates from intent {@code intent}. */
    private void handleModemPowerStateUpdate(Intent intent) {
        if (!mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled()) {
            maybeStopPoller();
            return;
        }
        // send the current ODPM throttle state to our thermal mitigation
        handleModemPowerStateUpdate(intent.getIntExtra("EXTRA_MODEM_ODPM_BUCKET",
                CellularDataPollerConstants.MODEM_ODPM_STATE_UNKNOWN));
    }

    /**
     * notify() calls this directly, without the feature check made in the Intent overload.
     */
    private void handleModemPowerStateUpdate(int odpmRawData) {
        // send the current ODPM throttle state to our thermal mitigation
        mCellularThermal.reportOdpmStateChanged(odpmRawData);
        notifyCellularThermal();
    }

    /**
     * Unlike the radio-on and Wi-Fi-on paths, this update does not force.
     */
    private void notifyCellularThermal() {
        synchronized (mLock) {
            mExecutorService.submit(() -> {
                try {
                    mCellularThermal.cellularThermalStatusUpdate(mCellularThermal.getCurrentThermalType(),
                        mCellularThermal.getCurrentThermalStatus(),
                        mThermalService != null && mThermalService.getCurrentTemperaturesWithType(mCellularThermal.getCurrentThermalType()).length > 0 ?
                        mThermalService.getCurrentTemperaturesWithType(mCellularThermal.getCurrentThermalType())[0].getValue() * 1000 : 0,
                        SystemClock.elapsedRealtime(), false,
                        mThermalStatusMonitorConstants.isTestMode());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Passes thermal data on to the thermal consumers.
     * <p>
     * It submits jobs to {@link #mExecutorService} for the following steps:
     * <list style="number">
     * <item>Cellular thermal mitigation through {@link CellularThermal}</item>
     * <item>Wifi thermal mitigation through {@link WifiThermal}</item>
     * </list>
     *
     * @param thermalServiceThermalType   The type of temperature data {@link Temperature#getType()}.
     * @param thermalServiceThermalStatus The throttling status {@link Temperature#getStatus()}.
     * @param temperature                 The temperature in mC from {@link Temperature#getValue()}.
     * @param curTime                     The current time in millisecond from {@link SystemClock#elapsedRealtime()}.
     * @param forceUpdate                 Whether the thermal consumers should force an update.
     * @param testMode                    True if test mode action should be forced.
     */
    public void processThermalStatus(int thermalServiceThermalType,
                                     int thermalServiceThermalStatus,
                                     float temperature,
                                     long curTime,
                                     boolean forceUpdate,
                                     boolean testMode) {
        // Every transition is recorded, including types and statuses that the filters below then
        // drop.
        mThermalStatusMetrics.reportThermalStateTransition(
                thermalServiceThermalStatus, thermalServiceThermalType);

        /* Update thermal actions to apply from CellularThermal */
        if (thermalServiceThermalStatus >= Temperature.THROTTLING_NONE
                && thermalServiceThermalStatus <= Temperature.THROTTLING_SHUTDOWN
                && (thermalServiceThermalType == Temperature.TYPE_SKIN
                || thermalServiceThermalType == Temperature.TYPE_POWER_AMPLIFIER
                || thermalServiceThermalType == Temperature.TYPE_BCL_VOLTAGE)) {
            // Cellular handles skin, power amplifier and BCL voltage, with any status from
            // THROTTLING_NONE to THROTTLING_SHUTDOWN.
            synchronized (mLock) {
                mExecutorService.submit(() -> {
                    mCellularThermal.cellularThermalStatusUpdate(
                            thermalServiceThermalType,
                            thermalServiceThermalStatus,
                            temperature,
                            curTime,
                            forceUpdate,
                            testMode);
                    return;
                });
            }
        }

        /* Update thermal actions to apply from WifiThermal */
        if (thermalServiceThermalStatus >= Temperature.THROTTLING_NONE
                && thermalServiceThermalStatus <= Temperature.THROTTLING_SHUTDOWN
                && (thermalServiceThermalType == Temperature.TYPE_SKIN
                || thermalServiceThermalType == Temperature.TYPE_BCL_VOLTAGE)) {
            // Wi-Fi handles only skin and BCL voltage. Power amplifier events do not reach it.
            synchronized (mLock) {
                mExecutorService.submit(() -> {
                    mWifiThermal.wifiThermalStatusUpdate(
                            thermalServiceThermalType,
                            thermalServiceThermalStatus,
                            temperature,
                            curTime,
                            forceUpdate);
                    return;
                });
            }
        }
    }

    private void maybeStartPoller() {
        if (mPollerServiceStarted) return;
        Log.d(TAG, "Starting PollerService");
        mContext.startService(mPollerServiceIntent);
        mPollerServiceStarted = true;
    }

    private void maybeStopPoller() {
        if (!mPollerServiceStarted) return;
        Log.d(TAG, "Stopping PollerService");
        mContext.stopService(mPollerServiceIntent);
        mPollerServiceStarted = false;
    }

    void updateAdaptiveThermalActions() {
        Log.d(TAG, "Updating adaptive thermal actions");
        // Start the poller if the Feature is enabled
        Log.d(TAG, "Feature enabled: " + mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled() + ", Last radio state: " + lastRadioState);
        // The poller runs only while the feature is enabled and the last radio state seen was on.
        // In every other case it is stopped.
        if (mThermalStatusMonitorConstants.isAdaptiveThermalMitigationEnabled() && lastRadioState == TelephonyManager.RADIO_POWER_ON) {
            maybeStartPoller();
        } else {
            maybeStopPoller();
        }

    }

    private class ThermalEventListener extends IThermalEventListener.Stub {
        @Override
        public void notifyThrottling(Temperature temp) {
            // Null temperatures and other sensor types are ignored.
            if (temp != null && (temp.getType() == Temperature.TYPE_SKIN
                    || temp.getType() == Temperature.TYPE_POWER_AMPLIFIER || temp.getType() == Temperature.TYPE_BCL_VOLTAGE)) {
                // Ignore notifications that are made in test mode
                if (mThermalStatusMonitorConstants.isTestMode()) {
                    // While test mode is on, real throttling events are dropped so they cannot
                    // override the test action.
                    return;
                }
                Log.i(TAG, "Throttling Seen: "
                        + "temp.getType(): " + temp.getType()
                        + " temp.getName(): " + temp.getName()
                        + " temp.getValue(): " + temp.getValue()
                        + " temp.getStatus(): " + temp.getStatus());
                /* If throttling is Seen, update our thermal strategies */
                processThermalStatus(
                        temp.getType(),
                        temp.getStatus(),
                        temp.getValue() * 1000,
                        SystemClock.elapsedRealtime(),
                        /* forceUpdate= */false,
                        /* testMode= */false);
            }
        }

        /**
         * Skin type with THROTTLING_NONE passes both filters in processThermalStatus, so cellular
         * and Wi-Fi each receive one forced test update.
         */
        public void notifyThrottlingTestMode() {
            /* Send Test Mode: No actual trigger of thermal action in the modem */
            processThermalStatus(Temperature.TYPE_SKIN,
                    Temperature.THROTTLING_NONE,
                    /* temperature= */0 * 1000,
                    SystemClock.elapsedRealtime(),
                    /* forceUpdate= */true,
                    /* testMode= */true);
        }
    }
}
