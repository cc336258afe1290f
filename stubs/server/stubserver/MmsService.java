package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MMS server of the cloud-server stand-in (paths under .../mmsapi/): each message is kept per
 * user by address, date and type, with its metadata and its packed file. backup takes a multipart
 * form ("json" and "file"); revert answers the metadata (its length in the header
 * metadata-length) followed by the file.
 */
final class MmsService {
    /** One message kept: its metadata and file. */
    static final class Mms {
        JSONObject meta;
        byte[] file;
    }

    private final CloudServer server;
    /** user -> "address|date|type" -> message. */
    private final Map<String, Map<String, Mms>> kept = new java.util.concurrent.ConcurrentHashMap<>();

    MmsService(CloudServer server) {
        this.server = server;
    }

    private static String key(JSONObject o) {
        return o.optString("address") + "|" + o.optLong("date") + "|" + o.optInt("type");
    }

    long bytesOf(String user) {
        long n = 0;
        for (Mms m : kept.getOrDefault(user, Map.of()).values()) n += m.file == null ? 0 : m.file.length;
        return n;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        int at = call.path.indexOf("/mmsapi/");
        if (at < 0) {
            return false;
        }
        if (call.user == null) {
            call.status(401);
            return true;
        }
        String op = call.path.substring(at + "/mmsapi/".length());
        CloudServer.Store store = server.store(call.user);
        synchronized (store) {
            Map<String, Mms> mine = kept.computeIfAbsent(call.user, u -> new LinkedHashMap<>());
            switch (op) {
                case "count":
                    call.json(new JSONObject().put("result", 0).put("count", String.valueOf(mine.size())));
                    return true;
                case "checksum":
                    call.json(checksum(mine, call.json()));
                    return true;
                case "changelocked":
                    JSONArray data = call.json().optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        Mms m = mine.get(key(data.getJSONObject(i)));
                        if (m != null) m.meta.put("locked", data.getJSONObject(i).optInt("locked"));
                    }
                    call.json(new JSONObject().put("result", 0));
                    return true;
                case "backup":
                    Map<String, byte[]> parts = multipart(call);
                    if (parts.get("json") == null || parts.get("file") == null) {
                        call.json(new JSONObject().put("result", 9).put("error", "json and file are needed"));
                        return true;
                    }
                    Mms m = new Mms();
                    m.meta = new JSONObject(new String(parts.get("json"), StandardCharsets.UTF_8));
                    m.file = parts.get("file");
                    mine.put(key(m.meta), m);
                    call.json(new JSONObject().put("result", 0));
                    return true;
                case "revert":
                    Mms found = mine.get(key(call.json()));
                    if (found == null) {
                        call.status(404);
                        return true;
                    }
                    byte[] meta = found.meta.toString().getBytes(StandardCharsets.UTF_8);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(meta);
                    out.write(found.file);
                    call.exchange.getResponseHeaders().set("metadata-length", String.valueOf(meta.length));
                    call.reply(200, "application/octet-stream", out.toByteArray());
                    return true;
                case "phonelist":
                    call.json(phoneList(mine));
                    return true;
                default:
                    return false;
            }
        }
    }

    /** c_add: on the phone only; s_add: kept only; diff: on both with another locked state. */
    private static JSONObject checksum(Map<String, Mms> mine, JSONObject req) throws JSONException {
        JSONArray cAdd = new JSONArray(), sAdd = new JSONArray(), diff = new JSONArray();
        JSONArray data = req.optJSONArray("data");
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            seen.add(key(o));
            Mms m = mine.get(key(o));
            if (m == null) {
                cAdd.put(o);
            } else if (m.meta.optInt("locked") != o.optInt("locked")) {
                diff.put(o);
            }
        }
        for (Map.Entry<String, Mms> e : mine.entrySet()) {
            if (!seen.contains(e.getKey())) {
                JSONObject m = e.getValue().meta;
                sAdd.put(new JSONObject().put("address", m.optString("address")).put("date", m.optLong("date"))
                        .put("type", m.optInt("type")).put("locked", m.optInt("locked")));
            }
        }
        return new JSONObject().put("result", 0).put("c_add", cAdd).put("s_add", sAdd).put("diff", diff);
    }

    /** Per address: its latest message (address, date, subject, text, type, locked) and how many there are. */
    private static JSONObject phoneList(Map<String, Mms> mine) throws JSONException {
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Mms m : mine.values()) {
            String address = m.meta.optString("address");
            counts.merge(address, 1, Integer::sum);
            JSONObject l = latest.get(address);
            if (l == null || m.meta.optLong("date") > l.optLong("date")) latest.put(address, m.meta);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, JSONObject> e : latest.entrySet()) {
            JSONObject m = e.getValue();
            data.put(new JSONObject().put("address", e.getKey()).put("date", m.optLong("date"))
                    .put("sub", m.optString("subject")).put("body", m.optString("abst")).put("type", m.optInt("type"))
                    .put("locked", m.optInt("locked")).put("count", counts.get(e.getKey())));
        }
        return new JSONObject().put("result", 0).put("data", data);
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, byte[]> multipart(CloudServer.Call call) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = call.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = type.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] body = call.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int from = headersEnd + 4;
                int to = next - 2; // the CRLF before the delimiter
                byte[] content = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, content, 0, content.length);
                parts.put(name, content);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
