/*
 * Runs a contact restore as a preview pass: it works out which server contacts would update, add
 * or delete local ones and reports each to the progress listeners under a type key, without
 * writing contacts. onStartContactTask walks the checksum response three times: it stores diff
 * sids in revertUpdateSid and server-added sids in revertAddSid, and reports server-deleted
 * contacts straight from the local database. It then returns a response with result 0 without
 * contacting the server. onPostContactTask posts the collected sids to the revert endpoint and
 * reports each returned contact. The two sid arrays are the state shared by these steps, so the
 * post step depends on the start step having filled them.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Phone;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.StructuredName;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactRestoreRequest;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactRestoreResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPrepareCheckRestoreTask extends ContactTaskAdapter {
	private static final String TAG = "ContactPrepareCheckRestoreTask";

	/**
	 * Each stage code is this type times 500 plus a step number, so group restore is 2*500+1 =
	 * 1001 and the stages run from 1001 to 1011; doNetTask compares these values with <, so their
	 * order matters.
	 */
	public final static int STATUS_ONGOING_TYPE = 2;// 联系人恢复
	public final static int STATUS_ONGOING_G_RESTORE = STATUS_ONGOING_TYPE * 500 + 1;// 分组恢复

	public final static int STATUS_ONGOING_C_DIFF_DB = STATUS_ONGOING_TYPE * 500 + 2;// 联系人恢复：比较本地版本
	public final static int STATUS_ONGOING_C_DIFF_NET = STATUS_ONGOING_TYPE * 500 + 3;// 联系人恢复：比较服务器版本
	public final static int STATUS_ONGOING_C_RESTORE_DB = STATUS_ONGOING_TYPE * 500 + 4;// 联系人恢复、保存到本地
	public final static int STATUS_ONGOING_C_RESTORE_NET = STATUS_ONGOING_TYPE * 500 + 5;// 联系人恢复：保存到服务器
	public final static int STATUS_ONGOING_C_RESTORE_DB2 = STATUS_ONGOING_TYPE * 500 + 6;// 联系人恢复：下载并保存到本地

	public final static int STATUS_ONGOING_P_DIFF_DB = STATUS_ONGOING_TYPE * 500 + 7;// 头像对比：本地版本
	public final static int STATUS_ONGOING_P_DIFF_NET = STATUS_ONGOING_TYPE * 500 + 8;// 头像对比：云服务器数据
	public final static int STATUS_ONGOING_P_RESTORE_DB = STATUS_ONGOING_TYPE * 500 + 9;// 头像恢复：保存Metadata到本地数据库
	public final static int STATUS_ONGOING_P_RESTORE_NET = STATUS_ONGOING_TYPE * 500 + 10;// 头像恢复：保存到服务器
	public final static int STATUS_ONGOING_P_RESTORE_DB2 = STATUS_ONGOING_TYPE * 500 + 11;// 头像恢复

	private final Map<String, Integer> sid2cidGroupMap = new HashMap<String, Integer>();
	protected long cloudVersion = -1;
	private List<Integer[]> operationIndex2SidList = new ArrayList<Integer[]>();
	/**
	 * Sids from the checksum diff list, filled by buildRestoreDiff and read by revertUpdate and
	 * isUpdateSid to label returned contacts as modifications.
	 */
	private JSONArray revertUpdateSid = new JSONArray();
	/**
	 * Sids the server has but the device lacks, filled by buildRestoreServerAdd and read by
	 * isAddSid to label returned contacts as additions.
	 */
	private JSONArray revertAddSid = new JSONArray();

	public ContactPrepareCheckRestoreTask(Context context) {
		super(context);
	}

	@Override
	public void initExtraTask(Context context) {
	}

	@Override
	protected CommonSyncResponse onStartContactTask(ChecksumResponse checksumResponse) throws Exception {
		// The returned response is built locally and always carries result 0; the real work is the
		// side effect of filling the sid arrays and sending delete notifications.
		return doContactRestore(checksumResponse);
	}

	@Override
	protected void onPostContactTask(CommonSyncResponse backupResponse) throws Exception {
		revertUpdate();
	}

	private void revertUpdate() throws Exception {
		// When the checksum walk found no diff and no server-added contacts, no revert request is
		// sent and listeners get no add or modify events.
		if(revertAddSid.length() == 0 && revertUpdateSid.length() == 0){
			return;
		}
		ContactRestoreResponse restoreResponse = buildContactRestoreResponse();
		buildRestoreContact(restoreResponse);
	}

	private void buildRestoreContact(final ContactRestoreResponse restoreResponse) {
		if (restoreResponse == null)
			return;
		restoreResponse.traverseContacts(new Visitor() {
			
			@Override
			public boolean onVisit(Bundle b) {
				// Each bundle from traverseContacts carries the parsed contact under "ct"; its
				// sourceid is matched against the collected sid arrays.
				Contact c = (Contact) b.get("ct");
				String sid = c.sourceid;
				PrepareOperationContact prepareOperationContact = getPrepareOperationContact(c);
				// The update list is checked first, so a sid present in both arrays is reported
				// only as "ptmodif"; a sid in neither is not reported.
				if(isUpdateSid(sid)){
					progressListenerByType("ptmodif", prepareOperationContact);
				}else if(isAddSid(sid)){
					progressListenerByType("ptadd", prepareOperationContact);
				}
				// Returning false stops traverseContacts, so a cancel ends the reporting early.
				return !isCancelled();
			}
			
			private PrepareOperationContact getPrepareOperationContact(Contact c) {
				PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
				List<Field> fieldList = c.fields;
				for (Field field : fieldList) {
					// _id is assigned inside the field loop, so a contact with no fields keeps the
					// default _id of a new PrepareOperationContact.
					prepareOperationContact._id = c._id;
					if (field instanceof Phone) {
						// Only the first phone number is kept; later Phone fields are skipped once
						// phoneNum is non-empty.
						if(TextUtils.isEmpty(prepareOperationContact.phoneNum)){
							Phone phone = (Phone) field;
							prepareOperationContact.phoneNum = phone.value.toString();
						}
					}else if (field instanceof StructuredName) {
						StructuredName name = (StructuredName)field;

						try {
							// The name value is JSON text; if it fails to parse, the error is
							// printed and display_name stays as it was, so the last parsable
							// StructuredName wins.
							JSONObject jsonName = new JSONObject(name.value.toString());
							String displayName = ContactUtil.parseContactDisplayName(jsonName);
							prepareOperationContact.display_name = displayName;

						} catch (JSONException e) {
							e.printStackTrace();
						}


					}
				}
				return prepareOperationContact;
			}

			private boolean isUpdateSid(String sid) {
				boolean result = false;
				// Linear scan of the JSONArray comparing string forms, so each lookup costs one
				// pass over all collected sids.
				for (int i = 0; i < revertUpdateSid.length(); i ++) {
					String updateSid = revertUpdateSid.opt(i).toString();
					if(sid.equals(updateSid)){
						result = true;
						break;
					}
				}
				return result;
			}
			
			private boolean isAddSid(String sid) {
				boolean result = false;
				for (int i = 0; i < revertAddSid.length(); i ++) {
					String addSid = revertAddSid.opt(i).toString();
					if(sid.equals(addSid)){
						result = true;
						break;
					}
				}
				return result;
			}
		});
	}
	private void progressListenerByType(String prepareType, PrepareOperationContact operationContact) {
		Set<ProgressListener> listenerSet = getProgressListeners();
		Bundle bundle = new Bundle();
		// The bundle holds one entry whose key is the type ("ptadd", "ptmodif" or "ptdelete"), so
		// listeners tell the kind of change by which key is present.
		bundle.putSerializable(prepareType, operationContact);
		for (ProgressListener listener : listenerSet) {
			// Each listener is called in its own try block, so an exception in one is printed and
			// the rest still receive the event.
			try {
				listener.onProgress(0, null, bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private ContactRestoreResponse buildContactRestoreResponse() throws Exception, JSONException, IOException {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId, pid);
		// Add sids go in before update sids; both arrays travel in one request to the revert
		// endpoint.
		requestBody.addContactArray(revertAddSid);
		requestBody.addContactArray(revertUpdateSid);
		String requestUrl = "v4/revert.action?gzip=true";
		HttpURIMaker revertUriMaker = Utility.getContactURIMaker(context,requestUrl);
		// The revert request is sent over SSL and the URL asks for a gzip body, which doNetTask
		// reads with readTextFromGzipStream.
		revertUriMaker.setSSL(true);
		ContactRestoreResponse response = doNetTask(revertUriMaker, requestBody);
		return response;
	}

	@Override
	protected void onStartGroupTask() {
		setProgressStatus(STATUS_ONGOING_G_RESTORE);
	}

	@Override
	protected void onStartPhotoTask() {
		setProgressStatus(STATUS_ONGOING_P_DIFF_DB);
	}

	@Override
	protected int queryBackupType() {
		return 2;
	}

	@Override
	protected String getGroupSyncTicket() {
		return context.getString(R.string.progress_contact_restore_2);
	}

	@Override
	protected void onSuccess() { }

	@Override
	protected void getUserActionFinish() { }

	@Override
	protected void getUserActionCancel() { }

	/**
	 * 分组信息，剔除无效信息
	 * 
	 * @param c
	 */
	protected void filterGroupFields(Contact c) {
		List<Field> fields = c.fields;
		List<Field> removedFileds = new ArrayList<Field>();
		for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
			Field f = iterator.next();
			// 如果是分组信息
			if ("GROUP".equalsIgnoreCase(f.mimetype)) {
				// 将sid转换为本地分组id
				f.value = sid2cidGroupMap.get(f.value);
				// 如果有联系人属于一个已经被删除的分组，那就需要将该分组信息剔除
				if (f.value == null || TextUtils.isEmpty(f.value.toString())) {
					removedFileds.add(f);
				}
			}
		}

		// Removal is done in a second loop over the collected list so the first iteration over
		// fields is not modified while it runs.
		for (Iterator<Field> iterator = removedFileds.iterator(); iterator.hasNext();) {
			Field rf = iterator.next();
			fields.remove(rf);
		}

	}

	private ContactRestoreResponse doContactRestore(ChecksumResponse checksumBody) throws Exception {
		// The built request is not sent; only its side effects are kept, namely the filled sid
		// arrays and the "ptdelete" events.
		buildContactRestoreRequest(context, checksumBody);
		// 不发送请求，只返回一个结果为0的响应
		JSONObject mockJson = new JSONObject();
		mockJson.put("result", 0);
		ContactRestoreResponse response = new ContactRestoreResponse(mockJson.toString());
		return response;
	}

	private ContactRestoreResponse doNetTask(HttpURIMaker uriMaker, ContactRestoreRequest requestBody) throws Exception, JSONException, IOException {
		// Starts one virtual progress step sized by the request's restore size, then checks cancel
		// before any network work.
		startVirtualTask(1, requestBody.queryRestoreSize());
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// The network stage is entered only if the status is still below 1005, so a later stage is
		// not moved back to it.
		if (progressStatus < STATUS_ONGOING_C_RESTORE_NET) {
			setProgressStatus(STATUS_ONGOING_C_RESTORE_NET);
			startVirtualNetWorkTask();
		}

		InputStream is = postRequest(uriMaker, requestBody);
		ContactRestoreResponse response = new ContactRestoreResponse(readTextFromGzipStream(is));
		// stopVirtualNetWorkTask runs even when the start above was skipped because the status was
		// already at or past the network stage.
		stopVirtualNetWorkTask();
		return response;
	}

	@Override
	protected int getCompareNetActionValue() {
		return STATUS_ONGOING_C_DIFF_NET;
	}

	@Override
	protected int getCompareDiffDBActionValue() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	private ContactRestoreRequest buildContactRestoreRequest(Context context, final ChecksumResponse checksumBody) throws UserCancelException {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId, pid);
		// Order matters: diffs fill revertUpdateSid, deletions report local contacts, then
		// additions fill revertAddSid; each step throws UserCancelException if cancelled.
		buildRestoreDiff(requestBody, checksumBody);
		buildRestoreServerDeleted(requestBody, checksumBody);
		buildRestoreServerAdd(requestBody, checksumBody);
		return requestBody;
	}

	/**
	 * 同步更新和本地重复的Contact
	 * 
	 * @param requestBody
	 * @param checksumBody
	 * @throws UserCancelException
	 */
	private void buildRestoreDiff(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
		checksumBody.traverseContact_diff(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String sid = b.getString("sid");
				requestBody.addRawContact(sid);
				revertUpdateSid.put(sid);
				// Returning false ends the traversal on cancel; the check after it turns that into
				// a UserCancelException.
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * 收集服务器已删除联系人对应的本地联系人id，并通知监听器
	 * 
	 * @param requestBody
	 * @param checksumBody
	 * @throws UserCancelException
	 */
	private void buildRestoreServerDeleted(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
		final StringBuilder builder = new StringBuilder();
		// The list starts with -1 so each real id can be appended after a comma, giving the
		// "-1,id1,id2" form buildAddContacts_x expects.
		builder.append("-1");
		checksumBody.traverseContact_s_delete(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String sid = b.getString("sid");
				// Server-deleted sids with no local id in sid2cidMap are skipped, since there is
				// no local contact to report.
				Integer cid = sid2cidMap.get(sid);
				if (cid != null) {
					builder.append(',').append(cid);
				}
				return !isCancelled();

			}
		});

		// A length above 2 means at least one id was appended: "-1" alone has length 2, while
		// "-1,5" has length 4.
		if (builder.length() > 2) {
			buildAddContacts_x(requestBody, builder.toString());
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * 遍历指定id的本地联系人
	 * 
	 * @param request
	 * @param ids
	 *            格式：-1,id1,id2
	 * @throws UserCancelException
	 */
	private void buildAddContacts_x(final ContactRestoreRequest request, String ids) throws UserCancelException {
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

			@Override
			public boolean onVisit(RawContact c, List<Data> dataList, int current, int max) {
				// Returning the helper's result lets a cancel stop fastTraverseVisibleContact
				// between contacts.
				return buildBackupContact(request, c, dataList, current, max);
			}
		}, ids);
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	private boolean buildBackupContact(final ContactRestoreRequest request, RawContact c, final List<Data> dataList, int current, int max) {
		try {
			PrepareOperationContact operationContact = new PrepareOperationContact();
			for (Data data : dataList) {
				// Data rows that Field.newInstance cannot map return null and are logged and
				// skipped, not treated as errors.
				Field field = Field.newInstance(data);
				// 未识别的属性
				if (field == null) {
					Log.d("ContactBackupTask", "Unknown client field:" + data);
					continue;
				}
				if("NAME".equals(field.mimetype)){
					try {
						JSONObject jsonName = new JSONObject(field.value.toString());
						String displayName = ContactUtil.parseContactDisplayName(jsonName);
						operationContact.display_name = displayName;
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}else if ("PHONE".equals(field.mimetype)) {
					//只存一个号码
					if(TextUtils.isEmpty(operationContact.phoneNum)){
						operationContact.phoneNum = field.value.toString();
					}

				}
			}
			// Each visited local contact is reported as "ptdelete" with its name and first phone
			// number, even if neither was found.
			progressListenerByType("ptdelete", operationContact);
		} catch (Exception e) {
			// Any failure while building one contact is printed and the traversal still continues
			// with the next one.
			e.printStackTrace();
		}
		return !isCancelled();
	}

	/**
	 * 构件添加服务器联系人
	 * 
	 * @param requestBody
	 * @param checksumBody
	 * @throws UserCancelException
	 */
	private void buildRestoreServerAdd(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
		checksumBody.traverseContact_s_add(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String sid = b.getString("sid");
				requestBody.addRawContact(sid);
				// Sids are added to the request and remembered in revertAddSid so revertUpdate can
				// request and label them later.
				revertAddSid.put(sid);
				return !isCancelled();
			}
		});
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	@Override
	protected void startNoChecksumVirtualTask() {
		// With no checksum data the task still reports one virtual step, but with a size of 0.
		startVirtualTask(1, 0);
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}

	@Override
	protected String getTrackActionName() {return "CTR";}

	@Override
	protected String getActionDescription() {
		return context.getString(R.string.progress_contact_restore_doing);
	}

	@Override
	protected void notifySubProgress(float percentage) {
	}

	@Override
	protected String getTaskTypeString() {
		return TAG;
	}

}
