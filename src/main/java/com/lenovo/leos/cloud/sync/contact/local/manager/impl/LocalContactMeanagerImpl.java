/*
 * Loads local contacts and sorts them into category lists: device contacts, first and second SIM
 * card, the ACCOUNT_TYPE_WEIXIN and ACCOUNT_TYPE_GOOGLE accounts, and other configured accounts.
 * initAllLocalContact first reads the configured account list. It then streams contact data rows
 * ordered by raw contact id through dataVisitor, which groups rows by cid and files each finished
 * contact by account type. Next it adds SIM card contacts read through IccContactsServiceImpl, and
 * finally it sorts every list.
 */
package com.lenovo.leos.cloud.sync.contact.local.manager.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl;
import com.lenovo.leos.cloud.sync.contact.local.manager.LocalContactManager;
import com.lenovo.leos.cloud.sync.contact.local.manager.vo.LocalSimpleContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *   本地联系人管理，对于本地所有的联系人分门别类整理好
 *
 */
public class LocalContactMeanagerImpl implements LocalContactManager {
	protected final static String TAG="LocalContactMeanagerImpl";
	public final static String ACCOUNT_TYPE_WEIXIN = "com.tencent.mm.account";
	public final static String ACCOUNT_TYPE_GOOGLE = "com.google";
    public static final String ACCOUNT_TYPE_SIM = "sim";
	public final static String ACCOUNT_TYPE_OTHER = "com.android.exchange";
	//手机联系人
	private List<LocalSimpleContact> mobilePhoneList=new ArrayList<LocalSimpleContact>();
	//第一张SIM卡中的联系人
	private List<LocalSimpleContact> firstSIMList=new ArrayList<LocalSimpleContact>();
	//第二张SIM卡中的联系人
	private List<LocalSimpleContact> secondSIMList=new ArrayList<LocalSimpleContact>();
	//微信联系人
	private List<LocalSimpleContact> weixinList=new ArrayList<LocalSimpleContact>();
	//Google联系人
	private List<LocalSimpleContact> googleList=new ArrayList<LocalSimpleContact>();
	//其他账户联系人
	private List<LocalSimpleContact> otherList=new ArrayList<LocalSimpleContact>();
    /**
     * Lowercased account types from the setting whose contacts land in otherList; filled by
     * initParam before the visitor reads it.
     */
    private List<String> otherAccountList = new ArrayList<String>(); 	//settting Key:CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2
	private RawContactDao contactDao;
	//当前上下文对象
	private Context context;
 
	public LocalContactMeanagerImpl(Context context) {
		super();
		this.context = context;
		this.contactDao = new RawContactDaoImpl();
	}



	@Override
	public void initAllLocalContact() {
        // initParam must run before buildContactList, because filing by account type checks
        // otherAccountList. The sort comes last so every list is complete.
        initParam();
		buildContactList();
		buildSIMCardList();
		sortContactList();
	}


    /**
     * Splits the setting on commas and lowercases each entry without trimming, dropping the three
     * types that have their own handling. With the default string, the entries equal to
     * ACCOUNT_TYPE_SIM and ACCOUNT_TYPE_WEIXIN are dropped and the other five are kept. An empty
     * setting leaves the list empty.
     */
    private void initParam() {
        String accountList = SettingTools.readString("CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2",
                "sim,com.whatsapp,com.whatsapp.w4b,com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo");
        if(TextUtils.isEmpty(accountList)) return ;
        String[] accounts = accountList.split(",");
        for(String account : accounts) {
            account = account.toLowerCase();
            if(!ACCOUNT_TYPE_WEIXIN.equals(account)  &&
                    !ACCOUNT_TYPE_GOOGLE.equals(account) &&
                    !ACCOUNT_TYPE_SIM.equals(account)) {
                otherAccountList.add(account);
            }
        }
    }



