/*
 * Declares the local document storage operations behind the document sync tasks. These cover
 * reading a file as a stream or as bytes, and writing a document either from a byte array or from
 * a stream with progress callbacks that can stop it. They also cover looking documents up, either
 * from stored records or by scanning a root path.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocRestoreTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DocumentService {
	
	InputStream readFile2InputStream(String path) throws FileNotFoundException;

	byte[] readFile2Byte(String path) throws IOException;

	/**
	 * The stream variant reports progress through the listener and throws UserCancelException when
	 * the listener asks to stop.
	 */
	boolean writeFile(InputStream is,DocumentEntity entity,DocRestoreTask.OnWriteFileListener listener) throws IOException,UserCancelException;
	
	boolean writeFile(byte[] bs,DocumentEntity entity) throws IOException;

	Set<String> searchAllV2(Context context);
	
	Map<DocumentTypeEnum, List<DocumentEntity>> searchAll();
	
	Map<DocumentTypeEnum, List<DocumentEntity>> searchItemByPath(String rootPath);
}
