package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lenovo.leos.cloud.sync.R;

import java.io.File;
import java.util.Locale;

/**
 * Opens a downloaded file in the app the system has for its type.
 */
public class FileOpenUtil {

    public static void openFiles(Activity activity, String path) {
        if (activity == null || path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(activity, R.string.app_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        String ext = StringUtils.getFileExtension(file.getName()).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = "*/*";
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.app_no_app_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }
}