	private void sortContactList(){
		Collections.sort(mobilePhoneList);
		Collections.sort(weixinList);
		Collections.sort(googleList);
		Collections.sort(otherList);
		Collections.sort(firstSIMList);
		Collections.sort(secondSIMList);
	}
	
	
	private void buildContactList() {
		contactDao.traverseContactData(dataVisitor, null, null, "raw_contact_id");
	}
	
	
	/**
	 * Carries state across rows: a lastCid of 0 means no contact is open yet, and the map, sortKey
	 * and lastAccountType describe the contact being collected.
	 */
	private RawContactDao.DataVisitor dataVisitor = new RawContactDao.DataVisitor() {
		private int lastCid = 0;

		private Map<String, List<Field>> rawContactFieldMap = new HashMap<String, List<Field>>();
		
		private String sortKey;
		private String lastAccountType;
		
		@Override
		public boolean onVisit(Data data, int index, int total) {
			Field field = Field.newInstance(data);
			if (field != null) {
				LogUtil.d(TAG, "field is null," + data);
				int newCid = field.cid;
				// A new cid closes the previous contact before this row's sortKey and account type
				// are stored, so the closed contact is filed with its own values. The map and
				// sortKey are then reset.
				if( lastCid!=0 && newCid!=lastCid ){
					LocalSimpleContact localContact = buildCategory();
					if(localContact!=null){
						localContact.setCid(lastCid);
					}
					rawContactFieldMap = new HashMap<String, List<Field>>();
					sortKey = null;
				}
				// The last non-empty sort key among a contact's rows wins.
				if ( !TextUtils.isEmpty(data.sortKey) ) {
					sortKey = data.sortKey;
				}
				lastAccountType=data.accountType;

				List<Field> fields = rawContactFieldMap.get(field.mimetype);
				if (fields == null) {
					fields = new ArrayList<Field>();
				}
				fields.add(field);

				rawContactFieldMap.put(field.mimetype, fields);
				lastCid=newCid;
			} 
			// No cid change follows the final contact, so the last row flushes it, even when that
			// row itself produced no field.
			if( (index+1)==total ){
				LocalSimpleContact localContact = buildCategory();
				if(localContact!=null){
					localContact.setCid(lastCid);
				}
			}
			return true;
		}

		// Returns null for an empty map. Otherwise the new contact has already been added to a
		// category list when it returns, and the caller only sets its cid.
		private LocalSimpleContact buildCategory() {
			if(rawContactFieldMap==null || rawContactFieldMap.isEmpty()){
				return null;
			}
			LocalSimpleContact localContact = new LocalSimpleContact();
			localContact.setDisplayName(buildContactName());
			localContact.setPinyinName(sortKey);
			localContact.setPhoneNum(buildContactPhones());
			localContact.setEmailList(buildContactEmails());
			
			//还需要根据相应的帐户类型来区分相应的联系人
			builCategoryByAccontType(localContact);
			return localContact;
		}

		private void builCategoryByAccontType(LocalSimpleContact localContact) {
			// Empty types count as device contacts. After lowercasing, the checks run in order:
			// ACCOUNT_TYPE_WEIXIN, ACCOUNT_TYPE_GOOGLE, otherAccountList, then any type without
			// the substring sim goes to mobilePhoneList. Types containing sim reach no list, as
			// SIM cards are read separately by buildSIMCardList. For example, with the default
			// setting com.android.exchange goes to otherList and usim goes nowhere.
			if(TextUtils.isEmpty(lastAccountType)){
				mobilePhoneList.add(localContact);
				return ;
			}
			String accountType = lastAccountType.toLowerCase();
			if(ACCOUNT_TYPE_WEIXIN.equals(accountType)){
				weixinList.add(localContact);
			}else if(ACCOUNT_TYPE_GOOGLE.equals(accountType)){
				googleList.add(localContact);
			}else if(isOtherAccount(accountType)){
				otherList.add(localContact);
			}else if(accountType.indexOf(ACCOUNT_TYPE_SIM) == -1){
				mobilePhoneList.add(localContact);
			}
		}

		private boolean isOtherAccount(String accountType) {
			return otherAccountList.contains(accountType);
		}

		// Collects the toString text of each non-null PHONE field and returns an empty list rather
		// than null.
		private List<String> buildContactPhones(){
			List<String> retList = new ArrayList<String>();
			List<Field> phones = rawContactFieldMap.get("PHONE");
			if(phones==null || phones.isEmpty()) {
				return retList;
			}
			for(int i=0;i<phones.size();i++){
				Field field=phones.get(i);
				if(field!=null){
					retList.add(field.toString());
				}
			}
			return retList;
		}

		private List<String> buildContactEmails(){
			List<String> retList = new ArrayList<String>();
			List<Field> emails = rawContactFieldMap.get("EMAIL");
			if(emails==null || emails.isEmpty()) {
				return retList;
			}
			for(int i=0;i<emails.size();i++){
				Field field=emails.get(i);
				if(field!=null){
					retList.add(field.toString());
				}
			}
			return retList;
		}
		
		// The NAME value must be a JSONObject for the cast, and a parsed name made only of spaces
		// is skipped. Otherwise the first non-empty text is taken in the order NICKNAME, PHONE,
		// EMAIL, IM, NOTES, ADDRESS, ORGANIZATION, WEBSITES, EVENT, or an empty string if none has
		// one.
		private String buildContactName(){
			Field nameField = getFieldByMimeType("NAME");
			if (nameField != null) {
				JSONObject displayName = (JSONObject) nameField.value;
				String name = ContactUtil.parseContactDisplayName(displayName);
				if(!TextUtils.isEmpty(name) && name.trim().length()>0){
					return name;
				}
			}
			String name = getStringByMimeType("NICKNAME");
			if(!TextUtils.isEmpty(name)){
				return name;
			}
			name=getStringByMimeType("PHONE");
			if(!TextUtils.isEmpty(name)){
				return name;
			}
			name=getStringByMimeType("EMAIL");
			if(!TextUtils.isEmpty(name)){
				return name;
			}
			name=getStringByMimeType("IM");
			if(!TextUtils.isEmpty(name)){
				return name;
			}
			name=getStringByMimeType("NOTES");
			if(!TextUtils.isEmpty(name)){
				return name;
			}
			name=getStringByMimeType("ADDRESS");
			if(!TextUtils.isEmpty(name)){
				return name;
			}
			name=getStringByMimeType("ORGANIZATION");
			if(!TextUtils.isEmpty(name)){
				return name;
			} 
			name=getStringByMimeType("WEBSITES");
			if(!TextUtils.isEmpty(name)){
				return name;
			} 
			name=getStringByMimeType("EVENT");
			if(!TextUtils.isEmpty(name)){
				return name;
			}
			return "";
		}
		
		// Returns the first non-null field stored under the mimetype, or null.
		private Field getFieldByMimeType(String mimeType){
			List<Field> fileList = rawContactFieldMap.get(mimeType);
			if(fileList==null || fileList.isEmpty()) return null;
			for(Field field:fileList){
				if(field!=null) {
					return field;
				}
			}
			return null;
		}
		
		private String getStringByMimeType(String mimeType){
			Field field = getFieldByMimeType(mimeType);
			if( field==null ) return null;
			return field.toString();
		}
	};
	
