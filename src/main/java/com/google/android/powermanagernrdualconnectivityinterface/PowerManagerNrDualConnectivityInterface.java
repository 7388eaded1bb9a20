package com.google.android.powermanagernrdualconnectivityinterface;

/**
 * Interface for enabling and disabling NR dual connectivity (EN-DC) on the modem.
 */
public interface PowerManagerNrDualConnectivityInterface {
    /**
     * Sets the NR dual connectivity state; returns true if it was set.
     */
    boolean setNrDualConnectivityState(boolean enable);

    /**
     * Returns true if NR dual connectivity is enabled.
     */
    boolean isNrDualConnectivityEnabled();
}
