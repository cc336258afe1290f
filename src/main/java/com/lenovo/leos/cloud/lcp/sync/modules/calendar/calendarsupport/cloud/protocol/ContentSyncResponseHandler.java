/*
 * Applies a server content-sync response to the local reminder and birthday stores, moves birthday
 * photos over Wi-Fi, and asks the server to remove duplicate records. handleSyncResponse runs a
 * fixed sequence. It collects photo retry work, records the cid/sid pairs the server assigned to
 * client backups, and applies server add, update and delete operations. It then uploads and
 * downloads photos when on Wi-Fi, and finally posts any queued duplicate deletions. The two photo
 * maps, the duplicate-delete request and the result counters are instance state. Earlier steps
 * fill them and later steps drain them, so the call order matters. Progress is reported as 25 and
 * 50 out of 100, then 75 and 100 only when upload or download work exists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.ByteInputStreamBody;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportTaskCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.task.AbsCalendarSupportSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.task.ContentTaskResult;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.BirthDayDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.LeReminderDaoImp;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.SyncMetadataDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.HttpProvider;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSyncResponseHandler implements BaseSyncResponseHandler {
	/**
	 * Used for cancellation checks and for posting the duplicate-delete request; the constructor
	 * also stores this same object as httpProvider.
	 */
	private AbsCalendarSupportSyncTask superTask;
	
	private HttpProvider httpProvider;
	
	private static final String TAG = "LcpCalendarTask";
	
	private String currentUser;
	
	private LeReminderDao leReminderDao;
	private BirthDayDao birthDayDao;
	
	/**
	 * Counters accumulate over every step of the handler, and this same instance is what
	 * handleSyncResponse returns.
	 */
	private ContentTaskResult tr;
	
	/**
	 * Collects "d" operations for server sids that processOpAdd finds duplicating an existing
	 * local record; reDeleteCloudDupData sends them in one post at the end.
	 */
	private ContentSyncRequest delCloudDupRequest;
	
	/** 保存上传失败的 key：生日的本地cid  value: BirthDay*/
	private Map<Long, BirthDay> cid2UploadPhoto = new HashMap<Long, BirthDay>();

	/** 保存下载失败的 key：生日的服务器sid  value: BirthDay*/
	private Map<Long, BirthDay> sid2DownloadPhoto = new HashMap<Long, BirthDay>();
	
	/**
	 * Page size for photo uploads: 12 photos are sent as posts of 5, 5 and 2.
	 */
	private static final int PHOTO_PAGE_NUMBER = 5;
	
	public ContentSyncResponseHandler(AbsCalendarSupportSyncTask superTask) {
		this.superTask = superTask;
		this.httpProvider = superTask;
		// Read once here; every metadata lookup and mapping write in this handler is keyed by this
		// user.
		currentUser = LSFUtil.getUserName();
		leReminderDao = new LeReminderDaoImp();
		birthDayDao = new BirthDayDaoImp();
		tr = new ContentTaskResult();
		delCloudDupRequest = new ContentSyncRequest(currentUser);
	}

	@Override
	public ContentTaskResult handleSyncResponse(BaseCalendarSupportProtocol syncResponse, 
			StepProgressListener listener) {
		ContentSyncResponse response = (ContentSyncResponse) syncResponse;

		//将备份到服务器中生日头像记录更新并保存
		Map<Long, BirthDay> uploadBirthPhotoList = response.getUploadBirthPhotoList();
		// The response's pending photo uploads are merged first; buildRetryPhotoTask may then add
		// or replace entries for the same cid.
		if (uploadBirthPhotoList.size() > 0) {
			cid2UploadPhoto.putAll(uploadBirthPhotoList);
		}
		
		// Wi-Fi state is sampled once, so retry building and the transfers below follow the same
		// answer. The sid/cid pass must run before uploadBirthPhoto, because an upload is skipped
		// for any birthday that still has no stored sid.
		boolean isWifiConnected = Networks.isWIFI(ContextUtil.getContext());
		//构造备份或下载失败的生日头像更新任务
		buildRetryPhotoTask(isWifiConnected);

		//处理客户端备份数据后服务器给予的cid、sid映射关系
		tranverseSidCid(listener, response);
		
		//处理服务器备份到客户端的原始数据
		tranverseData(listener, response);
		
		//wifi环境下才更新头像
		if (isWifiConnected) {
			//上传生日头像
			uploadBirthPhoto(listener, response);
			//下载生日头像
			downloadBirthPhoto(listener);
		}

		//删除服务器中重复的生日、提醒数据
		reDeleteCloudDupData();
		// The same result object is returned, so its counters include every step above.
		return tr;
	}

	/**
	 * 处理客户端备份数据后服务器给予的cid、sid映射关系
	 * @param listener
	 * @param response
	 */
	private void tranverseSidCid(StepProgressListener listener, ContentSyncResponse response) {
		LogUtil.d(TAG, "开始处理备份数据的sid、cid关系");
		// Returning false after cancellation tells the traversal to stop; the entry already in
		// hand is fully processed first.
		response.tranversMap(new ContentSyncResponse.ContentBackupVisitor() {
			@Override
			public boolean onVisit(String type, Long cid, Long sid) {
				//处理提醒及生日的cid、sid关系
				if (type.equals("reminder")) {
					// A cid whose local row no longer exists gets no mapping and is not counted.
					LeReminder reminder = leReminderDao.queryLeReminderById(cid);
					if (reminder != null) {
						String checksum = reminder.getContentCrcValue();
						// The content CRC is stored alongside the cid/sid pair.
						CalendarSupportDBHelper.setLeReminderCID2SID(currentUser, cid, sid, checksum);
						LogUtil.d(TAG, "提醒数据[cid=" + cid + ", sid=" + sid + "]备份成功，关系已添加");
						tr.opLeReminderAdd += 1;
					}
				} else if (type.equals("birthday")) {
					BirthDay birthDay = birthDayDao.queryBirthDayById(cid);
					if (birthDay != null) {
						String checksum = birthDay.getContentCrcValue();
						CalendarSupportDBHelper.setBirthdayCID2SID(currentUser, cid, sid, checksum);
						// Only a birthday whose photo is queued for upload gets the begin-upload
						// flag.
						BirthDay birthday = cid2UploadPhoto.get(cid);
						if (birthday != null) {
							CalendarSupportUtils.setBeginUploadFlag(currentUser, birthday);
						}
						LogUtil.d(TAG, "生日数据[cid=" + cid + ", sid=" + sid + "]备份成功，关系已添加");
						tr.opBirthdayAdd += 1;
					}
				}
				if (superTask.isCancelled()) {
					return false;
				}
				return true;
			}
		});
		// Reported even when the traversal was cut short by cancellation.
		setpProgress(listener, 25);
	}
	
	/**
	 * 处理服务器备份到客户端的原始数据
	 * @param listener
	 * @param response
	 */
	private void tranverseData(StepProgressListener listener, ContentSyncResponse response) {
		LogUtil.d(TAG, "开始处理云端恢复数据");
		response.tranverseData(new ContentSyncResponse.ContentRestoreVisitor() {
			@Override
			public boolean onVisit(String type, final String op, final Object data,
					final Long sid, final String modifyTime) {
				try {
					// Three cases: no metadata means the record is new locally and is added.
					// Metadata with id > 0 and a cid means a delete or an update of that cid.
					// Metadata with id <= 0 is skipped as just backed up.
					SyncMetadata metaData = CalendarSupportDBHelper.getSyncMetadataBySid(currentUser, sid);
					if (metaData != null) {
						if (metaData.getId() > 0) {
							Long cid = metaData.getCid();
							if (cid != null) {
								// For a delete, the metadata type code (1, 2 or 3) replaces the
								// type from the response. Any other code leaves the response's
								// type in place.
								if (op.equals("d")) {
									if (metaData.getType() == 1) {
										type = "reminder";
									} else if (metaData.getType() == 2) {
										type = "birthday";
									} else if (metaData.getType() == 3) {
										type = "schedule";
									}
									LogUtil.d(TAG, "准备删除本地数据[sid=" + sid + ", type=" + type + ", op=" + op
											+ ", modifyTime=" + modifyTime + "]");
									processOpDelete(type, cid);
								} else {
									LogUtil.d(TAG, "本地存在[sid=" + sid + ", type=" + type + ", op=" + op
											+ ", modifyTime=" + modifyTime + "]的数据，准备更新");
									processOpUpdate(type, data, modifyTime, cid, sid);
								}
							}
						} else {
							LogUtil.d(TAG, "数据[sid=" + sid + ", type=" + type + ", op=" + op
									+ ", modifyTime=" + modifyTime + "]刚刚已经备份过，不再处理");
						}
					} else {
						LogUtil.d(TAG, "本地没有[sid=" + sid + ", type=" + type + ", op=" + op
								+ ", modifyTime=" + modifyTime + "]的数据，准备新增");
						processOpAdd(type, data, sid, modifyTime);
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				if (superTask.isCancelled()) {
					return false;
				}
				return true;
			}
		});
		setpProgress(listener, 50);
	}

	/**
	 * 服务器端新增的数据
	 * @param type 数据类型（提醒、生日、日程）
	 * @param data 提醒、生日、日程实体
	 * @param sid 云端sid
	 * @param modifyTime 服务器给的修改时间
	 */
	private void processOpAdd(String type, Object data, Long sid, String modifyTime) {
		// A missing entity means nothing is restored.
		if (data == null) {
			return;
		}
		long sidModifyTime = 0L;
		try {
			// The server time must parse as a long; a value such as "abc" logs an error and drops
			// the record.
			sidModifyTime = Long.parseLong(modifyTime);
		} catch (Exception e) {
			LogUtil.e("服务器传回错误的时间戳:" + modifyTime);
			return;
		}

		//还原提醒
		if (type.equals("reminder")) {
			LeReminder reminder = ((LeReminder) data);
			reminder.setLastModifyTime(sidModifyTime);
			String checksum = reminder.getMainFieldChecksum();
			//要新增的数据在本地已存在，但是服务器给予的sid不同，则判定为服务器端有重复数据，要删除
			if (!TextUtils.isEmpty(checksum)
					&& CalendarSupportTaskCache.Crc2LeReminderCid.containsKey(checksum)) {
				LogUtil.d(TAG, "发现在本地已有checksum=" + checksum + "的提醒，不再重复添加，考虑删除云端冗余");
				Long cid = CalendarSupportTaskCache.Crc2LeReminderCid.get(checksum);
				LeReminder dbReminder = leReminderDao.queryLeReminderById(cid);
				//更新本地查到的提醒修改时间，保证与服务器端一致
				if (dbReminder != null) {
					dbReminder.setLastModifyTime(sidModifyTime);
					leReminderDao.updateLeReminder(dbReminder);
					Long dbSid = CalendarSupportDBHelper.getLeReminderSID(currentUser, cid);
					//不是同一条数据，要删除云端冗余数据
					if (dbSid != null && dbSid.longValue() != sid.longValue()) {
						try {
							delCloudDupRequest.addBackupData(type, "d",
									sid, null, null);
						} catch (JSONException e) {
							LogUtil.e(TAG, "构建删除云端冗余数据json出错", e);
						}
					}
				}
				return;
			}
			// Only a positive insert id counts as stored; only then are the mapping and the
			// counter written.
			Long insertId = leReminderDao.insertLeReminder(reminder);
			if (insertId > 0) {
				String contentCrcValue = reminder.getContentCrcValue();
				CalendarSupportDBHelper.setLeReminderCID2SID(currentUser, insertId, sid, contentCrcValue);
				tr.opLeReminderAdd += 1;
			}
		//还原生日
		} else if (type.equals("birthday")) {
			BirthDay birthDay = ((BirthDay) data);
			birthDay.setNetLastModifyTime(sidModifyTime);
			birthDay.setLocalLastModifyTime(sidModifyTime);
			String checksum = birthDay.getMainFieldChecksum();
			//要新增的数据在本地已存在，但是服务器给予的sid不同，则判定为服务器端有重复数据，要删除
			if (!TextUtils.isEmpty(checksum) && CalendarSupportTaskCache.Crc2BirthDayCid.containsKey(checksum)) {
				LogUtil.d(TAG, "发现在本地已有checksum=" + checksum + "的生日，不再重复添加，考虑删除云端冗余");
				Long cid = CalendarSupportTaskCache.Crc2BirthDayCid.get(checksum);
				BirthDay dbBirthDay = birthDayDao.queryBirthDayById(cid);
				//更新本地查到的生日修改时间，保证与服务器端一致
				if (dbBirthDay != null) {
					dbBirthDay.setNetLastModifyTime(sidModifyTime);
					dbBirthDay.setLocalLastModifyTime(sidModifyTime);
					birthDayDao.updateBirthDay(dbBirthDay);
					Long dbSid = CalendarSupportDBHelper.getBirthdaySID(currentUser, cid);
					//不是同一条数据，要删除云端冗余数据
					if (dbSid != null && dbSid.longValue() != sid.longValue()) {
						try {
							delCloudDupRequest.addBackupData(type, "d",
									sid, null, null);
						} catch (JSONException e) {
							LogUtil.e(TAG, "构建删除云端冗余数据json出错", e);
						}
					}
				}
				return;
			}
			Long insertId = birthDayDao.insertBirthDay(birthDay);
			if (insertId > 0) {
				// 保存到数据库的时候只有保存到数据库的对象才能获取其id,拿到其id之后，才可以在提醒跟生日关系中使用
				birthDay.setId(insertId);
				String contentCrcValue = birthDay.getContentCrcValue();
				CalendarSupportDBHelper.setBirthdayCID2SID(currentUser, insertId, sid, contentCrcValue);
				tr.opBirthdayAdd += 1;
				//标记开始下载，在wifi环境会下载头像
				if (!TextUtils.isEmpty(birthDay.getPhotoUri())) {
					sid2DownloadPhoto.put(sid, birthDay);
					CalendarSupportUtils.setBeginDownloadFlag(currentUser, birthDay);
				}
			}
		}
	}
	
	/**
	 * 服务器端修改过的数据
	 * @param type
	 * @param data
	 * @param modifyTime
	 * @param id
	 * @param sid
	 */
	private void processOpUpdate(String type, Object data, String modifyTime, Long id, Long sid) throws Exception {
		// A missing entity leaves the local row untouched.
		if (data == null) {
			return;
		}
		if (type.equals("reminder")) {
			LeReminder reminder = ((LeReminder) data);
			reminder.setId(id);
			// The id comes from the metadata cid, so the update targets the existing row. A
			// non-numeric time throws NumberFormatException here, which tranverseData catches.
			reminder.setLastModifyTime(Long.valueOf(modifyTime));
			leReminderDao.updateLeReminder(reminder);
			String contentCrcValue = reminder.getContentCrcValue();
			CalendarSupportDBHelper.setLeReminderCID2SID(currentUser, id, sid, contentCrcValue);
			tr.opLeReminderUpdate += 1;
		} else if (type.equals("birthday")) {
			BirthDay birthDay = ((BirthDay) data);
			birthDay.setId(id);
			// Unlike processOpAdd, only the net modify time is set here.
			birthDay.setNetLastModifyTime(Long.valueOf(modifyTime));
			//判断本地生日数据是否需要更新头像
			if (isDownloadPhoto(birthDay)) {
				LogUtil.d(TAG, "生日数据[sid=" + sid + ", cid=" + id + ", type=" + type + "]需要下载更新头像");
				sid2DownloadPhoto.put(sid, birthDay);
				CalendarSupportUtils.setBeginDownloadFlag(currentUser, birthDay);
			}
			//更新操作
			birthDayDao.updateBirthDay(birthDay);
			String contentCrcValue = birthDay.getContentCrcValue();
			CalendarSupportDBHelper.setBirthdayCID2SID(currentUser, id, sid, contentCrcValue);
			tr.opBirthdayUpdate += 1;
		}
	}
	
	/**
	 * 处理服务器端删除数据
	 * @param type
	 * @param id
	 */
	private void processOpDelete(String type, Long id) {
		// Reminder deletion removes the row and its sid mapping and counts one delete.
		if (type.equals("reminder")) {
			leReminderDao.deleteLeReminderById(id);
			CalendarSupportDBHelper.delLeReminderSID(currentUser, id);
			tr.opLeReminderDelete += 1;
		} else if (type.equals("birthday")) {
			//删除本地在sdcard下的头像图片
			BirthDay birthday = birthDayDao.queryBirthDayById(id);
			if (birthday != null && !TextUtils.isEmpty(birthday.getPhotoUri())) {
				File photoFile = CalendarSupportUtils.getBirthPhotoFile(birthday.getPhotoUri());
				if (photoFile != null && photoFile.exists()) {
					photoFile.delete();
				}
			}
			birthDayDao.deleteBirthDayById(id);
			CalendarSupportDBHelper.delBirthdaySID(currentUser, id);
			tr.opBirthdayDelete += 1;
		}
	}
	
	/**
	 * 同步完成后处理服务器端重复的数据
	 */
	private void reDeleteCloudDupData() {
		// Nothing is posted when no duplicates were queued. A failed post is only logged and does
		// not change the result counters.
		if (!delCloudDupRequest.isEmpty()) {
			try {
				BizURIRoller uriRoller = CalendarSupportUtils.buildURIRoller(
						"v3/syncmodify");
				byte[] body = delCloudDupRequest.toBytes();
				String response = superTask.post(uriRoller, body, false);
				LogUtil.d(TAG, "删除云端冗余数据结果：" + new ContentSyncResponse(response));
			} catch (Exception e) {
				LogUtil.e(TAG, "删除云端冗余数据出错", e);
			}
		}
	}
	
	/**
	 * 构造生日头像备份或下载失败的同步任务<p/>
	 * 思路：根据从服务中查询的头像Uri和上一头像Uri比对<br/>
	 * <其中ex1：上一次头像的URI，ex2：上一次服务器头像的URI><br/>
	 *  本地头像和服务器头像不一致---->重新备份<br/>
	 *  服务器头像和下载头像不一致---->新下载的头像<br/>
	 *  本地头像和上一头像不一致-----> 重备份<br/>
	 *  服务器器头像和上一服务器头像不一致--->重下载<br/>
	 * @param isWifiConnected 
	 */
	private void buildRetryPhotoTask(boolean isWifiConnected) {
		// Runs only when the metadata table has the ex columns and Wi-Fi is up. Per the notes
		// above, ex1 holds the last local photo URI and ex2 the last server photo URI.
		if (SyncMetadata.HasExColumn && isWifiConnected) {
			//取所有类型的原数据
			List<SyncMetadata> sms = new SyncMetadataDaoImpl().queryByUserName(currentUser);
			if (sms != null) {
				for (SyncMetadata sm : sms) {
					// Type code 2 is the birthday code, matching the mapping in tranverseData.
					if (sm.getType() != 2) {
						continue;
					}
					String lastUri = CalendarSupportUtils.replaceNullStr(sm.getEx1());
					String lastSrvUri = CalendarSupportUtils.replaceNullStr(sm.getEx2());
					// Equal last-local and last-server URIs mean the previous transfer settled, so
					// nothing is retried.
					if (lastUri.equals(lastSrvUri)) {
						continue;
					}
					Long cid = sm.getCid();
					BirthDay bd = birthDayDao.queryBirthDayById(cid);
					// Missing or soft-deleted birthdays are skipped.
					if (bd == null || bd.getIsDeleted() > 0) {
						continue;
					}
					String photoUri = bd.getPhotoUri();
					//没有头像
					if (TextUtils.isEmpty(photoUri)) {
						sm.setEx1("");
						sm.setEx2("");
						CalendarSupportDBHelper.setToUpdateList(sm);
						continue;
					}
					//头像发生变换
					if (!lastUri.equals(photoUri)) {
						cid2UploadPhoto.put(sm.getCid(), bd);
						continue;
					}
					if (!lastSrvUri.equals(photoUri)) {
						sid2DownloadPhoto.put(sm.getSid(), bd);
					}
				}
			}
		}
	}
	
	/**
	 * 客户端上传生日头像（wifi环境下才上传）
	 * @param listener
	 * @param response
	 */
	public void uploadBirthPhoto(StepProgressListener listener, ContentSyncResponse response) {
		// Without queued uploads, no request is made and no progress is reported.
		if (cid2UploadPhoto.isEmpty()) {
			return;
		}
		
		try {
			uploadMultipartEntity();
		} catch (Exception e) {
			LogUtil.e(TAG, "备份生日头像失败!", e);
		}
		setpProgress(listener, 75);
	}
	
	/**
	 * 基于上传生产头像数加分页上传(每5个头像上传一次)
	 * @throws IOException
	 * @throws JSONException
	 * @throws BusinessException
	 */
	private void uploadMultipartEntity() throws IOException, JSONException, BusinessException {
		BizURIRoller uriRoller = CalendarSupportUtils.buildURIRoller(
				"v3/backbirthphoto");
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		Map<Long, BirthDay> entityMap = new HashMap<Long, BirthDay>();
		int i = 0;
		// Pages are keyed by sid so that the server's failed-sid list maps straight back to
		// entries. A birthday with no stored sid has not been backed up yet and is skipped.
		for (Long cid : cid2UploadPhoto.keySet()) {
			BirthDay bd = cid2UploadPhoto.get(cid);
			Long sid = CalendarSupportDBHelper.getBirthdaySID(currentUser, bd.getId());
			if (sid == null) {
				continue;
			}

			File file = CalendarSupportUtils.getBirthPhotoFile(bd.getPhotoUri());
			// A missing or empty photo file clears the URI instead of uploading.
			if (file == null || !file.exists() || file.length() <= 0L) {
				deleteNoFilePhotoUri(bd);
				continue;
			}
			entityMap.put(sid, bd);
			FileInputStream photo = new FileInputStream(file);
			// Each part is named "sid|netLastModifyTime", for example "42|1000".
			String contentName = sid + "|" + bd.getNetLastModifyTime();
			mpEntity.addPart(contentName, new ByteInputStreamBody(photo, contentName));
			i++;
			// Every 5th added photo flushes the page and starts a fresh entity and map.
			if (i != 0 && i % PHOTO_PAGE_NUMBER == 0) {
				uploadPartPhotos(uriRoller, mpEntity, entityMap);
				mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entityMap = new HashMap<Long, BirthDay>();
			}
		}
		// 不能整除的最后一部分处理
		if (i % PHOTO_PAGE_NUMBER != 0) {
			uploadPartPhotos(uriRoller, mpEntity, entityMap);
		}
	}
	
	/**
	 * 基于分页上传多媒体实体头像
	 * @param uriRoller
	 * @param entity
	 * @param entityMap
	 */
	private void uploadPartPhotos(BizURIRoller uriRoller, MultipartEntity entity,
			Map<Long, BirthDay> entityMap) {
		String result = null;
		long t1 = System.currentTimeMillis();
		JSONObject jsonObj = null;
		// If the post or parse throws, jsonObj stays null, the message is only logged, and no
		// success flag is set.
		try {
			result = httpProvider.post(uriRoller, entity);
			jsonObj = CalendarSupportUtils.getJsonFromResponse(result);
		} catch (Exception e) {
			result = e.getMessage();
		}
		long t2 = System.currentTimeMillis();
		long dt = t2 - t1;
		LogUtil.d(TAG, "上传生日头像完成，耗时:" + dt + ", 服务器返回:" + result);
		if (SyncMetadata.HasExColumn && jsonObj != null) {
			try {
				//上传处理
				JSONArray failed = jsonObj.getJSONArray("failed");//上传失败返回sid数组
				int length = failed.length();
				for(int i = 0; i < length; i++){
					Long opt = failed.optLong(i);
					if (opt > 0) {
						entityMap.remove(opt);
					}
				}
				for (BirthDay bd : entityMap.values()) {
					CalendarSupportUtils.setUploadOrDownloadSuccessFlag(currentUser, bd);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "保存生日头像上传成功记录失败", e);
			}
		}
	}
	
	/**
	 * 下载生日头像（wifi环境下才下载）
	 * @param listener
	 */
	private void downloadBirthPhoto(StepProgressListener listener) {
		// Without queued downloads, no request is made and no progress is reported.
		if (sid2DownloadPhoto.isEmpty()) {
			return;
		}
		//根据云端已有的生日头像的服务id下载生日头像信息
		JSONArray array = getDownLoadPhotoInfo();
		//做下载处理
		downloadPhotoAndSave(array);
		setpProgress(listener, 100);
	}
	
	/**
	 * 根据云端已有的生日头像的服务id获取生日头像信息
	 * @return 云端返回的生日头像信息数组，失败时为null
	 */
	private JSONArray getDownLoadPhotoInfo() {
		JSONArray jsonArr = null;
		String fetchJsonStr = null;
		JSONObject reqJsonObj = new JSONObject();
		// The request body is {"data":[sid, ...]} with every queued sid.
		JSONArray srvIds = new JSONArray();
		for (Long srvId : sid2DownloadPhoto.keySet()) {
			srvIds.put(srvId);
		}
		try {
			reqJsonObj.put("data", srvIds);
			byte[] body = reqJsonObj.toString().getBytes();
			BizURIRoller uriRoller = CalendarSupportUtils.buildURIRoller(
					"v2/querybirthphoto");
			fetchJsonStr = httpProvider.post(uriRoller, body, false);
			JSONObject mJsonObj = CalendarSupportUtils.getJsonFromResponse(fetchJsonStr);
			// The result is null on any failure or when the reply has no "data" array, and
			// downloadPhotoAndSave treats null as nothing to do.
			jsonArr = mJsonObj.optJSONArray("data");
		} catch (Exception e) {
			LogUtil.e(TAG, "获取云端生日头像原数据失败!", e);
		}
		return jsonArr;
	}
	
	/**
	 * 解析返回的生日头像原信息并下载、保存
	 * @param rdata
	 */
	private void downloadPhotoAndSave(JSONArray rdata) {
		if (rdata == null) {
			return;
		}
		int length = rdata.length();
		for (int i = 0; i < length; i++) {
			JSONObject data = rdata.optJSONObject(i);
			if (data != null) {
				// optLong gives 0 for a missing sid, so such entries are skipped, as are sids that
				// were never queued.
				long sid = data.optLong("sid");
				//对于头像下载时的大小验证
				long size = data.optLong("size");
				String url = data.optString("url");
				if (sid > 0) {
					try {
						BirthDay bd = sid2DownloadPhoto.get(sid);
						if (bd != null) {
							download2PhotoUrl(bd, url, size);
						}
					} catch (Exception e) {
						LogUtil.e(TAG, "下载sid=" + sid + "生日头像失败!", e);
					}
				}
			}
		}
	}
	
	/**
	 * 根据图片url从图片服务器中下载对应的图片并保存到生日头像文件
	 * @param bd
	 * @param url 
	 * @param size 传过来的图片大小，用作验证图片的完整性 
	 */
	private void download2PhotoUrl(BirthDay bd, String url, long size) throws IOException {
		// With no resolvable path, nothing is written.
		File photoFile = CalendarSupportUtils.getBirthPhotoFile(bd.getPhotoUri());
		if (photoFile == null) {
			return;
		}
		// Opening the stream truncates the existing photo file; readInputStream takes over the
		// stream and closes it.
		FileOutputStream fos = new FileOutputStream(photoFile);
		readInputStream(fos, bd, url, size);
	}
	
	/**
	 * 根据url下载对应的web资源
	 * @param fos
	 * @param bd
	 * @param url
	 * @param size 传过来的图片大小，用作验证图片的完整性
	 * @throws IOException
	 */
	private void readInputStream(FileOutputStream fos, BirthDay bd,
			String url, long size) throws IOException {
		long s = System.currentTimeMillis();
		InputStream is = null;
		try {
			// An empty URL throws before any request; the finally block still closes the file
			// stream.
			if (TextUtils.isEmpty(url)) {
				throw new IllegalArgumentException("downUrl is empty!");
			}
			URIRoller.DefaultURIRoller uriRoller = new URIRoller.DefaultURIRoller(url);
			HttpResponse resp = httpProvider.getForHttpResponse(uriRoller);
			int status = resp.getStatusLine().getStatusCode();
			// Any status other than 200 counts as failure.
			if (status != 200) {
				throw new IOException("Network request fail!");
			}

			is = AndroidHttpClient.getUngzippedContent(resp.getEntity());
			int len = 0;
			int totalLen = 0;
			byte[] b = new byte[8192];
			while ((len = is.read(b)) > -1) {
				fos.write(b, 0, len);
				totalLen += len;
			}
			
			// The byte count must equal the size the server reported; a mismatch throws before the
			// success flag is set.
			if (totalLen != size) {
				throw new IOException("download file has not been completed!");
			}
			
			long e = System.currentTimeMillis();
			LogUtil.d(TAG, "下载[" + url + "]头像完成，耗时:" + (e - s) + "毫秒");
			// The success flag is written only when the metadata table has the ex columns.
			if (SyncMetadata.HasExColumn) {
				CalendarSupportUtils.setUploadOrDownloadSuccessFlag(currentUser, bd);
			}
		} finally {
			// Closing in finally covers every exit, including the early throws above.
			IOUtil.asynchronousClose(is);
			IOUtil.asynchronousClose(fos);
		}
	}
	
	/**
	 * 去掉生日不存在的photo_uri
	 * @param bd
	 */
	private void deleteNoFilePhotoUri(BirthDay bd) {
		// Clears the URI, marks the birthday as using the system head icon (1), and resets both ex
		// columns so no retry is built for it. Errors are only logged.
		try {
			bd.setPhotoUri("");
			bd.setIsSystemHeadIcon(1);
			birthDayDao.updateBirthDay(bd);
			SyncMetadata birthdaySyncMetadata = CalendarSupportDBHelper.getBirthdaySyncMetadata(currentUser, bd.getId());
			if (birthdaySyncMetadata != null) {
				birthdaySyncMetadata.setEx1("");
				birthdaySyncMetadata.setEx2("");
				CalendarSupportDBHelper.setToUpdateList(birthdaySyncMetadata);
			}
		} catch (Exception e) {
			LogUtil.d("去掉生日不存在的photo_uri出错了");
		}
	}
	
	/**
	 * 判断指定的生日数据是否需要更新头像（不兼容原备份数据)
	 * @param birthDay
	 * @return
	 */
	private boolean isDownloadPhoto(BirthDay birthDay) {
		// The id must already be set on the entity; processOpUpdate does this before calling.
		String photo_uri = birthDay.getPhotoUri();
		if (TextUtils.isEmpty(photo_uri)) {
			return false;
		}
		BirthDay localBirthDay = birthDayDao.queryBirthDayById(birthDay.getId());
		if (localBirthDay != null) {
			// Only file-name parts are compared: "/a/b/x.jpg" and "/c/x.jpg" both give "/x.jpg",
			// so no download is queued.
			return !this.getPhotoName(localBirthDay.getPhotoUri()).equals(this.getPhotoName(photo_uri));
		}
		return false;
	}
	
	/**
	 * 根据photoUri提取出头像文件名部分，用作新下载photo的判断依据
	 * @param strUri
	 * @return
	 */
	private String getPhotoName(String strUri) {
		// A null URI gives "".
		if (strUri == null) {
			return "";
		}
		// The returned part keeps the leading separator and is not trimmed; only a URI without any
		// separator is trimmed.
		int index = strUri.lastIndexOf(File.separator);
		if (index > -1) {
			return strUri.substring(index);
		} else {
			return strUri.trim();
		}
	}
	
	/**
	 * The total is always 100, so progress values are percentages.
	 */
	private void setpProgress(StepProgressListener listener, int progress) {
		listener.onStepProgress(progress, 100, null);
	}
}
