/*
 * Finds writable storage volumes and picks one to hold backups. FstabReader scans each *.fstab
 * file under /system/etc for dev_mount lines, keeps mount points that are readable and writable,
 * and measures them with StatFs in kilobytes. Its getStorages method then labels each volume
 * removable, emulated or unknown from the static sStorageRemovabe map, which
 * loadStorageVolumneList rebuilds on every such call. The public helpers choose a volume by disk
 * type or by free space, and fall back to Environment.getExternalStorageDirectory when the scan
 * yields nothing. isExternalStorageDirectory only reads the map, so its answer depends on an
 * earlier getStorages call having filled it.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalStorage {

	public static final String ROOT_NAME = "LesyncDownload";
	
	/**
	 * Maps a volume root path to its removable flag; shared by all callers and cleared then
	 * refilled on each FstabReader.getStorages call, and the concurrent map lets readers iterate
	 * while it is rebuilt.
	 */
	private static Map<String, Boolean> sStorageRemovabe = new ConcurrentHashMap<String, Boolean>();
	
	public static boolean isExternalStorageDirectory(Context context, String path){
		if(path == null){
			return false;
		}
		try{
			// Matching is by prefix, and the first matching key in the map's unspecified iteration
			// order decides. If another thread reloads the map between keySet and get, the null
			// unboxing is caught and the fallback below is used.
			Set<String> keys = sStorageRemovabe.keySet();
			for (String key : keys) {
				if(path.startsWith(key)) {
					return sStorageRemovabe.get(key);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		// 卷列表中找不到时，使用外部存储目录进行比较，在内置和外置SD卡路径相似时可能会出现误判
		return path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	/**
	 * 获取内部存储，可调用{@link #isExternalStorageDirectory(Context, String)}查询是否为内部存储
	 * @param context
	 * @return
	 */
	public static String getInternalSDDirectory(Context context){
		// The 1 passed here equals StorageInfo.DISK_TYPE_EMULATED.
		return findSDDirectory(1);
	}
	
	/**
	 * 查找指定类型的磁盘
	 * @param diskType 磁盘类型{@link StorageInfo#DISK_TYPE_EMULATED} or {@link StorageInfo#DISK_TYPE_REMOVABLE}
	 * @return
	 *     找不到时返回第一个存在的目录，都不存在则返回外部存储目录
	 */
	private static String findSDDirectory(int diskType) {
		String path = null;
	    FstabReader fstabReader = new FstabReader();
	    List<StorageInfo> storages = fstabReader.getStorages();
		for (StorageInfo st : storages) {
			String rootPath = st.rootPath;
			File file = new File(rootPath);
			// Remembers the first existing directory as a fallback; a type match below is returned
			// without checking that its path exists.
			if(path == null && file.exists() && file.isDirectory()){
				path = rootPath;
			}
			// Example: volumes [A unknown and existing, B removable] return B for the removable
			// type and A for the emulated type.
			if(st.diskType == diskType){
				return rootPath;
			}
		}
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
	}
	
	/**
	 * 查找外置SD卡
	 * @param context
	 * @return
	 */
	public static String getExternalSDDirectory(Context context){
		return findSDDirectory(StorageInfo.DISK_TYPE_REMOVABLE);
	}	
	
	  /**
   * Don't let anyone instantiate this class.
   */
  private ExternalStorage() {
    // NOP
  }
  
  /**
   * 判断是否有可用的存储空间
   * @return true：有可用存储空间；false：没有可用存储空间
   */
  public static boolean isStorageExist(){
	  boolean exist = true;
	  // When external storage is not mounted, constructing FstabReader runs the fstab scan, and
	  // any readable and writable mount point found counts as available storage.
	  if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		  FstabReader fsReader = new FstabReader();
		  if(fsReader.size() <= 0){
			  exist = false;
		  }
	  }
	  return exist;
  }
  
  public static String getStorageRootPath(){
	  String availableRootPath = getAvailableStorage();
		return availableRootPath + File.separator + ROOT_NAME;
  }
  
  /**
   * 保存备份根目录到SharedPreferences
   * @param context
   * @param rootPath 根路径。例如：fstab中某卷目录/LesyncDownload
   */
  public static void saveRootPath2Setting(Context context, String rootPath){
	  // Saves only when external storage is mounted and the path exists; the stored value is the
	  // parent of rootPath, so "/mnt/sdcard2/LesyncDownload" saves "/mnt/sdcard2" under a key
	  // chosen by BackupLocationHelper.isSdcardExternal.
	  if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File rp = new File(rootPath);
			if(rp.exists()){
				if(BackupLocationHelper.isSdcardExternal(rootPath)) {
					SettingTools.saveString(context, 
							"DOC_SETTING_EXTERNAL",
							rp.getParentFile().getAbsolutePath());	
				} else {
					SettingTools.saveString(context, 
							"DOC_SETTING_INTERNAL",
							rp.getParentFile().getAbsolutePath());
				}
			}
		}
  }

  public static String getAvailableStorage(){
	  FstabReader fsReader = new FstabReader();
		List<StorageInfo> storages = fsReader.getStorages();
		int size = storages == null ? 0 : storages.size();
		if (size == 0) {
			return Environment.getExternalStorageDirectory() == null ? null
					: Environment.getExternalStorageDirectory()
							.getAbsolutePath();
		}
		for (StorageInfo st : storages) {
			// availableSpace is in kilobytes, so this integer division requires more than 10 MB:
			// 10240 KB gives 10 and is skipped, 11264 KB gives 11 and is chosen.
			if (st.availableSpace / 1024 > 10) {
				return st.rootPath;
			}
		}
		// When no volume passes the space test, the first scanned volume is returned anyway.
		return storages.get(0).rootPath;
  }
  
  /**
   * 查找有足够存储空间的卷信息
   * @return 有足够空间的卷信息，null表示没有找到有足够剩余空间的卷
   */
  public static StorageInfo getAvailableStorageInfo(){
	  FstabReader fsReader = new FstabReader();
	  List<StorageInfo> storages = fsReader.getStorages();
	  if(storages.size() > 0){
		  Map<String, Boolean> removableMap = new HashMap<String, Boolean>();
		  for (StorageInfo st : storages) {
			if(st.availableSpace / 1024 > 10){
				String path = st.rootPath;
				StorageInfo info = new StorageInfo();
				// Returns a new StorageInfo whose rootPath already includes ROOT_NAME; only
				// availableSpace is copied, so totalSpace, availableBlocks and diskType stay 0.
				info.rootPath = path + File.separator + ROOT_NAME;
				info.availableSpace = st.availableSpace;
				
				return info;
			}
		}
	  }
	  return null;
  }
  
  /**
   * Returns a sum in kilobytes over all scanned volumes, or the external storage directory's free
   * space (also in kilobytes) when the scan finds none.
   */
  public static long getStorageAvailableSpace(){
	  long availableSize = 0;
	  FstabReader fsReader = new FstabReader();
	  List<StorageInfo> storages = fsReader.getStorages();
		if(storages == null || storages.size() == 0){
			availableSize = getSystemAvailableSize();
		} else {
			for (StorageInfo st : storages) {
				availableSize += st.availableSpace;
			}	
		}
	  return availableSize;
  }
  
  /**
   * 获取系统剩余空间
   * @return
   */
  public static long getSystemAvailableSize(){
		long avablableSize = 0l;
		try{
			File path = Environment.getExternalStorageDirectory(); 
			if(null != path){
				StatFs stat = new StatFs(path.getPath());
				// Both factors are declared long before multiplying, so large block counts do not
				// overflow int; any StatFs failure leaves the result at 0.
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				avablableSize = availableBlocks * blockSize / 1024;
			}			
		} catch (Exception ex){
		}		
		return avablableSize;
	}
	
 private static void loadStorageVolumneList(Context context, Map<String, Boolean> cache) throws Exception{
	 	// Cleared first, so until the refill finishes, concurrent readers may see a partial or
	 	// empty map.
	 	cache.clear();
	 	// When the switch-storage property names "sdcard", only the external storage directory is
	 	// recorded, and it is recorded as removable.
	 	if("sdcard".equalsIgnoreCase(getSwitchStorage())){
			cache.put(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
		} else {
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Method getVolumeList = null;
			// Looks up getVolumeList by name among the declared methods of StorageManager's
			// runtime class, takes the first such method, and invokes it with no arguments; its
			// return value is cast to an array.
			Method[] methods = mStorageManager.getClass().getDeclaredMethods();
			for(Method m : methods) {
				if("getVolumeList".equals(m.getName())) {
					getVolumeList = m;
					break;
				}
			}
			if(getVolumeList != null) {
				getVolumeList.setAccessible(true);
				Object[] volums = (Object[])getVolumeList.invoke(mStorageManager);
				for(Object sv : volums) {
					String path = null;
					Boolean mRemovable = null;
					// Only fields declared on the volume object's own class are read; mPath may be
					// a String or a File, and any other type leaves the path unset.
					Field[] fields = sv.getClass().getDeclaredFields();
					for (Field field : fields) {
						String name = field.getName();
						if("mPath".equals(name)){
							field.setAccessible(true);
							Object p = field.get(sv);
							if(p == null)
								continue;
							if(p instanceof String)
								path = (String) p;
							else if( p instanceof File) {
								path = ((File) p).getAbsolutePath();
							} else {
								Log.d("DEBUG", "Unsupport this type: " + p.getClass());
							}
						}
						
						if("mRemovable".equals(name)){
							field.setAccessible(true);
							mRemovable = (Boolean)field.get(sv);
						}
					}
					// A volume is recorded only when both fields were read, and any path
					// containing "usb" is excluded.
					if(path != null
							&& mRemovable != null
							&& !path.contains("usb")) {
						cache.put(path, mRemovable);
					}
				}
			}	
		}
 }
 
 private static String getSwitchStorage() {
	 String s = null;
	 try{
			Method getString = Build.class.getDeclaredMethod("getString", String.class);
			if(getString != null) {
				getString.setAccessible(true);
				// Build.getString is private, so it is reached through reflection; any exception
				// along the way yields null.
				String characteristics = (String) getString.invoke(null, "persist.sys.switch_storage");
				if(characteristics != null) {
					String[] sp = characteristics.split(",");
					// The property is expected to read "name,flag": "sdcard,1" yields "sdcard",
					// while "sdcard,0" or a value without exactly one comma yields null.
					if(sp.length == 2 && !"0".equals(sp[1])) {
						s = sp[0];
					}
				}
			}
	 }catch(Exception e){
		 
	 }
	 return s;
 }
  
  /**
	  * 获取剩余空间
	  * @return
	  */
	public static long getAvailableSize()
	{
		String availableRootPath = getAvailableStorage();
		if (availableRootPath == null || "".equals(availableRootPath)) {
			availableRootPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		StatFs dir = new StatFs(availableRootPath);
		// Unlike the kilobyte figures elsewhere in this class, this result is in bytes; the cast
		// to long before multiplying keeps large volumes from overflowing int.
		return (long) dir.getAvailableBlocks() * dir.getBlockSize();
	}
  
  public static class FstabReader {
	    public static interface OnFsFoundListener {
	        public void onFsFound(StorageInfo fs);
	    }

	    private String etcDirectoryPath = "/system/etc/";
		private String fstabFileSubfix = ".fstab";
		/**
		 * Filled once by the constructor; later getStorages calls refresh only the diskType of
		 * these same objects, not the list itself.
		 */
		List<StorageInfo> storages;

	    public FstabReader() {
	        this.init();
	    }

	    public void init() {
	        storages = this.getStorageInfoList();
	    }
	    
	    public int size() {
	    	return storages == null ? 0 : storages.size();
	    }

		public List<StorageInfo> getStorages() {
			
			try{
				loadStorageVolumneList(Devices.sApplicationContext, sStorageRemovabe);
			}catch(Exception e) {
				e.printStackTrace();
			}
			for (StorageInfo si : storages) {
				Boolean b = sStorageRemovabe.get(si.rootPath);
				if(b == null){
					// A lookup is by exact path, unlike the prefix test in
					// isExternalStorageDirectory. The concurrent map holds no null values, so null
					// means the path is absent: it is then emulated if the map has any entry and
					// unknown if the map is empty. Example: a map {"/mnt/sdcard2": true} makes
					// "/mnt/sdcard" emulated.
					si.diskType = (!sStorageRemovabe.containsKey(si.rootPath) && !sStorageRemovabe.isEmpty()) ? StorageInfo.DISK_TYPE_EMULATED : StorageInfo.DISK_TYPE_UNKNOWN ;
				} else if(b) {
					si.diskType = StorageInfo.DISK_TYPE_REMOVABLE;
				} else {
					si.diskType = StorageInfo.DISK_TYPE_EMULATED;
				}
			}
			return storages;
		}

	    protected List<StorageInfo> getStorageInfoList() {
	        final List<StorageInfo> storageList = new ArrayList<StorageInfo>();
	        this.iterateFileSystem(new OnFsFoundListener() {
				@Override
				public void onFsFound(StorageInfo storage) {
					// StorageInfo equality compares rootPath, so a mount point listed in several
					// fstab files is kept once, and the first one scanned wins.
					if(!storageList.contains(storage)){
						storageList.add(storage);
					}
				}
			});
	        return storageList;
	    }
	    
	    private File[] findFstabFiles(){
	    	File etcDirectory = new File(etcDirectoryPath);
	    	// Returns null when the directory is missing or is a plain file; listFiles can also
	    	// return null, and iterateFileSystem treats both cases as no volumes.
	    	if(!etcDirectory.exists() || etcDirectory.isFile()){
	    		return null; 
	    	}
	    	return etcDirectory.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename != null && filename.endsWith(fstabFileSubfix);
				}
			});
	    }

	    protected void iterateFileSystem(OnFsFoundListener listener) {
	    	
	    	File[] fstabFiles = findFstabFiles();
	    	if(fstabFiles == null){
	    		return;
	    	}
	    	for (File fstabFile : fstabFiles) {
	    		this.browseFstabFile(listener, fstabFile);
			}
	    }
	    
	    private void browseFstabFile(OnFsFoundListener listener, File fstabFile){
	    	if(!fstabFile.exists()){
	    		return;
	    	}
	        FileReader fileReader = null;
	    	BufferedReader reader = null;
	        try {
	            fileReader = new FileReader(fstabFile);
	            if (fileReader == null)
	                return;
	            reader = new BufferedReader(fileReader);
	            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
	                // Only lines beginning exactly with "dev_mount" are parsed; indented lines are
	                // skipped.
	                if (line.startsWith("dev_mount")) {
	                    // Tokens split on runs of whitespace; index 2 is the mount point. Example:
	                    // "dev_mount sdcard /mnt/sdcard auto" gives "/mnt/sdcard". A shorter line
	                    // throws, and the catch ends this file's scan.
	                    String[] chunks = line.split("\\s+");
	                    final String path = chunks[2];
	                    File f = new File(path);
	                    // Mount points the process cannot both read and write are dropped, so they
	                    // never reach the listener.
	                    if (f.canRead() && f.canWrite()) {
	                        final StatFs stat = new StatFs(path);
							StorageInfo u = new StorageInfo();
							u.availableBlocks = stat.getAvailableBlocks();
							// Multiplying by 1L widens to long before the int block values
							// multiply, avoiding overflow; 1000 available blocks of 4096 bytes
							// give 4000 KB.
							u.availableSpace = u.availableBlocks * 1L * stat.getBlockSize() / 1024;
							u.totalSpace = stat.getBlockCount() * 1L * stat.getBlockSize() / 1024;
							u.rootPath = path;
	                        listener.onFsFound(u);
	                    }
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally{
	        	// Both readers are closed in the finally block, so they are released even when a
	        	// malformed line throws mid-file.
	        	StreamUtil.close(fileReader);
	        	StreamUtil.close(reader);
	        }
	    }
	}

	public static class StorageInfo {

		public String rootPath;
		public long totalSpace;
		public long availableSpace;
		public int availableBlocks;
		/**
		 * 磁盘类型
		 */
		public int diskType;
		
		/**
		 * 未知类型磁盘
		 */
		public static final int DISK_TYPE_UNKNOWN = 0;
		/**
		 * 数据磁盘
		 */
		public static final int DISK_TYPE_EMULATED = 1;
		/**
		 * SD卡
		 */
		public static final int DISK_TYPE_REMOVABLE = 2;

		@Override
		public boolean equals(Object o) {

			if (o == null || !(o instanceof StorageInfo))
				return false;
			StorageInfo other = (StorageInfo) o;
			// Two volumes are equal when both rootPaths are null or the strings match; other
			// fields are ignored, which is what lets the fstab scan remove duplicates.
			return this.rootPath == other.rootPath || (this.rootPath != null && this.rootPath.equals(other.rootPath));
		}

		/**
		 * 根据rootPath计算hash值
		 */
		@Override
		public int hashCode() {
			// Concatenating with "" turns a null rootPath into "null" before hashing, so the hash
			// agrees with equals even when rootPath is null.
			return ("" + rootPath).hashCode();
		}
	}
}
