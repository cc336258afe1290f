/*
 * Holds the shared pilot login state: an Authenticator and a CosOperator built from a cached
 * service ticket. They are rebuilt only when missing or when the ticket has changed since the last
 * build. createPilotApi prepares them before logging the bucket's PilotAPI in with them. init
 * clears them to force a rebuild. All three methods lock the single instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.impl.PilotUtils;
import com.lenovo.leos.cloud.lcp.file.pilot2.Authenticator;
import com.lenovo.leos.cloud.lcp.file.pilot2.Config;
import com.lenovo.leos.cloud.lcp.file.pilot2.CosOperator;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.IOException;

public class LeSyncPilotApi {
	static final int LESYNC_WRITE_THEAD_COUNT = 1;

	private Authenticator authenticator;
	private CosOperator cosOperator;

	private String lastLpsust = null;

	/**
	 * Created eagerly when the class loads; getIntance always returns this same instance.
	 */
	private static LeSyncPilotApi lesyncPilotApi =new LeSyncPilotApi();
	 public static LeSyncPilotApi getIntance() {
	    	return lesyncPilotApi;
	    }

	// 准备pilot资源
	private synchronized void preparePilot() throws IOException,
			AuthenticationException {
		long begin = System.currentTimeMillis();
		String lpsust = LsfWrapper.getCachedST("contact.cloud.lps.lenovo.com");
		LogUtil.devDebug("pilot", "pilot lenovoId.getSt cost time:"
				+ (System.currentTimeMillis() - begin));

		// If the ticket equals the one from the last build and both objects exist, they are reused
		// and the parameter load is skipped.
		if (authenticator == null || cosOperator == null
				|| !lpsust.equals(lastLpsust)) {
			PilotUtils.loadPilotParameter();
			LogUtil.devDebug("pilot", "pilot loadPilotParameter cost time:"
					+ (System.currentTimeMillis() - begin));
			authenticator = new Authenticator(Config.DEFAULT);
			cosOperator = authenticator.getOperatorByLpsust("contact.cloud.lps.lenovo.com", lpsust);
			// Writes through this operator use a single thread.
			cosOperator.setWriteThreadCount(LESYNC_WRITE_THEAD_COUNT);
			lastLpsust = lpsust;
		}
		LogUtil.devDebug("pilot", "pilot preparePilot total cost time:"
				+ (System.currentTimeMillis() - begin));
	}

	// 重置并重新准备pilot资源
	public synchronized void init() throws IOException, AuthenticationException {
		// Clearing both fields makes preparePilot rebuild even when the ticket has not changed.
		authenticator = null;
		cosOperator = null;
		preparePilot();
	}

	public synchronized PilotAPI createPilotApi(String bucketName)
			throws AuthenticationException, IOException {
		preparePilot();
		PilotAPI pilotAPI = PilotAPI.getInstance(bucketName);
		pilotAPI.ensureLogin(authenticator, cosOperator);
		return pilotAPI;
	}

}
