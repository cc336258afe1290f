/* Stand-in for Android's sync manager (the system's; Robolectric only records sync requests): it
 * runs a sync as the system does, creating and binding the app's sync adapter service for the
 * authority (a service with android.content.SyncAdapter whose adapter names that authority) and
 * starting the sync through its binder, then waits for the adapter to report it finished. */
package stubphone;

import android.accounts.Account;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class SyncManagerStandIn {
    private static final String ACTION = "android.content.SyncAdapter";

    private SyncManagerStandIn() {
    }

    /** Binds the adapter serving the authority and runs one sync; null when none serves it. */
    public static SyncResult run(Account account, String authority, Bundle extras) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ResolveInfo r : pm.queryIntentServices(new Intent(ACTION), PackageManager.GET_META_DATA)) {
            if (!authority.equals(adapterAuthority(pm, r))) {
                continue;
            }
            Intent bind = new Intent(ACTION).setClassName(r.serviceInfo.packageName, r.serviceInfo.name);
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<Service>) Class.forName(r.serviceInfo.name), bind).create().get();
            CompletableFuture<SyncResult> finished = new CompletableFuture<>();
            // The adapter takes a sync only from the system's uid.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.complete(result);
                }
            }, authority, account, extras == null ? new Bundle() : extras);
            ShadowBinder.setCallingUid(Process.myUid());
            return finished.get(2, TimeUnit.MINUTES);
        }
        return null;
    }

    /** The content authority in the service's sync-adapter description. */
    private static String adapterAuthority(PackageManager pm, ResolveInfo r) throws Exception {
        try (XmlResourceParser xml = r.serviceInfo.loadXmlMetaData(pm, ACTION)) {
            while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG && "sync-adapter".equals(xml.getName())) {
                    return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
                }
            }
        }
        return null;
    }
}
