package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pilot object storage of the cloud-server stand-in. On the auth host: POST /v1/app/connector
 * (the user's ticket in user_credential) gives a connector and a session, POST /v1/app/session a
 * new session for a connector. On the storage host, signed with the session in
 * X-Lenovows-Authorization: POST /v2/bucket/&lt;bucket&gt;[?object_key=] makes an object, GET lists a
 * bucket; /v2/object/&lt;bucket&gt;/&lt;key&gt; PUT (whole, or parts in any order with X-Lenovows-Range and
 * X-Lenovows-Part-Number, joined on X-Lenovows-Commit) and GET (whole, or X-Lenovows-Range / Range);
 * /v2/object/{metadata,progress,link,thumb}/&lt;bucket&gt;/&lt;key&gt;.
 */
final class PilotService {
    private static final Pattern TICKET = Pattern.compile("ST-(\\d+)-[0-9a-f]{32}");

    /** One stored object. */
    static final class Obj {
        final String bucket;
        final String key;
        /** Parts received, by their first byte. */
        final java.util.TreeMap<Long, byte[]> parts = new java.util.TreeMap<>();
        byte[] committed;
        String mime = "application/octet-stream";
        String link;
        /** The app server's callback fields sent with the writes ("callback_*" query fields). */
        final Map<String, String> callback = new java.util.LinkedHashMap<>();
        /** Where the object was written (its address on the storage host), and when it was committed. */
        String location;
        long written;

        long stored() {
            long n = 0;
            for (byte[] p : parts.values()) n += p.length;
            return n;
        }

        /** The parts joined, or null while they leave a gap. */
        byte[] joined() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Map.Entry<Long, byte[]> p : parts.entrySet()) {
                if (p.getKey() != out.size()) return null;
                out.write(p.getValue(), 0, p.getValue().length);
            }
            return out.toByteArray();
        }

        Obj(String bucket, String key) {
            this.bucket = bucket;
            this.key = key;
        }
    }

    private final CloudServer server;
    /** connector -> user, session -> user. */
    private final Map<String, String> connectors = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** user -> "bucket/key" -> object. */
    private final Map<String, Map<String, Obj>> objects = new ConcurrentHashMap<>();
    /** link token -> object shared by it. */
    private final Map<String, Obj> links = new ConcurrentHashMap<>();

    /** The developer identity this storage issues to the app (through the photo server's netdisk config). */
    final String appId = "stubserver";
    final String developerKid = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    final String developerKey = UUID.randomUUID().toString().replace("-", "");

    PilotService(CloudServer server) {
        this.server = server;
    }

    /** The user's committed objects of a bucket, each given a shared link. */
    java.util.List<Obj> committed(String user, String bucket) {
        java.util.List<Obj> out = new java.util.ArrayList<>();
        for (Obj o : objects.getOrDefault(user, Map.of()).values()) {
            synchronized (o) {
                if (o.committed != null && o.bucket.equals(bucket)) {
                    if (o.link == null) link(o, o.location);
                    out.add(o);
                }
            }
        }
        return out;
    }

    /**
     * The user's committed objects written with callback_folder = folder, as documents (doclist
     * entries): their callback name, size, time and type, and their shared link.
     */
    JSONArray documents(String user, String folder) throws JSONException {
        JSONArray docs = new JSONArray();
        for (Obj o : objects.getOrDefault(user, Map.of()).values()) {
            synchronized (o) {
                if (o.committed != null && folder.equals(o.callback.get("callback_folder"))) {
                    if (o.link == null) link(o, o.location);
                    docs.put(new JSONObject().put("id", docs.length() + 1).put("name", o.callback.getOrDefault("callback_name", o.key))
                            .put("folder", folder).put("url", o.link)
                            .put("size", o.committed.length).put("lastModify", Long.parseLong(o.callback.getOrDefault("callback_lastModify", "0")))
                            .put("type", o.callback.getOrDefault("callback_type", "")));
                }
            }
        }
        return docs;
    }

    long bytesOf(String user) {
        long n = 0;
        for (Obj o : objects.getOrDefault(user, Map.of()).values()) {
            synchronized (o) {
                n += o.committed != null ? o.committed.length : o.stored();
            }
        }
        return n;
    }

    void handle(CloudServer.Call call) throws IOException, JSONException {
        String path = call.path;
        if (path.equals("/v1/app/connector")) {
            Matcher m = TICKET.matcher(call.json().optString("user_credential"));
            if (!m.find()) {
                call.status(401);
                return;
            }
            String connector = UUID.randomUUID().toString().replace("-", "");
            connectors.put(connector, m.group(1));
            call.json(new JSONObject().put("connector", connector).put("session", newSession(m.group(1))));
            return;
        }
        if (path.equals("/v1/app/session")) {
            String user = connectors.get(call.json().optString("connector"));
            if (user == null) {
                call.status(401);
                return;
            }
            String session = newSession(user);
            call.exchange.getResponseHeaders().set("Location", session);
            call.json(new JSONObject().put("session", session));
            return;
        }
        Obj linked = call.query.get("link") == null ? null : links.get(call.query.get("link"));
        if (linked != null && "GET".equals(call.method) && path.startsWith("/v2/object/")) {
            // A shared link reads its object without a session.
            synchronized (linked) {
                object(call, linked, Map.of());
            }
            return;
        }
        String auth = call.header("X-Lenovows-Authorization");
        String user = auth == null ? null : sessions.get(auth);
        if (user == null) {
            call.status(401);
            return;
        }
        Map<String, Obj> mine = objects.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        if (path.startsWith("/v2/bucket/") || path.equals("/v2/bucket")) {
            // No bucket named: the app's default bucket.
            String bucket = path.equals("/v2/bucket") ? "default" : path.substring("/v2/bucket/".length());
            if ("GET".equals(call.method)) {
                JSONArray list = new JSONArray();
                for (Obj o : mine.values()) {
                    if (o.bucket.equals(bucket) && o.committed != null) {
                        list.put(new JSONObject().put("bucket_name", o.bucket)
                                .put("key", pathKey(o.key)));
                    }
                }
                call.json(list);
                return;
            }
            String key = call.query.get("object_key");
            if (key == null || key.isEmpty()) {
                key = UUID.randomUUID().toString().replace("-", "");
            }
            mine.putIfAbsent(bucket + "/" + key, new Obj(bucket, key));
            call.json(new JSONObject().put("location", location(call, bucket, pathKey(key))).put("bucket_name", bucket)
                    .put("key", pathKey(key)));
            return;
        }
        String rest = path.substring("/v2/object/".length());
        String kind = "";
        for (String k : new String[]{"metadata/", "progress/", "link/", "thumb/ops/change-orientation/", "thumb/"}) {
            if (rest.startsWith(k)) {
                kind = k;
                rest = rest.substring(k.length());
                break;
            }
        }
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String key = slash < 0 ? "" : java.net.URLDecoder.decode(rest.substring(slash + 1), "UTF-8");
        Obj obj = mine.get(bucket + "/" + key);
        if (obj == null) {
            call.status(404);
            return;
        }
        synchronized (obj) {
            switch (kind) {
                case "":
                    object(call, obj, mine);
                    return;
                case "metadata/":
                    if ("DELETE".equals(call.method)) {
                        mine.remove(bucket + "/" + key);
                        links.values().removeIf(o -> o == obj);
                        call.json(new JSONObject().put("_id", key));
                    } else {
                        call.json(meta(obj));
                    }
                    return;
                case "progress/":
                    call.json(new JSONObject().put("stored_size", String.valueOf(obj.stored()))
                            .put("part_number", String.valueOf(obj.parts.size())));
                    return;
                case "link/":
                    if ("DELETE".equals(call.method)) {
                        links.values().removeIf(o -> o == obj);
                        obj.link = null;
                    } else if (obj.link == null) {
                        link(obj, location(call, bucket, pathKey(key)));
                    }
                    call.json(new JSONObject().put("link_url", obj.link == null ? "" : obj.link));
                    return;
                case "thumb/":
                    // The stored bytes stand as their own thumbnail.
                    byte[] data = obj.committed == null ? new byte[0] : obj.committed;
                    call.reply(200, obj.mime, data);
                    return;
                default:
                    call.json(new JSONObject().put("result", 0));
            }
        }
    }

    /** Gives the object a shared link (its address with a link token), read without a session. */
    private void link(Obj obj, String location) {
        String token = UUID.randomUUID().toString().replace("-", "");
        links.put(token, obj);
        obj.link = location + "?link=" + token;
    }

    private String newSession(String user) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        return session;
    }

    private static String location(CloudServer.Call call, String bucket, String key) {
        String host = call.header("Host");
        String scheme = call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        return scheme + "://" + (host == null ? "storage.example" : host) + "/v2/object/" + bucket + "/" + key;
    }

    /** The key as it stands in object paths (percent-encoded). */
    private static String pathKey(String key) {
        try {
            return java.net.URLEncoder.encode(key, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject meta(Obj obj) throws JSONException {
        long size = obj.committed != null ? obj.committed.length : obj.stored();
        return new JSONObject().put("bucket_name", obj.bucket).put("key", pathKey(obj.key)).put("size", String.valueOf(size))
                .put("content_type", obj.mime).put("committed", String.valueOf(obj.committed != null));
    }

    /** PUT stores (a part of) the object, GET answers it (or the range asked for). */
    private void object(CloudServer.Call call, Obj obj, Map<String, Obj> mine) throws IOException, JSONException {
        if ("PUT".equals(call.method)) {
            obj.location = location(call, obj.bucket, pathKey(obj.key));
            for (Map.Entry<String, String> q : call.query.entrySet()) {
                if (q.getKey().startsWith("callback_")) obj.callback.put(q.getKey(), q.getValue());
            }
            String type = call.header("Content-Type");
            if (type != null) obj.mime = type;
            String range = call.header("X-Lenovows-Range");
            String part = call.header("X-Lenovows-Part-Number");
            if (range == null && part == null) {
                // The whole object at once.
                obj.parts.clear();
                obj.parts.put(0L, call.body);
                obj.committed = call.body;
                obj.written = System.currentTimeMillis();
            } else {
                if (call.body.length > 0 || range != null) {
                    long offset = range == null ? obj.stored() : Long.parseLong(range.substring(0, range.indexOf('-')).trim());
                    obj.parts.put(offset, call.body);
                    obj.committed = null;
                }
                if ("true".equals(call.header("X-Lenovows-Commit"))) {
                    byte[] all = obj.joined();
                    if (all == null) {
                        // The parts leave a gap: nothing to commit yet.
                        call.reply(416, "application/json", meta(obj).toString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    obj.committed = all;
                    obj.written = System.currentTimeMillis();
                }
            }
            call.json(meta(obj));
            return;
        }
        if ("DELETE".equals(call.method)) {
            mine.remove(obj.bucket + "/" + obj.key);
            links.values().removeIf(o -> o == obj);
            call.json(new JSONObject().put("_id", obj.key));
            return;
        }
        byte[] data = obj.committed;
        if (data == null) {
            call.status(404);
            return;
        }
        String range = call.header("X-Lenovows-Range");
        if (range == null && call.header("Range") != null) {
            range = call.header("Range");
        }
        data = range(data, range);
        call.reply(200, obj.mime, data);
    }

    /** The bytes a range ("bytes=a-b", "a-", or null for all) names. */
    static byte[] range(byte[] data, String range) {
        if (range == null) {
            return data;
        }
        String[] ab = range.replace("bytes=", "").split("-");
        int from = (int) Math.min(Long.parseLong(ab[0].trim()), data.length);
        int to = ab.length > 1 && !ab[1].isEmpty() ? (int) Math.min(Long.parseLong(ab[1].trim()) + 1, data.length) : data.length;
        byte[] part = new byte[Math.max(0, to - from)];
        System.arraycopy(data, from, part, 0, part.length);
        return part;
    }
}
