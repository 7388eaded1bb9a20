package com.google.android.connectivitythermalpowermanager.thermal.cellular;

import android.annotation.IntDef;
import android.content.Context;
import android.os.IBinder;
import android.os.IThermalService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.Temperature;
import android.provider.DeviceConfig;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.StatsEvent;
import android.util.StatsLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class handles pulling the modem thermal sensor data and logging it to statsd.
 */
public class CellularThermalMetrics {
    private static final String TAG = CellularThermalMetrics.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Example: a session id of 0 is written to the atom as 1, and a session id of 4 as 5.
     */
    private static final int FIELD_OFFSET = 1; // Session ids start at 0 while the logged values start at 1, so add a constant offset when logging

    // Metrics action values written to the atom
    @IntDef({
        METRICS_ACTION_UNKNOWN_ACTION,
        METRICS_ACTION_NO_DATA_THROTTLING,
        METRICS_ACTION_DATA_THROTTLING_HOLD,
        METRICS_ACTION_DATA_THROTTLING_5G,
        METRICS_ACTION_DATA_THROTTLING_4G,
        METRICS_ACTION_VOICE_ONLY,
        METRICS_ACTION_LIMITED_SERVICE,
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface MetricsAction {}

    /**
     * The numbers written to the atom follow the atom's enum, not the order of the cellular action
     * numbers. See convertCellularThermalActionToMetricsAction for the mapping.
     */
    private static final int METRICS_ACTION_UNKNOWN_ACTION = 0;  //for corner case in which CellularThermalActions doesn't map to the metrics ones
    private static final int METRICS_ACTION_NO_DATA_THROTTLING = 1;
    private static final int METRICS_ACTION_DATA_THROTTLING_HOLD = 2;
    private static final int METRICS_ACTION_DATA_THROTTLING_5G = 3;
    private static final int METRICS_ACTION_DATA_THROTTLING_4G = 4;
    private static final int METRICS_ACTION_VOICE_ONLY = 5;
    private static final int METRICS_ACTION_LIMITED_SERVICE = 6;

    private final TelephonyManager mTelephonyManager;

    // default sensor names to check against
    private static final String DEFAULT_MODEM_TEMP_SENSOR_NAME_1 = "rf1_therm";
    private static final String DEFAULT_MODEM_TEMP_SENSOR_NAME_2 = "rf2_therm";

    // Device Config keys for the sensor names
    private static final String KEY_MODEM_TEMP_SENSOR_NAME_1 = "key_modem_temp_sensor_name_1";
    private static final String KEY_MODEM_TEMP_SENSOR_NAME_2 = "key_modem_temp_sensor_name_2";

    /**
     * Holds the raw cellular action, not the converted metrics action. setIsMmwENDC re-reports it
     * when the mmWave state flips.
     */
    private int mCurrentThermalMitigationAction = 0;

    private IThermalService mThermalService;

    // variables for state of 5G ENDC connection
    private boolean mIsENDCAvailable;
    private boolean mIsMmwENDC;

    /**
     * constructor for getting thermal service and initializing ENDC phone state listener
     *
     * @param context  used to get the TelephonyManager for the ENDCPhoneStateListener
     */
    public CellularThermalMetrics(Context context) {
        // thermal service
        IBinder b = ServiceManager.getService(Context.THERMAL_SERVICE);
        if (b != null) {
            mThermalService = IThermalService.Stub.asInterface(b);
        } else {
            Log.w(TAG, "cannot find thermalservice");
        }
        // telephony manager setup and connecting ENDC phone state listener
        ENDCPhoneStateListener endcPhoneListener = new ENDCPhoneStateListener();
        // Without a TelephonyManager the ENDC flags stay false, so every atom logs mmWave as
        // false.
        mTelephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(endcPhoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        } else {
            Log.w(TAG, "TelephonyManager is null will never receive service state changes");
        }
    }

    /**
     * Logs the thermal mitigation action atom to statsd.
     *
     * @param action    thermal action to be logged
     * @param hasDataThrottled  has data been throttled
     *
     * @hide
     */
    public void reportCellularThermalActionMetric(int action,
            boolean hasDataThrottled, int sessionId, int sessionDurationSec) {

        int metricsAction = convertCellularThermalActionToMetricsAction(action);
        // Float.MIN_VALUE is the smallest positive float, not a negative value. It is what gets
        // logged when the service is absent, the call throws, or no sensor matches the name.
        float sensorTemperatureRF1 = Float.MIN_VALUE;
        float sensorTemperatureRF2 = Float.MIN_VALUE;

        IThermalService thermalService = getThermalService();
        if (thermalService != null) {
            try {
                // get temps from all sensors and update sensorTemperatureRF1 & sensorTemperatureRF2 with values
                Temperature[] temps = getThermalService().getCurrentTemperatures();
                for (Temperature temp : temps) {
                    // Sensor names are read from DeviceConfig on every iteration, falling back to
                    // rf1_therm and rf2_therm. If several temperatures share a name, the last one
                    // in the array wins.
                    if (temp.getName().equals(DeviceConfig.getString("connectivity_thermal_power_manager", KEY_MODEM_TEMP_SENSOR_NAME_1, DEFAULT_MODEM_TEMP_SENSOR_NAME_1))) {
                        sensorTemperatureRF1 = temp.getValue();
                    }
                    if (temp.getName().equals(DeviceConfig.getString("connectivity_thermal_power_manager", KEY_MODEM_TEMP_SENSOR_NAME_2, DEFAULT_MODEM_TEMP_SENSOR_NAME_2))) {
                        sensorTemperatureRF2 = temp.getValue();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Stored before the atom is built so that a later mmWave transition repeats the most
        // recent action.
        mCurrentThermalMitigationAction = action;

        // Logged as true only when ENDC is available and the range is mmWave. ENDC on a lower band
        // logs false.
        final boolean[] isEndcMmw = {false};
        if (mIsENDCAvailable) {
            if (mIsMmwENDC) {
                isEndcMmw[0] = true;
            }
        }

        // The write order is the atom's field order: action, throttled, session id, duration,
        // mmWave, RF1, RF2. Inserting or reordering a write shifts every later field.
        StatsEvent event = StatsEvent.newBuilder()
            .setAtomId(100036)
            .writeInt(metricsAction)
            .writeBoolean(hasDataThrottled)
            .writeInt(sessionId + FIELD_OFFSET) // Adding FIELD_OFFSET since it's starting from 0 and mapping to ENUMs that start with 1
            .writeInt(sessionDurationSec)
            .writeBoolean(isEndcMmw[0])
            .writeFloat(sensorTemperatureRF1)
            .writeFloat(sensorTemperatureRF2)
            .build();

        StatsLog.write(event);
    }

    /**
     * Looks the binder up only while no interface is cached, so a service that was missing at
     * construction can still be picked up later. Returns null while it stays unavailable.
     */
    public IThermalService getThermalService() {
        // check to see if it already exists and mThermalService is not null
        if (mThermalService == null) {
            IBinder b = ServiceManager.getService(Context.THERMAL_SERVICE);
            if (b != null) {
                mThermalService = IThermalService.Stub.asInterface(b);
            } else {
                Log.w(TAG, "cannot find thermalservice, no throttling push notifications");
            }
        }
        return mThermalService;
    }

    /**
     * Class for listening for a 5G ENDC connection state.
     */
    private class ENDCPhoneStateListener extends PhoneStateListener {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // Availability is set first because setIsMmwENDC may report immediately, and the
            // report reads mIsENDCAvailable.
            setENDCAvailability(serviceState.getNrState());
            setIsMmwENDC(serviceState.getNrFrequencyRange());
        }
    }

    /**
     * Sets whether 5G ENDC is available.
     *
     * @param state     5G state to determine whether ENDC is available
     */
    private void setENDCAvailability(int state) {
        // Any NR state other than NR_STATE_NONE counts as available.
        mIsENDCAvailable = state != NetworkRegistrationInfo.NR_STATE_NONE;
    }

    /**
     * Sets whether 5G ENDC uses a mmWave frequency.
     *
     * @param frequencyRange      5G frequency range to determine whether ENDC is via mmwave
     */
    private void setIsMmwENDC(int frequencyRange) {
        boolean wasMmwENDC = mIsMmwENDC;
        mIsMmwENDC = frequencyRange == ServiceState.FREQUENCY_RANGE_MMWAVE;

        // Report a snapshot whenever the mmWave state changes
        if (wasMmwENDC != mIsMmwENDC) {
            // Snapshot reports always pass throttled as true, session 0 (logged as 1) and duration
            // 0.
            reportCellularThermalActionMetric(mCurrentThermalMitigationAction, true, 0, 0);
        }
    }

    /**
     * Converts cellular thermal actions to appropriate metrics actions.
     *
     * @param action cellular thermal mitigation action
     * @return metrics action of type int corresponding to internal implementation action
     */
    public @MetricsAction int convertCellularThermalActionToMetricsAction(int action) {
        // The mapping is not monotonic: action 1 maps to 5G throttling (3) and action 3 maps to
        // hold (2). Any value outside 0 to 5, including negatives, maps to
        // METRICS_ACTION_UNKNOWN_ACTION.
        if (action == 0) {
            return METRICS_ACTION_NO_DATA_THROTTLING;
        } else if (action == 1) {
            return METRICS_ACTION_DATA_THROTTLING_5G;
        } else if (action == 2) {
            return METRICS_ACTION_DATA_THROTTLING_4G;
        } else if (action == 3) {
            return METRICS_ACTION_DATA_THROTTLING_HOLD;
        } else if (action == 4) {
            return METRICS_ACTION_VOICE_ONLY;
        } else if (action == 5) {
            return METRICS_ACTION_LIMITED_SERVICE;
        } else {
            return METRICS_ACTION_UNKNOWN_ACTION;
        }
    }
}