	/**
	 * SIM entries use their display name as pinyin name, because no sort key exists for them. A
	 * simCardType of 0 goes to the first list and any other value to the second.
	 */
	private void buildSIMCardList(){
		IccContactsServiceImpl iccContactsService = new IccContactsServiceImpl(this.context);
		List<IccContact> tmpList = iccContactsService.queryAllIccContacts();
		for (IccContact contact : tmpList) {
			LocalSimpleContact localContact = new LocalSimpleContact();
			localContact.setEmails(contact.getEmails());
			localContact.setIndex(contact.getIndex());
			localContact.setDisplayName(buildSIMCardName(contact));
			localContact.setPinyinName(localContact.getDisplayName());
			localContact.setPhoneNum(buildSIMCardPhones(contact));
			if(contact.getSimCardType()==0){
				firstSIMList.add(localContact);
			}else{
				secondSIMList.add(localContact);
			}
		}
	}
	
	/**
	 * Holds up to two numbers, skipping empty ones.
	 */
	private List<String> buildSIMCardPhones(IccContact contact){
		List<String> phones=new ArrayList<String>();
		if( !TextUtils.isEmpty(contact.getNumber()) ){
			phones.add(contact.getNumber());
		}
		if( !TextUtils.isEmpty(contact.getNumber2()) ){
			phones.add(contact.getNumber2());
		}
		return phones;
	}
	
	/**
	 * Falls back to the email text when the name is empty, then to an empty string.
	 */
	private String buildSIMCardName(IccContact contact){
		if(!TextUtils.isEmpty(contact.getName())){
			return contact.getName();
		}
		if(!TextUtils.isEmpty(contact.getEmails())){
			return contact.getEmails();
		}
		return "";
	}


	/**
	 * Each getter returns the internal list itself, not a copy, so callers see later changes and
	 * can alter it.
	 */
	@Override
	public List<LocalSimpleContact> getMobilePhoneContactList() {
		return this.mobilePhoneList;
	}

	@Override
	public List<LocalSimpleContact> getSIMFirstContactList() {
		return this.firstSIMList;
	}

	@Override
	public List<LocalSimpleContact> getSIMSecondContactList() {
		return this.secondSIMList;
	}

	@Override
	public List<LocalSimpleContact> getWeiXinContactList() {
		return this.weixinList;
	}

	@Override
	public List<LocalSimpleContact> getGoogleContactList() {
		return this.googleList;
	}

	@Override
	public List<LocalSimpleContact> getOthorContactList() {
		return this.otherList;
	}
}
