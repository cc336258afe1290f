package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The photo server of the cloud-server stand-in (paths under .../photoapi/): albums and the
 * photos in them, kept per user (albums made one by one or by name in a batch; photos moved between
 * them by original checksum). A photo comes in as an object: v5/upload/init gives an upload
 * address, its parts are PUT there (X-Lenovows-Part-Number, Range, X-Lenovows-Commit) with the
 * photo's details as "callback..." query fields, and the commit files it in its album. Queries,
 * the backup check and the backed-up compare (by the original checksum), deletes and downloads answer
 * from what is kept.
 * A deleted photo moves to the user's recycle bin (counted, listed, recovered into its album, or
 * deleted for good). The cloud list by day, the video album (id -2: the user's videos) and the
 * time albums (one a day with photos, latest first) are made from the photos kept.
 */
final class PhotoService {
    /** What one user keeps: albums by id, photos by id (with their bytes), uploads in progress. */
    static final class Photos {
        final Map<String, JSONObject> albums = new LinkedHashMap<>();
        final Map<Long, JSONObject> photos = new LinkedHashMap<>();
        final Map<Long, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, PilotService.Obj> uploads = new ConcurrentHashMap<>();
        final Map<Long, JSONObject> recycled = new LinkedHashMap<>();
    }

    /** The id under which the app shows the video album. */
    static final String VIDEOS = "-2";

    private final CloudServer server;
    private final Map<String, Photos> kept = new ConcurrentHashMap<>();

    PhotoService(CloudServer server) {
        this.server = server;
    }

    long bytesOf(String user) {
        long n = 0;
        for (byte[] f : kept.getOrDefault(user, new Photos()).files.values()) n += f.length;
        return n;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        int at = call.path.indexOf("/photoapi/");
        if (at < 0) {
            return false;
        }
        String op = call.path.substring(at + "/photoapi/".length());
        if (op.startsWith("v5/file/") && call.query.get("token") != null) {
            // A photo's address carries its own token (as a signed link does): read without a session.
            long id = parse(op.substring("v5/file/".length()));
            for (Photos owner : kept.values()) {
                JSONObject p = owner.photos.containsKey(id) ? owner.photos.get(id) : owner.recycled.get(id);
                if (p != null && call.query.get("token").equals(p.optString("token")) && owner.files.containsKey(id)) {
                    call.reply(200, "application/octet-stream", PilotService.range(owner.files.get(id), call.header("Range")));
                    return true;
                }
            }
            call.status(404);
            return true;
        }
        if (!call.signed()) {
            return true;
        }
        CloudServer.Store store = server.store(call.user);
        Photos mine = kept.computeIfAbsent(call.user, u -> new Photos());
        if (op.startsWith("v5/upload/part/")) {
            part(call, store, mine, op.substring("v5/upload/part/".length()));
            return true;
        }
        if (op.startsWith("v5/file/")) {
            byte[] file = mine.files.get(parse(op.substring("v5/file/".length())));
            if (file == null) {
                call.status(404);
            } else {
                call.reply(200, "application/octet-stream", PilotService.range(file, call.header("Range")));
            }
            return true;
        }
        JSONObject ok = new JSONObject().put("result", 0);
        JSONObject done = new JSONObject().put("result", true);
        synchronized (store) {
            switch (op) {
                case "v5/upload/init":
                    String id = UUID.randomUUID().toString().replace("-", "");
                    mine.uploads.put(id, new PilotService.Obj("photo", id));
                    call.json(done.put("data", new JSONObject().put("uploadUrl", base(call, at) + "v5/upload/part/" + id)));
                    return true;
                case "v2/netdisk/config":
                    // The object storage's developer identity, for the app's pilot client (upload type 2: by it).
                    PilotService pilot = server.pilot();
                    call.json(ok.put("upload_type", 2).put("keyid", pilot.developerKid).put("key", pilot.developerKey).put("appid", pilot.appId));
                    return true;
                case "v3/albumadd": {
                    JSONObject req = call.json();
                    call.json(ok.put("albumid", newAlbum(store, mine, req.optString("title"), req.optString("summary"))));
                    return true;
                }
                case "v3/albumaddbatch": {
                    // The albums named, those of a name already kept reused.
                    JSONArray req = new JSONArray(call.text().trim().isEmpty() ? "[]" : call.text());
                    JSONArray made = new JSONArray();
                    for (int i = 0; i < req.length(); i++) {
                        String title = req.getJSONObject(i).optString("title");
                        String albumId = null;
                        for (JSONObject a : mine.albums.values()) {
                            if (albumId == null && title.equals(a.optString("name"))) albumId = a.optString("id");
                        }
                        if (albumId == null) albumId = newAlbum(store, mine, title, req.getJSONObject(i).optString("summary"));
                        made.put(new JSONObject().put("title", title).put("albumid", albumId));
                    }
                    call.json(ok.put("data", made));
                    return true;
                }
                case "v4/photo/move": {
                    // Each entry moves the photos of the original checksums given into its album.
                    JSONArray req = new JSONArray(call.text().trim().isEmpty() ? "[]" : call.text());
                    for (int i = 0; i < req.length(); i++) {
                        JSONObject move = req.getJSONObject(i);
                        JSONObject album = mine.albums.get(move.optString("albumid"));
                        JSONArray origins = move.optJSONArray("origins");
                        if (album == null || origins == null) {
                            call.json(new JSONObject().put("result", 1).put("error", "no such album"));
                            return true;
                        }
                        for (JSONObject p : mine.photos.values()) {
                            for (int k = 0; k < origins.length(); k++) {
                                if (origins.optString(k).equals(p.optString("origin"))) {
                                    p.put("albumid", album.optString("id")).put("albumName", album.optString("name"));
                                }
                            }
                        }
                    }
                    call.json(ok);
                    return true;
                }
                case "v3/albumupdate": {
                    JSONObject req = call.json();
                    JSONObject album = mine.albums.get(req.optString("id"));
                    if (album == null) {
                        call.json(new JSONObject().put("result", 1).put("error", "no such album"));
                    } else {
                        album.put("name", req.optString("name")).put("desc", req.optString("desc"));
                        for (JSONObject p : inAlbum(mine, album.optString("id"))) p.put("albumName", album.optString("name"));
                        call.json(ok);
                    }
                    return true;
                }
                case "v5/albumdel": {
                    String albumId = call.json().optString("id");
                    boolean had = mine.albums.remove(albumId) != null;
                    // Its photos go to the recycle bin (the app marks the bin's list stale after it).
                    JSONArray ids = new JSONArray();
                    for (JSONObject p : had ? inAlbum(mine, albumId) : new ArrayList<JSONObject>()) ids.put(p.optLong("id"));
                    delete(mine, ids);
                    call.json(new JSONObject().put("result", had));
                    return true;
                }
                case "v3/albumquery":
                    call.json(ok.put("albumlist", albums(mine)));
                    return true;
                case "v5/albumquery": {
                    // Plain text even when asked with ys=true: so the app reads this answer.
                    call.gzip = false;
                    JSONArray list = new JSONArray();
                    for (JSONObject a : mine.albums.values()) {
                        List<JSONObject> in = inAlbum(mine, a.optString("id"));
                        JSONArray covers = new JSONArray();
                        for (int i = 0; i < in.size() && i < 3; i++) {
                            covers.put(new JSONObject().put("photoId", in.get(i).optLong("id")).put("mediaType", in.get(i).optInt("mediaType"))
                                    .put("thumbnail", in.get(i).optString("thumbnail")).put("supportRange", true));
                        }
                        list.put(new JSONObject().put("id", a.optString("id")).put("name", a.optString("name"))
                                .put("count", in.size()).put("covers", covers));
                    }
                    call.json(done.put("data", list));
                    return true;
                }
                case "v6/photo/timeQuery": {
                    // An album's photos, latest first, as thumbnails of the window asked for.
                    JSONObject req = call.json();
                    List<JSONObject> in = inAlbum(mine, req.optString("albumId"));
                    in.sort((x, y) -> Long.compare(y.optLong("orderTime"), x.optLong("orderTime")));
                    int offset = req.optInt("offset", 0);
                    int limit = req.optInt("limit", 0);
                    JSONArray thumbs = new JSONArray();
                    for (int i = Math.max(0, offset); i < in.size() && (limit == 0 || i < offset + limit); i++) {
                        thumbs.put(thumb(in.get(i)));
                    }
                    call.json(ok.put("data", new JSONObject().put("offset", offset).put("limit", limit)
                            .put("total", in.size()).put("thumbnails", thumbs)));
                    return true;
                }
                case "v2/countall":
                    call.json(ok.put("album_count", mine.albums.size()).put("photo_count", mine.photos.size()));
                    return true;
                case "v4/photoquery": {
                    JSONObject req = call.json();
                    List<JSONObject> chosen = inAlbum(mine, req.optString("albumid"));
                    int offset = req.optInt("offset", 0);
                    int limit = req.has("limit") ? req.optInt("limit") : chosen.size();
                    JSONArray list = new JSONArray();
                    for (int i = Math.max(0, offset); i < chosen.size() && i < offset + limit; i++) list.put(chosen.get(i));
                    call.json(ok.put("photolist", list).put("total", chosen.size()));
                    return true;
                }
                case "v5/photo": {
                    // All the user's photos, the window asked for (limit, offset), each with its album.
                    List<JSONObject> all = new ArrayList<>(mine.photos.values());
                    int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
                    int limit = Integer.parseInt(call.query.getOrDefault("limit", String.valueOf(all.size())));
                    JSONArray list = new JSONArray();
                    for (int i = Math.max(0, offset); i < all.size() && i < offset + limit; i++) list.put(all.get(i));
                    call.json(ok.put("data", list));
                    return true;
                }
                case "v5/photodel":
                    call.json(delete(mine, call.json().optJSONArray("photoid")));
                    return true;
                case "v6/photo/pcAggs": {
                    // The photos of an album ("" all, -2 the videos) by day, latest first.
                    JSONArray days = new JSONArray();
                    for (List<JSONObject> day : byDay(inAlbum(mine, call.query.getOrDefault("albumId", "")))) {
                        JSONArray ids = new JSONArray();
                        for (JSONObject p : day) ids.put(new JSONObject().put("id", p.optLong("id")).put("sourceType", 0));
                        days.put(new JSONObject().put("type", "PHOTO").put("total", day.size())
                                .put("date", day.get(0).optLong("orderTime")).put("photos", ids));
                    }
                    call.json(done.put("data", days));
                    return true;
                }
                case "v6/photo/queryById": {
                    JSONObject req = call.json();
                    JSONArray ids = req.optJSONArray("photoIds");
                    JSONArray list = new JSONArray();
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        JSONObject p = mine.photos.get(ids.optLong(i));
                        if (p != null) list.put(thumb(p));
                    }
                    call.json(done.put("data", list));
                    return true;
                }
                case "v6/videoAlbum": {
                    List<JSONObject> videos = inAlbum(mine, VIDEOS);
                    JSONObject album = new JSONObject().put("albumId", VIDEOS).put("title", "Videos").put("total", videos.size());
                    if (!videos.isEmpty()) album.put("photoId", videos.get(0).optLong("id")).put("coverUrl", videos.get(0).optString("thumbnail"));
                    call.json(done.put("data", album));
                    return true;
                }
                case "v5/timeAlbum": {
                    // One time album a day with photos, latest first, in the window asked for.
                    List<List<JSONObject>> days = byDay(inAlbum(mine, ""));
                    int offset = parseInt(call.query.get("offset"), 0);
                    int limit = parseInt(call.query.get("limit"), days.size());
                    JSONArray albums = new JSONArray();
                    for (int i = Math.max(0, offset); i < days.size() && i < offset + limit; i++) {
                        JSONArray thumbs = new JSONArray();
                        for (JSONObject p : days.get(i)) {
                            thumbs.put(new JSONObject().put("url640", p.optString("thumbnail")).put("mediaType", p.optInt("mediaType"))
                                    .put("shape", p.optLong("width") > p.optLong("height") ? "HORIZONTAL" : "VERTICAL"));
                        }
                        String day = day(days.get(i).get(0));
                        albums.put(new JSONObject().put("originTime", day).put("customTitle", day).put("mainTitle", day)
                                .put("subTitle", days.get(i).size() + " photos").put("location", "").put("thumbnails", thumbs));
                    }
                    call.json(done.put("data", new JSONObject().put("total", days.size()).put("albums", albums)));
                    return true;
                }
                case "v5/recycle/count": {
                    long size = 0;
                    for (JSONObject p : mine.recycled.values()) size += p.optLong("size");
                    call.json(done.put("data", new JSONObject().put("count", mine.recycled.size()).put("size", size)));
                    return true;
                }
                case "v5/recycle/query": {
                    List<JSONObject> bin = new ArrayList<>(mine.recycled.values());
                    int offset = parseInt(call.query.get("offset"), 0);
                    int limit = parseInt(call.query.get("limit"), bin.size());
                    JSONArray list = new JSONArray();
                    for (int i = Math.max(0, offset); i < bin.size() && i < offset + limit; i++) list.put(bin.get(i));
                    call.json(ok.put("data", list));
                    return true;
                }
                case "v5/recycle/delete":
                case "v5/recycle/recover": {
                    JSONArray ids = call.json().optJSONArray("ids");
                    JSONArray handled = new JSONArray();
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        if (outOfBin(store, mine, ids.optLong(i), op.endsWith("recover"))) handled.put(ids.optLong(i));
                    }
                    call.json(done.put("data", handled));
                    return true;
                }
                case "v5/recycle/deleteAll":
                case "v5/recycle/recoverAll": {
                    JSONArray keep = call.json().optJSONArray("excludeIds");
                    Set<Long> excluded = new HashSet<>();
                    for (int i = 0; keep != null && i < keep.length(); i++) excluded.add(keep.optLong(i));
                    int n = 0;
                    for (Long binned : new ArrayList<>(mine.recycled.keySet())) {
                        if (!excluded.contains(binned) && outOfBin(store, mine, binned, op.endsWith("recoverAll"))) n++;
                    }
                    call.json(done.put("data", n));
                    return true;
                }
                case "v5/backupcheck":
                    call.json(check(mine, asked(call)));
                    return true;
                case "v5/backupedcompare":
                    call.json(compare(mine, asked(call)));
                    return true;
                default:
                    call.status(404);
                    return true;
            }
        }
    }

    private static String newAlbum(CloudServer.Store store, Photos mine, String name, String desc) throws JSONException {
        String albumId = String.valueOf(store.newId());
        mine.albums.put(albumId, new JSONObject().put("id", albumId).put("name", name).put("desc", desc));
        return albumId;
    }

    /** The photo server's address as the app reached it (".../photoapi/"). */
    private static String base(CloudServer.Call call, int at) {
        String scheme = call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        return scheme + "://" + call.header("Host") + call.path.substring(0, at) + "/photoapi/";
    }

    private static JSONArray albums(Photos mine) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject a : mine.albums.values()) {
            List<JSONObject> in = inAlbum(mine, a.optString("id"));
            list.put(new JSONObject(a.toString()).put("count", in.size())
                    .put("cover", in.isEmpty() ? "" : in.get(0).optString("thumbnail")));
        }
        return list;
    }

    private static List<JSONObject> inAlbum(Photos mine, String albumId) {
        List<JSONObject> in = new ArrayList<>();
        for (JSONObject p : mine.photos.values()) {
            if (albumId.isEmpty() || albumId.equals(p.optString("albumid"))
                    || VIDEOS.equals(albumId) && p.optInt("mediaType") == 1) in.add(p);
        }
        return in;
    }

    /** A part of an upload; the commit joins the parts and files the photo its callback fields describe. */
    private void part(CloudServer.Call call, CloudServer.Store store, Photos mine, String id) throws IOException, JSONException {
        PilotService.Obj upload = mine.uploads.get(id);
        if (upload == null || !"PUT".equals(call.method)) {
            call.json(new JSONObject().put("result", false).put("errcode", "PHOTOAPI_PARAM_ERROR"));
            return;
        }
        byte[] whole;
        synchronized (upload) {
            if (call.header("Content-Type") != null) upload.mime = call.header("Content-Type");
            String range = call.header("Range");
            long offset = range == null ? upload.stored() : Long.parseLong(range.replace("bytes=", "").split("-")[0].trim());
            upload.parts.put(offset, call.body);
            if (!"true".equals(call.header("X-Lenovows-Commit"))) {
                call.json(new JSONObject().put("result", true));
                return;
            }
            whole = upload.joined();
        }
        if (whole == null) {
            call.json(new JSONObject().put("result", false).put("errcode", "PHOTOAPI_CHECKSUM_ERROR"));
            return;
        }
        long photoId;
        synchronized (store) {
            String albumId = call.query.get("callbackAlbumId");
            if (albumId == null || !mine.albums.containsKey(albumId)) {
                call.json(new JSONObject().put("result", false).put("errcode", "PHOTOAPI_PARAM_ERROR").put("errmsg", "no such album"));
                return;
            }
            photoId = store.newId();
            long now = System.currentTimeMillis();
            String token = UUID.randomUUID().toString().replace("-", "");
            String url = base(call, call.path.indexOf("/photoapi/")) + "v5/file/" + photoId + "?token=" + token;
            JSONObject photo = new JSONObject().put("id", photoId).put("albumid", albumId)
                    .put("albumName", mine.albums.get(albumId).optString("name"))
                    .put("name", call.query.getOrDefault("callbackEncodePhoto", ""))
                    .put("size", whole.length).put("origin", call.query.getOrDefault("callbackOriginAdlerKey", ""))
                    .put("compressed", call.query.getOrDefault("callbackRealAdlerKey", ""))
                    .put("cacheKey", call.query.getOrDefault("callbackCacheKey", ""))
                    .put("width", parse(call.query.get("callbackWidth"))).put("height", parse(call.query.get("callbackHeight")))
                    .put("mediaType", parse(call.query.get("callbackMediaType"))).put("type", upload.mime)
                    .put("updateTime", now).put("originalTime", now).put("orderTime", now)
                    .put("token", token).put("url", url).put("downurl", url).put("thumbnail", url).put("url1080", url).put("supportRange", true);
            mine.photos.put(photoId, photo);
            mine.files.put(photoId, whole);
            mine.uploads.remove(id);
        }
        call.json(new JSONObject().put("result", true).put("data", new JSONObject().put("photoId", photoId)));
    }

    private static long parse(String n) {
        try {
            return n == null ? 0 : Long.parseLong(n.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Moves the photos named to the recycle bin; answers the original checksums that other kept photos still have. */
    private static JSONObject delete(Photos mine, JSONArray ids) throws JSONException {
        Set<String> origins = new HashSet<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject p = mine.photos.remove(ids.optLong(i));
            if (p != null) {
                origins.add(p.optString("origin"));
                mine.recycled.put(p.optLong("id"), p.put("deleteTime", System.currentTimeMillis()).put("remainDay", 30));
            }
        }
        JSONArray still = new JSONArray();
        for (JSONObject p : mine.photos.values()) {
            if (origins.remove(p.optString("origin"))) still.put(p.optString("origin"));
        }
        return new JSONObject().put("result", true).put("data", still);
    }

    /** Takes a photo out of the recycle bin: back into its album (made again if gone), or deleted for good. */
    private static boolean outOfBin(CloudServer.Store store, Photos mine, long id, boolean recover) throws JSONException {
        JSONObject p = mine.recycled.remove(id);
        if (p == null) return false;
        if (!recover) {
            mine.files.remove(id);
            return true;
        }
        if (!mine.albums.containsKey(p.optString("albumid"))) {
            p.put("albumid", newAlbum(store, mine, p.optString("albumName"), p.optString("albumName")));
        }
        p.remove("deleteTime");
        mine.photos.put(id, p);
        return true;
    }

    /** A kept photo as the v6 readers take it. */
    private static JSONObject thumb(JSONObject p) throws JSONException {
        return new JSONObject().put("photoId", p.optLong("id")).put("photoName", p.optString("name"))
                .put("largeUrl", p.optString("url")).put("smallUrl", p.optString("thumbnail"))
                .put("sortTime", p.optLong("orderTime")).put("checksum", p.optString("origin"))
                .put("supportRange", true).put("albumName", p.optString("albumName"))
                .put("mediaType", p.optInt("mediaType")).put("size", p.optLong("size"))
                .put("downloadUrl", p.optString("downurl")).put("playUrl", p.optInt("mediaType") == 1 ? p.optString("url") : "");
    }

    /** Photos grouped by the day they are ordered under, latest day and photo first. */
    private static List<List<JSONObject>> byDay(List<JSONObject> photos) {
        photos.sort((x, y) -> Long.compare(y.optLong("orderTime"), x.optLong("orderTime")));
        Map<String, List<JSONObject>> days = new LinkedHashMap<>();
        for (JSONObject p : photos) days.computeIfAbsent(day(p), d -> new ArrayList<>()).add(p);
        return new ArrayList<>(days.values());
    }

    private static String day(JSONObject p) {
        return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(p.optLong("orderTime")));
    }

    private static int parseInt(String n, int otherwise) {
        return n == null || n.trim().isEmpty() ? otherwise : (int) parse(n);
    }

    /** For each original checksum asked: value 1 (kept, with its album) or 0 (not kept). */
    private static JSONObject check(Photos mine, JSONArray asked) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String origin = asked.getJSONObject(i).optString("origin");
            JSONObject found = byOrigin(mine, origin);
            JSONObject answer = new JSONObject().put("origin", origin).put("value", found == null ? 0 : 1);
            if (found != null) answer.put("albumId", found.optString("albumid")).put("photoId", found.optLong("id"));
            data.put(answer);
        }
        return new JSONObject().put("result", true).put("data", data);
    }

    /** The checksums a backup check or compare sends (an empty body: none). */
    private static JSONArray asked(CloudServer.Call call) throws JSONException {
        return new JSONArray(call.text().trim().isEmpty() ? "[]" : call.text());
    }

    /** The first of the user's photos with that original checksum, or null. */
    private static JSONObject byOrigin(Photos mine, String origin) {
        for (JSONObject p : mine.photos.values()) {
            if (!origin.isEmpty() && origin.equals(p.optString("origin"))) return p;
        }
        return null;
    }

    /** The checksums asked that the user's photos hold, each with value 1 (backed up); the checksums are all computed. */
    private static JSONObject compare(Photos mine, JSONArray asked) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String origin = asked.getJSONObject(i).optString("origin");
            JSONObject found = byOrigin(mine, origin);
            if (found != null) {
                list.put(new JSONObject().put("origin", origin).put("compressed", found.optString("compressed")).put("value", 1));
            }
        }
        return new JSONObject().put("result", true).put("data", new JSONObject().put("computing", 0).put("checksumList", list));
    }
}
