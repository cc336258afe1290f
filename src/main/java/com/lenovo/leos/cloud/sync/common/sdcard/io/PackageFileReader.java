/*
 * Reads a zipped backup package from the path given at construction. The first entry whose name
 * ends in ".mt" is returned as a raw UTF-8 string of metadata, and every other entry is decoded
 * the same way and passed to a ReaderCallback one at a time, in archive order. Both public reads
 * first reject an empty path through prepareReadFile. Each then opens its own ZipInputStream, so
 * the two can be called in either order and more than once.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class PackageFileReader {
	//导入的文件的路径
	protected String filePath;
	
	public PackageFileReader(String filePath){
		this.filePath  = filePath;
	}
	/**
	 * 读取备份文件的元数据信息，返回的数据是原始的string,由上层逻辑处理
	 * @return
	 * @throws IOException
	 */
	public String readMetaInfo() throws IOException{
		String packageFile = prepareReadFile();
		return readMetaInfo(packageFile);
	}
	
	/**
	 * Stops at the first entry named with ".mt"; any later ".mt" entries are never read. If none
	 * is found the result is the empty string rather than null, so a missing metadata entry looks
	 * the same as an empty one.
	 */
	protected String readMetaInfo(String packageFile) throws IOException{
		ZipInputStream zis = null;
		File importFile = new File(packageFile);
		String metaInfoString ="";
		try {
			zis = new ZipInputStream(new FileInputStream(importFile));
			ZipEntry entry = null;
			
			//查找元数据信息的内容
			while((entry = zis.getNextEntry()) != null){
				if(entry.getName().endsWith(".mt")){
					//读取出元数据文件的内容
					metaInfoString = readInputStream(zis);
					zis.closeEntry();
					//后续元数据文件不读取
					break;
				}
				// An entry that is not metadata is closed without being read, which skips its data
				// before getNextEntry moves on.
				zis.closeEntry();
			}
		} finally{
			// Runs even when reading throws, so the file handle is released while the IOException
			// still reaches the caller.
			IOUtil.close(zis);
		}
		return metaInfoString;
	}
	
	/**
	 * Only a null or empty path is rejected here; a path naming no file passes and fails later
	 * when FileInputStream throws FileNotFoundException.
	 */
	private String prepareReadFile() throws FileNotFoundException{
		String packageFile=null;
		packageFile = filePath;
		if(TextUtils.isEmpty(packageFile)){
			throw new FileNotFoundException("import file is null");
		}
		return packageFile;
	}
	/**
	 * 设计为面向回调的读取
	 * @param callback
	 * @throws IOException
	 * @throws JSONException
	 * @throws IllegalArgumentException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws UserCancelException 
	 */
	public void read(ReaderCallback callback) throws IOException, JSONException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException{
		String packageFile = prepareReadFile();
		readFile(callback, packageFile);
	}
	
	/**
	 * Each data entry is read fully into memory and handed to the callback before the next entry
	 * is opened. An exception from the callback stops the loop, and the finally block still closes
	 * the stream.
	 */
	protected void readFile(ReaderCallback callback, String packageFile) throws FileNotFoundException, IOException, JSONException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException{
		ZipInputStream zis = null;
		File importFile = new File(packageFile);
		try {
			zis = new ZipInputStream(new FileInputStream(importFile));
			ZipEntry entry = null;
			
			//遍历除元数据以外的数据条目
			while((entry = zis.getNextEntry()) != null){
				if(!entry.getName().endsWith(".mt")){
					//读取出数据条目的内容
					String jsonContent = readInputStream(zis);
					callback.onReadEntry(jsonContent);
				}
				zis.closeEntry();
			}
		} finally{
			if(zis != null){
				zis.close();
			}
		}
	}
	
	/**
	 * Reads in 1024-byte chunks until read returns zero or less, which for a ZipInputStream marks
	 * the end of the current entry. For example, a 2500-byte entry might arrive as 1024, 1024 and
	 * 452 bytes before -1, and is then decoded as UTF-8.
	 */
	protected String readInputStream(InputStream is) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bf = new byte[1024];
		int len = is.read(bf);
		while(len > 0){
			baos.write(bf, 0, len);
			len = is.read(bf);
		}
		
		baos.flush();
		return new String(baos.toByteArray(), "UTF-8");
	}
	
	/**
	 * 检查导入文件是否存在
	 * @return
	 */
	public boolean existsFile(){
		// Unlike the read methods this does no empty-path check; a null filePath makes the File
		// constructor throw NullPointerException.
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * Called on the thread that runs read, once per entry that is not metadata, with that entry's
	 * full text.
	 */
	public interface ReaderCallback{

		/**
		 * 读取到一条存档数据的回调,数据是json数据，由上层处理
		 * @param jsonContent
		 * @throws FileNotFoundException
		 * @throws JSONException
		 * @throws IllegalArgumentException
		 * @throws ClassNotFoundException
		 * @throws NoSuchMethodException
		 * @throws InstantiationException
		 * @throws IllegalAccessException
		 * @throws InvocationTargetException
		 * @throws IOException
		 * @throws UserCancelException 
		 */
		void onReadEntry(String jsonContent) throws FileNotFoundException,
				JSONException, IllegalArgumentException,
				ClassNotFoundException, NoSuchMethodException,
				InstantiationException, IllegalAccessException,
				InvocationTargetException, IOException, UserCancelException;
		
	}
	
}
