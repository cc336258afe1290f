package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app backup server of the cloud-server stand-in (paths under .../appapi/). Installers are
 * kept once for all users, by signing key and version code ("pk|vc"); each user keeps a list of
 * apps linked to them. The backup check tells which of the phone's apps have an installer kept
 * (exist: a link is enough) and which must be uploaded (not_exist). An upload comes in parts to
 * v4/block/upload/&lt;id&gt; (X-Lenovows-Range, X-Lenovows-Commit) and is described at its commit by
 * X-Apk-* headers; it is the app of that key and version that the user's last check named. The
 * older v3/appupload sends the whole installer in one multipart request.
 * applink links kept installers; the restore lists (v3/appquery, v5/apprevert) answer the user's
 * apps with a download address of their installer; the often-used lists (v5/oftenUseAppList,
 * v5/oftenUseAppGroup) answer those of the user's apps that the packages sent do not name. App
 * data is what the data backup wrote to the object storage's "appdata" bucket
 * (callback_packageName, callback_realSize): listed as backed up by the check, counted, and given
 * with its address in the restore lists.
 */
final class AppService {
    private final CloudServer server;
    /** "pk|vc" -> the installer's details and bytes. */
    private final Map<String, JSONObject> apks = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apkFiles = new ConcurrentHashMap<>();
    /** user -> package -> app kept; user -> "pk|vc" -> package named by the last check. */
    private final Map<String, Map<String, JSONObject>> apps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> checked = new ConcurrentHashMap<>();
    private final Map<String, PilotService.Obj> uploads = new ConcurrentHashMap<>();
    /** The object storage bucket the app's data backup writes to. */
    private static final String DATA_BUCKET = "appdata";

    AppService(CloudServer server) {
        this.server = server;
    }

