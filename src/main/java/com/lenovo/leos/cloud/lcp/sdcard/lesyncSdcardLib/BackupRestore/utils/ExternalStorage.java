package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ExternalStorage {
	public static final String ROOT_NAME = "LeCloudDownload";
	public static final byte YES = 1;
	public static final byte NO = 0;
 
    /**
     * Maps each volume root path to whether it is removable. It is cleared and refilled on each
     * getStorages call and read by isExternalStorageDirectory. It is concurrent because callers on
     * any thread may rebuild it while others read it.
     */
    private static Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<String, Boolean>();
    /**
     * Context passed to loadStorageVolumneList by FstabReader.getStorages. It is only set through
     * setContext, which every public directory lookup calls before building a reader.
     */
    private static Context context;

    public static void setContext(Context c){
    	context =c;
    }
    /**
     * Returns the removable flag of the first cached volume root that prefixes dir. The map's
     * iteration order is not fixed, so with nested roots either one may win. The map is empty
     * until some getStorages call has run, and then only the external storage directory check
     * applies.
     */
    public static boolean isExternalStorageDirectory(Context paramContext, String dir) {
        if(dir == null) {
            return false;
        }
    	
        try {
            Set<String> keys = sStorageRemovabe.keySet();
            for(String key : keys) {
                if(dir.startsWith(key)) {
                    return sStorageRemovabe.get(key);
                }
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        // Reached when no cached root matched or the lookup threw: any path under the primary
        // external storage directory counts as external.
        if(dir != null &&
                dir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return true;
        }
        return false;
    }
 
    public static String getInternalSDDirectory(Context paramContext) {
    	setContext(paramContext);
    	return findSDDirectory(StorageInfo.DISK_TYPE_EMULATED);
    }
    public static String getInternalSDNullDirectory(Context paramContext) {
    	setContext(paramContext);
    	return findSDDirectoryNull(StorageInfo.DISK_TYPE_EMULATED);
    }
 
    /**
     * Scans the storage list in order and returns the first entry whose diskType equals type, even
     * if that path does not exist. If no entry matches, it returns the first entry that exists as
     * a directory. Example: entries "/mnt/sdcard" (type 0, exists) and "/mnt/ext" (type 2) with
     * type 1 give "/mnt/sdcard". If nothing matches and nothing exists, or the list is empty, the
     * result is null.
     */
    private static String findSDDirectory(int type) {
        // iterate all available file system
        FstabReader fstabReader = new FstabReader();
        List<StorageInfo> storageInfoList = fstabReader.getStorages();
        String firstExistDirPath = null;
        // 寻找第一个存在的目录，并且优先寻找指定类型（如内置sdcard）
        for (StorageInfo si : storageInfoList) {
            String path = si.rootPath;
            File sdcard = new File(path);
            if (firstExistDirPath == null && sdcard.exists() && sdcard.isDirectory()) {
                firstExistDirPath = path;
            }
            if (si.diskType == type) {
                return path;
            }
        }
        // 没有机会了
        return firstExistDirPath;
    }
    
    /**
     * Same scan as findSDDirectory, but with no fallback: if no entry has the requested type, the
     * result is null, so callers can tell a missing volume from a substitute.
     */
    private static String findSDDirectoryNull(int type) {
        // iterate all available file system
        FstabReader fstabReader = new FstabReader();
        List<StorageInfo> storageInfoList = fstabReader.getStorages();
        String firstExistDirPath = null;
        // 寻找第一个存在的目录，并且优先寻找指定类型（如内置sdcard）
        for (StorageInfo si : storageInfoList) {
            String path = si.rootPath;
            File sdcard = new File(path);
            if (firstExistDirPath == null && sdcard.exists() && sdcard.isDirectory()) {
                firstExistDirPath = path;
            }
            if (si.diskType == type) {
                return path;
            }
        }
        // 没有机会了
        return null;
    }
    
    public static String getExternalSDDirectory(Context paramContext) {
    	setContext(paramContext);
    	return findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
    }
    public static String getExternalSDNullDirectory(Context paramContext) {
    	setContext(paramContext);
    	return findSDDirectoryNull(StorageInfo.DISK_TYPE_REMOVABLE);
    }
    /**
     * Looks up an entry whose type could not be classified. Because of the findSDDirectory
     * fallback, it can return any existing root when none is unknown.
     */
    public static String getUnknowSDDirectory(Context paramContext) {
        setContext(paramContext);
        return findSDDirectory(StorageInfo.DISK_TYPE_UNKNOWN);
    }
 
    private ExternalStorage() {
    }

 
    /**
     * One storage root with its sizes. Equality and hashing use only rootPath, so the
     * list-building code can drop duplicate mount points with contains.
     */
    public static class StorageInfo {
        public static final int DISK_TYPE_EMULATED = 1;
        public static final int DISK_TYPE_REMOVABLE = 2;
        public static final int DISK_TYPE_UNKNOWN = 0;

        public String rootPath;
        public int availableBlocks;
        /**
         * Sizes are in kilobytes: the block count is multiplied by the block size and divided by
         * 1024.
         */
        public long availableSpace;
        public long totalSpace;
        public int diskType;
 
        @Override
        public boolean equals(Object o) {
            if(o == null) {
                return false;
            }
        	
        	if(!( o instanceof  StorageInfo)) {
        		return false;
        	}
        	
        	StorageInfo si = (StorageInfo)o;
        	String path1 = rootPath;
        	String patt2 = si.rootPath;

        	// Two null paths count as equal. Otherwise the strings are compared by content.
        	return path1 == patt2 ? true : path1 != null && path1.equals(patt2);
        }

        @Override
        public int hashCode() {
        	// Concatenating with "" turns a null path into "null", so hashing never throws and
        	// stays consistent with equals for two null paths.
        	return ("" + rootPath).hashCode();
        }
    }
 
    /**
     * Collects storage roots. The list is computed once by the storages initializer and reused by
     * size and getStorages.
     */
    public static class FstabReader {
        private String etcDirectoryPath = "/system/etc/";
        private String fstabFileSubfix = ".fstab";
 
        /**
         * The two path fields above are declared first on purpose. Field initializers run in
         * textual order, and getStorageInfoList reaches findFstabFiles and browseFstabFile, which
         * read them.
         */
        List<StorageInfo> storages = getStorageInfoList();
        
        public int size(){
        	return storages == null ? 0 : storages.size();
        }
        /**
         * Sets diskType on the cached entries and returns the same list. Its result depends on the
         * static context having been set.
         */
        public List<StorageInfo> getStorages(){
            try {
                // Refills sStorageRemovabe. NoSuchMethodException is thrown when StorageManager
                // has no usable getVolumeList, and it selects the path-prefix fallback below.
                loadStorageVolumneList(context, sStorageRemovabe);
            } catch (NoSuchMethodException ex) {
                // Fallback classification, used only when external storage is mounted. Roots under
                // the primary external directory become REMOVABLE and all others UNKNOWN. When it
                // is not mounted, the types stay as they were.
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    final String sdexternal = Environment.getExternalStorageDirectory().getAbsolutePath();
                    for(StorageInfo si : storages) {
                        if(si.rootPath != null && si.rootPath.startsWith(sdexternal)) {
                            si.diskType = StorageInfo.DISK_TYPE_REMOVABLE;
                        } else {
                            si.diskType = StorageInfo.DISK_TYPE_UNKNOWN;
                        }
                    }
                }
                return storages;
            } catch (Exception e) {
                LogUtil.w(e);
            }

                // Classifies each entry from the volume map. A known path takes REMOVABLE or
                // EMULATED from its flag.
                int n = 0;
                for(StorageInfo si : storages) {
                    Boolean removabe = sStorageRemovabe.get(si.rootPath);
                    if(removabe == null) {
                        // A ConcurrentHashMap holds no null values, so a null get means the path
                        // is absent. The entry is then UNKNOWN if the map is empty and EMULATED
                        // otherwise. Example: with the map {"/storage/emulated/0": false}, an
                        // unlisted "/storage/x" becomes EMULATED.
                        n = sStorageRemovabe.containsKey(si.rootPath) ? 0 : sStorageRemovabe.isEmpty() ? 0 : 1;
                        si.diskType = n == 0 ? StorageInfo.DISK_TYPE_UNKNOWN : StorageInfo.DISK_TYPE_EMULATED;
                    } else {
                        si.diskType = removabe ? StorageInfo.DISK_TYPE_REMOVABLE : StorageInfo.DISK_TYPE_EMULATED;
                    }
                }

        	return storages;
        }

        /**
         * Fills storageInfoList from StorageManager.getVolumePaths. Paths containing "usb",
         * missing, not both readable and writable, or reporting no blocks are skipped. Returns
         * true only if the list holds at least one entry afterwards, which tells
         * getStorageInfoList whether to fall back to fstab files.
         */
        protected boolean findStorageInfoListByVolumePaths(List<StorageInfo> storageInfoList) {
        	
        	StorageManager storageManager = (StorageManager) ContextUtil.getContext().getSystemService(Context.STORAGE_SERVICE);
        	
            if (!checkGetVolumePathsMethod(storageManager)) {
                return false;
            }
            String[] paths = getVolumePathsByInvoke(storageManager);
            if (paths == null) {
                return false;
            }
            
            for (String rootPath : paths) {
                // 排除usb设备
                if (rootPath.contains("usb")) {
                    continue;
                }
                File rootFile = new File(rootPath);
                if (!rootFile.exists()) {
                    continue;
                }
                StatFs statFs = new StatFs(rootPath);
                if (!rootFile.canRead() || !rootFile.canWrite()) {
                    continue;
                }
                if (statFs.getBlockCount() <= 0 || statFs.getBlockSize() <= 0) {
                    continue;
                }
                StorageInfo si = new StorageInfo();
                si.availableBlocks = statFs.getAvailableBlocks();
                si.availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1024;
                si.totalSpace = (long) statFs.getBlockCount() * statFs.getBlockSize() / 1024;
                si.rootPath = rootPath;

                // Drops a root already listed. Entries are compared by rootPath.
                if (!storageInfoList.contains(si)) {
                    storageInfoList.add(si);
                }
            }
            
            return storageInfoList.size() > 0;
        }
        
        /**
         * Calls the cached getVolumePaths method and returns null if the call fails, which its
         * caller treats as "no volume paths".
         */
        private static String[] getVolumePathsByInvoke(StorageManager storageManager) {
            String[] result = null;
            try {
                result = (String[]) GETVOLUMEPATHS_METHOD.invoke(storageManager);
            } catch (Exception e) {
                LogUtil.d("Lcp.ExternalStorage", "getVolumePathsByInvoke exception:", e);
            }
            return result;
        }

        /**
         * Three-stage lookup. It tries volume paths, then fstab mount points, and only if both
         * give nothing, the primary external storage directory. The last step runs only when that
         * directory exists, so the result can be an empty list.
         */
        protected  List<StorageInfo> getStorageInfoList() {
            final List<StorageInfo> storageInfoList = new ArrayList<StorageInfo>();
            if (findStorageInfoListByVolumePaths(storageInfoList)) {
                return storageInfoList;
            }
            iterateFileSystem(new OnFsFoundListener() {
                @Override
                public void onFsFound(StorageInfo st) {
                    // reject duplicate store info
                    if (!storageInfoList.contains(st)) {
                        storageInfoList.add(st);
                    }
                }
            });
            // if no storage available, just use the sdcard dir
            File sdcard = Environment.getExternalStorageDirectory();
            if (storageInfoList.size() == 0 && sdcard.exists()) {
                StatFs statFs = new StatFs(sdcard.getPath());
                StorageInfo st = new StorageInfo();
                st.availableBlocks = statFs.getAvailableBlocks();
                st.availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1024;
                st.totalSpace = (long) statFs.getBlockCount() * statFs.getBlockSize() / 1024;
                st.rootPath = sdcard.getPath();
                storageInfoList.add(st);
            }
            return storageInfoList;
        }
 
        /**
         * Returns the *.fstab files in the etc directory. Returns null when the directory is
         * missing or is a plain file.
         */
        private File[] findFstabFiles() {
            File etcDir = new File(etcDirectoryPath);
            if(!etcDir.exists() || etcDir.isFile()) {
                return null;
            }
 
            File[] files = etcDir.listFiles(new FilenameFilter() {
 
                @Override
                public boolean accept(File file, String filename) {
                    return filename != null && filename.endsWith(fstabFileSubfix);
                }
            });
            return files;
        }
 
        /**
         * Reports every usable mount point from every fstab file to the listener. A null file
         * array ends the scan with no entries.
         */
        protected void iterateFileSystem(OnFsFoundListener listener) {
            File[] fstabFiles = findFstabFiles();
            if(fstabFiles == null) {
                return;
            }
            for(File fstab : fstabFiles) {
                browseFstabFile(listener, fstab);
            }
        }

        /**
         * Reads one fstab file line by line. Any read or StatFs error ends this file's scan after
         * logging, and entries reported before the error stay reported.
         */
        private void browseFstabFile(OnFsFoundListener listener, File fstab) {
            if(!fstab.exists()) {
                return;
            }
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(fstab);
                br = new BufferedReader(fr);
                String line = br.readLine();
                while(line != null) {
                    // Only "dev_mount" lines are read. The line is split on runs of whitespace
                    // and the third field is the mount point, so "dev_mount
                    // sdcard /mnt/sdcard auto" gives "/mnt/sdcard".
                    if(line.startsWith("dev_mount")) {
                        String[] lineFields = line.split("\\s+");
                        if(lineFields.length > 2) {
                            String rootPath = lineFields[2];
                            File root = new File(rootPath);
                            // Missing or not fully accessible mount points are skipped. The next
                            // line must be read before continue, or the loop would spin on the
                            // same line.
                            if(!root.exists()) {
                                line = br.readLine();
                                continue;
                            }
                            StatFs statFs = new StatFs(rootPath);
                            if(!root.canRead() || !root.canWrite()) {
                                line = br.readLine();
                                continue;
                            }
                            StorageInfo st = new StorageInfo();
                            st.availableBlocks = statFs.getAvailableBlocks();
                            st.availableSpace = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1024;
                            st.totalSpace = (long) statFs.getBlockCount() * statFs.getBlockSize() / 1024;
                            st.rootPath = rootPath;
                            listener.onFsFound(st);
                        }
                    }
                    line = br.readLine();
                }
            } catch (Exception ex) {
                // Both readers are closed in finally whether or not reading failed.
                LogUtil.w(ex);
            } finally {
                StreamUtil.close(fr);
                StreamUtil.close(br);
            }
        }
 
        public static interface OnFsFoundListener {
            public void onFsFound(StorageInfo st);
        }
    }
    /**
     * Tri-state cache for the getVolumePaths lookup: -1 not checked yet, 1 found and stored in
     * GETVOLUMEPATHS_METHOD, 0 absent.
     */
    private static byte HAS_GETVOLUMEPATHS_METHOD = -1;

    private static Method GETVOLUMEPATHS_METHOD = null;

    /**
     * Calls getUserId reflectively on the context and uses 0 when the call fails.
     */
    private static int getUserId(Context context) {
        try {
            Method getUserId = context.getClass().getMethod("getUserId");
            getUserId.setAccessible(true);
            return (Integer) getUserId.invoke(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Rebuilds sStorageRemovabe from the objects returned by StorageManager.getVolumeList. The
     * first step clears it, so stale roots never survive a call.
     */
    private static void loadStorageVolumneList(Context context, Map<String, Boolean> sStorageRemovabe) throws Exception {
        sStorageRemovabe.clear();
        // When the storage-switch property names "sdcard", only the primary external directory is
        // recorded, as removable, and the volume list is not read.
        if("sdcard".equalsIgnoreCase(getSwitchStorage()) ) {
            sStorageRemovabe.put(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
            return;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method[] ms = sm.getClass().getDeclaredMethods();
        Method mGetVolumelist = null;
        for(Method m : ms) {
            // The form with two arguments (int, int) is preferred; the no-argument form is kept
            // when it is the only one.
            int paramCount = m.getParameterTypes().length;
            if("getVolumeList".equals(m.getName()) && (paramCount == 0 || paramCount == 2)) {
                mGetVolumelist = m;
                if(paramCount == 2) {
                    break;
                }
            }
        }

        if(mGetVolumelist == null) {
            throw new NoSuchMethodException("Can't found getVolumeList");
        }

        mGetVolumelist.setAccessible(true);
        // The no-argument form is called directly. The two-argument form gets the user id and 0.
        Object[] vs = mGetVolumelist.getParameterTypes().length == 0
                ? (Object[]) mGetVolumelist.invoke(sm)
                : (Object[]) mGetVolumelist.invoke(sm, getUserId(context), 0);

        for(Object v : vs) {
            String path = null;
            Boolean removabe = null;

            // Each volume object is read through its private mPath field, which may be a String or
            // a File, and its mRemovable field. Any other path type is logged and leaves path
            // null.
            Field ls[] = v.getClass().getDeclaredFields();
            for(Field f : ls) {
                String n = f.getName();
                if("mPath".equals(n)) {
                    f.setAccessible(true);
                    Object p = f.get(v);
                    if(p == null) {
                        continue;
                    }
                    if(p instanceof String) {
                        path = (String) p;
                    } else if(p instanceof File) {
                        path = ((File) p).getAbsolutePath();
                    } else {
                        LogUtil.d("DEBUG", "Unsupport this type: " + p.getClass());
                    }
                }
                if("mRemovable".equals(n)) {
                    f.setAccessible(true);
                    removabe = (Boolean) f.get(v);
                }
            }

            // 排除usb设备
            if (path  !=  null && removabe != null && !path.contains("usb")) {
            	// A volume is recorded only when both fields were found and the path does not
            	// contain "usb".
            	sStorageRemovabe.put(path, removabe);
            }
        }
    }
    /**
     * Looks up the public getVolumePaths once and caches the outcome in HAS_GETVOLUMEPATHS_METHOD,
     * so later calls skip reflection.
     */
    private static boolean checkGetVolumePathsMethod(StorageManager storageManager) {
        if (HAS_GETVOLUMEPATHS_METHOD == 1) {
            return true;
        } else if (HAS_GETVOLUMEPATHS_METHOD == 0) {
            return false;
        }
        try {
            Method method = storageManager.getClass().getMethod("getVolumePaths");
            if (Modifier.isPublic(method.getModifiers())) {
                GETVOLUMEPATHS_METHOD = method;
                GETVOLUMEPATHS_METHOD.setAccessible(true);
                HAS_GETVOLUMEPATHS_METHOD = 1;
                return true;
            }
        } catch (NoSuchMethodException ex) {
            LogUtil.d("Lcp.ExternalStorage", "checkGetVolumePathsMethod exception:", ex);
        }
        HAS_GETVOLUMEPATHS_METHOD = 0;
        return false;
    }

    /**
     * Reads the system property persist.sys.switch_storage through the hidden Build.getString.
     * Returns the first comma-separated field only when there are exactly two fields and the
     * second is not "0": "sdcard,1" gives "sdcard", while "sdcard,0" or "sdcard" give null.
     */
    private static String getSwitchStorage(){
        try {
            Method m = Build.class.getDeclaredMethod("getString", String.class);
            if(m  != null) {
                m.setAccessible(true);
                Object ret = m.invoke(null, "persist.sys.switch_storage");
                if(ret != null) {
                    String values[] = ((String)ret).split(",");
                    if(values.length == 2 &&  !"0".equals(values[1])) {
                        return values[0];
                    }
                }
            }
        } catch (Exception e) { 
            LogUtil.w(e);
        }
        return null;
    }
    /**
     * Reports storage as present when external storage is mounted. Otherwise it counts the entries
     * the reader's list building found, without calling getStorages.
     */
    public static boolean isStorageExist(){
    	String sdStatus = Environment.getExternalStorageState();
    	if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
    		return true;
    	}else{
    		return new FstabReader().size() <= 0 ? false : true;
    	}
    }
        
    public static String getStorageRootPath(){
    	return getAvailableStorage()+File.separator+ROOT_NAME;
    }
    /**
     * Returns the first root with more than 10 MB free. availableSpace is in KB, so 11264 KB gives
     * 11 and qualifies, while 11263 KB gives 10 and does not. If none qualifies, the first entry
     * is returned. An empty list falls back to the primary external directory.
     */
    public static String getAvailableStorage(){
    	FstabReader fr = new FstabReader();
    	List<StorageInfo> sil = fr.getStorages();
    	if(sil == null || sil.size() ==0 ){
    		return Environment.getExternalStorageDirectory() == null ? null : Environment.getExternalStorageDirectory().getAbsolutePath();
    	}else{
    		for(StorageInfo si : sil){
    			if(si.availableSpace/1024>10){
    				return si.rootPath;
    			}
    		}
    		return sil.get(0).rootPath;
    	}
    }
    
    /**
     * Same 10 MB test as getAvailableStorage but with no fallback: null when nothing qualifies.
     */
    public static StorageInfo getAvailableStorageInfo(){
    	FstabReader fr = new FstabReader();
    	List<StorageInfo> sil = fr.getStorages();
    	if(sil.size()>0){
    		for(StorageInfo si : sil){
    			if(si.availableSpace/1024>10){
    				// The returned copy carries only rootPath with ROOT_NAME appended and
    				// availableSpace. Its other fields keep their defaults.
    				StorageInfo retsi = new StorageInfo();
    				retsi.rootPath = si.rootPath+File.separator+ROOT_NAME;
    				retsi.availableSpace = si.availableSpace;
    				return retsi;
    			}
    		}
    		return null;
    	}else{
    		return null;
    	}
    }
    
    /**
     * Sums free kilobytes over all listed roots, or reads the primary external directory when the
     * list is empty.
     */
    public static long getStorageAvailableSpace(){
    	FstabReader fr = new FstabReader();
    	List<StorageInfo> sil = fr.getStorages();
    	if(sil == null || sil.size() ==0 ){    		
    		return getSystemAvailableSize();
    	}else{
    		long size =0;
    		for(StorageInfo si : sil){
    			size+=si.availableSpace;
    		}    		
    		return size;
    	}
    }
    
    /**
     * Free space of the primary external directory in kilobytes. Any StatFs failure gives 0.
     */
    public static long getSystemAvailableSize(){
    	try{
			File path = Environment.getExternalStorageDirectory();
			if (path != null) {
				StatFs statFs = new StatFs(path.getPath());
				long blocSize = statFs.getBlockSize();
				long availaBlock = statFs.getAvailableBlocks();
				return (availaBlock * blocSize) / 1024;
			}
		}catch(Exception e){}
		return 0;
    }

    
    /**
     * Unlike the methods above, this returns bytes, not kilobytes. It measures the root chosen by
     * getAvailableStorage, or the primary external directory when that root is null or empty.
     */
    public static long getAvailableSize() {		
    	String availableStorage = getAvailableStorage();
    	if(availableStorage==null || "".equals(availableStorage)){
    		availableStorage = Environment.getExternalStorageDirectory().getAbsolutePath();    		
    	}
    	StatFs statFs = new StatFs(availableStorage);
    	long blockSize = statFs.getBlockSize();
    	long availaBlock = statFs.getAvailableBlocks();
    	return availaBlock * blockSize;
	}

}
