/*
 * An AsyncTask that compares local contacts with the cloud copy and sorts the differing ones into
 * six groups keyed by CONTACT_GROUP_KEY. With a logged-in user, doInBackground gets the local and
 * cloud counts and a checksum response listing IDs per group. It then walks only the matching
 * local contacts and posts one request to fetch the needed cloud contacts, publishing progress
 * after each stage. With no login it returns every visible local contact under "local". A contact
 * becomes one RawContact per phone number, and its display name is chosen by a fixed field
 * priority. Listener callbacks run on the UI thread, and any cancel or interrupt check makes the
 * task return null.
 */
package com.lenovo.leos.cloud.sync.contact.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通讯录比对任务
 */
public class ContactChangeQueryTask extends AsyncTask<Boolean, Object, Map<String, ArrayList<RawContact>>>{

	private static final String TAG = ContactChangeQueryTask.class.getSimpleName();
	
	/**
	 * The mapping and counting code refers to these keys by index (0 cAdd, 1 sAdd, 2 cDiff, 3
	 * sDiff, 4 cDelete, 5 sDelete), so reordering them moves contacts into other groups.
	 */
	public static final String[] CONTACT_GROUP_KEY = {
		"cAdd","sAdd","cDiff","sDiff","cDelete","sDelete"
	};
	
	private Context mContext;
	private ContactChangeQueryTaskListener mListener;
	
	/**
	 * Raised once per visited local contact. The cloud counter is set to the length of the
	 * returned contact array.
	 */
	private int allLocalContactHaveFind = 0;// 本地通讯录扫描完成的数量
	private int allCloudContactHaveFind = 0; // 云端通讯录查询完成的数量
	
	private String currentUser;
	private RawContactDao contactDao;

	public ContactChangeQueryTask(Context context, ContactChangeQueryTaskListener listener){
		mContext = context.getApplicationContext();
		mListener = listener;
		currentUser = LsfWrapper.getUserName(mContext);
		contactDao = BizFactory.newRawContactDao();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		if(mListener != null) {
			mListener.onPreExecute();
		}
	}
	
	//values 参数说明：本地联系人总数、云端联系人总数，可选的比对结果集合及各分组数量（map类型，key字符串,对应int）
	@Override
	protected void onProgressUpdate(Object... values) {
		// Listeners receive either two values (local count, cloud count) or four, which add the
		// result map and a map of group key to ID count.
		if(values != null && values.length >= 2) {
			if(mListener != null) {
				mListener.onProgressUpdate(values);
			}
		}
	}

