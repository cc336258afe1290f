/*
 * Moves one stored object through OssManager and reports progress to one client listener. Uploads
 * of up to 1 MiB starting at offset 0 go out in a single write. Larger or offset uploads are cut
 * into 5 MiB numbered parts, each sent as 1 MiB ranged chunks, and the parts are then committed.
 * Downloads are split into 5 MiB ranged reads. OssManager calls back onProgress with a
 * ProgressData that holds the bytes already done, and that method turns the count into percent
 * notifications. A false answer from the client aborts the transfer.
 */
package com.lenovo.pilot;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
class PilotOssObjectForLeSync implements PilotOssObjectBase, OssManagerListener {
	
	private String bucketID = null;
	private String keyID = null;
	private String url = null;
	private OssManager ossMgr = null;
	/**
	 * Sticky cancel flag: once a client callback returns false it stays false, until the catch
	 * block of a failed transfer sets it back to true.
	 */
	private boolean isContinue = true;
	private PilotOssListener listener = null;
	
	
	/**
	 * Only the URL is known here, so the bucket and key IDs remain null.
	 */
	protected PilotOssObjectForLeSync(String url, OssManager ossOps){
		this.url = url;
		this.ossMgr = ossOps;
	}
	
	protected PilotOssObjectForLeSync(String catalogID, String objectID, OssManager ossOps){
		this.bucketID = catalogID;
		this.keyID = objectID;
		this.url = OssManager.buildUrl(catalogID, objectID);
		this.ossMgr = ossOps;
	}
	
	/**
	 * An explicit URL takes priority, and when it is null the URL is built from the two IDs.
	 */
	protected PilotOssObjectForLeSync(String catalogID, String objectID, String url, OssManager ossOps){
		this.bucketID = catalogID;
		this.keyID = objectID;
		if (url == null) {
			this.url = OssManager.buildUrl(catalogID, objectID);
		} else {
			this.url = url;
		}
		this.ossMgr = ossOps;
	}

	@Override
	public String getBucketID() {
		return bucketID;
	}

	@Override
	public String getKeyID() {
		return keyID;
	}

	@Override
	public String getUrl() {
		return url;
	}
	

	@Override
	public void registerListener(PilotOssListener listener) {
		synchronized (this) {
			if (listener != null) {
				this.listener = listener;
			}
		}
		
	}

	@Override
	public void unregisterListener(PilotOssListener listener) {
		synchronized (this) {
			// The slot is cleared only when the given listener equals the one registered.
			if ((this.listener != null) && (this.listener.equals(listener))) {
				this.listener = null;
			}
		}
		
	}

	/**
	 * Per-transfer state passed through OssManager as user data. completed holds the bytes
	 * finished in earlier chunks, and currentProgress is the last percent reported, starting at -1
	 * so that 0% is still reported.
	 */
	class ProgressData{
		long total = 0;
		long completed = 0;
		Object userData = null;
		long currentProgress = -1;
		protected ProgressData(long total, Object userData) {
			this.total = total;
			this.userData = userData;
		}
		
	}
	
	/**
	 * The last part number sent. It is 0 for a single-write upload and is read by
	 * getObjectProgress.
	 */
	private Long curPartNumber;
	
