/*
 * Wraps a shared OssManager so that object handles can be created or looked up only after a
 * successful login. The two login methods set a logged-in flag, and every object operation checks
 * that flag first. A failed login clears the flag, so later calls are refused until a login
 * succeeds again. Every PilotOssObjectForLeSync this class returns reuses the same OssManager, so
 * they all share its session. Each checked failure is rethrown as a PilotException.
 */
package com.lenovo.pilot;

import java.io.IOException;
import java.util.Map;

@SuppressWarnings("deprecation")
class PilotOssForLeSync implements PilotOss {

	private OssManager ossMgr = new OssManager();
	/**
	 * Set true only after an OssManager login call returns without throwing, and set false when
	 * one throws IOException.
	 */
	private boolean loginSuccessed = false;

	protected PilotOssForLeSync() {

	}

	@Override
	public void loginByLenovoST(String diviceId, String appId, String appkey, String appName, String password,  String osType, String type) throws PilotException {
		
		try {
			// The arguments are reordered to fit the OssManager signature, so appName and password
			// come first.
			ossMgr.logintByLenovoId(appName, password, appId, appkey, diviceId, osType, type);
			loginSuccessed = true;
		} catch (IOException e) {
			// A failed login also cancels any earlier success, so createObject and getOssObject
			// then refuse to run.
			loginSuccessed = false;
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}
	
	@Override
	public void login(String det, String username, String password, String appId, String appkey, String os, String type) throws PilotException {
		
		try {
			ossMgr.loginByNormal(appId, appkey, username, password, det, os, type);
			loginSuccessed = true;
		} catch (IOException e) {
			loginSuccessed = false;
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public PilotOssObjectBase createObject(String catalogID, String fileName, Object options) throws PilotException {
		// No OssManager call is made until one of the login methods has succeeded.
		if (!loginSuccessed) {
			throw new PilotException("don't login to oss");
		}
		try {
			Map<String, String> map = ossMgr.createObject(catalogID, fileName, options);
			// The object counts as created only when the returned map has a location. That
			// PilotException is caught by the handler below and wrapped again with the same
			// message.
			if (map == null || map.get("location") == null) {
				throw new PilotException("can't create object");
			}
			// Bucket, key and location come from the server reply. A null location would make the
			// object build its own URL from bucket and key.
			return new PilotOssObjectForLeSync(map.get("bucket_name"), map.get("key"), map.get("location"), ossMgr);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
	}

	@Override
	public PilotOssObjectBase getOssObject(String catalogID, String objectID) throws PilotException {
		if (!loginSuccessed) {
			throw new PilotException("don't login to oss");
		}
		// The handle is built first, and getObjectInfo on it serves as an existence check.
		PilotOssObjectBase pilotObject = new PilotOssObjectForLeSync(catalogID, objectID, ossMgr);
		try {
			Map<String, String> map = pilotObject.getObjectInfo();
			if (map != null && map.get("location") != null) {
				return pilotObject;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
		// Reached when the info map is null or has no location.
		throw new PilotException("object isn't exist");
	}

	@Override
	public PilotOssObjectBase getOssObject(String url) throws PilotException {
		if (!loginSuccessed) {
			throw new PilotException("don't login to oss");
		}
		// With only a URL, the bucket and key IDs of the returned handle stay null.
		PilotOssObjectBase pilotObject = new PilotOssObjectForLeSync(url, ossMgr);
		try {
			Map<String, String> map = pilotObject.getObjectInfo();
			if (map != null && map.get("location") != null) {
				return pilotObject;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new PilotException(e.getMessage(), e);
		}
		throw new PilotException("object isn't exist");
	}

	

}
