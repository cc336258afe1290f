/*
 * Declares one Binder call that returns a list of task strings, with both halves of the standard
 * Android Binder pattern. A server subclasses Stub and implements getExistTaskList. A client
 * passes the IBinder it receives to Stub.asInterface, which returns either the local Stub itself
 * or a Proxy that marshals the call. The Proxy writes the interface token, transacts, and reads
 * the reply in the same order that Stub.onTransact writes it. A process-wide fallback
 * implementation can be installed once through setDefaultImpl.
 */
package com.lenovo.leos.cloud.sync.syncservice.remote.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISyncSRemoteAidl extends IInterface {
  List<String> getExistTaskList() throws RemoteException;

  /**
   * Both methods return null, so a caller that falls back to this class gets a null task list and
   * no binder.
   */
  public static class Default implements com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl {
    @Override
    public List<String> getExistTaskList() throws RemoteException {
      return null;
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }

  public static abstract class Stub extends Binder implements com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl {
    private static final String DESCRIPTOR =
        "com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl";

    /**
     * Transaction codes start at FIRST_CALL_TRANSACTION, and the Proxy and onTransact must use the
     * same value for this call.
     */
    static final int TRANSACTION_getExistTaskList = (IBinder.FIRST_CALL_TRANSACTION + 0);

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. In the same process, queryLocalInterface finds the Stub
     * registered under DESCRIPTOR in the constructor and returns it directly, so calls skip
     * parceling.
     */
    public static com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl asInterface(
        IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl))) {
        return ((com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl) iin);
      }
      return new com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl.Stub.Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      String descriptor = DESCRIPTOR;
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getExistTaskList: {
          // Rejects a parcel whose leading token isn't DESCRIPTOR, which the Proxy writes first.
          data.enforceInterface(descriptor);
          List<String> _result = this.getExistTaskList();
          // The reply holds the exception header and then the list, which is the order the Proxy
          // reads them back with readException and createStringArrayList.
          reply.writeNoException();
          reply.writeStringList(_result);
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public List<String> getExistTaskList() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List<String> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // transact returns false when the remote didn't handle the code; only then, and only if
          // a default is set, the call goes to the default implementation.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getExistTaskList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getExistTaskList();
          }
          // Rethrows any exception the server side recorded in the reply.
          _reply.readException();
          _result = _reply.createStringArrayList();
        }
        finally {
          // Both parcels were taken from the pool and go back to it here, even after an early
          // return or an exception.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public static com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl sDefaultImpl;
    }

    /**
     * Installs the fallback only once; it returns false if one is already set or if impl is null.
     */
    public static boolean setDefaultImpl(com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl impl) {

      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static com.lenovo.leos.cloud.sync.syncservice.remote.aidl.ISyncSRemoteAidl getDefaultImpl(
        ) {
      return Stub.Proxy.sDefaultImpl;
    }
  }
}
