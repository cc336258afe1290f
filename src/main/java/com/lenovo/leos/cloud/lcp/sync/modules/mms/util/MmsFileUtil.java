/*
 * Manages per-message files under the app's internal files directory. Content for a message id is
 * written into its own folder. That folder can be zipped into a shared tmp folder or refilled by
 * unzipping, and single folders or the whole cache can be deleted. Every path starts from getDir,
 * which reads the context stored by setApplicationContext, so that call must come before any
 * method that builds a path. The putTempFile variants create missing folders and files through
 * createDirectory and createFile before writing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * 彩信的文件目录结构为：
 * 
 * mms/ mms/456/ mms/456/abc/ mms/tmp
 * 
 * 其中456为彩信id
 */

public class MmsFileUtil {
    public static final String TAG = "MmsFileUtil";
    public static final String MMS_CACHE_DIR = "/mms/";
    public static final String MMS_TMP_DIR = "tmp";
    private static Context applicationContext;

    public static void setApplicationContext(Context applicationContext) {
        // The first non-null context wins; later calls cannot replace it.
        if(MmsFileUtil.applicationContext == null) {
            MmsFileUtil.applicationContext = applicationContext;
        }
    }

    /**
     * 将一个文件保存到临时文件目录
     * 
     * @param pduId
     * @param fileName
     * @param file
     */
    public static void putTempFile(int pduId, String fileName, File file) throws IOException {
        // Opens the source file and closes it in finally after copying, because the stream
        // overload leaves input streams open.
        InputStream fis = new FileInputStream(file);
        try {
            putTempFile(pduId + "", fileName, fis);
        } finally {
            IOUtil.close(fis);
        }

    }

    /**
     * 将一个文件保存到临时文件目录
     * 
     * @param pduId
     * @param fileName
     * @param is
     */
    public static void putTempFile(String pduId, String fileName, InputStream is)
            throws IOException {
        // The folder is getDir() plus the id, e.g. id "456" gives <files>/mms/456, and the file
        // sits directly inside it. An existing file of that name is overwritten, since
        // FileOutputStream truncates it.
        File parentDirectory = new File(getDir() + pduId);
        createDirectory(parentDirectory);
        File file = new File(parentDirectory, fileName);
        createFile(file);
        OutputStream fos = new FileOutputStream(file);
        try {
            IOUtil.fromTo(is, fos, false/* inputstream自个关吧 */);
        } finally {
            IOUtil.close(fos);
        }
    }
     /**
      * Writes text as UTF-8 through MmsUtil.outputStreamToWriter. For names containing "smil", the
      * content type name goes on its own first line before the data. IOExceptions are logged and
      * rethrown; any other exception is only logged, so the caller sees a normal return.
      */
     public static void putTempFile(String pduId, String fileName, String data,String contentTypeName)
                throws IOException {
            File parentDirectory = new File(getDir() + pduId);
            createDirectory(parentDirectory);
            File file = new File(parentDirectory, fileName);
            createFile(file);
            Writer out = null;
            BufferedWriter writer = null;
            try {
                out = MmsUtil.outputStreamToWriter(new FileOutputStream(file));
                writer = new BufferedWriter(out);
                if (fileName.contains("smil")){
                    writer.write(contentTypeName);
                    writer.newLine();
                    writer.write(data);
                }else {
                    writer.write(data);
                }

                writer.flush();

            } catch (IOException e) {
                LogUtil.e(TAG, " putTempFile Exception", e);
                throw e;
            } catch (Exception e) {
                LogUtil.e(TAG, " putTempFile Exception", e);
            } finally {
                // Closes both the buffered writer and the underlying writer, whether writing
                // succeeded or not.
                IOUtil.close(writer,out);
            }
     }

    public static String getDir() {
        // Needs setApplicationContext to have stored a context first. The result ends with a
        // slash, so ids and names are appended without adding a separator.
        return applicationContext.getFilesDir().getAbsolutePath() + MMS_CACHE_DIR;
    }

