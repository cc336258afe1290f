/*
 * Defines a one-method Binder interface for asking another process to install an APK silently,
 * given a package name, a file path and an app name. A caller wraps the service's IBinder with
 * Stub.asInterface. Across processes this yields a Proxy that writes the three strings into a
 * Parcel and transacts. The service side extends Stub, whose onTransact reads them back in the
 * same order and calls the implementation. A process-wide fallback implementation can be set once
 * and is used when the remote end does not handle the call.
 */
package com.lenovo.leos.appstore.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteSilentInstallService extends IInterface {
    void silentInstall(String pkgName, String apkPath, String appName) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteSilentInstallService {
        /**
         * Interface token that the proxy writes and that enforceInterface checks on the receiving
         * side; both ends must use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.lenovo.leos.appstore.download.IRemoteSilentInstallService";

        /**
         * Transaction code 1, the first code Binder leaves for user calls; the proxy and
         * onTransact must agree on it.
         */
        static final int TRANSACTION_silentInstall = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteSilentInstallService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // queryLocalInterface returns the object itself when the binder lives in this
                // process, so same-process callers skip Parcel marshalling; otherwise a Proxy is
                // built around the binder.
                IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
                if (iInterface != null && iInterface instanceof IRemoteSilentInstallService) {
                    return ((IRemoteSilentInstallService)iInterface);
                }
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_silentInstall: {
                    // Reads must follow the proxy's write order: package name, then file path,
                    // then app name.
                    data.enforceInterface(DESCRIPTOR);
                    String pkgName = data.readString();
                    String filePath = data.readString();
                    String appName = data.readString();
                    this.silentInstall(pkgName, filePath, appName);
                    // Writes the success marker that the proxy's readException consumes; if
                    // silentInstall throws, the exception leaves onTransact instead.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteSilentInstallService {
            private IBinder mRemote;

            /**
             * Fallback shared by every proxy in the process, set only through Stub.setDefaultImpl.
             */
            public static IRemoteSilentInstallService sDefaultImpl;

            Proxy(IBinder binder) {
                this.mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void silentInstall(String pkgName, String filePath, String appName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkgName);
                    data.writeString(filePath);
                    data.writeString(appName);
                    // transact returns false when the remote stub did not handle the code; only in
                    // that case, and only if a fallback is set, the call is rerouted to the
                    // fallback.
                    boolean result = this.mRemote.transact(Stub.TRANSACTION_silentInstall, data, reply, 0);
                    if (result || Stub.getDefaultImpl() == null) {
                        // Rethrows any exception that the remote side reported in the reply.
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().silentInstall(pkgName, filePath, appName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        /**
         * The first non-null value wins: any later call, or a null argument, leaves the fallback
         * unchanged and returns false.
         */
        public static boolean setDefaultImpl(IRemoteSilentInstallService impl) {
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteSilentInstallService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation with no binder behind it, usable as the setDefaultImpl fallback.
     */
    class Default implements IRemoteSilentInstallService {

        @Override
        public void silentInstall(String pkgName, String apkPath, String appName) throws RemoteException {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
