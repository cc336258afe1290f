package stubphone;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Stands in for the phone's media store (content://media/external/images/media and
 * .../video/media): the pictures and videos on the phone with their metadata. A row inserted with
 * relative_path and _display_name (as apps do since Android 10) gets its file's _data in shared
 * storage, and a row of a file that is there gets its size, time and bucket from the file; pictures
 * and videos are numbered in one sequence.
 */
public class MediaStandIn extends SqlProvider {
    private static final String COLUMNS = "mime_type TEXT, title TEXT, _data TEXT, datetaken INTEGER,"
            + " bucket_display_name TEXT, bucket_id TEXT, date_added INTEGER, date_modified INTEGER, description TEXT,"
            + " _display_name TEXT, isprivate INTEGER, latitude REAL, longitude REAL, mini_thumb_magic INTEGER,"
            + " orientation INTEGER, picasa_id TEXT, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER";

    public MediaStandIn() {
        table("external_images_media", COLUMNS);
        table("external_video_media", COLUMNS);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values == null ? new ContentValues() : values);
        String relative = v.getAsString("relative_path");
        v.remove("relative_path");
        if (!v.containsKey("_data") && relative != null && v.containsKey("_display_name")) {
            v.put("_data", new File(new File(Environment.getExternalStorageDirectory(), relative),
                    v.getAsString("_display_name")).getAbsolutePath());
        }
        File f = v.containsKey("_data") ? new File(v.getAsString("_data")) : null;
        if (f != null && f.isFile()) {
            if (!v.containsKey("_size")) v.put("_size", f.length());
            if (!v.containsKey("date_modified")) v.put("date_modified", f.lastModified() / 1000);
            if (!v.containsKey("datetaken")) v.put("datetaken", f.lastModified());
            if (!v.containsKey("bucket_display_name")) v.put("bucket_display_name", f.getParentFile().getName());
            if (!v.containsKey("bucket_id")) v.put("bucket_id", String.valueOf(f.getParent().toLowerCase().hashCode()));
        }
        if (!v.containsKey("_id")) {
            // Pictures and videos share one id space, as in the media store's files table.
            try (android.database.Cursor c = db.rawQuery("SELECT MAX(seq) FROM sqlite_sequence", null)) {
                if (c.moveToFirst()) v.put("_id", c.getLong(0) + 1);
            }
        }
        return super.insert(uri, v);
    }
}
