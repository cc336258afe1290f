package com.lenovo.leos.cloud.sync.clouddisk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.lenovo.leos.cloud.sync.R;

import java.io.File;
import java.util.Locale;

/**
 * Opens a local file of the cloud disk in the app the phone has for its type. When the phone has
 * none, the user is offered a search in the app store; declining calls the callback.
 */
public class OpenFile {

    public interface OpenFileCallback {
        void onOpenStoreCanceled();
    }

    private static final OpenFile INSTANCE = new OpenFile();

    public static OpenFile getInstance() {
        return INSTANCE;
    }

    /**
     * False when there is no such file (or no screen); true when the file was handed to an app or
     * the store offer is shown.
     */
    public boolean start(final Activity activity, String path, final OpenFileCallback callback) {
        if (activity == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        final String extension = extensionOf(file.getName());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = "*/*";
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // no app for this type: offer the store
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_no_app_to_open_file)
                .setMessage(R.string.open_file_search_store)
                .setPositiveButton(R.string.open_file_search_store_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent market = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=" + Uri.encode(extension)));
                        try {
                            activity.startActivity(market);
                        } catch (ActivityNotFoundException e) {
                            if (callback != null) {
                                callback.onOpenStoreCanceled();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onOpenStoreCanceled();
                        }
                    }
                })
                .show();
        return true;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
