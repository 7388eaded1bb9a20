package com.google.android.cellularthermalinterface;

/**
 * Interface for sending thermal mitigation requests to the modem.
 */
public interface CellularThermalInterface {
    /**
     * Sends a thermal mitigation request to the specified modem.
     */
    int sendModemThermalMitigationRequest(int action, int direction, int completionWindowSeconds,
                                          boolean isEmergencyCall, int retry, int timeoutMilliSeconds);

    /**
     * Provide necessary cleanup.
     */
    void onDestroy();
}
