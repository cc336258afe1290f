package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud disk server of the cloud-server stand-in (paths under /clouddiskapi/): each user's
 * folders and files, the root being "-1". A file comes in by v3/backupInit (into a folder and
 * sub-path, made as needed), which answers an upload address, or "fastBackuped" when the user
 * already keeps a file of the same hash; the parts are POSTed there (Range, X-Lenovows-Commit on
 * the last). backupCheck names the files whose names the target folders hold already;
 * queryDownloadUrls unfolds the entries chosen into their files. Listing, details, rename, delete to the recycle bin, recovery, removal from the bin
 * and downloads (by range) answer from what is kept.
 */
final class DiskService {
    static final String ROOT = "-1";

    /** One user's disk: entries by id (folders and files), file bytes by id, uploads in progress. */
    static final class Disk {
        final Map<String, JSONObject> entries = new LinkedHashMap<>();
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
        final Map<String, PilotService.Obj> uploads = new ConcurrentHashMap<>();
    }

    private final CloudServer server;
    private final Map<String, Disk> disks = new ConcurrentHashMap<>();

    DiskService(CloudServer server) {
        this.server = server;
    }

    long bytesOf(String user) {
        long n = 0;
        for (byte[] f : disks.getOrDefault(user, new Disk()).files.values()) n += f.length;
        return n;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        int at = call.path.indexOf("/clouddiskapi/");
        if (at < 0) {
            return false;
        }
        if (!call.signed()) {
            return true;
        }
        String op = call.path.substring(at + "/clouddiskapi/".length());
        Disk disk = disks.computeIfAbsent(call.user, u -> new Disk());
        if (op.startsWith("v3/upload/")) {
            upload(call, disk, op.substring("v3/upload/".length()));
            return true;
        }
        if (op.startsWith("v1/download/")) {
            byte[] data = disk.files.get(op.substring("v1/download/".length()));
            String range = call.header("Range");
            if (data == null) {
                call.status(404);
            } else {
                call.reply(range == null ? 200 : 206, "application/octet-stream", PilotService.range(data, range));
            }
            return true;
        }
        CloudServer.Store store = server.store(call.user);
        JSONObject done = new JSONObject().put("result", true);
        synchronized (store) {
            switch (op) {
                case "v1/directory":
                    if ("GET".equals(call.method)) {
                        call.json(done.put("data", children(disk, call.query.getOrDefault("id", ROOT), 0)));
                    } else {
                        JSONObject req = call.json();
                        JSONObject parent = folder(disk, req.optString("parentDirectoryId", ROOT));
                        if (parent == null) {
                            call.json(fail("FILE_NOT_EXIST"));
                        } else {
                            call.json(done.put("data", subFolder(store, disk, parent, req.optString("directoryName"))));
                        }
                    }
                    return true;
                case "v1/fileDetail": {
                    JSONObject e = disk.entries.get(call.query.get("id"));
                    call.json(e == null ? fail("FILE_NOT_EXIST") : done.put("data", e));
                    return true;
                }
                case "v1/fileRename": {
                    JSONObject req = call.json();
                    JSONObject e = disk.entries.get(req.optString("fileId"));
                    if (e == null) {
                        call.json(fail("FILE_NOT_EXIST"));
                    } else {
                        e.put("fileName", req.optString("newFileName")).put("lastUpdateTime", System.currentTimeMillis());
                        call.json(done);
                    }
                    return true;
                }
                case "v1/fileDelete":
                case "v1/fileRecovery":
                case "v1/fileDeleteFromRecycle": {
                    JSONArray ids = new JSONArray(call.text().trim().isEmpty() ? "[]" : call.text());
                    for (int i = 0; i < ids.length(); i++) {
                        String id = ids.optString(i);
                        JSONObject e = disk.entries.get(id);
                        if (e == null) continue;
                        if (op.endsWith("FromRecycle")) {
                            for (String gone : subtree(disk, id)) {
                                disk.entries.remove(gone);
                                disk.files.remove(gone);
                            }
                        } else {
                            boolean delete = op.endsWith("fileDelete");
                            e.put("fileStatus", delete ? 1 : 0).put("deletedTime", delete ? System.currentTimeMillis() : 0);
                        }
                    }
                    call.json(done);
                    return true;
                }
                case "v1/queryRecycleInfo": {
                    JSONArray bin = new JSONArray();
                    for (JSONObject e : disk.entries.values()) {
                        if (e.optInt("fileStatus") == 1) bin.put(e);
                    }
                    call.json(done.put("data", bin));
                    return true;
                }
                case "v1/backupCheck":
                    call.json(done.put("data", conflicts(disk, call.json())));
                    return true;
                case "v1/queryDownloadUrls":
                    call.json(done.put("data", unfold(disk, new JSONArray(call.text().trim().isEmpty() ? "[]" : call.text()))));
                    return true;
                case "v3/backupInit":
                    call.json(backupInit(call, store, disk, call.json(), at));
                    return true;
                default:
                    call.status(404);
                    return true;
            }
        }
    }

