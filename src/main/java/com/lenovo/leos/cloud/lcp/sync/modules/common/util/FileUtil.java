/*
 * Provides file-system helpers: existence checks, two styles of recursive delete, overwriting a
 * file with bytes, and choosing a numbered path that does not exist yet. deleteFile stops at the
 * first failure, while deleteFiles keeps going and reports the combined result; both delete a
 * directory's contents before the directory itself.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class FileUtil {
	
	private static final String TAG = "FileUtils";

	private FileUtil() {
	}
	
	public static boolean fileIsExists(String filePath){
		boolean flag = false;
		if(filePath != null){
			flag = new File(filePath).exists();
		}
		return flag;
	}
	
	/**
	 * Returns false for a null or missing path instead of treating it as already deleted.
	 */
	public static boolean deleteFile(String filePath){
		if(fileIsExists(filePath)){
			return deleteFile(new File(filePath));
		}else{
			return false;
		}
	}
	
	/**
	 * Works depth first; the first child that cannot be deleted aborts with false and leaves the
	 * rest in place. A null file counts as success.
	 */
	public static boolean deleteFile(File file){
		if(null != file){
			if (file.isDirectory()){
				File[] files = file.listFiles();
				if(null != files && files.length > 0){
					for(int i=0; i<files.length; i++){
						boolean delete = deleteFile(files[i]);
						if(!delete){
							return false;
						}
					}
				}
			}
			return file.delete();
		}
		return true;
	}
	

	/**
	 * 覆盖写文件
	 * @param filename
	 * @param data
	 * @throws IOException
	 */
	public static void writeFile(String filename, byte[] data) throws IOException{
		File file = new File(filename);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;

		try {
			// FileOutputStream truncates an existing file, so the old content is replaced.
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}finally{
			if(bos != null){
				try {
					// The inner finally closes the stream even when flush throws; any IOException
					// is printed and rethrown to the caller.
					try {
						bos.flush();
					} finally {
						bos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	}
    	
    /**
     * delete a file
     * @param path
     */
    public static boolean deleteFiles(String path) {
        if (null == path) {
            LogUtil.w(TAG, "deleteFile :: path is null.");
            return false;
        } else if (path.length() == 0) {
            LogUtil.w(TAG, "deleteFile :: path is empty.");
            return false;
        }

        return deleteFiles(new File(path));
    }

    /**
     * <p>delete files with it's paths as input
     * @param paths
     */
    public static boolean deleteFiles(ArrayList<String> paths) {
        if (null == paths) {
            LogUtil.w(TAG, "deleteFile :: paths is null.");
            return false;
        } else if (paths.size() == 0) {
            LogUtil.w(TAG, "deleteFile :: paths is empty.");
            return false;
        }

        // With &=, the remaining paths are still tried after a failure, and the result is true
        // only if every path was deleted: paths a and b with b missing give false, with a still
        // deleted.
        boolean delete = true;
        for (String path : paths) {
            delete &= deleteFiles(path);
        }

        return delete;
    }

    
    /**
     * delete a file
     * 
     * @param file
     */
    public static boolean deleteFiles(File file) {
        // Unlike deleteFile, a missing file gives false, and failures inside a directory are
        // logged while the loop continues; the directory itself is still attempted and fails if
        // anything remained.
        boolean delete = false;
        if (null == file) {
            LogUtil.w(TAG, "deleteFile :: file is null.");
        } else if (!file.exists()) {
            LogUtil.w(TAG, "deleteFile :: " + file + " is not exist.");
        } else {
            if (file.isDirectory()) {
                File[] items = file.listFiles();
                // listFiles returns null when the directory cannot be read; the directory is then
                // left untouched.
                if (null == items) {
                    LogUtil.w(TAG, "deleteFile :: Failed to list " + file.getAbsolutePath());
                    return false;
                }
                delete = true;
                for (File item : items) {
                    if (item.isDirectory()) {
                        delete &= deleteFiles(item);
                    } else {
                        if (!item.delete()) {
                            LogUtil.w(TAG,
                                    "deleteFile :: Failed to delete "
                                            + item.getAbsolutePath());
                            delete = false;
                        }
                    }
                }
                delete &= file.delete();
            } else {
                if (!file.delete()) {
                    LogUtil.w(TAG,
                            "deleteFile :: Failed to delete "
                                    + file.getAbsolutePath());
                } else {
                    delete = true;
                }
            }
        }
        return delete;
    }
    
    /**
     * Returns defaultFolder/name if that path is free, otherwise appends _1, _2 and so on until a
     * free path appears. a.txt gives a_1.txt, then a_2.txt; a directory, or a name whose only dot
     * is at index 0 such as .cfg, gets the suffix after the whole name, as in .cfg_1.
     */
    public static String makeNewPath(File f, String defaultFolder) {

        String path = defaultFolder + File.separator + f.getName();

        if (!new File(path).exists()) {
            return path;
        }

        int i = 1;

        if (!f.isDirectory() && f.getName().lastIndexOf(".") > 0) {
            int lastDotIndex = f.getName().lastIndexOf(".");
            String fileType = "";
            String fileName = f.getName();
            if (lastDotIndex > 0) {
                fileType = fileName.substring(lastDotIndex + 1);
                fileName = fileName.substring(0, lastDotIndex);
            }

            while (true) {
                String newfilePath = defaultFolder + File.separator + fileName
                        + "_" + i +"." + fileType;
                File file = new File(newfilePath);
                if (!file.exists()) {
                    return file.getPath();
                }
                i++;
            }
        } else {
            while (true) {
                File file = new File(path + "_" + i);
                if (!file.exists()) {
                    return file.getPath();
                }
                i++;
            }
        }
    }
}
