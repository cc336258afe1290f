/*
 * Uploads images through the Pilot OSS client when the server config asks for upload type 2, and
 * otherwise uses the parent class upload. prepareUpload runs the parent preparation, then
 * preparePilot sets the mode, the credentials and the base URLs, then logs in with a service
 * ticket. upload reads the image size, tries up to two times to put the file with callback data,
 * marks the image in PrivateDBProvider and adds to the flow. The listener forwards percentage
 * progress and reports back once the task is cancelled.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.dao.mock.PrivateDBProvider;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.photo.manager.PhotoChooser;
import com.lenovo.leos.cloud.sync.photo.util.PilotUtils;
import com.lenovo.pilot.CallbackData;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;
import com.lenovo.pilot.PilotOssListener;
import com.lenovo.pilot.PilotOssObjectBase;
import com.lenovo.pilot.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PilotImageBatchUploadTask extends ImageBatchUploadTask {

	private static final String TAG = "ImagePilotBatchUploadTask";

	private PilotOss pilotOss = null;

	/**
	 * This stays true when serverConfig is null, so Pilot is then used by default.
	 */
	private boolean byPilot = true;

	private HttpURIMaker ossURIMaker1 = null;
	private HttpURIMaker ossURIMaker2 = null;

	private String albumId;

	public PilotImageBatchUploadTask(Context context) {
		super(context);
	}

	public PilotImageBatchUploadTask(Context context, String albumId, List<PhotoChooser> choosers) {
		super(context, choosers);
		this.albumId = albumId;
	}

	@Override
	protected void prepareUpload() throws Exception {
		super.prepareUpload();
		preparePilot();
		if (byPilot) {
			try {
				// The cached ticket is tried first, and an authorization failure, including a 401
				// from pilotLogin, retries once with a forced ticket; a second failure propagates.
				pilotLogin(Utility.getServiceTicket(context, "photo.cloud.lps.lenovo.com", false));
			} catch (STAuthorizationException e) {
				pilotLogin(Utility.forceGetServiceTicket(context, "photo.cloud.lps.lenovo.com"));
			}
		}
	}

	private void pilotLogin(String lpsust) throws Exception {
		try {
			pilotOss = PilotUtils.loginPilotOss("photo.cloud.lps.lenovo.com", lpsust);
		} catch (PilotException ex) {
			ReaperUtil.traceThrowableLog(ex);
			// Pilot error codes become exceptions that ImageTaskAdapter.start maps: 401 gives
			// result 4, -1 becomes an IOException, and any other code becomes a ServiceException,
			// which gives 500.
			if (ex.getErrCode() == 401) {
				throw new STAuthorizationException();
			} else if (ex.getErrCode() == -1) {
				throw new IOException();
			} else {
				throw new ServiceException();
			}
		}
	}

	/**
	 * 准备飞天环境
	 * 
	 * @throws IOException
	 */
	private void preparePilot() throws IOException {
		if (serverConfig != null) {
			// 配置 upload_type==2 才走飞天开放平台，否则走原来的上传方式
			byPilot = serverConfig.optInt("upload_type") == 2;
			PilotUtils.resetParameters(serverConfig.optString("keyid"), serverConfig.optString("key"),
					serverConfig.optString("appid"));
		}
		if (byPilot) {
			ossURIMaker1 = Utility.getOssNoLpsustURIMaker1(context, "");
			ossURIMaker2 = Utility.getOssNoLpsustURIMaker2(context, "");
			OssManager.setBaseUrl(ossURIMaker1.make().toString(), ossURIMaker2.make().toString());
		}
	}

	@Override
	protected boolean upload(ImageInfo imageInfo) throws Exception {
		if (!byPilot) {
			return super.upload(imageInfo);
		} else {
			// An invalid image returns false without changing result.
			if (!validateImageInfo(imageInfo)) {
				return false;
			}
			if (pilotOss == null) {
				throw new ServiceException();
			}

			File file = new File(imageInfo.tmpUploadFilePath);
			Log.d(TAG, "Upload image:" + imageInfo.dataPath);
			// The suffix comes from dataPath, not from the temp file: "dir/a.jpg" gives "jpg" and
			// the MIME type "image/jpg"; with no dot, lastIndexOf gives -1 and the whole path
			// becomes the suffix.
			String suffix = imageInfo.dataPath.substring(imageInfo.dataPath.lastIndexOf(".") + 1);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the width and height without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageInfo.tmpUploadFilePath, options);
			int width = options.outWidth;
			int height = options.outHeight;
			// There are at most two attempts, none start after cancellation, and a successful put
			// returns true at once.
			for (int j = 0; j < 2 && !isCancelled(); j++) {
				PilotOssObjectBase object = null;
				InputStream inputStream = null;
				try {
					if ((null != ossURIMaker1) && (null != ossURIMaker2)) {
						// The base URLs are applied again on every attempt so that a retry uses
						// the addresses reset in the catch block.
						OssManager.setBaseUrl(ossURIMaker1.make().toString(), ossURIMaker2.make().toString());
					}
					object = pilotOss.createObject("gallery", null, null);
					object.registerListener(pilotOssListenr);
					inputStream = new FileInputStream(file);
					CallbackData cbdata = new CallbackData();
					Map<String, String> callbackdata = new HashMap<String, String>();
					callbackdata.put("callback_albumid", albumId == null ? "0" : albumId);
					callbackdata.put("callback_photo", file.getName());
					callbackdata.put("callback_width", String.valueOf(width));
					callbackdata.put("callback_height", String.valueOf(height));
					cbdata.setData(callbackdata);
					object.putObject(inputStream, "image/" + suffix, 0, file.length(), cbdata, null);
					// The uploaded image is recorded under the key "_id$size" with sid -1 for the
					// current user.
					PrivateDBProvider.setImageSid(context, imageInfo._id + "$" + imageInfo.size, -1l, currentUser);
					flow += file.length();
					realFlow += file.length();
					Thread.sleep(100);
					return true;
				} catch (PilotException ex) {
					ReaperUtil.traceThrowableLog(ex);
					int errCode = ex.getErrCode();
					// Codes of 400 and above end the retries at once: 403 gives 501, 405 gives 405
					// and the rest give 500; lower codes such as -1 fall through to a retry.
					if (errCode == 403) {
						result = 501;
						break;
					} else if (errCode == 405) {
						result = 405;
						break;
					} else if (errCode >= 400) {
						result = 500;
						break;
					}
					// result is set only after the second attempt fails: -1 gives 3 and anything
					// else gives 500, while a failed first attempt just retries.
					if (1 == j) {
						if (errCode == -1) {
							result = 3;
						} else {
							result = 500;
						}
					}
					if ((null != ossURIMaker1) && (null != ossURIMaker2)) {
						ossURIMaker1.resetAddress();
						ossURIMaker2.resetAddress();
					}
				} finally {
					// This also runs after a success, so the listener is always unregistered and
					// the stream closed.
					if (object != null) {
						object.unregisterListener(pilotOssListenr);
					}
					StreamUtil.close(inputStream);
				}
			}
		}
		// This is reached when every attempt failed, a code of 400 or more broke the loop, or
		// cancellation stopped the loop.
		return false;
	}

	private PilotOssListener pilotOssListenr = new PilotOssListener() {

		@Override
		public boolean onProgress(TaskStatus status, long current, long total, Object userData, int errorCode) {
			// The percentage is whole-number division: current 512 of total 2048 gives 25.
			notifyTransferProgress((int) (current * 100 / total));
			Log.d("tmp_prog", String.valueOf((int) (current * 100 / total)));
			// This returns true while the task runs and false after cancel(), reporting
			// cancellation back to the Pilot transfer.
			return !cancelled ? true : false;
		}
	};
}
