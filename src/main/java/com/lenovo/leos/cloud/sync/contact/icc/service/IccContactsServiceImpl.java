/*
 * Gathers SIM card contacts into one deduplicated list. It first reads SIM raw contacts through
 * the raw-contact DAO's visitor and converts each contact with its data rows into an IccContact.
 * Only when that yields nothing and the SIM is ready does it query the SIM providers directly,
 * merging several readers in turn. Every merge goes through pureAddIccContacts, so duplicates are
 * judged by IccContact equality and the first source to produce a contact wins.
 */
package com.lenovo.leos.cloud.sync.contact.icc.service;

import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.common.util.SimCardUtil;
import com.lenovo.leos.cloud.sync.contact.dao.impl.SimRawContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.dao.impl.LenovoIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.dao.impl.MtkIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.dao.impl.QualcommIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.dao.impl.StandardIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IccContactsServiceImpl implements IccContactsService {

	private static final String LENOVO_ADAPTER_CLASS_NAME = "com.LenovoFramework.adapter.LenovoAdapter";
	private static final String LENOVO_ADAPTER_METHOD_NAME = "getSimUriDualCard";

	private Context context;

	public IccContactsServiceImpl(Context context) {
		this.context = context;
	}

	@Override
	public List<IccContact> queryAllIccContacts() {
		// Any exception is logged and the contacts gathered so far are returned; the result is
		// never null.
		List<IccContact> mContactList = new ArrayList<IccContact>();
		try {
			LogUtil.d("IccContact", "IccContact queryAllIccContacts");
			List<IccContact> simCardCons = querySimContactFromDB();
			// A non-empty result from the raw-contact read skips the direct provider queries
			// entirely.
			if (simCardCons.size() > 0) {
				pureAddIccContacts(mContactList, simCardCons);
			} else if (SimCardUtil.isSimReady(context)) {
				Uri[] uris = getLenovoSimUri();
				if (uris != null) { // 使用联想的方法获得sim卡联系人
					pureAddIccContacts(mContactList, queryLenovoIccContact(uris));
				} else {// 使用兼容的方式读取sim卡联系人，可能不太完善
					pureAddIccContacts(mContactList, queryAllStandContact());
					pureAddIccContacts(mContactList, queryAllQualCommContact());
					pureAddIccContacts(mContactList, queryMtkIccContact());
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return mContactList;
	}

	// The Lenovo adapter lookup is disabled; always falls back to the compatible readers.
	private Uri[] getLenovoSimUri() throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		return null;
	}

	/**
	 * Expects an array of at least two entries; either entry may be null to skip that slot.
	 */
	public List<IccContact> queryLenovoIccContact(Uri[] uris) {
		return new LenovoIccContactDaoImpl(context, uris[0], uris[1])
				.queryAll();
	}
	
	public List<IccContact> queryAllStandContact() {
		return new StandardIccContactDaoImpl(context).queryAll();
	}

	public List<IccContact> queryAllQualCommContact() {
		return new QualcommIccContactDaoImpl(context).queryAll();
	}

	public List<IccContact> queryMtkIccContact() {
		return new MtkIccContactDaoImpl(context).queryAll();
	}

	/**
	 * Appends each contact of targeList that is not already in srcList, changing srcList in place.
	 * Duplicates inside targeList are dropped too, because each add is seen by the next contains
	 * check. Example: src [A] and target [A, B, B] give [A, B].
	 */
	public void pureAddIccContacts(List<IccContact> srcList,
			List<IccContact> targeList) {
		for (IccContact con : targeList) {
			if (!srcList.contains(con)) {
				srcList.add(con);
			}
		}
	}

	/**
	 * 从sim卡原始联系人数据中获取Simcard联系人信息
	 */
	public List<IccContact> querySimContactFromDB() {
		final List<IccContact> simIccContacts = new ArrayList<IccContact>();
		final SimRawContactDaoImpl simContactDao = new SimRawContactDaoImpl(
				context);
		simContactDao
				.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
					@Override
					public boolean onVisit(RawContact mRawContact,
							List<Data> rawCommentDatas, int curPosition,
							int totalcount) {
						try {
							IccContact iccContact = convertRawContact2IccContact(
									mRawContact, rawCommentDatas);
							// The card type is set here only when the DAO reports that it uses the
							// phone-or-SIM indicator; otherwise it is left as the conversion
							// produced it.
							if (simContactDao.isUse_indicate_phone_or_sim_contact()) {
								simContactDao.checkSimCardType(mRawContact,
										iccContact);// 判断是双卡还是单卡的
							}
							// A contact that fails conversion is logged and left out, and the
							// visit still returns true.
							simIccContacts.add(iccContact);
						} catch (Exception e) {
							LogUtil.e(e);
						}
						return true;
					}

				});
		return simIccContacts;
	}

	/**
	 * 将RawContact对象转换成IccConatct对象
	 */
	protected IccContact convertRawContact2IccContact(
			RawContact rawContact, List<Data> rawCommentDatas) {
		IccContact iccContact = new IccContact();
		int phoneCount=0;
		for (com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data rawCommentData : rawCommentDatas) {
			final Field field = Field.newInstance(rawCommentData);
			// Photo rows are skipped, and so are rows for which Field.newInstance gives null.
			if ("vnd.android.cursor.item/photo"
					.equals(rawCommentData.mimetype))
				continue;

			if (field == null) {
				continue;
			}
			final String mimetype = field.mimetype;
			// The value is cast to a JSONObject, and a later NAME row overwrites an earlier one.
			if ("NAME".equals(mimetype)) {// parse name
				String displayName = ContactUtil
						.parseContactDisplayName((JSONObject) field.value);
				iccContact.setName(displayName);
			} else if ("PHONE".equals(mimetype)&&phoneCount<2) {//只取第一号码以及第二个号码
				// parse phone numbers
				if(phoneCount==0){
					String phonenummber = (String) field.value;
					iccContact.setNumber(phonenummber);
				}else{
					String phonenummber2 = (String) field.value;
					iccContact.setNumber2(phonenummber2);
				}
				// phoneCount counts only the PHONE rows taken. The first goes to number, the
				// second to number2, and a third or later falls through every branch and is
				// ignored.
				phoneCount++;
			} else if ("EMAIL".equals(mimetype)) {// parse emails
				// Emails build up as a comma-terminated list. Rows "a" then "b" give "a," and then
				// "a,b,". A null value still adds a comma.
				String emails = (iccContact.getEmails() == null ? ""
						: iccContact.getEmails())
						+ (field.value == null ? "" : (String) field.value)
						+ ",";
				iccContact.setEmails(emails);
			}
		}
		return iccContact;
	}
}
