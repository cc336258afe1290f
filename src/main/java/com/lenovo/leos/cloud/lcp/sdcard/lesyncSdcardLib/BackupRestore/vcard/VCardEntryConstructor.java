package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;

/**
 * Stores each vCard entry as a new raw contact (in the given account, or the phone's own when
 * none) with one data row per property, the reverse of VCardBuilder.
 */
public class VCardEntryConstructor implements VCardInterpreter {
    private static final String LOG_TAG = "VCardEntryConstructor";

    private final Account mAccount;
    private ContentResolver mResolver;

    public VCardEntryConstructor(int vcardType, Account account) {
        mAccount = account;
    }

    @Override
    public void onVCardStarted(Context context) {
        mResolver = context.getContentResolver();
    }

    @Override
    public void onVCardEnded() {
        mResolver = null;
    }

    @Override
    public boolean onEntry(VCard entry) {
        if (entry == null) {
            return false;
        }
        if (mResolver == null) {
            LogUtil.e(LOG_TAG, "onEntry before onVCardStarted");
            return false;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, mAccount == null ? null : mAccount.name)
                .withValue(RawContacts.ACCOUNT_TYPE, mAccount == null ? null : mAccount.type)
                .build());
        addName(entry, ops);
        for (ezvcard.property.Nickname nickname : entry.getNicknames()) {
            for (String value : nickname.getValues()) {
                ops.add(data(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, value).build());
            }
        }
        for (Telephone tel : entry.getTelephoneNumbers()) {
            String number = tel.getText() != null ? tel.getText() : (tel.getUri() == null ? null : tel.getUri().getNumber());
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            int type = typeOf(tel, phoneTypeOf(tel.getTypes()));
            ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, type).withValue(Phone.LABEL, labelOf(tel))
                    .withValue(Phone.IS_PRIMARY, tel.getTypes().contains(TelephoneType.PREF) ? 1 : 0).build());
        }
        for (ezvcard.property.Email email : entry.getEmails()) {
            if (TextUtils.isEmpty(email.getValue())) {
                continue;
            }
            int def = email.getTypes().contains(EmailType.HOME) ? Email.TYPE_HOME
                    : email.getTypes().contains(EmailType.WORK) ? Email.TYPE_WORK : Email.TYPE_OTHER;
            ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email.getValue())
                    .withValue(Email.TYPE, typeOf(email, def)).withValue(Email.LABEL, labelOf(email))
                    .withValue(Email.IS_PRIMARY, email.getTypes().contains(EmailType.PREF) ? 1 : 0).build());
        }
        for (Address adr : entry.getAddresses()) {
            int def = adr.getTypes().contains(ezvcard.parameter.AddressType.WORK) ? StructuredPostal.TYPE_WORK
                    : StructuredPostal.TYPE_HOME;
            ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.POBOX, adr.getPoBox())
                    .withValue(StructuredPostal.NEIGHBORHOOD, adr.getExtendedAddress())
                    .withValue(StructuredPostal.STREET, adr.getStreetAddress())
                    .withValue(StructuredPostal.CITY, adr.getLocality())
                    .withValue(StructuredPostal.REGION, adr.getRegion())
                    .withValue(StructuredPostal.POSTCODE, adr.getPostalCode())
                    .withValue(StructuredPostal.COUNTRY, adr.getCountry())
                    .withValue(StructuredPostal.TYPE, typeOf(adr, def))
                    .withValue(StructuredPostal.LABEL, labelOf(adr)).build());
        }
        addOrganizations(entry, ops);
        for (Url url : entry.getUrls()) {
            ops.add(data(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, url.getValue()).build());
        }
        for (ezvcard.property.Photo photo : entry.getPhotos()) {
            if (photo.getData() != null) {
                ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, photo.getData()).build());
            }
        }
        for (ezvcard.property.Note note : entry.getNotes()) {
            ops.add(data(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, note.getValue()).build());
        }
        Birthday birthday = entry.getBirthday();
        if (birthday != null) {
            String date = birthday.getText() != null ? birthday.getText()
                    : (birthday.getPartialDate() != null ? birthday.getPartialDate().toISO8601(true)
                    : (birthday.getDate() != null ? new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(birthday.getDate()) : null));
            if (date != null) {
                ops.add(data(Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, date)
                        .withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());
            }
        }
        for (RawProperty raw : entry.getExtendedProperties()) {
            addExtended(raw, ops);
        }
        try {
            ContentProviderResult[] results = mResolver.applyBatch(ContactsContract.AUTHORITY, ops);
            return results != null && results.length > 0 && results[0].uri != null;
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "insert contact failed: " + e.getMessage());
            return false;
        }
    }

    private void addName(VCard entry, List<ContentProviderOperation> ops) {
        ezvcard.property.StructuredName n = entry.getStructuredName();
        String display = entry.getFormattedName() == null ? null : entry.getFormattedName().getValue();
        if (n == null && TextUtils.isEmpty(display)) {
            return;
        }
        ContentProviderOperation.Builder b = data(StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, display);
        if (n != null) {
            b.withValue(StructuredName.GIVEN_NAME, n.getGiven())
                    .withValue(StructuredName.FAMILY_NAME, n.getFamily())
                    .withValue(StructuredName.MIDDLE_NAME, first(n.getAdditionalNames()))
                    .withValue(StructuredName.PREFIX, first(n.getPrefixes()))
                    .withValue(StructuredName.SUFFIX, first(n.getSuffixes()));
        }
        b.withValue(StructuredName.PHONETIC_GIVEN_NAME, rawValue(entry, VCardBuilder.PROPERTY_X_PHONETIC_FIRST_NAME))
                .withValue(StructuredName.PHONETIC_MIDDLE_NAME, rawValue(entry, VCardBuilder.PROPERTY_X_PHONETIC_MIDDLE_NAME))
                .withValue(StructuredName.PHONETIC_FAMILY_NAME, rawValue(entry, VCardBuilder.PROPERTY_X_PHONETIC_LAST_NAME));
        ops.add(b.build());
    }

    /**
     * ORG and TITLE pair up in order; titles without an ORG get rows of their own.
     */
    private void addOrganizations(VCard entry, List<ContentProviderOperation> ops) {
        List<ezvcard.property.Organization> orgs = entry.getOrganizations();
        List<Title> titles = entry.getTitles();
        int count = Math.max(orgs.size(), titles.size());
        for (int i = 0; i < count; i++) {
            ContentProviderOperation.Builder b = data(Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.TYPE, Organization.TYPE_WORK);
            if (i < orgs.size()) {
                List<String> values = orgs.get(i).getValues();
                b.withValue(Organization.COMPANY, values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0));
                b.withValue(Organization.DEPARTMENT, values.size() > 1 ? values.get(1) : null);
            }
            if (i < titles.size()) {
                b.withValue(Organization.TITLE, titles.get(i).getValue());
            }
            ops.add(b.build());
        }
    }

    private void addExtended(RawProperty raw, List<ContentProviderOperation> ops) {
        String name = raw.getPropertyName() == null ? "" : raw.getPropertyName().toUpperCase(java.util.Locale.US);
        String value = raw.getValue();
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (VCardBuilder.PROPERTY_X_EVENT.equals(name)) {
            ops.add(data(Event.CONTENT_ITEM_TYPE).withValue(Event.START_DATE, value)
                    .withValue(Event.TYPE, typeOf(raw, Event.TYPE_OTHER)).withValue(Event.LABEL, labelOf(raw)).build());
        } else if (VCardBuilder.PROPERTY_X_IM.equals(name)) {
            String protocol = raw.getParameters().first(VCardBuilder.PARAM_X_PROTOCOL);
            ops.add(data(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, value)
                    .withValue(Im.TYPE, typeOf(raw, Im.TYPE_OTHER)).withValue(Im.LABEL, labelOf(raw))
                    .withValue(Im.PROTOCOL, protocol)
                    .withValue(Im.CUSTOM_PROTOCOL, raw.getParameters().first(VCardBuilder.PARAM_X_CUSTOM_PROTOCOL)).build());
        } else if (VCardBuilder.PROPERTY_X_SIP.equals(name)) {
            ops.add(data(SipAddress.CONTENT_ITEM_TYPE).withValue(SipAddress.SIP_ADDRESS, value)
                    .withValue(SipAddress.TYPE, typeOf(raw, SipAddress.TYPE_OTHER))
                    .withValue(SipAddress.LABEL, labelOf(raw)).build());
        } else if (VCardBuilder.PROPERTY_X_RELATION.equals(name)) {
            ops.add(data(Relation.CONTENT_ITEM_TYPE).withValue(Relation.NAME, value)
                    .withValue(Relation.TYPE, typeOf(raw, Relation.TYPE_CUSTOM))
                    .withValue(Relation.LABEL, labelOf(raw)).build());
        }
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }

    private static int typeOf(VCardProperty property, int def) {
        String type = property.getParameters().first(VCardBuilder.PARAM_X_TYPE);
        if (type != null) {
            try {
                return Integer.parseInt(type);
            } catch (NumberFormatException e) {
                LogUtil.w(LOG_TAG, "bad type " + type);
            }
        }
        return def;
    }

    private static String labelOf(VCardProperty property) {
        return property.getParameters().first(VCardBuilder.PARAM_X_LABEL);
    }

    private static int phoneTypeOf(List<TelephoneType> types) {
        boolean home = types.contains(TelephoneType.HOME);
        boolean work = types.contains(TelephoneType.WORK);
        if (types.contains(TelephoneType.FAX)) {
            return work ? Phone.TYPE_FAX_WORK : Phone.TYPE_FAX_HOME;
        }
        if (types.contains(TelephoneType.CELL)) {
            return Phone.TYPE_MOBILE;
        }
        if (types.contains(TelephoneType.PAGER)) {
            return Phone.TYPE_PAGER;
        }
        if (types.contains(TelephoneType.CAR)) {
            return Phone.TYPE_CAR;
        }
        if (types.contains(TelephoneType.ISDN)) {
            return Phone.TYPE_ISDN;
        }
        if (home) {
            return Phone.TYPE_HOME;
        }
        if (work) {
            return Phone.TYPE_WORK;
        }
        return Phone.TYPE_OTHER;
    }

    private static String rawValue(VCard entry, String name) {
        RawProperty raw = entry.getExtendedProperty(name);
        return raw == null ? null : raw.getValue();
    }

    private static String first(List<String> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
