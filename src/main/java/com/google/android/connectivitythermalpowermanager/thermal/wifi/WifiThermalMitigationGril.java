package com.google.android.connectivitythermalpowermanager.thermal.wifi;

import android.content.Context;
import android.util.Log;

import com.google.android.gril.GRilConnectionListener;
import com.google.android.gril.GRilManager;
import com.google.android.gril.WifiThermalMitigationConfig;

/** Class that holds the current gRIL connection status and manages it. */
public class WifiThermalMitigationGril implements WifiThermalMitigationGrilInterface {

  private final String TAG = getClass().getSimpleName();
  private WifiThermalConstants mWifiThermalConstants;
  private Context mContext;
  private GRilManager mGRilManager;

  private boolean mGRilConnected;

  WifiThermalMitigationGril(Context context, WifiThermalConstants wifiThermalConstants) {
    mContext = context;
    mWifiThermalConstants = wifiThermalConstants;
    mGRilConnected = false;
  }

  /** Function to get instance for GRilManager */
  private void initGRilManager(Context context) {
    // Creation happens lazily. A failed creation leaves the field null, so the next request tries
    // again.
    if (mGRilManager == null) {
      try {
        mGRilManager = new GRilManager(context);
      } catch (Exception e) {
        mGRilManager = null;
        Log.w(TAG, "Could not instantiate GRilManager " + e.toString());
      }
    }
  }

  /** Function to get GRilManager, returns whether an instance is available */
  private boolean getGRilManager(Context context) {
    initGRilManager(context);
    return (mGRilManager != null);
  }

  /** Override function to Send thermal mitigation update from Wifi to GRIL */
  @Override
  public boolean gRilWifiThermalMitigationRequest(WifiThermalMitigationConfig config) {

    // The request fails unless the manager returns 0. A nonzero result, an exception or no
    // connection all give false.
    int mgrResult = 1;
    if (connectGRilManager()) {
      try {
        mgrResult = mGRilManager.wifiThermalMitigationRequest(config);
      } catch (Exception e) {
        Log.w(
            TAG,
            "Could not invoke mGRilManager.WifiThermalMitigationRequest( "
                + config.toString()
                + "Exception: "
                + e.toString());
      }
    } else {
      Log.w(TAG, "GRIL is not ready");
    }
    return (mgrResult != 0) ? false : true;
  }

  /** Function to connect to GRilManager */
  private boolean connectGRilManager() {
    if (getGRilManager(mContext)) {
      // connect is called on every request. The result is whatever gRilConnListener has recorded
      // by the time connect returns, so a request made before onConnected fires counts as a
      // failure.
      mGRilManager.connect(gRilConnListener);
      return mGRilConnected;
    } else {
      return false;
    }
  }

  /** Function to disconnect GRilManager */
  private void disconnectGRilManager() {
    // Disconnect happens only while the listener reports a live connection.
    if (mGRilManager != null && mGRilConnected == true) {
      mGRilManager.disconnect();
    }
  }

  /**
   * Disconnects gRILManager
   *
   * <p>Call this upon destruction
   */
  @Override
  public void onDestroy() {
    disconnectGRilManager();
  }

  /**
   * Tracks whether GRIL is connected or disconnected
   *
   * @see GRilConnectionListener
   */
  private final GRilConnectionListener gRilConnListener =
      new GRilConnectionListener() {
        @Override
        public void onConnected() {
          mGRilConnected = true;
        }

        @Override
        public void onDisconnected() {
          mGRilConnected = false;
        }
      };
}
