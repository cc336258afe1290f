/*
 * Writes an MMS backup package: paged protocol data as lines of one inner file, an info.mt meta
 * file, and files copied into mmsFileData. Every write first calls prepareExportDir, which sets
 * exportDir only on its first call. Later calls reuse that directory whatever arguments they pass,
 * so one writer instance serves one package. When a converFilePath is given, the package is built
 * in "<path>-tmp", and convert2RealFile renames it to drop that suffix. deleteFile removes the
 * default export directory for a given time and type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.io;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;

public class MmsPackageFileWriter extends PackageFileWriter {
	private static final String  		TAG				= "MmsPackageFileWriter";
	/**
	 * Also used by MmsPackageFileReader.getMmsDir, so both sides agree on this subdirectory name.
	 */
	public static final String 		MMS_DIR 		= "mmsFileData";

	private Context context ;
		
	/**
	 * Null until the first prepareExportDir call; every file path is resolved against it
	 * afterwards.
	 */
	private File exportDir;

	public MmsPackageFileWriter(String fullFilePath, String modeName) {
		super(fullFilePath, modeName);
		context = ContextUtil.getContext();
	}
		
	
    public Context getContext() {
		return context;
	}


	public void setContext(Context context) {
		this.context = context;
	}

	
	/**
	 * Any IOException during the copy, including a missing source file, is logged and swallowed,
	 * not thrown. The copy keeps the source's name, so a file of the same name in mmsDir is
	 * overwritten.
	 */
	public void copyToFile(File mmsFile  ,long backupTime, int fileType,String converFilePath)throws FileNotFoundException{
		prepareExportDir(backupTime, fileType,converFilePath);
		File mmsDir = initExportDir(MmsPackageFileWriter.MMS_DIR);
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = getFileInStream(mmsFile);
			out = getFileOutStream(new File(mmsDir, mmsFile.getName()));
			IOUtil.fromTo(in, out);
		} catch (IOException e) {
			LogUtil.e(TAG, "MmsPackageFileWriter.copyToFile IOException ", e);
		} finally {
			IOUtil.close(in, out);
		}
	}

	private FileInputStream getFileInStream(File formFile) throws FileNotFoundException{
		return new FileInputStream(formFile);
	}
	
	private FileOutputStream getFileOutStream(File toFile) throws FileNotFoundException{
		return new FileOutputStream(toFile);
	}
	
	@Override
	public void writeMetaData(Context context, long backupTime, int dataNumber,  String moduleName) throws IOException {
		SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
		info.backupTime = backupTime;
		info.dataNumber = dataNumber;
		info.moduleName = moduleName;
		writeMetaData(context, info);
	}
	@Override
	public void writeMetaData(Context context, SdcardBackupMetaInfo backupMeta)
			throws IOException {
		Writer writer = null;
		try {	
			prepareExportDir(backupMeta.backupTime, backupMeta.dataNumber,backupMeta.fileFullPath);
			File idFile = initExportFile("info.mt");
			// Opened without append, so each call replaces info.mt. Its text is what
			// MmsPackageFileReader.readMetaInfo reads back.
			writer = MmsUtil.outputStreamToWriter(new FileOutputStream(idFile));
			writer.write(backupMeta.toString());
		} finally {
			IOUtil.close(writer);
		}		
	}


	public void writeToFile(Protocol protocol, int callLogCount,long backupTime, int fileType, boolean encrypt,String converFilePath) throws IOException {
		Writer writer = null;
		try {
			prepareExportDir(backupTime, fileType,converFilePath);
			// The inner file name is derived from the export directory itself. The first page
			// (callLogCount 0, the page index) starts the file, each later page is added as a line.
			File logFile = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
			writer = MmsUtil.outputStreamToWriter(new FileOutputStream(logFile, callLogCount > 0));
			// The trailing newline is what lets the reader's readLine split the file into pages,
			// so protocol.toString() must not itself contain a newline.
			writer.write(protocol.toString() + "\n");
		} finally {
			IOUtil.close(writer);
		}
    }
	

	public boolean  deleteFile(long backupTime, int fileType) throws FileNotFoundException{
		// Builds the default path on its own, ignoring exportDir and any converFilePath, so a
		// "-tmp" directory is not affected.
		File exportDir = new File(SDCardBackupUtil.getExportFilePath(modeName, backupTime , fileType, format)) ;
		if(exportDir.exists()){
			return SDCardBackupUtil.deleteFile(exportDir);
		}
		return false;
	}
	
	private void prepareExportDir(long backupTime, int fileType,String converFilePath) throws FileNotFoundException {
		if (exportDir == null) {
			if(TextUtils.isEmpty(converFilePath)){
				// exportDir is still null here, and new File(null, path) uses path as given, so
				// the result is the full export path itself.
				exportDir = initExportDir(SDCardBackupUtil.getExportFilePath(modeName, backupTime , fileType, format));
			}else{
				// For example, converFilePath "/x/mms" gives the working directory "/x/mms-tmp".
				exportDir = initExportDir(converFilePath+"-tmp");
			}
		}
	}


	private File initExportDir(String relativePath) {
		File dir = new File(exportDir, relativePath);
		if (!dir.exists()) {
			boolean create = dir.mkdirs();
			if (!create) {
				LogUtil.w(TAG, "initExportDir- mkdirs failed");
			}
		}
		return dir;
	}

	/**
	 * Only builds the path; the file itself is created later when a stream opens it.
	 */
	private File initExportFile(String relativePath) throws IOException {
		File file = new File(exportDir, relativePath);
		return file;
	}
	
	@Override
	public boolean convert2RealFile() {
		File tmpDir = this.exportDir;
		if (tmpDir.exists() && tmpDir.getAbsolutePath().endsWith("-tmp")) {
			String path = tmpDir.getAbsolutePath();
			// Cuts at the last hyphen, which is the one before "tmp", so "/x/mms-tmp" becomes
			// "/x/mms".
			String realPath = path.substring(0, path.lastIndexOf("-"));
			File realDir = new File(realPath);

			boolean result = tmpDir.renameTo(realDir);
			LogUtil.d("#####", "convert2RealFile----------"+result);
			return result;
		}
		// Reached when the package was written to its default path, or the directory no longer
		// exists; nothing is renamed.
		return false;
	}

}
