/*
 * Asks the contact server what a restore would change on this device. getContactPOResponse picks a
 * server version from saved settings, fetching it when none is stored, then requests every change
 * since that version in one query and records the change count in the statistics store.
 * getPrepareLocalSize uses the count only. getPrepareLocalMetadata asks for the data as well and
 * sorts each change into add, modify and delete lists under the same keys the other prepare
 * services use.
 */
package com.lenovo.leos.cloud.sync.contact.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ContactPrepareOperationResponse;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.Visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ContactPrepareCloudService {

	/**
	 * 获得需要恢复的记录数。
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public int getPrepareLocalSize(Context context) throws Exception {
		// With false the query asks for counts only ("data=false" in the URL).
		boolean isData = false;
		ContactPrepareOperationResponse traversePrepareContact = getContactPOResponse(context, isData);
		// A non-zero result code gives 0 instead of an exception, but network and parse failures
		// still throw.
		if (traversePrepareContact.getResult() != 0) {
			return 0;
		}
		int size = traversePrepareContact.getCount();
		return size;
	}

	private ContactPrepareOperationResponse getContactPOResponse(Context context, boolean isData) throws Exception {
		 // -1 marks that no version has been saved yet.
		 Long vc=SettingTools.readLong(context, "contact_restore_server_version", -1L);
		 if(vc==-1){
			 // A failed fetch returns -1, which leaves the setting at its unset value, so the next
			 // call tries the server again.
			 vc=doFetchServerVersion(context);
			 SettingTools.saveLong(context, 
						"contact_restore_server_version", vc);
		 }
		 // The later sync version wins when it is newer, e.g. a saved 10 and a sync version of 12
		 // give 12, which is also saved for next time.
		 long vc2=SettingTools.readLong(context, "CONTACT_LAST_SYNC_SERVER_VERSION2", -1L);
			 if(vc2>vc){
				 vc=vc2;
				 SettingTools.saveLong(context, "contact_restore_server_version", vc);
			 }
		// Offset 0 with the largest limit requests every pending change in a single page.
		int limit = Integer.MAX_VALUE - 1;
		String requestUrl = "v4/querychange.action?offset=0&limit=" + limit + "&data=" + isData+ "&vc="+vc;
		HttpURIMaker revertUriMaker = Utility.getContactURIMaker(context, requestUrl);
		revertUriMaker.setSSL(true);
		String response = BaseNetWorker.doGet(context, revertUriMaker, false);
		
		ContactPrepareOperationResponse cpoResp = new ContactPrepareOperationResponse(response);
		int count = cpoResp.getCount();
		// Both callers pass through here, so the restore statistic is refreshed on every query,
		// whether or not data was requested.
		saveStatisticsInfo(count, context);
		return cpoResp;
	}
	protected Long doFetchServerVersion(Context context) {
		Long version;
		try {
			String requestUrl="v4/version.action";
			HttpURIMaker uriMaker=Utility.getContactURIMaker(context, requestUrl);
			uriMaker.setSSL(true);
			String respString=BaseNetWorker.doGet(context, uriMaker, false);
			// optLong gives 0 when the response lacks a "version" key; only exceptions lead to -1.
			version=(new JSONObject(respString)).optLong("version");
		} catch (Exception e) {
			e.printStackTrace();
			version=-1L;
		}
		return version;
	}
	private void saveStatisticsInfo(int count, Context context) {
		StatisticsInfoDataSource state=StatisticsInfoDataSource.getInstance(context);
		state.getStatisticsData().put("PREPARE_OPERATE_RESTORE", ""+count);
	}
	/**
	 * 获得需要恢复的元数据。
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public Map<String, List<PrepareOperationContact>> getPrepareLocalMetadata(final Context context) throws Exception {
		// The three lists are final so the anonymous visitor below can fill them; the map is built
		// only after traversal finishes.
		Map<String, List<PrepareOperationContact>> allData = new HashMap<String, List<PrepareOperationContact>>();
		final List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
		final List<PrepareOperationContact> updateList = new ArrayList<PrepareOperationContact>();
		final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
		boolean isData = true;
		ContactPrepareOperationResponse traversePrepareContact = getContactPOResponse(context, isData);
		traversePrepareContact.traversePrepareContact(new Visitor() {

			@Override
			public boolean onVisit(Bundle bundle) {
				bundle.getString("sid");
				final String name = bundle.getString("name");
				int op = bundle.getInt("op");
				int delete = bundle.getInt("delete");
				final String phone = bundle.getString("phone");
				String email = bundle.getString("email");
				PrepareOperationContact operationContact = new PrepareOperationContact();
				operationContact.display_name=name;
				// A contact without a name gets a localized placeholder so the list never shows a
				// blank entry.
				if(TextUtils.isEmpty(operationContact.display_name)){
					String noName = context.getString(R.string.contact_po_no_name);
					operationContact.display_name = noName;
				}
				operationContact.phoneNum=phone;
				// When there is no phone the email is shown in the same field, so phoneNum may
				// hold either.
				if(TextUtils.isEmpty(operationContact.phoneNum)){
					operationContact.phoneNum=email;
				}

				// A non-zero delete flag always files the contact as a deletion; otherwise op 1, 2
				// and 3 mean add, update and delete, and any other op is dropped. Bundle.getInt
				// returns 0 for a missing key, so a missing delete flag counts as not deleted.
				if (delete == 0) {
					switch (op) {
					case 1:
						addList.add(operationContact);
						break;
					case 2:
						updateList.add(operationContact);
						break;
					case 3:
						delList.add(operationContact);
						break;
					default:
						break;
					}
				} else {
					delList.add(operationContact);
				}
				// Returning true keeps the traversal going over every entry.
				return true;
			}
		});
		allData.put("ptadd", addList);
		allData.put("ptmodif", updateList);
		allData.put("ptdelete", delList);
		return allData;
	}

}
