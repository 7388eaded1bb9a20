/*
 * Defines the client side of a binder contract with a radio service: listener registration, radio
 * availability and modem and Wi-Fi thermal mitigation requests. Callers turn an IBinder into this
 * interface through Stub.asInterface, which returns the local object for an in-process binder and
 * otherwise wraps the binder in Proxy. Each Proxy method writes the interface token and its
 * arguments into a pooled Parcel, sends it under a fixed transaction code with a blocking
 * transact, rethrows any remote exception and reads the result. The codes 1, 2, 3, 17 and 18 must
 * match the service's dispatcher.
 */
package com.google.android.grilservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gril.ModemThermalMitigationConfig;
import com.google.android.gril.WifiThermalMitigationConfig;

public interface IGRilInterface extends IInterface {
    boolean registerListener(IGRilListener listener, int listenerMask) throws RemoteException;
    boolean unRegisterListener(IGRilListener listener) throws RemoteException;
    boolean isRadioAvailable() throws RemoteException;

    /**
     * Send a modem thermal mitigation data request.
     * @param configReq ModemThermalMitigationConfig request data
     * @return result
     */
    int modemThermalMitigationRequest(ModemThermalMitigationConfig configReq)
            throws  RemoteException;

    /**
     * Send a wifi thermal mitigation data request.
     * @param configReq WifiThermalMitigationConfig request data
     * @return result
     */
    int wifiThermalMitigationRequest(WifiThermalMitigationConfig configReq)
            throws  RemoteException;

    abstract class Stub extends Binder implements IGRilInterface {
        /**
         * Written first in every request; the receiving side checks it against its own descriptor,
         * so this string must stay identical on both ends.
         */
        private static final String DESCRIPTOR = "com.google.android.grilservice.IGRilInterface";

        public static IGRilInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object attached under this descriptor only when the
            // binder lives in the calling process, letting such calls skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof
                    com.google.android.grilservice.IGRilInterface))) {
                return ((com.google.android.grilservice.IGRilInterface) iin);
            }
            // A remote binder gets a new Proxy on every call; Proxy holds nothing but the binder,
            // so the wrappers are interchangeable.
            return new com.google.android.grilservice.IGRilInterface.Stub.Proxy(obj);
        }

        private static class Proxy implements com.google.android.grilservice.IGRilInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isRadioAvailable() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call, so the thread blocks until the service
                    // writes a reply.
                    mRemote.transact(1, _data, _reply, 0);
                    // Must come before reading the result: it consumes the reply's exception
                    // header and rethrows a service-side exception here, rather than leaving that
                    // header to be misread as the boolean.
                    _reply.readException();
                    return _reply.readBoolean();
                } finally {
                    // Both parcels return to the pool in finally, on success and also when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean registerListener(com.google.android.grilservice.IGRilListener listener,
                                            int listenerMask) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The listener travels as a binder reference, which lets the service call back
                    // into it through IGRilListener.
                    _data.writeStrongInterface(listener);
                    _data.writeInt(listenerMask);
                    mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readBoolean();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean unRegisterListener(com.google.android.grilservice.IGRilListener listener)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(listener);
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readBoolean();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int modemThermalMitigationRequest(ModemThermalMitigationConfig configReq)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedObject writes a presence marker before the object's fields, and a
                    // zero marker for null.
                    _data.writeTypedObject(configReq, 0);
                    mRemote.transact(17, _data, _reply, 0);
                    _reply.readException();
                    int modemThermalMitigationRequest = (_reply.readInt());
                    // The reply holds the status int, then a marker; a nonzero marker means the
                    // service sent the config back, and its fields overwrite configReq in place,
                    // so the caller's object also serves as output.
                    if ((0 != _reply.readInt())) {
                        configReq.readFromParcel(_reply);
                    }
                    return modemThermalMitigationRequest;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int wifiThermalMitigationRequest(WifiThermalMitigationConfig configReq)
                   throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(configReq, 0);
                    // Same layout as the modem request, sent under code 18.
                    mRemote.transact(18, _data, _reply, 0);
                    _reply.readException();
                    int wifiThermalMitigationRequest = (_reply.readInt());
                    if ((0 != _reply.readInt())) {
                        configReq.readFromParcel(_reply);
                    }
                    return wifiThermalMitigationRequest;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
