package com.lenovo.leos.cloud.sync.clouddisk.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.clouddisk.ShareProvider;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.io.File;
import java.util.List;

public class ShareUtils {

    private static final String TAG = "ShareUtils";
    private static final String AUTHORITY = "com.lenovo.leos.cloud.sync.documents";

    public static Uri getShareUri(Context context, File file) {
        Uri instanceQrCodeUri = Uri.fromFile(file);

        if (Build.VERSION.SDK_INT > 23) {
            instanceQrCodeUri = FileProvider.getUriForFile(
                    context, "com.lenovo.leos.cloud.sync.fileprovider", file);
        }

        return instanceQrCodeUri;
    }

    /**
     * Queries activities using only the action, with no type or data, and grants read permission
     * on the Uri to each matching package. Two more packages are granted read permission
     * unconditionally.
     */
    public static void grantPermissionForUri(Context context, Uri uri, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pManager.queryIntentActivities(intent,
                PackageManager.MATCH_ALL);


        for (ResolveInfo resolveInfo : resolveInfoList) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // These two packages are always granted read, whether or not they matched the query.
        context.grantUriPermission("com.syteza.resolver", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.android.htmlviewer", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static void grantPermissionForUri(Context context, Uri uri) {
        grantPermissionForUri(context, uri, Intent.ACTION_SEND);
    }

    public static Uri getDocumentUri(Context context, File file) {
        String filePath = file.getPath();
        LogUtil.d(TAG, "getDocumentUri :: path = " + filePath);
        String externalStorage = EnvironmentUtils.getExternalStoragePath();

        Uri shareUri = null;
        if(filePath.startsWith("/mnt/media_rw")){
            try {
                shareUri = ShareProvider.getUriForFile(
                        context, context.getPackageName(), file);
                grantPermissionForUri(context, shareUri);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "getDocumentUri :: The selected file can't be shared: " + filePath);
            }
        } else if(!TextUtils.isEmpty(externalStorage) && filePath.startsWith(externalStorage)) {
            try {
                shareUri = ShareProvider.getUriForFile(
                        context, context.getPackageName(), file);
                grantPermissionForUri(context, shareUri);
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "getDocumentUri :: The selected file can't be shared: " + filePath);
            }
        } else {
            shareUri = getMediaUriFromPath(context, filePath);
        }
        LogUtil.d(TAG, "getDocumentUri :: ShareProvider uri = " + shareUri);
        if (shareUri == null) {
            shareUri = Uri.fromFile(file);
        }
        return shareUri;
    }

    /**
     * Looks up a MediaStore Files row whose DATA column equals the path and builds a Uri from the
     * first row's id. If no row matches, a new row is inserted with the path and its MIME type,
     * and insert may return null. Exceptions from query or insert propagate to the caller, while
     * the cursor is still closed in finally.
     */
    public static Uri getMediaUriFromPath(Context context, String path) {
        Uri mediaUri = null;
        Uri external = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(external, null,
                    MediaStore.Files.FileColumns.DATA + "= ?" , new String[] {path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                long id;
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                mediaUri = ContentUris.withAppendedId(external, id);
            }
            if (mediaUri == null) {
                LogUtil.d(TAG, "getMediaUriFromPath :: uri is null, insert new");
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DATA, path);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMIMEType(new File(path)));
                mediaUri = context.getContentResolver().insert(external, cv);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaUri;
    }

    public static Uri getShareUri(Context context, File file, boolean isDocument) {
        Uri instanceQrCodeUri = Uri.fromFile(file);

        if (Build.VERSION.SDK_INT > 23) {
            instanceQrCodeUri = isDocument ? ShareUtils.getDocumentUri(file.getAbsolutePath()) : ShareUtils.getDocumentUri(context,file);
        }

        return instanceQrCodeUri;
    }

    /**
     * The id is passed unchanged; buildDocumentUri encodes it into the Uri path.
     */
    public static Uri getDocumentUri(String docId) {
        Uri documentUri = DocumentsContract.buildDocumentUri(AUTHORITY, docId);
        LogHelper.d(TAG, "getDocumentUri :: DocProvider uri = " + documentUri);
        return documentUri;
    }
}