    private static JSONObject fail(String code) throws JSONException {
        return new JSONObject().put("result", false).put("errcode", code);
    }

    private static JSONObject folder(Disk disk, String id) throws JSONException {
        if (ROOT.equals(id)) {
            return new JSONObject().put("fileId", ROOT).put("fileType", 0).put("absoluteDirectoryPath", "/");
        }
        JSONObject e = disk.entries.get(id);
        return e != null && e.optInt("fileType") == 0 ? e : null;
    }

    private static String pathOf(JSONObject folder) {
        String p = folder.optString("absoluteDirectoryPath", "/");
        return ROOT.equals(folder.optString("fileId")) ? "/" : (p.endsWith("/") ? p : p + "/") + folder.optString("fileName") + "/";
    }

    /** The live entries in a folder (status 0), with their child counts for folders. */
    private static JSONArray children(Disk disk, String parentId, int status) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject e : disk.entries.values()) {
            if (parentId.equals(e.optString("parentFileId")) && e.optInt("fileStatus") == status) {
                if (e.optInt("fileType") == 0) e.put("fileNumber", children(disk, e.optString("fileId"), 0).length());
                list.put(e);
            }
        }
        return list;
    }

    private static List<String> subtree(Disk disk, String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        for (int i = 0; i < ids.size(); i++) {
            for (JSONObject e : disk.entries.values()) {
                if (ids.get(i).equals(e.optString("parentFileId"))) ids.add(e.optString("fileId"));
            }
        }
        return ids;
    }

    private static JSONObject named(Disk disk, String parentId, String name) {
        for (JSONObject e : disk.entries.values()) {
            if (parentId.equals(e.optString("parentFileId")) && name.equals(e.optString("fileName")) && e.optInt("fileStatus") == 0) {
                return e;
            }
        }
        return null;
    }

    /** The live sub-folder of this name, made when missing. */
    private static JSONObject subFolder(CloudServer.Store store, Disk disk, JSONObject parent, String name) throws JSONException {
        JSONObject kept = named(disk, parent.optString("fileId"), name);
        if (kept != null) {
            return kept;
        }
        long now = System.currentTimeMillis();
        String id = String.valueOf(store.newId());
        JSONObject dir = new JSONObject().put("fileId", id).put("parentFileId", parent.optString("fileId")).put("fileName", name)
                .put("fileType", 0).put("absoluteDirectoryPath", pathOf(parent)).put("createTime", now)
                .put("lastUpdateTime", now).put("fileStatus", 0);
        disk.entries.put(id, dir);
        return dir;
    }

    /** Finds (making as needed) the folder the sub-path names; answers fastBackuped or an upload address. */
    private JSONObject backupInit(CloudServer.Call call, CloudServer.Store store, Disk disk, JSONObject req, int at)
            throws JSONException {
        JSONObject dir = folder(disk, req.optString("baseDirectoryId", ROOT));
        if (dir == null) {
            return fail("FILE_NOT_EXIST");
        }
        for (String part : req.optString("subDirectoryPath", "/").split("/")) {
            if (!part.isEmpty()) dir = subFolder(store, disk, dir, part);
        }
        long now = System.currentTimeMillis();
        JSONObject file = new JSONObject().put("parentFileId", dir.optString("fileId")).put("fileName", req.optString("fileName"))
                .put("fileType", req.optInt("fileType", 99) == 99 ? 4 : req.optInt("fileType")).put("fileSize", req.optLong("fileSize"))
                .put("fileHash", req.optString("fileHash")).put("absoluteDirectoryPath", pathOf(dir))
                .put("lastUpdateTime", req.optLong("fileLastModifyTime", now)).put("createTime", now).put("fileStatus", 0);
        String hash = req.optString("fileHash");
        for (JSONObject e : disk.entries.values()) {
            if (!hash.isEmpty() && hash.equals(e.optString("fileHash")) && disk.files.containsKey(e.optString("fileId"))) {
                keep(call, store, disk, file, disk.files.get(e.optString("fileId")), at);
                return new JSONObject().put("result", true).put("data", new JSONObject().put("fastBackuped", true));
            }
        }
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        disk.pending.put(uploadId, file);
        disk.uploads.put(uploadId, new PilotService.Obj("disk", uploadId));
        return new JSONObject().put("result", true).put("data", new JSONObject().put("fastBackuped", false)
                .put("uploadUrl", base(call, at) + "v3/upload/" + uploadId));
    }

    private static String base(CloudServer.Call call, int at) {
        String scheme = call.exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
        return scheme + "://" + call.header("Host") + call.path.substring(0, at) + "/clouddiskapi/";
    }

    /** Files the entry with its bytes, replacing a live file of the same name in the folder. */
    private static void keep(CloudServer.Call call, CloudServer.Store store, Disk disk, JSONObject file, byte[] data, int at)
            throws JSONException {
        JSONObject same = named(disk, file.optString("parentFileId"), file.optString("fileName"));
        String id = same != null ? same.optString("fileId") : String.valueOf(store.newId());
        file.put("fileId", id).put("fileSize", data.length).put("fileChecksum", md5(data))
                .put("downloadUrl", base(call, at) + "v1/download/" + id);
        disk.entries.put(id, file);
        disk.files.put(id, data);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live folder a sub-path names under a folder, or null (nothing is made). */
    private static JSONObject walk(Disk disk, JSONObject dir, String subPath) {
        for (String part : subPath.split("/")) {
            if (dir == null || part.isEmpty()) continue;
            JSONObject next = named(disk, dir.optString("fileId"), part);
            dir = next != null && next.optInt("fileType") == 0 ? next : null;
        }
        return dir;
    }

    /** The source paths of the files already kept under their names in the target folders. */
    private static JSONArray conflicts(Disk disk, JSONObject req) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject base = folder(disk, req.optString("baseDirectoryId", ROOT));
        JSONArray files = req.optJSONArray("files");
        for (int i = 0; base != null && files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            JSONObject dir = walk(disk, base, f.optString("subDirectoryPath"));
            if (dir != null && named(disk, dir.optString("fileId"), f.optString("fileName")) != null) {
                out.put(f.optString("clientAbsolutePath"));
            }
        }
        return out;
    }

    /** The live files of the entries named (folders unfolded), their folders given from the selection's parent. */
    private static JSONArray unfold(Disk disk, JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject picked = disk.entries.get(ids.optString(i));
            if (picked == null || picked.optInt("fileStatus") != 0) continue;
            String from = picked.optString("absoluteDirectoryPath", "/");
            for (String id : subtree(disk, picked.optString("fileId"))) {
                JSONObject e = disk.entries.get(id);
                if (e.optInt("fileType") != 0 && e.optInt("fileStatus") == 0) {
                    out.put(new JSONObject(e.toString())
                            .put("absoluteDirectoryPath", "/" + e.optString("absoluteDirectoryPath").substring(from.length())));
                }
            }
        }
        return out;
    }

    private void upload(CloudServer.Call call, Disk disk, String id) throws IOException, JSONException {
        PilotService.Obj upload = disk.uploads.get(id);
        if (upload == null) {
            call.json(fail("FILE_NOT_UPLOADING_URL"));
            return;
        }
        byte[] whole;
        synchronized (upload) {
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
            call.json(fail("FILE_PART_MISSING"));
            return;
        }
        CloudServer.Store store = server.store(call.user);
        synchronized (store) {
            keep(call, store, disk, disk.pending.remove(id), whole, call.path.indexOf("/clouddiskapi/"));
            disk.uploads.remove(id);
        }
        call.json(new JSONObject().put("result", true));
    }
}
