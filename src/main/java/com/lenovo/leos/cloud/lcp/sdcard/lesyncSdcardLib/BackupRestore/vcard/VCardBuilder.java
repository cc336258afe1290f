package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard;

import android.content.ContentValues;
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
import android.text.TextUtils;

import java.util.List;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.FormattedName;
import ezvcard.property.RawProperty;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

/**
 * Builds the text of one vCard from contact data rows (ContentValues keyed like the
 * ContactsContract data columns). The append methods take a list of rows of one kind, or null,
 * and may be chained; toString() gives the vCard text. VCardEntryConstructor reads the same
 * properties back.
 */
public class VCardBuilder {
    /** Property names of the kinds vCard 2.1/3.0 have no standard property for. */
    static final String PROPERTY_X_PHONETIC_FIRST_NAME = "X-PHONETIC-FIRST-NAME";
    static final String PROPERTY_X_PHONETIC_MIDDLE_NAME = "X-PHONETIC-MIDDLE-NAME";
    static final String PROPERTY_X_PHONETIC_LAST_NAME = "X-PHONETIC-LAST-NAME";
    static final String PROPERTY_X_EVENT = "X-EVENT";
    static final String PROPERTY_X_IM = "X-IM";
    static final String PROPERTY_X_SIP = "X-SIP";
    static final String PROPERTY_X_RELATION = "X-RELATION";
    /** Parameters carrying the ContactsContract type, label and protocol of a row. */
    static final String PARAM_X_TYPE = "X-TYPE";
    static final String PARAM_X_LABEL = "X-LABEL";
    static final String PARAM_X_PROTOCOL = "X-PROTOCOL";
    static final String PARAM_X_CUSTOM_PROTOCOL = "X-CUSTOM-PROTOCOL";
    static final String PARAM_X_PRIMARY = "X-PRIMARY";

    private final VCard mVCard = new VCard();
    private final VCardVersion mVersion;
    private final String mLineSeparator;

    /**
     * @param charset kept by the callers for the byte form; the text itself is always Unicode.
     * @param lineSeparator line ending of the text; null keeps CRLF.
     */
    public VCardBuilder(int vcardType, String charset, String lineSeparator) {
        mVersion = VCardConfig.isVersion30(vcardType) ? VCardVersion.V3_0 : VCardVersion.V2_1;
        mLineSeparator = lineSeparator;
    }

    public VCardBuilder appendNameProperties(List<ContentValues> list) {
        if (list == null || list.isEmpty()) {
            return this;
        }
        ContentValues values = pickPrimary(list);
        String given = values.getAsString(StructuredName.GIVEN_NAME);
        String family = values.getAsString(StructuredName.FAMILY_NAME);
        String middle = values.getAsString(StructuredName.MIDDLE_NAME);
        String prefix = values.getAsString(StructuredName.PREFIX);
        String suffix = values.getAsString(StructuredName.SUFFIX);
        String display = values.getAsString(StructuredName.DISPLAY_NAME);

        ezvcard.property.StructuredName n = new ezvcard.property.StructuredName();
        n.setGiven(emptyToNull(given));
        n.setFamily(emptyToNull(family));
        if (!TextUtils.isEmpty(middle)) {
            n.getAdditionalNames().add(middle);
        }
        if (!TextUtils.isEmpty(prefix)) {
            n.getPrefixes().add(prefix);
        }
        if (!TextUtils.isEmpty(suffix)) {
            n.getSuffixes().add(suffix);
        }
        mVCard.setStructuredName(n);

        if (TextUtils.isEmpty(display)) {
            display = joinNonEmpty(" ", prefix, given, middle, family, suffix);
        }
        if (!TextUtils.isEmpty(display)) {
            mVCard.setFormattedName(new FormattedName(display));
        }
        addRawIfPresent(PROPERTY_X_PHONETIC_FIRST_NAME, values.getAsString(StructuredName.PHONETIC_GIVEN_NAME));
        addRawIfPresent(PROPERTY_X_PHONETIC_MIDDLE_NAME, values.getAsString(StructuredName.PHONETIC_MIDDLE_NAME));
        addRawIfPresent(PROPERTY_X_PHONETIC_LAST_NAME, values.getAsString(StructuredName.PHONETIC_FAMILY_NAME));
        return this;
    }

