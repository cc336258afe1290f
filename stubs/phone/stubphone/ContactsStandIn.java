package stubphone;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Stands in for the phone's contacts provider (content://com.android.contacts): raw_contacts, data
 * (with the data/phones, data/emails and data/postals views by mimetype) and groups.
 */
public class ContactsStandIn extends SqlProvider {
    public ContactsStandIn() {
        table("raw_contacts", "contact_id INTEGER, account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0,"
                + " display_name TEXT, starred INTEGER DEFAULT 0, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT,"
                + " sync4 TEXT, dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1, aggregation_mode INTEGER");
        StringBuilder data = new StringBuilder("raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                + " is_super_primary INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, account_type TEXT, sort_key TEXT");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        table("data", data.append(", data15 BLOB").toString());
        table("groups", "title TEXT, deleted INTEGER DEFAULT 0, account_type TEXT, account_name TEXT, sourceid TEXT");
        alias("data_phones", "data", "mimetype", "vnd.android.cursor.item/phone_v2");
        alias("data_emails", "data", "mimetype", "vnd.android.cursor.item/email_v2");
        alias("data_postals", "data", "mimetype", "vnd.android.cursor.item/postal-address_v2");
    }

    /** A name row without a display name (data1) gets one from its parts, as the provider makes it. */
    @Override
    protected void beforeInsert(Uri uri, Target t, ContentValues v) {
        if ("vnd.android.cursor.item/name".equals(v.getAsString("mimetype")) && v.getAsString("data1") == null) {
            StringBuilder name = new StringBuilder();
            for (String part : new String[] {"data4", "data2", "data5", "data3", "data6"}) {
                String s = v.getAsString(part);
                if (s != null && !s.isEmpty()) name.append(name.length() > 0 ? " " : "").append(s);
            }
            if (name.length() > 0) v.put("data1", name.toString());
        }
    }

    /** A new raw contact is its own contact, as the provider's aggregation makes it. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        if ("raw_contacts".equals(target(uri).table)) {
            db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE contact_id IS NULL");
        }
        return row;
    }
}
