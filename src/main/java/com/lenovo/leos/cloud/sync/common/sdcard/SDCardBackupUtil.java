/*
 * Finds and manages the backup folder on phone storage, builds export file names, and lists
 * existing backups. getFileRoot picks a storage root from settings, adds DFT_EXPORT_PATH and
 * creates the folder. The other root getters fall back to defaults when that fails. Listing scans
 * DFT_EXPORT_PATH on each storage the fstab reader reports, reads every file's meta info on a
 * background thread, merges files into FileReadFinishMessage objects keyed by one meta value, and
 * passes the sorted list to a visitor.
 */
package com.lenovo.leos.cloud.sync.common.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.sync.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SDCardBackupUtil {
    
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
    
    public static final String MODULE_CONTACT = "contact";
    public static final String MODULE_SMS = "sms";
    public static final String MODULE_APP = "app";
    public static final String MODULE_CALLLOG = "Calllog";
    
    /**
     * Always joined under a storage root with new File(root, DFT_EXPORT_PATH), so the leading
     * slash still puts it inside that root.
     */
    public static final String DFT_EXPORT_PATH = "/data/com.lenovo.leos.cloud.sync/backup";
    public static final String DFT_EXPORT_FORMAT_START = "ec-";
    public static final String DFT_EXPORT_FORMAT = ".zip";
    @Deprecated
    public static String sdRootPath = null;
    
    /**
     * Returns the full path of the newest entry in the backup root whose name starts with modeName
     * and ends with format. Throws FileNotFoundException when the root is missing or nothing
     * matches.
     */
    public static String scanAndGetImportFile(String modeName,String format) throws FileNotFoundException{
        File rootFile = getFileRootWithNoException();
        if (!rootFile.exists() || !rootFile.isDirectory()) {
            throw new FileNotFoundException("import file is null");
        }
        String[] files = rootFile.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(modeName) && filename.endsWith(format);
            }
        });
        if (files == null || files.length == 0) {
            throw new FileNotFoundException("import file is null");
        }
        
        // File.list gives no guaranteed order, so the most recently modified entry is chosen.
        String newest = files[0];
        for (String name : files) {
            if (new File(rootFile, name).lastModified() > new File(rootFile, newest).lastModified()) {
                newest = name;
            }
        }
        // Looks up the root a second time instead of reusing rootFile. Concatenation uses the
        // File's path string.
        return getFileRootWithNoException() + File.separator + newest;
    }

    public static boolean fileIsExists(String fileName) {
        if (fileName != null) {
            File file = new File(fileName);
            return file.exists();
        }
        return false;
    }

    public static boolean deleteFile(String fileName) {
        if (fileIsExists(fileName)) {
            return deleteFile(new File(fileName));
        }
        return false;
    }
    
    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. It stops at
     * the first child that fails and returns false, leaving the remaining entries in place.
     */
    public static boolean deleteFile(File deleteFile){
        if (deleteFile.isDirectory()) {
            File[] child = deleteFile.listFiles();
            // listFiles gives null when the directory can't be read, so the method goes straight
            // to delete().
            if (child != null) {
                for (int i = 0; i < child.length; i++) {
                    if (!deleteFile(child[i])) {
                        return false;
                    }
                }
            }
        }
        return deleteFile.delete();
    }

    /**
     * Gathers candidate files on the calling thread, which throws if there are none. The meta info
     * is read on a new thread, so the visitor is called on that thread, not the caller's.
     */
    public static void scanAndGetImportFile(Context context, final FileReadFinishMessage.FileVisitor visitor) throws Exception {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                // dir is the folder being listed, so the second branch accepts any entry whose
                // name ends in "backup".
                return  (filename.endsWith(SDCardBackupUtil.DFT_EXPORT_FORMAT) || (dir.isDirectory() && filename.endsWith("backup")));
            }
        };
        final List<String> files = scanAllBackupRecords(context, filter);

        new Thread(new Runnable() {

            @Override
            public void run() {
                String[] params = files.toArray(new String[files.size()]);
                createMessages(params, visitor);
            }
        }).start();
    }
    
    /**
     * Collects absolute paths from every storage root's DFT_EXPORT_PATH. It throws only when the
     * whole set of storages yields nothing.
     */
    private static List<String> scanAllBackupRecords(Context context, FilenameFilter filter) throws FileNotFoundException {
        List<String> files = new ArrayList<String>();
        ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
        List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
        for(ExternalStorage.StorageInfo si : storages){
            File root = new File(si.rootPath);
            File dir = new File(root, DFT_EXPORT_PATH);
            if (dir.exists() && dir.isDirectory()) {
                String[] list = dir.list(filter);
                if (list != null && list.length > 0) {
                    for(String name : list){
                        files.add(new File(dir, name).getAbsolutePath());
                    }
                }
            }
        }
        if(files.isEmpty()){
            throw new FileNotFoundException("import file is null");
        }
        return files;
    }

    /**
     * The TreeMap merges files that share a key into one message. Mycomparator then orders the
     * list, and the visitor is called once with all of it.
     */
    private static void createMessages(String[] files, FileReadFinishMessage.FileVisitor visitor) {
        Map<String, FileReadFinishMessage> allMessages = new TreeMap<String, FileReadFinishMessage>();
        for (int i = 0, len = files.length; i < len; i++) {
            createOneMessage(files[i], allMessages);
        }
        List<FileReadFinishMessage> messageList = new ArrayList<FileReadFinishMessage>();
        messageList.addAll(allMessages.values());
        Collections.sort(messageList, new FileReadFinishMessage.Mycomparator());
        visitor.onfinish(messageList);
    }
    
    /**
     * Any read or parse failure is printed and the file skipped, so one bad file does not stop the
     * scan. A message is stored for the key before the module is checked, so an unknown module
     * still leaves an empty entry.
     */
    private static void createOneMessage(String file, Map<String, FileReadFinishMessage> allMessages) {
        try{
            File f = new File(file);
            if (f.exists()) {
                String[] infos = readDataFromFile(file);
                if (infos == null) {
                    return;
                }
                FileReadFinishMessage message = allMessages.get(infos[1]);
                if (message == null) {
                    message = new FileReadFinishMessage(infos[1]);
                    allMessages.put(infos[1], message);
                }
                if (infos[2].equalsIgnoreCase(SDCardBackupUtil.MODULE_SMS)) {
                    message.setSMSCount(infos[0]);
                    message.setSMSFileName(file);
                } else if (infos[2].equalsIgnoreCase(SDCardBackupUtil.MODULE_CALLLOG)) {
                    message.setCalllogCount(infos[0]);
                    message.setCalllogFileName(file);
                } else if (infos[2].equalsIgnoreCase(SDCardBackupUtil.MODULE_CONTACT)) {
                    message.setContactCount(infos[0]);
                    message.setContactFileName(file);
                } else if (infos[2].equalsIgnoreCase(SDCardBackupUtil.MODULE_APP)) {
                    message.setAppCount(infos[0]);
                    message.setAppFileName(file);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
   
    /**
     * Zip files use PackageFileReader and other names use AppPackageFileReaderV2. The meta text
     * must be three ';'-separated "key:value" pairs, and the values come back reversed. For
     * example, "a:x;b:y;c:z" gives {z, y, x}: index 0 is the count, 1 is the grouping key and 2 is
     * the module. A pair without ':' throws, and the caller catches it.
     */
    private static String[] readDataFromFile(String fileName) throws Exception{
        PackageFileReader reader;
        if(fileName.endsWith(SDCardBackupUtil.DFT_EXPORT_FORMAT)){
            reader = new PackageFileReader(fileName);
        }else{
            reader = new AppPackageFileReaderV2(fileName);
        }
        String metaInfo = reader.readMetaInfo();
        String[] elements = metaInfo.split(";");
        if (elements == null || elements.length != 3) {
            return null;
        }
        String[] ands = { elements[2].split(":")[1], elements[1].split(":")[1], elements[0].split(":")[1] };
        return ands;
    }
    
    public static JSONObject readDataToJson(String fileName) throws Exception {
        PackageFileReader reader = new PackageFileReader(fileName);
        String jsonContent = reader.readMetaInfo();
        return new JSONObject(jsonContent);
    }

    public static String getExportFilePath(String modeName,String format) throws FileNotFoundException {
        // The current time puts today's local date and its milliseconds into the name.
        return  getExportFilePath(modeName, System.currentTimeMillis(), 0,format);
    }
    
    /**
     * Builds <root>/<yyyy-MM-dd>-<time>-<modeName>backup<format> in the default time zone; count
     * is not used. With "sms" and ".zip" the name ends in "-smsbackup.zip", which the backup scan
     * filter accepts. getFileRoot may create the folder.
     */
    public static String getExportFilePath(String modeName, long time, int count, String format)
            throws FileNotFoundException {
        File f = getFileRoot();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(time);
        String str = formatter.format(curDate);
        String filePath = f.getPath() + File.separator + str + "-" + String.valueOf(time)
                + "-" + modeName + "backup" + format;
        return filePath;
    }

    /**
     * Only sets the deprecated field; getFileRoot never reads it.
     */
    public static void setRootPath(String rootPath) {
        sdRootPath = rootPath;
    }
    
    /**
     * 外部存储备份根目录，有异常时直接返回可能不存在的默认路径对象
     */
    public static File getFileRootWithNoException() {
        File rootPathFile = null;
        try {
            rootPathFile = getFileRoot();
        } catch (FileNotFoundException e) {
            // Falls back to the default path on primary external storage. This folder is not
            // created, so callers must check that it exists.
            rootPathFile = new File(Environment.getExternalStorageDirectory(),
                    DFT_EXPORT_PATH);
        }
        return rootPathFile;
    }
    
    /**
     * Unlike getFileRoot, the fallback returns a bare directory without DFT_EXPORT_PATH: the
     * internal SD directory, or the data directory if that does not exist.
     */
    public static File getFileRootRetry() throws FileNotFoundException {
        File rootPathFile = null;
        try {
            rootPathFile = getFileRoot();
        } catch (FileNotFoundException e) {
            sdRootPath = null;
            String inner = ExternalStorage.getInternalSDDirectory(Devices.sApplicationContext);
            rootPathFile = new File(inner);
            if (!rootPathFile.exists()) {
                rootPathFile = Environment.getDataDirectory();
            }
        }
        return rootPathFile;
    }
    
    /**
     * On API 14 and above, a boolean setting (default true) picks the external or internal SD
     * directory. Below that, a stored path string is used. A null context gives null.
     */
    public static String getRootPathFromSetting(Context mContext){
        String s = null;
        if(null != mContext){
            if(Build.VERSION.SDK_INT >= 14){
                boolean externalStorageDirectory = SettingTools.readBoolean(mContext, "is_location_external", Boolean.TRUE);
                s = externalStorageDirectory ? ExternalStorage.getExternalSDDirectory(mContext) : ExternalStorage.getInternalSDDirectory(mContext);
                
            }else{
                s = SettingTools.readString(mContext, "sdcard_backup_location", null);
            }
        }
        return s;
    }

    /**
     * A null setting path means primary external storage. The return value of mkdirs is ignored,
     * so existence is checked again, and storage where the folder can't be created ends in the
     * exception.
     */
    public static File getFileRoot() throws FileNotFoundException {
        String path = getRootPathFromSetting(Devices.sApplicationContext);
        File f;
        if(path == null) {
            f = new File(Environment.getExternalStorageDirectory(), DFT_EXPORT_PATH);
        }else {
            f = new File(path, DFT_EXPORT_PATH);
        }
        
        if (!f.exists()) {
            f.mkdirs();
        }

        if (!f.exists()) {
            throw new FileNotFoundException("sdcard is readonly!");
        }
        return f;
    }
    
    /**
     * For a file "a.zip" and index 2 this gives "a.zip.2.txt".
     */
    public static String getExportZipInnerFileName(File exportFile, int index){
        return exportFile.getName() + "." + index + ".txt";
    }
    
    public static String getExportZipInnerFileName(File exportFile){
        return exportFile.getName() + ".txt";
    }

    /**
     * Free space on primary external storage in KiB. Both values are held as long, so the product
     * does not overflow int; for example, 1000 blocks of 4096 bytes give 4000.
     */
    public static long getAvailableSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return (availableBlocks * blockSize) / 1024;
    }
    
    @Deprecated
    public static File getAppDir() throws FileNotFoundException {
        File appDir = new File(getFileRoot(), MODULE_APP);
        if(!appDir.exists()){
            appDir.mkdir();
        }
        return appDir;
    }
    
}
