/*
 * Defines a Binder IPC contract for a sync service: reading an app key, reading and toggling a
 * switch flag and its description, fetching an activity Intent, and starting, cancelling and
 * checking numbered task types and their last results. A caller wraps an IBinder with
 * Stub.asInterface, which returns the local object when the binder lives in the same process and
 * otherwise a Proxy that packs each call into a Parcel under a fixed transaction code. On the
 * service side, a Stub subclass receives those codes in onTransact, checks the interface token,
 * runs its own implementation and writes the result back in the order the Proxy reads it. A
 * process-wide fallback implementation, set once through setDefaultImpl, answers Proxy calls whose
 * transaction returns false.
 */
package com.lenovo.leos.cloud.lcp.common.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a caller may hold a Proxy, where each call crosses
 * a process boundary and can fail in transport.
 */
public interface ISyncService extends IInterface {

	public String getAppKey() throws RemoteException;

	public boolean getSwitchFlag() throws RemoteException;

	public void setSwitchFlag(boolean flag) throws RemoteException;

	public String getSwitchDesc() throws RemoteException;

	public Intent getActivityIntent() throws RemoteException;

	/**
	 * The task type travels as a plain int; the numbers the service accepts are whatever
	 * getSupportTaskTypes reports.
	 */
	public boolean isTaskRunning(int taskType) throws RemoteException;

	public int[] getSupportTaskTypes() throws RemoteException;

	public String[] getSupportTaskTypeDescs() throws RemoteException;

	public void startTask(int taskType) throws RemoteException;

	public void cancelTask(int taskType) throws RemoteException;

	public String getLastTaskResult() throws RemoteException;

	public String getLastTaskResultForTaskType(int taskType)
			throws RemoteException;

	/**
	 * Service-side base class: a service extends it and implements the ISyncService methods, while
	 * the Stub decodes incoming transactions and routes them to those methods.
	 */
	static abstract class Stub extends Binder implements ISyncService {

		/**
		 * The interface token that each Proxy call writes first and each case in onTransact checks
		 * with enforceInterface; the constructor, asInterface and onTransact repeat the same
		 * string literally, so every copy must change together.
		 */
		private static final String DESCRIPTOR = "com.lenovo.leos.cloud.lcp.common.service.ISyncService";
		/**
		 * Codes 1 to 12 are shared with onTransact, which switches on the same literal numbers;
		 * renumbering one side alone would send calls to the wrong method.
		 */
		static final int TRANSACTION_getAppKey = 1;
		static final int TRANSACTION_getSwitchFlag = 2;
		static final int TRANSACTION_setSwitchFlag = 3;
		static final int TRANSACTION_getSwitchDesc = 4;
		static final int TRANSACTION_getActivityIntent = 5;
		static final int TRANSACTION_isTaskRunning = 6;
		static final int TRANSACTION_getSupportTaskTypes = 7;
		static final int TRANSACTION_getSupportTaskTypeDescs = 8;
		static final int TRANSACTION_startTask = 9;
		static final int TRANSACTION_cancelTask = 10;
		static final int TRANSACTION_getLastTaskResult = 11;
		static final int TRANSACTION_getLastTaskResultForTaskType = 12;

		public Stub() {
			// Registering under the descriptor lets queryLocalInterface in asInterface find this
			// object when caller and service share a process.
			attachInterface(this, "com.lenovo.leos.cloud.lcp.common.service.ISyncService");
		}

