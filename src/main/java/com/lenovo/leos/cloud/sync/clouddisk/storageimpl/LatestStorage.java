/*
 * Serves recently changed files from folders that a fixed set of installed apps, the system
 * download folder and the bluetooth folder write to on external storage, and also carries out file
 * delete, rename, move and copy. getLastGroup and getCommomApplication start GetAppFileInfoTask in
 * the background. Its run asks getCommonAppFile for one FileInfo per folder; that method uses
 * getLastest, getPackages, removeNoInstalledPackage and getAppFile, which resolves folders with
 * checkFileIsExist. dealAppFiles then fills media groups from MediaStore and other-file groups by
 * walking each folder, and generalLastGroup splits these per day for the callback. File changes
 * are mirrored into the media scanner and LatestDao. moveItem, copyToFile and cancelMovingOption
 * share the mCancelMovingOption flag.
 */
package com.lenovo.leos.cloud.sync.clouddisk.storageimpl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.Last.LatestDao;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.AppFile;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileGroup;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ExternalStorage;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ThumbUtils;
import com.syteza.filemanager.sync.utils.FileUtils;
import com.syteza.net.exception.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Several IStorage members here return fixed values (false, 0 or null) or have empty bodies. The
 * real work is in availability, deletion, rename, move and copy, thumbnails, and the recent-file
 * and quick-entry queries.
 */
public class LatestStorage implements IStorage {

	private static final String TAG = "LatestStorage";

	public LatestStorage(Context context,Name name){
		// The application context is kept because it serves all later content resolver, media
		// scanner, resources and preference calls, whatever the caller passed in.
		mContext = context.getApplicationContext();
		mStorageName = name;
	}

	private Context mContext;

	private Name mStorageName;

	@Override
	public boolean isAvailable() {
		// Only the MEDIA_MOUNTED state counts as available. A read-only mount or any other state
		// returns false, and getCommonAppFile then returns null.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Name getStorageName() {
		return mStorageName;
	}

	@Override
	public Type getStorageType() {
		return Type.ENTITY;
	}

	@Override
	public boolean deleteItem(String path, boolean blocking) throws StorageException {
		// The media rescan and the LatestDao removal run only when the delete succeeded and
		// blocking is true. A non-blocking delete leaves both the media store and the recent-file
		// records as they were.
		boolean ret = FileUtils.deleteFiles(path);
		if (ret && blocking) {
			MediaScannerHelper.scanFile(mContext, path);
			LatestDao.getInstance().delete(mContext.getContentResolver(),path);
		}
		return ret;
	}

	@Override
	public boolean deleteItems(ArrayList<String> paths) throws StorageException {
		// Unlike deleteItem, the rescan and the LatestDao removal run for every path whatever
		// deleteFiles returned.
		boolean ret = FileUtils.deleteFiles(paths);
		MediaScannerHelper.scanFile(mContext, paths);
		LatestDao.getInstance().delete(mContext.getContentResolver(),paths);
		return ret;
	}

	@Override
	public boolean renameItem(String oldpath, String newpath) throws StorageException {
		// Empty arguments or a missing source return false before anything on disk or in the DAO
		// changes.
		if (TextUtils.isEmpty(oldpath) || TextUtils.isEmpty(newpath)) return false;

		File oldFile =  new File(oldpath);
		if(!oldFile.exists()){
			return false;
		}
		File newFile = new File(newpath);
		LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>();
		// The old file's paths are gathered while it still exists on disk, and the new file's
		// after renameTo. The single scan below can then cover both the vanished and the new
		// locations.
		linkedHashSet = MediaScannerHelper.fetchAllPath(linkedHashSet,oldFile);
		boolean result = oldFile.renameTo(newFile);
		linkedHashSet = MediaScannerHelper.fetchAllPath(linkedHashSet,newFile);

		if (result) {
			MediaScannerHelper.scanFile(mContext, linkedHashSet);
			// The LatestDao record follows the rename only when renameTo succeeded, so a failed
			// rename leaves the record on the old path.
			LatestDao.getInstance().update(mContext.getContentResolver(),oldpath,newpath);
		}
		return result;
	}

	@Override
	public boolean addItem(FileInfo info) throws StorageException {
		return false;
	}

	@Override
	public void getItemList(String parentPath, GetItemListCallback callback, GetProgressCallback progressCallback) {

	}

	@Override
	public void getItemListInThread(String parentPath, Boolean sortByName, GetItemListCallback callback, GetProgressCallback progressCallback) {

	}

	@Override
	public long getItemCount() {
		return 0;
	}

	@Override
	public long getNewItemCount(long since) {
		return 0;
	}

	@Override
	public Drawable getItemThumb(String path) {
		return ThumbUtils.getDrawableForFile(mContext, path);
	}

	@Override
	public String getRootPath() {
		return null;
	}

	@Override
	public long getFreeCapacityByByte() {
		return 0;
	}

	@Override
	public long getTotalCapacityByByte() {
		return 0;
	}

