package com.syteza.cloudservice.lpcs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the cloud album service (the calls other apps make on the album: login
 * state, space, albums, photos, trash, sync). Stub is the service side, Proxy the caller side.
 */
public interface ILPCSManager extends IInterface {
    boolean isNetworkBroken() throws RemoteException;

    boolean hasLogin() throws RemoteException;

    void login(ILPCSResultCallback callback) throws RemoteException;

    void fetchSpaceUsage(ILPCSResultCallback callback) throws RemoteException;

    void observeSyncStat(ILPCSStatObserver observer) throws RemoteException;

    void forgetSyncStat(ILPCSStatObserver observer) throws RemoteException;

    void showPurchasingPage() throws RemoteException;

    boolean getToggleAutoSync() throws RemoteException;

    void setToggleAutoSync(boolean turnOn) throws RemoteException;

    boolean getToggleWlanOnly() throws RemoteException;

    void setToggleWlanOnly(boolean wlanOnly) throws RemoteException;

    boolean getToggleAlbumAutoSync(String albumName) throws RemoteException;

    void setToggleAlbumAutoSync(String albumName, String path, boolean autoSync) throws RemoteException;

    void fetchCloudAlbums(ILPCSResultCallback callback) throws RemoteException;

    void addCloudAlbum(String name, String desc, ILPCSResultCallback callback) throws RemoteException;

    void renameCloudAlbum(String id, String newName, String desc, ILPCSResultCallback callback) throws RemoteException;

    void removeCloudAlbum(String id, ILPCSResultCallback callback) throws RemoteException;

    void fetchMediaStore(ILPCSResultCallback callback) throws RemoteException;

    void fetchPhotoDetails(String photoId, String language, ILPCSResultCallback callback) throws RemoteException;

    void downloadPhoto(long photoId) throws RemoteException;

    void removePhoto(List<String> photoIds, ILPCSResultCallback callback) throws RemoteException;

    void fetchTrashBin(ILPCSResultCallback callback) throws RemoteException;

    void dumpTrash(List<String> photoIds, ILPCSResultCallback callback) throws RemoteException;

    void pickTrash(List<String> photoIds, ILPCSResultCallback callback) throws RemoteException;

    void cut(List<String> photoIds, String targetAlbumId, ILPCSResultCallback callback) throws RemoteException;

    void copy(List<String> photoIds, String targetAlbumId, ILPCSResultCallback callback) throws RemoteException;

    int getNeedDownLoadThumbnailFileCount(int type) throws RemoteException;