		/**
		 * Null input gives null; a same-process binder gives the Stub itself, so calls run
		 * directly with no Parcels; any other binder gets a new Proxy on every call, not a cached
		 * one.
		 */
		public static ISyncService asInterface(IBinder obj) {
			if ((obj == null))
				return null;
			IInterface iin = (IInterface) obj
					.queryLocalInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
			// The instanceof check keeps a local interface registered under this descriptor from
			// being cast when it is not an ISyncService.
			if (((iin != null) && (iin instanceof ISyncService)))
				return ((ISyncService) iin);
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case first validates the token the Proxy wrote, then reads any int argument and
		 * calls the implementation; writeNoException goes before the result because the Proxy
		 * calls readException before reading the value.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// This code asks which interface the binder implements, so it replies with the
			// descriptor and skips enforceInterface.
			case 1598968902:
				reply.writeString("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				return true;
			case 1:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				String _result = getAppKey();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			case 2:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				boolean _result1 = getSwitchFlag();
				reply.writeNoException();
				// Booleans cross as int 1 or 0; the Proxy treats any non-zero value as true.
				reply.writeInt(((_result1) ? 1 : 0));
				return true;
			case 3:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				boolean _arg0;
				// Same encoding inbound: for example, a written 1 becomes true and 0 becomes
				// false.
				_arg0 = (0 != data.readInt());
				setSwitchFlag(_arg0);
				reply.writeNoException();
				return true;
			case 4:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				String _result2 = getSwitchDesc();
				reply.writeNoException();
				reply.writeString(_result2);
				return true;
			case 5:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				Intent _result3 = getActivityIntent();
				reply.writeNoException();
				// The Intent may be null, so a leading int marks it: 1 means an Intent follows, 0
				// means none; the Proxy reads this marker before calling Intent.CREATOR.
				if (_result3 != null) {
					reply.writeInt(1);
					_result3.writeToParcel(reply,
							Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			case 6:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				boolean _result4 = isTaskRunning(data.readInt());
				reply.writeNoException();
				reply.writeInt(_result4 ? 1 : 0);
				return true;
			case 7:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				int[] _result5 = getSupportTaskTypes();
				reply.writeNoException();
				// The array goes out length first, with a null array written so that
				// createIntArray on the Proxy side returns null again.
				reply.writeIntArray(_result5);
				return true;
			case 8:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				String[] _result6 = getSupportTaskTypeDescs();
				reply.writeNoException();
				reply.writeStringArray(_result6);
				return true;
			case 9:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				startTask(data.readInt());
				reply.writeNoException();
				return true;
			case 10:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				cancelTask(data.readInt());
				reply.writeNoException();
				return true;
			case 11:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				String _result7 = getLastTaskResult();
				reply.writeNoException();
				reply.writeString(_result7);
				return true;
			case 12:
				data.enforceInterface("com.lenovo.leos.cloud.lcp.common.service.ISyncService");
				String _result8 = getLastTaskResultForTaskType(data.readInt());
				reply.writeNoException();
				reply.writeString(_result8);
				return true;

			}
			// Codes not listed here go to Binder's own handling, which returns false for codes it
			// does not know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side marshaller: every method obtains two Parcels, writes the token and any
		 * argument, calls transact with flags 0 so it waits for the reply, falls back to the
		 * default implementation if transact returns false, and otherwise reads the exception
		 * header and the result.
		 */
		private static class Proxy implements ISyncService {
			/**
			 * Static, so one fallback is shared by every Proxy in the process; only setDefaultImpl
			 * writes it.
			 */
			public static ISyncService sDefaultImpl;

			/**
			 * The remote binder all calls go through; asBinder hands it out unchanged.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public String getAppKey() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_getAppKey, data, reply, 0);
					// transact returns false when the code was not handled; the call then goes to
					// the default implementation if one is set, and with none set execution goes
					// on to read the reply as usual.
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().getAppKey();
					}
					// readException rethrows any exception the service wrote instead of
					// writeNoException, so it must come before reading the result.
					reply.readException();
					_result = reply.readString();
				} finally {
					// The finally block recycles both Parcels on every path, including the early
					// fallback return and a thrown exception.
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			public boolean getSwitchFlag() throws android.os.RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote
							.transact(
									Stub.TRANSACTION_getSwitchFlag, _data, _reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().getSwitchFlag();
					}
					_reply.readException();
					// Any non-zero int reads as true, matching the 1 or 0 written by onTransact
					// case 2.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setSwitchFlag(boolean flag) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The flag goes out as 1 or 0 right after the token, which is the order
					// onTransact case 3 reads it.
					data.writeInt(flag ? 1 : 0);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_setSwitchFlag, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						getDefaultImpl().setSwitchFlag(flag);
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getSwitchDesc() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_getSwitchDesc, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().getSwitchDesc();
					}
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public Intent getActivityIntent() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				// Here the return sits inside try, so the Intent is fully built from the reply
				// before finally recycles that Parcel.
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_getActivityIntent, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().getActivityIntent();
					}
					reply.readException();
					Intent _result;
					// A 0 marker means the service returned null, so no Intent data follows in the
					// reply.
					if ((0 != reply.readInt())) {
						_result = (Intent) Intent.CREATOR.createFromParcel(reply);
					} else {
						_result = null;
					}
					return _result;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isTaskRunning(int taskType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The task type follows the token; onTransact case 6 reads it with a single
					// readInt.
					data.writeInt(taskType);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_isTaskRunning, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().isTaskRunning(taskType);
					}
					reply.readException();
					_result = (0 != reply.readInt());
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public int[] getSupportTaskTypes() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int[] _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_getSupportTaskTypes, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().getSupportTaskTypes();
					}
					reply.readException();
					// createIntArray reads the length the service wrote and gives null for a null
					// array.
					_result = reply.createIntArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String[] getSupportTaskTypeDescs() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String[] _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_getSupportTaskTypeDescs, data, reply,
							0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().getSupportTaskTypeDescs();
					}
					reply.readException();
					// As with int arrays, a null String array written by the service comes back as
					// null.
					_result = reply.createStringArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void startTask(int taskType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskType);
					// With flags 0 this call blocks until the service has run startTask and
					// replied, so any exception it reports is rethrown here.
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_startTask, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						getDefaultImpl().startTask(taskType);
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void cancelTask(int taskType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(taskType);
					// Same shape as startTask: token, then task type, then a blocking transact.
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_cancelTask, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						getDefaultImpl().cancelTask(taskType);
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getLastTaskResult() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_getLastTaskResult, data, reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl().getLastTaskResult();
					}
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getLastTaskResultForTaskType(int taskType)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// onTransact case 12 reads this int back before calling
					// getLastTaskResultForTaskType.
					data.writeInt(taskType);
					boolean _status = mRemote.transact(
							Stub.TRANSACTION_getLastTaskResultForTaskType, data,
							reply, 0);
					if (!_status && (getDefaultImpl() != null)) {
						return getDefaultImpl()
								.getLastTaskResultForTaskType(taskType);
					}
					reply.readException();
					_result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Returns true only when this call stores impl; for example, a first call with null
		 * returns false and leaves the slot empty, so a later non-null call still succeeds, while
		 * any call after a stored value returns false.
		 */
		public static boolean setDefaultImpl(ISyncService impl) {
			// Only the first non-null implementation is kept.
			if (Stub.Proxy.sDefaultImpl != null) {
				return false;
			}
			if (impl != null) {
				Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		/**
		 * Returns null until setDefaultImpl has stored an implementation.
		 */
		public static ISyncService getDefaultImpl() {
			return Stub.Proxy.sDefaultImpl;
		}
	}

	/**
	 * A do-nothing implementation: each getter returns null or false and each void method has an
	 * empty body, so it can be passed to setDefaultImpl as a quiet fallback.
	 */
	class Default implements ISyncService {
		public String getAppKey() throws RemoteException {
			return null;
		}

		@Override
		public boolean getSwitchFlag() throws RemoteException {
			return false;
		}

		@Override
		public void setSwitchFlag(boolean flag) throws RemoteException {

		}

		@Override
		public String getSwitchDesc() throws RemoteException {
			return null;
		}

		@Override
		public Intent getActivityIntent() throws RemoteException {
			return null;
		}

		@Override
		public boolean isTaskRunning(int taskType) throws RemoteException {
			return false;
		}

		@Override
		public int[] getSupportTaskTypes() throws RemoteException {
			return null;
		}

		@Override
		public String[] getSupportTaskTypeDescs() throws RemoteException {
			return null;
		}

		@Override
		public void startTask(int taskType) throws RemoteException {

		}

		@Override
		public void cancelTask(int taskType) throws RemoteException {

		}

		@Override
		public String getLastTaskResult() throws RemoteException {
			return null;
		}

		@Override
		public String getLastTaskResultForTaskType(int taskType)
				throws RemoteException {
			return null;
		}

		@Override
		public IBinder asBinder() {
			// No binder backs this object, so it cannot be passed across processes or wrapped by
			// asInterface.
			return null;
		}
	};

}
