package com.google.android.gril;

/**
 * Listener for the state of the binder connection to the GRil service.
 */
public interface GRilConnectionListener {
    void onConnected();

    void onDisconnected();
}
