/* Stand-in for Android's backup manager service and its bmgr tool (the system's; Robolectric has
 * neither): it finds the transports that apps host (services with android.backup.TRANSPORT_HOST),
 * creates and binds each as the system does, keeps the one selected, and runs a requested backup,
 * or "bmgr restore <token>", through that transport's binder as full-data streams. A package's
 * data on this phone is the file dataOf(package). bmgr (stubs/phone/bin) reaches it over loopback. */
package stubphone;

import android.app.Application;
import android.app.Service;
import android.app.backup.BackupManager;
import android.app.backup.BackupTransport;
import android.app.backup.IBackupManager;
import android.app.backup.IBackupObserver;
import android.app.backup.RestoreDescription;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.ParcelFileDescriptor;

import com.android.internal.backup.IBackupTransport;
import com.android.internal.backup.ITransportStatusCallback;
import com.android.internal.infra.AndroidFuture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class BackupManagerStandIn implements InvocationHandler {
    private static final String HOST = "android.backup.TRANSPORT_HOST";
    private static ServerSocket bmgr;
    private static volatile BackupManagerStandIn running;

    private final Application app;
    private final Map<String, IBackupTransport> transports = new LinkedHashMap<>();
    /** The phone's own transport until an app's is selected. */
    private String current = "com.android.localtransport/.LocalTransport";

    private BackupManagerStandIn(Application app) {
        this.app = app;
    }

    /** Becomes the backup manager service of the running application (and bmgr's), binding its transports. */
    static synchronized void register() {
        running = new BackupManagerStandIn(RuntimeEnvironment.getApplication());
        try {
            running.bindTransports();
            Field service = BackupManager.class.getDeclaredField("sService");
            service.setAccessible(true);
            service.set(null, Proxy.newProxyInstance(IBackupManager.class.getClassLoader(),
                    new Class<?>[]{IBackupManager.class}, running));
            if (bmgr == null) {
                bmgr = new ServerSocket(0, 5, InetAddress.getByName(System.getProperty("stubserver.loopback", "127.0.0.1")));
                Files.write(new File("target/bmgr.address").toPath(), (bmgr.getInetAddress().getHostAddress() + " "
                        + bmgr.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
                Thread t = new Thread(BackupManagerStandIn::serveBmgr, "bmgr");
                t.setDaemon(true);
                t.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A package's data on this phone: what its backup sends and its restore writes back. */
    public static File dataOf(String packageName) {
        File dir = new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), "packages");
        dir.mkdirs();
        return new File(dir, packageName);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "listAllTransports":
                return transports.keySet().toArray(new String[0]);
            case "getCurrentTransport":
                return current;
            case "selectBackupTransport": {
                String previous = current;
                current = (String) args[0];
                return previous;
            }
            case "requestBackup": {
                String[] packages = (String[]) args[0];
                IBackupObserver observer = (IBackupObserver) args[1];
                new Thread(() -> backup(packages, observer), "backup-manager").start();
                return BackupManager.SUCCESS;
            }
            default:
                throw new UnsupportedOperationException("backup manager stand-in: " + method.getName());
        }
    }

    /** Creates and binds the transport services of the installed apps, as the system does at its start. */
    private void bindTransports() throws Exception {
        for (ResolveInfo r : app.getPackageManager().queryIntentServices(new Intent(HOST), 0)) {
            Intent bind = new Intent(HOST).setComponent(new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name));
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<Service>) Class.forName(r.serviceInfo.name), bind).create().get();
            IBackupTransport transport = IBackupTransport.Stub.asInterface(service.onBind(bind));
            if (transport != null) {
                AndroidFuture<String> name = new AndroidFuture<>();
                transport.name(name);
                transports.put(name.get(30, TimeUnit.SECONDS), transport);
            }
        }
    }

    private interface Call {
        void run(ITransportStatusCallback callback) throws Exception;
    }

    /** Runs one transport call and waits for the status it reports. */
    private static int status(Call call) throws Exception {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        call.run(new ITransportStatusCallback.Stub() {
            @Override
            public void onOperationCompleteWithStatus(int status) {
                done.complete(status);
            }

            @Override
            public void onOperationComplete() {
                done.complete(BackupTransport.TRANSPORT_OK);
            }
        });
        return done.get(5, TimeUnit.MINUTES);
    }

    private void backup(String[] packages, IBackupObserver observer) {
        int finished = BackupManager.SUCCESS;
        try {
            IBackupTransport transport = transports.get(current);
            for (String packageName : packages) {
                int result;
                try {
                    PackageInfo info = app.getPackageManager().getPackageInfo(packageName, 0);
                    result = transport == null ? BackupManager.ERROR_TRANSPORT_ABORTED : backupOne(transport, info);
                } catch (PackageManager.NameNotFoundException e) {
                    result = BackupManager.ERROR_PACKAGE_NOT_FOUND;
                }
                observer.onResult(packageName, result);
                if (result == BackupManager.ERROR_TRANSPORT_ABORTED) {
                    finished = result;
                }
            }
        } catch (Exception e) {
            finished = BackupManager.ERROR_TRANSPORT_ABORTED;
        }
        try {
            observer.backupFinished(finished);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One package's data as a full-backup stream: open, size check, send, finish. */
    private int backupOne(IBackupTransport transport, PackageInfo info) throws Exception {
        AndroidFuture<Boolean> eligible = new AndroidFuture<>();
        transport.isAppEligibleForBackup(info, true, eligible);
        File data = dataOf(info.packageName);
        if (!eligible.get(30, TimeUnit.SECONDS) || !data.isFile()) {
            return BackupManager.ERROR_BACKUP_NOT_ALLOWED;
        }
        ParcelFileDescriptor socket = ParcelFileDescriptor.open(data, ParcelFileDescriptor.MODE_READ_ONLY);
        int result = status(c -> transport.performFullBackup(info, socket, 0, c));
        if (result == BackupTransport.TRANSPORT_OK) {
            result = status(c -> transport.checkFullBackupSize(data.length(), c));
        }
        if (result == BackupTransport.TRANSPORT_OK) {
            result = status(c -> transport.sendBackupData((int) data.length(), c));
        }
        if (result == BackupTransport.TRANSPORT_OK) {
            return status(transport::finishBackup);
        }
        status(transport::cancelFullBackup);
        return result;
    }

    /** Restores every installed package that the restore set holds; 0 when all came back. */
    private int restore(long token) throws Exception {
        IBackupTransport transport = transports.get(current);
        if (transport == null) {
            return BackupTransport.TRANSPORT_ERROR;
        }
        List<PackageInfo> installed = app.getPackageManager().getInstalledPackages(0);
        int result = status(c -> transport.startRestore(token, installed.toArray(new PackageInfo[0]), c));
        while (result == BackupTransport.TRANSPORT_OK) {
            AndroidFuture<RestoreDescription> next = new AndroidFuture<>();
            transport.nextRestorePackage(next);
            RestoreDescription d = next.get(5, TimeUnit.MINUTES);
            if (d == null || d == RestoreDescription.NO_MORE_PACKAGES) {
                break;
            }
            if (d.getDataType() != RestoreDescription.TYPE_FULL_STREAM) {
                continue;
            }
            File part = new File(dataOf(d.getPackageName()).getPath() + ".restoring");
            ParcelFileDescriptor socket = ParcelFileDescriptor.open(part, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            int n;
            while ((n = status(c -> transport.getNextFullRestoreDataChunk(socket, c))) > 0) {
            }
            socket.close();
            result = n == BackupTransport.NO_MORE_DATA && part.renameTo(dataOf(d.getPackageName())) ? BackupTransport.TRANSPORT_OK : n;
        }
        status(transport::finishRestore);
        return result;
    }

    /** bmgr's requests, one a connection: "restore <token>" answers as the phone's tool prints. */
    private static void serveBmgr() {
        while (true) {
            try (Socket s = bmgr.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                String[] args = String.valueOf(in.readLine()).trim().split("\\s+");
                if (args.length == 2 && args[0].equals("restore")) {
                    out.println("restoreStarting");
                    out.println("restoreFinished: " + running.restore(Long.parseLong(args[1])));
                } else {
                    out.println("bmgr stand-in: unsupported: " + String.join(" ", args));
                }
            } catch (Exception e) {
                if (bmgr.isClosed()) {
                    return;
                }
            }
        }
    }
}
