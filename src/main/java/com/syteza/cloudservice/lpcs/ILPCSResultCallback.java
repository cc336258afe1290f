/*
 * Defines a one-method Binder interface that carries an LPCSResult, or null, across processes. A
 * sender wraps a remote IBinder with Stub.asInterface, and the returned Proxy writes the result
 * into a Parcel and transacts code 1. The receiving Stub.onTransact reads it back in the same
 * order and calls its own onResult. One process-wide default implementation can stand in when the
 * remote side does not handle the call.
 */
package com.syteza.cloudservice.lpcs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILPCSResultCallback extends IInterface {
    void onResult(LPCSResult result) throws RemoteException;

    abstract class Stub extends Binder implements ILPCSResultCallback {
        /**
         * Written as the interface token by the Proxy and checked by enforceInterface in
         * onTransact, so both ends must use this same string.
         */
        private static final String DESCRIPTOR = "com.syteza.cloudservice.lpcs.ILPCSResultCallback";

        /**
         * The Proxy transacts the literal 1, so this constant must stay equal to it.
         */
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            // Registers this object as the local implementation, so asInterface in the same
            // process returns it without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder living in this process gives its local object, and
         * any other binder is wrapped in a Proxy.
         */
        public static ILPCSResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
                if (iIn != null && iIn instanceof ILPCSResultCallback) {
                    return (ILPCSResultCallback) iIn;
                } else {
                    return new ILPCSResultCallback.Stub.Proxy(obj);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    LPCSResult _arg0;
                    // A leading int says whether a result follows: 0 means null, matching the 0 or
                    // 1 the Proxy writes before the parcelled result.
                    if (data.readInt() != 0) {
                        _arg0 = LPCSResult.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    this.onResult(_arg0);
                    // The caller's Proxy reads this back through readException.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ILPCSResultCallback {
            /**
             * Fallback shared by every Proxy, used when transact returns false; it is set once
             * through Stub.setDefaultImpl.
             */
            public static ILPCSResultCallback sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ILPCSResultCallback.Stub.DESCRIPTOR;
            }

            @Override
            public void onResult(LPCSResult result) throws RemoteException {
                // Parcels come from a pool and go back to it in the finally block, even if
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ILPCSResultCallback.Stub.DESCRIPTOR);
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // A false status means the remote did not handle the code, so the default
                    // implementation, if one is set, gets the same result.
                    boolean _status = this.mRemote.transact(1, _data, _reply, 0);
                    if (!_status && ILPCSResultCallback.Stub.getDefaultImpl() != null) {
                        ILPCSResultCallback.Stub.getDefaultImpl().onResult(result);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Keeps only the first non-null implementation; later calls, or a null argument, return
         * false and leave the stored one unchanged.
         */
        public static boolean setDefaultImpl(ILPCSResultCallback impl) {
            if (ILPCSResultCallback.Stub.Proxy.sDefaultImpl == null && impl != null) {
                ILPCSResultCallback.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ILPCSResultCallback getDefaultImpl() {
            return ILPCSResultCallback.Stub.Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Ignores every result and has no binder.
     */
    class Default implements ILPCSResultCallback {
        public void onResult(LPCSResult result) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
