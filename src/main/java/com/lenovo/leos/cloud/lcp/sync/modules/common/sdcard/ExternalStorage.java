package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LcpExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalStorage {
    public static final String ROOT_NAME = "LesyncDownload";
    
    /**
     * Maps volume paths to their removable flag; cleared and refilled by each
     * FstabReader.getStorages call and read by isExternalStorageDirectory, so it stays empty until
     * some storage lookup has run.
     */
    private static Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<String, Boolean>();
    
    /**
     * Returns the removable flag of the first cached volume path that prefixes the given path; the
     * map's iteration order is not fixed, so nested volume paths may match either. With no match,
     * or if the map is cleared during the scan and the flag lookup unboxes null into the catch, it
     * falls back to whether the path lies under the primary external storage directory.
     */
    public static boolean isExternalStorageDirectory(Context context, String path) {
        if (path == null) {
            return false;
        }
        try {
            Set<String> paths = sStorageRemovabe.keySet();
            for (String e : paths) {
                if (path.startsWith(e)) {
                    return sStorageRemovabe.get(e);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
    
    public static String getInternalSDDirectory(){
    	return findSDDirectory(StorageInfo.DISK_TYPE_EMULATED);
    }
    
    /**
     * Walks the mounts in fstab order, remembering the first that exists as a directory, and
     * returns the first mount of the wanted type at once even if its path does not exist. Example:
     * mounts A (existing, emulated) and B (removable) searched for removable give B; with no
     * removable mount they give A; with no existing mount either, the primary external storage
     * path.
     */
    private static String findSDDirectory(int diskType){
    	FstabReader fstabReader = new FstabReader();
    	List<StorageInfo> storageInfos = fstabReader.getStorages();

    	String availableSD = null;
    	String specifySD = null;
    	for(StorageInfo storageInfo: storageInfos){
    		specifySD = storageInfo.rootPath;
    		File file = new File(specifySD);
    		if( availableSD == null &&
    				file.exists() && file.isDirectory()){
    			availableSD = specifySD;
    		}
    		if( storageInfo.diskType  == diskType){
				return specifySD;
    		}
    	}

    	return availableSD!= null ? availableSD : Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    public static String getExternalSDDirectory(){
    	return findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
    }

    private ExternalStorage() {
        // prevent creation
    }
    
    /**
     * 检查存储是否可用，暂时不检查存储空间大小
     * @param context
     * @return 
     */
    public static boolean isStorageExist(Context context) {
    	// Storage counts as present when the primary external storage is mounted, or otherwise
    	// when the reader found at least one mount.
    	boolean result = true;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            FstabReader fsReader = new FstabReader();
            if (fsReader.size() <= 0) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * @return like this: /LesyncDownload
     */
    public static String getStorageRootPath(Context context) {
        String availableRootPath = getAvailableStorage(context);
        
        return availableRootPath + File.separator + ROOT_NAME;
    }

    /**
     * 
     * @return like: /mnt/sdcard
     */
    public static String getAvailableStorage(Context context) {
        FstabReader fsReader = new FstabReader();
        List<StorageInfo> mList = fsReader.getStorages();
        // With no mounts found, falls back to the primary external storage path, or null when that
        // directory is unavailable.
        if (mList == null || mList.size() == 0) {
            //if no storage in the device
            return Environment.getExternalStorageDirectory() == null ? null : 
                    Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        
        for (StorageInfo st : mList) {
            // availableSpace is in kilobytes and the division is integer, so a mount needs at
            // least 11264 KB free: 11000 KB gives 10 and is skipped, 11264 KB gives 11 and is
            // taken. If none qualifies, the first mount is returned regardless of space.
            if (st.availableSpace / 1024 > 10) {
                return st.rootPath;
            }
        }
        return mList.get(0).rootPath;
    }
    
    public static StorageInfo getAvailableStorageInfo(Context context) {
        FstabReader fsReader = new FstabReader();
        List<StorageInfo> mList = fsReader.getStorages();
        StorageInfo info = null;
        // Uses the same free-space threshold as getAvailableStorage but returns null instead of
        // falling back; the returned copy points at the download folder under the mount and
        // carries only path and free space.
        if (mList.size() > 0) {
            for (StorageInfo st : mList) {
                if (st.availableSpace / 1024 > 10) {
                    info = new StorageInfo();
                    info.rootPath = st.rootPath + File.separator + ROOT_NAME;
                    info.availableSpace = st.availableSpace;
                    return info;
                }
            }
        }
        return null;
    }

    public static long getStorageAvailableSpace(Context context) {
        FstabReader fsreader = new FstabReader();
        List<StorageInfo> storageList = fsreader.getStorages();
        long availableSize = 0;
        // Sums free kilobytes over the distinct mounts; with none found, uses the primary external
        // storage figure, also in kilobytes.
        if (storageList == null || storageList.size() == 0) {
            availableSize = getSystemAvailableSize();
        } else {
            for (StorageInfo st : storageList) {
                availableSize += st.availableSpace;
            }
        }

        return availableSize;
    }
    
    public static long getSystemAvailableSize() {
        try {
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                // Result is in kilobytes, e.g. 1000 available blocks of 4096 bytes give 4000; a
                // missing directory or any failure gives 0.
                return ((availableBlocks * blockSize) / 1024);
            }
        } catch (Exception e) {
        }
        
        return 0;
    }
    
    private static void loadStorageVolumneList(Map<String, Boolean> cache){
        // Clearing first means a failed reflective query below leaves the map empty or holding
        // only the volumes read before the failure.
        cache.clear();
        
        // When the switch-storage property names sdcard, only the primary external storage
        // directory is recorded, as removable, and no volume query is made.
        if(!"sdcard".equalsIgnoreCase(ExternalStorage.getSwitchStorage())){
            Object obj = ExternalStorage.getStorageManager();
            if(obj == null){
                return;
            }
            
            Method getVolumeListMethod = null;
            // getDeclaredMethods sees only methods declared on the manager's own class, not
            // inherited ones.
            Method[] methods = obj.getClass().getDeclaredMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                if("getVolumeList".equals(methodName)){
                    getVolumeListMethod = method;
                    break;
                }
            }
            
            if(getVolumeListMethod == null){
                return;
            }
            
            try {
                getVolumeListMethod.setAccessible(true);
                Object[] volumnes = (Object[])getVolumeListMethod.invoke(obj);
                for (Object volumne : volumnes) {
                    String path = null;
                    Boolean mRemovable = null;
                    
                    // Each volume is read through its private mPath field, which may hold a String
                    // or a File, and its mRemovable field; volumes lacking either value, or whose
                    // path contains usb, are left out of the map.
                    Field[] fields = volumne.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        String fieldName = field.getName();
                        
                        if("mPath".equals(fieldName)){
                            field.setAccessible(true);
                            Object pathObject = field.get(volumne);
                            if(pathObject == null){
                                continue;
                            }
                            
                            if(pathObject instanceof String){
                                path = (String) pathObject;
                            }else if (pathObject instanceof File){
                                File pathFile = (File)pathObject;
                                path = pathFile.getAbsolutePath(); 
                            }else{
                                Log.d("DEBUG", "Unsupport this type: " + pathObject.getClass());
                            }
                        }
                        
                        if("mRemovable".equals(fieldName)){
                            field.setAccessible(true);
                            mRemovable = (Boolean) field.get(volumne);
                        }
                    }
                    
                    if(path != null && mRemovable != null && !path.contains("usb")){
                        cache.put(path, mRemovable);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            
        }else{
            cache.put(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    true);
        }
    }
    
    /**
     * Builds a StorageManager through its Looper constructor on the main looper; any reflection
     * failure is printed and gives null, which makes the caller leave the map empty.
     */
    private static Object getStorageManager(){
        Object storageManager = null;
        
        Class<?> storageManagerClass;
        try {
            storageManagerClass = Class.forName("android.os.storage.StorageManager");
            Constructor<?> constructor = storageManagerClass.getConstructor(Looper.class);
            storageManager = constructor.newInstance(Looper.getMainLooper());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        
        return storageManager;
    }
    
    /**
     * Sizes are in kilobytes and availableBlocks is a raw block count; diskType stays unknown
     * until getStorages labels it.
     */
    public static class StorageInfo {
        public static final int DISK_TYPE_UNKNOWN = 0;
        public static final int DISK_TYPE_EMULATED = 1;
        public static final int DISK_TYPE_REMOVABLE = 2;
        
        public String rootPath;
        public long availableSpace;
        public long totalSpace;
        public int availableBlocks;
        public int diskType;

        @Override
        public boolean equals(Object o) {
            // Two infos are equal when their root paths are equal or both null, so the list built
            // by getStorageInfoList holds each mount point once, keeping the first one found.
            if (!(o == null) && (o instanceof StorageInfo)) {
                StorageInfo sinfo = (StorageInfo) o;
                return this.rootPath == sinfo.rootPath
                        || (this.rootPath != null && this.rootPath.equals(sinfo.rootPath));
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Hashes the path text, with a null path hashed as the string "null", so infos that
            // are equal, including two with null paths, share a hash.
            String str = "" + rootPath;
            int hash = str.hashCode();
            return hash;
        }
    }
    
    /**
     *  获取手机支持的存储器列表
     */
    public static final class FstabReader {
        private String etcDirectoryPath = "/system/etc/";
        private String fstabFileSubfix = ".fstab";
        List<StorageInfo> storages;
        
        /**
         * The mount list is built once here; later getStorages calls relabel these same objects in
         * place.
         */
        public FstabReader() {
            init();
        }

        /**
         * Counts the mounts found at construction, without touching the removable map.
         */
        public int size() {
            return storages == null ? 0 : storages.size();
        }

        public List<StorageInfo> getStorages() {
            // Refills the shared removable map on every call, then labels each mount by exact path
            // lookup. A path marked removable becomes removable and one marked not removable
            // becomes emulated; a path missing from a non-empty map is treated as emulated, and
            // when the map is empty every mount is unknown.
            loadStorageVolumneList(sStorageRemovabe);
            
            for(StorageInfo si : storages){
                Boolean b = sStorageRemovabe.get(si.rootPath);
                if(b == null){
                    si.diskType = sStorageRemovabe.containsKey(si.rootPath) ? 
                            StorageInfo.DISK_TYPE_UNKNOWN : sStorageRemovabe.isEmpty() ? 
                                    StorageInfo.DISK_TYPE_UNKNOWN : StorageInfo.DISK_TYPE_EMULATED;
                }else if(b){
                    si.diskType = StorageInfo.DISK_TYPE_REMOVABLE;
                }else{
                    si.diskType = StorageInfo.DISK_TYPE_EMULATED;
                }
            }
            
            return storages;
        }
        
        private void init() {
            storages = getStorageInfoList();
        }
        
        private List<StorageInfo> getStorageInfoList(){
            final List<StorageInfo> storageList = new ArrayList<StorageInfo>();
            iterateFileSystem(new OnFsFoundListener(){
                @Override
                public void onFsFound(StorageInfo storage) {
                    if (!storageList.contains(storage))
                        storageList.add(storage);
                }});
            return storageList;
        }
        
        private File[] findFstabFiles() {
            File etcDirectory = new File(etcDirectoryPath);
            // Returns null when /system/etc is missing or is a plain file; otherwise the matching
            // files, and the caller treats an empty array the same as none.
            if(etcDirectory.exists() && !etcDirectory.isFile()) {
                File[] files = etcDirectory.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename == null)
                            return false;
                        return filename.endsWith(fstabFileSubfix);
                    }
                });
                return files;          
            }
            return null;
        }
        
        protected void iterateFileSystem(OnFsFoundListener listener) {
            File[] fstabFiles = findFstabFiles();
            // The default external storage directory is used only when no fstab file is found;
            // fstab files that yield no usable dev_mount line leave the list empty.
            if (fstabFiles != null && fstabFiles.length != 0) {
                for (File fstabFile : fstabFiles) {
                    browseFstabFile(listener, fstabFile);
                }
            } else {
                browseDefaultStorage(listener);
            }
        }
        
        public void browseDefaultStorage(OnFsFoundListener listener) {
            File externalStorageFile = Environment.getExternalStorageDirectory();
            if (externalStorageFile != null && externalStorageFile.exists()) {
                String extStorageDir = externalStorageFile.getAbsolutePath();
                StatFs mStatf = new StatFs(extStorageDir);   
                StorageInfo storage = new StorageInfo();
                storage.availableBlocks = mStatf.getAvailableBlocks();
                // Multiplying by a long literal first keeps blocks times block size from
                // overflowing int, e.g. 2,000,000 blocks of 4096 bytes is about 8.2 billion bytes,
                // past the int range; dividing by 1024 then gives kilobytes.
                storage.availableSpace = mStatf.getAvailableBlocks() * 1l * mStatf.getBlockSize() / 1024;
                storage.totalSpace = mStatf.getBlockCount() * 1l * mStatf.getBlockSize() / 1024;
                storage.rootPath = extStorageDir;
                listener.onFsFound(storage);
            }
        }
        
        private void browseFstabFile(OnFsFoundListener listener, File fstabFile) {
            if(fstabFile.exists()) {
                InputStreamReader ir = null;
                BufferedReader br = null;
                try {
                    ir = new InputStreamReader(new FileInputStream(fstabFile), "UTF-8"); 
                    if (ir != null) {
                        br = new BufferedReader(ir);
                        String line = br.readLine();
                        while (line != null) {
                            // Only dev_mount lines are used, and the mount point is the third
                            // field, e.g. "dev_mount sdcard /mnt/sdcard auto" gives "/mnt/sdcard".
                            // The split is on runs of whitespace characters.
                            if (line.startsWith("dev_mount")) {
                                String[] splited = line.split("\\s+");
                                String path = splited[2];
                                
                                File rootPath = new File(path);
                                // Mount points the process cannot both read and write are skipped.
                                if (rootPath.canRead() && rootPath.canWrite()) {
                                    StatFs mStatf = new StatFs(path);   
                                    StorageInfo storage = new StorageInfo();
                                    storage.availableBlocks = mStatf.getAvailableBlocks();
                                    storage.availableSpace = mStatf.getAvailableBlocks() * 1l * mStatf.getBlockSize() / 1024;
                                    storage.totalSpace = mStatf.getBlockCount() * 1l * mStatf.getBlockSize() / 1024;
                                    storage.rootPath = path;
                                    
                                    listener.onFsFound(storage);
                                }
                            } 
                            line = br.readLine();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a dev_mount line with fewer than three fields, ends
                    // reading this file, but mounts already reported stay in the list.
                    e.printStackTrace();
                } finally {
                    IOUtil.close(ir);
                    IOUtil.close(br);
                }
            }
        }
        
        public interface OnFsFoundListener {
            void onFsFound(StorageInfo storage);
        }
    }

    /**
     * Unlike the kilobyte figures elsewhere, this returns bytes for the chosen storage root;
     * casting the block count to long before multiplying avoids int overflow.
     */
    public static long getAvailableSize(Context context) {
        String path = getAvailableStorage(context);
        if (path == null || "".equals(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        StatFs statFs = new StatFs(path);
        int nCount = statFs.getAvailableBlocks();
        int nSize = statFs.getBlockSize();
        return (long) nCount * nSize;
    }
    
    /**
     * Reads the persist.sys.switch_storage system property through Build's declared getString
     * method; a value such as "sdcard,1" yields "sdcard", while a second field of "0", a value
     * without exactly two comma-separated fields, or any reflective failure yields null.
     */
    private static String getSwitchStorage() {
        String swithStorage = null;
        try {
            Method method = Build.class.getDeclaredMethod("getString", String.class);
            if (method != null) {
                method.setAccessible(true);
                String value = (String) method.invoke(null, "persist.sys.switch_storage");
                if (value != null) {
                    String[] splits = value.split(",");
                    if (splits.length == 2 && !"0".equals(splits[1])) {
                        swithStorage = splits[0];
                    }
                }
            }
        } catch (Exception e) {
            LcpExceptionHandler.traceThrowable(e);
        }

        return swithStorage;
    }
}