	@Override
	public boolean moveItem(String srcPath, String destParentPath, boolean isCopyThenDeleteSrc, ProgressCallback callback) throws StorageException {
		// The destination parent must start with getRootPath(), otherwise the move is refused with
		// StorageException.
		if(!destParentPath.startsWith(getRootPath())){
			throw new StorageException();
		}
		// The cancel flag is cleared at the start of every move, so a cancel that arrived during
		// an earlier move does not abort this one.
		synchronized(mCancelMovingOption) {
			mCancelMovingOption = false;
		}
		File srcFile = new File(srcPath);
		File destFile = new File(destParentPath);
		if(destFile.exists()) {
			// When the destination already exists, FileUtils.makeNewPath supplies a different path
			// string. That string is what gets scanned at the end.
			destParentPath = FileUtils.makeNewPath(srcFile, destParentPath);
		}

		// For a directory only the destination directory is created, and no contents are moved
		// here. An empty source directory causes the new directory to be scanned right away.
		if (srcFile.isDirectory()) {
			boolean result = destFile.mkdir();
			if (srcFile.list() != null && srcFile.list().length == 0) {
				MediaScannerHelper.scanFile(mContext, destFile);
			}
			return result;
		}

		boolean succ = false;
		// Bytes are copied when isCopyThenDeleteSrc is true or the source lies outside the root
		// path. The source is then deleted, with its LatestDao record, only if the flag is false,
		// the copy succeeded and no cancel arrived. For example, a source outside the root with
		// the flag false is copied, then removed. Every other case uses a plain renameTo.
		if (isCopyThenDeleteSrc || !srcPath.startsWith(getRootPath())) {
			succ = copyFile(srcFile, destFile, callback);
			synchronized(mCancelMovingOption) {
				if (succ && !isCopyThenDeleteSrc && !mCancelMovingOption) {
					succ = srcFile.delete();
					if (succ) {
						LatestDao.getInstance().delete(mContext.getContentResolver(),srcPath);
					}
				}
			}
		} else {
			succ = srcFile.renameTo(destFile);
			if (succ && callback != null) {
				// A rename streams no bytes, so progress is reported once as the whole destination
				// length.
				callback.onBytesWrote(destFile.length());
			}
		}
		// Both locations are rescanned whatever the outcome, so the media store sees the source go
		// away and the destination appear.
		MediaScannerHelper.scanFile(mContext, srcPath);
		MediaScannerHelper.scanFile(mContext, destParentPath);
		return succ;
	}

	/**
	 * Set by cancelMovingOption, usually from another thread, and polled by moveItem and
	 * copyToFile under its own monitor. It is reset to false at the start of every moveItem.
	 */
	private Boolean mCancelMovingOption = false;

	@Override
	public void cancelMovingOption() {
		synchronized(mCancelMovingOption) {
			mCancelMovingOption = true;
		}
	}

