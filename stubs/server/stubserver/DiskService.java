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
 * queryDownloadUrls unfolds the entries chosen into their files. Listing, details, rename, delete to the recycle bin, recovery, removal from the bin,
 * search by name, share links, document preview and downloads (by range) answer from what is kept.
 */
final class DiskService {
    static final String ROOT = "-1";

    /** One user's disk: entries by id (folders and files), file bytes by id, uploads in progress. */
    static final class Disk {
        final Map<String, JSONObject> entries = new LinkedHashMap<>();
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
        final Map<String, PilotService.Obj> uploads = new ConcurrentHashMap<>();
        final Map<String, JSONObject> shares = new ConcurrentHashMap<>();
    }

    /** One user's older disk: entries by path ("/" the root; folders and files), file bytes by path, blocks by hash. */
    static final class OldDisk {
        final Map<String, JSONObject> entries = new java.util.TreeMap<>();
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
    }

    private final CloudServer server;
    private final Map<String, Disk> disks = new ConcurrentHashMap<>();
    private final Map<String, OldDisk> oldDisks = new ConcurrentHashMap<>();
    /** The older disk's sessions (cookie X-LENOVO-SESS-ID) by id: their users. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    DiskService(CloudServer server) {
        this.server = server;
    }

    long bytesOf(String user) {
        long n = 0;
        for (byte[] f : disks.getOrDefault(user, new Disk()).files.values()) n += f.length;
        for (byte[] f : oldDisks.getOrDefault(user, new OldDisk()).files.values()) n += f.length;
        return n;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        String host = String.valueOf(call.header("Host"));
        if ((host.startsWith("disk.example") || host.startsWith("content.disk.example")) && call.path.startsWith("/v2/")) {
            old(call, host.replaceFirst(":.*", ""));
            return true;
        }
        int at = call.path.indexOf("/clouddiskapi/");
        if (at < 0) {
            return false;
        }
        String op = call.path.substring(at + "/clouddiskapi/".length());
        if (op.equals("v1/docPreview")) {
            // The preview page the web view loads by user id and file id: the document itself.
            Disk owner = disks.get(call.query.getOrDefault("userId", ""));
            byte[] data = owner == null ? null : owner.files.get(call.query.getOrDefault("fileId", ""));
            if (data == null) {
                call.status(404);
            } else {
                call.reply(200, "text/plain;charset=UTF-8", data);
            }
            return true;
        }
        if (!call.signed()) {
            return true;
        }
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
                case "v1/fileSearch": {
                    // Live entries under the folder whose names hold the text asked, case aside.
                    JSONObject req = call.json();
                    String text = req.optString("fileName").toLowerCase();
                    JSONArray found = new JSONArray();
                    List<String> under = subtree(disk, req.optString("baseDirectoryId", ROOT));
                    for (String id : under.subList(1, under.size())) {
                        JSONObject e = disk.entries.get(id);
                        if (e.optInt("fileStatus") == 0 && e.optString("fileName").toLowerCase().contains(text)) found.put(e);
                    }
                    call.json(done.put("data", found));
                    return true;
                }
                case "v1/fileShare": {
                    // A share of live entries: its id, and a password when one is asked for.
                    JSONObject req = call.json();
                    JSONArray ids = req.optJSONArray("fileIds");
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        JSONObject e = disk.entries.get(ids.optString(i));
                        if (e == null || e.optInt("fileStatus") != 0) ids = null;
                    }
                    if (ids == null || ids.length() == 0) {
                        call.json(fail("FILE_NOT_EXIST"));
                        return true;
                    }
                    String shareId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                    String password = req.optBoolean("needPassword") ? shareId.substring(0, 4) : "";
                    disk.shares.put(shareId, req.put("password", password));
                    call.json(done.put("data", new JSONObject().put("shareId", shareId).put("password", password)));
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

    /**
     * The older network disk (disk.example/v2, its blocks on content.disk.example): a session from
     * the account ticket (cb/auth), the account with its content host, folder listings (metadata),
     * new folders, uploads as SHA-256 blocks committed into a file, downloads (dl_router, by range) and previews.
     */
    private void old(CloudServer.Call call, String host) throws IOException, JSONException {
        String op = java.net.URLDecoder.decode(call.path.substring("/v2".length()).replace("+", "%2B"), "UTF-8");
        if (op.equals("/cb/auth")) {
            if (call.signed()) {
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.put(sid, call.user);
                call.json(new JSONObject().put("X-LENOVO-SESS-ID", sid));
            }
            return;
        }
        String cookie = String.valueOf(call.header("Cookie"));
        String user = sessions.get(cookie.replaceFirst(".*X-LENOVO-SESS-ID=([0-9a-f]*).*", "$1"));
        if (user == null) {
            call.status(401);
            return;
        }
        OldDisk disk = oldDisks.computeIfAbsent(user, u -> new OldDisk());
        synchronized (disk) {
            if (disk.entries.isEmpty()) disk.entries.put("/", oldEntry("/", true, 0));
            if (op.equals("/account/info/get")) {
                long used = 0;
                for (byte[] f : disk.files.values()) used += f.length;
                call.json(new JSONObject().put("name", user).put("quota", 10L << 30).put("used", used).put("mobile", "")
                        .put("region", "https://content." + host.replaceFirst("^content\\.", "")));
            } else if (op.startsWith("/metadata/databox")) {
                String dir = oldPath(op.substring("/metadata/databox".length()));
                JSONObject folder = disk.entries.get(dir);
                if (folder == null || !folder.optBoolean("is_dir")) {
                    call.status(404);
                    return;
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject e : disk.entries.values()) {
                    String p = e.optString("path");
                    if (!p.equals("/") && parentOf(p).equals(dir)
                            && (!"dir".equals(call.query.get("content_type")) || e.optBoolean("is_dir"))) list.add(e);
                }
                boolean byTime = "mtime".equals(call.query.get("orderby"));
                list.sort((a, b) -> byTime ? Long.compare(a.optLong("mtime"), b.optLong("mtime")) : a.optString("path").compareTo(b.optString("path")));
                if ("desc".equals(call.query.get("sort"))) java.util.Collections.reverse(list);
                int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(call.query.getOrDefault("limit", String.valueOf(list.size())));
                JSONArray content = new JSONArray();
                for (int i = offset; i < list.size() && i < offset + limit; i++) content.put(list.get(i));
                call.json(new JSONObject(folder.toString()).put("content", content).put("total_size", list.size()));
            } else if (op.startsWith("/fileops/create_folder/databox")) {
                String path = oldPath(op.substring("/fileops/create_folder/databox".length()));
                JSONObject parent = disk.entries.get(parentOf(path));
                if (parent == null || !parent.optBoolean("is_dir") || disk.entries.containsKey(path) || path.endsWith("/")) {
                    call.json(new JSONObject().put("result", "fail").put("message", parent == null ? "parent not found" : "name not allowed"));
                } else {
                    disk.entries.put(path, oldEntry(path, true, 0));
                    call.json(new JSONObject().put("result", "success"));
                }
            } else if (op.startsWith("/fileops/auth_upload/databox")) {
                JSONObject parent = disk.entries.get(oldPath(op.substring("/fileops/auth_upload/databox".length())));
                long bytes = Long.parseLong(call.query.getOrDefault("bytes", "0"));
                if (parent == null || !parent.optBoolean("is_dir")) {
                    call.status(404);
                } else if (bytes > (10L << 30)) {
                    call.status(403);
                } else {
                    call.json(new JSONObject().put("result", "success"));
                }
            } else if (op.equals("/chunked_upload")) {
                String hash = call.query.getOrDefault("hash", "");
                if (!hash.equals(sha256(call.body))) {
                    call.status(400);
                } else {
                    disk.blocks.put(hash, call.body);
                    call.json(new JSONObject().put("hash", hash).put("offset", call.body.length));
                }
            } else if (op.startsWith("/commit_chunked_upload/commit/databox")) {
                commit(call, disk, oldPath(op.substring("/commit_chunked_upload/commit/databox".length())));
            } else if (op.startsWith("/dl_router/databox") || op.startsWith("/preview_router/databox")) {
                // A download (by range), or a preview: the file itself.
                byte[] data = disk.files.get(oldPath(op.substring(op.indexOf("/databox") + "/databox".length())));
                String range = call.header("Range");
                if (data == null) {
                    call.status(404);
                } else {
                    call.reply(range == null ? 200 : 206, "application/octet-stream", PilotService.range(data, range));
                }
            } else {
                call.status(404);
            }
        }
    }

