/*
 * Defines a four-method Binder interface for sending sync-status notifications from one process to
 * another: an observe code, a state change, progress counts and a sync-end report, each with an
 * optional Bundle. A caller wraps a remote IBinder with Stub.asInterface and calls the returned
 * Proxy. The Proxy writes the arguments into a Parcel in a fixed order and transacts the matching
 * code. The receiver's Stub.onTransact reads them back in that same order and calls its own
 * method, so the Proxy and onTransact must stay in step for each method. A process-wide default
 * implementation can take calls the remote side does not handle.
 */
package com.syteza.cloudservice.lpcs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILPCSStatObserver extends IInterface {
    void onObserve(int code, Bundle bundle) throws RemoteException;

    void onStatChange(int stat, Bundle bundle) throws RemoteException;

    void onSyncProgress(int photoSyncProgress, int galleryCount, Bundle bundle) throws RemoteException;

    void onSyncEnd(boolean isSyncings, String albumVersion, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements ILPCSStatObserver {
        /**
         * Every Proxy call writes this as its token, and onTransact verifies it with
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.syteza.cloudservice.lpcs.ILPCSStatObserver";

        /**
         * Codes 1 to 4 pick the four methods; the Proxy and onTransact use the same constants, so
         * renumbering one side alone breaks dispatch.
         */
        static final int TRANSACTION_onObserve = 1;
        static final int TRANSACTION_onStatChange = 2;
        static final int TRANSACTION_onSyncProgress = 3;
        static final int TRANSACTION_onSyncEnd = 4;

        public Stub() {
            // Lets asInterface in the same process find this object directly, with no Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local binder gives the object itself, and any other binder
         * is wrapped in a Proxy.
         */
        public static ILPCSStatObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
                if (iIn != null && iIn instanceof ILPCSStatObserver) {
                    return (ILPCSStatObserver) iIn;
                } else {
                    return new ILPCSStatObserver.Stub.Proxy(obj);
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These locals are shared by the cases: photoSyncProgress holds the first int of each
            // call, so in onObserve it carries the code and in onStatChange the stat.
            int photoSyncProgress;
            int galleryCount;
            Bundle bundle;
            boolean isSyncings;
            String albumVersion;
            Bundle extras;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onObserve:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int code, then a presence flag, then the Bundle, in the order
                    // Proxy.onObserve writes them.
                    photoSyncProgress = data.readInt();
                    bundle = null;
                    // A nonzero flag means a Bundle follows; zero leaves it null.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onObserve(photoSyncProgress, bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStatChange:
                    data.enforceInterface(DESCRIPTOR);
                    // Same layout as onObserve, with the int being the new stat.
                    photoSyncProgress = data.readInt();
                    bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onStatChange(photoSyncProgress, bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSyncProgress:
                    data.enforceInterface(DESCRIPTOR);
                    photoSyncProgress = data.readInt();
                    // The gallery count comes second, after progress, because the Proxy writes
                    // them in that order.
                    galleryCount = data.readInt();
                    bundle = null;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onSyncProgress(photoSyncProgress, galleryCount, bundle);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSyncEnd:
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int, so any nonzero value reads as true.
                    isSyncings = data.readInt() != 0;
                    // The album version is read before the Bundle flag, mirroring Proxy.onSyncEnd.
                    albumVersion = data.readString();
                    extras = null;
                    if (data.readInt() != 0) {
                        extras = Bundle.CREATOR.createFromParcel(data);
                    }

                    this.onSyncEnd(isSyncings, albumVersion, extras);
                    // The caller's Proxy picks up this no-exception marker in readException.
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILPCSStatObserver {
            /**
             * Fallback shared by all Proxy instances, used when transact returns false.
             */
            public static ILPCSStatObserver sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return ILPCSStatObserver.Stub.DESCRIPTOR;
            }

            @Override
            public void onObserve(int type, Bundle data) throws RemoteException {
                // Pooled parcels, recycled in finally whether or not the call throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ILPCSStatObserver.Stub.DESCRIPTOR);
                    // Layout: interface token, int type, then flag 1 and the Bundle, or flag 0
                    // alone.
                    _data.writeInt(type);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // If the remote does not handle the code and a default is set, the call runs
                    // on that default; otherwise any exception the remote wrote into the reply is
                    // rethrown.
                    boolean _status = this.mRemote.transact(TRANSACTION_onObserve, _data, _reply, 0);
                    if (!_status && ILPCSStatObserver.Stub.getDefaultImpl() != null) {
                        ILPCSStatObserver.Stub.getDefaultImpl().onObserve(type, data);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onStatChange(int stat, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    // Same token as the other methods, reached without qualification because Proxy
                    // is nested in Stub.
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Mirrors onObserve: the stat int, then the Bundle flag and its contents.
                    _data.writeInt(stat);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_onStatChange, _data, _reply, 0);
                    if (!_status && ILPCSStatObserver.Stub.getDefaultImpl() != null) {
                        ILPCSStatObserver.Stub.getDefaultImpl().onStatChange(stat, data);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void onSyncProgress(int photoSyncProgress, int galleryCount, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // Progress is written before the gallery count, the order onTransact reads
                    // them in.
                    _data.writeInt(photoSyncProgress);
                    _data.writeInt(galleryCount);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // On a false status the default implementation, if any, gets the original
                    // three arguments.
                    boolean _status = this.mRemote.transact(TRANSACTION_onSyncProgress, _data, _reply, 0);
                    if (!_status && ILPCSStatObserver.Stub.getDefaultImpl() != null) {
                        ILPCSStatObserver.Stub.getDefaultImpl().onSyncProgress(photoSyncProgress, galleryCount, data);
                    } else {
                        _reply.readException();
                    }

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void onSyncEnd(boolean isSyncing, String albumVersion, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(ILPCSStatObserver.Stub.DESCRIPTOR);

                    // The boolean is sent as 1 or 0.
                    _data.writeInt(isSyncing ? 1 : 0);
                    // A null album version is written as a null string and arrives as null.
                    _data.writeString(albumVersion);

                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    boolean _status = this.mRemote.transact(TRANSACTION_onSyncEnd, _data, _reply, 0);
                    // Falls back to the default with the original arguments when the remote
                    // reports the code unhandled.
                    if (!_status && ILPCSStatObserver.Stub.getDefaultImpl() != null) {
                        ILPCSStatObserver.Stub.getDefaultImpl().onSyncEnd(isSyncing, albumVersion, data);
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
         * Returns the shared fallback, or null if none was set.
         */
        public static ILPCSStatObserver getDefaultImpl() {
            return ILPCSStatObserver.Stub.Proxy.sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is kept; any later call returns false.
         */
        public static boolean setDefaultImpl(ILPCSStatObserver impl) {
            if (ILPCSStatObserver.Stub.Proxy.sDefaultImpl == null && impl != null) {
                ILPCSStatObserver.Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Ignores every notification and has no binder.
     */
    class Default implements ILPCSStatObserver {
        public void onObserve(int type, Bundle data) throws RemoteException {
        }

        public void onStatChange(int lpcsIsDown, Bundle data) throws RemoteException {
        }

        public void onSyncProgress(int propertyProcess, int total, Bundle data) throws RemoteException {
        }

        public void onSyncEnd(boolean manually, String repoId, Bundle data) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