    public VCardBuilder appendNickNames(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String name = values.getAsString(Nickname.NAME);
            if (!TextUtils.isEmpty(name)) {
                ezvcard.property.Nickname nickname = new ezvcard.property.Nickname();
                nickname.getValues().add(name);
                mVCard.addNickname(nickname);
            }
        }
        return this;
    }

    public VCardBuilder appendPhones(List<ContentValues> list, VCardPhoneNumberTranslationCallback callback) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String number = values.getAsString(Phone.NUMBER);
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            int type = intOf(values, Phone.TYPE, Phone.TYPE_MOBILE);
            String label = values.getAsString(Phone.LABEL);
            boolean primary = intOf(values, Phone.IS_PRIMARY, 0) > 0;
            if (callback != null) {
                number = callback.onValueReceived(number, type, label, primary);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
            }
            Telephone tel = new Telephone(number);
            for (TelephoneType t : phoneTypes(type)) {
                tel.getTypes().add(t);
            }
            if (primary) {
                tel.getTypes().add(TelephoneType.PREF);
            }
            setKind(tel, type, label);
            mVCard.addTelephoneNumber(tel);
        }
        return this;
    }

    public VCardBuilder appendEmails(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String address = values.getAsString(Email.ADDRESS);
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            int type = intOf(values, Email.TYPE, Email.TYPE_OTHER);
            ezvcard.property.Email email = new ezvcard.property.Email(address);
            email.getTypes().add(EmailType.INTERNET);
            if (type == Email.TYPE_HOME) {
                email.getTypes().add(EmailType.HOME);
            } else if (type == Email.TYPE_WORK) {
                email.getTypes().add(EmailType.WORK);
            }
            if (intOf(values, Email.IS_PRIMARY, 0) > 0) {
                email.getTypes().add(EmailType.PREF);
            }
            setKind(email, type, values.getAsString(Email.LABEL));
            mVCard.addEmail(email);
        }
        return this;
    }

    public VCardBuilder appendPostals(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            Address adr = new Address();
            adr.setPoBox(emptyToNull(values.getAsString(StructuredPostal.POBOX)));
            adr.setExtendedAddress(emptyToNull(values.getAsString(StructuredPostal.NEIGHBORHOOD)));
            adr.setStreetAddress(emptyToNull(values.getAsString(StructuredPostal.STREET)));
            adr.setLocality(emptyToNull(values.getAsString(StructuredPostal.CITY)));
            adr.setRegion(emptyToNull(values.getAsString(StructuredPostal.REGION)));
            adr.setPostalCode(emptyToNull(values.getAsString(StructuredPostal.POSTCODE)));
            adr.setCountry(emptyToNull(values.getAsString(StructuredPostal.COUNTRY)));
            String formatted = values.getAsString(StructuredPostal.FORMATTED_ADDRESS);
            if (adr.getStreetAddress() == null && adr.getLocality() == null && adr.getRegion() == null
                    && adr.getPostalCode() == null && adr.getCountry() == null && adr.getPoBox() == null
                    && adr.getExtendedAddress() == null) {
                if (TextUtils.isEmpty(formatted)) {
                    continue;
                }
                adr.setStreetAddress(formatted);
            }
            int type = intOf(values, StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
            if (type == StructuredPostal.TYPE_HOME) {
                adr.getTypes().add(AddressType.HOME);
            } else if (type == StructuredPostal.TYPE_WORK) {
                adr.getTypes().add(AddressType.WORK);
            }
            setKind(adr, type, values.getAsString(StructuredPostal.LABEL));
            mVCard.addAddress(adr);
        }
        return this;
    }

    public VCardBuilder appendOrganizations(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String company = values.getAsString(Organization.COMPANY);
            String department = values.getAsString(Organization.DEPARTMENT);
            String title = values.getAsString(Organization.TITLE);
            if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(department)) {
                ezvcard.property.Organization org = new ezvcard.property.Organization();
                org.getValues().add(company == null ? "" : company);
                if (!TextUtils.isEmpty(department)) {
                    org.getValues().add(department);
                }
                mVCard.addOrganization(org);
            }
            if (!TextUtils.isEmpty(title)) {
                mVCard.addTitle(new Title(title));
            }
        }
        return this;
    }

    public VCardBuilder appendWebsites(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String url = values.getAsString(Website.URL);
            if (!TextUtils.isEmpty(url)) {
                mVCard.addUrl(url);
            }
        }
        return this;
    }

    public VCardBuilder appendPhotos(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            byte[] data = values.getAsByteArray(Photo.PHOTO);
            if (data != null && data.length > 0) {
                mVCard.addPhoto(new ezvcard.property.Photo(data, guessImageType(data)));
            }
        }
        return this;
    }

    public VCardBuilder appendNotes(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String note = values.getAsString(Note.NOTE);
            if (!TextUtils.isEmpty(note)) {
                mVCard.addNote(note);
            }
        }
        return this;
    }

    public VCardBuilder appendEvents(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String date = values.getAsString(Event.START_DATE);
            if (TextUtils.isEmpty(date)) {
                continue;
            }
            int type = intOf(values, Event.TYPE, Event.TYPE_OTHER);
            if (type == Event.TYPE_BIRTHDAY && mVCard.getBirthday() == null) {
                mVCard.setBirthday(new ezvcard.property.Birthday(date));
            } else {
                RawProperty event = mVCard.addExtendedProperty(PROPERTY_X_EVENT, date);
                setKind(event, type, values.getAsString(Event.LABEL));
            }
        }
        return this;
    }

    public VCardBuilder appendIms(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String handle = values.getAsString(Im.DATA);
            if (TextUtils.isEmpty(handle)) {
                continue;
            }
            RawProperty im = mVCard.addExtendedProperty(PROPERTY_X_IM, handle);
            setKind(im, intOf(values, Im.TYPE, Im.TYPE_OTHER), values.getAsString(Im.LABEL));
            String protocol = values.getAsString(Im.PROTOCOL);
            if (!TextUtils.isEmpty(protocol)) {
                im.getParameters().put(PARAM_X_PROTOCOL, protocol);
            }
            String custom = values.getAsString(Im.CUSTOM_PROTOCOL);
            if (!TextUtils.isEmpty(custom)) {
                im.getParameters().put(PARAM_X_CUSTOM_PROTOCOL, custom);
            }
        }
        return this;
    }

    public VCardBuilder appendSipAddresses(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String sip = values.getAsString(SipAddress.SIP_ADDRESS);
            if (!TextUtils.isEmpty(sip)) {
                RawProperty property = mVCard.addExtendedProperty(PROPERTY_X_SIP, sip);
                setKind(property, intOf(values, SipAddress.TYPE, SipAddress.TYPE_OTHER),
                        values.getAsString(SipAddress.LABEL));
            }
        }
        return this;
    }

    public VCardBuilder appendRelation(List<ContentValues> list) {
        if (list == null) {
            return this;
        }
        for (ContentValues values : list) {
            String name = values.getAsString(Relation.NAME);
            if (!TextUtils.isEmpty(name)) {
                RawProperty property = mVCard.addExtendedProperty(PROPERTY_X_RELATION, name);
                setKind(property, intOf(values, Relation.TYPE, Relation.TYPE_CUSTOM),
                        values.getAsString(Relation.LABEL));
            }
        }
        return this;
    }

    /**
     * The vCard text; an empty string when nothing was appended.
     */
    @Override
    public String toString() {
        if (mVCard.getProperties().isEmpty()) {
            return "";
        }
        String text = Ezvcard.write(mVCard).version(mVersion).prodId(false).go();
        if (mLineSeparator != null && !"\r\n".equals(mLineSeparator)) {
            text = text.replace("\r\n", mLineSeparator);
        }
        return text;
    }

    private void addRawIfPresent(String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            mVCard.addExtendedProperty(name, value);
        }
    }

    private static void setKind(ezvcard.property.VCardProperty property, int type, String label) {
        property.getParameters().put(PARAM_X_TYPE, String.valueOf(type));
        if (!TextUtils.isEmpty(label)) {
            property.getParameters().put(PARAM_X_LABEL, label);
        }
    }

    private static TelephoneType[] phoneTypes(int type) {
        switch (type) {
            case Phone.TYPE_HOME:
                return new TelephoneType[] {TelephoneType.HOME, TelephoneType.VOICE};
            case Phone.TYPE_WORK:
                return new TelephoneType[] {TelephoneType.WORK, TelephoneType.VOICE};
            case Phone.TYPE_FAX_HOME:
                return new TelephoneType[] {TelephoneType.HOME, TelephoneType.FAX};
            case Phone.TYPE_FAX_WORK:
                return new TelephoneType[] {TelephoneType.WORK, TelephoneType.FAX};
            case Phone.TYPE_PAGER:
                return new TelephoneType[] {TelephoneType.PAGER};
            case Phone.TYPE_CAR:
                return new TelephoneType[] {TelephoneType.CAR};
            case Phone.TYPE_ISDN:
                return new TelephoneType[] {TelephoneType.ISDN};
            case Phone.TYPE_MOBILE:
                return new TelephoneType[] {TelephoneType.CELL};
            default:
                return new TelephoneType[] {TelephoneType.VOICE};
        }
    }

    private static ContentValues pickPrimary(List<ContentValues> list) {
        for (ContentValues values : list) {
            if (intOf(values, StructuredName.IS_SUPER_PRIMARY, 0) > 0) {
                return values;
            }
        }
        return list.get(0);
    }

    static int intOf(ContentValues values, String key, int def) {
        try {
            Integer v = values.getAsInteger(key);
            return v == null ? def : v;
        } catch (Exception e) {
            return def;
        }
    }

    private static ImageType guessImageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return ImageType.PNG;
        }
        if (data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return ImageType.GIF;
        }
        return ImageType.JPEG;
    }

    private static String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    private static String joinNonEmpty(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (!TextUtils.isEmpty(p)) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(p);
            }
        }
        return sb.toString();
    }
}
