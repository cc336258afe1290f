/*
 * Static helpers for birthday and reminder sync: checking a server JSON reply, building the
 * calendar-server URI roller, and mapping a photo URI to a file under the birthday icon directory.
 * Others mark photo upload and download state in each birthday's SyncMetadata, compute a CRC over
 * all local reminders or birthdays, and check whether sync can run. The flag setters read metadata
 * through CalendarSupportDBHelper and queue changes with setToUpdateList. The photo and
 * availability helpers depend on static fields of CalendarSupportUriManager.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ServerRuntimeException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.CalendarSupportUriManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> 负责生日和乐联提醒功能的各种常用方法. </p>
 */
public class CalendarSupportUtils {

	private CalendarSupportUtils() {}


	/**
	 * Returns the parsed object only when "result" is 0. Text that is not JSON, or that has no int
	 * "result", becomes ServerRuntimeException. Any other result becomes BusinessException
	 * carrying "error", which optString turns into an empty string when it is absent.
	 */
	public static JSONObject getJsonFromResponse(String Response)
			throws BusinessException {
		JSONObject jsonResp;
		int result;
		try {
			jsonResp = new JSONObject(Response);
			result = jsonResp.getInt("result");
		} catch (JSONException e) {
			throw new ServerRuntimeException(e);
		}
		if (result != 0) {
			String error = jsonResp
					.optString("error");
			throw new BusinessException(error);
		}
		return jsonResp;
	}

	/**
	 * Builds a roller pointed at the server from LDSUtil.getCalendarsServer(), using the current
	 * Lenovo ID and passing buzzURL through as the business URL.
	 */
	public static final BizURIRoller buildURIRoller(String buzzURL) {
		BizURIRoller uriRoller = null;
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		uriRoller = new BizURIRoller(LDSUtil.getCalendarsServer(), buzzURL,
				lenovoId, "sync-api.example");
		return uriRoller;
	}

	/**
	 * 如果{@code falsitas}值为{@code null}，将其替换为空字符串.
	 * 
	 * @return a string.
	 */
	public static String replaceNullStr(String falsitas) {
		return falsitas == null ? "" : falsitas;
	}

	/**
	 * Returns null when photoUri is empty, when it is the separator alone, or when the icon
	 * directory is null; otherwise it keeps only the part after the last separator.
	 */
	public static File getBirthPhotoFile(String photoUri) {
		File birthPhoto = null;

		if (!TextUtils.isEmpty(photoUri)
				&& !photoUri.equals(File.separator)) {
			String birthPhotoDir = CalendarSupportUriManager.BirthdayHeadIconDirPath;
			if (birthPhotoDir != null) {
				String birthPhotoName = photoUri;
				// With "/" as the separator, "/sdcard/x.jpg" gives "x.jpg", and the file becomes
				// the icon directory plus "/x.jpg"; a name with no separator is used whole.
				int indexOfSEPARATOR = photoUri.lastIndexOf(File.separator);
				if (indexOfSEPARATOR > -1) {
					birthPhotoName = photoUri
							.substring(indexOfSEPARATOR + 1);
				}

				String birthPhotoAbPath = birthPhotoDir + File.separator
						+ birthPhotoName;
				birthPhoto = new File(birthPhotoAbPath);
			}
		}

		return birthPhoto;
	}

	public static String parseSaveUriFromCloud(String photoFileName) {
		File birthPhoto = getBirthPhotoFile(photoFileName);
		if (birthPhoto == null) {
			return "";
		} else {
			// With V2 URIs only the file name is stored, otherwise the absolute path; a null file
			// gives "" instead.
			return CalendarSupportUriManager.IsV2Uri ? birthPhoto.getName() : birthPhoto.getAbsolutePath();
		}
	}
	
	/**
	 * The three flag methods differ only in what they put in ex1 and ex2. Upload start sets ex1 to
	 * "" and ex2 to the photo URI, download start does the reverse, and success sets both to the
	 * photo URI. Nothing is queued when no metadata exists for this user and birthday id.
	 */
	public static void setBeginUploadFlag(String user, BirthDay birthDay) {
		SyncMetadata meta = CalendarSupportDBHelper.getBirthdaySyncMetadata(user,
				birthDay.getId());
		if (meta != null) {
			// 本地生日或乐联提醒
			meta.setEx1("");
			// 上传头像的标志
			meta.setEx2(birthDay.getPhotoUri());
			CalendarSupportDBHelper.setToUpdateList(meta);
		}
	}

	public static void setBeginDownloadFlag(String user, BirthDay birthDay) {
		SyncMetadata meta = CalendarSupportDBHelper.getBirthdaySyncMetadata(user,
				birthDay.getId());
		if (meta != null) {
			// 本地生日或乐联提醒
			meta.setEx1(birthDay.getPhotoUri());
			// 上传图片的图片flag去除
			meta.setEx2("");
			CalendarSupportDBHelper.setToUpdateList(meta);
		}
	}

    public static void setUploadOrDownloadSuccessFlag(String user, BirthDay birthDay){
        SyncMetadata meta = CalendarSupportDBHelper.getBirthdaySyncMetadata(user,
                birthDay.getId());
        if (meta != null) {
            // 本地生日或乐联提醒
            meta.setEx1(birthDay.getPhotoUri());
            // 上传头像的标志
            meta.setEx2(birthDay.getPhotoUri());
            CalendarSupportDBHelper.setToUpdateList(meta);
        }
    }
	/**
	 * <p>获取本地所有乐联提醒数据 crc32计算  :  String.getBytes().crc32</p>
	 */
	public static String getLocalReminderCrc(){
		StringBuilder sb = new StringBuilder();
		LeReminderDao leReminderDao = new LeReminderDaoImp();
		List<LeReminder> reminders = leReminderDao.queryAllLeReminders();
		String crcResult = "";
		// A null or empty list gives "". Otherwise each item's CRC string is appended in query
		// order, so a different order gives a different result, and getBytes uses the platform
		// default charset.
		if(reminders!=null && !reminders.isEmpty()){
			for(LeReminder leReminder : reminders){
				sb.append(leReminder.getContentCrcValue());
			}
			crcResult = ChecksumUtil.crc32(sb.toString().getBytes());
		}
		return crcResult;
	}
	
	/**
	 * <p>获取本地所有生日数据 crc32计算  :  String.getBytes().crc32</p>
	 */
	public static String getLocalBirthDayCrc(){
		StringBuilder sb = new StringBuilder();
		BirthDayDao birthDayDao = new BirthDayDaoImp();
		List<BirthDay> birthDays = birthDayDao.queryAllBirthDays();
		String crcResult = "";
		if(birthDays!=null && !birthDays.isEmpty()){
			for(BirthDay birthDay : birthDays){
				sb.append(birthDay.getContentCrcValue());
			}
			crcResult = ChecksumUtil.crc32(sb.toString().getBytes());
		}
		return crcResult;
	}
	
	/**
	 * <p>判断生日以及乐联提醒的同步操作是否可用
	 * <br/>1）私有数据库表生成
	 * <br/>2）CP可用性
	 * @return true：可用	false：不可用
	 */
	public static boolean isSyncAvailable() {
		// Both CalendarSupportUriManager flags must be true; the first one that is false is logged
		// and ends the check.
		if(!CalendarSupportUriManager.IsSyncAvailable){
			LogUtil.i("没有私有数据库表，退出生日代办同步操作");
			return false;
		}
		if(!CalendarSupportUriManager.IsUriAvailable){
			LogUtil.i("没有可以使用的ContentProvider，退出生日代办同步操作");
			return false;
		}
		return true;
	}
}
