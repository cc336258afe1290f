/*
 * Reads a zip backup package from the path given at construction. readMetaInfo returns the text of
 * the first entry whose name ends in ".mt". read passes every other entry, in archive order, to a
 * ReaderCallback as one UTF-8 string. Both public entry points first check the path through
 * prepareReadFile, so an unset path fails with FileNotFoundException before any file is opened.
 */
package com.lenovo.leos.cloud.sync.sdcard.io;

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

	
	protected String filePath;
	public PackageFileReader(String filePath){
		this.filePath=filePath;
	}	
	
	
	public String readMetaInfo() throws IOException{
		return readMetaInfo(prepareReadFile());
	}
	
	/**
	 * Scans the entries in order and stops at the first ".mt" match, so for entries "1.dat" then
	 * "info.mt" it returns the text of info.mt. An archive with no such entry yields an empty
	 * string rather than an exception.
	 */
	protected String readMetaInfo(String file) throws IOException{
		File f=new File(file);
		ZipInputStream zis=null;
		try{
			zis=new ZipInputStream(new FileInputStream(f));
			for(ZipEntry ze; (ze=zis.getNextEntry()) != null;){
				if(ze.getName().endsWith(".mt")){
					String json=readInputStream(zis);
					zis.closeEntry();
					return json;
				}
				zis.closeEntry();
			}
			return "";
		}finally{
			IOUtil.close(zis);
		}
		
	}
	
	/**
	 * Rejects a null or empty path with FileNotFoundException. Any other string is returned as is,
	 * without checking that the file exists.
	 */
	private String prepareReadFile() throws FileNotFoundException{
		String file=this.filePath;
		if(TextUtils.isEmpty(file)){
			throw new FileNotFoundException(
					"import file is null");
		}
		return file;
	}
	
	public void read(ReaderCallback readerCB) throws IOException, JSONException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException{
		readFile(readerCB, prepareReadFile());
		
	}
	
	protected void readFile(ReaderCallback readerCB, String file) throws FileNotFoundException, IOException, JSONException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, UserCancelException{
		File f=new File(file);
		ZipInputStream zis=null;
		try{
			zis=new ZipInputStream(new FileInputStream(f));
			for(ZipEntry ze; (ze=zis.getNextEntry()) != null;){
				// Metadata entries are skipped here so the callback sees only data entries. Each
				// call gets a whole entry at once, so memory use grows with the largest entry.
				if(!ze.getName().endsWith(".mt")){
					readerCB.onReadEntry(readInputStream(zis));
				}
				zis.closeEntry();
			}
		}finally{
			if(zis!=null){
				zis.close();
			}
		}
		
	}
	
	/**
	 * Reads 1 KB at a time until the zip stream reports the end of the current entry, then decodes
	 * all the collected bytes as UTF-8.
	 */
	protected String readInputStream(InputStream is) throws IOException{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buff=new byte[1024];
		int read=is.read(buff);
		while(read > 0){
			bos.write(buff, 0, read);
			read=is.read(buff);
		}
		bos.flush();
		return new String(bos.toByteArray(), "UTF-8");
	}
	
	public boolean existsFile(){
		File f = new File(filePath);
		return f.exists();
	}
	
	public interface ReaderCallback{
		public void onReadEntry(String content) throws FileNotFoundException, JSONException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, IOException, UserCancelException;
	}

}
