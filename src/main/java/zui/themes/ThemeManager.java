/*
 * Forwards theme, font, wallpaper, preview-image and overlay requests from app code to a system
 * binder service registered as "zuithemes", through the IThemeService interface. The binder is
 * found by calling the hidden android.os.ServiceManager through the nested ReflectServiceManager,
 * and the proxy is cached in the static sService. Each instance method calls getService(), which
 * returns the cached proxy or retries the lookup. The methods up to setOverlayPackageEnabled also
 * catch the NullPointerException raised when no service is found, and then return null or do
 * nothing. The methods from enableThemeOverlays onward catch only RemoteException, so a missing
 * service surfaces to the caller as a NullPointerException.
 */
package zui.themes;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import zui.util.ReflectClass;

/**
 * ThemeManager adds the functionality of switching themes.
 */
public class ThemeManager {
    private static final String TAG = ThemeManager.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	public static final String ACTION_THEME_CHANGED = "com.syteza.intent.action.THEME_CHANGED";
	public static final String THEME_URI = "content://com.syteza.themes";
	public static final String EXTRA_CONFIG_FONT_CHANGE = "android.intent.configuration.theme.font_changed"; 
	/**
	 * The font name of ZUI in system is 'ZukChinese'
	 */
	public static final String SYSTEM_ZUK_FONT_NAME = "ZukChinese";
	public static final String SYSTEM_DEFAULT_FONT_NAME = "system";

	/**
	 * Cached proxy shared by every caller, including static calls to getService made before any
	 * instance exists; it stays null until a lookup succeeds.
	 */
	private static IThemeService sService;
	private static ThemeManager sInstance;
	private static Handler mHandler;
	
	
	
