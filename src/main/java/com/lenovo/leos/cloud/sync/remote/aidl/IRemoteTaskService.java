/*
 * Defines the binder interface another process uses to query login status and task state, stop a
 * task or start a backup for a package, fetch contact change counts, and register or unregister
 * IRemoteTaskCallback listeners. Stub is the service side: onTransact checks the interface token,
 * dispatches on the transaction code to the abstract methods and writes results into the reply.
 * Proxy is the client side: each method writes the token and arguments, calls transact with the
 * matching code and reads the reply in the order Stub wrote it. asInterface chooses between the
 * local object and a Proxy, and a default implementation can answer calls the remote binder does
 * not handle.
 */
package com.lenovo.leos.cloud.sync.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteTaskService extends IInterface
{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IRemoteTaskService
    {
        /**
         * Proxy writes this as the interface token on every call, and Stub checks it with
         * enforceInterface, so both ends must use the identical string.
         */
        private static final String DESCRIPTOR = "com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService";
        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub()
        {
            // Registering this object makes queryLocalInterface return it within the same process,
            // which lets asInterface skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskService interface,
         * generating a proxy if needed.
         */
        public static IRemoteTaskService asInterface(IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            // A binder living in this process yields the Stub itself, so calls run directly
            // without parceling; a remote binder yields null and is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteTaskService))) {
                return ((IRemoteTaskService) iin);
            }
            return new IRemoteTaskService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the interface query with the descriptor; this case reads no token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isUserLogin: {
                    // Rejects the call if the caller's token is not DESCRIPTOR, before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isUserLogin();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 or 0, and Proxy treats any non-zero value as
                    // true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_isTaskRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isTaskRunning();
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case TRANSACTION_stopRunningTask: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopRunningTask();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startBackupTask: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.startBackupTask(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getContactDiff: {
                    data.enforceInterface(DESCRIPTOR);
                    ContactChangeData _result = this.getContactDiff();
                    reply.writeNoException();
                    // A leading 1 means a ContactChangeData follows and 0 means null; Proxy's
                    // getContactDiff reads the same marker before deciding whether to unparcel.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteTaskCallback _arg0;
                    // The callback arrives as the strong binder the client wrote and is turned
                    // back into an IRemoteTaskCallback before being handed on.
                    _arg0 = IRemoteTaskCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteTaskCallback _arg0;
                    _arg0 = IRemoteTaskCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here go to Binder.onTransact, which handles the system transactions
            // and otherwise reports the code as unhandled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteTaskService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public boolean isUserLogin() throws RemoteException
            {
                // Parcels come from a pool and are recycled in finally, so they are returned even
                // when the call throws or takes the default-implementation branch.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only with a default installed, does the default answer instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isUserLogin, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isUserLogin();
                    }
                    // readException rethrows any exception the service wrote before the result, so
                    // it must be read first, matching the order of writeNoException and then the
                    // value in onTransact.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isTaskRunning() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isTaskRunning, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().isTaskRunning();
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopRunningTask() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stopRunningTask, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().stopRunningTask();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startBackupTask(String packageName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The package name follows the token, where Stub reads it back with
                    // readString.
                    _data.writeString(packageName);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_startBackupTask, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().startBackupTask(packageName);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ContactChangeData getContactDiff() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ContactChangeData _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getContactDiff, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().getContactDiff();
                    }
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = ContactChangeData.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallback(IRemoteTaskCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing on the client
                    // side.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IRemoteTaskCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Static, so one default serves every proxy in the process; it is set only through
             * setDefaultImpl.
             */
            public static IRemoteTaskService sDefaultImpl;
        }

        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, and both ends dispatch on these
         * constants; a client and a service that numbered the methods differently would run the
         * wrong method.
         */
        static final int TRANSACTION_isUserLogin = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isTaskRunning = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_stopRunningTask = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_startBackupTask = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getContactDiff = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 6);
        public static boolean setDefaultImpl(IRemoteTaskService impl) {
            // Only the first non-null implementation is kept.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                // Returns true only when this call installed the implementation; once one is set,
                // later calls return false and leave it in place.
                return true;
            }
            return false;
        }
        /**
         * Returns the default implementation, or null if none is installed.
         */
        public static IRemoteTaskService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
    /**
     * On a Proxy, each method throws RemoteException when the binder call fails or the service
     * wrote an exception into the reply.
     */
    public boolean isUserLogin() throws RemoteException;
    public boolean isTaskRunning() throws RemoteException;
    public void stopRunningTask() throws RemoteException;
    public void startBackupTask(java.lang.String packageName) throws RemoteException;
    public ContactChangeData getContactDiff() throws RemoteException;
    public void registerCallback(com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback cb) throws RemoteException;
    public void unregisterCallback(com.lenovo.leos.cloud.sync.remote.aidl.IRemoteTaskCallback cb) throws RemoteException;

    /**
     * Default implementation for IRemoteTaskService.
     */
    public static class Default implements IRemoteTaskService
    {
        /**
         * get user login status
         */
        @Override
        public boolean isUserLogin() throws RemoteException
        {
            return false;
        }

        /**
         * check whether some backup task running
         */
        @Override
        public boolean isTaskRunning() throws RemoteException
        {
            return false;
        }

        /**
         * stop current task
         */
        @Override
        public void stopRunningTask() throws RemoteException
        {
        }

        /**
         * start backup
         */
        @Override
        public void startBackupTask(java.lang.String packageName) throws RemoteException
        {
        }

        /**
         * get contact diff
         */
        @Override
        public ContactChangeData getContactDiff() throws RemoteException
        {
            return null;
        }

        /**
         * register the callback interface
         */
        @Override
        public void registerCallback(IRemoteTaskCallback cb) throws RemoteException
        {
        }

        /**
         * unregister callback
         */
        @Override
        public void unregisterCallback(IRemoteTaskCallback cb) throws RemoteException
        {
        }

        @Override
        public android.os.IBinder asBinder()
        {
            // With no binder, this object cannot be sent to another process; it works only as a
            // local fallback, for example through setDefaultImpl.
            return null;
        }
    }
}
