package com.lenovo.leos.cloud.sync.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the older contact task service: whether a task runs, stop it, start a
 * backup (operation type 1) or a restore (any other type), and (un)register a progress callback.
 * The service extends Stub; clients in other processes get a Proxy from asInterface.
 */
public interface IRemoteTaskService extends IInterface
{
    public static abstract class Stub extends Binder implements IRemoteTaskService
    {
        private static final String DESCRIPTOR = "com.lenovo.leos.cloud.sync.aidl.IRemoteTaskService";
        static final int TRANSACTION_isTaskRunning = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopRunningTask = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_startTask = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteTaskService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteTaskService) {
                return (IRemoteTaskService) iin;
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
                case TRANSACTION_isTaskRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isTaskRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stopRunningTask:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopRunningTask();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startTask:
                    data.enforceInterface(DESCRIPTOR);
                    this.startTask(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(IRemoteTaskCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(IRemoteTaskCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRemoteTaskService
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
            public boolean isTaskRunning() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isTaskRunning, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopRunningTask() throws RemoteException
            {
                call(TRANSACTION_stopRunningTask, 0, null);
            }

            @Override
            public void startTask(int operationType) throws RemoteException
            {
                call(TRANSACTION_startTask, operationType, null);
            }

            @Override
            public void registerCallback(IRemoteTaskCallback cb) throws RemoteException
            {
                call(TRANSACTION_registerCallback, 0, cb);
            }

            @Override
            public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException
            {
                call(TRANSACTION_unregisterCallback, 0, cb);
            }

            private void call(int code, int operationType, IRemoteTaskCallback cb) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_startTask) {
                        data.writeInt(operationType);
                    } else if (code != TRANSACTION_stopRunningTask) {
                        data.writeStrongBinder(cb != null ? cb.asBinder() : null);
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

    public boolean isTaskRunning() throws RemoteException;

    public void stopRunningTask() throws RemoteException;

    public void startTask(int operationType) throws RemoteException;

    public void registerCallback(IRemoteTaskCallback cb) throws RemoteException;

    public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException;
}
