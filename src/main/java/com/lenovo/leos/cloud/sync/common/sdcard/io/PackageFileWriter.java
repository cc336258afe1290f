/*
 * Builds a zipped backup package one entry at a time. The first writeToFile or writeMetaData call
 * creates the file at a path from SDCardBackupUtil, using the mode name, backup time, data number
 * and format, and keeps the open ZipOutputStream in fields. Later calls append entries to that
 * same stream until isFinish is passed or close() is called, after which the next write starts a
 * new file. Metadata goes into a fixed "info.mt" entry, which PackageFileReader picks out by its
 * ".mt" suffix. Data entries are named from the file and an index.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.task.Protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageFileWriter {
	
	/**
	 * Set when the package is created and kept after close, so the error paths can still delete
	 * the file.
	 */
	private File exportFile = null;
	/**
	 * Null means the next write creates a fresh file. While it is open, the backupTime and
	 * dataNumber passed to later writes do not change the path.
	 */
	private ZipOutputStream zos = null;
	protected String modeName;
	protected String format;
	
	public PackageFileWriter(String modeName, String format){
		this.modeName = modeName;
		this.format = format;
	}

	public boolean deleteFile(Context context,long time) throws FileNotFoundException{
		// The path is rebuilt with a data number of 0 and the field values, and the context is
		// unused. Returns false when no such file exists or the delete fails.
		File deleteFile = new File(SDCardBackupUtil.getExportFilePath(modeName, time, 0, format));
		if(deleteFile.exists()){
			return deleteFile.delete();
		}
		return false;
	}
	
	/** The older form, without a context (the package path needs none). */
	public boolean deleteFile(long time) throws FileNotFoundException{
		return deleteFile(ApplicationUtil.getAppContext(), time);
	}

	public boolean deleteFile(Context context,long time, String modeName) throws FileNotFoundException{
		// The modeName parameter shadows the field, so this deletes a package of another mode that
		// uses this writer's format.
		File deleteFile = new File(SDCardBackupUtil.getExportFilePath(modeName, time, 0, format));
		if(deleteFile.exists()){
			return deleteFile.delete();
		}
		return false;
	}
	
	/**
	 * 将Protocol中的数据写入到文件，
	 * @param exporter
	 * @param index	-- 要写入的导出对象的下标
	 * @param isFinish	-- 是否结束文件写	入，如果有新的数据写入到同一个文件，这里需要设置为false
	 * @throws IOException
	 */
	public void writeToFile(Context context,Protocol exporter, int index, boolean isFinish) throws IOException{
		writeToFile(context,exporter, index, 0L, 0, isFinish);
	}
	/**
	 * 将Protocol中的数据写入到文件
	 * @param exporter -- 写入对象的导出器
	 * @param doIndex -- 要写入的导出对象的下标 
	 * @param isFinish -- 是否将数据写入结束，后续要将所有的数据写入同一个文件中，这里需要设置为false
	 * @throws IOException
	 */
	/** The older form, without a context. */
	public void writeToFile(Protocol exporter, int doIndex, long backupTime, int dataNumber, boolean isFinish) throws IOException{
		writeToFile(ApplicationUtil.getAppContext(), exporter, doIndex, backupTime, dataNumber, isFinish);
	}

	/**
	 * Only the call that opens the stream uses backupTime and dataNumber, to choose the file name.
	 * If toBytes returns null, no entry is written, but the finally block still closes the package
	 * when isFinish is true.
	 */
	public void writeToFile(Context context,Protocol exporter, int doIndex, long backupTime, int dataNumber, boolean isFinish) throws IOException{
		try{
			if(exportFile == null || zos == null){
				exportFile = new File(SDCardBackupUtil.getExportFilePath(modeName, backupTime, dataNumber, format));
				zos = new ZipOutputStream(new FileOutputStream(exportFile));
			}
			byte[] bytes = exporter.toBytes();
			if(bytes == null){
				return;
			}
			// The entry name depends on doIndex. Writing the same index twice into one file makes
			// ZipOutputStream throw a ZipException, which the catch below turns into deleting the
			// file.
			ZipEntry zipEntry = new ZipEntry(SDCardBackupUtil.getExportZipInnerFileName(exportFile, doIndex));
			zos.putNextEntry(zipEntry);
			zos.write(bytes);
			zos.closeEntry();
		}catch(IOException e){
			//出现异常，删除已经产生的导出文件
			StreamUtil.close(zos);
			// Clearing the stream makes the finally block skip close() and makes the next write
			// create a new file.
			zos = null;
			if(exportFile != null && exportFile.exists()){
				exportFile.delete();
			}
			throw e;
		}finally{
			 if(isFinish && zos != null){
				close();
			}
		}
	}
	
	
	/**
	 * 关闭创建的包文件
	 * @throws IOException
	 */
	public void close() throws IOException{
		// A successful close nulls the stream, so the next write begins a new package. If closing
		// fails, the half-written file is deleted and the exception is rethrown.
		try{
			if(zos != null){
				zos.close();
				zos = null;
			}
		}catch(IOException e){
			//出现异常，删除已经产生的文件
			if(exportFile != null && exportFile.exists()){
				exportFile.delete();
			}
			throw e;
		}
	}
	
	/**
	 * 单独写入元数据信息
	 * @param context
	 * @param backupTime	-- 备份的时间戳	
	 * @param dataNumber -- 备份文件内的数据量
	 * @param moduleName -- 本次备份的modulename
	 * @throws IOException
	 */
	public void writeMetaData(Context context, long backupTime, int dataNumber, String moduleName) throws IOException{
		// Wraps the three values in a meta info object; the path is chosen from its backupTime and
		// dataNumber only if no package is open yet.
		SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
		info.backupTime = backupTime;
		info.dataNumber = dataNumber;
		info.moduleName = moduleName;
		writeMetaData(context,info);
	}
	/** The older form, without a context. */
	public void writeMetaData(SdcardBackupMetaInfo info) throws IOException{
		writeMetaData(ApplicationUtil.getAppContext(), info);
	}

	/**
	 * Unlike writeToFile, this never closes the stream and does not delete the file on failure.
	 * The package is finished only by close() or by a writeToFile call with isFinish true. Calling
	 * it twice on one open stream would add a second "info.mt" entry.
	 */
	public void writeMetaData(Context context, SdcardBackupMetaInfo info) throws IOException{
		//是一个新的文件的概念：会使用不同的文件名
		if(exportFile == null || zos == null){
			exportFile = new File(SDCardBackupUtil.getExportFilePath(modeName, info.backupTime, info.dataNumber, format));
			zos = new ZipOutputStream(new FileOutputStream(exportFile));
		}
		ZipEntry zipEntry = new ZipEntry("info.mt");
		zos.putNextEntry(zipEntry);
		zos.write(info.toBytes());
		zos.closeEntry();
	}
}
