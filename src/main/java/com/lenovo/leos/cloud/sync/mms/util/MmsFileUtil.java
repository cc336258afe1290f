/*
 * Manages a per-message scratch area under the app's files directory. Parts are written to
 * <filesDir>/mms/<key>/<fullname>, zip packs a key's folder into its tmp subfolder, and unZip
 * extracts an archive back into the key folder. Every path goes through getDir, which reads the
 * static context, so setApplicationContext must run before any other method. The deletion helpers
 * clear either one key folder's files or the whole mms tree.
 */
package com.lenovo.leos.cloud.sync.mms.util;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class MmsFileUtil {

	public static final String TAG = "MmsFileUtil";

	/**
	 * Set once by setApplicationContext; while it is null, getDir throws a NullPointerException.
	 */
	private static Context applicationContext = null;

	public static final String MMS_CACHE_DIR = "/mms/";

	public static final String MMS_TMP_DIR = "tmp";

	public static void setApplicationContext(Context context) {
		// Only the first call made while the field is still null stores its argument; later
		// contexts are ignored.
		if (applicationContext == null) {
			applicationContext = context;
		}

	}

	public static void putTempFile(int pduId, String fullname, File file) throws IOException {
		InputStream is = new FileInputStream(file);
		putTempFile(pduId + "", fullname, is);
	}

	public static void putTempFile(String key, String fullname, InputStream is) throws IOException {
		String storageDir = getDir();
		File pduIdFile = new File(storageDir + key);
		if (!pduIdFile.exists())
			pduIdFile.mkdirs();

		// The FileOutputStream below truncates any existing part file and overwrites it with the
		// stream's contents.
		File partFile = new File(storageDir + key + File.separator + fullname);
		if (!partFile.exists())
			partFile.createNewFile();

		FileOutputStream partFos = new FileOutputStream(partFile);
		try {
			StreamUtil.fromTo(is, partFos);
		} finally {
			partFos.close();
		}

	}

	public static void putTempFile(String key, String fullname, String text, String extras) throws IOException {

		String storageDir = getDir();
		File pduIdFile = new File(storageDir + key);
		if (!pduIdFile.exists())
			pduIdFile.mkdirs();

		File partFile = new File(storageDir + key + File.separator + fullname);

		// Creates the parent chain as well, so fullname may contain a subfolder under the key
		// folder.
		File parentFile = partFile.getParentFile();
		if (!parentFile.exists()) {
			File parent = parentFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			parentFile.mkdirs();
		}
		if (!partFile.exists()) {
			partFile.createNewFile();
		}
		FileWriter fileW = null;
		BufferedWriter bw = null;
		try {
			fileW = new FileWriter(partFile);
			bw = new BufferedWriter(fileW);
			// SMIL parts get the extras string and a line break ahead of the text; other parts get
			// only the text.
			if (fullname.contains("smil")) {
				bw.write(extras);
				bw.newLine();
				bw.write(text);
			} else
				bw.write(text);
			bw.flush();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bw != null)
				bw.close();
			if (fileW != null)
				fileW.close();
		}
	}

	public static String getDir() throws FileNotFoundException {
		return applicationContext.getFilesDir().getAbsolutePath() + MMS_CACHE_DIR;
	}

	public static String zip(int pduId, String zipname) throws Exception {
		return zip(pduId + "", zipname);
	}

	public static String zip(String key, String zipname) throws Exception {
		String storageDir = getDir();
		File pduIdFile = new File(storageDir + key);
		if (!pduIdFile.exists())
			throw new FileNotFoundException();

		String baseDir = pduIdFile.getAbsolutePath();
		// Example: key 12 and zipname a.zip give <filesDir>/mms/12/tmp/a.zip, with the whole
		// folder <filesDir>/mms/12 as the zip source.
		String objFileName = storageDir + key + File.separator + MMS_TMP_DIR + File.separator + zipname;
		File objFile = new File(objFileName);
		File objParentFile = objFile.getParentFile();
		if (!objParentFile.exists())
			objParentFile.mkdirs();

		ZipManager manager = new ZipManager();
		manager.createZip(baseDir, objFileName);

		return objFileName;
	}

	/**
	 * Instance method, unlike its siblings. A missing key folder is created, but a missing archive
	 * throws FileNotFoundException.
	 */
	public void unZip(String key, String fullname) throws Exception {
		String storageDir = getDir();
		File pduIdFile = new File(storageDir + key);
		if (!pduIdFile.exists())
			pduIdFile.mkdirs();

		File zipFile = new File(storageDir + key + File.separator + fullname);
		if (!zipFile.exists())
			throw new FileNotFoundException();

		String sourceZip = zipFile.getAbsolutePath();
		String outFileName = pduIdFile.getAbsolutePath();

		ZipManager manager = new ZipManager();
		manager.releaseZipToFile(sourceZip, outFileName);

	}

	public boolean deleteDirByPduId(String key) throws FileNotFoundException {
		String storageDir = getDir();
		File pduIdFile = new File(storageDir + key);
		if (!pduIdFile.exists())
			throw new FileNotFoundException();
		boolean success = true;
		// Only plain files are removed and the key folder itself stays; any subfolder, or any file
		// that fails to delete, makes the result false.
		File[] tmp = pduIdFile.listFiles();
		for (File aTmp : tmp) {
			if (aTmp.isFile()) {
				if (!aTmp.delete()) {
					success = false;
				}
			} else
				success = false;
		}
		return success;
	}

	public static boolean deleteMmsCacheDir() throws FileNotFoundException {
		String storageDir = getDir();
		File dir = new File(storageDir);
		if (dir.exists()) {
			// 删除文件夹下的所有文件(包括子目录)
			return deleteCacheDir(dir);
		} else {
			return false;
		}

	}

	/**
	 * Depth-first: children are removed before dir. Their own delete results are ignored, so the
	 * return value shows only whether dir itself was deleted.
	 */
	public static boolean deleteCacheDir(File dir) throws FileNotFoundException {
		boolean success = true;
		File[] children = dir.listFiles();
		if (children.length == 0) {
            success = dir.delete();
		} else {
			for (File aChildren : children) {
                if (aChildren.isFile()) {
                    aChildren.delete();
                } else if (aChildren.isDirectory()) {
                    deleteCacheDir(aChildren);
                }
            }
            success = dir.delete();
		}
		return success;

	}

	public static String getTmpFilePath() throws FileNotFoundException {
		return getDir() + MMS_TMP_DIR;
	}

    public static File getZipFile(RequestMmsEntity result) throws IOException {
        //zip文件保存路径
        File tmpFile = new File(getTmpFilePath() + result.getAddress() + File.separator + result.getDate());
        tmpFile.getParentFile().mkdirs();
        if (!tmpFile.exists()) {
            tmpFile.createNewFile();
        }
        return tmpFile;
    }
}
