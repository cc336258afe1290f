/*
 * Reads app backups whose APKs live in one shared "app" directory under
 * SDCardBackupUtil.getFileRoot() rather than inside each package. readAppList builds LocalAppInfo
 * objects from the JSON "data" list handed to its ReaderCallback and looks each APK up in that
 * shared directory. readAppMetaInfo parses the whole file at fileName as one JSON object.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.util.APKUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPackageFileReader extends PackageFileReader {

    /**
     * Static, so the directory is resolved once and shared by every instance for the life of the
     * process.
     */
    private static File appDir;

    /**
     * Holds the path exactly as passed in; readAppMetaInfo opens it directly.
     */
    private String fileName;

    public AppPackageFileReader(String fileName) {
        super(fileName);
        this.fileName = fileName;
    }

    public List<LocalAppInfo> readAppList(final Context context) throws Exception {
        final List<LocalAppInfo> appInfos = new ArrayList<LocalAppInfo>();
        read(new ReaderCallback() {
            @Override
            public void onReadEntry(String jsonContent) throws Exception {
                // 解析json，并封装AppInfo对象并放入list中返回
                JSONObject json = new JSONObject(jsonContent);
                JSONArray array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject app = array.getJSONObject(i);
                    String packageName = app.getString("package_name");
                    String versionCode = app.getString("version_code");
                    // appName还得到apk中去取
                    File file = new File(AppPackageFileReader.getAppDir(),
                            packageName + versionCode + ".apk");
                    // APKs absent from the shared directory are skipped, and ones LocalAppInfo
                    // cannot parse are logged and skipped.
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

    public static File getAppDir() throws FileNotFoundException {
        if (appDir == null) {
            appDir = new File(SDCardBackupUtil.getFileRoot(), AppPackageFileWriter.APP_DIR);
        }
        // Checked on every call, so the directory is recreated if it is removed after being
        // cached; mkdir creates only the final level.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        return appDir;
    }

    public JSONObject readAppMetaInfo() throws Exception{
        String metaInfoStr = readInputStream(new FileInputStream(fileName));
        // Null or empty content yields an empty JSONObject instead of a parse error.
        if(TextUtils.isEmpty(metaInfoStr))
            return new JSONObject();
        return new JSONObject(metaInfoStr);
    }
}
