package com.lenovo.leos.cloud.sync.photo.util;

import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;

/**
 * Signs the older photo, document and app-data transfers in to the object store. The developer key
 * pair and app id come from the server's configuration (keyid, key, appid), set by the task before
 * it signs in; the user is the account ticket (lpsust) of the service realm.
 */
public final class PilotUtils {

	private static final String OS_TYPE = "android";
	private static final String TICKET_TYPE = "lpsust";

	private static volatile String keyId;
	private static volatile String key;
	private static volatile String appId;

	private PilotUtils() {
	}

	public static synchronized void resetParameters(String keyid, String key, String appid) {
		PilotUtils.keyId = keyid;
		PilotUtils.key = key;
		PilotUtils.appId = appid;
	}

	/**
	 * A new client signed in for the realm with its ticket. A refused or failed sign-in throws
	 * PilotException carrying the server's status (401 for a stale ticket, -1 without network).
	 */
	public static PilotOss loginPilotOss(String realm, String lpsust) throws PilotException {
		PilotOss pilotOss = PilotOss.newInstance();
		pilotOss.loginByLenovoST(appId, keyId, key, realm, lpsust, OS_TYPE, TICKET_TYPE);
		return pilotOss;
	}
}