    private static String key(Object pk, Object vc) {
        return pk + "|" + vc;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        int at = call.path.indexOf("/appapi/");
        if (at < 0) {
            return false;
        }
        String op = call.path.substring(at + "/appapi/".length());
        // An installer's download address is handed out by the restore lists and read without a ticket.
        if (op.startsWith("v4/block/download/")) {
            byte[] apk = apkFiles.get(URLDecoder.decode(op.substring("v4/block/download/".length()), "UTF-8"));
            String range = call.header("X-Lenovows-Range") != null ? call.header("X-Lenovows-Range") : call.header("Range");
            if (apk == null) {
                call.status(404);
            } else {
                call.reply(200, "application/vnd.android.package-archive", PilotService.range(apk, range));
            }
            return true;
        }
        if (!call.signed()) {
            return true;
        }
        CloudServer.Store store = server.store(call.user);
        synchronized (store) {
            Map<String, JSONObject> mine = apps.computeIfAbsent(call.user, u -> new LinkedHashMap<>());
            Map<String, String> named = checked.computeIfAbsent(call.user, u -> new LinkedHashMap<>());
            if (op.startsWith("v4/block/upload/")) {
                upload(call, op.substring("v4/block/upload/".length()), mine, named, at);
                return true;
            }
            JSONObject ok = new JSONObject().put("result", 0);
            switch (op) {
                case "v3/appupload":
                    appupload(call, mine, at);
                    return true;
                case "v3/backupcheck": {
                    JSONArray list = call.json().optJSONArray("applist");
                    JSONArray exist = new JSONArray();
                    JSONArray notExist = new JSONArray();
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject app = list.getJSONObject(i);
                        String k = key(app.optString("pk"), app.optInt("vc"));
                        named.put(k, app.optString("pn"));
                        (apks.containsKey(k) ? exist : notExist).put(app.optString("pn"));
                    }
                    // Apps whose data the data backup wrote to the object storage, with when.
                    JSONArray backuped = new JSONArray();
                    for (int i = 0; list != null && i < list.length(); i++) {
                        PilotService.Obj data = data(call.user, list.getJSONObject(i).optString("pn"));
                        if (data != null) {
                            backuped.put(new JSONObject().put("pn", list.getJSONObject(i).optString("pn"))
                                    .put("dbt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(data.written))));
                        }
                    }
                    call.json(ok.put("exist", exist).put("not_exist", notExist).put("backuped", backuped));
                    return true;
                }
                case "v3/applink": {
                    JSONArray list = call.json().optJSONArray("applist");
                    int linked = 0;
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject app = list.getJSONObject(i);
                        JSONObject apk = apks.get(key(app.optString("pk"), app.optInt("vc")));
                        if (apk != null) {
                            mine.put(app.optString("pn"), new JSONObject(apk.toString()).put("pn", app.optString("pn"))
                                    .put("time", System.currentTimeMillis()));
                            linked++;
                        }
                    }
                    call.json(linked == (list == null ? 0 : list.length()) ? ok.put("count", linked)
                            : new JSONObject().put("result", 1).put("error", "installer not kept"));
                    return true;
                }
                case "v3/appcount": {
                    java.util.Set<String> withData = new java.util.HashSet<>();
                    for (PilotService.Obj o : server.pilot().committed(call.user, DATA_BUCKET)) {
                        withData.add(o.callback.get("callback_packageName"));
                    }
                    call.json(ok.put("count", mine.size()).put("data_count", withData.size()));
                    return true;
                }
                case "v3/removelink": {
                    JSONArray list = call.json().optJSONArray("applist");
                    int removed = 0;
                    for (int i = 0; list != null && i < list.length(); i++) {
                        Object item = list.get(i);
                        JSONObject app = item instanceof JSONObject ? (JSONObject) item : new JSONObject(item.toString());
                        if (mine.remove(app.optString("pn")) != null) removed++;
                    }
                    call.json(ok.put("count", removed));
                    return true;
                }
                case "v3/appquery":
                    call.json(ok.put("applist", listed(call.user, mine)).put("recommendlist", new JSONArray()));
                    return true;
                case "v5/apprevert": {
                    long last = 0;
                    for (JSONObject a : mine.values()) last = Math.max(last, a.optLong("time"));
                    JSONObject group = new JSONObject().put("gptitle", "apps").put("gporder", 0).put("appnum", mine.size())
                            .put("isSelect", true).put("applist", listed(call.user, mine));
                    JSONObject data = new JSONObject().put("appgrouplist", mine.isEmpty() ? new JSONArray() : new JSONArray().put(group));
                    if (last > 0) data.put("lastbackuptime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(last)));
                    call.json(new JSONObject().put("result", true).put("data", data));
                    return true;
                }
                case "v5/oftenUseAppList":
                case "v5/oftenUseAppGroup": {
                    // The user's apps that the phone lacks: the body lists the phone's packages.
                    Map<String, JSONObject> lacking = new LinkedHashMap<>(mine);
                    String sent = call.text().trim();
                    JSONArray local = sent.startsWith("[") ? new JSONArray(sent) : new JSONArray();
                    for (int i = 0; i < local.length(); i++) lacking.remove(local.optString(i));
                    if (op.endsWith("List")) {
                        call.json(new JSONObject().put("result", true).put("data", listed(call.user, lacking)));
                        return true;
                    }
                    JSONObject group = new JSONObject().put("gptitle", "apps").put("gporder", 0).put("appnum", lacking.size())
                            .put("isSelect", true).put("applist", listed(call.user, lacking));
                    call.json(new JSONObject().put("result", true).put("data", new JSONObject()
                            .put("appgrouplist", lacking.isEmpty() ? new JSONArray() : new JSONArray().put(group))));
                    return true;
                }
                default:
                    call.status(404);
                    return true;
            }
        }
    }

    /** A part of an installer; the commit keeps it and adds it to the user's apps. */
    private void upload(CloudServer.Call call, String id, Map<String, JSONObject> mine, Map<String, String> named, int at)
            throws IOException, JSONException {
        PilotService.Obj upload = uploads.computeIfAbsent(call.user + "/" + id, k -> new PilotService.Obj("apk", id));
        String range = call.header("X-Lenovows-Range");
        long offset = range == null ? upload.stored() : Long.parseLong(range.split("-")[0].trim());
        upload.parts.put(offset, call.body);
        if (!"true".equals(call.header("X-Lenovows-Commit"))) {
            call.json(new JSONObject().put("result", 0));
            return;
        }
        byte[] apk = upload.joined();
        String k = key(call.header("X-Apk-PublicKey"), call.header("X-APK-Version-Code"));
        String pn = named.get(k);
        if (apk == null || pn == null) {
            call.json(new JSONObject().put("result", 1).put("error", apk == null ? "parts missing" : "app not checked"));
            return;
        }
        uploads.remove(call.user + "/" + id);
        String scheme = call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        JSONObject info = new JSONObject().put("pk", call.header("X-Apk-PublicKey"))
                .put("vc", Integer.parseInt(call.header("X-APK-Version-Code")))
                .put("vn", call.header("X-APK-Version-Name"))
                .put("an", URLDecoder.decode(String.valueOf(call.header("X-Apk-Name")), "UTF-8"))
                .put("size", apk.length).put("match", 0)
                .put("url", scheme + "://" + call.header("Host") + call.path.substring(0, at) + "/appapi/v4/block/download/"
                        + java.net.URLEncoder.encode(k, "UTF-8"));
        apks.put(k, info);
        apkFiles.put(k, apk);
        mine.put(pn, new JSONObject(info.toString()).put("pn", pn).put("time", System.currentTimeMillis()));
        call.json(new JSONObject().put("result", 0));
    }

    /**
     * The older upload: the whole installer in one multipart request ("file" part), the package
     * and version code in the query, the key and names in Apk-* / Version-Name headers.
     */
    private void appupload(CloudServer.Call call, Map<String, JSONObject> mine, int at) throws IOException, JSONException {
        String type = String.valueOf(call.header("Content-Type"));
        int b = type.indexOf("boundary=");
        String text = new String(call.body, java.nio.charset.StandardCharsets.ISO_8859_1);
        int part = b < 0 ? -1 : text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        String boundary = b < 0 ? "" : type.substring(b + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + boundary, start);
        String pn = call.query.get("package_name");
        if (end < 0 || pn == null) {
            call.json(new JSONObject().put("result", 1).put("error", "no file part"));
            return;
        }
        byte[] apk = java.util.Arrays.copyOfRange(call.body, start + 4, end);
        String k = key(call.header("Apk-PublicKey"), call.query.get("version_code"));
        String scheme = call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        JSONObject info = new JSONObject().put("pk", call.header("Apk-PublicKey"))
                .put("vc", Integer.parseInt(call.query.get("version_code")))
                .put("vn", call.header("Version-Name"))
                .put("an", URLDecoder.decode(String.valueOf(call.header("Apk-Name")), "UTF-8"))
                .put("size", apk.length).put("match", 0)
                .put("url", scheme + "://" + call.header("Host") + call.path.substring(0, at) + "/appapi/v4/block/download/"
                        + java.net.URLEncoder.encode(k, "UTF-8"));
        apks.put(k, info);
        apkFiles.put(k, apk);
        mine.put(pn, new JSONObject(info.toString()).put("pn", pn).put("time", System.currentTimeMillis()));
        call.json(new JSONObject().put("result", 0));
    }

    /** The latest data of a package that the app's data backup wrote to the object storage, or null. */
    private PilotService.Obj data(String user, String pn) {
        PilotService.Obj latest = null;
        for (PilotService.Obj o : server.pilot().committed(user, DATA_BUCKET)) {
            if (pn.equals(o.callback.get("callback_packageName")) && (latest == null || o.written > latest.written)) latest = o;
        }
        return latest;
    }

    /** The user's apps as listed for restore: with their data's address and sizes where it is kept. */
    private JSONArray listed(String user, Map<String, JSONObject> mine) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject app : mine.values()) {
            JSONObject entry = new JSONObject(app.toString());
            PilotService.Obj data = data(user, app.optString("pn"));
            if (data != null) {
                entry.put("dataurl", data.link).put("datasize", data.committed.length)
                        .put("realsize", Long.parseLong(data.callback.getOrDefault("callback_realSize", "0")));
            }
            list.put(entry);
        }
        return list;
    }

    long bytesOf(String user) {
        long n = 0;
        for (JSONObject a : apps.getOrDefault(user, Map.of()).values()) n += a.optLong("size");
        return n;
    }
}
