package stubphone;

import android.content.pm.ProviderInfo;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the stand-ins of the phone's system providers (contacts, SMS/MMS, call log, calendar,
 * the calendar app's provider, media store, SIM phonebook) with the running application, fresh
 * and empty, and gives the storage service its shared-storage volume (PhoneStorage); called by
 * the start harness and by tests. The backup manager service (BackupManagerStandIn) and the
 * launcher (LauncherStandIn) come with them.
 */
public final class PhoneStandIns {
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
        BackupManagerStandIn.register();
        LauncherStandIn.register();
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

    /** ContextUtil keeps the first context it is given; each test gets its own application. */
    public static void useTestContext() {
        try {
            Field app = ContextUtil.class.getDeclaredField("app");
            app.setAccessible(true);
            app.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ContextUtil.init(RuntimeEnvironment.getApplication());
    }
}
