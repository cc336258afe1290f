/* Stand-in for a missing part of the ROM widget library (zui). */
package zui.themes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** The binder interface of the ROM's "zuithemes" service, called through a proxy. */
public interface IThemeService extends IInterface {
    void changeSystemFont(String fontPath, String fontName) throws RemoteException;
    String getSystemFont() throws RemoteException;
    String getCurrentTheme() throws RemoteException;
    List<String> getThemesList() throws RemoteException;
    String getWallpapersPath(String themeName) throws RemoteException;
    String getPreviewImagesPath(String themeName) throws RemoteException;
    void changeThemeIcons(String themeName) throws RemoteException;
    List<String> getPreviewImagesList(String themeName) throws RemoteException;
    List<String> getWallpapersList(String themeName) throws RemoteException;
    String convertFileNameToUri(String fileName) throws RemoteException;
    void loadPreInstalledResources() throws RemoteException;
    void enableOverlays(List<String> overlays) throws RemoteException;
    void setOverlayEnabled(String category, boolean enable) throws RemoteException;
    boolean enableThemeOverlays(String category) throws RemoteException;
    boolean isOverlayEnabled(String packageSuffix, String category) throws RemoteException;
    String getThemeDisplayName(String category) throws RemoteException;
    void updateMultiThemeInfo(String uuid, List<String> overlays, int enableViewType) throws RemoteException;
    void enableThemeOverlaysWithCategory(String category, String uuid) throws RemoteException;
    String getEnabledTheme(String uuid) throws RemoteException;
    List<String> getThemeOverlaysList(String category) throws RemoteException;

    abstract class Stub extends Binder implements IThemeService {
        static final String DESCRIPTOR = "zui.themes.IThemeService";

        /** The local service when the binder is in this process, else a proxy that transacts with it. */
        public static IThemeService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IThemeService) {
                return (IThemeService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** Transaction codes follow the order of the methods above, from FIRST_CALL_TRANSACTION. */
    final class Proxy implements IThemeService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        private Parcel call(int index, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                for (Object arg : args) {
                    if (arg instanceof Boolean) {
                        data.writeInt((Boolean) arg ? 1 : 0);
                    } else if (arg instanceof Integer) {
                        data.writeInt((Integer) arg);
                    } else if (arg instanceof List) {
                        @SuppressWarnings("unchecked")
                        List<String> list = (List<String>) arg;
                        data.writeStringList(list);
                    } else {
                        data.writeString((String) arg);
                    }
                }
                remote.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        private void callVoid(int index, Object... args) throws RemoteException {
            call(index, args).recycle();
        }

        private String callString(int index, Object... args) throws RemoteException {
            Parcel reply = call(index, args);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        private boolean callBoolean(int index, Object... args) throws RemoteException {
            Parcel reply = call(index, args);
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        private List<String> callList(int index, Object... args) throws RemoteException {
            Parcel reply = call(index, args);
            try {
                return reply.createStringArrayList();
            } finally {
                reply.recycle();
            }
        }

        @Override public void changeSystemFont(String fontPath, String fontName) throws RemoteException { callVoid(0, fontPath, fontName); }
        @Override public String getSystemFont() throws RemoteException { return callString(1); }
        @Override public String getCurrentTheme() throws RemoteException { return callString(2); }
        @Override public List<String> getThemesList() throws RemoteException { return callList(3); }
        @Override public String getWallpapersPath(String themeName) throws RemoteException { return callString(4, themeName); }
        @Override public String getPreviewImagesPath(String themeName) throws RemoteException { return callString(5, themeName); }
        @Override public void changeThemeIcons(String themeName) throws RemoteException { callVoid(6, themeName); }
        @Override public List<String> getPreviewImagesList(String themeName) throws RemoteException { return callList(7, themeName); }
        @Override public List<String> getWallpapersList(String themeName) throws RemoteException { return callList(8, themeName); }
        @Override public String convertFileNameToUri(String fileName) throws RemoteException { return callString(9, fileName); }
        @Override public void loadPreInstalledResources() throws RemoteException { callVoid(10); }
        @Override public void enableOverlays(List<String> overlays) throws RemoteException { callVoid(11, new ArrayList<String>(overlays)); }
        @Override public void setOverlayEnabled(String category, boolean enable) throws RemoteException { callVoid(12, category, enable); }
        @Override public boolean enableThemeOverlays(String category) throws RemoteException { return callBoolean(13, category); }
        @Override public boolean isOverlayEnabled(String packageSuffix, String category) throws RemoteException { return callBoolean(14, packageSuffix, category); }
        @Override public String getThemeDisplayName(String category) throws RemoteException { return callString(15, category); }
        @Override public void updateMultiThemeInfo(String uuid, List<String> overlays, int enableViewType) throws RemoteException { callVoid(16, uuid, new ArrayList<String>(overlays), enableViewType); }
        @Override public void enableThemeOverlaysWithCategory(String category, String uuid) throws RemoteException { callVoid(17, category, uuid); }
        @Override public String getEnabledTheme(String uuid) throws RemoteException { return callString(18, uuid); }
        @Override public List<String> getThemeOverlaysList(String category) throws RemoteException { return callList(19, category); }
    }
}