	@Override
	protected Map<String, ArrayList<RawContact>> doInBackground(Boolean... toMerge) {
		// With no argument the checksum refresh defaults to true; the flag only selects which
		// interface ContactPrepareService returns.
		boolean refreshChecksum = true;
		if (toMerge != null && toMerge.length > 0) {
			refreshChecksum = toMerge[0];
		}

		if(this.isCancelled() || Thread.interrupted()) {
			return null;
		}
		
		long startTime = System.nanoTime();
		// 查询本地通讯录总数
		String lcc = ContactUtil.doQueryLocalContactNumber(mContext);
		final int localContactCount = JavaTypeUtils.convertInteger(lcc);
		// The first report carries a cloud count of 0, since the cloud has not been queried yet.
		publishProgress(localContactCount, 0);
		
		if(LsfWrapper.isUserLogin()) {
			// 查询云端通讯录总数
			int vccc = com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil.doQueryCloudContactNumber();
			final int cloudContactCount = vccc;
			
			if(this.isCancelled() || Thread.interrupted()) {
				return null;
			}
			publishProgress(localContactCount, cloudContactCount);
			// 查询云端比对映射关系表
			SyncChecksumResponse checksumResponse = ContactPrepareService.getInterfaces(refreshChecksum).getSyncChecksumResponse(mContext);
			// A null checksum response ends the task with a null result, which the listener must
			// handle.
			if(checksumResponse == null) {
				return null;
			}
			if(this.isCancelled() || Thread.interrupted()) {
				return null;
			}
			
			// Collects the local cids to visit as a comma list. For example, CAdd [5] and CDiff
			// [9] build ",5,9", and removing the first character leaves "5,9".
			StringBuilder localCids = new StringBuilder();
			
			final Map<String,ArrayList<RawContact>> resultContacts = new HashMap<String, ArrayList<RawContact>>();
			
			final List<Long> scsids = checksumResponse.getContactSAdd(); // 需要恢复的联系人sid
			final List<Long> cadds = new ArrayList<Long>(); // 比对后需要上传的联系人cid
			// Unlike cadds and cdiffs, this list keeps sids and is never converted to cids. Its
			// IDs are requested from the cloud, and those contacts land under cDelete.
			final List<Long> cmids = checksumResponse.getContactCDel(); // 本地已删除的联系人sid
			final List<Long> cdiffs = new ArrayList<Long>(); // 与云端联系存在差异的联系人cid
			
			final List<Long> ssdiffs = checksumResponse.getContactSDiff(); // 与本地联系存在差异的联系人sid
			final List<Long> sssdels = new ArrayList<Long>();
			
			// CAdd entries are already local cids, and null entries are skipped. CDiff and SDel
			// entries are sids that are turned into local cids for the current user.
			for(Integer cid : checksumResponse.getContactCAdd()){
				if(cid != null){
					localCids.append(",").append(cid);
					cadds.add(cid.longValue());
				}
			}
			for(Long tcid : checksumResponse.getContactCDiff()){
				long cid = PrivateContactData.getContactCid(tcid.toString(), currentUser);
				localCids.append(",").append(cid);
				cdiffs.add(cid);
			}
			for(Long tcid : checksumResponse.getContactSDel()){
				long cid = PrivateContactData.getContactCid(tcid.toString(), currentUser);
				localCids.append(",").append(cid);
				sssdels.add(cid);
			}
			
			// Traversal runs only when there is at least one cid, so the DAO is never handed an
			// empty cid list.
			if (localCids.length() > 0) {
				localCids.deleteCharAt(0);

				contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
					public boolean onVisit(RawContact contact, List<Data> fields, int idx, int total) {
						allLocalContactHaveFind++;

						// The lists are checked in order: cadds, then cdiffs, then sssdels. A cid
						// in more than one list goes to the first match, and a cid in none is not
						// stored.
						String key = mapCidToKey(contact.cid, cadds, cdiffs, sssdels);
						if (key != null) {
							ArrayList<RawContact> l = resultContacts.get(key);
							if (l == null) {
									l = new ArrayList<RawContact>();
									resultContacts.put(key, l);
							}
							packContact(contact, fields, l);
						}

						// Returning false stops the traversal early. Thread.interrupted() also
						// clears the interrupt flag, so later checks do not see the same
						// interrupt.
						return !isCancelled() && !Thread.interrupted();
					}
				},localCids.toString());
			}
			
			// Group counts are ID-list sizes, not entry counts. The result lists can be longer,
			// because contacts are split per phone, or shorter, when an ID has no matching
			// contact.
			Map<String,Integer> cventry = new HashMap<String, Integer>(8);
			cventry.put(CONTACT_GROUP_KEY[0], cadds.size());
			cventry.put(CONTACT_GROUP_KEY[2], cdiffs.size());
			cventry.put(CONTACT_GROUP_KEY[4], cmids.size());
			
			cventry.put(CONTACT_GROUP_KEY[1], scsids.size());
			cventry.put(CONTACT_GROUP_KEY[3], ssdiffs.size());
			cventry.put(CONTACT_GROUP_KEY[5], sssdels.size());
			
			// Hands the local groups to the listener before the slower cloud request starts.
			publishProgress(localContactCount, cloudContactCount, resultContacts, cventry);
			
			
			if(this.isCancelled() || Thread.interrupted()) {
				return null;
			}
			
			// 查询云端需要的联系人
			
