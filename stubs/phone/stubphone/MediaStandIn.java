package stubphone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaFile;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the phone's media store (content://media/external/images/media and
 * .../video/media): the pictures and videos on the phone with their metadata. A row inserted with
 * relative_path and _display_name (as apps do since Android 10) gets its file's _data in shared
 * storage, and a row of a file that is there gets its size, time and bucket from the file; pictures
 * and videos are numbered in one sequence. The files table (.../external/file: every file and
 * folder, with its MIME type, MTP format code and media type) and the audio table
 * (.../audio/media) hold what is in shared storage when they are read, as the media scanner keeps them.
 * The internal volume's files table (.../internal/file) takes what the app files there itself.
 */
public class MediaStandIn extends SqlProvider {
    private static final String COLUMNS = "mime_type TEXT, title TEXT, _data TEXT, datetaken INTEGER,"
            + " bucket_display_name TEXT, bucket_id TEXT, date_added INTEGER, date_modified INTEGER, description TEXT,"
            + " _display_name TEXT, isprivate INTEGER, latitude REAL, longitude REAL, mini_thumb_magic INTEGER,"
            + " orientation INTEGER, picasa_id TEXT, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER";

    private static final String FILES = "external_file";
    private static final String AUDIO = "external_audio_media";
    private static final String FILE_COLUMNS = COLUMNS + ", format INTEGER, media_type INTEGER";

    public MediaStandIn() {
        table("external_images_media", COLUMNS);
        table("external_video_media", COLUMNS);
        table(FILES, FILE_COLUMNS);
        table("internal_file", FILE_COLUMNS);
        table(AUDIO, COLUMNS + ", artist TEXT, album TEXT, is_music INTEGER");
    }

    @Override
    protected Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            String limit) {
        String table = target(uri).table;
        if (FILES.equals(table) || AUDIO.equals(table)) {
            scan();
        }
        return super.select(uri, projection, selection, selectionArgs, sortOrder, limit);
    }

    /** The media scanner's part: a row for each file and folder in shared storage, none for one that is gone. */
    private synchronized void scan() {
        Set<String> known = new HashSet<>();
        List<String> gone = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id, _data FROM " + FILES, null)) {
            while (c.moveToNext()) {
                if (new File(c.getString(1)).exists()) known.add(c.getString(1));
                else gone.add(c.getString(0));
            }
        }
        for (String id : gone) {
            db.delete(FILES, "_id=?", new String[] {id});
            db.delete(AUDIO, "_id=?", new String[] {id});
        }
        scan(Environment.getExternalStorageDirectory(), known);
    }

    private void scan(File dir, Set<String> known) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            String path = f.getAbsolutePath();
            if (path.matches(".*/Android/(data|obb)")) continue; // apps' own folders, not scanned
            if (!known.contains(path)) {
                String mime = f.isDirectory() ? null : MediaFile.getMimeTypeForFile(path);
                int type = MediaFile.isAudioMimeType(mime) ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                        : MediaFile.isImageMimeType(mime) ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        : MediaFile.isVideoMimeType(mime) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
                ContentValues v = new ContentValues();
                v.put("_data", path);
                v.put("_display_name", f.getName());
                v.put("title", MediaFile.getFileTitle(path));
                v.put("mime_type", mime);
                v.put("date_added", System.currentTimeMillis() / 1000);
                v.put("date_modified", f.lastModified() / 1000);
                v.put("format", f.isDirectory() ? MtpConstants.FORMAT_ASSOCIATION : MediaFile.getFormatCode(path, mime));
                v.put("media_type", type);
                Uri row = insert(MediaStore.Files.getContentUri("external"), v);
                if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                    // The audio table's row is the file's row, under the same id.
                    v.put("_id", ContentUris.parseId(row));
                    v.put("is_music", 1);
                    insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
                }
            }
            if (f.isDirectory()) scan(f, known);
        }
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