	/**
	 * The source stream is closed in finally even when copyToFile returns early. Any IOException,
	 * including failure to open the source, is turned into false.
	 */
	public boolean copyFile(File src, File dest, ProgressCallback callback) {
		try {
			FileInputStream in = new FileInputStream(src);
			try {
				return copyToFile(in, dest, callback);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The destination is overwritten: an existing file is deleted first together with its
	 * LatestDao record, so a stale record does not survive the new copy.
	 */
	public boolean copyToFile(FileInputStream inputStream_s, File destFile, ProgressCallback callback) {
		try {

			if (destFile.exists()) {
				destFile.delete();
				LatestDao.getInstance().delete(mContext.getContentResolver(),destFile.getPath());
			}

			FileOutputStream out = new FileOutputStream(destFile);
			try {
				// The copy uses 64 KiB reads, and progress is reported in batches of at least 4
				// MiB, which is exactly 64 full buffers. A 10 MiB file gives callbacks after 64
				// and 128 buffers, and the last 2 MiB is reported after the loop.
				byte[] buffer = new byte[65536];
				int bytesRead;
				long bytesWrote = 0;
				while ((bytesRead = inputStream_s.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
					bytesWrote += bytesRead;

					if (callback != null && bytesWrote >= (4 * 1024 * 1024)) {
						callback.onBytesWrote(bytesWrote);
						bytesWrote = 0;
					}

					// Cancellation is checked after each buffer is written, so at most one more 64
					// KiB block is copied after cancelMovingOption, and the copy then returns false.
					synchronized (mCancelMovingOption) {
						if (mCancelMovingOption) {
							return false;
						}
					}

				}
				// Whatever is left below the 4 MiB batch size is reported here, so the callback
				// totals add up to the bytes written.
				if (callback != null && bytesWrote > 0) {
					callback.onBytesWrote(bytesWrote);
				}
				return true;
			} finally {
				// The data is flushed and synced to the device before close, and a sync failure is
				// only logged. After closing, a cancelled copy deletes the partial destination and
				// its LatestDao record.
				out.flush();
				try {
					out.getFD().sync();
				} catch (IOException e) {
					e.printStackTrace();
				}
				out.close();

				synchronized(mCancelMovingOption) {
					if (mCancelMovingOption) {
						if (destFile.delete()) {
							LatestDao.getInstance().delete(mContext.getContentResolver(),destFile.getPath());
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when an IOException escaped from opening, reading, writing or closing.
		return false;
	}

	@Override
	public void getCommomApplication(GetCommomAppFileInfoCallBack getCommomAppFileInfoCallBack) {
		// The task runs through LeRunnable, and its callback is invoked from that task rather than
		// from this call.
		new LeRunnable(new GetAppFileInfoTask(getCommomAppFileInfoCallBack))
				.start(1);
	}

	/**
	 * A null file yields an empty FileInfo. The canonical path is preferred, with the absolute
	 * path as fallback when resolving fails. A non-empty model replaces the file name as the
	 * display name.
	 */
	private FileInfo createInfo(File file, String model) {
		FileInfo info = new FileInfo();
		if (file == null) return info;
		try {
			info.filePath = file.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			info.filePath = file.getAbsolutePath();
		}
		info.id = file.hashCode();
		if (!TextUtils.isEmpty(model)) {
			info.fileName = model;
		} else {
			info.fileName = file.getName();
		}
		info.fileSize = file.length();

		info.modifiedTimeMillis = file.lastModified();
		info.isDir = file.isDirectory();
		info.isHidden = file.isHidden();

		info.fileCount = 0;
		if (info.isDir) {
			// Names starting with a dot are left out of the count. A folder holding only such
			// entries gets fileCount 0, and getCommonAppFile then drops it.
			File[] f = file.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.startsWith(".")) return false;
					return true;
				}
			});

			if (f != null) {
				info.fileCount = f.length;
			}
		} else {
			// Only plain files get a thumbnail flag, set when ThumbUtils recognises a thumbnail
			// type.
			info.hasThumb=ThumbUtils.getThumbnailType(file) != null;
		}
		return info;
	}

	/**
	 *查询相册，文件最近修改的分组
	 */
	@Override
	public void getLastGroup(GetLastGroupCallBack callBack) {
		LogUtil.e("getLastGroup","start:");
		// This wraps the caller's callback so the raw per-folder groups from GetAppFileInfoTask
		// are regrouped by day before delivery. An exception during regrouping goes to onError
		// instead of escaping the worker.
		IStorage.GetCommomAppFileInfoCallBack getCommomAppFileInfoCallBack= new IStorage.GetCommomAppFileInfoCallBack(){

			@Override
			public void onAppFileGot(List<FileGroup> fileGroup) {
				try{
					LogUtil.e("getLastGroup","end:");
					callBack.onLastGroupGot(generalLastGroup(fileGroup));
				}catch(Exception e){
					callBack.onError(e);
				}
			}

			@Override
			public void onError(Exception e) {
				callBack.onError(e);

			}
		};
		// The task runs on a ThreadSimEx, so the results arrive from there and not from the caller
		// of getLastGroup.
		ThreadSimEx exouteTask = new ThreadSimEx(new GetAppFileInfoTask(getCommomAppFileInfoCallBack));
		exouteTask.start();

	}

	/**
	 * Each non-empty input group is split into one group per calendar day of modification, copying
	 * the app name, type and icon. For example, a group with two files from one day and one from
	 * another becomes two groups with fileCount 2 and 1. Groups from different input groups never
	 * merge, because g starts empty for each input group.
	 */
	private ArrayList<FileGroup> generalLastGroup(List<FileGroup> list) throws Exception{
		LogUtil.e("chenmingdebug", "generalLastGroup: start" + System.currentTimeMillis());
		ArrayList<FileGroup> result =new ArrayList<FileGroup>();
		ArrayList<FileGroup> result1 =new ArrayList<FileGroup>();
		for(FileGroup f :list){

			if(f!=null&&f.getFileInfos()!=null&&f.getFileInfos().size()>0){
				ArrayList<FileGroup> g = new ArrayList<FileGroup>();
				for(FileInfo fi : f.getFileInfos()){
					String dstr=transferLongToDate(fi.modifiedTimeMillis);
					if(g.size()>0){

						// This is a linear search over this input group's day groups. When a match
						// is found, j stays at its index, which the add below relies on.
						boolean canFindFileGroup=false;
						int j=0;
						for(j=0;j<g.size();j++){
							if(g.get(j).getTime().equalsIgnoreCase(dstr)){
								canFindFileGroup=true;

								break;
							}
						}
						if(canFindFileGroup){
							g.get(j).getFileInfos().add(fi);
							int fCount =g.get(j).getFileCount();
							g.get(j).setFileCount(fCount+1);
						}else{
							FileGroup fGroup=new FileGroup();
							fGroup.setAppName(f.getAppName());
							fGroup.getFileInfos().add(fi);
							int fCount =   fGroup.getFileCount();
							fGroup.setFileCount(fCount+1);
							fGroup.setTime(dstr);
							fGroup.setType(f.getType());
							fGroup.setIcon(f.getIcon());
							g.add(fGroup);
						}
					}else{
						// The first file of an input group always opens a new day group, built the
						// same way as the not-found case.
						FileGroup fGroup=new FileGroup();
						fGroup.setAppName(f.getAppName());
						fGroup.getFileInfos().add(fi);
						int fCount =   fGroup.getFileCount();
						fGroup.setFileCount(fCount+1);
						fGroup.setTime(dstr);
						fGroup.setType(f.getType());
						fGroup.setIcon(f.getIcon());
						g.add(fGroup);
					}

				}
				result1.addAll(g);
			}
		}

		// Every group built above holds at least one file, so the newest file is never null here.
		// Each group's files are then sorted newest first.
		for(FileGroup fg :result1){
			FileInfo fi= getFileGroupLastestFile(fg);
			fg.setLastestTime(fi.modifiedTimeMillis);
			getSortList(fg.getFileInfos());
		}

		// The groups are ordered newest lastestTime first. Equal times keep their previous
		// relative order because Collections.sort is stable.
		Collections.sort(result1,new Comparator<FileGroup>() {

			@Override
			public int compare(FileGroup o1, FileGroup o2) {
				if(o2.getLastestTime()>o1.getLastestTime()){
					return 1;
				}else if(o2.getLastestTime()<o1.getLastestTime()){
					return -1;
				}else{
					return 0;
				}
			}
		});
		result=result1;
		LogUtil.e("chenmingdebug", "generalLastGroup: end" + System.currentTimeMillis());
		return result;

	}

	private String transferLongToDate(long modifiedTime) {
		// The day key uses the device's default time zone, so the day boundaries used for grouping
		// follow that zone. A new formatter per call avoids sharing a SimpleDateFormat between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date d = new Date(modifiedTime);
		return sdf.format(d);
	}

	/**
	 * Keeps at most the first 30 groups in their given order, so 45 groups become the first 30. A
	 * null input returns null.
	 */
	private ArrayList<FileGroup> handleGroup(List<FileGroup> result) {
		ArrayList<FileGroup> af = new ArrayList<FileGroup>();
		if (result == null) {
			return null;
		}
		for (FileGroup f : result) {

			if (af.size() < 30) {
				af.add(f);
			} else {
				break;
			}
		}
		return af;
	}

	public static List<Date> sortDate(List<Date> dates) {
		// Sorts the given list in place, newest first, and returns that same list.
		dates.sort((date1, date2) -> date2.compareTo(date1));
		return dates;
	}

	/**
	 * The strict comparison keeps the earliest of several files with equal maximal time. A null or
	 * empty list returns null.
	 */
	private FileInfo getFileGroupLastestFile(FileGroup fg) {
		List<FileInfo> file = fg.getFileInfos();
		if(file!=null&&file.size()>0){
			FileInfo maxFireInfo = file.get(0);
			for(int i =0;i<file.size();i++){
				if(file.get(i).modifiedTimeMillis>maxFireInfo.modifiedTimeMillis){
					maxFireInfo = file.get(i);
				}
			}
			return maxFireInfo;
		}else{
			return null;
		}
	}

	/**
	 * The task collects the app folders, builds media and other-file groups for each, and always
	 * delivers a list. infos and appFileInfos are rebuilt on each run.
	 */
	class GetAppFileInfoTask implements Runnable {
		private IStorage.GetCommomAppFileInfoCallBack mCallback;

		private boolean showHidden;

		public GetAppFileInfoTask(GetCommomAppFileInfoCallBack getCommomAppFileInfoCallBack) {
			mCallback = getCommomAppFileInfoCallBack;
			// The show-hidden setting is read once, when the task is constructed. A change made
			// after that does not affect this task's queries.
			SharedPreferences sp = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
			showHidden = sp.getBoolean("Perference.Setting.ShowHidden", false);
			infos= new ArrayList<FileInfo>();
			appFileInfos = new ArrayList<FileGroup>();
		}

		List<FileInfo> infos;
		List<FileGroup> appFileInfos;
		@Override
		public void run() {
			// infos is null when storage is not mounted. dealAppFiles then adds nothing, and the
			// callback receives an empty list.
			infos=getCommonAppFile();
			dealAppFiles();
			//无论有多少文件，也要返回一个list让我知道里面没有文件，不然UI一直阻塞着
			mCallback.onAppFileGot(appFileInfos);
		}

		private void dealAppFiles() {
			double startTime = System.currentTimeMillis();
			LogHelper.d(TAG, "GetLastGroupTask  :: doInBackground :: startTask takes total time = " + startTime / 1000 + "s");

			if(infos!=null&&infos.size()>0){
				Iterator<FileInfo> iterator =infos.iterator();
				while(iterator.hasNext()){
					FileGroup afi = new FileGroup();
					FileInfo infosCour =iterator.next() ;
					// fileName here holds the display label that getCommonAppFile passed to
					// createInfo, and it becomes the group's app name.
					String pkgName =infosCour.fileName ;
					String filePath = infosCour.filePath;
					afi.setIcon(infosCour.icon);
					afi.setAppName(pkgName);
					// Each folder can yield two groups. Type 1 holds images and videos from the
					// media store whose paths contain the folder path. Type 2 holds other file
					// kinds found by walking the folder.
					if(filePath!=null&&!TextUtils.isEmpty(filePath)){
						List<FileInfo>	imageLastestFile = getMediaFileInfo(filePath, imageUri, false);
						List<FileInfo>	videoLastestFile= getMediaFileInfo(filePath, videoUri, true);
						if(imageLastestFile!=null&&imageLastestFile.size()>0){
							afi.getFileInfos().addAll(imageLastestFile);
						}
						if(videoLastestFile!=null&&videoLastestFile.size()>0){
							afi.getFileInfos().addAll(videoLastestFile);
						}
						FileGroup afi2 = new FileGroup();

						afi2.setAppName(pkgName);
						afi2.setIcon(infosCour.icon);
						List<FileInfo> infoInDir2=new ArrayList<FileInfo>();
						// With hideVideoAndImage false, the walk collects only zip, audio, apk and
						// document files larger than 30 KiB.
						getPathFileInfos(filePath, infoInDir2,false);
						if(afi.getFileInfos()!=null&&afi.getFileInfos().size()>0){
							afi.setType(1);
							appFileInfos.add(afi);
						}
						if(infoInDir2.size()>0){
							//去重
							if(afi.getFileInfos()!=null&&afi.getFileInfos().size()>0){
								// A walked file is dropped when its path equals, ignoring case,
								// the path of a file already in the type 1 group, so each file
								// shows up in only one group.
								Iterator<FileInfo> iterator2 =infoInDir2.iterator();
								while(iterator2.hasNext()){
									FileInfo next =iterator2.next();
									for(int f=0;f<afi.getFileInfos().size();f++){
										if(afi.getFileInfos().get(f).filePath.equalsIgnoreCase(next.filePath)){
											iterator2.remove();
											break;
										}
									}
								}
								if(infoInDir2.size()>0){
									afi2.getFileInfos().addAll(infoInDir2);
									afi2.setType(2);
									appFileInfos.add(afi2);
								}
							}else{
								// With no media files, every walked file goes straight into the
								// type 2 group.
								afi2.getFileInfos().addAll(infoInDir2);
								afi2.setType(2);
								appFileInfos.add(afi2);
							}

						}

					}

				}
			}

			double endTime = System.currentTimeMillis();
			double totalTimeSec = (endTime - startTime) / 1000;
			LogHelper.d("chenmingdebug", "GetLastGroupTask  :: doInBackground :: takes time = " + totalTimeSec + "s");
		}

		private Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		private Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		/**
		 * Matches rows whose _data contains mpath anywhere and whose size is above 30 KiB, newest
		 * first. When hidden files are off, any path with a segment beginning with a dot is
		 * excluded through the '%/.%' pattern. A query failure is logged and whatever was
		 * collected so far is returned.
		 */
		private List<FileInfo> getMediaFileInfo(String mpath, Uri imagesUri1, boolean openVideoThumb) {
			List<FileInfo> infos = new ArrayList<FileInfo>();
			double start = System.currentTimeMillis();
			LogHelper.i(TAG, "getImageFileInfo  mpath is " + mpath + "start time:" + start);

			String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Files.FileColumns.DATA,
					MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT};
			//先只获取非隐藏
			String selection = null;
			if (showHidden) {
				selection = "(_data like ?" + ")";
			} else {
				selection = "(_data like ? and (_data not like '%/.%')" + ")";
			}

			// The size cut of 30*1024 = 30720 bytes is the same threshold getPathFileInfos applies
			// to walked files.
			String whereClauses = selection+" and (_size > 30*1024) ";
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(imagesUri1, projection, whereClauses, new String[]{"%" + mpath + "%"}, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
				dispatchAllQuery(openVideoThumb, cursor, infos);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(cursor != null)
					cursor.close();
			}

			double end = System.currentTimeMillis();
			double totalTime = (end - start) / 1000;
			LogHelper.d(TAG, " takes time = " + totalTime + "s");
			return infos;
		}

		/**
		 * Rows whose file no longer exists on disk are skipped. Modification time and size come
		 * from the file itself, not from the row. A missing display name falls back to the last
		 * path segment.
		 */
		private void dispatchAllQuery(boolean openVideoThumb, Cursor cursor, List<FileInfo> infos) {
			LogHelper.i(TAG, ": dispatchAllQuery ::");
			if (cursor != null && cursor.moveToFirst()) {
				int indexId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int indexPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int indexTitle = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				int widthIndex = cursor.getColumnIndex("width");
				int heightIndex = cursor.getColumnIndex("height");

				LogHelper.d(TAG, "[------------------------------start--------------------------------------]");
				do {
					String path = cursor.getString(indexPath);
					File file = new File(path);
					if (file.exists()) {
						long id = cursor.getLong(indexId);
						String title = cursor.getString(indexTitle);
						if (TextUtils.isEmpty(title)) {
							title = path.substring(path.lastIndexOf("/") + 1, path.length());
						}
						FileInfo fileInfo = new FileInfo();
						fileInfo.id = id;
						fileInfo.fileName = title;
						fileInfo.modifiedTimeMillis = file.lastModified();
						fileInfo.fileSize = file.length();
						// hasThumb is true only for the video query. Only then is the duration
						// read; a failure there is logged and videoTime keeps its default.
						fileInfo.hasThumb = openVideoThumb;
						fileInfo.filePath = path;
						fileInfo.isDir=false;
						if (openVideoThumb) {
							try {
								fileInfo.videoTime = getVideoTime(fileInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (widthIndex != -1) {
							int width = cursor.getInt(widthIndex);
							fileInfo.width = width;
						}
						if (heightIndex != -1) {
							int height = cursor.getInt(heightIndex);
							fileInfo.height = height;
						}
						if (widthIndex != -1 && heightIndex != -1) {
							// A dimension is decoded from the file only when both columns exist
							// and at least one of them came back as 0.
							if (fileInfo.width == 0 || fileInfo.height == 0) {
								// Read the size from the file header only
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								if (null != path && !path.equals("")) {
									BitmapFactory.decodeFile(path, options);
									fileInfo.width = options.outWidth;
									fileInfo.height = options.outHeight;
								}
							}
						}
						infos.add(fileInfo);
					}

				} while (cursor.moveToNext());
				LogHelper.d(TAG, "[------------------------------done--------------------------------------]");
			}
		}
	}

	/**
	 * The MediaPlayer is prepared synchronously on the file path and released in finally, even
	 * when setDataSource or prepare throws. Exceptions go back to dispatchAllQuery, which logs
	 * them.
	 */
	private long getVideoTime(FileInfo fileInfo) throws Exception {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(fileInfo.filePath);
			mp.prepare();
			long videoDuration = mp.getDuration(); //毫秒为单位

			return videoDuration;
		} finally {
			mp.release();
		}

	}

	//根据排序对文件进行排列
	private void getSortList(List<FileInfo> infos) {
		// Sorts in place, newest first, and equal times keep their order.
		Collections.sort(infos, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo lhs, FileInfo rhs) {

				if (rhs.modifiedTimeMillis > lhs.modifiedTimeMillis) {
					return 1;
				} else if (rhs.modifiedTimeMillis < lhs.modifiedTimeMillis) {
					return -1;
				} else {
					return 0;
				}

			}
		});
	}

	/**
	 * The walk recurses into subfolders but skips every dot-named entry, so hidden subtrees are
	 * never entered. A folder that cannot be listed adds nothing. Files larger than 30 KiB are
	 * kept when they match the type filter. hideVideoAndImage true widens the filter with image
	 * and camera kinds, and that is the mode getFileCount uses.
	 */
	private void getPathFileInfos(String pathDir, List<FileInfo> infos,boolean hideVideoAndImage) {
		File baseDir = new File(pathDir);
		File[] files = baseDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(".")) return false;
				return true;
			}
		});
		if (files != null) {
			for (int index = 0; index < files.length; index++) {
				if (files[index].isDirectory()) {
					getPathFileInfos(files[index].getAbsolutePath(), infos,hideVideoAndImage);
				} else {
					if(!hideVideoAndImage){
						if (FileUtils.isZip(files[index].getPath())
								|| FileUtils.isAudio(files[index].getPath())
								|| FileUtils.isApk(files[index].getPath())
								|| FileUtils.isDocument(files[index].getPath())) {
							if(files[index].length()>(30*1024)){
								infos.add(createInfo(files[index], ""));
							}
						}
					}else{
						if (FileUtils.isZip(files[index].getPath())
								|| FileUtils.isAudio(files[index].getPath())
								|| FileUtils.isApk(files[index].getPath())
								|| FileUtils.isDocument(files[index].getPath())
								|| FileUtils.isImage(files[index].getPath())
								||FileUtils.isCamera(files[index].getPath())
								) {
							if(files[index].length()>(30*1024)){
								infos.add(createInfo(files[index], ""));
							}
						}
					}

				}
			}
		}
	}

