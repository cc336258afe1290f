/*
 * Turns contact rows into vCard strings for backup, using a cursor opened by init or handed in by
 * the caller. One init overload must succeed first: it records the raw-contacts-entity URI,
 * queries or adopts the cursor, requires a non-empty result with an _ID column and leaves the
 * cursor on its first row. createOneEntry then reads SIM-style columns (name or tag, number, anr
 * or anrs, emails) from the current row into a VCardBuilder and advances, while
 * createSimCardOneEntry first seeks the row whose _ID matches. buildVCard assembles a fuller vCard
 * from data rows grouped by MIME type. terminate closes the cursor only if this object opened it.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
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
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimCardComposer {
    private static final boolean DEBUG = false; 
    private static final String LOG_TAG = "SimCardComposer";

    /**
     * Failure texts for getErrorReason; of these, the shown code assigns
     * FAILURE_REASON_FAILED_TO_GET_DATABASE_INFO, when the query throws or yields a null cursor.
     */
    public static final String FAILURE_REASON_NO_ENTRY = "There's no exportable in the database";
    public static final String FAILURE_REASON_NOT_INITIALIZED = "The vCard composer object is not correctly initialized";
    public static final String FAILURE_REASON_FAILED_TO_GET_DATABASE_INFO = "Failed to get database information";
    public static final String FAILURE_REASON_UNSUPPORTED_URI = "The Uri vCard composer received is not supported by the composer.";

    public static final String NO_ERROR = "No error";

    private static final String UTF_8 = "UTF-8";
    private static final String SHIFT_JIS = "SHIFT_JIS";

    /**
     * Maps Im protocol constants to the vCard X- property names for AIM, MSN, Yahoo, Skype, ICQ
     * and Jabber; filled once in the static block below.
     */
    private static final Map<Integer, String> sImMap;
    /**
     * Fixed at construction: mVCardType and mCharset are passed to every VCardBuilder this class
     * creates, and mVCardType also decides DoCoMo mode and the photo bit tested in buildVCard.
     */
    private final int mVCardType;
    private final ContentResolver mContentResolver;
    private final boolean mIsDoCoMo;
    private final String mCharset;

    /**
     * URI that createOneEntryInternal reads data rows from; each init call sets it to the
     * personal-profile URI when one is given, otherwise to RawContactsEntity.CONTENT_URI.
     */
    private Uri mContentUriForRawContactsEntity;

    private Cursor mCursor;

    /**
     * Column index of Contacts._ID in mCursor, set by initInterMainPart; init fails when it is
     * negative.
     */
    private int mIdColumn;

    /**
     * True when the cursor came from init(Cursor); such a cursor belongs to the caller, and
     * closeCursorIfAppropriate leaves it open.
     */
    private boolean mCursorSuppliedFromOutside;

    /**
     * Set by initInterLastPart; once true, any further init call on the same object returns false.
     */
    private boolean mInitDone;

    /**
     * Starts true, becomes false once init succeeds, and is set true again by terminate.
     */
    private boolean mTerminateCalled = true;

    private boolean mFirstVCardEmittedInDoCoMoCase;

    /**
     * Holds NO_ERROR until a query failure in initInterCursorCreationPart replaces it.
     */
    private String mErrorReason = NO_ERROR;

    /**
     * Applied to phone numbers only in buildVCard; createOneEntry passes null instead.
     */
    private VCardPhoneNumberTranslationCallback mPhoneTranslationCallback;

    static {
        sImMap = new HashMap<Integer, String>();
        sImMap.put(Im.PROTOCOL_AIM, "X-AIM");
        sImMap.put(Im.PROTOCOL_MSN, "X-MSN");
        sImMap.put(Im.PROTOCOL_YAHOO, "X-YAHOO");
        sImMap.put(Im.PROTOCOL_SKYPE, "X-SKYPE-USERNAME");
        sImMap.put(Im.PROTOCOL_ICQ, "X-ICQ");
        sImMap.put(Im.PROTOCOL_JABBER, "X-JABBER");
    }

    private static final String[] sContactsProjection = new String[] {
            Contacts._ID
    };
    
    private boolean mIsQcomContact;
    
    /**
     * Delegates with a null charset, so the resulting charset is UTF-8, and then records the Qcom
     * flag.
     */
    public SimCardComposer(final Context context, final int vcardType,
            final boolean careHandlerErrors, boolean isQcomContact, boolean flag) {
        this(context, vcardType, null, careHandlerErrors);
        mIsQcomContact = isQcomContact;
    }
    
    public SimCardComposer(final Context context, final int vcardType,
            final String charset, final boolean careHandlerErrors) {
        this(context, context.getContentResolver(), vcardType, charset, careHandlerErrors);
    }

    public SimCardComposer(final Context context, final ContentResolver contentResolver,
            final int vcardType, final String charset, final boolean careHandlerErrors) {
        mVCardType = vcardType;
        mContentResolver = contentResolver;
        mIsDoCoMo = VCardConfig.isDoCoMo(vcardType);

        final boolean shouldAppendCharsetParameterToQuotedPrintable;
        // Every branch below ends with mCharset equal to targetCharset, which is the given charset
        // or UTF-8 when it is null or empty. Example: a version 2.1 type with a null charset sets
        // the quoted-printable flag true, falls into the else branch, is not SHIFT_JIS and is not
        // empty, so mCharset becomes UTF-8.
        final String targetCharset = (TextUtils.isEmpty(charset) ? UTF_8 : charset);
        if (VCardConfig.isVersion30(vcardType)) {
            if (UTF_8.equalsIgnoreCase(targetCharset)) {
                shouldAppendCharsetParameterToQuotedPrintable = false;
            } else {
                shouldAppendCharsetParameterToQuotedPrintable = true;
            }
        } else {
            shouldAppendCharsetParameterToQuotedPrintable = true;
        }

        if (!mIsDoCoMo && !shouldAppendCharsetParameterToQuotedPrintable){
            if (TextUtils.isEmpty(targetCharset)) {
                mCharset = UTF_8; //Default Settings
            } else {
                mCharset = targetCharset;
            }
        } else {
            if (SHIFT_JIS.equalsIgnoreCase(targetCharset)) {
                mCharset = targetCharset;
            } else {
                if (TextUtils.isEmpty(targetCharset)) {
                    mCharset = SHIFT_JIS;
                } else {
                    mCharset = targetCharset;
                }
            }
        }
        LogUtil.d(LOG_TAG, "Use the charset \"" + mCharset + "\"");
    }

    /**
     * Uses contentUri also as the URI for raw-contact entity lookups.
     */
    public boolean init(final Uri contentUri, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        return init(contentUri, null, selection, selectionArgs, sortOrder, contentUri);
    }
    public boolean init(final Uri contentUri, final String selection,
            final String[] selectionArgs, final String sortOrder, final Uri personalProfile) {
        return init(contentUri, null, selection, selectionArgs, sortOrder, personalProfile);
    }
    /**
     * Runs the four init stages in order and stops at the first failure; on success the cursor
     * sits on its first row and mInitDone blocks any later init.
     */
    public boolean init(final Uri contentUri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder, final Uri personalProfile) {
        LogUtil.d(LOG_TAG,"init 1");
        LogUtil.d(LOG_TAG,"init 2");
        if (!initInterFirstPart(personalProfile)) {
            return false;
        }
        LogUtil.d(LOG_TAG,"init 3");
        if (!initInterCursorCreationPart(contentUri, projection, selection, selectionArgs, sortOrder)) {
            return false;
        }
        LogUtil.d(LOG_TAG,"init 4");
        if (!initInterMainPart()) {
            return false;
        }
        LogUtil.d(LOG_TAG,"init 5");
        return initInterLastPart();
    }

    /**
     * Adopts a caller-owned cursor without querying; it must be open, non-empty and contain an _ID
     * column, and this object never closes it.
     */
    public boolean init(final Cursor cursor) {
        if (!initInterFirstPart(null)) {
            return false;
        }
        mCursorSuppliedFromOutside = true;
        mCursor = cursor;
        if (!initInterMainPart()) {
            return false;
        }
        return initInterLastPart();
    }

    /**
     * Stores the entity URI before checking mInitDone, so even a repeated call that returns false
     * updates it.
     */
    private boolean initInterFirstPart(final Uri personalProfileUri) {
        mContentUriForRawContactsEntity = (personalProfileUri != null ? personalProfileUri
                : RawContactsEntity.CONTENT_URI);
        if (mInitDone) {
            LogUtil.e(LOG_TAG, "init() is already called");
            return false;
        }
        return true;
    }

    private boolean initInterCursorCreationPart(final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {
    	LogUtil.d(LOG_TAG, "initInterCursorCreationPart " + uri);
        // Marks the cursor as owned here so that terminate will close it.
        mCursorSuppliedFromOutside = false;
        try {
            // Any exception from the provider is caught and turned into a false result with
            // mErrorReason set, so callers must check the return value.
            mCursor = mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (mCursor == null) {
                LogUtil.e(LOG_TAG, String.format("Cursor became null unexpectedly"));
                mErrorReason = FAILURE_REASON_FAILED_TO_GET_DATABASE_INFO;
                return false;
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "Exception on query: " + e.getMessage());
            mErrorReason = FAILURE_REASON_FAILED_TO_GET_DATABASE_INFO;
            return false;
        }
        return true;
    }

    private boolean initInterMainPart() {
        // A missing or closed cursor fails without setting mErrorReason.
        if (mCursor == null || true == mCursor.isClosed()) {
            return false;
        }
        // An empty result closes a cursor this object opened and fails; moveToFirst leaves the
        // cursor on row one for the first createOneEntry call.
        if (mCursor.getCount() == 0 || !mCursor.moveToFirst()) {
            closeCursorIfAppropriate();
            return false;
        }
        mIdColumn = mCursor.getColumnIndex(Contacts._ID);
        return mIdColumn >= 0;
    }

    private boolean initInterLastPart() {
        mInitDone = true;
        mTerminateCalled = false;
        return true;
    }

    /**
     * Rewinds to the first row and walks forward comparing each _ID as text with contact_id,
     * ignoring case; on a match it builds the vCard from that row, which also advances the cursor.
     * Returns null when the cursor is gone, no row matches, the _ID column is missing or NULL on
     * the first row, or anything throws, including a null contact_id.
     */
    public String createSimCardOneEntry(Long contact_id) {
    	LogUtil.d("back9","#createSimCardOneEntry "+contact_id);
        if (mCursor == null || mCursor.isClosed()) {
            return null;
        }
        try {
            mCursor.moveToFirst();
            int idIndex = mCursor.getColumnIndex(Contacts._ID);
            
           if (idIndex != -1  && !mCursor.isNull(idIndex)) {
				while (!mCursor.isAfterLast()) {
					String name = mCursor.getString(idIndex);
					LogUtil.d("back9","#createSimCardOneEntry 1" + name);
					// Example: for contact_id 42, the row whose _ID reads "42" matches.
					if (name.equalsIgnoreCase(contact_id.toString())) {
						LogUtil.d("back9","#createSimCardOneEntry 2" + name);
						String vcard = createOneEntry(null);
						return vcard;
					} else {
						mCursor.moveToNext();
						continue;
					}
				}
			}
        } catch(Exception e){
        }
        return null;
    }

    /**
     * Builds a vCard from SIM-style columns of the current cursor row, then moves to the next row,
     * so repeated calls walk the result set in order. Exceptions are swallowed: a failure before
     * builder.toString yields null, one after it still returns the vCard.
     */
    public String createOneEntry(final Method getEntityIteratorMethod) {
        if (mIsDoCoMo && !mFirstVCardEmittedInDoCoMoCase) {
            mFirstVCardEmittedInDoCoMoCase = true;
        }
        String vcard = null;
        VCardBuilder builder = new VCardBuilder(mVCardType, mCharset, null);
        LogUtil.d("back9","#createOneEntry ");
        
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        ContentValues contentValues = null;
        
        try {
            int nameIndex = mCursor.getColumnIndex("name");
            
            // The tag column is used only when name is missing or SQL NULL; an empty name gives no
            // name property and no fallback. Either value goes into data2, the given-name field,
            // with is_super_primary 1, so name "Ann" becomes the given name in
            // appendNameProperties.
            if (nameIndex != -1  && !mCursor.isNull(nameIndex)) {
            	String name = mCursor.getString(nameIndex);
				if (name != null && name.length() > 0) {
					contentValues = new ContentValues();
					contentValues.put("is_super_primary", 1);
					contentValues.put("data2", name);
					contentValuesList.add(contentValues);
					builder.appendNameProperties(contentValuesList);
					LogUtil.d("back9", "#appendNameProperties " + name);
				}
			} else {
            	int tagIndex = mCursor.getColumnIndex("tag");
            	if (tagIndex != -1  && !mCursor.isNull(tagIndex)) {
            		String name = mCursor.getString(tagIndex);
            		if(name != null && name.length() > 0){
            			contentValues = new ContentValues();
            			contentValues.put("is_super_primary", 1);
            			contentValues.put("data2", name);
            			contentValuesList.add(contentValues);
            			builder.appendNameProperties(contentValuesList);
            		}	
            	}
			}
            
            // Phones are gathered first so the main and additional numbers go out in a single
            // appendPhones call, and phoneFlag keeps that call from running on an empty list.
            boolean phoneFlag = false;  
            List<ContentValues> phone = new ArrayList<ContentValues>();
            
            // The main number becomes a primary mobile entry.
            int numberIndex = mCursor.getColumnIndex("number");
            if (numberIndex != -1  && !mCursor.isNull(numberIndex)){
            	String name = mCursor.getString(numberIndex);
				if (name != null && name.length() > 0) {
					contentValues = new ContentValues();
					contentValues.put("data2", Phone.TYPE_MOBILE);
					contentValues.put("is_primary", 1);
					contentValues.put("data1", name);
					phone.add(contentValues);
					phoneFlag = true;
					LogUtil.d("back9", "#appendNameProperties " + name);
				}
			}

            // Additional number: "anr" column, falling back to "anrs"
            int anrIndex = mCursor.getColumnIndex("anr");
            // The additional number becomes a non-primary home entry; anrs is tried only when anr
            // is missing or SQL NULL. Example: number "123", anr NULL and anrs "456" give a mobile
            // 123 and a home 456.
            if (anrIndex != -1  && !mCursor.isNull(anrIndex)){
            	String anr = mCursor.getString(anrIndex);
				if (anr != null && anr.length() > 0) {
					contentValues = new ContentValues();
					contentValues.put("data2", Phone.TYPE_HOME);
					contentValues.put("is_primary", 0);
					contentValues.put("data1", anr);
					phone.add(contentValues);
					phoneFlag = true;
					LogUtil.d("back9", "#appendNameProperties2 " + anr);
				}
			} else{
				int anrsIndex = mCursor.getColumnIndex("anrs");
				if (anrsIndex != -1  && !mCursor.isNull(anrsIndex)){
	            	String anrs = mCursor.getString(anrsIndex);
					if (anrs != null && anrs.length() > 0) {
						contentValues = new ContentValues();
						contentValues.put("data2", Phone.TYPE_HOME);
						contentValues.put("is_primary", 0);
						contentValues.put("data1", anrs);
						phone.add(contentValues);
						phoneFlag = true;
					}
				} 
			}
            
            if(true == phoneFlag) {
            	// Passes no translation callback, unlike buildVCard.
            	builder.appendPhones(phone, null);
            }
            
            List<ContentValues> emails = new ArrayList<ContentValues>();
            // The emails column is read as one string and emitted as a single primary email of
            // type other.
            int emailIndex = mCursor.getColumnIndex("emails");
            if (emailIndex != -1  && !mCursor.isNull(emailIndex)){
            	String email = mCursor.getString(emailIndex);
				if (email != null && email.length() > 0) {
					contentValues = new ContentValues();
					contentValues.put("data2", Email.TYPE_OTHER);
					contentValues.put("data1", email);
					contentValues.put("is_primary",1);
					emails.add(contentValues);
					builder.appendEmails(emails);
					LogUtil.d("back9", "#appendNameProperties emails " + email);
				}
            }
            
            vcard = builder.toString();  
            // Advancing here is what lets the next call see the next contact; a false result only
            // means the cursor has passed the last row, which isAfterLast then reports.
            boolean moveToNext = mCursor.moveToNext();
            if (!moveToNext) {
                LogUtil.e(LOG_TAG, "Cursor#moveToNext() returned false");
            }
        } catch (Exception e) {
        }
        return vcard;
    }

    /**
     * Collects every data row of one contact and groups them by MIME type for buildVCard. With a
     * reflective method it invokes it statically with the resolver, URI, selection, arguments and
     * a null sort order; otherwise it queries and wraps the cursor with
     * RawContacts.newEntityIterator. Returns an empty string when no iterator can be made or it
     * yields no entity.
     */
    @SuppressWarnings("unchecked")
    private String createOneEntryInternal(final String contactId,
            final Method getEntityIteratorMethod) {
        final Map<String, List<ContentValues>> contentValuesListMap =
                new HashMap<String, List<ContentValues>>();
        EntityIterator entityIterator = null;
        try {
            final Uri uri = mContentUriForRawContactsEntity;
            final String selection = Data.CONTACT_ID + "=?";
            final String[] selectionArgs = new String[] {contactId};
            final ContentResolver resolver = mContentResolver;
            if (getEntityIteratorMethod != null) {
                try {
                    entityIterator = (EntityIterator)getEntityIteratorMethod.invoke(
                            null, resolver, uri, selection, selectionArgs, null);
                } catch (IllegalArgumentException e) {
                    LogUtil.e(LOG_TAG, "IllegalArgumentException has been thrown: "
                            + e.getMessage());
                } catch (IllegalAccessException e) {
                    LogUtil.e(LOG_TAG, "IllegalAccessException has been thrown: "
                            + e.getMessage());
                } catch (InvocationTargetException e) {
                    LogUtil.e(LOG_TAG, "InvocationTargetException has been thrown: ", e);
                    // Failures inside the invoked method propagate as a RuntimeException, while
                    // argument or access errors only log and leave the iterator null, which leads
                    // to an empty result.
                    throw new RuntimeException("InvocationTargetException has been thrown");
                }
            } else {
            	try {
                    final Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null);
                    entityIterator = RawContacts.newEntityIterator(cursor);
            	} catch(Exception e) {
            	}
            }

            if (entityIterator == null) {
                LogUtil.e(LOG_TAG, "EntityIterator is null");
                return "";
            }

            if (!entityIterator.hasNext()) {
                LogUtil.w(LOG_TAG, "Data does not exist. contactId: " + contactId);
                return "";
            }

            while (entityIterator.hasNext()) {
                Entity contactEntity = entityIterator.next();
                final List<NamedContentValues> subValueList = contactEntity.getSubValues();
                // Each sub-value is one data row; rows without a MIME type are dropped, and the
                // others are appended to the list for their MIME type, so a contact with two
                // phones yields a two-element list under Phone.CONTENT_ITEM_TYPE.
                for (NamedContentValues namedContentValues : subValueList) {
                    ContentValues contentValues = namedContentValues.values;
                    String key = contentValues.getAsString(Data.MIMETYPE);
                    if (key != null) {
                        List<ContentValues> contentValuesList =
                            contentValuesListMap.get(key);
                        if (contentValuesList == null) {
                            contentValuesList = new ArrayList<ContentValues>();
                            contentValuesListMap.put(key, contentValuesList);
                        }
                        if (key.equals(StructuredName.CONTENT_ITEM_TYPE)
                                && !key.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                            continue;
                        }
                        contentValuesList.add(contentValues);
                    }
                }
            }
        } finally {
            // Closing in finally releases the iterator even when the loop or the reflective call
            // throws.
            if (entityIterator != null) {
                entityIterator.close();
            }
        }

        return buildVCard(contentValuesListMap);
    }

    /**
     * Must be set before buildVCard is called to affect its phone output.
     */
    public void setPhoneNumberTranslationCallback(
            VCardPhoneNumberTranslationCallback callback) {
        mPhoneTranslationCallback = callback;
    }

    /**
     * The call order fixes the order of properties in the output: name, nicknames, phones, emails,
     * postal addresses, organizations, websites, optional photos, then notes, events, IMs, SIP
     * addresses and relations. MIME types absent from the map are passed as null lists.
     */
    @SuppressWarnings("deprecation")
    public String buildVCard(final Map<String, List<ContentValues>> contentValuesListMap) {
        if (contentValuesListMap == null) {
            LogUtil.e(LOG_TAG, "The given map is null. Ignore and return empty String");
            return "";
        } else {
            final VCardBuilder builder = new VCardBuilder(mVCardType, mCharset, null);
            builder.appendNameProperties(contentValuesListMap.get(StructuredName.CONTENT_ITEM_TYPE))
                .appendNickNames(contentValuesListMap.get(Nickname.CONTENT_ITEM_TYPE))
                .appendPhones(contentValuesListMap.get(Phone.CONTENT_ITEM_TYPE),
                        mPhoneTranslationCallback)
                .appendEmails(contentValuesListMap.get(Email.CONTENT_ITEM_TYPE))
                .appendPostals(contentValuesListMap.get(StructuredPostal.CONTENT_ITEM_TYPE))
                .appendOrganizations(contentValuesListMap.get(Organization.CONTENT_ITEM_TYPE))
                .appendWebsites(contentValuesListMap.get(Website.CONTENT_ITEM_TYPE));
            if ((mVCardType & 0x800000) == 0) {
                // Photos are skipped when this vCard type flag is set
                builder.appendPhotos(contentValuesListMap.get(Photo.CONTENT_ITEM_TYPE));
            }
            builder.appendNotes(contentValuesListMap.get(Note.CONTENT_ITEM_TYPE))
                .appendEvents(contentValuesListMap.get(Event.CONTENT_ITEM_TYPE))
                .appendIms(contentValuesListMap.get(Im.CONTENT_ITEM_TYPE))
                .appendSipAddresses(contentValuesListMap.get(SipAddress.CONTENT_ITEM_TYPE))
                .appendRelation(contentValuesListMap.get(Relation.CONTENT_ITEM_TYPE));
            return builder.toString();
        }
    }

    /**
     * Closes only a cursor this object queried; afterwards getCount returns 0 for such a cursor.
     */
    public void terminate() {
        closeCursorIfAppropriate();
        mTerminateCalled = true;
    }

    /**
     * Setting mCursor to null after closing makes getCount, isAfterLast and createSimCardOneEntry
     * treat the object as not ready.
     */
    private void closeCursorIfAppropriate() {
        if (!mCursorSuppliedFromOutside && mCursor != null) {
            try {
                mCursor.close();
            } catch (SQLiteException e) {
                LogUtil.e(LOG_TAG, "SQLiteException on Cursor#close(): " + e.getMessage());
            }
            mCursor = null;
        }
    }

    /**
     * Returns 0 both before a successful init and after terminate has closed an owned cursor.
     */
    public int getCount() {
        if (mCursor == null || mCursor.isClosed()) {
            LogUtil.w(LOG_TAG, "This object is not ready yet.");
            return 0;
        }
        return mCursor.getCount();
    }

    /**
     * Returns false when there is no cursor, so a loop driven only by !isAfterLast must also rely
     * on the init result.
     */
    public boolean isAfterLast() {
        if (mCursor == null) {
            LogUtil.w(LOG_TAG, "This object is not ready yet.");
            return false;
        }
        return mCursor.isAfterLast();
    }

    /**
     * @return the reason of the last failure, or {@link #NO_ERROR} if none occurred.
     */
    public String getErrorReason() {
        return mErrorReason;
    }
}