    /** Without is_file_commit: an upload id and the blocks not kept yet; with it: the blocks joined into the file. */
    private static void commit(CloudServer.Call call, OldDisk disk, String path) throws IOException, JSONException {
        List<String> hashes = new ArrayList<>();
        Map<String, String> form = new java.util.HashMap<>();
        for (String pair : call.text().split("&")) {
            String[] kv = pair.split("=", 2);
            String key = java.net.URLDecoder.decode(kv[0], "UTF-8");
            String value = kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "";
            if (key.equals("hashes[]")) hashes.add(value); else form.put(key, value);
        }
        if (!"true".equals(form.get("is_file_commit"))) {
            JSONArray needed = new JSONArray();
            for (String h : hashes) if (!disk.blocks.containsKey(h)) needed.put(h);
            call.json(new JSONObject().put("upload_id", UUID.randomUUID().toString().replace("-", "")).put("needed_block", needed));
            return;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (String h : hashes) {
            byte[] block = disk.blocks.get(h);
            if (block == null) {
                call.json(new JSONObject().put("result", "fail").put("message", "block missing: " + h));
                return;
            }
            out.write(block);
        }
        JSONObject parent = disk.entries.get(parentOf(path));
        JSONObject kept = disk.entries.get(path);
        if (parent == null || !parent.optBoolean("is_dir") || (kept != null && kept.optBoolean("is_dir"))
                || (kept != null && !"true".equals(form.get("overwrite")))) {
            call.json(new JSONObject().put("result", "fail").put("message", "cannot write " + path));
            return;
        }
        byte[] data = out.toByteArray();
        JSONObject entry = oldEntry(path, false, data.length);
        disk.entries.put(path, entry);
        disk.files.put(path, data);
        call.json(new JSONObject(entry.toString()).put("result", "success"));
    }

    private static int nextNeid = 1;

    private static synchronized JSONObject oldEntry(String path, boolean dir, long bytes) throws JSONException {
        long now = System.currentTimeMillis();
        return new JSONObject().put("path", path).put("is_dir", dir).put("bytes", bytes).put("rev", Long.toHexString(now))
                .put("neid", nextNeid++).put("mtime", now).put("thumb_exist", false)
                .put("modified", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", java.util.Locale.US).format(new java.util.Date(now)));
    }

    /** "/a/b/" and "/a/b" name the same entry; "" is the root. */
    private static String oldPath(String p) {
        String path = p.startsWith("/") ? p : "/" + p;
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
