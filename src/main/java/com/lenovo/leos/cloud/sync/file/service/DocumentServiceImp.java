/*
 * Implements DocumentService by writing documents into the root folder that SearchSDCard reports
 * and by reading files from plain paths. Both write methods go through getOutputPath, which drops
 * any directories from the entity's name and adds a timestamp when a file of that name already
 * exists. Listing calls go straight to SearchSDCard for a full scan or to FileDbManager for the
 * saved set.
 */
package com.lenovo.leos.cloud.sync.file.service;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.manager.FileDbManager;
import com.lenovo.leos.cloud.sync.file.task.DocDownloadTask;
import com.lenovo.leos.cloud.sync.file.util.SearchSDCard;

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
     * Copies the stream in 1024-byte chunks and, after each chunk, reports percent written of the
     * entity's size, e.g. 512 of 2048 bytes gives 25.0. A true reply from the listener throws
     * UserCancelException. Any failure deletes the partial file and rethrows, and both streams are
     * closed on every path.
     */
    @Override
    public boolean writeFile(InputStream input, DocumentEntity docEntity, DocDownloadTask.OnWriteFileListener onWriteFileListener) throws Exception {
	    boolean result = false;
	    File file = null;
	    FileOutputStream fos = null;
	    try {
	        if (null == docEntity)
	            return result;
            file = new File(getOutputPath(docEntity));
            fos = new FileOutputStream(file);

            byte[] b = new byte[1024];
            int n = input.read(b, 0, 1024);
            double currentSize = 0.0;
            while (n > 0) {
                fos.write(b, 0, n);
                currentSize += n;
                n = input.read(b, 0, 1024);
                boolean isCancelled = onWriteFileListener.onWriteProgressChange(currentSize*100/docEntity.getSize());
                if (isCancelled) {//用户取消
                    throw new UserCancelException();
                }
            }
            fos.flush();
            result = true;
        } catch (Exception e) {
            // file is assigned only after the output path is built, so a failure before that
            // leaves nothing to delete.
            if(file != null && file.exists()) {
                boolean delResult = file.delete();
                Log.d(TAG,"user cancel ,delete ("+delResult+") File:"+file.getAbsolutePath());
            }
            throw e;
        }finally {
            if (fos != null) {
                fos.close();
            }
            if (input != null) {
                input.close();
            }
        }
        return result;
    }
	
	/**
	 * Creates the root if needed and keeps only the last name component, so separators in the
	 * entity name cannot put the file elsewhere; empty, "." and ".." are rejected.
	 */
	private String getOutputPath(DocumentEntity docEntity) {
		File path = new File(SearchSDCard.getInstance().getRootPath());
		if(!path.exists()){
			path.mkdirs();
		}
		String fileName = new File(docEntity.getName()).getName();
		if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
			throw new IllegalArgumentException("Invalid document name: " + docEntity.getName());
		}
		File file = new File(path, fileName);
		// On a name clash the current time goes before the extension, e.g. "a.txt" becomes
		// "a(<time>).txt". A name without a dot gets the time at its end, e.g. "a" becomes
		// "a(<time>)".
		if(file.exists()){
			// lastIndexOf splits on the final dot, so "report.v2.pdf" becomes
			// "report.v2(<time>).pdf".
			int index = fileName.lastIndexOf('.');
			if(index != -1) {
	    	String baseName = fileName.substring(0, index);
	    	String extension = fileName.substring(index, fileName.length());
	    	fileName = baseName + "(" + getCurrentTime() + ")" + extension;
			} else {
				fileName = fileName + "(" + getCurrentTime() + ")";
			}
		}
		return path + File.separator + fileName;
	}
	
	/**
	 * Builds a fresh formatter on each call, so no SimpleDateFormat instance, which is not
	 * thread-safe, is shared.
	 */
	public static String getCurrentTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        return sdf.format(new Date(System.currentTimeMillis()));
	}
    
    /**
     * Returns the extension with its dot, e.g. ".txt" for "a.txt"; null when there is no dot or
     * the last dot is first, as in ".profile".
     */
    public String findType(String name){
    	String result = null;
    	int index = name.lastIndexOf('.');
    	if(index  > 0)
    	    result = name.substring(index, name.length());
        return result;
    }
	
	/**
	 * Writes the whole array in one call; true only once write and flush finish, false for a null
	 * entity.
	 */
	@Override
	public boolean writeFile(byte[] data, DocumentEntity docEntity) throws IOException {
	    boolean result = false;
	    if (null == docEntity)
		    return result;
	    String path = getOutputPath(docEntity);
	    FileOutputStream fos = null;
	    try {
            fos = new FileOutputStream(new File(path));
            fos.write(data);
            fos.flush();
            result = true;
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return result;
	}
	
	/**
	 * Returns null rather than throwing when the path does not exist; an existing file that cannot
	 * be opened still throws FileNotFoundException.
	 */
	@Override
	public InputStream readFile2InputStream(String path) throws FileNotFoundException {
		InputStream result = null;
		File file = new File(path);
		if(file.exists())
			result = new FileInputStream(file);
		return result;
	}
	
	@Override
	public Set<String> searchAllV2(Context context) {
		return FileDbManager.getAll(context);
	}

    /**
     * For a missing path, StreamUtil.readBytes receives the null from readFile2InputStream.
     */
    @Override
    public byte[] readFile2Byte(String path) throws IOException {
        InputStream inputStream = readFile2InputStream(path);
        byte[] result = StreamUtil.readBytes(inputStream);
        return result;
    }

	@Override
	public Map<DocumentTypeEnum, List<DocumentEntity>> searchAll() {
    	return SearchSDCard.getInstance().searchAll();
	}
	
	@Override
	public Map<DocumentTypeEnum, List<DocumentEntity>> searchItemByPath(String path) {
		return null;
	}
}
