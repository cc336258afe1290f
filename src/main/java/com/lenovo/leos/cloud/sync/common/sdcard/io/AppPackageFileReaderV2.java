/*
 * Reads an app backup package laid out as a directory holding a JSON app list, an optional
 * "info.mt" meta file and a "software" subdirectory of APK copies, the same names
 * AppPackageFileWriterV2 writes. readFile and readMetaInfo each load one text file from the
 * package directory and join its lines without separators. readFile then passes the joined text to
 * a ReaderCallback. readAppList supplies a callback that turns each listed app into a LocalAppInfo
 * by finding its APK in the software directory by package name and version code.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.APKUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPackageFileReaderV2  extends PackageFileReader {

    /**
     * The package directory itself, built from the full path passed to the constructor.
     */
    private File appDir;

    /**
     * Last path component of the package directory; readFile looks for this name plus ".txt"
     * inside the package, e.g. a directory ending in "bak01" gives "bak01.txt".
     */
    private String fileName;

    public AppPackageFileReaderV2(String fileName) {
        super(fileName);
        appDir = new File(fileName);
        this.fileName = appDir.getName();
    }

    /**
     * A missing software folder is created empty rather than raising an error; the mkdir result is
     * not checked, so if creation fails the per-APK exists() tests simply fail.
     */
    private File getAppDir() throws FileNotFoundException {
        File f = new File(appDir, AppPackageFileWriterV2.APP_DIR);
        if (!f.exists()) {
            f.mkdir();
        }
        return f;
    }

    /**
     * Missing APKs are silently skipped and APKs that LocalAppInfo cannot parse are logged and
     * skipped, so the list may hold fewer entries than the JSON "data" array; an entry without
     * package_name or version_code throws JSONException out of the callback.
     */
    public List<LocalAppInfo> readAppList(final Context context) throws Exception {
        final List<LocalAppInfo> appInfos = new ArrayList<LocalAppInfo>();
        read(new ReaderCallback() {
            @Override
            public void onReadEntry(String jsonContent) throws FileNotFoundException, JSONException {
                JSONObject json = new JSONObject(jsonContent);
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject app = array.getJSONObject(i);
                    String packageName = app.getString("package_name");
                    String versionCode = app.getString("version_code");
                    // The two strings are joined directly, e.g. package "com.example.notes" with
                    // version "12" gives "com.example.notes12.apk", the same pattern the writer's
                    // getAppFile uses.
                    File file = new File(getAppDir(), packageName + versionCode + ".apk");
                    if(file.exists()) {
                        try {
                            final LocalAppInfo activityInfo = new LocalAppInfo(context, file);
                            final Resources res = APKUtil.getResources(context, file.getPath()); 
                            activityInfo.setResources(res);
                            appInfos.add(activityInfo);
                        } catch (LocalAppInfo.ParsedAppInfoException e) {
                            e.printStackTrace();
                        }
                    } 
                }
            }
        });
        return appInfos;
    }

    @Override
    protected String readMetaInfo(String packageFile) throws IOException {
        StringBuffer metaInfoString = new StringBuffer("");
        File importFile = new File(packageFile);
        File info = new File(importFile, "info.mt");
        String string = null;
        if (!info.exists()) {
            return metaInfoString.toString();
        }
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(info);
            br = new BufferedReader(fr);
            while ((string = br.readLine()) != null) {
                metaInfoString.append(string);
            }
            return metaInfoString.toString();
        } finally {
            IOUtils.cleanup(fr, br);
        }
    }

    @Override
    protected void readFile(ReaderCallback callback, String packageFile) throws IOException, JSONException,
            ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException, UserCancelException {
        StringBuffer jsonContent = new StringBuffer("");
        File importFile = new File(packageFile);
        File json = new File(importFile, fileName + ".txt");
        String string = null;
        // With no JSON file the method returns without invoking the callback, so no entries are
        // produced.
        if (!json.exists()) {
            return;
        }
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(json);
            br = new BufferedReader(fr);
            while ((string = br.readLine()) != null) {
                jsonContent.append(string);
            }
            // The whole file reaches the callback in a single onReadEntry call, only after every
            // line has been read.
            callback.onReadEntry(jsonContent.toString());
        } finally {
            // Runs whether reading or the callback fails, so the file handle is released in both
            // cases.
            IOUtils.cleanup(fr, br);
        }
    }

}
