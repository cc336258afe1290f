/*
 * Keeps a count per app version (package name plus version code) in the JSON file count.mt inside
 * the app backup folder. add raises counts. delete lowers them, and when a count reaches its last
 * use it removes the key and deletes <key>.apk. Both read the whole file into a JSONObject, change
 * it and rewrite it. The Context overload reads a backup file's entries and lowers the count of
 * each app listed.
 */
package com.lenovo.leos.cloud.sync.common.sdcard;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReader;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSDCardCounter {

    private static final String META_FILENAME = "count.mt";
    
    /**
     * The meta file is created empty if missing. Each list item adds one, so a key at 2 listed
     * twice becomes 4.
     */
    public static void add(List<MiniPackageInfo> appInfos) throws Exception {
        if(!existsMeta()){
            getMetaFile().createNewFile();
        }
        
        AppPackageFileReader reader = new AppPackageFileReader(getMetaFile().getPath());
        JSONObject metaInfo = reader.readAppMetaInfo();
        
        for(MiniPackageInfo appInfo : appInfos){
            if(metaInfo.isNull(getCounterKey(appInfo))){
                metaInfo.put(getCounterKey(appInfo), 1);
            }else{
                metaInfo.put(getCounterKey(appInfo), metaInfo.getInt(getCounterKey(appInfo)) + 1);
            }
        }
        
        writeToMeta(metaInfo.toString());
    }

    private static boolean existsMeta() throws FileNotFoundException, IOException {
        return getMetaFile().exists();
    }

    /**
     * Canonical paths resolve ".." and links. The added separator stops a sibling such as "app2"
     * from matching a folder named "app".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * Keys not present are ignored. A count of 3 becomes 2, and a count of 1 removes the key.
     */
    public static void delete(List<MiniPackageInfo> appInfos) throws Exception {
        if(!existsMeta()){
            return;
        }
        
        AppPackageFileReader reader = new AppPackageFileReader(getMetaFile().getPath());
        JSONObject metaInfo = reader.readAppMetaInfo();
        
        for(MiniPackageInfo appInfo : appInfos){
            if(!metaInfo.isNull(getCounterKey(appInfo))){
                int appCount = metaInfo.getInt(getCounterKey(appInfo));
                if(appCount > 1){
                    metaInfo.put(getCounterKey(appInfo), appCount -1);
                }else{
                    metaInfo.remove(getCounterKey(appInfo));
                    File appDir = SDCardBackupUtil.getAppDir();
                    File apk = new File(appDir, getCounterKey(appInfo) + ".apk");
                    // The key comes from names read from backup data, so the APK path is checked
                    // to stay inside appDir before it is deleted.
                    if (isInsideDir(appDir, apk)) {
                        apk.delete();
                    }
                }
            }
        }
        
        writeToMeta(metaInfo.toString());
    }
    
    /**
     * Overwrites the whole file in the default charset. cleanup closes the writer even when
     * writing fails.
     */
    private static void writeToMeta(String json) throws Exception {
        BufferedWriter bufferWriter = null;
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(getMetaFile()));
            bufferWriter = new BufferedWriter(writer);
            bufferWriter.write(json);
            
        } finally {
            IOUtils.cleanup(bufferWriter);
        }
        
    }

    private static File getMetaFile() throws FileNotFoundException,
            IOException {
        return new File(SDCardBackupUtil.getAppDir(), META_FILENAME);
    }
    
    /**
     * No separator is used: "com.a" with version 12 gives "com.a12".
     */
    public static String getCounterKey(MiniPackageInfo appInfo){
        return appInfo.packageName + appInfo.versionCode;
    }
    
    /**
     * Reads the given backup file, while the existence check is on count.mt. Malformed items are
     * printed and skipped, and each entry runs its own read-change-write of count.mt.
     */
    public static void delete(Context context, String metaFilename) throws Exception {
        if(!existsMeta()){
            return;
        }
        AppPackageFileReader reader = new AppPackageFileReader(metaFilename);
        
        reader.read(new PackageFileReader.ReaderCallback() {
            
            @Override
            public void onReadEntry(String entryContent) throws Exception {
                JSONArray json = new JSONObject(entryContent).getJSONArray("data");
                List<MiniPackageInfo> appInfos = new ArrayList<MiniPackageInfo>();
                for (int i = 0; i < json.length(); i++) {
                    try{
                        JSONObject appJson = json.getJSONObject(i);
                        String packageName = appJson.getString("package_name");
                        int versionCode = appJson.getInt("version_code");
                        appInfos.add(new MiniPackageInfo(packageName,
                                versionCode));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                AppSDCardCounter.delete(appInfos);
            }
        });
    }

    public static class MiniPackageInfo{
        
        public String packageName;
        public int versionCode;
        
        public MiniPackageInfo(String packageName, int versionCode){
            this.packageName = packageName;
            this.versionCode = versionCode;
        }

        public MiniPackageInfo(LocalAppInfo appInfo) {
            this.packageName = appInfo.getPackageName();
            this.versionCode = appInfo.getVersionCode();
        }
        
    }
    
}