    void trySync(ILPCSResultCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ILPCSManager {
        private static final String DESCRIPTOR = "com.syteza.cloudservice.lpcs.ILPCSManager";

        static final int TRANSACTION_isNetworkBroken = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_hasLogin = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_fetchSpaceUsage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_observeSyncStat = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_forgetSyncStat = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_showPurchasingPage = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getToggleAutoSync = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_setToggleAutoSync = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getToggleWlanOnly = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setToggleWlanOnly = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getToggleAlbumAutoSync = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setToggleAlbumAutoSync = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_fetchCloudAlbums = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_addCloudAlbum = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_renameCloudAlbum = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_removeCloudAlbum = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_fetchMediaStore = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_fetchPhotoDetails = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_downloadPhoto = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_removePhoto = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_fetchTrashBin = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_dumpTrash = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_pickTrash = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_cut = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_copy = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_getNeedDownLoadThumbnailFileCount = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_trySync = IBinder.FIRST_CALL_TRANSACTION + 27;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local object in this process, else a Proxy on the binder; null for null. */
        public static ILPCSManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            if (iIn instanceof ILPCSManager) {
                return (ILPCSManager) iIn;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isNetworkBroken: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isNetworkBroken();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasLogin: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.hasLogin();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.login(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchSpaceUsage: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchSpaceUsage(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_observeSyncStat: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSStatObserver _observer = ILPCSStatObserver.Stub.asInterface(data.readStrongBinder());
                    this.observeSyncStat(_observer);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_forgetSyncStat: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSStatObserver _observer = ILPCSStatObserver.Stub.asInterface(data.readStrongBinder());
                    this.forgetSyncStat(_observer);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showPurchasingPage: {
                    data.enforceInterface(DESCRIPTOR);
                    this.showPurchasingPage();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getToggleAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getToggleAutoSync();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setToggleAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _turnOn = data.readInt() != 0;
                    this.setToggleAutoSync(_turnOn);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getToggleWlanOnly: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.getToggleWlanOnly();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setToggleWlanOnly: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _wlanOnly = data.readInt() != 0;
                    this.setToggleWlanOnly(_wlanOnly);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getToggleAlbumAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    String _albumName = data.readString();
                    boolean _result = this.getToggleAlbumAutoSync(_albumName);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setToggleAlbumAutoSync: {
                    data.enforceInterface(DESCRIPTOR);
                    String _albumName = data.readString();
                    String _path = data.readString();
                    boolean _autoSync = data.readInt() != 0;
                    this.setToggleAlbumAutoSync(_albumName, _path, _autoSync);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchCloudAlbums: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchCloudAlbums(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addCloudAlbum: {
                    data.enforceInterface(DESCRIPTOR);
                    String _name = data.readString();
                    String _desc = data.readString();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.addCloudAlbum(_name, _desc, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_renameCloudAlbum: {
                    data.enforceInterface(DESCRIPTOR);
                    String _id = data.readString();
                    String _newName = data.readString();
                    String _desc = data.readString();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.renameCloudAlbum(_id, _newName, _desc, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeCloudAlbum: {
                    data.enforceInterface(DESCRIPTOR);
                    String _id = data.readString();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.removeCloudAlbum(_id, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchMediaStore: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchMediaStore(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchPhotoDetails: {
                    data.enforceInterface(DESCRIPTOR);
                    String _photoId = data.readString();
                    String _language = data.readString();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchPhotoDetails(_photoId, _language, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_downloadPhoto: {
                    data.enforceInterface(DESCRIPTOR);
                    long _photoId = data.readLong();
                    this.downloadPhoto(_photoId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removePhoto: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _photoIds = data.createStringArrayList();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.removePhoto(_photoIds, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_fetchTrashBin: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.fetchTrashBin(_callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_dumpTrash: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _photoIds = data.createStringArrayList();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.dumpTrash(_photoIds, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pickTrash: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _photoIds = data.createStringArrayList();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.pickTrash(_photoIds, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cut: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _photoIds = data.createStringArrayList();
                    String _targetAlbumId = data.readString();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.cut(_photoIds, _targetAlbumId, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_copy: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _photoIds = data.createStringArrayList();
                    String _targetAlbumId = data.readString();
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.copy(_photoIds, _targetAlbumId, _callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getNeedDownLoadThumbnailFileCount: {
                    data.enforceInterface(DESCRIPTOR);
                    int _type = data.readInt();
                    int _result = this.getNeedDownLoadThumbnailFileCount(_type);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_trySync: {
                    data.enforceInterface(DESCRIPTOR);
                    ILPCSResultCallback _callback = ILPCSResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.trySync(_callback);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ILPCSManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isNetworkBroken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isNetworkBroken, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasLogin() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasLogin, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void login(ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchSpaceUsage(ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchSpaceUsage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void observeSyncStat(ILPCSStatObserver observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_observeSyncStat, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void forgetSyncStat(ILPCSStatObserver observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_forgetSyncStat, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void showPurchasingPage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_showPurchasingPage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getToggleAutoSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getToggleAutoSync, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setToggleAutoSync(boolean turnOn) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(turnOn ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setToggleAutoSync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getToggleWlanOnly() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getToggleWlanOnly, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setToggleWlanOnly(boolean wlanOnly) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(wlanOnly ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setToggleWlanOnly, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean getToggleAlbumAutoSync(String albumName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(albumName);
                    mRemote.transact(Stub.TRANSACTION_getToggleAlbumAutoSync, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setToggleAlbumAutoSync(String albumName, String path, boolean autoSync) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(albumName);
                    _data.writeString(path);
                    _data.writeInt(autoSync ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setToggleAlbumAutoSync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchCloudAlbums(ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchCloudAlbums, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addCloudAlbum(String name, String desc, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(desc);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addCloudAlbum, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void renameCloudAlbum(String id, String newName, String desc, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeString(newName);
                    _data.writeString(desc);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_renameCloudAlbum, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeCloudAlbum(String id, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeCloudAlbum, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchMediaStore(ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchMediaStore, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchPhotoDetails(String photoId, String language, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(photoId);
                    _data.writeString(language);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchPhotoDetails, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void downloadPhoto(long photoId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(photoId);
                    mRemote.transact(Stub.TRANSACTION_downloadPhoto, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removePhoto(List<String> photoIds, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(photoIds);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removePhoto, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void fetchTrashBin(ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_fetchTrashBin, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dumpTrash(List<String> photoIds, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(photoIds);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_dumpTrash, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pickTrash(List<String> photoIds, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(photoIds);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_pickTrash, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cut(List<String> photoIds, String targetAlbumId, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(photoIds);
                    _data.writeString(targetAlbumId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_cut, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void copy(List<String> photoIds, String targetAlbumId, ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(photoIds);
                    _data.writeString(targetAlbumId);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_copy, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getNeedDownLoadThumbnailFileCount(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_getNeedDownLoadThumbnailFileCount, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void trySync(ILPCSResultCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_trySync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
