/*
 * Stand-in for Qualcomm's QcRilHook library, which can't be had here (see README): the callback
 * that the hook calls when its link to the radio is up or lost.
 */
package com.qualcomm.qcrilhook;

public interface QcRilHookCallback {
    void onQcRilHookReady();

    void onQcRilHookDisconnected();
}
