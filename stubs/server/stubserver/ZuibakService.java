package stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system backup server of the cloud-server stand-in (paths under /zuibakapi/): each user's
 * devices (told by the X-imei header of their uploads) with one backup file per package. A file
 * comes in parts to v1/config/upload/&lt;id&gt; (X-Lenovows-Range, X-Lenovows-Commit) and is described
 * at its commit by X-File-Length/Md5/Name/Pkg. config/download lists a device's files (one
 * package's with pkg), devices lists the devices with their packages, devices/delete/&lt;id&gt;
 * forgets one, lastBakTime answers the latest backup; files are read back (v1/file/&lt;device's id&gt;/&lt;pkg&gt;) by range.
 */
final class ZuibakService {
    /** One device's backups: its entry, files by package (details and bytes). */
    static final class Device {
        JSONObject info;
        final Map<String, JSONObject> files = new LinkedHashMap<>();
        final Map<String, byte[]> data = new ConcurrentHashMap<>();
    }

    private static final String LAUNCHER = "com.syteza.launcher";
    private final CloudServer server;
    /** user -> device id -> device. */
    private final Map<String, Map<String, Device>> devices = new ConcurrentHashMap<>();
    private final Map<String, PilotService.Obj> uploads = new ConcurrentHashMap<>();

    ZuibakService(CloudServer server) {
        this.server = server;
    }

    /**
     * The server's own configuration where a test stored none: the apps that back themselves up
     * (homePageTab: the launcher) and the system backup's whitelist (the launcher, with its title,
     * description and icon), quotas and upload host (this server, as the request reached it).
     */
    Object config(String api, CloudServer.Call call) throws JSONException {
        if (api.equals("cloudService/homePageTab")) {
            return new JSONArray().put(LAUNCHER);
        }
        if (!api.equals("zuibak/whitelist")) {
            return null;
        }
        JSONObject launcher = new JSONObject().put("pkg", LAUNCHER)
                .put("title", new JSONObject().put("en", "Launcher layout"))
                .put("description", new JSONObject().put("en", "Home screen icons, folders and widgets"))
                .put("icon", "local_res_drawable//lebackup_app_manage_item_default_icon");
        return new JSONObject().put("whitelist", new JSONArray().put(launcher))
                .put("space", new JSONObject().put("keyValueQuota", 5242880).put("fullBackQuota", 26214400))
                .put("updownHost", "https://" + call.header("Host"));
    }

    long bytesOf(String user) {
        long n = 0;
        for (Device d : devices.getOrDefault(user, Map.of()).values()) {
            for (byte[] b : d.data.values()) n += b.length;
        }
        return n;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        int at = call.path.indexOf("/zuibakapi/");
        if (at < 0) {
            return false;
        }
        if (!call.signed()) {
            return true;
        }
        String op = call.path.substring(at + "/zuibakapi/".length());
        CloudServer.Store store = server.store(call.user);
        JSONObject done = new JSONObject().put("result", true);
        synchronized (store) {
            Map<String, Device> mine = devices.computeIfAbsent(call.user, u -> new LinkedHashMap<>());
            if (op.startsWith("v1/config/upload/")) {
                upload(call, store, mine, op.substring("v1/config/upload/".length()), at);
                return true;
            }
            if (op.startsWith("v1/file/")) {
                String[] dp = op.substring("v1/file/".length()).split("/", 2);
                byte[] file = null;
                for (Device d : mine.values()) {
                    if (dp.length == 2 && dp[0].equals(d.info.optString("id"))) file = d.data.get(URLDecoder.decode(dp[1], "UTF-8"));
                }
                if (file == null) {
                    call.status(404);
                } else {
                    call.reply(200, "application/octet-stream", PilotService.range(file, call.header("Range")));
                }
                return true;
            }
            if (op.startsWith("v1/devices/delete/")) {
                String id = op.substring("v1/devices/delete/".length());
                boolean had = mine.values().removeIf(d -> id.equals(d.info.optString("id")));
                call.json(had ? done : new JSONObject().put("result", false).put("errcode", 404).put("errmsg", "no such device"));
                return true;
            }
            switch (op) {
                case "v1/config/download": {
                    Device d = mine.get(String.valueOf(call.query.get("deviceId")));
                    String pkg = call.query.get("pkg");
                    JSONArray list = new JSONArray();
                    for (JSONObject f : d == null ? java.util.List.<JSONObject>of() : d.files.values()) {
                        if (pkg == null || pkg.isEmpty() || pkg.equals(f.optString("pkg"))) list.put(f);
                    }
                    call.json(done.put("data", list));
                    return true;
                }
                case "v1/devices": {
                    JSONArray list = new JSONArray();
                    for (Device d : mine.values()) {
                        JSONArray content = new JSONArray();
                        long total = 0;
                        for (JSONObject f : d.files.values()) {
                            content.put(new JSONObject().put("pkg", f.optString("pkg")));
                            total += f.optLong("size");
                        }
                        list.put(new JSONObject(d.info.toString()).put("totalSize", total).put("content", content));
                    }
                    call.json(done.put("data", list));
                    return true;
                }
                case "v1/lastBakTime": {
                    long last = 0;
                    for (Device d : mine.values()) last = Math.max(last, d.info.optLong("updateTime"));
                    call.json(done.put("data", new JSONObject().put("lastBakTime", last)));
                    return true;
                }
                default:
                    call.status(404);
                    return true;
            }
        }
    }

    /** A part of a backup file; the commit keeps it for its package on the sending device. */
    private void upload(CloudServer.Call call, CloudServer.Store store, Map<String, Device> mine, String id, int at)
            throws IOException, JSONException {
        PilotService.Obj upload = uploads.computeIfAbsent(call.user + "/" + id, k -> new PilotService.Obj("zuibak", id));
        String range = call.header("X-Lenovows-Range");
        upload.parts.put(range == null ? upload.stored() : Long.parseLong(range.split("-")[0].trim()), call.body);
        if (!"true".equals(call.header("X-Lenovows-Commit"))) {
            call.json(new JSONObject().put("result", true));
            return;
        }
        byte[] whole = upload.joined();
        String deviceId = call.header("X-imei");
        String pkg = call.header("X-File-Pkg");
        if (whole == null || deviceId == null || pkg == null) {
            call.json(new JSONObject().put("result", false).put("errcode", 400).put("errmsg", "parts, device or package missing"));
            return;
        }
        uploads.remove(call.user + "/" + id);
        long now = System.currentTimeMillis();
        Device d = mine.computeIfAbsent(deviceId, k -> new Device());
        if (d.info == null) {
            d.info = new JSONObject().put("id", store.newId()).put("deviceId", deviceId).put("deviceName", deviceId).put("model", "");
        }
        d.info.put("updateTime", now);
        String scheme = call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        String url = scheme + "://" + call.header("Host") + call.path.substring(0, at) + "/zuibakapi/v1/file/"
                + d.info.optLong("id") + "/" + URLEncoder.encode(pkg, "UTF-8");
        d.files.put(pkg, new JSONObject().put("pkg", pkg).put("fileName", String.valueOf(call.header("X-File-Name")))
                .put("md5", String.valueOf(call.header("X-File-Md5"))).put("size", whole.length).put("url", url));
        d.data.put(pkg, whole);
        call.json(new JSONObject().put("result", true));
    }
}
