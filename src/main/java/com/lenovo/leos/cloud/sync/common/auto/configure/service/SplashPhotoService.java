/*
 * Keeps the splash (boot) image in step with the server. resolveJson stores the image's start and
 * end times, request URL and network strategy, or deletes the image when the data is incomplete or
 * result is 1. checkAndstart compares the request URL with the last URL saved after a successful
 * download. When they differ and the network fits the stored strategy, start runs a single
 * background thread that downloads into a ".bak" file and renames it to bootimag.jpg in the app's
 * files directory. The download URL is saved only after a successful rename, so a failed download
 * is tried again on a later check.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure.service;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public final class SplashPhotoService extends ConfigBaseService {
	/**
	 * Lazily created single instance; it keeps the first caller's context.
	 */
	private static ConfigBaseService splashPhotoService = null;
	private Context context;

	/**
	 * Current download thread; start refuses to launch another while this one is alive.
	 */
	private Thread singleThread;

	private SplashPhotoService(Context context) {
		this.context = context;
	}

	/**
	 * @param context
	 * @return If Not Exists Then Create New Instance
	 */
	public static ConfigBaseService getInstance(Context context) {
		if (splashPhotoService == null) {
			synchronized (SplashPhotoService.class) {
				if (splashPhotoService == null) {
					splashPhotoService = new SplashPhotoService(context);
				}
			}
		}
		return splashPhotoService;
	}

	/**
	 * { 
	 *   "result": 0, 
	 *   "boot_image": { 
	 *                   "start": "...", 
	 *                   "end": "...", 
	 *                   "url": "http://image_url…" , 
	 *                   "network_strategy": 0 
	 *                 } 
	 *  } 
	 */
	@Override
	public void resolveJson(JSONObject jsObj) {
		int resultInt = -1;
		JSONObject jsonO;

		// AUTO_SPLASH_PHOTO_DOWNLOAD_URL is not cleared here, so a new response carrying the same
		// URL does not download the image again.
		clearSetting();

		// Result 0 stores the fields, result 1 deletes the image, and any other value leaves only
		// the cleared keys while the image file stays on disk.
		resultInt = jsObj.optInt("result");
		if (resultInt == 0) {
			jsonO = jsObj.optJSONObject("boot_image");
			if (jsonO == null) {
				return;
			}

			// Empty values are still saved; the completeness check runs after all four saves.
			String star = jsonO.optString("start");
			SettingTools.saveString("AUTO_SPLASH_PHOTO_START_TIME",
					star);
			String end = jsonO.optString("end");
			SettingTools
					.saveString("AUTO_SPLASH_PHOTO_END_TIME", end);
			String urlString = jsonO.optString("url");
			SettingTools.saveString(
					"AUTO_SPLASH_PHOTO_REQUEST_URL", urlString);

			SettingTools.saveInt(
					"AUTO_SPLASH_PHOTO_NETWORK_STRATEGY",
					jsonO.optInt("network_strategy"));
			//数据有误
			if(TextUtils.isEmpty(star) || TextUtils.isEmpty(end) || TextUtils.isEmpty(urlString)){
				// Missing start, end or URL deletes the existing image and its recorded URLs, so
				// checkAndstart then finds nothing to download.
				deleteBootImage();
			}
		}else if(resultInt == 1){//不需要启动页显示
			deleteBootImage();
		}
	}

	private void clearSetting() {
		SettingTools.remove("AUTO_SPLASH_PHOTO_START_TIME");
		SettingTools.remove("AUTO_SPLASH_PHOTO_END_TIME");
		SettingTools.remove("AUTO_SPLASH_PHOTO_REQUEST_URL");
		SettingTools.remove("AUTO_SPLASH_PHOTO_NETWORK_STRATEGY");
	}
	
	private void deleteBootImage(){
		File imageFile = getMainPhotoUrlPath(context);
		if(imageFile != null && imageFile.exists()){
			imageFile.delete();
			// The request URL is removed only when an image file was actually deleted.
			SettingTools.remove("AUTO_SPLASH_PHOTO_REQUEST_URL");
		}
		// The download URL is always removed, so it reads as "" and any later non-empty request
		// URL differs from it and triggers a new download.
		SettingTools.remove("AUTO_SPLASH_PHOTO_DOWNLOAD_URL");
	}

	/**
	 * files dir + "bootimag/bootimag.jpg"
	 * 
	 * @param context
	 * @return the image file, or null if its directory cannot be created
	 */
	public static File getMainPhotoUrlPath(Context context) {
		// The directory is created on demand; null is returned when it can't be created, and every
		// caller here checks for that.
		String dir = context.getFilesDir() + File.separator
				+ "bootimag" + File.separator;
		File file = new File(dir);
		if(!file.exists() && !file.mkdirs() ) {
			return null;
		}
		String filename = file + File.separator + "bootimag.jpg";
		return new File(filename);
	}

	private boolean start() {
		// Only one download runs at a time; while the thread is alive, false is returned.
		if (singleThread != null && singleThread.isAlive()) {
			return false;
		}
		if (checkConnectionAndDownloadUrl()) {
			// The decrease runs after the try/catch inside the thread, so an exception from
			// startDownload still restores the background task count.
			ApplicationUtil.increaseBackgroundTask();
			singleThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						startDownload();
					} catch (Exception e) {
						e.printStackTrace();
					}
					ApplicationUtil.decreaseBackgroundTask(context);
				}

			});
			singleThread.start();
			return true;
		}
		return false;
	}

	private boolean checkConnectionAndDownloadUrl() {
		// No stored strategy reads as 0; true needs both a fitting connection and a non-empty
		// request URL.
		int networkStrategyInt = SettingTools.readInt(
				"AUTO_SPLASH_PHOTO_NETWORK_STRATEGY", 0);
		String url = SettingTools.readString(
				"AUTO_SPLASH_PHOTO_REQUEST_URL", null);
		NetworkStrategyEnum networkStrategyEnum = NetworkStrategyEnum
				.getEnum(networkStrategyInt);
		return Networks.isConnectionByNetworkStrategy(context,
				networkStrategyEnum) && !TextUtils.isEmpty(url);
	}

	public void startDownload() throws STAuthorizationException, IOException,
			UserCancelException, ServiceException, ResourceNotFoundException,
			BadHttpCodeException {
		if (checkConnectionAndDownloadUrl()) {
			final String url = SettingTools.readString(
					"AUTO_SPLASH_PHOTO_REQUEST_URL", null);

			String downloadUrl = SettingTools.readString(
					"AUTO_SPLASH_PHOTO_DOWNLOAD_URL", "");
			// Downloads only when the saved URL differs: with DOWNLOAD_URL "a" and REQUEST_URL
			// "b", b is fetched and "b" saved, so the next call skips.
			if (downloadUrl != null && !downloadUrl.equals(url)) {

				boolean retryInt = doDownloadImage(url);
				if (retryInt) {
					SettingTools.saveString(
							"AUTO_SPLASH_PHOTO_DOWNLOAD_URL", url);
				}
			}
		}
	}

	@Override
	public boolean checkAndstart() {
		String downloadUrl = SettingTools.readString(
				"AUTO_SPLASH_PHOTO_DOWNLOAD_URL", "");
		String url = SettingTools.readString(
				"AUTO_SPLASH_PHOTO_REQUEST_URL", null);
		// The isEmpty test is needed because a null request URL never equals the "" default, which
		// would otherwise pass the first checks.
		if (downloadUrl != null && !downloadUrl.equals(url)
				&& !TextUtils.isEmpty(url)) {
			return start();
		}
		return false;
	}

	/**
	 * 下载图片
	 * 
	 * @throws STAuthorizationException
	 * @throws IOException
	 * @throws UserCancelException
	 * @throws ServiceException
	 * @throws ResourceNotFoundException
	 * @throws BadHttpCodeException
	 */
	private synchronized boolean doDownloadImage(String url)
			throws STAuthorizationException, IOException, UserCancelException,
			ServiceException, ResourceNotFoundException, BadHttpCodeException {
		// A null response or a status other than 200 returns false, so the download URL is not
		// recorded and the download is retried later.
		HttpResponse resp = BaseNetWorker.doGetResponse(context, url);
		if (resp != null) {
			int code = resp.getStatusLine().getStatusCode();
			if (code == 200) {
				OutputStream output = null;
				InputStream input = resp.getEntity().getContent();
				File destFile = null;
				try {
					File mainFile = getMainPhotoUrlPath(context);
					if(mainFile == null){
						return false;
					}
					// download into a temporary file first, then replace the image
					destFile = new File(mainFile.getAbsoluteFile() + ".bak");
					output = new FileOutputStream(destFile);
					
					IOUtil.fromTo(input, output);
					// The old image is deleted before the rename, and the rename result is
					// returned, so the URL is saved only when the new file is in place.
					mainFile.delete();
					return destFile.renameTo(mainFile);
				} catch (FileNotFoundException e) {
					if(destFile != null && destFile.exists()){
						destFile.delete();
					}
					throw e;
				} catch (IOException e) {
					if(destFile != null && destFile.exists()){
						destFile.delete();
					}
					throw e;
				} finally {
					// The streams are closed on every exit, including the early return when the
					// image directory can't be created.
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

}
