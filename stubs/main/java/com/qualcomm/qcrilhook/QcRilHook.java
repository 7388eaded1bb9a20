/*
 * Stand-in for Qualcomm's QcRilHook library, which can't be had here (see README). It keeps the
 * EN-DC setting of each subscription, as the modem would, and tells its callback that it is
 * ready as soon as it is made, the link to the radio being in the same process.
 */
package com.qualcomm.qcrilhook;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QcRilHook {
    private static final String TAG = "QcRilHook";
    /** EN-DC is on until a subscription's setting is changed. */
    private static final int ENDC_ENABLED = 1;
    private static final int ENDC_DISABLED = 0;

    private final Map<Integer, Integer> mEndcBySubId = new ConcurrentHashMap<>();

    public QcRilHook(Context context, QcRilHookCallback callback) {
        callback.onQcRilHookReady();
    }

    /** Sets EN-DC of a subscription; returns true once it is set. */
    public boolean qcrilSetEndcConfiguration(boolean enable, int subId) {
        mEndcBySubId.put(subId, enable ? ENDC_ENABLED : ENDC_DISABLED);
        Log.i(TAG, "EN-DC of sub " + subId + " set to " + (enable ? "enabled" : "disabled"));
        return true;
    }

    /** Returns 1 when EN-DC of the subscription is enabled, 0 when it is disabled. */
    public int qcrilGetEndcConfiguration(int subId) {
        return mEndcBySubId.getOrDefault(subId, ENDC_ENABLED);
    }
}
