/*
 * Browses local storage through virtual paths whose first segment is a storage display name, such
 * as "/Name/sub", mapped to a real mount path in sdCardMap. An empty path rebuilds that map in
 * getRootDir and lists one entry per mounted storage. Any other path is resolved through the map,
 * listed with a FileFilter, then sorted and cut to a page in memory by getFileListByFilter. The
 * map is filled only by a root listing, so a deeper path resolves only after the root has been
 * listed. Create, move, delete and rename do nothing, search throws, and previews are scaled
 * bitmaps decoded from the file.
 */
package com.lenovo.leos.cloud.sync.disk.manager.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.StorageUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocalDiskMgrImpl implements DiskManager{

    /**
     * Page size passed in as total by the three-argument list methods.
     */
    private static final int PAGE_SIZE = 2000;

    /**
     * Storage path with its final character removed in the constructor; both filters hide the
     * entry whose absolute path equals it.
     */
    private String storagePath = null;

    private String internalSdcardName = null;

    /**
     * Maps display name to absolute mount path; a TreeMap keeps the keys sorted. This
     * unsynchronized shared state is rebuilt by updateMountState.
     */
    private Map<String, String> sdCardMap = new TreeMap<String, String>();


    public final static DiskManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final DiskManager INSTANCE = new LocalDiskMgrImpl();
    }
    private LocalDiskMgrImpl(){
        internalSdcardName = ContextUtil.getContext().getString(R.string.disk_internal_sdcard_name);
        storagePath = DiskStorageUtil.getStoragePath();
        // Removes the final character before the filters compare this value with getAbsolutePath()
        // results.
        storagePath = storagePath.substring(0, storagePath.length() - 1);
    }

    /**
     * 更新SDCard状态
     */
    private void updateMountState(){
        // Cleared first so that storages which are no longer mounted drop out of the map.
        sdCardMap.clear();

        if (StorageUtil.isSDCardMounted()){
            sdCardMap.put(internalSdcardName, Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        HashSet<String> paths = StorageUtil.getExternalPaths();
        // External entries get the external name plus a number that falls as the loop runs: with
        // two paths the names end in 2 and 1, and a single path gets no number. HashSet order is
        // unspecified, so which path receives which number is not fixed.
        int num = paths.size();
        for (String externalPath : paths){
            if (num > 1){
                sdCardMap.put(ContextUtil.getContext().getString(R.string.disk_external_sdcard_name)+ num, externalPath);
            }else{
                sdCardMap.put(ContextUtil.getContext().getString(R.string.disk_external_sdcard_name), externalPath);
            }
            num--;
        }

    }

    /**
     * Resolves dir to a real path, lists it through filter, sorts by desc and returns the entries
     * from offset to offset+count, with count set to the unpaged total.
     */
    private Result<DiskFileInfo> getFileListByFilter(String dir, int offset, int count, int desc, FileFilter filter){
		if (TextUtils.isEmpty(dir)) {
			return getRootDir();
		}

        // /sdcard
        // /sdcard/test1
		int secondSlashIdx = dir.indexOf("/", 2);
		String path = null;
		if (secondSlashIdx > 0) {
			// An unknown key yields null from the map. Here that concatenates into a path starting
			// with "null"; in the else branch, new File(null) throws inside the try below, and
			// that ends in result code 2.
			path = sdCardMap.get(dir.substring(1, secondSlashIdx)) + dir.substring(secondSlashIdx);
		} else {
			path = sdCardMap.get(dir.substring(1));
		}

        List<FileItem> fileItems = new ArrayList<FileItem>();

		DiskFileInfo diskFileInfo = new DiskFileInfo();

        File[] files = null;
        try{
            files = new File(path).listFiles(filter);
        }catch(Exception e){
            LogUtil.e(e);
        }
        //文件列表为null，可能是文件夹不存在，也可能是没有读写权限，按文件夹不存在处理
		if (files == null) {
            diskFileInfo.setFileList(fileItems);

            Result<DiskFileInfo> result = new Result<DiskFileInfo>();
            result.result = diskFileInfo;
            result.resultCode = 2;
            return result;
		}

		int dirCount = 0;
        for (File file: files){
            FileItem fileItem = new FileItem();
            fileItem.setDirectory(file.isDirectory());
            // Directories get no size and are counted into dirCount instead.
            if (!file.isDirectory()){
            	fileItem.setSize(file.length());
            } else {
                ++ dirCount;
            }
            fileItem.setLastModifyTime(file.lastModified());
			String fullPath = file.getAbsolutePath();
            int lastSlash = fullPath.lastIndexOf('/');
            if (lastSlash >= 0){
                fileItem.setName(fullPath.substring(lastSlash + 1));
                fileItem.setPath(fullPath.substring(0, lastSlash + 1));
            }else{
                fileItem.setName(fullPath);
                fileItem.setPath("/");
            }
			fileItem.setType(StringUtils.getFileExtension(fullPath));
            // Only items whose extension maps to preview type "pic" are flagged as having a
            // thumbnail, which getPreviewBitmapBySize can produce.
            if ("pic".equals(DiskExtensionUtil.getPreviewType(fileItem.getType()))){
                fileItem.setThumbExist(true);
            }else{
                fileItem.setThumbExist(false);
            }
            // Joins the absolute path hash and the modification time, so the revision changes when
            // the file is rewritten.
            fileItem.setRev(String.valueOf(file.getAbsolutePath().hashCode())+ file.lastModified());

            fileItems.add(fileItem);
        }

        diskFileInfo.setFileList(fileItems);
        diskFileInfo.setDirCount(dirCount);

        Result<DiskFileInfo> result = new Result<DiskFileInfo>();
        result.result = diskFileInfo;
        result.resultCode = 0;
        // Every order puts directories before files. desc 0 sorts by name, 1 by time oldest first
        // and 2 by time newest first; any other value keeps the order from listFiles.
        switch(desc) {
            case 0:
                Collections.sort(result.result.getFileList(), new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem itemA, FileItem itemB) {
                        if (itemA.isDirectory() == itemB.isDirectory()) {
                            return itemA.getName().compareTo(itemB.getName());
                        } else {
                            return itemA.isDirectory() ? -1 : 1;
                        }
                    }

                });  //按名字比较
                break;
            case 1:
                Collections.sort(result.result.getFileList(), new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem itemA, FileItem itemB) {
                        if (itemA.isDirectory() == itemB.isDirectory()) {
                            long diff = itemA.getLastModifyTime() - itemB.getLastModifyTime();
                            // Returns the sign of the long difference rather than casting it to
                            // int, which could overflow for times far apart.
                            return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                        } else {
                            return itemA.isDirectory() ? -1 : 1;
                        }
                    }

                }); //按时间比较
                break;
            case 2:
                Collections.sort(result.result.getFileList(), new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem itemA, FileItem itemB) {
                        if (itemA.isDirectory() == itemB.isDirectory()) {
                            //降序
                            long diff = itemB.getLastModifyTime() - itemA.getLastModifyTime();
                            return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                        } else {
                            return itemA.isDirectory() ? -1 : 1;
                        }
                    }

                });

                break;
        }

        // 分页
        int end = offset+count;
        int size = result.result.getFileList().size();
        result.result.setCount(size);
        // An offset at or past the end returns an empty page, still with code 0 and the full
        // count.
        if (offset >= size) {
            result.result.getFileList().clear();
            return result;
        }

        if (end > size) {
            end = size;
        }
        result.result.getFileList().subList(end, size).clear();
        result.result.getFileList().subList(0, offset).clear();

        return result;
    }

    /**
     * 获取本地磁盘根目录
     */
    private Result<DiskFileInfo> getRootDir(){
        DiskFileInfo diskFileInfo = new DiskFileInfo();

        Result<DiskFileInfo> result = new Result<DiskFileInfo>();
        result.result = diskFileInfo;
        result.resultCode = 0;

        updateMountState();
        if (sdCardMap.size() <= 0){
            result.resultCode = 2;
            return result;
        }

        List<FileItem> fileItems = new ArrayList<FileItem>();
        File file = null;
        FileItem fileItem = null;

        for(Map.Entry<String, String> sdcard: sdCardMap.entrySet()){
            file = new File(sdcard.getValue());
            fileItem = new FileItem();
            fileItem.setDirectory(file.isDirectory());
            if (!file.isDirectory()){
                fileItem.setSize(file.length());
            }
            fileItem.setLastModifyTime(file.lastModified());

            String fullPath = file.getAbsolutePath();
            int lastSlash = fullPath.lastIndexOf('/');
            if (lastSlash >= 0){
                fileItem.setName(sdcard.getKey());
                fileItem.setPath(fullPath.substring(0, lastSlash + 1));
            }else{
                fileItem.setName(sdcard.getKey());
                fileItem.setPath("/");
            }
            fileItem.setType(StringUtils.getFileExtension(fullPath));

            fileItems.add(fileItem);
        }

        // The list is sorted after being stored, and it is the same object, so the result carries
        // the sorted order.
        diskFileInfo.setFileList(fileItems);

        //根目录按名字排序，将内部SD卡放在第一位
        Collections.sort(fileItems, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem fileItem1, FileItem fileItem2) {
                // The internal storage name is forced to the front; all other names follow in name
                // order.
                if (internalSdcardName.equals(fileItem1.getName())) {
                    return -1;
                }
                if (internalSdcardName.equals(fileItem2.getName())) {
                    return 1;
                }
                return fileItem1.getName().compareTo(fileItem2.getName());
            }
        });

        return result;
    }


    @Override
    public Result<DiskFileInfo> getFileList(String dir, int offset, int count) {
        // The caller's third argument is forwarded as desc, and the page size becomes total.
        return getFileList(dir, offset, getPageCount(), count);
    }

    @Override
    public Result<DiskFileInfo> getDirectoryList(String dir, int offset, int count) {
        return getDirectoryList(dir, offset, getPageCount(), count);
    }

    @Override
    public Result<DiskFileInfo> getFileList(String dir, int offset, int total, int desc) {
        return getFileListByFilter(dir, offset, total, desc, new FileFilter() {

            @Override
            public boolean accept(File file) {
                // Hides dot-files and the configured storage directory; the directory variant
                // below also rejects anything that is not a directory.
                return !file.getName().startsWith(".") && !file.getAbsolutePath().equals(storagePath);
            }
        });
    }

    @Override
    public Result<DiskFileInfo> getDirectoryList(String dir, int offset, int total, int desc) {
        return getFileListByFilter(dir, offset, total, desc, new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.getName().startsWith(".") && !file.getAbsolutePath().equals(storagePath);
            }
        });
    }

    @Override
    public Result<Object> createDirectory(String parent, String name) {
        //不执行任何操作，直接返回成功
        Result<Object> result = new Result<Object>();
        result.resultCode = 0;
        return result;
    }

    @Override
    public Result<Object> moveFile(String[] path, String toPath) {
        //不执行任何操作，直接返回成功
        Result<Object> result = new Result<Object>();
        result.resultCode = 0;
        return result;
    }

    @Override
    public Result<Object> delete(String[] path) {
        //不执行任何操作，直接返回成功
        Result<Object> result = new Result<Object>();
        result.resultCode = 0;
        return result;
    }

    @Override
    public Result<Object> rename(String path, String newName) {
        //不执行任何操作，直接返回成功
        Result<Object> result = new Result<Object>();
        result.resultCode = 0;
        return result;
    }

    @Override
    public Result<DiskFileInfo> searchFile(String path, String keyword, int size) {
        throw new UnsupportedOperationException("本地磁盘不需要支持该功能");
    }

    @Override
    public synchronized Result<Bitmap> getPreviewBitmapBySize(FileItem item, int width, int height) {
        Result<Bitmap> result = new Result<Bitmap>();
        result.resultCode = 2;

        try{
            // The full image is decoded first and then scaled to exactly width by height, without
            // keeping the aspect ratio. If decodeFile returns null, the scaling call throws and
            // the catch leaves code 2.
            result.result = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(item.getCompletePath()), width, height, false);
            result.resultCode = 0;
        }catch(Exception e){
            LogUtil.e(e);
        }

        return result;
    }

    @Override
    public int getPageCount(){
        return PAGE_SIZE;
    }

    @Override
    public Result<byte[]> getPreviewData(FileItem item) {
        //本地磁盘不提供byte[]方式的预览
        return null;
    }

}
