/*
 * Builds a zip backup package entry by entry through one ZipOutputStream held by the instance.
 * initWriteFile opens the stream on first use, either at the path SDCardBackupUtil derives from
 * mode name, time, sequence and format, or at a given path with ".tmp" appended. writeToFile and
 * writeMetaData then add data entries and the "info.mt" meta entry. The stream stays open between
 * calls until writeToFile runs with isEndWriterOrNot true or close is called; the next write after
 * that opens a new file. convert2RealFile then renames a ".tmp" package to its final name.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageFileWriter {

    public static final String TEM_FILE_STR = ".tmp";//tmp frag
    public static final String TEM_DIR_STR = "-tmp";//tmp frag
    private static final String TAG ="PackageFileWriter";

    /**
     * Passed to SDCardBackupUtil to build the default package and delete paths.
     */
    protected String modeName;
    /**
     * Set by initWriteFile and kept after the stream closes, so convert2RealFile and the cleanup
     * paths can still reach the file.
     */
    private File exportFile = null;
    /**
     * Null whenever no package is open; initWriteFile opens a new stream only in that state.
     */
    private ZipOutputStream zos = null;
    /**
     * Set by convert2RealFile to the path without ".tmp", even when the rename itself returned
     * false.
     */
    private String realFileName;
    protected String format;

    public PackageFileWriter(String modeName,String format) {
        this.modeName = modeName;
        this.format = format;
    }

    /**
     * With an empty packageFilePath the target is the default path for dateTime with sequence 0,
     * so packages written with another fileSeq are not reached this way. A given path is deleted
     * as written, without the ".tmp" suffix that initWriteFile adds. Returns false when nothing
     * exists there.
     */
    public synchronized boolean deleteFile(Context context, long dateTime, String packageFilePath) throws FileNotFoundException {
        File file;
        if(TextUtils.isEmpty(packageFilePath)) {
            file = new File(SDCardBackupUtil.getExportFilePath(modeName, dateTime, 0,format));
        } else {
            file = new File(packageFilePath);
        }
        if (file.exists()) {
            if (file.isFile()) {
                return file.delete();
            } else if (file.isDirectory()) {
                return deleteDir(file);
            }
        }
        return false;
    }
    /**
     * Delete the given file, or the given folder with all of its content.
     *
     * @param dir A file or folder
     * @return boolean Returns "true" if the file or folder itself was deleted.
     */

    public boolean deleteDir(File dir) {

        if (dir.exists()) {
            if (dir.isFile()) {

                return dir.delete();

            } else if (dir.isDirectory()) {

                File[] files = dir.listFiles();

                // listFiles returns null on an I/O error or when access is denied; the folder is
                // then left untouched.
                if (files == null) {
                    return false;
                }

                // Delete all files in the target folder

                for (int i = 0; i < files.length; i++) {
                    // Child results are ignored; if any child stays, the folder is not empty and
                    // the final delete returns false.
                    deleteDir(files[i]);
                }

            }

            // Delete the target folder

            return dir.delete();
        }

        return false;
    }
    /**
     * Same as the three-argument form with an empty path, but not synchronized.
     */
    public boolean deleteFile(Context context, long dateTime) throws FileNotFoundException {
        File file = new File(SDCardBackupUtil.getExportFilePath(modeName, dateTime, 0,format));
        if (file.exists()) {
            if (file.isFile()) {
                return file.delete();
            } else if (file.isDirectory()) {
                return deleteDir(file);
            }
        }
        return false;
    }

    public File getExportFile() {
        return exportFile;
    }
    /**
     * If no package is open yet, the one opened is the default path for dateTime 0 and sequence 0.
     */
    public void writeToFile(Context context, Protocol protocol, int splitIndex, boolean isEndWriterOrNot) throws IOException {
        writeToFile(context, protocol, splitIndex, 0, 0, isEndWriterOrNot,null);
    }
    /**
     * Only the first call opens the package. Later calls reuse the open stream and ignore
     * dateTime, fileSeq and packageFilePath. On IOException the stream is closed, the package file
     * is deleted and the exception is rethrown.
     */
    public void writeToFile(Context context, Protocol protocol, int splitIndex, long dateTime, int fileSeq,
                            boolean isEndWriterOrNot/*用于多个列表循环多次创建文件夹时 是否在此创建文件之后关闭流*/,String packageFilePath) throws IOException {
        try {
            initWriteFile(context, dateTime, fileSeq, packageFilePath);
            String fileName = SDCardBackupUtil.getExportZipInnerFileName(exportFile, splitIndex);

            ZipEntry zipEntry = new ZipEntry(fileName);
            zos.putNextEntry(zipEntry);
            byte[] bytesBuffByte = protocol.toBytes();
            // A null payload still leaves an empty entry in the archive.
            if (bytesBuffByte != null) {
                zos.write(bytesBuffByte);
            }
            zos.closeEntry();

        } catch (IOException e) {
            // zos is set to null so the finally block does not close it again and the next call
            // opens a new stream.
            IOUtil.close(zos);
            zos = null;
            deleteFile(exportFile);
            throw e;
        } finally {
            // Closing writes the zip central directory; a file still open or never closed is not a
            // complete archive.
            if(isEndWriterOrNot) {
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        // A failed close leaves an incomplete archive, so the package is deleted
                        // before rethrowing.
                        deleteFile(exportFile);
                        throw e;
                    }
                    zos = null;
                }
            }
        }
    }
    /**
     * Does nothing if writeToFile already closed the stream. If closing fails, the package file is
     * deleted.
     */
    public void close() throws IOException{
        try {
            if (zos != null) {
                zos.close();
                zos = null;
            }
        } catch (IOException e) {
            deleteFile(exportFile);
            throw e;
        }
    }
    /**
     * A failed delete is only logged, so callers still see the original exception.
     */
    private void deleteFile(File exportFile) {
        if (null != exportFile && exportFile.exists()) {
            if (!exportFile.delete()) {
                LogUtil.w(TAG,"Delete file failed! file: "+exportFile.getAbsolutePath());
            }
        }
    }

    /**
     * Packs the values into a SdcardBackupMetaInfo without fileFullPath, so if no package is open
     * the default path is used. fileSeq becomes dataNumber, which the finder later reads as
     * backupNumber, and metaData becomes the module name.
     */
    public void writeMetaData(Context context, long dateTime, int fileSeq, String metaData) throws IOException {
        SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
        info.backupTime = dateTime;
        info.dataNumber = fileSeq;
        info.moduleName = metaData;
        this.writeMetaData(context, info);
    }
    /**
     * Adds "info.mt", which PackageFileReader finds by its ".mt" suffix. The stream is left open,
     * so a close or a final writeToFile must follow. Unlike writeToFile, a failure here leaves
     * both the stream and the file in place.
     */
    public void writeMetaData(Context context, SdcardBackupMetaInfo info) throws IOException {
        String packageFilePath = info.fileFullPath;
        initWriteFile(context, info.backupTime, info.dataNumber, packageFilePath);
        String fileName = "info.mt";
        ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);

        byte[] data = info.toBytes();
        zos.write(data);
        zos.closeEntry();

    }
    /**
     * Does nothing while a stream is open. Otherwise a given path gets ".tmp" appended: "/x/a.zip"
     * becomes "/x/a.zip.tmp", which convert2RealFile later renames back to "/x/a.zip". Opening
     * with FileOutputStream empties any file already at that path.
     */
    public void initWriteFile(Context context, long dateTime, int fileSeq, String packageFilePath) throws IOException {
        if (exportFile == null || zos == null) {

            if(TextUtils.isEmpty(packageFilePath)) {
                exportFile = new File(SDCardBackupUtil.getExportFilePath(modeName, dateTime, fileSeq,format));
            } else {
                String filename = packageFilePath + PackageFileWriter.TEM_FILE_STR;
                exportFile = new File(filename);
            }
            File dirFile = null;
            // The do/while(false) runs once and only groups the steps.
            do {
                 dirFile = exportFile.getParentFile();
                // A path made of a single relative name has no parent directory to create.
                if(dirFile == null) {
                    String log = "no available parent dir, error file path :" + exportFile.getPath();
                    LogUtil.e(TAG, "---"+log);
                    throw new IOException(log);
                }
                // The result of mkdirs is ignored here; the exists check below picks the branch.
                dirFile.mkdirs();
                if (dirFile.exists()) {
                    try{
                        zos = new ZipOutputStream(new FileOutputStream(exportFile));
                    }catch(FileNotFoundException e){
                        try {
                            String log = "waiting 0.5s for system flush directory to file system :" + exportFile.getPath();
                            LogUtil.e(TAG, "---try1:"+log);
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            // nothing todo
                        }
                        // mkdirs returns false when the directory already exists, so isDirectory
                        // decides whether this is a real failure.
                        if(!dirFile.mkdirs() && !dirFile.isDirectory()){
                            String log = "tried to creat parent dir , but failed :" + exportFile.getPath()+" :parent exist="+dirFile.exists();
                            LogUtil.e(TAG, "---try1:"+log);
                            throw e;
                        }
                        try {
                            zos = new ZipOutputStream(new FileOutputStream(exportFile));
                        }catch(FileNotFoundException e1){
                            String log = "tried to creat exportfile again , but failed :" + exportFile.getPath()+" :parent exist="+dirFile.exists();
                            LogUtil.e(TAG, "---try1:"+log);
                            throw e1;
                        }
                    }
                }else {
                    // The parent still did not exist after the first mkdirs, so a second attempt
                    // is made before the same wait-and-retry open.
                    if(!dirFile.mkdirs()) {
                        if (!dirFile.isDirectory()) {
                            String log = "tried best to creat parent dir, but failed :" + exportFile.getPath()+" :parent exist="+dirFile.exists();
                            LogUtil.e(TAG, "---"+log);
                            throw new IOException(log);
                        }
                    }
                    try {
                        zos = new ZipOutputStream(new FileOutputStream(exportFile));
                    }catch (FileNotFoundException e){

                        try {
                            String log = "waiting 0.5s for system flush directory to file system :" + exportFile.getPath();
                            LogUtil.e(TAG, "---"+"try2:"+log);
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            // nothing todo
                        }

                        if(!dirFile.mkdirs() && !dirFile.isDirectory()){
                            String log = "tried to creat parent dir , but failed :" + exportFile.getPath()+" :parent exist="+dirFile.exists();
                            LogUtil.e(TAG, "---try2:"+log);
                            throw e;
                        }
                        try {
                            zos = new ZipOutputStream(new FileOutputStream(exportFile));
                        }catch(FileNotFoundException e1){
                            String log = "tried to creat exportfile again , but failed :" + exportFile.getPath()+" :parent exist="+dirFile.exists();
                            LogUtil.e(TAG, "---try2:"+log);
                            throw e1;
                        }
                    }

                }

            }while(false);
        }
    }

    /**
     * Only a package whose path ends in ".tmp" is renamed, by cutting at the last dot:
     * "/x/a.zip.tmp" becomes "/x/a.zip". Any other path, or a missing file, returns false.
     * Exceptions are printed and also give false.
     */
    public boolean convert2RealFile() {

        try {
            String path = null;
            if (exportFile != null && exportFile.exists()) {
                path = getExportFile().getAbsolutePath();
                if (!TextUtils.isEmpty(path)
                        && path.endsWith(TEM_FILE_STR)) {
                    String parentFilePath = getExportFile().getAbsolutePath();
                    int lastDotIndex = parentFilePath.lastIndexOf(".");
                    parentFilePath = parentFilePath.substring(0, lastDotIndex);
                    File parentFile = new File(parentFilePath);

                    boolean result = getExportFile().renameTo(parentFile);
                    realFileName = parentFilePath;
                    LogUtil.d("#####", "convert2RealFile----------" + result);
                    return result;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null until convert2RealFile has handled a ".tmp" package.
     */
    public String getRealFileName() {
        return realFileName;
    }

}