	private boolean isNormalFile(File f) {
		return true;
	}

	/**
	 * This is the recent-file pipeline with usage type 2: installed apps from the fixed list are
	 * mapped to folders that have countable files.
	 */
	public List<AppFile> getLastest(Context context){
		List<String> pkgNameLastest = getPackages(2);
		removeNoInstalledPackage(pkgNameLastest, context);
		List<AppFile> lastests = getAppFile(pkgNameLastest,context,2);
		return lastests;
	}

	@Override
	public List<FileInfo> getCommonAppFile(){
		// Returns null, not an empty list, when external storage is not mounted.
		if (!isAvailable()) {
			return null;
		}

		LogUtil.e("chenmingTest","start:"+System.currentTimeMillis());
		List<AppFile> lastests = getLastest(ContextUtil.getContext());
		LogUtil.e("chenmingTest","end:"+System.currentTimeMillis());

		List<FileInfo> appFiles = new ArrayList<FileInfo>();
		// The entries are ordered by ascending sort value. The type 2 values set in getAppFile lie
		// between 2 and 18, so the subtraction cannot overflow.
		Collections.sort(lastests,new Comparator<AppFile>() {
			@Override
			public int compare(AppFile o1, AppFile o2) {
				return o1.getSort()-o2.getSort();
			}
		});
		for(AppFile appFile :lastests){
			String path = appFile.getFilePath();
			File f = new File(path);
			if(f.exists()){
				String name = appFile.getAppName();
				FileInfo info = createInfo(f, AppFile.getAppName(ContextUtil.getContext(),name));
				info.entryName = appFile.getAppName();
				info.icon=appFile.getIcon();
				// Folders with no non-dot entries, where createInfo's fileCount is 0, are left out
				// of the result.
				if(info.fileCount>0){
					appFiles.add(info);
				}

			}
		}
		LogUtil.d("chenmingTest", "getCommonAppFile end"+System.currentTimeMillis());
		return appFiles;
	}