    /**
     * 将临时文件目录中的内容压缩为zip文件，并且返回zip文件的绝对路径。
     * 
     * @param pduId
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String zip(int pduId, String fileName) throws IOException {
        return zip(pduId + "", fileName);
    }

    /**
     * 将临时文件目录中的内容压缩为zip文件，并且返回zip文件的绝对路径。
     * 
     * @param pduId
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String zip(String pduId, String fileName) throws IOException {
        // Throws FileNotFoundException unless the message folder exists. The archive is written
        // into the tmp folder under getDir, created if missing, and the dest string built here is
        // returned.
        String cacheDir = getDir();
        File parentDirectory = new File(cacheDir + pduId);
        if (!parentDirectory.exists()) {
            throw new FileNotFoundException();
        }
        String src = parentDirectory.getAbsolutePath();
        String dest = cacheDir + File.separator + MMS_TMP_DIR + File.separator + fileName;
        File file = new File(dest);
        createDirectory(file.getParentFile());
        new ZipManager().createZip(src, dest);
        return dest;
    }

    /**
     * 将临时文件目录中的内容解压到临时文件目录中
     * 
     * @param pduId
     * @param fileName
     * @throws IOException
     */
    public void unZip(String pduId, String fileName) throws IOException {
        // The archive must already sit inside the message folder; its entries are extracted into
        // that same folder beside it.
        File parentDirectory = new File(getDir() + pduId);
        createDirectory(parentDirectory);
        File file = new File(parentDirectory, fileName);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        String src = file.getAbsolutePath();
        new ZipManager().releaseZipToFile(src, parentDirectory.getAbsolutePath());
    }

    /**
     * 删除指定彩信目录中的文件。
     * 
     * @param pduId
     * @return
     */
    public boolean deleteDirByPduId(String pduId) {
        // Returns false for a missing folder and true for an empty one; the folder itself is kept.
        File bcakupFile = new File(getDir() + pduId);

        if (!bcakupFile.exists()) {
            return false;
        }
        File[] files = bcakupFile.listFiles();
        boolean result = true;

        if (null != files && files.length != 0) {
            for (File file : files) {
                // Only direct entries are handled: a subdirectory fails isFile, so it is not
                // deleted and turns the result false. The &= still evaluates its right side, so
                // later files are deleted even after one fails.
                result &= file.isFile() && file.delete();
            }
        }
        return result;
    }

    /**
     * 删除彩信的缓存目录
     */
    public static boolean deleteMmsCacheDir() {
        // Returns false when the cache folder does not exist, otherwise whatever deleteCacheDir
        // reports.
        try {
            String cacheDir = getDir();
            File file = new File(cacheDir);
            if (file.exists()) {
                boolean result = deleteCacheDir(file);
                return result;
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, " deleteMmsCacheDir FileNotFoundException", e);
        }
        return false;
    }

    /**
     * Deletes files and recurses into subfolders before deleting dir itself. Failures on children
     * are not checked; the return value only says whether dir was finally removed, which fails if
     * anything remained inside.
     */
    public static boolean deleteCacheDir(File dir) throws FileNotFoundException {

        File[] files = dir.listFiles();
        boolean result = false;
        if (null != files && files.length != 0) {
            // 遍历并删除文件
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteCacheDir(file);
                }
            }
            result = dir.delete(); // 删除空目录
        } else {
            // 如果是空目录，则直接删除并返回
            result = dir.delete();
        }
        return result;
    }

    /**
     * 获得临时文件路径
     * 
     * @return
     * @throws FileNotFoundException
     */
    public static String getTmpFilePath() throws FileNotFoundException {
        // No trailing separator is added, so whatever is appended next joins the last name
        // segment.
        return MmsFileUtil.getDir() + MMS_TMP_DIR;
    }

    /**
     * 获取彩信对应的备份文件，包括创建该文件及所有上级目录
     * 
     * @param requestPduInfo
     * @return
     * @throws IOException
     */
    public static File getZipFile(RequestMmsEntity requestPduInfo) throws IOException {
        // The address is joined directly to the tmp folder name and the date becomes a child:
        // address "123" and date "456" give <files>/mms/tmp123/456.
        File mmsFile = new File(getTmpFilePath() + requestPduInfo.getAddress() + File.separator
                + requestPduInfo.getDate());
        // Canonical paths resolve "." and ".." segments, so an address or date whose ".." segments
        // lead out of the mms folder fails this check with IOException. The trailing separator
        // stops a sibling folder whose name merely starts with mms from passing.
        String basePath = new File(getDir()).getCanonicalPath() + File.separator;
        if (!mmsFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid mms file path");
        }
        // Creates parents and an empty file only when absent; an existing file is returned
        // unchanged.
        if (!mmsFile.exists()) {
            createFile(mmsFile);
        }
        return mmsFile;
    }

    /**
     * 创建文件夹，如果已存在，则不创建
     * 
     * @param directory
     */
    public static void createDirectory(File directory) throws IOException {
        // A failed mkdirs becomes an IOException, so callers stop before writing into a folder
        // that could not be made.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException("Create directory failed");
            }
        }
    }

    /**
     * 创建文件，如果已存在，则不创建
     * 
     * @param file
     * @throws IOException
     */
    public static void createFile(File file) throws IOException {
        // Parent folders are made first; an existing file is left as is, and either creation
        // failing throws IOException.
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                throw new IOException("Create file failed");
            }
        }

        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException("Create file failed");
            }
        }
    }
}
