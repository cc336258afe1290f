/*
 * Declares local document storage operations: writing a downloaded document from a stream with
 * cancellable progress or from a byte array, reading a file back as a stream or bytes, and listing
 * documents from a scan grouped by type or from the saved database set.
 */
package com.lenovo.leos.cloud.sync.file.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.task.DocDownloadTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DocumentService {
    public boolean writeFile(InputStream input, DocumentEntity docEntity,
                             DocDownloadTask.OnWriteFileListener onWriteFileListener) throws Exception;
	
	public boolean writeFile(byte[] data, DocumentEntity docEntity) throws IOException;
	
	public InputStream readFile2InputStream(String path) throws FileNotFoundException;
	
	public Set<String> searchAllV2(Context context);
	
	public byte[] readFile2Byte(String path) throws IOException;
	
	public Map<DocumentTypeEnum, List<DocumentEntity>> searchAll();
	
	public Map<DocumentTypeEnum, List<DocumentEntity>> searchItemByPath(String path);
}
