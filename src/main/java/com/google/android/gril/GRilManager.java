package com.google.android.gril;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.grilservice.IGRilInterface;
import com.google.android.grilservice.IGRilListener;

/**
 * Provides the primary interface for applications to utilize the GRil APIs.
 * Application should instantiate an object using the GRilManager() constructor.
 *
 * @note All the blocking APIs should not be called on the main thread of the application.
 *
 * Application can use blockingConnect() api to bind to the GRilService, and
 * should call disconnect() api to unbind. If the application is capable of handling
 * service connection/disconnection then blockingConnect() api won't be needed.
 *
 * API will be enabled after the service connection is successful.
 */
public class GRilManager {
  private static final String LOG_TAG = "GRIL-L";
  private static final boolean BUILD_IS_DEBUGGABLE = !"user".equals(Build.TYPE);
  private int mListenerMask;
  private final Context mContext;
  private GRilUnsolListener mGRilUnsolListener;
  private GRilConnectionListener mGRilConnListener;
  private final Object mLock = new Object();
  private IGRilInterface mService;

  /**
   * Binder callback handed to the service by registerListener. Only onRadioStateChanged acts here:
   * it wakes threads blocked in waitForRadioAvailable, which then ask the service again.
   */
  private final IGRilListener mListener = new IGRilListener.Stub() {
    @Override
    public void onRadioStateChanged(int radioState) {
      log("Radio state changed, state = " + radioState);
      // Waiters re-check isRadioAvailable() themselves, so the state value is not passed on to
      // them.
      synchronized (mLock) {
        mLock.notifyAll();
      }
      if (mGRilUnsolListener != null) {
      }
    }
    @Override
    public void onPingIndication() throws RemoteException {
      if (mGRilUnsolListener != null) {
      }
    }
    @Override
    public void onRadioIssueDetected(RadioIssue radioIssue) throws RemoteException {
      if (mGRilUnsolListener != null) {
      }
    }
    @Override
    public void onWifiSarScenarioChanged(int sarScenario) throws RemoteException {
      if (mGRilUnsolListener != null) {
      }
    }
    @Override
    public void onTrafficStatsInd(TrafficStatsIndication indState) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onQueryValidationResultRequest(int requestId) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onDataFlowStateInd(int response) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onCongestionStatusChanged(CongestionStatus congestionStatus) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onMarginalCoverageInfoChanged(MarginalCoverageInfo marginalCoverageInfo) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onRadioLinkConditionChanged(RadioLinkConditionInfo badRlcParameters) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onLastCallKpiStatus(CallKpi callKpiStatus) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onTwtStatusChanged(boolean isTwtEnable) throws RemoteException {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onLastCallFailCause(LastCallFailCause lastCallFailCause) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onImsCallInfo(ImsCallInfo callInfo) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onRtpQualityEvent(RtpQualityEvent rtpQualityEvent) {
      if (mGRilUnsolListener != null) {
      }
    }

    @Override
    public void onImsCallModification(ImsCallModification callModification) {
      if (mGRilUnsolListener != null) {
      }
    }

  };

  /**
   * Returns a GRilManager object for the GRilManager channel.
   * @param context is required to get the GRilService bind/unbind access.
   */
  public GRilManager(Context context) {
    mContext = context;
  }

  /**
   * Debug text is dropped on "user" builds. Errors go through Log.e on every build.
   */
  private static void log(String message) {
    if (BUILD_IS_DEBUGGABLE) {
      Log.d(LOG_TAG, message);
    }
  }

  private final ServiceConnection mGRilServiceConnection =
          new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
              // A null interface takes the failure branch. Waiters are woken at once instead of
              // running to their timeout, and the caller's listener gets onDisconnected.
              mService = IGRilInterface.Stub.asInterface(iBinder);
              if (mService == null) {
                Log.e(LOG_TAG, "GRilService binding failed");
                synchronized (mLock) {
                  mLock.notifyAll();
                }
                if (mGRilConnListener != null) {
                  mGRilConnListener.onDisconnected();
                }
              } else {
                log("GRilService binding successful");
                if (mGRilConnListener != null) {
                  mGRilConnListener.onConnected();
                }
                // Registering on every connect means a service that restarts and reconnects keeps
                // sending radio state changes. The mask is only nonzero after blockingConnect has
                // set it.
                if (mListenerMask != 0) {
                  registerListener();
                }
                // Waiters ask the service at once: the radio may already be available, with no
                // state change to come.
                synchronized (mLock) {
                  mLock.notifyAll();
                }
              }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
              log("The binder connection to GRilService got disconnected");
              // Cleared before waking waiters, so their re-check sees no service instead of the
              // lost binder.
              mService = null;
              synchronized (mLock) {
                mLock.notifyAll();
              }
              if (mGRilConnListener != null) {
                mGRilConnListener.onDisconnected();
              }
            }
          };

  /**
   * Binds by explicit component name. Returns true without binding again while a service interface
   * is already held.
   */
  private boolean bindToGRilService() {
    Intent intent = new Intent();
    intent.setClassName(
        "com.google.android.grilservice", "com.google.android.grilservice.GRilService");
    if (mService == null) {
      boolean bound = mContext.bindService(intent, mGRilServiceConnection, Context.BIND_AUTO_CREATE);
      log("Attempt to bind service returned with: " + bound);
      // The connection is released even when the bind failed, since Android may keep it
      // registered. The listener is told onDisconnected here because onServiceConnected will not
      // run.
      if (!bound) {
        try {
          mContext.unbindService(mGRilServiceConnection);
        } catch (Exception e) {
          Log.e(LOG_TAG, "Failed to unbind ", e);
        }
        if (mGRilConnListener != null) {
          mGRilConnListener.onDisconnected();
        }
      }
      return bound;
    } else {
      return true;
    }
  }

  /**
   * Blocks for at most timeout ms, or until the radio is reported available. A timeout of zero or
   * less returns at once.
   */
  private void waitForRadioAvailable(int timeout) {
    try {
      synchronized (mLock) {
        long waitStartTime = System.currentTimeMillis();
        long deadline = waitStartTime + timeout;
        // The remaining time is recomputed after each wake-up. For example, a timeout of 5000
        // woken after 1200 ms waits 3800 more. The guard keeps the argument to wait() above zero,
        // since wait(0) would block with no limit.
        while (!isRadioAvailable() && waitStartTime < deadline) {
          mLock.wait(deadline - waitStartTime);
          waitStartTime = System.currentTimeMillis();
        }
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait early. blockingConnect then decides from isRadioAvailable()
      // alone, and the interrupt is kept for the caller to see.
      Log.e(LOG_TAG, e.toString());
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Does nothing until the binder is held. onServiceConnected calls it again once it is.
   */
  private void registerListener() {
    if (mService != null) {
      try {
        mService.registerListener(mListener, mListenerMask);
      } catch (RemoteException e) {
        Log.e(LOG_TAG, e.toString());
      }
    }
  }

  private void unRegisterListener() {
    if (mService != null) {
      try {
        mService.unRegisterListener(mListener);
      } catch (RemoteException e) {
        Log.e(LOG_TAG, e.toString());
      }
    }
  }

  /**
   * Calling this API will synchronously bind to the GRilService if not already bound, and will
   * synchronously wait for radio to be available.
   * @param waitTillRadioIsAvailable in milliseconds
   * @param callback is the callback for connection status updates
   * @return true if the radio is available, false if otherwise.
   */
  public boolean blockingConnect(int waitTillRadioIsAvailable, GRilConnectionListener callback) {
    // Refused on the main thread because the wait below can last up to two minutes.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Log.wtf(LOG_TAG, "blockingConnect not allowed from main thread");
      return false;
    }

    int maxTimeout = 120 * 1000;
    // Cap the timeout at two minutes.
    if (waitTillRadioIsAvailable > maxTimeout) {
      waitTillRadioIsAvailable = maxTimeout;
    }
    // Stored before binding so that connection callbacks raised during the bind reach this caller.
    mGRilConnListener = callback;
    // Listen for radio state changes.
    mListenerMask = 1;

    // A failed bind skips the wait but still goes through the unavailable path below.
    if (bindToGRilService()) {
      // Blocking call - Wait until timeout or radio is available.
      waitForRadioAvailable(waitTillRadioIsAvailable);
    }
    // A timeout, an interrupt or a failed bind all end here. The manager is left unbound, with its
    // listener unregistered and mService cleared, so the next call binds from scratch.
    if (!isRadioAvailable()) {
      unRegisterListener();
      try {
        mContext.unbindService(mGRilServiceConnection);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Failed to unbind ", e);
      }
      mService = null;
      return false;
    }
    return true;
  }

  /**
   * Binds to the GRilService if not already bound, without waiting. The callback is told when the
   * connection is made or lost.
   * @param callback is the callback for connection status updates
   * @return true if the service is bound or the bind was started, false if otherwise.
   */
  public boolean connect(GRilConnectionListener callback) {
    mGRilConnListener = callback;
    return bindToGRilService();
  }

  /**
   * Returns the current status of the radio.
   * @return true if the radio is available, false if otherwise.
   *
   * Should only be called from non-UI thread.
   */
  public boolean isRadioAvailable() {
    // Any binder failure reads as unavailable. This method is also called while mLock is held
    // inside waitForRadioAvailable.
    try {
      return (mService != null && mService.isRadioAvailable());
    } catch (RemoteException e) {
      Log.e(LOG_TAG, "isRadioAvailable exception ", e);
    }
    return false;
  }

  /**
   * Makes the necessary cleanup by unbinding from the service.
   */
  public void disconnect() {
    // Does nothing unless a service interface is held. The listener is unregistered first, because
    // that call needs the binder that unbinding gives up.
    if (mContext != null && mService != null) {
      log("disconnect(): Unbinding service");

      unRegisterListener();
      try {
        mContext.unbindService(mGRilServiceConnection);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Failed to unbind ", e);
      }
      mService = null;
    }
  }

/**
 * Sends  thermal mitigation configuration for modem thermal mitigation.
 *
 * @param config The thermal mitigation modem configuration:
 * - Action
 * - Direction
 * - CompletionWindowSeconds
 *
 * @return the value returned by the service, 2 for voice only requests which are not processed,
 *     or 6 if the service is not ready or the request failed.
 *
 * It is assumed that GRil Service already checks for a valid configuration.
 */
  public int modemThermalMitigationRequest(ModemThermalMitigationConfig config) {

    // Return code 6 covers both a missing service and a binder call that throws, so callers cannot
    // tell the two apart.
    if (mService == null) {
      Log.e(LOG_TAG, "modemThermalMitigationRequest: GRil service is not ready");
      return 6;
    }
    log("modemThermalMitigationRequest: "
        + ModemThermalMitigationConfig.thermalMitigationActionToString(config.getAction())
        + ", "
        + ModemThermalMitigationConfig.thermalMitigationDirectionToString(config.getDirection())
        + ", "
        + config.getCompletionWindowSeconds());

    // Action 3: voice only; error 2: operation not allowed during voice call.
    if (config.getAction() == 3) {
      // Actions 3 and 4 are answered here without a binder call. config is marked not accepted
      // with error 2, and 2 is returned.
      log("Voice only request not yet processed");
      config.setAccepted(false);
      config.setError(2);
      return 2;
    }
    // Action 4: restricted voice only.
    if (config.getAction() == 4) {
      log("Restricted voice only request not yet processed");
      config.setAccepted(false);
      config.setError(2);
      return 2;
    }

    // Stays 6 if the binder call throws.
    int ret = 6;
    try {
      ret = mService.modemThermalMitigationRequest(config);
      log("modemThermalMitigationConfig response = " + ret);
      // config is read back after the call to log the accepted flag and the error.
      if (config.isAccepted()) {
        log("modemThermalMitigationConfig Return: accepted: " + config.isAccepted());
      } else {
        log("modemThermalMitigationConfig Return: accepted: " + config.isAccepted()
                + ", Error: " + config.getError());
      }
    } catch (RemoteException e) {
      Log.e(LOG_TAG, "modemThermalMitigationRequest exception ", e);
    }
    return ret;
  }

  /**
   * Sends  thermal mitigation configuration for thermal mitigation.
   *
   * @param config The thermal mitigation configuration:
   * - Status
   *
   * @return the value returned by the service, or 6 if the service is not ready,
   *     the configuration is null or the request failed.
   *
   * It is assumed that GRil Service already checks for a valid configuration.
   */
  public int wifiThermalMitigationRequest(WifiThermalMitigationConfig config) {
    if (mService == null) {
      Log.e(LOG_TAG, "wifiThermalMitigationRequest: GRil service is not ready");
      return 6;
    }

    // Checked after the service check, so a null config with no service returns 6 from the first
    // branch.
    if (config == null) {
      Log.e(LOG_TAG, "wifiThermalMitigationRequest: null configuration");
      return 6;
    }
    log("wifiThermalMitigationRequest: " + config);

    int ret = 6;
    try {
      ret = mService.wifiThermalMitigationRequest(config);
      log("wifiThermalMitigationRequest response = " + ret);
      log("wifiThermalMitigationRequest Return: Status: " + config.getStatus());
    } catch (RemoteException e) {
      Log.e(LOG_TAG, "wifiThermalMitigationRequest exception ", e);
    }
    return ret;
  }
}
