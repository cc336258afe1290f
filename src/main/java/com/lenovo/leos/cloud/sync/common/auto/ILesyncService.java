package com.lenovo.leos.cloud.sync.common.auto;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the auto-sync service: other apps ask it how the phone's contacts changed
 * since the last backup. The service extends Stub; clients in other processes get a Proxy.
 */
public interface ILesyncService extends IInterface
{
    public static abstract class Stub extends Binder implements ILesyncService
    {
        private static final String DESCRIPTOR = "com.lenovo.leos.cloud.sync.common.auto.ILesyncService";
        static final int TRANSACTION_getContactDiff = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ILesyncService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILesyncService) {
                return (ILesyncService) iin;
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
                case TRANSACTION_getContactDiff: {
                    data.enforceInterface(DESCRIPTOR);
                    BackupDiffInfo result = this.getContactDiff();
                    reply.writeNoException();
                    // A leading 1 or 0 tells whether an info follows.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILesyncService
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
            public BackupDiffInfo getContactDiff() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getContactDiff, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? BackupDiffInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public BackupDiffInfo getContactDiff() throws RemoteException;
}