	/**
	 * Runs once per process through getInstance. It resolves the shared static service. The
	 * Log.wtf is reported only on devices that declare the "com.syteza.theme" feature but have no
	 * "zuithemes" service registered.
	 */
	private ThemeManager(Context context) {
	    Log.d(TAG, "ThemeManager constructor");
        sService = getService();
        if (context.getPackageManager().hasSystemFeature(
                "com.syteza.theme") && sService == null) {
            Log.wtf(TAG, "Unable to get ThemeManagerService. The service"
                    + " either crashed, was not started, or the interface"
                    + " has been called to early in SystemServer init");
        }
        mHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Lazy singleton: the context is used only on the first call, for the feature check in the
	 * constructor, and later calls ignore it and return the same instance.
	 */
	public static ThemeManager getInstance(Context context) {
	    if (sInstance == null) {
	        sInstance = new ThemeManager(context);
	    }
	    return sInstance;
	}

    /**
     * Returns the cached proxy if there is one; otherwise it looks up the binder, wraps it with
     * Stub.asInterface and caches it. When the lookup yields null, nothing is cached, so the next
     * call tries again, and the caller's direct dereference of the null result throws
     * NullPointerException.
     */
    public static IThemeService getService() {
        Log.d(TAG, "getService:sService=" + sService);
        if (sService != null) {
            return sService;
        }
        new ReflectServiceManager();
        IBinder b = ReflectServiceManager.getService("zuithemes");
		Log.d(TAG, "getService:b=" + b);
        if (b != null) {
            sService = IThemeService.Stub.asInterface(b);
            return sService;
        }
        return null;
    }

	/**
	 * Fire-and-forget: a remote failure or an absent service is only logged, so the caller cannot
	 * tell whether the font changed.
	 */
	public void changeSystemFont(String fontPath, String fontName) {
	    Log.d(TAG, "changeSystemFont:font Path=" + fontPath + " name=" + fontName);
        try {
            getService().changeSystemFont(fontPath, fontName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to change system font", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	}
	
	/**
	 * Null means either that the service returned null or that the call failed; callers cannot
	 * tell these apart.
	 */
	public String getSystemFont() {
	    try {
	        return getService().getSystemFont();
	    } catch (RemoteException e) {
            Log.w(TAG, "Unable to get system font", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	    return null;
	}
	
	public String getCurrentTheme() {
	    try {
	        return getService().getCurrentTheme();
	    } catch (RemoteException e) {
            Log.w(TAG, "Unable to get current theme", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	    return null;
	}
	
	public List<String> getThemesList() {
        try {
            return getService().getThemesList();
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get themes list", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }
	
	public String getWallpapersPath(String themeName) {
	    try {
            return getService().getWallpapersPath(themeName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get wallpaper path", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	    return null;
    }
	
	public String getPreviewImagesPath(String themeName) {
	    try {
            return getService().getPreviewImagesPath(themeName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get preview images path", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	    return null;
    }
	
	public void changeThemeIcons(String themeName) {
	    Log.d(TAG, "changeThemeIcons:themeName=" + themeName);
	    // A null name returns before any service lookup, so no binder call is made.
	    if (themeName == null) return;
	    try {
            getService().changeThemeIcons(themeName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to change theme icon", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	}
	
	public List<String> getPreviewImagesList(String themeName) {
    	try {
            return getService().getPreviewImagesList(themeName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get preview images list", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	    return null;
    }
	
	public List<String> getWallpapersList(String themeName) {
	    try {
            return getService().getWallpapersList(themeName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get preview images list", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
	}
	
	public String convertFileNameToUri(String fileName) {
        try {
            return getService().convertFileNameToUri(fileName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to convert file name to uri string", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
	}
	
	public void loadPreInstalledResources() {
	    try {
	        getService().loadPreInstalledResources();
	    } catch (RemoteException e) {
	        Log.w(TAG, "Unable to load ", e);
	    } catch (java.lang.NullPointerException e) {
	        Log.w(TAG, "sService is null");
	    }
	}
	
	public void enableOverlayPackages(List<String> overlays) {
	    // A null list, or an empty one (checked below), returns without contacting the service.
	    if (overlays == null) return;
	    try {
	        if (overlays.size() < 1) return;
	        getService().enableOverlays(overlays);
	    } catch (RemoteException e) {
	        Log.w(TAG, "Unable to enableOverlayPackages ", e);
	    } catch (java.lang.NullPointerException e) {
	        Log.w(TAG, "sService is null");
	    }
	}
	
	public void setOverlayPackageEnabled(String category, boolean enable) {
	    if (category == null) return;
	    try {
            getService().setOverlayEnabled(category, enable);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to setOverlayPackageEnabled ", e);
        } catch (java.lang.NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
	}
	
	public boolean enableThemeOverlays(String category) {
        try {
            // Null or empty category yields false without a binder call; false is also the result
            // on a remote failure, so false does not by itself mean the overlays are disabled.
            if (TextUtils.isEmpty(category)) return false;
            return getService().enableThemeOverlays(category);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to setOverlayPackageEnabled", e);
            return false;
        }
    }
	
	/**
	 * No null guard on the arguments and no NullPointerException handling, so an unavailable
	 * service throws to the caller instead of returning false.
	 */
	public boolean isOverlayEnabled(String packageSuffix, String category) {
	    try {
            return getService().isOverlayEnabled(packageSuffix, category);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to isOverlayEnabled", e);
            return false;
        }
	}
	
	/**
	 * displayName keeps its initial null when the remote call throws, which gives the same result
	 * as a service that answered null.
	 */
	public String getThemeDisplayName(String category) {
	    String displayName = null;
	    try {
	        displayName = getService().getThemeDisplayName(category);
	    } catch (RemoteException e) {
	        Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
	    }
	    return displayName;
	}
	/**
	 * A remote failure is logged and dropped; a missing service still throws NullPointerException
	 * because only RemoteException is caught.
	 */
	public void updateMultiThemeInfo(String uuid, List<String> overlays, int enableViewType) {
	    try {
	        getService().updateMultiThemeInfo(uuid, overlays, enableViewType);
	    } catch (RemoteException e) {
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        }
	}
	
	public void enableThemeOverlaysWithCategory(String category, String uuid) {
	    try {
            getService().enableThemeOverlaysWithCategory(category, uuid);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        }
	}
	
	/**
	 * Returns null on remote failure, because enabledTheme is assigned only when the call
	 * completes.
	 */
	public String getEnabledTheme(String uuid) {
	    String enabledTheme = null;
        try {
            enabledTheme = getService().getEnabledTheme(uuid);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        }
        return enabledTheme;
	}
	
	/**
	 * overlaysList stays null on remote failure, so callers must null-check before iterating.
	 */
	public List<String> getThemeOverlaysList(String category) {
	    List<String> overlaysList = null;
        try {
            overlaysList = getService().getThemeOverlaysList(category);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        }
        return overlaysList;
	}

    /**
     * Reflective access to the hidden android.os.ServiceManager class. The static mInstance,
     * created when this class is initialised, is the object through which every lookup runs.
     */
    private static class ReflectServiceManager extends ReflectClass {
        private static ReflectServiceManager mInstance = new ReflectServiceManager();

        public ReflectServiceManager() {
            super("android.os.ServiceManager");
        }

        @Override
        public void setRealObject(Object object) {
            // Writes to the shared static mInstance rather than to this object, so the real object
            // seen by the static getService changes no matter which instance receives the call.
            mInstance.mRealObject = object;
        }

        /**
         * Delegates to the inherited invokeStaticMethod with the single String parameter type, the
         * expected IBinder return type and the service name, e.g. getService("zuithemes").
         */
        public static IBinder getService(String name) {
            return mInstance.invokeStaticMethod("getService", new Class[]{String.class}, IBinder.class, name);
        }
    }
}
