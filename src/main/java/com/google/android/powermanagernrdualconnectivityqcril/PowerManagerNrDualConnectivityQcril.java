package com.google.android.powermanagernrdualconnectivityqcril;

import android.content.Context;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;
import com.google.android.powermanagernrdualconnectivityinterface.PowerManagerNrDualConnectivityInterface;
import com.qualcomm.qcrilhook.QcRilHook;
import com.qualcomm.qcrilhook.QcRilHookCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 *  PowerManagerNrDualConnectivity for Qcril
 *
 * This class takes requests to enable/disable the NrDualConnectivity feature, and sends
 * them to Qcril via QcRilHook.
 */
public final class PowerManagerNrDualConnectivityQcril implements
        PowerManagerNrDualConnectivityInterface {
    private static final String TAG = PowerManagerNrDualConnectivityQcril.class.getSimpleName();

    /**
     * Only getInstance fills this. The instance keeps the Context from the first call.
     */
    private static PowerManagerNrDualConnectivityQcril sPowerManagerNrDualConnectivityQcril;

    private Context mContext;
    @VisibleForTesting
    protected QcRilHook mQcRilHook;
    /**
     * Every request below targets this subscription, and only the initializer assigns it.
     */
    private int mSubId = 0;

    private ExecutorService mExecutorService;

    /**
     * Flipped only by the hook callback. Both public calls return false until the hook reports
     * ready, and again after it disconnects.
     */
    private boolean mQcTunnelReady = false;
    private QcRilHookCallback mQcRilHookCallback = new QcRilHookCallback() {
        @Override
        public void onQcRilHookReady() {
            mQcTunnelReady = true;
        }

        @Override
        public void onQcRilHookDisconnected() {
            mQcTunnelReady = false;
        }
    };

    /**
     * Singleton to provide an instance of PowerManagerNrDualConnectivityQcril
     */
    public static PowerManagerNrDualConnectivityQcril getInstance(Context context) {
        // Creates the instance on the first call. Later calls return it and ignore their context
        // argument.
        if (sPowerManagerNrDualConnectivityQcril == null) {
            sPowerManagerNrDualConnectivityQcril =
                    new PowerManagerNrDualConnectivityQcril(context);
        }
        return sPowerManagerNrDualConnectivityQcril;
    }

    /**
     * Public as well, so each direct construction builds its own hook and thread pool, separate
     * from the singleton.
     */
    public PowerManagerNrDualConnectivityQcril(Context context) {
        mContext = context;
        initQcrilHook(context);
        // Creates threads on demand and reclaims idle ones.
        mExecutorService = Executors.newCachedThreadPool();
    }

    @VisibleForTesting
    protected void initQcrilHook(Context context) {
        // Fetch a private API instance for the QCRIL hook
        if (null == mQcRilHook) {
            try {
                mQcRilHook = new QcRilHook(context, mQcRilHookCallback);
            } catch (Exception e) {
                mQcRilHook = null;
                Log.w(TAG, "Could not instantiate qcrilHook " + e.toString());
            }
        }
    }

    /**
     * setNrDualConnectivityState
     *
     * @param enable Set NrDualConnectivity state by passing true to enable or false to disable.
     * @return true if setNrDualConnectivityState is set successfully
     *          and false if it's not ready or set failed.
     */
    @Override
    public boolean setNrDualConnectivityState(boolean enable) {
        if (!mQcTunnelReady) {
            Log.w(TAG, "setNrDualConnectivityState: QcRilHook is not ready");
            return false;
        }

        // The caller blocks on get(), so the request still takes the caller's time. Any failure,
        // including interruption or an exception thrown by the hook call, is reported as false.
        Future<Boolean> future =
            mExecutorService.submit(() -> mQcRilHook.qcrilSetEndcConfiguration(enable, mSubId));
        try {
            return future.get().booleanValue();
        } catch (Exception e) {
            Log.w(TAG, "Unable to get return value from setNrDualConnectivityState, return fail");
        }

        return false;
    }

    /**
     * isNrDualConnectivityEnabled
     *
     * @return true if NrDualConnectivity is enabled
     *         false if NrDualConnectivity is disabled or qctunnel not ready
     */
    @Override
    public boolean isNrDualConnectivityEnabled() {
        if (!mQcTunnelReady) {
            Log.w(TAG, "isNrDualConnectivityEnabled: QcRilHook is not ready");
            return false;
        }

        Future<Integer> future =
                mExecutorService.submit(() -> {
                    int state = mQcRilHook.qcrilGetEndcConfiguration(mSubId);
                    // Values other than 0 and 1 are mapped to 2. Since 2 is not 1, they read as
                    // disabled; for example, -1 becomes 2, which returns false.
                    if ((state == 0) || (state == 1)) {
                        return state;
                    } else {
                        return 2;
                    }
                });
        try {
            return future.get() == 1;
        } catch (Exception e) {
            Log.w(TAG, "Unable to get return value from isNrDualConnectivityEnabled, return fail");
        }

        return false;
    }
}
