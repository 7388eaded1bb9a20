/*
 * Host stand-in (see README) for the GRil radio service, com.google.android.grilservice/.GRilService:
 * the server side of IGRilInterface. It answers transactions 1, 2, 3, 17 and 18 in the parcel
 * layout that IGRilInterface.Stub.Proxy writes and reads, keeps the registered listener and tells
 * it the radio is available, and accepts a mitigation request whose action and direction are valid.
 */
package com.google.android.connectivitythermalpowermanager.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gril.ModemThermalMitigationConfig;
import com.google.android.gril.WifiThermalMitigationConfig;

public class GRilServiceStandIn extends Binder {
    static final String TAG = "GRilService";
    private static final String DESCRIPTOR = "com.google.android.grilservice.IGRilInterface";
    private static final String LISTENER_DESCRIPTOR = "com.google.android.grilservice.IGRilListener";
    private static final int RADIO_STATE_AVAILABLE = 1;
    /** Success, and REQUEST_NOT_SUPPORTED for a request that fails the checks. */
    private static final int SUCCESS = 0;
    private static final int REQUEST_NOT_SUPPORTED = 1;
    /** Wi-Fi thermal actions 0 to 5 are known. */
    private static final int MAX_WIFI_ACTION = 5;

    private IBinder mListener;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1:
                reply.writeNoException();
                reply.writeBoolean(true);
                return true;
            case 2:
                mListener = data.readStrongBinder();
                Log.i(TAG, "listener registered for " + data.readInt());
                reply.writeNoException();
                reply.writeBoolean(true);
                reportRadioState();
                return true;
            case 3:
                boolean registered = mListener != null && mListener == data.readStrongBinder();
                if (registered) {
                    mListener = null;
                }
                reply.writeNoException();
                reply.writeBoolean(registered);
                return true;
            case 17:
                return modemThermalMitigation(data, reply);
            case 18:
                return wifiThermalMitigation(data, reply);
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    /** Tells the registered listener that the radio is available (IGRilListener code 1). */
    private void reportRadioState() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER_DESCRIPTOR);
            data.writeInt(RADIO_STATE_AVAILABLE);
            mListener.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    private boolean modemThermalMitigation(Parcel data, Parcel reply) {
        ModemThermalMitigationConfig config =
                data.readTypedObject(ModemThermalMitigationConfig.CREATOR);
        boolean valid = config != null
                && !"UNKNOWN_ACTION".equals(ModemThermalMitigationConfig
                        .thermalMitigationActionToString(config.getAction()))
                && ModemThermalMitigationConfig.isThermalMitigationDirectionValid(
                        config.getDirection());
        int result = valid ? SUCCESS : REQUEST_NOT_SUPPORTED;
        if (config != null) {
            config.setAccepted(valid);
            config.setError(valid ? SUCCESS : REQUEST_NOT_SUPPORTED);
            Log.i(TAG, "modem request action " + config.getAction() + " direction "
                    + config.getDirection() + " window " + config.getCompletionWindowSeconds()
                    + (valid ? ": accepted" : ": refused"));
        }
        writeResult(reply, result, config);
        return true;
    }

    private boolean wifiThermalMitigation(Parcel data, Parcel reply) {
        int start = data.dataPosition();
        WifiThermalMitigationConfig config =
                data.readTypedObject(WifiThermalMitigationConfig.CREATOR);
        int result = REQUEST_NOT_SUPPORTED;
        if (config != null) {
            // The config keeps its action private: it is read from the parcel itself, after the
            // presence marker.
            data.setDataPosition(start + 4);
            int action = data.readInt();
            int window = data.readInt();
            result = action >= 0 && action <= MAX_WIFI_ACTION ? SUCCESS : REQUEST_NOT_SUPPORTED;
            Parcel status = Parcel.obtain();
            status.writeInt(action);
            status.writeInt(window);
            status.writeInt(result);
            status.setDataPosition(0);
            config.readFromParcel(status);
            status.recycle();
            Log.i(TAG, "wifi request action " + action + " window " + window
                    + (result == SUCCESS ? ": accepted" : ": refused"));
        }
        writeResult(reply, result, config);
        return true;
    }

    private static void writeResult(Parcel reply, int result, android.os.Parcelable config) {
        reply.writeNoException();
        reply.writeInt(result);
        if (config == null) {
            reply.writeInt(0);
        } else {
            reply.writeInt(1);
            config.writeToParcel(reply, 0);
        }
    }
}
