package zui.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zui.platform.R;

/**
 * A tool class.
 */
public class CommonUtils {
    private static final String THEME_PROPERTY = "ro.config.zui.sdktheme";
    private static final int ZUI_RESOURCES = 0;
    private static final int THEMED_RESOURCE = 1;
    private static final String ANDROID_PKG = "android";

    /**
     * Checks the theme attribute to decide whether themed resources are used.
     *
     * @param context current view context
     * @return The result to use themed resources or not
     */
    public static boolean isThemedResources(Context context) {
        /*
        * We get Theme.Zui#themeStyle
        * The value would be 1 if this was themed resource
        * */
        TypedValue themeStyle = new TypedValue();
        // Returns true only when the attribute resolves and its data is exactly THEMED_RESOURCE
        // (1). A value of ZUI_RESOURCES (0), or a missing attribute, gives false.
        return (context.getTheme().resolveAttribute(R.attr.themeStyle, themeStyle, true)
                && themeStyle.data == THEMED_RESOURCE);
    }

    /**
     * Judge whether version 13 is newer than the given version
     * @param version The version to judge
     */
    public static boolean isNewerThanVersion(String version) {
        // Both strings are parsed as doubles. For example, "12.5" gives true, while "13" or "13.1"
        // gives false. A non-numeric version throws NumberFormatException.
        double defVersion = Double.parseDouble("13");
        double ver = Double.parseDouble(version);
        return defVersion > ver;
    }

    /**
     * Calculates the number of lines the text occupies in the given text view
     * @param textView the text view whose paint is used
     * @param width text width
     * @param text text
     * @return line count of text
     */
    public static int getTextViewLineCount(TextView textView, int width, CharSequence text) {
        // Returns 0 for a null view or null text.
        if (textView == null || text == null){
            return 0;
        }
        // Only the view's paint is used. Its padding and line spacing are not, so width must
        // already be the text width in pixels. Spacing is fixed at multiplier 1.0 with 1.0 added,
        // and font padding is included.
        return new StaticLayout(text, textView.getPaint(), width,
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true).getLineCount();
    }

    /**
     * Set view's height
     * @param view which view change height
     * @param height new height
     */
    public static void setViewHeight(View view, int height) {
        // The view must already have layout params, or this throws NullPointerException.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Get android package resources bool id, and if not find, return default value
     *
     * @param resName          android package res name
     * @param defaultBoolValue if not find, return default value
     * @return android package resource bool
     */
    public static boolean getAndroidInternalResBoolean(String resName, boolean defaultBoolValue) {
        if (resName != null) {
            Resources systemR = Resources.getSystem();
            // getIdentifier returns 0 when the name is not found. The same check guards each
            // lookup below.
            int id = systemR.getIdentifier(resName, "bool", ANDROID_PKG);
            if (id != 0) {
                return systemR.getBoolean(id);
            }
        }

        return defaultBoolValue;
    }

    /**
     * Get android package resources string id, and if not find, return null
     *
     * @param resName android package res name
     * @return android package resource string
     */
    public static String getAndroidInternalResString(String resName) {
        return getAndroidInternalResString(resName, null);
    }

    /**
     * Get android package resources string id, and if not find, return default value
     *
     * @param resName          android package res name
     * @param defaultValue     if not find, return default value
     * @return android package resource string
     */
    public static String getAndroidInternalResString(String resName, String defaultValue) {
        if (resName != null) {
            Resources systemR = Resources.getSystem();
            int id = systemR.getIdentifier(resName, "string", ANDROID_PKG);
            if (id != 0) {
                return systemR.getString(id);
            }
        }

        return defaultValue;
    }

    /**
     * Get android package resources dimension id, and if not find, return default value
     *
     * @param resName          android package res name
     * @param defaultValue     if not find, return default value
     * @return android package resource dimension
     */
    public static int getAndroidInternalResDimision(String resName, int defaultValue) {
        if (resName != null) {
            Resources systemR = Resources.getSystem();
            int id = systemR.getIdentifier(resName, "dimen", ANDROID_PKG);
            if (id != 0) {
                return systemR.getDimensionPixelSize(id);
            }
        }

        return defaultValue;
    }

    /**
     * Get android package resources id, and if not find, return 0
     *
     * @param resName          android package res name
     *
     * @return android package resource id
     */
    public static int getAndroidInternalResId(String resName) {
        if (resName == null) {
            return 0;
        }

        Resources systemR = Resources.getSystem();
        // Returns 0 for a null name or for an unknown id name.
        return systemR.getIdentifier(resName, "id", ANDROID_PKG);
    }

    /**
     * Get android package resources string-array id, and if not find, return default value
     *
     * @param name android package res id
     * @param defaultValue if not find, return default value
     * @return android package resource string-array id
     */
    public static CharSequence[] getAndroidResStringArray(String name, CharSequence[] defaultValue) {
        if (name != null) {
            final Resources systemResources = Resources.getSystem();
            int resId = systemResources.getIdentifier(name, "array", ANDROID_PKG);
            if (resId != 0) {
                return systemResources.getTextArray(resId);
            }
        }
        return defaultValue;
    }

    public static String getSystemProperties(String key) {
        // SystemProperties is a hidden class, so it is loaded and invoked reflectively. Any
        // reflection failure is printed and results in null.
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        try {
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");
            //参数类型
            Class[] typeArgs = new Class[1];
            typeArgs[0] = String.class;
            Method get = SystemProperties.getMethod("get", typeArgs);
            get.setAccessible(true);


            Object[] valueArgs = new Object[1];
            valueArgs[0] = new String(key);
            Object retObj = null;
            // get is static, so the target argument is not used as a receiver.
            retObj = get.invoke(SystemProperties,valueArgs);

            return (String)retObj;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isLegionStyleProduct() {
        if (isPadProduct()) return false;
        getSystemProperties("ro.zui.product.gamephone");

        return false;
    }

    public static String getProductName() {
        return getSystemProperties("ro.product.name");
    }

    public static boolean isPadProduct() {
        String property = getSystemProperties("ro.config.zui.devicetype");
        // True when the device type contains "PAD" anywhere, or equals exactly "DISPLAY".
        return property != null && (property.contains("PAD") || "DISPLAY".equals(property));
    }

    public static boolean isPCMode() {
        String property = getSystemProperties("persist.sys.zui.pcmode");
        // Matches any value containing "1", so both "1" and "10" count as PC mode.
        return property != null && property.contains("1") ;
    }
}
