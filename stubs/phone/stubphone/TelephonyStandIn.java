package stubphone;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stands in for the phone's telephony providers, one database under three authorities as on a
 * phone: content://sms (inbox/sent/draft/outbox by type, sms/conversations), content://mms
 * (pdu rows; content://mms/part and content://mms/ID/part, content://mms/ID/addr, part files) and
 * content://mms-sms/conversations (the threads of both; deleting one deletes its messages), with the
 * provider's threads and canonical_addresses tables that raw statements join.
 */
public class TelephonyStandIn extends SqlProvider {
    public TelephonyStandIn() {
        table("sms", "thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1");
        table("pdu", "thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER,"
                + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
                + " m_cls TEXT, m_type INTEGER, m_size INTEGER, tr_id TEXT, locked INTEGER DEFAULT 0");
        table("part", "mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT,"
                + " cid TEXT, cl TEXT, _data TEXT, text TEXT");
        table("addr", "msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER");
        alias("inbox", "sms", "type", "1");
        alias("sent", "sms", "type", "2");
        alias("draft", "sms", "type", "3");
        alias("outbox", "sms", "type", "4");
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        db.execSQL("CREATE VIEW conversations AS SELECT thread_id AS _id, thread_id, MAX(date) AS date,"
                + " COUNT(*) AS msg_count, COUNT(*) AS message_count, body AS snippet FROM"
                + " (SELECT thread_id, date, body FROM sms UNION ALL SELECT thread_id, date * 1000, sub FROM pdu)"
                + " GROUP BY thread_id");
        // The provider's own tables behind the conversations: one thread per address, its
        // recipient being that address's canonical row.
        db.execSQL("CREATE VIEW threads AS SELECT _id, date, msg_count AS message_count, thread_id AS recipient_ids,"
                + " snippet, 1 AS read FROM conversations");
        db.execSQL("CREATE VIEW canonical_addresses AS SELECT thread_id AS _id, address FROM sms"
                + " WHERE address IS NOT NULL GROUP BY thread_id");
        return true;
    }

    @Override
    protected String root(Uri uri) {
        return "mms".equals(uri.getAuthority()) ? "pdu" : "sms";
    }

    /** content://mms/ID/part and content://mms/ID/addr: the parts and addresses of message ID. */
    @Override
    protected Target target(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if ("mms".equals(uri.getAuthority()) && segments.size() == 2 && segments.get(0).matches("\\d+")) {
            Target t = new Target();
            t.table = segments.get(1);
            t.column = "part".equals(t.table) ? "mid" : "msg_id";
            t.value = segments.get(0);
            return t;
        }
        return super.target(uri);
    }

    /** A message without a date is stamped now, and one without a thread joins the thread of its address, or a new one. */
    @Override
    protected void beforeInsert(Uri uri, Target t, ContentValues values) {
        if ("sms".equals(t.table) && values.get("date") == null) {
            values.put("date", System.currentTimeMillis());
        }
        if (!"sms".equals(t.table) || values.get("thread_id") != null) {
            return;
        }
        String address = values.getAsString("address");
        long thread;
        try (Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address IS ? AND thread_id IS NOT NULL LIMIT 1",
                new String[] {address})) {
            thread = c.moveToFirst() ? c.getLong(0) : -1;
        }
        if (thread < 0) {
            try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM conversations", null)) {
                c.moveToFirst();
                thread = c.getLong(0);
            }
        }
        values.put("thread_id", thread);
    }

    /** Deleting conversations deletes the messages of those threads. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!"conversations".equals(target(uri).table)) {
            return super.delete(uri, selection, selectionArgs);
        }
        String where = uri.getPathSegments().size() > 1
                ? "thread_id=" + Long.parseLong(uri.getLastPathSegment()) : null;
        if (selection != null && !selection.isEmpty()) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        return db.delete("sms", where, selectionArgs) + db.delete("pdu", where, selectionArgs);
    }

    /** A part's content lives in a file of its own, as on a phone. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (!"part".equals(t.table) || t.id == null) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = null;
        try (Cursor c = db.rawQuery("SELECT _data FROM part WHERE _id=?", new String[] {t.id})) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            path = c.getString(0);
        }
        if (path == null) {
            File dir = new File(getContext().getFilesDir(), "mms_parts");
            dir.mkdirs();
            path = new File(dir, "part_" + t.id).getPath();
            ContentValues v = new ContentValues();
            v.put("_data", path);
            db.update("part", v, "_id=?", new String[] {t.id});
        }
        File file = new File(path);
        if (mode.contains("w") || mode.contains("rw")) {
            try {
                file.createNewFile();
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
