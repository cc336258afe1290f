/*
 * Lists contacts held in the cloud recycle bin and sends delete operations for chosen contacts to
 * the contact cloud service. Each operation has a blocking form that throws, and a form that runs
 * on a LeRunnable thread and reports a numeric "result" code through a RecycleCallback or
 * ProgressListener. A query posts JSON to v5/querycontact.action and turns the reply's "ct" array
 * into V5RecyclableContact objects with photo download data; a delete posts one sid/op entry per
 * contact to v6/contactbackup.action. Both delete forms raise the CONTACT_MODIFY_TASK_RUNNING
 * setting while working, then clear it and reload contact statistics. The cancel flag set through
 * the Task interface is checked before a delete request is built.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactOperaterBinTask implements Task {
	/**
	 * Filled lazily by initParams when it or currentUser is still null.
	 */
	private RawContactDao contactDao;
	private String currentUser;
	private Context context;

	public ContactOperaterBinTask(Context context) {
		super();
		this.context = context;
		this.isCancelled = false;
	}

	/**
	 * Sent as "limit" on every query, so one request asks for every entry from the offset onward.
	 */
	public static final int RECYCLEBIN_PAGE_SIZE = Integer.MAX_VALUE;

	/**
	 * Keys for the query result map and the delete result Bundle.
	 */
	public static final String RECYCLEBIN_TOTAL_COUNT = "totalCount";
	public static final String RECYCLEBIN_DATA_LIST = "dataList";
	public static final String RECYCLEBIN_REVERT_DESCRPTION = "revertDescription";

	/** 查询联系人 */
	public Map<String, Object> syncQueryRecyclableContacts(int offset, String query, boolean hasPhoto)
			throws ResourceNotFoundException, BadHttpCodeException, IOException, JSONException, ServiceException,
			UserCancelException {
		// Blocking query: exceptions reach the caller, and the map holds only what
		// backgroundQueryRecyclableContacts put in it.
		Map<String, Object> result = new HashMap<String, Object>();

		initParams();
		backgroundQueryRecyclableContacts(offset, query, hasPhoto, result);
		return result;
	}

	public void queryRecyclableContacts(final int offset, final String query, final boolean hasPhoto,
			final RecycleCallback callback) {
		// Catch order matters: UnknownHostException is an IOException, so it must come before
		// IOException to get code 6 instead of 699. Auth failure gives 4, cancel gives 1, and
		// anything else gives 2.
		new LeRunnable(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> result = new HashMap<String, Object>();
				try {
					initParams();
					backgroundQueryRecyclableContacts(offset, query, hasPhoto, result);
				} catch (STAuthorizationException e) {
					LogUtil.e(e);
					result.put("result", 4);
				} catch (UserCancelException e) {
					LogUtil.e(e);
					result.put("result", 1);
				} catch (UnknownHostException e) {
					LogUtil.e(e);
					result.put("result", 6);
				} catch (IOException e) {
					LogUtil.e(e);
					result.put("result", 699);
				} catch (Exception e) {
					LogUtil.e(e);
					result.put("result", 2);
				} catch (Error e) {
					LogUtil.e(e);
					result.put("result", 2);
				}
				// Runs on the worker thread once per call, whether the query succeeded or failed.
				callback.onCallback(result);
			}
		}, "queryRecyclableContacts").start(2);
	}

	private void backgroundQueryRecyclableContacts(final int offset, final String query, boolean hasPhoto,
			Map<String, Object> result) throws JSONException, STAuthorizationException, IOException, ServiceException,
	ResourceNotFoundException, BadHttpCodeException, UserCancelException {
		String url = "v5/querycontact.action";
		JSONObject req = new JSONObject();
		req.put("limit", RECYCLEBIN_PAGE_SIZE);
		req.put("offset", offset);
		// The keyword is sent only when the query has non-space text; null, "" and "  " are all
		// left out.
		if (!TextUtils.isEmpty(query) && !query.trim().equals("")) {
			req.put("keyword", query);
		}
		req.put("need_photo", hasPhoto);
		// queryDeletedContact returns a new empty array, so "ct" goes out empty.
		req.put("ct", queryDeletedContact());
		String resp = BizHttpUtil.postForText(true, ContactUtil.getURIRoller(url), req.toString());
		JSONObject jo = new JSONObject(resp);
		// The server's code is copied as is; only code 0 adds the total count and the contact
		// list, otherwise the raw reply is logged.
		result.put("result", jo.optInt("result"));
		if (jo.optInt("result") == 0) {
			result.put(RECYCLEBIN_TOTAL_COUNT, jo.optInt("count"));
			result.put(RECYCLEBIN_DATA_LIST, convertRespJson2List(jo));
		} else
			LogUtil.i(resp);
	}

	private JSONArray queryDeletedContact() {
		return new JSONArray();
	}

	public interface RecycleCallback {
		public void onCallback(Map<String, Object> result);
	}

	/**
	 * Photo data is looked up by sid in the top-level arrays. A non-empty "nfs_pt" is used with
	 * its "path"; otherwise "object_key" is used with its "key". For example, with no nfs_pt,
	 * contact sid 42 and object_key [{sid:42,key:"k"}], the item becomes ("42", null, "k"). The
	 * first match wins, and a contact with no match keeps the downloadMimeItem its constructor
	 * gave it.
	 */
	private ArrayList<V5RecyclableContact> convertRespJson2List(JSONObject jsonResp) {
		ArrayList<V5RecyclableContact> result = new ArrayList<V5RecyclableContact>();
		JSONArray contactsArray = jsonResp.optJSONArray("ct");
		if (contactsArray == null || contactsArray.length() <= 0)
			return result;
		for (int i = 0; i < contactsArray.length(); ++i) {
			JSONObject js = contactsArray.optJSONObject(i);
			V5RecyclableContact contact = new V5RecyclableContact(js);
			JSONArray nfsPhotoArray = jsonResp.optJSONArray("nfs_pt");
			if (nfsPhotoArray == null || nfsPhotoArray.length() <= 0) {
				JSONArray pathMappingArray = jsonResp.optJSONArray("object_key");
				if (pathMappingArray == null || pathMappingArray.length() <= 0) {
				} else {
					for (int j = 0; j < pathMappingArray.length(); ++j) {
						// optLong gives 0 for a missing sid, so such entries match only a contact
						// whose sid is 0.
						if (pathMappingArray.optJSONObject(j).optLong("sid") == contact.sid) {
							contact.downloadMimeItem = new PhotoStreamDownloaderV2.DownloadMimeItem(pathMappingArray
									.optJSONObject(j).optString("sid"), null, pathMappingArray.optJSONObject(j)
									.optString("key"));
							break;
						}
					}
				}
			} else {
				// the return object is an array,so I have to find the right one.
				for (int j = 0; j < nfsPhotoArray.length(); ++j) {
					if (nfsPhotoArray.optJSONObject(j).optLong("sid") == contact.sid) {
						contact.downloadMimeItem = new PhotoStreamDownloaderV2.DownloadMimeItem(nfsPhotoArray
								.optJSONObject(j).optString("sid"), nfsPhotoArray.optJSONObject(j).optString("path"),
								null);
						break;
					}
				}
			}
			result.add(contact);
		}
		return result;
	}

	/**
	 * The flag is set before any work, and the finally block clears it and reloads statistics even
	 * when an exception reaches the caller.
	 */
	public Bundle syncDeleteContacts(List<RecyclableContact> recyclableContacts) throws ResourceNotFoundException,
			BadHttpCodeException, IOException, JSONException, BusinessException, ServiceException, UserCancelException {
		try {
			SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING",true);
			initParams();
			Bundle result = new Bundle();
			initParams();
			backgroundOperaterContacts(recyclableContacts, result, null);
			return result;
		} finally {
			reloadStatisticData(context);
			SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", false);
		}
	}

	/** 删除联系人 */
	public void deleteContacts(final List<RecyclableContact> recyclableContacts,
			final ProgressListener progressListener) {
		new LeRunnable(new Runnable() {
			@Override
			public void run() {
				Bundle result = new Bundle();
				try {
					// Progress goes to 5 before the request and to 100 in the finally block;
					// nothing in between is reported from here.
					progressListener.onProgress(5, 100, new Bundle());
					initParams();
					SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING",true);
					backgroundOperaterContacts(recyclableContacts, result, progressListener);
				} catch (STAuthorizationException e) {
					e.printStackTrace();
					result.putInt("result", 4);
				} catch (UserCancelException e) {
					result.putInt("result", 1);
				} catch (IOException e) {
					result.putInt("result", 699);
				} catch (BusinessException e) {
					result.putInt("result", 699);
				} catch (Exception e) {
					LogUtil.e(e);
					result.putInt("result", 2);
				} catch (Throwable e) {
					LogUtil.e(e);
					result.putInt("result", 2);
				} finally {
					// The order is: progress 100, reload statistics, clear the flag, then
					// onFinish. So the listener gets the Bundle after the flag is already false.
					progressListener.onProgress(100, 100, new Bundle());
					reloadStatisticData(context);
					SettingTools.saveBoolean("CONTACT_MODIFY_TASK_RUNNING", false);
					progressListener.onFinish(result);
				}
			}
		}, "deleteContacts").start(2);

	}

	static final String DELETE_OP = "delete";
	public static final int DB_COMMIT_SIZE = 100;
	/**
	 * Set by cancel(). It is read only at the start of backgroundOperaterContacts, so a cancel
	 * after the request is sent does not stop it.
	 */
	boolean isCancelled = false;
	private static final int RECYCLE_PREPARE_PROGRESS = 5;

	/** 后台删除联系人 */
	private void backgroundOperaterContacts(List<RecyclableContact> recyclableContacts, Bundle result,
			ProgressListener progressListener) throws JSONException, UserCancelException, IOException,
			BusinessException, ServiceException, ResourceNotFoundException, BadHttpCodeException {

		// In deleteContacts, this exception becomes result code 1.
		if (isCancelled()) {
			throw new UserCancelException();
		}

		ArrayList<String> reverTDescription = new ArrayList<String>();
		JSONObject req = new JSONObject();

		JSONArray deleteContactsArray = getDeleteJSONArray(recyclableContacts);

		String url = "v6/contactbackup.action";
		// pid and device_id are sent as "-1" with the delete list in "ct".
		req.put("pid", "-1");
		req.put("device_id", "-1");

		req.put("ct", deleteContactsArray);
		String resp = BizHttpUtil.postForText(true, ContactUtil.getURIRoller(url), req.toString());
		JSONObject jo = new JSONObject(resp);
		// countOfAdd is the number of entries sent, not a count taken from the reply. The server's
		// result and error text are copied unchanged.
		result.putInt("result", jo.optInt("result"));
		result.putString("error", jo.optString("error"));
		result.putInt("countOfAdd", deleteContactsArray.length());
		result.putStringArrayList(RECYCLEBIN_REVERT_DESCRPTION, reverTDescription);
	}

	/**
	 * Builds one {sid, op:"delete"} object per contact in list order; a repeated contact gives a
	 * repeated entry. A JSONException is rethrown as an unchecked IllegalStateException.
	 */
	private JSONArray getDeleteJSONArray(List<RecyclableContact> recyclableContacts) {
		JSONArray array = new JSONArray();
		for (RecyclableContact contact : recyclableContacts) {
			JSONObject object = new JSONObject();
			try {
				object.put("sid", contact.sid);
				object.put("op", DELETE_OP);
			} catch (JSONException e) {
				throw new IllegalStateException("Unexcepted JSONException occured", e);
			}
			array.put(object);
		}
		return array;
	}

	private RawContactDao initParams() {
		// If the user name lookup yields null, both fields are fetched again on the next call.
		if (contactDao == null || currentUser == null) {
			this.currentUser = LsfWrapper.getUserName(context);
			this.contactDao = BizFactory.newRawContactDao();
		}
		return contactDao;
	}

	/**
	 * Refreshes the cached contact data and the contact bubble count after a delete, whether or
	 * not it succeeded.
	 */
	private void reloadStatisticData(Context context) {
		StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(context);
		dataSource.reloadContactData();
		dataSource.doLoadContactBubbleNumber();
	}

	/**
	 * Of the Task methods, only cancel and isCancelled keep state; the others do nothing or return
	 * null or 0.
	 */
	@Override
	public void setProgressListener(ProgressListener listener) {

	}

	@Override
	public void setProblemResolver(ProblemResolver resolver) {
	}

	@Override
	public Bundle getParams() {
		return null;
	}

	@Override
	public void setResult(int result) {

	}

	@Override
	public int getResult() {
		return 0;
	}

	@Override
	public void cancel() {
		// Only the isCancelled field changes; a request already sent is not interrupted.
		isCancelled = true;
	}

	@Override
	public void forceContinue() {

	}

	@Override
	public void start() {

	}

	@Override
	public boolean isCancelled() {
		return isCancelled;
	}

	@Override
	public TaskID getTaskId() {
		return null;
	}

	@Override
	public long getTimeCost() {
		return 0;
	}
}
