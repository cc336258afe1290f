package com.lenovo.leos.cloud.sync.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback a client registers with IRemoteTaskService: the running task's progress in
 * percent, and its finish message. Clients extend Stub; the service calls through a Proxy.
 */
public interface IRemoteTaskCallback extends IInterface
{
    public static abstract class Stub extends Binder implements IRemoteTaskCallback
    {
        private static final String DESCRIPTOR = "com.lenovo.leos.cloud.sync.aidl.IRemoteTaskCallback";
        static final int TRANSACTION_onProgress = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onFinish = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteTaskCallback asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteTaskCallback) {
                return (IRemoteTaskCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    this.onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFinish:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFinish(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRemoteTaskCallback
        {
            private final IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public void onProgress(int progress) throws RemoteException
            {
                transact(TRANSACTION_onProgress, progress, null);
            }

            @Override
            public void onFinish(String message) throws RemoteException
            {
                transact(TRANSACTION_onFinish, 0, message);
            }

            private void transact(int code, int progress, String message) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_onProgress) {
                        data.writeInt(progress);
                    } else {
                        data.writeString(message);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public void onProgress(int progress) throws RemoteException;

    public void onFinish(String message) throws RemoteException;
}
