package com.google.android.cellularthermalgril;

import android.content.Context;
import android.util.Log;

import com.google.android.cellularthermalinterface.CellularThermalInterface;
import com.google.android.gril.GRilManager;
import com.google.android.gril.ModemThermalMitigationConfig;

/**
 * This class implements the sending of messages to the modem for activating
 * thermal mitigation functionality using the GRil Service.
 */
public final class CellularThermalGril implements CellularThermalInterface {
    private static final String TAG = CellularThermalGril.class.getSimpleName();
    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept, and
     * contexts passed on later calls are ignored.
     */
    private static CellularThermalGril sCellularThermalGril;

    private Context mContext;
    private GRilManager mGRilManager;

    /**
     * Get the singleton instance of CellularThermalGril.
     */
    public static CellularThermalGril getInstance(Context context) {
        if (sCellularThermalGril == null) {
            sCellularThermalGril = new CellularThermalGril(context);
        }
        return sCellularThermalGril;
    }

    /**
     * Package-private, so code in this package can create an instance apart from the one
     * getInstance returns.
     */
    CellularThermalGril(Context context) {
        mContext = context;
    }

    private void initGRilManager(Context context) {
        if (mGRilManager == null) {
            try {
                mGRilManager = new GRilManager(context);
            } catch (Exception ex) {
                // Left null so the next attempt tries construction again instead of giving up for
                // good.
                mGRilManager = null;
                Log.w(TAG, "Could not instantiate GRilManager " + ex.toString());
            }
        }
    }

    private boolean getGRilManager(Context context) {
        initGRilManager(context);
        return mGRilManager != null;
    }

    /**
     * Send a thermal mitigation request to the modem.
     * @param action The {@link ModemThermalMitigationConfig} enum of the modem thermal mitigation action.
     * @param direction The {@link ModemThermalMitigationConfig} direction of the change.
     * @param completionWindowSeconds The number of seconds the modem has to enforce this policy.
     * @param isEmergencyCall indicator for an emergency call.
     * @param retry number of attempts to retry the command.
     * @param timeoutMilliSeconds time to block until gril manager is ready.
     * @return status: 0 indicates success, non-zero (error code) otherwise
     */
    @Override
    public int sendModemThermalMitigationRequest(int action, int direction, int completionWindowSeconds,
        boolean isEmergencyCall, int retry, int timeoutMilliSeconds) {
        // One config object is reused on every retry, and its state after the last attempt decides
        // the return value.
        ModemThermalMitigationConfig config = new ModemThermalMitigationConfig(action, direction, completionWindowSeconds);

        Log.d(TAG, "Modem mitigation change action sent to modem completionTime (s): " + completionWindowSeconds
            + " : action set to: " + ModemThermalMitigationConfig.thermalMitigationActionToString(action)
            + " direction: " + ModemThermalMitigationConfig.thermalMitigationDirectionToString(direction));
        try {
            boolean success = false;
            // Each pass reconnects and resends. With retry at zero or below nothing is sent, and
            // the warning below is logged.
            for (int i = 0; i < retry; i++) {
                success = applyModemThermalMitigationRequestGril(config, timeoutMilliSeconds);
                if (success){
                    break;
                }
            }

            if (!success) {
                Log.w(TAG, "GRIL SERVICE COULD NOT BE CONNECTED FOR ACTION: "
                        + ModemThermalMitigationConfig.thermalMitigationActionToString(action));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 0 once the config is marked accepted, otherwise the error it holds. This holds even when
        // an exception was caught above.
        return !config.isAccepted() ? config.getError() : 0;
    }

    private boolean applyModemThermalMitigationRequestGril(ModemThermalMitigationConfig config,
        int timeoutMilliSeconds) {

        boolean isGRilManagerReady = connectGRilManager(timeoutMilliSeconds);
        // Starts as a failure, so a manager that is not ready and a call that throws both count as
        // unsuccessful.
        int error = 1;
        if (isGRilManagerReady) {
            try {
                error = mGRilManager.modemThermalMitigationRequest(config);
                // A zero return is not enough; the config must also be marked accepted.
                if (!config.isAccepted()) {
                    error = 1;
                }
            } catch (Exception e) {
                // Send another call
                Log.w(
                        TAG,
                        "Could not invoke mGRilManager.modemThermalMitigationRequest("
                                + ModemThermalMitigationConfig.thermalMitigationActionToString(
                                        config.getAction())
                                + ", "
                                + ModemThermalMitigationConfig.thermalMitigationDirectionToString(
                                        config.getDirection())
                                + ", "
                                + config.getCompletionWindowSeconds()
                                + ") "
                                + e.toString());
            }
        } else {
            Log.w(TAG, "GRIL is not ready");
        }

        return error == 0;
    }

    private boolean connectGRilManager(int timeoutMilliSeconds) {
        // Construction is retried here on every attempt while the manager is still null.
        if (getGRilManager(mContext)) {
            return mGRilManager.blockingConnect(timeoutMilliSeconds, null);
        }
        return false;
    }

    /**
     * mGRilManager is kept after disconnecting, so a later request reconnects the same manager
     * through blockingConnect.
     */
    private void disconnectGRilManager() {
        if (mGRilManager != null) {
            mGRilManager.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        disconnectGRilManager();
    }
}
