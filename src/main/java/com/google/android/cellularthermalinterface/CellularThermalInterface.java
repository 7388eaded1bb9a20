package com.google.android.cellularthermalinterface;

/**
 * Interface for sending thermal mitigation requests to the modem.
 */
public interface CellularThermalInterface {
    /**
     * Sends a thermal mitigation request to the specified modem.
     */
    int sendModemThermalMitigationRequest(int modemId, int controlService, int service,
                                          boolean bandOrSlice, int bandClassOrSlice, int level);

    /**
     * Provide necessary cleanup.
     */
    void onDestroy();
}
