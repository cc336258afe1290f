// Stand-in for the binder interface of the deputy app's settings service (ILcpSettings): the calls Wi-Fi backup makes.
package com.lenovo.leos.cloud.deputy.setting;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the deputy app's settings service, through which Wi-Fi backup reads and
 * sets the Wi-Fi switches a normal app may not change itself.
 */
public interface ILcpSettings extends IInterface {

    boolean getWifiScanAlwaysEnabled() throws RemoteException;

    void setWifiScanAlwaysEnabled(boolean enabled) throws RemoteException;

    boolean getWifiOn() throws RemoteException;

    void setWifiOn(boolean on) throws RemoteException;

    abstract class Stub extends Binder implements ILcpSettings {
        private static final String DESCRIPTOR = "com.lenovo.leos.cloud.deputy.setting.ILcpSettings";
        static final int TRANSACTION_getWifiScanAlwaysEnabled = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setWifiScanAlwaysEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getWifiOn = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setWifiOn = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the service lives in this process, else a proxy; null for null. */
        public static ILcpSettings asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILcpSettings) {
                return (ILcpSettings) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getWifiScanAlwaysEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(getWifiScanAlwaysEnabled() ? 1 : 0);
                    return true;
                case TRANSACTION_setWifiScanAlwaysEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    setWifiScanAlwaysEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getWifiOn:
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(getWifiOn() ? 1 : 0);
                    return true;
                case TRANSACTION_setWifiOn:
                    data.enforceInterface(DESCRIPTOR);
                    setWifiOn(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILcpSettings {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private boolean readBoolean(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void writeBoolean(int code, boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value ? 1 : 0);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getWifiScanAlwaysEnabled() throws RemoteException {
                return readBoolean(TRANSACTION_getWifiScanAlwaysEnabled);
            }

            @Override
            public void setWifiScanAlwaysEnabled(boolean enabled) throws RemoteException {
                writeBoolean(TRANSACTION_setWifiScanAlwaysEnabled, enabled);
            }

            @Override
            public boolean getWifiOn() throws RemoteException {
                return readBoolean(TRANSACTION_getWifiOn);
            }

            @Override
            public void setWifiOn(boolean on) throws RemoteException {
                writeBoolean(TRANSACTION_setWifiOn, on);
            }
        }
    }
}