	@Override
	public void getQuickEntry(final Context context, final GetQuickEntryCallBack back, final int type){
		// Runs the same package-to-folder pipeline with the caller's type on a ThreadSimEx. Any
		// exception, including from the package manager or the media store, goes to onError.
		new ThreadSimEx(new Runnable() {

			@Override
			public void run() {
				try {
					List<String> pkgName = getPackages(type);
					removeNoInstalledPackage(pkgName, context);
					back.
					onGetQuickEntry(getAppFile(pkgName,context,type));
				} catch (Exception e) {
					back.onError(e);
				}
			}
		}).start();
	}

	/**
	 * The type argument is not used here. The same 12 package names are returned every time, and
	 * their order does not decide the output, because getAppFile sorts by sort value.
	 */
	private List<String> getPackages(int type) {
		List<String> pkg = new ArrayList<String>();
		pkg.add("com.tencent.mm");
		pkg.add("com.tencent.mobileqq");
		pkg.add("com.sina.weibo");
		pkg.add("com.baidu.searchbox");
		pkg.add("com.tencent.mtt");
		pkg.add("com.UCMobile");

		pkg.add("com.tencent.tim");
		pkg.add("com.tencent.qqmusic");
		pkg.add("com.netease.cloudmusic");
		pkg.add("cn.kuwo.player");
		pkg.add("com.kugou.android");
		pkg.add("com.alibaba.android.rimet");
		return pkg;
	}

