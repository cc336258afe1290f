package stubphone;

/**
 * Stands in for the phone's media store (content://media/external/images/media and
 * .../video/media): the pictures and videos on the phone with their metadata.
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
}
