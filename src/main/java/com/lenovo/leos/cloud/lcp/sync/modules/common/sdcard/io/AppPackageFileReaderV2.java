/*
 * Loads the app list of a local backup folder. The inherited read path hands the JSON index text
 * from readFile to the callback built in readAppList. That callback turns each listed package into
 * a LocalAppInfo backed by an .apk stored in the folder's software subdirectory, named as the
 * writer's getAppFile names it: packageName followed by versionCode. readMetaInfo separately
 * returns the info.mt text, or an empty string when that file is absent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.APKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPackageFileReaderV2 extends PackageFileReader {
    protected static final String TAG = "AppPackageFileReaderV2";

    private File appDir;
    private String fileName;

    /**
     * Keeps the full path as the folder and its last path segment as the base name of the index
     * file, so for a path ending in backup_01 readFile looks for backup_01.txt.
     */
    public AppPackageFileReaderV2(String fileName) {
        super(fileName);

        appDir = new File(fileName);
        this.fileName = appDir.getName();
    }

    /**
     * Resolves the software subdirectory under the constructor's folder, creating it with a
     * single-level mkdir when absent; it throws only when the directory is missing and cannot be
     * made.
     */
    private File getAppDir() throws FileNotFoundException {
        File appDir = new File(this.appDir, AppPackageFileWriterV2.APP_DIR);
        if (!appDir.exists() && !appDir.mkdir()) {
            throw new FileNotFoundException(appDir.getAbsolutePath());
        }
        return appDir;
    }

    /**
     * Returns an empty list when the index file is missing, since readFile then never calls the
     * callback.
     */
    public List<AppInfo> readAppList(final Context context) throws IOException, UserCancelException {
        final List<AppInfo> appInfos = new ArrayList<AppInfo>();
        read(new ReaderCallback() {
            @Override
            public void onReadEntry(String jsonData) throws IOException {
                try {
                    JSONObject jsonObj = new JSONObject(jsonData);
                    JSONArray json = jsonObj.getJSONArray("data");
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject j = json.getJSONObject(i);
                        String packageName = j.getString("package_name");
                        String versionCode = j.getString("version_code");
                        // For package_name com.example.app and version_code 12 this looks for
                        // com.example.app12.apk; entries without a matching file are skipped
                        // without any log.
                        File apkFile = new File(getAppDir(), packageName + versionCode + ".apk");
                        if (apkFile != null && apkFile.exists()) {
                            try {
                                LocalAppInfo appInfo = new LocalAppInfo(context, apkFile);
                                // Resource loading is best effort: a failure is only logged and
                                // the app is still added, whereas a parse failure of the APK
                                // itself drops the entry.
                                try {
                                    appInfo.setResources(APKUtil.getResources(context, apkFile.getPath()));
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                }
                                appInfos.add(appInfo);
                            } catch (LocalAppInfo.ParsedAppInfoException e) {
                                Log.w(TAG, e);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or an entry missing data, package_name or version_code,
                    // becomes an unchecked exception that escapes readAppList instead of an
                    // IOException.
                    throw new IllegalArgumentException(e);
                }
            }
        });
        return appInfos;
    }

    @Override
    protected String readMetaInfo(String backupFileName) throws IOException {
        StringBuffer metaInfoString = new StringBuffer("");
        File appDir = new File(backupFileName);
        File metaInfoFile = new File(appDir, "info.mt");
        InputStreamReader reader = null;
        BufferedReader bufferReader = null;
        if (!metaInfoFile.exists()) {
            return metaInfoString.toString();
        }
        try {
            String bufferString = null;
            reader = new InputStreamReader(new FileInputStream(metaInfoFile), "UTF-8");
            bufferReader = new BufferedReader(reader);
            // readLine strips line breaks, so the lines are joined with no separator between them.
            while ((bufferString = bufferReader.readLine()) != null) {
                metaInfoString.append(bufferString);
            }
        } finally {
            IOUtil.close(reader, bufferReader);
        }
        return metaInfoString.toString();
    }

    @Override
    protected void readFile(ReaderCallback callback, String backupFileName) throws IOException,
            UserCancelException {
        StringBuffer jsonContent = new StringBuffer("");
        File appDir = new File(backupFileName);
        File appIndxFile = new File(appDir, fileName + ".txt");
        InputStreamReader reader = null;
        BufferedReader bufferReader = null;
        if (!appIndxFile.exists()) {
            return;
        }
        try {
            String bufferString = null;
            reader = new InputStreamReader(new FileInputStream(appIndxFile), "UTF-8");
            bufferReader = new BufferedReader(reader);
            while ((bufferString = bufferReader.readLine()) != null) {
                jsonContent.append(bufferString);
            }
            // The whole index is delivered as one string in a single callback call, after the file
            // has been read to its end.
            callback.onReadEntry(jsonContent.toString());
        } finally {
            IOUtil.close(reader, bufferReader);
        }
    }
}