	@Override
	public void putObject(InputStream inputStream, String fileType, long offset, long length, Object taskID, Object options)
			throws PilotException {
		try {
			curPartNumber = 0L;
			ProgressData data = new ProgressData(length, options);
			
			// Example: offset 0 with 300000 bytes is sent as one buffered write, while 3 MiB, or
			// any nonzero offset, takes the part path below.
			if (offset == 0 && length <= MAX_STREAM_SUB_SEGMENT) {
				int size = (int) length;
				byte[] bytes = new byte[size];
				
				readFromStream(bytes, inputStream, size);
				
				// Three attempts in all (retry goes 3→2→1→0). A "user abort" error, which
				// ProgressHttpEntity throws when the client cancels, is never retried.
				int retry = 3;
				while(true) {
					try {
						ossMgr.writeObject(url, fileType, new ByteArrayInputStream(bytes, 0, size),
								length, this, data, taskID);
						break;
					} catch (IOException e) {
						String errmsg = e.getMessage();
						if (errmsg != null &&  errmsg.compareToIgnoreCase("user abort") == 0) {
							throw e;
						} else {
							if (--retry == 0) {
								throw e;
							} else {
								Log.d("PilotOssObjectForLeSync", "putObject " + url + " exception", e);
							}
						}
					}
				}
				
				notifyClient(TaskStatus.TASK_RUNNING, length, length, 
						options, 0);
				notifyClient(TaskStatus.TASK_COMPLETED, length, length, 
						options, 0);
				return;
			}
			
			//stream
			
			long count = (length + MAX_STREAM_SEGMENT - 1) / (MAX_STREAM_SEGMENT);
			long remain = length;
			CallbackData cbData = null;
			if (taskID != null) {
				// On this path taskID must be a CallbackData or null, because its header map
				// carries the partnumber and range values.
				cbData = (CallbackData) taskID;
			} else {				
				cbData = new CallbackData();
			}
			if (cbData.getHeaderData() == null) {
				cbData.setHeaderData(new HashMap<String,String>());
			}
			// Part numbers carry on from the offset. Offset 0 gives parts 1, 2, 3, and offset 10
			// MiB starts at part 3.
			Long partnumber = offset / MAX_STREAM_SEGMENT;
			for (long i = 0; i < count; i++) {
				long lenToRead;
				if (remain > MAX_STREAM_SEGMENT) {
					lenToRead = MAX_STREAM_SEGMENT;
				} else {
					lenToRead = remain;
				}
				
				// data.completed is advanced by sendData after each chunk, so startPos moves
				// forward part by part.
				long startPos = offset + data.completed;
				try {
					curPartNumber = ++partnumber;
					cbData.getHeaderData().put("partnumber", partnumber.toString());
					sendData(url, 
							fileType, 
							inputStream, 
							lenToRead, 
							startPos,
							this,
							data,
							cbData);
					remain -= lenToRead;
				} catch (IOException e) {
					throw e;
				}			
			}
			
			//commit object
			cbData.getHeaderData().remove("range");
			ossMgr.commitObjectByChunk(url, fileType, cbData);
			
			
			notifyClient(TaskStatus.TASK_RUNNING, length, length,
					options, 0);
			notifyClient(TaskStatus.TASK_COMPLETED, length, length, 
					options, 0);
		} catch (Exception e) {
			// Resets the cancel flag so that a later transfer on this handle is not aborted at
			// once.
			isContinue = true;
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public void getObject(OutputStream os, long offset, long length, Object options)
			throws PilotException {
		// A length of -1 asks for the whole object size, read from the info map.
		if (length == -1) {
			Map<String, String> map = getObjectInfo();
			if (map == null) {
				throw new PilotException("can't get object size");
			}
			try {
				length = Long.parseLong(map.get("size"));
			} catch (NumberFormatException e) {
				throw new PilotException("can't get object size", e);
			}	
		}
		try {
			ProgressData data = new ProgressData(length, options);
			// Downloads use the 5 MiB segment as the limit for a single read, unlike the 1 MiB
			// limit for uploads.
			if (offset == 0 && length <= MAX_STREAM_SEGMENT) {
				ossMgr.readObject(url, os, length, null, this, data);
				notifyClient(TaskStatus.TASK_COMPLETED, length, length, 
						options, 0);
				return;
			}
			
			long count = (length + MAX_STREAM_SEGMENT - 1) / (MAX_STREAM_SEGMENT);
			
			long remain = length;
			for (long i = 0; i < count; i++) {
				long lenToRead;
				if (remain > MAX_STREAM_SEGMENT) {
					lenToRead = MAX_STREAM_SEGMENT;
				} else {
					lenToRead = remain;
				}
				
				long startPos = offset + data.completed;		
				ossMgr.readObjectByChunk(url, os, startPos, lenToRead, null, this, data);
				// Progress callbacks inside readObjectByChunk add their counts to data.completed,
				// so it has to be advanced only after each chunk ends.
				data.completed += lenToRead;
				remain -= lenToRead;
				
			}
			notifyClient(TaskStatus.TASK_COMPLETED, length, length, 
					options, 0);
		} catch (Exception e) {
			isContinue = true;
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteObject(Object options) throws PilotException {
		try {
			ossMgr.deleteObject(url, (CallbackData) options);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public Map<String, String> getObjectInfo() throws PilotException {
		try {
			return ossMgr.getObjectInfo(url);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] getObjectThumbnail(int width, int height) throws PilotException {
		
		Map<String, String> map = new HashMap<String,String>();
		// Builds the scale value. 200×0 gives "200", 0×150 gives "x150" and 200×150 gives
		// "200x150". Two zeros throw the unchecked IllegalArgumentException instead of
		// PilotException.
		if (width == 0 && height == 0) {
			throw new IllegalArgumentException();
		} else if (width == 0) {
			map.put("scale", String.format("x%d", height));
		} else if (height == 0) {
			map.put("scale", String.format("%d", width));
		} else {
			map.put("scale", String.format("%dx%d", width, height));
		}
		
		try {
			return ossMgr.getObjectThumbnail(url, map);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public String createObjectPublicLink(Object options) throws PilotException {
		try {
			return ossMgr.createObjectPublicLink(url, null, options);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteObjectPublicLink(Object options) throws PilotException {
		try {
			ossMgr.deleteObjectPublicLink(url, options);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	
	@Override
	public void setThumbnailOrientation(int degree) throws PilotException {
		try {
			Map<String, String> options = new HashMap<String, String>();
			options.put("bucket_name", bucketID);
			options.put("key", keyID);
			// The degree is sent as its decimal text, for example 90 becomes "90".
			options.put("orientation", ((Integer)degree).toString());
			CallbackData cbData = new CallbackData();
			cbData.setData(options);
			
			ossMgr.setThumbnailOrientation(url, cbData);
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
		
	}
	
	@Override
	public long getObjectProgress() throws PilotException {
		try {
			// Asks the server how much of the current part, curPartNumber as set by putObject, is
			// stored, and parses the "stored_size" entry.
			Map<String, String> options = ossMgr.getObjectProgress(url, curPartNumber.toString(), null);
			return Long.parseLong(options.get("stored_size"));
		} catch (IOException e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns true when no listener is set, so an unobserved transfer always continues.
	 */
	protected boolean notifyClient(TaskStatus taskStatus, long completed, long total, 
			Object taskID, int errorcode) {
		synchronized (this){
			if (listener != null) {
				return listener.onProgress(taskStatus, completed, total, taskID, errorcode);
			}
		}
		return true;
	}

	@Override
	public boolean onProgress(long completed, long total, Object userInfo) {
		ProgressData data = (ProgressData)userInfo;
		
		long completedTotal = data.completed + completed;
		
		long currentProgress = completedTotal * 100 / data.total;
		if (currentProgress > data.currentProgress) {
			boolean res = notifyClient(TaskStatus.TASK_RUNNING, data.completed + completed, 
					data.total, data.userData, 0);
			data.currentProgress = currentProgress == 100 ? 99 : currentProgress;
			if (isContinue) {
				isContinue = res;
			}
		}
		
		return isContinue;
	}
	
	private static final long MAX_STREAM_SEGMENT = 5 * 1024 * 1024;
	private static final long MAX_STREAM_SUB_SEGMENT = 1024 * 1024;
	/**
	 * Loops until exactly len bytes are read, because one read may return fewer. An end of stream
	 * or a zero-length read throws IllegalArgumentException.
	 */
	private void readFromStream(byte[] buf, InputStream inputStream, int len) throws Exception {
		
		
		int offset = 0;
		while (offset != len) {
			int readLen = inputStream.read(buf, offset, len - offset);
			if ((readLen == -1) || (readLen == 0)) {
				throw new IllegalArgumentException();
			}
			offset += readLen;
		}
	}
	
	/**
	 * The first two parameters receive the URL and the file type. fileSize is the length of this
	 * part, and offset is its absolute start.
	 */
	private void sendData(
			String detect, 
			String deviceid, 
			InputStream input, 
			long fileSize, 
			long offset,
			OssManagerListener listener,
			Object userData,
			Object taskID) throws IOException {
		byte[] completeData;
		completeData = new byte[(int) MAX_STREAM_SUB_SEGMENT];
		long count = (fileSize + MAX_STREAM_SUB_SEGMENT - 1) / (MAX_STREAM_SUB_SEGMENT);
		long remain = fileSize;
		
		CallbackData cbData = (CallbackData)taskID;
		long already = 0;
		for(long i = 0; i < count; i++) {
			long len = remain < MAX_STREAM_SUB_SEGMENT? remain : MAX_STREAM_SUB_SEGMENT;
			try {
				readFromStream(completeData, input, (int) len);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
			// The range is relative to the part. A 2 MiB part sends "0-1048575" and then
			// "1048576-2097151".
			Long from = i * MAX_STREAM_SUB_SEGMENT;
			Long to = from + len - 1;
			String rangeValue;
			rangeValue = from.toString() + "-" + to.toString();
			cbData.getHeaderData().put("range", rangeValue );
			int retry = 3;
			while(true) {
				try {
					// The whole 1 MiB buffer is wrapped, but only len bytes are declared, which
					// matters for the shorter last chunk.
					ossMgr.writeObjectByChunk(detect, 
							deviceid, 
							new ByteArrayInputStream(completeData), 
							len, 
							offset + already, 
							listener, 
							userData, 
							taskID);
					break;
				} catch (IOException e) {
					String errmsg = e.getMessage();
					if (errmsg != null &&  errmsg.compareToIgnoreCase("user abort") == 0) {
						throw e;
					} else {
						if (--retry == 0) {
							throw e;
						} else {
							Log.d("PilotOssObjectForLeSync", "ossMgr.writeObjectByChunk " + url + " exception", e);
						}
					}
				}
			}
			remain -= len;
			already += len;
			((ProgressData)userData).completed += len;
		}
	
	}
	

	/**
	 * Used by ProgressHttpEntity as the minimum number of milliseconds between byte-count
	 * callbacks.
	 */
	@Override
	public long getProgressInterval() {
		return 10;
	}

}
