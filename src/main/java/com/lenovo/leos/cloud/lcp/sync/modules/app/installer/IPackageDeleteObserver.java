/*
 * Binder interface that receives the result of a package delete, in the standard AIDL stub and
 * proxy form. It carries the platform's IPackageDeleteObserver descriptor so it matches that wire
 * format. Stub is the local side: subclasses implement packageDeleted, and the Binder dispatches
 * incoming transactions to it through onTransact. Proxy is the remote side and packs the same call
 * into a one-way transaction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.installer;

public interface IPackageDeleteObserver extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements com.lenovo.leos.cloud.lcp.sync.modules.app.installer.IPackageDeleteObserver {
        private static final java.lang.String DESCRIPTOR = "android.content.pm.IPackageDeleteObserver";
        static final int TRANSACTION_packageDeleted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when the binder lives in this process, otherwise wraps it in a
         * Proxy; a null binder gives null.
         */
        public static com.lenovo.leos.cloud.lcp.sync.modules.app.installer.IPackageDeleteObserver asInterface(
                android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.lenovo.leos.cloud.lcp.sync.modules.app.installer.IPackageDeleteObserver))) {
                return ((com.lenovo.leos.cloud.lcp.sync.modules.app.installer.IPackageDeleteObserver) iin);
            }
            return new com.lenovo.leos.cloud.lcp.sync.modules.app.installer.IPackageDeleteObserver.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_packageDeleted: {
                    // Arguments are read as a string, then an int, the order Proxy writes them in;
                    // changing one side breaks the other. No reply is written because callers send
                    // this call one-way.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.packageDeleted(_arg0, _arg1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.lenovo.leos.cloud.lcp.sync.modules.app.installer.IPackageDeleteObserver {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void packageDeleted(java.lang.String packageName, int returnCode)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(returnCode);
                    // FLAG_ONEWAY with a null reply makes this call return without waiting for the
                    // receiver to run packageDeleted.
                    mRemote.transact(Stub.TRANSACTION_packageDeleted, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is returned even if transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }

    public void packageDeleted(java.lang.String packageName, int returnCode) throws android.os.RemoteException;
}
