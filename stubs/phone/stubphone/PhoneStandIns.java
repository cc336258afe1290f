package stubphone;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Registers the stand-ins of the phone's system providers (contacts, SMS/MMS, call log, calendar,
 * the calendar app's provider, media store, SIM phonebook) with the running application, fresh
 * and empty, gives the storage service its mounted shared-storage volume (PhoneStorage) and the
 * phone its device id; called by the start harness and by tests. The backup manager service
 * (BackupManagerStandIn), the launcher (LauncherStandIn) and a back camera come with them.
 */
public final class PhoneStandIns {
    /** The phone's device id (IMEI). */
    public static final String IMEI = "860000000000017";
    private static final Map<String, SqlProvider> PROVIDERS = new HashMap<>();

    private PhoneStandIns() {
    }

    /** Registers every stand-in and points the engine's context at this run's application. */
    public static void register() {
        useTestContext();
        PROVIDERS.clear();
        add(ContactsStandIn.class, "com.android.contacts");
        add(CallLogStandIn.class, "call_log");
        add(CalendarStandIn.class, "com.android.calendar");
        add(CalendarAppStandIn.class, "com.lenovo.app.calendar");
        add(MediaStandIn.class, "media");
        add(SimStandIn.class, "icc", "iccmsim");
        add(TelephonyStandIn.class, "sms", "mms", "mms-sms");
        PhoneStorage.register();
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setImei(IMEI);
        // All-files access is not given until the user allows it in the settings page.
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                RuntimeEnvironment.getApplication().getApplicationInfo().uid,
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_DEFAULT);
        BackupManagerStandIn.register();
        LauncherStandIn.register();
        // The phone's back camera (it shows no picture: the start's scan= step hands the code it reads).
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.clearCameraInfo();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    /** Puts the phone on Wi-Fi (connected, unmetered) or on mobile data, as its network services report it. */
    public static void setWifi(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int type = on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // Each network names its type too ("WIFI", "MOBILE"), as getTypeName reads it in every list.
        ReflectionHelpers.setField(info, "mTypeName", on ? "WIFI" : "MOBILE");
        shadowOf(cm).setActiveNetworkInfo(info);
        // Asked by type too: the one in use connected, the other not.
        shadowOf(cm).setNetworkInfo(type, info);
        int other = on ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        NetworkInfo otherInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                other, 0, false, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(otherInfo, "mTypeName", on ? "MOBILE" : "WIFI");
        shadowOf(cm).setNetworkInfo(other, otherInfo);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (on) {
            shadowOf(wifiInfo).setSSID("\"PhoneWifi\"");
            shadowOf(wifiInfo).setNetworkId(1);
        }
        shadowOf(wifi).setConnectionInfo(wifiInfo);
    }

    /** The stand-in serving an authority. */
    @SuppressWarnings("unchecked")
    public static <T extends SqlProvider> T provider(String authority) {
        return (T) PROVIDERS.get(authority);
    }

    private static void add(Class<? extends SqlProvider> type, String... authorities) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities[0];
        SqlProvider provider = Robolectric.buildContentProvider(type).create(info).get();
        for (String authority : authorities) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
            PROVIDERS.put(authority, provider);
        }
    }

    /**
     * ContextUtil keeps the first context it is given; each test gets its own application. The
     * field is swapped in one step, so a background thread (such as the tracker's) never reads it
     * empty.
     */
    public static void useTestContext() {
        try {
            Field app = ContextUtil.class.getDeclaredField("app");
            app.setAccessible(true);
            app.set(null, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
