package com.lenovo.leos.cloud.sync.app.installer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller.Session;
import android.content.pm.PackageInstaller.SessionParams;
import android.os.Build;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs and removes packages without the system screens, through the platform package
 * installer; this works only for an app holding INSTALL_PACKAGES / DELETE_PACKAGES. The outcome
 * goes to the observers as a Bundle: packageName, resultCode (1 for success, as the legacy
 * INSTALL_SUCCEEDED) and resultDescription ("INSTALL_SUCCEEDED" or the failure text). A call
 * that cannot start throws, so the caller can try another way.
 */
public class PackageInstaller extends Observable {
	public static final int INSTALL_SUCCEEDED = 1;
	private static final String ACTION_RESULT = "com.lenovo.leos.cloud.sync.app.installer.RESULT";
	private static final String EXTRA_PACKAGE = "packageName";

	private final Context context;
	private final Map<Integer, BroadcastReceiver> receivers = new ConcurrentHashMap<Integer, BroadcastReceiver>();

	public PackageInstaller(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** Starts a silent install of the archive; the result arrives later through the observers. */
	public void instatll(String filePath, String packageName) throws Exception {
		android.content.pm.PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);
		params.setAppPackageName(packageName);
		int sessionId = installer.createSession(params);
		Session session = installer.openSession(sessionId);
		try {
			InputStream in = new FileInputStream(filePath);
			OutputStream out = session.openWrite("base.apk", 0, -1);
			try {
				byte[] buffer = new byte[64 * 1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				session.fsync(out);
			} finally {
				in.close();
				out.close();
			}
			registerResultReceiver(sessionId);
			session.commit(resultIntent(sessionId, packageName).getIntentSender());
		} catch (Exception e) {
			unregisterResultReceiver(sessionId);
			session.abandon();
			throw e;
		} finally {
			session.close();
		}
	}

	/** Asks for the package to be removed; false when the request could not be made. */
	public boolean uninstall(String packageName) {
		try {
			int requestId = packageName.hashCode();
			registerResultReceiver(requestId);
			try {
				context.getPackageManager().getPackageInstaller().uninstall(packageName,
						resultIntent(requestId, packageName).getIntentSender());
			} catch (Exception e) {
				unregisterResultReceiver(requestId);
				throw e;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void unregisterResultReceiver(int requestId) {
		BroadcastReceiver receiver = receivers.remove(requestId);
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	private PendingIntent resultIntent(int requestId, String packageName) {
		Intent intent = new Intent(ACTION_RESULT + requestId).setPackage(context.getPackageName());
		intent.putExtra(EXTRA_PACKAGE, packageName);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 31) {
			flags |= PendingIntent.FLAG_MUTABLE;
		}
		return PendingIntent.getBroadcast(context, requestId, intent, flags);
	}

	private void registerResultReceiver(int requestId) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				receivers.remove(requestId, this);
				c.unregisterReceiver(this);
				int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
						android.content.pm.PackageInstaller.STATUS_FAILURE);
				Bundle data = new Bundle();
				data.putString(EXTRA_PACKAGE, intent.getStringExtra(EXTRA_PACKAGE));
				if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
					data.putInt("resultCode", INSTALL_SUCCEEDED);
					data.putString("resultDescription", "INSTALL_SUCCEEDED");
				} else {
					data.putInt("resultCode", -Math.abs(status));
					String message = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
					data.putString("resultDescription", message == null ? "INSTALL_FAILED" : message);
				}
				notifyObservers(data);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_RESULT + requestId);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		receivers.put(requestId, receiver);
	}

	/** Observers are told even when nothing marked a change first. */
	@Override
	public void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
	}

	@Override
	public void notifyObservers() {
		notifyObservers(null);
	}
}
