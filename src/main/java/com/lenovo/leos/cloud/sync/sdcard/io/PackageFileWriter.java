/*
 * Writes a zip backup package made of data entries from Protocol objects and one "info.mt"
 * metadata entry. Whichever of writeToFile or writeMetaData runs first opens the output stream, at
 * a path built from the mode name, backup time, data count and format. The stream stays open
 * across calls until close runs or a write is made with isFinish set. After close the stream field
 * is null, so the next write opens a fresh stream, and new FileOutputStream truncates any file
 * already at that path.
 */
package com.lenovo.leos.cloud.sync.sdcard.io;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.task.Protocol;
import com.lenovo.leos.cloud.sync.sdcard.vo.SdcardBackupMetaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageFileWriter {

	private File exportFile = null;
	protected String modeName;
	protected String format;
	private ZipOutputStream zos = null;
	
	public PackageFileWriter(String modeName, String format){
		this.modeName = modeName;
		this.format = format;
	}
	
	/**
	 * Returns true only if a file existed at the computed path, which is built with data count 0,
	 * and that file was deleted.
	 */
	public boolean deleteFile(Context c, long backupTime) throws FileNotFoundException {
		File f = new File(SDCardBackupUtil.getExportFilePath(modeName, backupTime, 0, format));
		if(f.exists())
			return f.delete();
		else
			return false;
	}
	
	/**
	 * Works like the overload above but puts backupPath in place of the mode name as the first
	 * path argument.
	 */
	public boolean deleteFile(Context c, long backupTime, String backupPath) throws FileNotFoundException {
		File f = new File(SDCardBackupUtil.getExportFilePath(backupPath, backupTime, 0, format));
		if(f.exists())
			return f.delete();
		else
			return false;
	}
	
	public void writeToFile(Context c, Protocol p, int innerFileIndex, boolean isFinish) throws IOException {
		// Passes time 0 and count 0, which affect the path only if this call is the one that opens
		// the stream.
		writeToFile(c, p, innerFileIndex, 0L, 0, isFinish);
	}
	
	public void writeToFile(Context c, Protocol p, int innerFileIndex, long backupTimeInMillis, int dataCount, boolean isFinish) throws IOException {
		try{
			if (exportFile == null || zos == null) {
				exportFile = new File(SDCardBackupUtil.getExportFilePath(modeName, backupTimeInMillis, dataCount, format));
				zos = new ZipOutputStream(new FileOutputStream(exportFile));
			}
			byte[] data = p.toBytes();
			// A null payload adds no entry, but the finally block still closes the stream when
			// isFinish is set.
			if (data == null) {
				return;
			}
			ZipEntry ze = new ZipEntry(SDCardBackupUtil.getExportZipInnerFileName(exportFile, innerFileIndex));
			zos.putNextEntry(ze);
			zos.write(data);
			zos.closeEntry();
		}catch(IOException e){
			// Deletes the partial package before rethrowing, so a failed write leaves no
			// half-written file behind.
			if(exportFile != null && exportFile.exists()) {
				exportFile.delete();
			}
			throw e;
		}finally{
			if (isFinish) {
				close();
			}
		}
	}

	public void close() throws IOException{
		try{
			if (zos != null) {
				zos.close();
				zos=null;
			}
		} catch(IOException e){
			if(exportFile != null && exportFile.exists())
				exportFile.delete();
			throw e;
		}
	}
	
	public void writeMetaData(Context c, long backupTimeInMillis, int dataCount, String moduleName) throws IOException {
		SdcardBackupMetaInfo meta = new SdcardBackupMetaInfo();
		meta.backupTime = backupTimeInMillis;
		meta.dataNumber = dataCount;
		meta.moduleName = moduleName;
		writeMetaData(c, meta);
	}
	
	public void writeMetaData(Context c, SdcardBackupMetaInfo metaInfo) throws IOException {
		if(exportFile == null || zos == null) {
			exportFile = new File(SDCardBackupUtil.getExportFilePath(modeName, metaInfo.backupTime, metaInfo.dataNumber, format));
			zos = new ZipOutputStream(new FileOutputStream(exportFile));
		}
		ZipEntry ze = new ZipEntry("info.mt");
		zos.putNextEntry(ze);
		zos.write(metaInfo.toBytes());
		zos.closeEntry();
	}

}
