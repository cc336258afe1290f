/*
 * The contract for one stored object, covering its IDs and URL, a single progress listener, and
 * ranged upload and download. It also covers delete, metadata, thumbnails, public links and
 * orientation.
 */
package com.lenovo.pilot;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface PilotOssObjectBase {
	public String getBucketID();
	public String getKeyID();
	public String getUrl();
	public void registerListener(PilotOssListener listener);
	public void unregisterListener(PilotOssListener listener);
	public long getObjectProgress() throws PilotException;
	public void putObject(InputStream inputStream, String fileType, long offset, long length, Object taskID, Object options) throws PilotException;
	/**
	 * In the LeSync implementation, a length of -1 means the object size is read first from the
	 * "size" entry of getObjectInfo.
	 */
	public void getObject(OutputStream os, long offset, long length, Object options) throws PilotException;
	public void deleteObject(Object options) throws PilotException;
	public Map<String, String> getObjectInfo() throws PilotException;
	public byte[] getObjectThumbnail(int width, int height) throws PilotException;
	public String createObjectPublicLink(Object options) throws PilotException;
	public void deleteObjectPublicLink(Object options) throws PilotException;
	public void setThumbnailOrientation(int degree) throws PilotException;

}
