/*
 * Implements document storage on the root folder given by SearchSDCard. A write first picks a free
 * name under that root and checks, by canonical path, that the target stays inside it. The stream
 * write copies into a temporary file and renames it into place once complete, while the byte write
 * goes straight to the target. Reads open a file only if it exists, and the record lookup
 * delegates to FileDbManager.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager.FileDbManager;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.SearchSDCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentServiceImp implements DocumentService{
	private static final String TAG = "DocumentServiceImp";
	/**
	 * Bytes per read in the stream variant of writeFile; this also sets how often the progress
	 * listener is called, once per chunk.
	 */
	private final static int DOWNLOAD_BUFFER_SIZE = 4048;

	/**
	 * Copies the stream into name.tmp and renames it to the final name only after the last chunk,
	 * so a partial copy never sits under the real name. On cancel or any IOException the temp file
	 * is deleted before the exception is rethrown. The finally block closes both streams, so the
	 * caller must not reuse is. A null entity returns false and leaves the stream open.
	 */
	@Override
	public boolean writeFile(InputStream is,DocumentEntity entity,DocRestoreTask.OnWriteFileListener listener) throws IOException, UserCancelException {
		if(entity==null){
			return false;
		}
		String path = getOutputPath(entity);
		long sumReadByte = 0L;
		String temPath = path+".tmp";
		FileOutputStream fos = null;
		File tmp = new File(temPath);
		try {
			String root = SearchSDCard.getInstance().getRootPath();
			// Both paths are checked because the .tmp suffix gives a second path, and that one is
			// opened first.
			if (!isInsideDir(root, path) || !isInsideDir(root, temPath)) {
				throw new IOException("invalid document name: " + entity.getName());
			}
			fos = new FileOutputStream(tmp);
			byte bs[] = new byte[DOWNLOAD_BUFFER_SIZE];
			// Example: a 10000-byte stream read in full chunks reports 4048, 8096, then 10000 to
			// the listener; shorter reads just add more steps.
			int readByte = is.read(bs, 0, DOWNLOAD_BUFFER_SIZE);
			while (readByte != -1) {
				fos.write(bs, 0, readByte);
				sumReadByte += readByte;
				// Progress is the running byte count, total is the size the entity claims, and a
				// true return aborts the copy.
				if(listener.onWriteProgressChange(sumReadByte, entity.getSize())){
					throw new UserCancelException();
				}
				readByte = is.read(bs, 0, DOWNLOAD_BUFFER_SIZE);
			}
			fos.flush();
			tmp.renameTo(new File(path));
			return true;
		}catch(UserCancelException e){
			if(tmp!=null && tmp.exists()){
				boolean b = tmp.delete();
				LogUtil.d(TAG,"user cancel ,delete ("+b+") File:"+tmp.getAbsolutePath());
			}
			throw e;
		}catch(FileNotFoundException e){
			if(tmp!=null && tmp.exists()){
				boolean b = tmp.delete();
				LogUtil.d(TAG,"user cancel ,delete ("+b+") File:"+tmp.getAbsolutePath());
			}
			throw e;
		}catch(IOException e){
			if(tmp!=null && tmp.exists()){
				boolean b = tmp.delete();
				LogUtil.d(TAG,"user cancel ,delete ("+b+") File:"+tmp.getAbsolutePath());
			}
			throw e;
		}
		finally {
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * Creates the root if needed. When the name is already taken and has a dot, the current time
	 * goes before the extension, so notes.txt becomes notes(<time>).txt.
	 */
	private String getOutputPath(DocumentEntity entity) {
		File outPath = new File(SearchSDCard.getInstance().getRootPath());
		if(!outPath.exists()){
			outPath.mkdirs();
		}
		String name = entity.getName();
		File file = new File(outPath,name);
		if(file.exists()){
			int i = name.lastIndexOf('.');
			if(i!=-1){
				String dName = name.substring(0,i);
				String lName = name.substring(i, name.length());
				String nTime = getCurrentTime();
				name = dName + "("+nTime+")" +lName;
			}
		}
		return outPath+File.separator+name;
	}
	
	/**
	 * Compares canonical forms, so .. segments and links are resolved before the check. The
	 * trailing separator keeps a sibling such as /root2/x from matching /root, and the root itself
	 * does not count as inside.
	 */
	private static boolean isInsideDir(String dir, String path) throws IOException {
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return new File(path).getCanonicalPath().startsWith(base);
	}

	public static String getCurrentTime() {
		// The pattern runs down to milliseconds, so renames of the same name in different
		// milliseconds get different suffixes.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		Date date = new Date(System.currentTimeMillis());
		String time = sdf.format(date);
		return time;
	}
	
	/**
	 * Returns the extension with its dot, e.g. .pdf for a.pdf. It returns null when there is no
	 * dot, or when the only dot is the first character as in .profile.
	 */
	public String findType(String name) {
		int i = name.lastIndexOf('.');
		if(i>0){
			return name.substring(i, name.length());
		}
		return null;
	}

	/**
	 * Writes straight to the target with no temp file. The containment check may throw, but any
	 * failure while opening or writing becomes false; only the close can still throw.
	 */
	@Override
	public boolean writeFile(byte[] bs,DocumentEntity entity) throws IOException {
		String path = null;
		if(entity==null){
			return false;
		}
		path = getOutputPath(entity);
		if (!isInsideDir(SearchSDCard.getInstance().getRootPath(), path)) {
			throw new IOException("invalid document name: " + entity.getName());
		}
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(new File(path));
			fos.write(bs);
			fos.flush();
		}catch (Exception e) {
			return false;
		}finally{
			if(fos!=null)
				fos.close();
		}
		return true;
	}

	@Override
	public InputStream readFile2InputStream(String path) throws FileNotFoundException{
		File file = new File(path);
		if(file.exists())
			return new FileInputStream(file);
		return null;
	}

	@Override
	public byte[] readFile2Byte(String path) throws IOException{
		// For a missing file, IOUtil.readBytes receives null from readFile2InputStream.
		return IOUtil.readBytes(readFile2InputStream(path));
	}

	@Override
	public Set<String> searchAllV2(Context context) {
		// Reads the stored set of file paths rather than scanning storage.
		return FileDbManager.getAll(context);
	}
	
	@Override
	public Map<DocumentTypeEnum, List<DocumentEntity>> searchAll() {
		SearchSDCard.getInstance().searchAll();
		return null;
	}

	@Override
	public Map<DocumentTypeEnum, List<DocumentEntity>> searchItemByPath(String rootPath) {
		return null;
	}

}