			try {
				// The cloud IDs are queued in this order: cmids, then scsids, then ssdiffs, all in
				// one restore request.
				JSONArray cts = new JSONArray();
				// cmids
				Iterator<Long> iter = cmids.iterator();
				while(iter.hasNext()) {
					cts.put(iter.next());
				}
				
				// scsids
				iter = scsids.iterator();
				while(iter.hasNext()){
					cts.put(iter.next());
				}
				
				iter = ssdiffs.iterator();
				while(iter.hasNext()){
					cts.put(iter.next());
				}
				
				// With no cloud IDs no request is sent, and the result holds only the local
				// groups.
				if(cts.length() > 0) {
					String uid = LSFUtil.getDeviceId();
					
					ContactRestoreRequest creq = new ContactRestoreRequest(uid);
					creq.addContactArray(cts);
					
					String resp = BizHttpUtil.postForText(true, com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil.getURIRoller("v5/contactrevert.action"), creq.toString());
					JSONObject jsobj = new JSONObject(resp);
					
					if(this.isCancelled() || Thread.interrupted()) {
						return null;
					}
					// Only result 0 is treated as success; any other response is logged, and the
					// local groups are still returned.
					int result = jsobj.optInt("result");
					if(result == 0) {
						JSONArray cta = jsobj.optJSONArray("ct");
						if(cta != null && cta.length() > 0) {
							allCloudContactHaveFind = cta.length();
							for(int i = 0; i < cta.length();i++) {
								if(isCancelled() || Thread.interrupted()) {
									return null;
								}
								jsobj = cta.optJSONObject(i);
								
								RecyclableContact c = new RecyclableContact(jsobj);
								String key = mapSidToKey(c.sid,scsids,ssdiffs,cmids);
								
								// Cloud contacts whose sid matches none of the three lists are
								// dropped.
								if(!TextUtils.isEmpty(key)){
									ArrayList<RawContact> l = resultContacts.get(key);
									if(l == null) {
										l = new ArrayList<RawContact>();
										resultContacts.put(key, l);
									}
									
									// Splits the contact the same way packContact does. A contact
									// with two phones gives two entries, the named one holding the
									// first number and a nameless one holding the second. A
									// contact with no phone gives one named entry.
									RawContact contact = new RawContact();
									contact.displayName = buildContactName(c);
									
									JSONArray a = c.fields;
									if(a!=null && a.length() > 0) {
										for(int j = 0 ; j < a.length(); j++) {
											Field f = Field.newInstance(a.optJSONObject(j));
											if(f != null && "PHONE".equals(f.mimetype)) {
												if(contact == null) {
													contact = new RawContact();
												}
												contact.phoneNo = f.toString();
												l.add(contact);
												contact = null;
											}
										}
									}
									
									if(contact != null) {
										l.add(contact);
									}
								}
							}
						}
					} else {
						LogUtil.i(resp);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return resultContacts;
			
		} else {
			final Map<String,ArrayList<RawContact>> allLocalContacts = new HashMap<String, ArrayList<RawContact>>();
			
			// No cid filter and no cancel check here: every visible local contact is visited and
			// packed.
			contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
				@Override
				public boolean onVisit(RawContact contact, List<Data> fields, int idx, int total) {
					ArrayList<RawContact> l = allLocalContacts.get("local");
					if(l == null) {
						l = new ArrayList<RawContact>();
						allLocalContacts.put("local", l);
					}
					packContact(contact, fields, l);
					return true;
				}
			});
			
			
			return allLocalContacts;
		}
	}

	/**
	 * The visited contact gets the display name and the first phone number. Each further phone
	 * gets a new RawContact that carries cid, starred state and sourceid but no display name. A
	 * contact with no phone is added once with its name.
	 */
	private void packContact(RawContact contact, List<Data> fields, ArrayList<RawContact> l) {
		contact.displayName = buildContactName(fields);

		if (fields != null) {
			for (Data data : fields) {
				Field f = Field.newInstance(data);
				if (f != null && "PHONE".equals(f.mimetype)) {
					if (contact == null) {
						contact = buildRawContactFromFields(fields);
					}
					contact.phoneNo = f.toString();
					l.add(contact);
					contact = null;
				}
			}
		}

		if (contact != null) {
			l.add(contact);
		}
	}

	private RawContact buildRawContactFromFields(List<Data> fields) {
		RawContact contact = new RawContact();
		// Reached only from inside the loop over fields, so fields is non-null and has at least
		// one element.
		contact.cid = fields.get(0).rawContactId;
		contact.starred = fields.get(0).stared;
		contact.sourceid = PrivateContactData.getContactSid(contact.cid, currentUser);
		return contact;
	}

	/**
	 * Returns the first field of the given mimetype, or null if there is none. NAME values are
	 * parsed from their JSON object, and other types use the field's string form.
	 */
	private String getStringByMimeType(List<Data> fields, String mimetype) {
		if (fields != null && !TextUtils.isEmpty(mimetype)) {
			for (Data data : fields) {
				Field field = Field.newInstance(data);
				if (field != null && mimetype.equals(field.mimetype)) {
					if ("NAME".equals(field.mimetype)) {
						return ContactUtil.parseContactDisplayName((JSONObject) field.value);
					} else {
						return field.toString();
					}
				}
			}
		}
		return null;
	}

	/**
	 * A non-blank NAME returns at once. Otherwise the lowest-ranked non-empty field wins (nickname
	 * 1 through event 9), and the first field seen keeps a tie. For example, fields [EMAIL "a@x",
	 * PHONE "123"] set rank 3 and then rank 2, giving "123". The result is null when nothing
	 * matches.
	 */
	private String buildContactName(RecyclableContact c) {
		if(!TextUtils.isEmpty(c.displayName)) {
			return c.displayName;
		}
		String name = null;
		JSONArray f = c.fields;
		if(f != null && f.length() > 0) {
			int nameType = Integer.MAX_VALUE;
			int len = f.length();
			for(int i = 0; i < len; i++) {
				Field field = Field.newInstance(f.optJSONObject(i));
				if(field != null) {
					if("NAME".equals(field.mimetype)) {
						String displayName = ContactUtil.parseContactDisplayName((JSONObject) field.value);
						if(!TextUtils.isEmpty(displayName) && displayName.trim().length() > 0) {
							return displayName;
						}
					} else if("NICKNAME".equals(field.mimetype)) {
						if(nameType > 1 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 1;
						}
					} else if("PHONE".equals(field.mimetype)) {
						if(nameType > 2 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 2;
						}
					} else if("EMAIL".equals(field.mimetype)) {
						if(nameType > 3 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 3;
						}
					} else if("IM".equals(field.mimetype)) {
						if(nameType > 4 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 4;
						}
					} else if("NOTES".equals(field.mimetype)) {
						if(nameType > 5 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 5;
						}
					} else if("ADDRESS".equals(field.mimetype)) {
						if(nameType > 6 && !TextUtils.isEmpty(field.toString())) {
							name = field.toString();
							nameType = 6;
						}
					} else if("ORGANIZATION".equals(field.mimetype)) {
						if(nameType > 7 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 7;
						}
					} else if("WEBSITES".equals(field.mimetype)) {
						if(nameType > 8 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 8;
						}
					} else if("EVENT".equals(field.mimetype)) {
						if(nameType > 9 && !TextUtils.isEmpty(field.toString())) {
							name  = field.toString();
							nameType = 9;
						}
					}
				}
			}
		}
		return name;
	}

	/**
	 * Checks the same priority order as the cloud version but returns "" instead of null when no
	 * field yields a name.
	 */
	private String buildContactName(List<Data> fields) {
		String name = getStringByMimeType(fields, "NAME");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "NICKNAME");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "PHONE");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "EMAIL");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "IM");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "NOTES");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "ADDRESS");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "ORGANIZATION");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "WEBSITES");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		name = getStringByMimeType(fields, "EVENT");
		if(!TextUtils.isEmpty(name)) {
			return name;
		}
		return "";
	}


	/**
	 * Receives cadds, cdiffs and sssdels from doInBackground and maps them to cAdd, cDiff and
	 * sDelete.
	 */
	private String mapCidToKey(long cid, List<Long> cadds, List<Long> cdiffs, List<Long> cmids) {
		if(cadds.contains(cid)){
			return CONTACT_GROUP_KEY[0];
		}
		if(cdiffs.contains(cid)){
			return CONTACT_GROUP_KEY[2];
		}
		if(cmids.contains(cid)){
			return CONTACT_GROUP_KEY[5];
		}
		return null;
	}

	/**
	 * Receives scsids, ssdiffs and cmids from doInBackground and maps them to sAdd, sDiff and
	 * cDelete.
	 */
	private String mapSidToKey(long sid, List<Long> scsids, List<Long> ssdiffs, List<Long> sssdels) {
		if(scsids.contains(sid)){
			return CONTACT_GROUP_KEY[1];
		}
		if(ssdiffs.contains(sid)){
			return CONTACT_GROUP_KEY[3];
		}
		if(sssdels.contains(sid)){
			return CONTACT_GROUP_KEY[4];
		}
		return null;
	}

	@Override
	protected void onPostExecute(Map<String, ArrayList<RawContact>> result) {
		// The map may be null when the checksum response was missing or an interrupt check stopped
		// the work.
		if(mListener != null) {
			mListener.onPostExecute(result);
		}
	}


    /**
	 * 通讯录比对任务进度回调
	 */
	public interface ContactChangeQueryTaskListener {
		void onPreExecute();

		/**
		 * Gets either two values or four, as described at onProgressUpdate.
		 */
		void onProgressUpdate(Object... values);

		void onPostExecute(Map<String, ArrayList<RawContact>> result);

	}
}
