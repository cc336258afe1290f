/*
 * Runs one blacklist operation (update, delete, add or query) through BlackListSmsService on a
 * background thread, chosen by the type constant passed to the constructor. The owning
 * SingleTaskActivity shows a loading dialog before the work and hides it afterwards, and the
 * listener then receives the response on the UI thread. A query also preloads contact names for
 * every returned number, so list rows can show names without further lookups. As with any
 * AsyncTask, each instance can be executed only once.
 */
package com.lenovo.leos.cloud.sync.blacklist.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.mms.util.ContactNameFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;
import com.lenovo.leos.cloud.sync.sms.serivce.BlackListSmsService;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 增删改查黑名单的工具类，底层使用BlackListSmsService
 */
public class BlackListHandleUtil extends AsyncTask<Void, Integer, SmsBlackListResponse> {

	private SingleTaskActivity context;

	/**
	 * Numbers passed to the service; an update sends them together with newPhoneList.
	 */
	private List<String> handleList;
	/** 要修改成的新内容 */
	private List<String> newPhoneList;
	/**
	 * One of the TYPE_ constants; any other value makes doInBackground return an empty response
	 * and makes onPostExecute skip its toasts.
	 */
	private int type;
	private BlackListSmsService service;
	
	private OnBlackListHandleFinishedListener listener;

	public static final int TYPE_UPDATE = 1;
	public static final int TYPE_DELETE = 2;
	public static final int TYPE_ADD = 3;
	public static final int TYPE_QUERY = 4;
	
	/**
	 * Suits delete, add and query, which need no second list, so newPhoneList stays null.
	 */
	public BlackListHandleUtil(SingleTaskActivity context,
			List<String> handleList, int type, OnBlackListHandleFinishedListener listener) {
		super();
		this.context = context;
		this.handleList = handleList;
		this.type = type;
		service = new BlackListSmsService(context);
		this.listener = listener;
	}

	public BlackListHandleUtil(SingleTaskActivity context,
			List<String> handleList, List<String> newPhoneList, int type, OnBlackListHandleFinishedListener listener) {
		super();
		this.context = context;
		this.handleList = handleList;
		this.newPhoneList = newPhoneList;
		this.type = type;
		service = new BlackListSmsService(context);
		this.listener = listener;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		context.showLoadingDialog(R.string.loading_dialog_text);
	}

	/**
	 * Only a delete shows a result toast here, the success text when getResult() is 0; the
	 * listener is called afterwards for every type.
	 */
	@Override
	protected void onPostExecute(SmsBlackListResponse response) {
		context.hideLoadingDialog();
		switch (type) {
			// 修改
			case TYPE_UPDATE: {
				
				break;
			}
			// 删除
			case TYPE_DELETE: {
				if(response.getResult() == 0) {
					Toast.makeText(context, R.string.delete_complete_success, Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(context, R.string.delete_complete_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// 增加
			case TYPE_ADD: {
				break;
			}
		}

		listener.onFinished(response);
		super.onPostExecute(response);
	}

	@Override
	protected SmsBlackListResponse doInBackground(Void... params) {
		
		Log.d("TYPE_QUERY", "TYPE_QUERY,12:" + System.currentTimeMillis());
		long start = System.currentTimeMillis();
		
		// Starts from an empty response, so a failing service call still hands a non-null object
		// to onPostExecute.
		SmsBlackListResponse response = new SmsBlackListResponse();
		switch (type) {
			// 修改
			case TYPE_UPDATE: {
				try {
					response = service.update(handleList, newPhoneList);
				} catch (Exception e) {
					context.hideLoadingDialog();
					e.printStackTrace();
				}
				break;
			}
			// 删除
			case TYPE_DELETE: {
				try {
					response = service.delete(handleList);
				} catch (Exception e) {
					context.hideLoadingDialog();
					e.printStackTrace();
				}
				break;
			}
			// 增加
			case TYPE_ADD: {
				try {
					response = service.add(handleList);
				} catch (Exception e) {
					context.hideLoadingDialog();
					e.printStackTrace();
				}
				break;
			}
			case TYPE_QUERY: {
				try {
					response = service.query();
					// Runs in the background before returning, so contact names are cached by the
					// time the list rows are drawn.
					findContactName(response.getAllData());
				} catch (Exception e) {
					context.hideLoadingDialog();
					e.printStackTrace();
				}
				break;
			}
		}
		
		// Logs the elapsed milliseconds for the whole operation.
		Log.d("TYPE_QUERY", "TYPE_QUERY:" + (System.currentTimeMillis() - start));
		Log.d("TYPE_QUERY", "TYPE_QUERY,13:" + System.currentTimeMillis());
		
		return response;
	}
	
	/**
	 * 
	 * @category query的时候一次性将该次任务需要显示的联系人准备好。
	 * @param allName
	 */
	private void findContactName(List<String> allName) {

		// For each number the set gets the raw form, a +86-prefixed form unless the number already
		// starts with +86, and SmsUtil.formatPhone's form; for 12345 that is 12345, +8612345 and
		// the formatted variant, and the set drops any repeat.
		Set<String> addressSet = new HashSet<String>();
		for (String phoneNum : allName) {
			addressSet.add(phoneNum);
			if (!phoneNum.startsWith("+86")) {
				addressSet.add("+86" + phoneNum);
			}
			addressSet.add(SmsUtil.formatPhone(phoneNum));
		}
		ContactNameFactory.getInstance(context).setContactByPhoneNumSet(addressSet);
	}

}