	/**
	 * Returns null when pkg is null or the package lookup or icon load fails.
	 */
	private Drawable getAppIcon(String pkg, Context context) {
		Drawable appIcon=null;
		if(pkg!=null){
			try {
				PackageManager pm = context.getPackageManager();
				ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
				appIcon = applicationInfo.loadIcon(pm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return appIcon;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed. packageInfo
	 * then stays null and the result is false.
	 */
	private boolean checkAppInstalled(Context context, String pkgName) {
		if (pkgName == null || pkgName.isEmpty()) {
			return false;
		}
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		}
		return true;
	}

	private String checkFileIsExist(Context context, String appName) {
		String path = "";
		// Each key maps to a fixed folder under the inner SD card, and an unknown key leaves the
		// path empty. An existing folder is returned directly.
		switch (appName){

		case "qq_music":
			path = ExternalStorage.getInnerSDCard()+File.separator+"qqmusic/song";
			break;

		case "cloud_music":
			path = ExternalStorage.getInnerSDCard()+File.separator+"netease/cloudmusic/music";
			break;

		case "weixin_file":
			path = ExternalStorage.getInnerSDCard()+File.separator+"tencent/MicroMsg/Download";
			break;


		case "weibo":
			path = ExternalStorage.getInnerSDCard()+File.separator+"sina/weibo/weibo";
			break;

		case "qq_file":
			path = ExternalStorage.getInnerSDCard()+File.separator+"tencent/qqfile_recv";
			break;

		case "baidu":
			path = ExternalStorage.getInnerSDCard()+File.separator+"baidu/searchbox";
			break;

		case "qq_browser":
			path = ExternalStorage.getInnerSDCard()+File.separator+"QQBrowser";
			break;

		case "uc_browser":
			path = ExternalStorage.getInnerSDCard()+File.separator+"UCDownloads";
			break;

		case "kuwo_music":
			path = ExternalStorage.getInnerSDCard()+File.separator+"KuwoMusic/music";
			break;

		case "kugou_music":
			path = ExternalStorage.getInnerSDCard()+File.separator+"kgmusic/download";
			break;
		case "system_download":
			path = ExternalStorage.getInnerSDCard()+File.separator+"Download";
			break;
		case "tim_file":
			path = ExternalStorage.getInnerSDCard()+File.separator+"tencent/TIMfile_recv";
			break;
		case "blue_tooth":
			path = ExternalStorage.getInnerSDCard()+File.separator+"bluetooth";
			break;
		case "ding_ding":
			path = ExternalStorage.getInnerSDCard()+File.separator+"DingTalk";
			break;
		}
		File file = new File(path);
		if(file.exists()){
			return path;
		}
		// When the folder is missing, the media store is searched for paths containing the
		// folder's last segment. For example, a missing "a/b/c" leads to a search for "c". The
		// empty string comes back when nothing is accepted.
		String pathNew = isFileExist(getFileName(path), path);
		return pathNew;
	}

	private void removeNoInstalledPackage(List<String> pkgNames, Context context) {
		// The list is edited in place through the iterator, so removal during the walk does not
		// throw ConcurrentModificationException.
		Iterator<String> iterator = pkgNames.iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			if (!checkAppInstalled(context, next)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Each installed package from the list is resolved to its folder and counted with
	 * getFileCount, images included. Usage type and sort value are set for type 1 or type 2 only;
	 * another type leaves them unset. An entry is kept only when its count is above 0. Within each
	 * type, every entry has a distinct sort value, so the final order is fully determined.
	 */
	private List<AppFile> getAppFile(List<String> pkgs,Context context,int type) {
		ArrayList<AppFile> pathCollection = new ArrayList<AppFile>();
		for (String pkg : pkgs) {
			switch (pkg) {
			case "com.tencent.mm":
				String weXin = checkFileIsExist(context,"weixin_file");
				if(weXin!=null&&!TextUtils.isEmpty(weXin)){
					int count = getFileCount(weXin);
					AppFile appFile = new AppFile("weixin_file");
					appFile.setIcon(getAppIcon(pkg,context));
					appFile.setFilePath(weXin);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(10);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(2);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;

			case "com.tencent.mobileqq":
				String qQFile = checkFileIsExist(context,"qq_file");
				if(qQFile!=null&&!TextUtils.isEmpty(qQFile)){
					AppFile appFile = new AppFile("qq_file");
					appFile.setFilePath(qQFile);
					appFile.setIcon(getAppIcon(pkg,context));
					int fileCount =getFileCount(qQFile);
					appFile.setFileCount(fileCount);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(11);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(4);
					}
					if(fileCount>0){
						pathCollection.add(appFile);
					}
				}
				break;

			case "com.sina.weibo":
				String weibo = checkFileIsExist(context,"weibo");
				if(weibo!=null&&!TextUtils.isEmpty(weibo)){
					AppFile appFile = new AppFile("weibo");
					appFile.setFilePath(weibo);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(weibo);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(3);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(5);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;
			case "com.UCMobile":
				String ucFile = checkFileIsExist(context,"uc_browser");
				if(ucFile!=null&&!TextUtils.isEmpty(ucFile)){
					AppFile appFile = new AppFile("uc_browser");
					appFile.setFilePath(ucFile);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(ucFile);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(12);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(12);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;

			case "com.tencent.tim":
				String timFile = checkFileIsExist(context,"tim_file");
				if(timFile!=null&&!TextUtils.isEmpty(timFile)){
					AppFile appFile = new AppFile("tim_file");
					appFile.setFilePath(timFile);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(timFile);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(14);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(10);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;

			case "com.tencent.qqmusic":
				String musicqq = checkFileIsExist(context,"qq_music");
				if(musicqq!=null&&!TextUtils.isEmpty(musicqq)){
					AppFile appFile = new AppFile("qq_music");
					appFile.setFilePath(musicqq);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(musicqq);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(16);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(15);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;

			case "com.netease.cloudmusic":
				String cloudmusic = checkFileIsExist(context,"cloud_music");
				if(cloudmusic!=null&&!TextUtils.isEmpty(cloudmusic)){
					AppFile appFile = new AppFile("cloud_music");
					appFile.setIcon(getAppIcon(pkg,context));
					appFile.setFilePath(cloudmusic);
					int count = getFileCount(cloudmusic);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(17);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(16);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;
			case "cn.kuwo.player":
				String kuwomusic = checkFileIsExist(context,"kuwo_music");
				if(kuwomusic!=null&&!TextUtils.isEmpty(kuwomusic)){
					AppFile appFile = new AppFile("kuwo_music");
					appFile.setFilePath(kuwomusic);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(kuwomusic);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(18);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(17);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;
			case "com.kugou.android":
				String kugoumusic = checkFileIsExist(context,"kugou_music");
				if(kugoumusic!=null&&!TextUtils.isEmpty(kugoumusic)){
					AppFile appFile = new AppFile("kugou_music");
					appFile.setFilePath(kugoumusic);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(kugoumusic);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(19);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(18);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;
			case "com.baidu.searchbox":
				String baidu = checkFileIsExist(context,"baidu");
				if(baidu!=null&&!TextUtils.isEmpty(baidu)){
					AppFile appFile = new AppFile("baidu");
					appFile.setFilePath(baidu);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(baidu);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(13);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(14);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;

			case "com.tencent.mtt":
				String qqbrowser = checkFileIsExist(context,"qq_browser");
				if(qqbrowser!=null&&!TextUtils.isEmpty(qqbrowser)){
					AppFile appFile = new AppFile("qq_browser");
					appFile.setFilePath(qqbrowser);
					appFile.setIcon(getAppIcon(pkg,context));
					int count = getFileCount(qqbrowser);
					appFile.setFileCount(count);
					if(type==1){
						appFile.setUseType(1);
						appFile.setSort(15);
					}else if(type==2){
						appFile.setUseType(2);
						appFile.setSort(13);
					}
					if(count>0){
						pathCollection.add(appFile);
					}
				}
				break;
			case "com.alibaba.android.rimet":
				String ddfile = checkFileIsExist(context,"ding_ding");
				if (ddfile != null && !TextUtils.isEmpty(ddfile)) {
					AppFile appFile = new AppFile("ding_ding");
					appFile.setFilePath(ddfile);
					appFile.setIcon(getAppIcon(pkg, context));
					int count = getFileCount(ddfile);
					appFile.setFileCount(count);
					if (type == 1) {
						appFile.setUseType(1);
						appFile.setSort(9);
					} else if (type == 2) {
						appFile.setUseType(2);
						appFile.setSort(11);
					}
					if (count > 0) {
						pathCollection.add(appFile);
					}
				}
				break;
			}
		}
		//无关联app文件存放最后
		String pathDownloadFirst = checkFileIsExist(context,"system_download");
		if(pathDownloadFirst!=null&&!TextUtils.isEmpty(pathDownloadFirst)){
			AppFile appFile = new AppFile("system_download");
			appFile.setFilePath(pathDownloadFirst);
			int count = getFileCount(pathDownloadFirst);
			appFile.setFileCount(count);
			if(type==1){
				appFile.setUseType(1);
				appFile.setSort(4);
			}else if(type==2){
				appFile.setUseType(2);
				appFile.setSort(6);
			}
			if(count>0){
				pathCollection.add(appFile);
			}
		}
		String pathBlueTooth = checkFileIsExist(context,"blue_tooth");
		if(pathBlueTooth!=null&&!TextUtils.isEmpty(pathBlueTooth)){
			AppFile appFile = new AppFile("blue_tooth");
			appFile.setFilePath(pathBlueTooth);
			if(type==1){
				appFile.setUseType(1);
				appFile.setSort(6);
				appFile.setSystemApp(true);
			}else if(type==2){
				appFile.setUseType(2);
				appFile.setSort(7);
				appFile.setSystemApp(true);
			}
			// The bluetooth entry has no package to take an icon from, so a bundled drawable is
			// used and it is flagged as a system app.
			appFile.setIcon(mContext.getResources().getDrawable(R.drawable.ic_appsetting_bluetooth));
			int count = getFileCount(pathBlueTooth);
			appFile.setFileCount(count);
			if(count>0){
				pathCollection.add(appFile);
			}
		}

		// Ascending sort value decides the final order. For type 2, the entries with sort 2, 6 and
		// 7 come first in that order.
		Collections.sort(pathCollection, new Comparator<AppFile>() {
			@Override
			public int compare(AppFile o1, AppFile o2) {
				return o1.getSort() - o2.getSort();
			}
		});

		return pathCollection;

	}

	/**
	 * Returns the text after the last '/', or null when there is none. A path ending in '/' gives
	 * an empty string.
	 */
	private String getFileName(String filePath) {
		String fileName=null;

		int start=filePath.lastIndexOf("/");
		int end=filePath.length();
		if(start!=-1)
		{
			fileName= filePath.substring(start+1, end);
			return fileName;
		}
		else
		{
			return null;
		}
	}



	/**
	 * Searches the external files table for rows whose _data contains fileName, newest first. It
	 * skips rows whose file is gone, and considers only rows containing dirPath, ignoring case, at
	 * a position equal to the path's last '/'. It returns the empty string when no row qualifies
	 * or the query throws.
	 */
	private String isFileExist(String fileName,String dirPath){

		boolean isFileExist=false;
		Uri uri = MediaStore.Files.getContentUri("external");
		String[] projection = new String[]{MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.DATE_MODIFIED,
				MediaStore.Files.FileColumns.SIZE
		};
		String selection = null;
		selection = "(_data like ?" + ")";

		String whereClauses = selection;
		Cursor cursor = null;
		String pathNew ="";
		try {
			cursor = mContext.getContentResolver().query(uri, projection, whereClauses, new String[]{"%" + fileName + "%"},
					MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
			if (cursor != null && cursor.moveToFirst()) {
				int indexPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				do {

					String path = cursor.getString(indexPath);

					if(!new File(path).exists()){
						LogHelper.d(TAG, "doInBackground :: file not exists: " + path);
						// In a do-while, continue jumps to the moveToNext() condition, so the
						// cursor still advances and the loop ends after the last row.
						continue;
					}

					if (path.toLowerCase().contains(dirPath.toLowerCase())) {
						int comIndex = path.toLowerCase().indexOf(dirPath.toLowerCase());
						if(path.lastIndexOf("/")==comIndex){
							pathNew = path.substring(comIndex,dirPath.length());
							isFileExist = true;
							break;
						}else{
							continue;
						}
					}

				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null)
				cursor.close();
		}

		return pathNew;

	}

	/**
	 * Returns 0 for a missing path. Otherwise it counts the files a walk with hideVideoAndImage
	 * true keeps: zip, audio, apk, document, image and camera files above 30 KiB in non-hidden
	 * folders.
	 */
	private int getFileCount(String mpath){
		int count=0;

		File file=new File(mpath);
		if(!file.exists()){
			return 0;
		}else{

			List<FileInfo> infos = new ArrayList<FileInfo>();
			getPathFileInfos(mpath, infos,true);
			count=infos.size();
			return count;
		}
	}

	/**
	 * Each relative name is tried under the inner SD card, and the first existing folder wins. If
	 * none exists, the first non-empty media-store match from isFileExist is returned, and the
	 * empty string when nothing matches.
	 */
	private String getFileStringByCloudSetting(List<String> files){
		for (String string : files) {
			string= ExternalStorage.getInnerSDCard()+File.separator+string;
			File file=new File(string);
			if(file.exists()){
				return string;
			}else{
				boolean fileExist = TextUtils.isEmpty(isFileExist(getFileName(string), string));
				if(!fileExist){
					return isFileExist(getFileName(string), string);
				}

			}
		}
		return "";
	}

	/**
	 * Returns false without moving anything.
	 */
	@Override
	public boolean moveItems(List<String> srcPaths, String destParentPath,
			boolean isCopyThenDeleteSrc, ProgressCallback callback) throws StorageException {
		return false;
	}
}
