/*
 * Holds one backed-up contact and converts it between three forms: the JSON object read by unpack,
 * the JSON object written by pack, and per-URI lists of ContentValues built by prepareInsert for
 * the contacts provider. Each field is a ContactProperty subclass, or a list of them, that parses,
 * packs and builds its own row, so Contact only routes keys to them. The list fields other than
 * addresses start null and are skipped by pack and prepareInsert until unpack or a setter fills
 * them.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IPackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IUnpackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements IPackable,IUnpackable ,IEntity{
    /**
     * unpack does not read ID, so the id is set only through setId.
     */
    public static final String ID = "id";
    public static final String DISPLAY_NAME = "displayName";
    public static final String PHONES = "phones";
    public static final String EMAILS = "emails";
    public static final String NOTES = "notes";
    public static final String ADDRESSES = "addresses";
    public static final String IM_ADDRESSES = "imAddresses";
    public static final String NICKNAME = "nickname";
    /**
     * ORG names the array that pack writes; ORG1 is the single-object key that unpack falls back
     * to when that array gives no entries.
     */
    public static final String ORG = "organization";
    public static final String ORG1 = "org";
    public static final String WEBSITES = "websites";

    private DisplayName displayName;
    private List<Phone> phone;
    private List<Email> email;
    private String id;
    /**
     * Starts as an empty list, so addAddress works before any setter runs; unpack and setAddresses
     * replace the list outright.
     */
    private List<Address> addresses = new ArrayList<Address>();
    private List<IM> imAddresses;
    private NickName nickName;
    private List<Organization> organization;
    private List<Note> notes;
    private List<WebSite> websites;

    public NickName getNickName() {
        return nickName;
    }

    public void setNickName(NickName nickName) {
        this.nickName = nickName;
    }

    public List<Organization> getOrganization() {
        return organization;
    }

    public void setOrganization(List<Organization> organization) {
        this.organization = organization;
    }

    public List<IM> getImAddresses() {
        return imAddresses;
    }

    public void setImAddresses(List<IM> imAddresses) {
        this.imAddresses = imAddresses;
    }

    public void addImAddresses(IM im) {
        imAddresses.add(im);
    }

    public void setWebSites(List<WebSite> websites) {
        this.websites = websites;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public void addNote(Note note) {
        this.notes.add(note);
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public void addAddress(Address address) {
        this.addresses.add(address);
    }

    public List<Email> getEmail() {
        return email;
    }

    public List<WebSite> getWebsites(){
        return websites;
    }
    
    public void setEmail(List<Email> email) {
        this.email = email;
    }

    public void addEmail(Email email) {
        this.email.add(email);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DisplayName getDisplayName() {
        return displayName;
    }

    public void setDisplayName(DisplayName displayName) {
        this.displayName = displayName;
    }

    public List<Phone> getPhone() {
        return phone;
    }

    public void setPhone(List<Phone> phone) {
        this.phone = phone;
    }

    public void addPhone(Phone phone) {
        this.phone.add(phone);
    }
    /**
     * The display name is read from this same top-level object, which matches pack writing
     * DISPLAY_NAME at the top level rather than as a nested object. Returns false when a
     * JSONException reaches this method, for instance when json is not a valid object; fields set
     * before that point keep their new values.
     */
    @Override
    public boolean unpack(String json) {
        try {
            JSONObject object = new JSONObject(json);
            DisplayName nameProperty = new DisplayName();
            // If the name cannot be parsed, the contact keeps its earlier display name.
            if (nameProperty.unpack(json)) {
                setDisplayName(nameProperty);
            }
            // An empty ORG result falls back to one object under ORG1, so {"org":{"org":"X"}}
            // yields a one-entry list with company "X".
            List<Organization> organizationList = FileUtils.getValuesArrayFromJson(object, ORG,Organization.class);
            if(organizationList.size() == 0) {
                Organization organization = new Organization();
                JSONObject jsonObject = FileUtils.getObjFromJson(object, ORG1);
                if(jsonObject != null && organization.unpack(jsonObject.toString())) {
                    organizationList.add(organization);
                }
            }
            setOrganization(organizationList);

            NickName nickName = new NickName();
            JSONObject jsonObject  = FileUtils.getObjFromJson(object, NICKNAME);
            // The nickname is replaced only when its object exists and its own unpack succeeds;
            // otherwise the previous value stays.
            if(jsonObject != null && nickName.unpack(jsonObject.toString())) {
                setNickName(nickName);
            }
            // Each remaining list replaces its field outright, dropping anything added earlier
            // through the add methods.
            setNotes(FileUtils.getValuesArrayFromJson(object,NOTES,Note.class));
            setPhone(FileUtils.getValuesArrayFromJson(object, PHONES,Phone.class));
            setEmail(FileUtils.getValuesArrayFromJson(object, EMAILS,Email.class));
            setAddresses(FileUtils.getValuesArrayFromJson(object, ADDRESSES, Address.class));
            setImAddresses(FileUtils.getValuesArrayFromJson(object, IM_ADDRESSES,IM.class));
            setWebSites(FileUtils.getValuesArrayFromJson(object, WEBSITES, WebSite.class));
            return true;
        } catch (JSONException e) {
            LogUtil.d(e.getMessage());
        }
        return false;
    }

    /**
     * Packs each element, in list order, into a new JSONArray; the caller must pass a non-null
     * list, as pack does by checking each getter first.
     */
    public <T extends IPackable> JSONArray getJsonArrayFromList(
            List<T> list) {
        JSONArray jsonArray = new JSONArray();
        Iterator<T> iterator = list.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                jsonArray.put(iterator.next().pack());
            }
        }
        return jsonArray;
    }

    /**
     * Writes id and display name as plain values, each non-null list as an array of its elements'
     * packed objects, and the nickname as a nested object. A JSONException is only logged, and the
     * object built so far is returned.
     */
    @Override
    public JSONObject pack() {
        JSONObject object = new JSONObject();
        try {
            FileUtils.putNotNullJsonValue(object, ID, getId());
            if (getDisplayName() != null) {
                FileUtils.putNotNullJsonValue(object, DISPLAY_NAME, getDisplayName().getDisplayName());
            }
            if (getPhone() != null) {
                FileUtils.putNotNullJsonArray(object, PHONES, getJsonArrayFromList(getPhone()));
            }
            if (getEmail() != null) {
                FileUtils.putNotNullJsonArray(object, EMAILS, getJsonArrayFromList(getEmail()));
            }
            if(getNotes() != null) {
                FileUtils.putNotNullJsonArray(object,NOTES,getJsonArrayFromList(getNotes()));
            }
            if (getAddresses() != null) {
                FileUtils.putNotNullJsonArray(object, ADDRESSES, getJsonArrayFromList(getAddresses()));
            }
            if (getImAddresses() != null) {
                FileUtils.putNotNullJsonArray(object, IM_ADDRESSES, getJsonArrayFromList(getImAddresses()));
            }
            if(getWebsites() != null) {
                FileUtils.putNotNullJsonArray(object,WEBSITES,getJsonArrayFromList(getWebsites()));
            }

            if(getOrganization() != null) {
                FileUtils.putNotNullJsonArray(object,ORG,getJsonArrayFromList(getOrganization()));
            }

            if(getNickName() != null) {
                FileUtils.putNotNullJsonObj(object,NICKNAME,getNickName().pack());
            }
            // The tag comes after all properties, so it is absent from any object cut short by a
            // JSONException.
            object.put("backup_type", "type_contact");
        } catch (JSONException e) {
            LogUtil.d(e.getMessage());
        }
        return object;
    }

    @Override
    public BackupEntity.EntityType getEntityType() {
        return BackupEntity.EntityType.Contact;
    }

    /**
     * Adds one entry per element to insertMaps under uri; a null list or null map adds nothing.
     */
    private <T extends ContactProperty> void putProperty2InsertMap(Uri uri,List<T> propertys,HashMap<Uri,ArrayList<ContentValues>> insertMaps) {
        if(insertMaps == null || propertys == null) {
            return;
        }
        for(T t:propertys) {
            putProperty2InsertMap(uri,t,insertMaps);
        }
    }


    /**
     * Appends the property's ContentValues to the list stored under uri and creates that list on
     * first use; a null map, null property or null ContentValues adds nothing.
     */
    private <T extends ContactProperty> void putProperty2InsertMap(Uri uri,T t,HashMap<Uri,ArrayList<ContentValues>> insertMaps) {
        if(insertMaps == null) {
            return;
        }
        if(t == null) {
            return;
        }
        ContentValues contentValue = t.getContentValues();
        if(contentValue != null) {
            if(insertMaps.containsKey(uri)) {
                insertMaps.get(uri).add(contentValue);
            } else {
                ArrayList values = new ArrayList<ContentValues>();
                values.add(contentValue);
                insertMaps.put(uri,values);
            }
        }
    }

    /**
     * Every row goes under ContactsContract.Data.CONTENT_URI in the order display name, addresses,
     * emails, IM addresses, organizations, phones, nickname, websites, notes. For example, a
     * display name and two phones, with every other field null or empty, give one key whose list
     * holds three rows: the name first, then the phones in list order.
     */
    public HashMap<Uri, ArrayList<ContentValues>> prepareInsert() {
        HashMap<Uri ,ArrayList<ContentValues>> insertMaps = new HashMap<Uri,ArrayList<ContentValues>>();
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,getDisplayName(),insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,addresses,insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,email,insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,imAddresses,insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,organization,insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,phone,insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,nickName,insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,websites,insertMaps);
        putProperty2InsertMap(ContactsContract.Data.CONTENT_URI,notes,insertMaps);
        return insertMaps;
    }

    public boolean insert2Phone() {
        return false;
    }
}
