package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contact, SMS and call-log servers of the cloud-server stand-in (paths under .../pimapi/,
 * .../smsapi/pcs/ and .../smsapi/callhistory/api/). Backups are kept per user; checksums and
 * counts are computed from what is kept; restores answer what was kept.
 */
final class PimService {
    private final CloudServer server;

    PimService(CloudServer server) {
        this.server = server;
    }

    /** Answers the call when it is one of these servers' paths. */
    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        String path = call.path;
        int at;
        if ((at = path.indexOf("/callhistory/api/")) >= 0) {
            return authorized(call) && calllog(call, path.substring(at + "/callhistory/api/".length()));
        }
        if ((at = path.indexOf("/pcs/")) >= 0) {
            return authorized(call) && sms(call, path.substring(at + "/pcs/".length()));
        }
        if ((at = path.indexOf("/pimapi/")) >= 0) {
            return authorized(call) && contact(call, path.substring(at + "/pimapi/".length()));
        }
        return false;
    }

    private static boolean authorized(CloudServer.Call call) throws IOException {
        if (call.user == null) {
            call.status(401);
            return false;
        }
        return true;
    }

    /** Bytes a user's records take. */
    long bytesOf(CloudServer.Store store) {
        long n = 0;
        synchronized (store) {
            for (JSONObject o : store.calls) n += o.toString().getBytes(StandardCharsets.UTF_8).length;
            for (JSONObject o : store.sms) n += o.toString().getBytes(StandardCharsets.UTF_8).length;
            for (JSONObject o : store.contacts.values()) n += o.toString().getBytes(StandardCharsets.UTF_8).length;
        }
        return n;
    }

    // ---- call log and SMS: records grouped by month (yyyyMM) and phone number ----

    private boolean calllog(CloudServer.Call call, String op) throws IOException, JSONException {
        CloudServer.Store store = server.store(call.user);
        JSONObject req = call.json();
        synchronized (store) {
            switch (op) {
                case "v2/backup":
                    call.json(backup(store, store.calls, req, "number", new String[]{"number", "date", "type"}));
                    return true;
                case "v2/checksum":
                    call.json(checksum(store.calls, req, "number"));
                    return true;
                case "v2/revert":
                    call.json(revert(store.calls, req, "number"));
                    return true;
                case "v2/removech":
                    call.json(remove(store.calls, req, "number"));
                    return true;
                case "v2/phonelist":
                    call.json(phoneList(store.calls, "number"));
                    return true;
                case "total":
                    call.json(new JSONObject().put("result", 1).put("data", store.calls.size()));
                    return true;
                default:
                    return false;
            }
        }
    }

    private boolean sms(CloudServer.Call call, String op) throws IOException, JSONException {
        CloudServer.Store store = server.store(call.user);
        JSONObject req = call.json();
        synchronized (store) {
            switch (op) {
                case "v3/backup":
                case "v4/backup":
                    call.json(backup(store, store.sms, req, "address", new String[]{"address", "date", "type", "body"}));
                    return true;
                case "v3/checksum":
                    call.json(checksum(store.sms, req, "address"));
                    return true;
                case "v3/revert":
                case "v3/paging/revert":
                    call.json(revert(store.sms, req, "address"));
                    return true;
                case "v3/removesms":
                    call.json(remove(store.sms, req, "address"));
                    return true;
                case "v3/phonelist":
                    call.json(phoneList(store.sms, "address"));
                    return true;
                case "v3/nearsmslist":
                    call.json(near(store.sms, req));
                    return true;
                case "v3/total":
                    // This answer's own form: result "1" and the count as text.
                    call.json(new JSONObject().put("result", "1").put("data", String.valueOf(store.sms.size())));
                    return true;
                case "v3/version":
                    call.json(new JSONObject().put("result", 0).put("version", store.sms.size()));
                    return true;
                case "v3/queryblacklist/sms":
                    call.json(new JSONObject().put("result", 0).put("data", new JSONArray(store.blacklist)));
                    return true;
                case "v3/blacklist": {
                    // One body adds and removes numbers: {"type":"sms","add":[...],"del":[...]}.
                    JSONArray add = req.optJSONArray("add");
                    JSONArray del = req.optJSONArray("del");
                    for (int i = 0; del != null && i < del.length(); i++) store.blacklist.remove(del.optString(i));
                    for (int i = 0; add != null && i < add.length(); i++) {
                        if (!store.blacklist.contains(add.optString(i))) store.blacklist.add(add.optString(i));
                    }
                    call.json(new JSONObject().put("result", 0).put("data", new JSONArray(store.blacklist)));
                    return true;
                }
                default:
                    return false;
            }
        }
    }

    private static String month(long date) {
        return new SimpleDateFormat("yyyyMM").format(new Date(date));
    }

    /** Keeps the records sent; one equal in its key fields to a kept one replaces it. */
    private static JSONObject backup(CloudServer.Store store, List<JSONObject> kept, JSONObject req, String phoneKey,
            String[] keyFields) throws JSONException {
        JSONArray data = req.optJSONArray("data");
        int added = 0;
        int updated = 0;
        JSONArray ids = new JSONArray();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject rec = new JSONObject(data.getJSONObject(i).toString());
            rec.put("date", rec.optLong("date") / 1000 * 1000);
            rec.put(phoneKey, rec.optString(phoneKey));
            int same = -1;
            for (int k = 0; k < kept.size() && same < 0; k++) {
                boolean equal = true;
                for (String f : keyFields) {
                    equal &= kept.get(k).optString(f).equals(rec.optString(f));
                }
                if (equal) same = k;
            }
            if (same >= 0) {
                rec.put("sid", kept.get(same).optLong("sid"));
                kept.set(same, rec);
                updated++;
            } else {
                rec.put("sid", store.newId());
                kept.add(rec);
                added++;
            }
            ids.put(new JSONObject().put("client_id", rec.opt("client_id")).put("sid", rec.optLong("sid")));
        }
        return new JSONObject().put("result", 0).put("add_num", added).put("update_num", updated)
                .put("update_time", System.currentTimeMillis()).put("data", ids);
    }

    /** month -> phone -> {count, sum of dates} of the kept records. */
    private static Map<String, Map<String, long[]>> groups(List<JSONObject> kept, String phoneKey) {
        Map<String, Map<String, long[]>> groups = new TreeMap<>();
        for (JSONObject rec : kept) {
            long date = rec.optLong("date");
            long[] g = groups.computeIfAbsent(month(date), m -> new TreeMap<>())
                    .computeIfAbsent(rec.optString(phoneKey), p -> new long[2]);
            g[0]++;
            g[1] += date;
        }
        return groups;
    }

    /**
     * Compares the phone's month/number summary with the kept records: c_add (only on the phone),
     * s_add (only here), diff (count or time sum differ). Kept dates are whole seconds; the phone
     * may sum exact ones, so a time sum within a second a record counts as equal.
     */
    private static JSONObject checksum(List<JSONObject> kept, JSONObject req, String phoneKey) throws JSONException {
        Map<String, Map<String, long[]>> server = groups(kept, phoneKey);
        Map<String, List<String>> cAdd = new TreeMap<>();
        Map<String, List<String>> sAdd = new TreeMap<>();
        Map<String, List<String>> diff = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        JSONArray months = req.optJSONArray("data");
        for (int i = 0; months != null && i < months.length(); i++) {
            JSONObject m = months.getJSONObject(i);
            String month = m.optString("month");
            JSONArray phones = m.optJSONArray("data");
            for (int k = 0; phones != null && k < phones.length(); k++) {
                JSONObject p = phones.getJSONObject(k);
                String phone = p.optString("phone");
                seen.add(month + "|" + phone);
                long[] g = server.getOrDefault(month, new HashMap<>()).get(phone);
                long nums = p.optLong("nums");
                long gap = g == null ? 0 : p.optLong("timesum") - g[1];
                if (g == null) {
                    cAdd.computeIfAbsent(month, x -> new ArrayList<>()).add(phone);
                } else if (g[0] != nums || gap < 0 || gap >= 1000 * nums) {
                    diff.computeIfAbsent(month, x -> new ArrayList<>()).add(phone);
                }
            }
        }
        // type "phone": only the numbers in "phonelist" are compared (a restore by contact).
        Set<String> only = "phone".equals(req.optString("type")) ? strings(req.opt("phonelist")) : null;
        for (Map.Entry<String, Map<String, long[]>> m : server.entrySet()) {
            for (String phone : m.getValue().keySet()) {
                if (!seen.contains(m.getKey() + "|" + phone) && (only == null || only.contains(phone))) {
                    sAdd.computeIfAbsent(m.getKey(), x -> new ArrayList<>()).add(phone);
                }
            }
        }
        return new JSONObject().put("result", 0).put("c_add", monthList(cAdd)).put("s_add", monthList(sAdd))
                .put("diff", monthList(diff));
    }

    private static JSONArray monthList(Map<String, List<String>> byMonth) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, List<String>> e : byMonth.entrySet()) {
            out.put(new JSONObject().put("month", e.getKey()).put("phone", new JSONArray(e.getValue())));
        }
        return out;
    }

    /** Kept records of the months/numbers asked for (all when none are named), paged by offset/limit. */
    private static JSONObject revert(List<JSONObject> kept, JSONObject req, String phoneKey) throws JSONException {
        List<JSONObject> chosen = select(kept, req.optJSONArray("data"), phoneKey);
        int offset = Math.max(0, req.optInt("offset", 0));
        int limit = req.has("limit") ? req.optInt("limit") : chosen.size();
        JSONArray data = new JSONArray();
        for (int i = offset; i < chosen.size() && i < offset + limit; i++) {
            data.put(chosen.get(i));
        }
        return new JSONObject().put("result", 0).put("data", data).put("count", chosen.size())
                .put("add_num", data.length()).put("continue", offset + limit < chosen.size());
    }

    private static List<JSONObject> select(List<JSONObject> kept, JSONArray wanted, String phoneKey) {
        if (wanted == null || wanted.length() == 0) {
            return new ArrayList<>(kept);
        }
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject m = wanted.optJSONObject(i);
            JSONArray phones = m == null ? null : m.optJSONArray("phone");
            for (int k = 0; phones != null && k < phones.length(); k++) {
                keys.add(m.optString("month") + "|" + phones.optString(k));
            }
        }
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject rec : kept) {
            if (keys.contains(month(rec.optLong("date")) + "|" + rec.optString(phoneKey))) {
                chosen.add(rec);
            }
        }
        return chosen;
    }

    /** Removes the records named by server id ("sid"/"ids") or by number ("phone"/"phones"). */
    private static JSONObject remove(List<JSONObject> kept, JSONObject req, String phoneKey) throws JSONException {
        Set<String> ids = strings(req.opt("sid"), req.opt("ids"), req.opt("data"));
        Set<String> phones = strings(req.opt("phone"), req.opt("phones"), null);
        int before = kept.size();
        kept.removeIf(r -> ids.contains(r.optString("sid")) || phones.contains(r.optString(phoneKey)));
        return new JSONObject().put("result", 0).put("count", before - kept.size());
    }

    private static Set<String> strings(Object... values) {
        Set<String> out = new HashSet<>();
        for (Object v : values) {
            if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
            } else if (v != null) {
                for (String s : v.toString().split(",")) out.add(s.trim());
            }
        }
        return out;
    }

    /** Numbers with how many records each has and the latest one's body, latest first. */
    private static JSONObject phoneList(List<JSONObject> kept, String phoneKey) throws JSONException {
        Map<String, long[]> byPhone = new HashMap<>();
        Map<String, String> bodies = new HashMap<>();
        for (JSONObject rec : kept) {
            long[] g = byPhone.computeIfAbsent(rec.optString(phoneKey), p -> new long[2]);
            g[0]++;
            if (g[0] == 1 || rec.optLong("date") >= g[1]) bodies.put(rec.optString(phoneKey), rec.optString("body"));
            g[1] = Math.max(g[1], rec.optLong("date"));
        }
        List<Map.Entry<String, long[]>> list = new ArrayList<>(byPhone.entrySet());
        list.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));
        JSONArray data = new JSONArray();
        for (Map.Entry<String, long[]> e : list) {
            data.put(new JSONObject().put("address", e.getKey()).put("number", e.getKey())
                    .put("count", e.getValue()[0]).put("date", e.getValue()[1]).put("body", bodies.get(e.getKey())));
        }
        return new JSONObject().put("result", 0).put("data", data);
    }

    /** Messages in a time span (stime/etime), with a keyword in the body if given, latest first. */
    private static JSONObject near(List<JSONObject> kept, JSONObject req) throws JSONException {
        long from = req.optLong("stime", Long.MIN_VALUE);
        long to = req.has("etime") ? req.optLong("etime") : Long.MAX_VALUE;
        String keyword = req.optString("keyword", "");
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject rec : kept) {
            long d = rec.optLong("date");
            if (d >= from && d <= to && rec.optString("body").contains(keyword)) chosen.add(rec);
        }
        chosen.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        JSONObject paging = new JSONObject().put("offset", req.optInt("offset", 0));
        if (req.has("limit")) paging.put("limit", req.optInt("limit"));
        JSONObject answer = revert(chosen, paging, "address");
        return answer;
    }

    // ---- contacts: kept by server id (sid) with their fields (fs), groups (cg) and star (st) ----

    private boolean contact(CloudServer.Call call, String op) throws IOException, JSONException {
        CloudServer.Store store = server.store(call.user);
        JSONObject req = call.json();
        synchronized (store) {
            switch (op) {
                case "v4/contactbackup.action":
                case "v6/contactbackup.action":
                    call.json(contactBackup(store, req));
                    return true;
                case "v6/contactReplaceBackup": {
                    // The phone's contacts replace the kept ones; read as "result": true and "data".
                    store.contacts.clear();
                    JSONObject done = contactBackup(store, req);
                    call.json(new JSONObject().put("result", true).put("version", done.get("version")).put("data", done.get("ct")));
                    return true;
                }
                case "v5/querycontact.action":
                    call.json(page(store.contacts.values(), req));
                    return true;
                case "v4/queryrecycle.action":
                    call.json(page(store.recycle.values(), req));
                    return true;
                case "v4/revertrecycle.action":
                case "v4/clearrecycle.action": {
                    // The sids in "ct" leave the recycle bin; recovered ones are kept contacts again.
                    JSONArray sids = req.optJSONArray("ct");
                    for (int i = 0; sids != null && i < sids.length(); i++) {
                        JSONObject c = store.recycle.remove(String.valueOf(sids.optLong(i)));
                        if (c != null && op.startsWith("v4/revert")) store.contacts.put(String.valueOf(sids.optLong(i)), c.put("ver", store.newId()));
                    }
                    call.json(new JSONObject().put("result", 0));
                    return true;
                }
                case "v4/revert.action":
                case "v5/contactrevert.action":
                    call.json(contactRevert(store, req));
                    return true;
                case "v4/count.action":
                    // Read as text by the request machine, which unzips by Content-Encoding.
                    if (call.gzip) call.exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    call.json(new JSONObject().put("result", 0).put("count", store.contacts.size())
                            .put("total", store.contacts.size()).put("cg", store.groups.size()));
                    return true;
                case "v4/version.action":
                    call.json(new JSONObject().put("result", 0).put("version", store.nextId));
                    return true;
                case "v4/checksum.action":
                case "v5/checksum.action":
                    call.json(req.opt("ct") instanceof JSONObject ? syncChecksum(store, req) : contactChecksum(store, req));
                    return true;
                case "v5/categorybackup.action":
                case "v4/categorybackup.action":
                    call.json(groupBackup(store, req));
                    return true;
                case "getconfig.action": {
                    // The client configuration kept for the contact server (CloudServer.putConfig).
                    // Its reader unzips by Content-Encoding, so the gzipped answer (ys=true) says so.
                    JSONObject kept = server.config("getconfig.action");
                    if (call.gzip) call.exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    call.json(kept == null ? new JSONObject() : kept);
                    return true;
                }
                case "v5/categoryrevert.action":
                    call.json(categoryRevert(store, req));
                    return true;
                case "v5/photo/checksum.action":
                    call.json(photoChecksum(req));
                    return true;
                default:
                    return false;
            }
        }
    }

    private static JSONObject contactBackup(CloudServer.Store store, JSONObject req) throws JSONException {
        JSONArray ct = req.optJSONArray("ct");
        JSONArray answer = new JSONArray();
        for (int i = 0; ct != null && i < ct.length(); i++) {
            JSONObject c = ct.getJSONObject(i);
            String op = c.optString("op");
            String sid = c.has("sid") ? String.valueOf(c.optLong("sid")) : null;
            if ("delete".equals(op)) {
                JSONObject gone = sid == null ? null : store.contacts.remove(sid);
                if (gone != null) {
                    store.recycle.put(sid, gone.put("updated", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
                }
            } else {
                if (sid == null || !store.contacts.containsKey(sid)) {
                    sid = String.valueOf(store.newId());
                    op = "add";
                }
                JSONObject kept = new JSONObject().put("sid", Long.parseLong(sid)).put("st", c.optBoolean("st"))
                        .put("fs", c.optJSONArray("fs") == null ? new JSONArray() : c.optJSONArray("fs"))
                        .put("cg", c.optJSONArray("cg") == null ? new JSONArray() : c.optJSONArray("cg"))
                        .put("sum", store.reportedSums.getOrDefault(c.has("sid") ? "s" + c.optLong("sid") : "c" + c.optInt("cid"), ""))
                        .put("ver", store.newId());
                store.contacts.put(sid, kept);
            }
            answer.put(new JSONObject().put("cid", c.optInt("cid")).put("sid", sid == null ? 0 : Long.parseLong(sid))
                    .put("op", op));
        }
        return new JSONObject().put("result", 0).put("version", store.nextId).put("ct", answer);
    }

    /** A page (offset, limit) of the contacts with the keyword in a field's value, and how many have it. */
    private static JSONObject page(Iterable<JSONObject> kept, JSONObject req) throws JSONException {
        String keyword = req.optString("keyword", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : kept) {
            JSONArray fs = c.optJSONArray("fs");
            boolean has = keyword.isEmpty();
            for (int i = 0; !has && fs != null && i < fs.length(); i++) {
                Object v = fs.getJSONObject(i).opt("v");
                if (v instanceof JSONObject) {
                    for (String k : ((JSONObject) v).keySet()) has |= ((JSONObject) v).optString(k).contains(keyword);
                } else {
                    has = String.valueOf(v).contains(keyword);
                }
            }
            if (has) found.add(c);
        }
        int from = Math.min(req.optInt("offset", 0), found.size());
        int to = (int) Math.min((long) from + req.optInt("limit", Integer.MAX_VALUE), found.size());
        JSONArray out = new JSONArray();
        for (JSONObject c : found.subList(from, to)) out.put(shown(c));
        return new JSONObject().put("result", 0).put("count", found.size()).put("ct", out);
    }

    /** A kept contact as the phone receives it: without this server's own bookkeeping, as an add. */
    private static JSONObject shown(JSONObject kept) throws JSONException {
        JSONObject c = new JSONObject(kept.toString()).put("op", "add");
        c.remove("sum");
        c.remove("ver");
        return c;
    }

    /** The kept contacts named by sid in "ct" (all when none are named). */
    private static JSONObject contactRevert(CloudServer.Store store, JSONObject req) throws JSONException {
        JSONArray wanted = req.optJSONArray("ct");
        JSONArray out = new JSONArray();
        if (wanted == null || wanted.length() == 0) {
            for (JSONObject c : store.contacts.values()) {
                out.put(shown(c));
            }
        } else {
            for (int i = 0; i < wanted.length(); i++) {
                Object w = wanted.get(i);
                String sid = w instanceof JSONObject ? String.valueOf(((JSONObject) w).optLong("sid")) : w.toString();
                JSONObject c = store.contacts.get(sid);
                if (c != null) {
                    out.put(shown(c));
                }
            }
        }
        return new JSONObject().put("result", 0).put("version", store.nextId).put("ct", out);
    }

    /**
     * The phone's contacts (cid, sid, crc, adler) against the kept ones: c_add (no kept sid),
     * diff (kept, with other checksums than last backed up), s_add (kept, not on the phone). The
     * checksums reported here are kept with the contact when it is next backed up.
     */
    private static JSONObject contactChecksum(CloudServer.Store store, JSONObject req) throws JSONException {
        JSONArray ct = req.optJSONArray("ct");
        JSONArray cAdd = new JSONArray();
        JSONArray diff = new JSONArray();
        JSONArray sAdd = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; ct != null && i < ct.length(); i++) {
            JSONObject c = ct.getJSONObject(i);
            String sid = c.has("sid") ? String.valueOf(c.optLong("sid")) : null;
            JSONObject kept = sid == null ? null : store.contacts.get(sid);
            String sum = c.optString("crc") + "$" + c.optString("adler");
            store.reportedSums.put(kept == null ? "c" + c.optInt("cid") : "s" + sid, sum);
            if (kept == null) {
                cAdd.put(c.optInt("cid"));
                continue;
            }
            seen.add(sid);
            if (!sum.equals(kept.optString("sum"))) {
                diff.put(sid);
            }
        }
        for (String sid : store.contacts.keySet()) {
            if (!seen.contains(sid)) sAdd.put(sid);
        }
        JSONObject answer = new JSONObject().put("result", 0);
        if (ct != null) {
            answer.put("ct", new JSONObject().put("c_add", cAdd).put("diff", diff).put("s_add", sAdd));
        }
        JSONArray cg = req.optJSONArray("cg");
        if (cg != null) {
            JSONArray gAdd = new JSONArray();
            JSONArray gsAdd = new JSONArray();
            Set<String> names = new HashSet<>();
            for (int i = 0; i < cg.length(); i++) {
                JSONObject g = cg.getJSONObject(i);
                names.add(g.optString("n"));
                boolean known = false;
                for (JSONObject k : store.groups.values()) known |= k.optString("n").equals(g.optString("n"));
                if (!known) gAdd.put(g.optInt("cid"));
            }
            for (JSONObject k : store.groups.values()) {
                if (!names.contains(k.optString("n"))) gsAdd.put(k.optLong("sid"));
            }
            answer.put("cg", new JSONObject().put("c_add", gAdd).put("s_add", gsAdd));
        }
        return answer.put("mcc", 0);
    }

    /**
     * Two-way sync: the phone tells its new contacts (cid with checksums: "add"), unchanged ones
     * ("same"), changed ones ("diff") and deleted ones ("delete") since its last server version.
     * The answer: c_add (new here, to upload), dup (new on the phone but equal to a kept one: just
     * bind cid to sid), c_diff / c_del (changed / deleted on the phone: to upload), s_add (kept, not
     * on the phone), s_diff (changed here since the phone's version, with their checksums in
     * s_checksum) and s_del (deleted here), to download.
     */
    private static JSONObject syncChecksum(CloudServer.Store store, JSONObject req) throws JSONException {
        long since = req.optLong("version", 0);
        JSONObject ct = req.getJSONObject("ct");
        Set<String> mentioned = new HashSet<>();
        JSONArray sDel = new JSONArray();
        JSONArray sDiff = new JSONArray();
        JSONArray sChecksum = new JSONArray();
        JSONArray cDiff = new JSONArray();
        JSONArray cDel = new JSONArray();
        for (String kind : new String[]{"same", "diff", "delete"}) {
            JSONArray sids = ct.optJSONArray(kind);
            for (int i = 0; sids != null && i < sids.length(); i++) {
                String sid = String.valueOf(sids.optLong(i));
                mentioned.add(sid);
                JSONObject kept = store.contacts.get(sid);
                if (kept == null) {
                    if (!"delete".equals(kind)) sDel.put(Long.parseLong(sid));
                } else if ("diff".equals(kind)) {
                    cDiff.put(Long.parseLong(sid));
                } else if ("delete".equals(kind)) {
                    cDel.put(Long.parseLong(sid));
                } else if (kept.optLong("ver") > since) {
                    sDiff.put(Long.parseLong(sid));
                    String[] sum = kept.optString("sum").split("\\$", 2);
                    sChecksum.put(new JSONObject().put("sid", sid).put("crc", sum[0]).put("adler", sum.length > 1 ? sum[1] : ""));
                }
            }
        }
        JSONArray cAdd = new JSONArray();
        JSONArray dup = new JSONArray();
        JSONArray adds = ct.optJSONArray("add");
        for (int i = 0; adds != null && i < adds.length(); i++) {
            JSONObject a = adds.getJSONObject(i);
            String sum = a.optString("crc") + "$" + a.optString("adler");
            store.reportedSums.put("c" + a.optInt("cid"), sum);
            String same = null;
            for (Map.Entry<String, JSONObject> k : store.contacts.entrySet()) {
                if (same == null && !mentioned.contains(k.getKey()) && sum.equals(k.getValue().optString("sum"))) {
                    same = k.getKey();
                }
            }
            if (same != null) {
                mentioned.add(same);
                dup.put(new JSONObject().put("cid", a.optInt("cid")).put("sid", Long.parseLong(same)));
            } else {
                cAdd.put(a.optInt("cid"));
            }
        }
        JSONArray sAdd = new JSONArray();
        for (String sid : store.contacts.keySet()) {
            if (!mentioned.contains(sid)) sAdd.put(Long.parseLong(sid));
        }
        JSONObject section = new JSONObject().put("c_add", cAdd).put("dup", dup).put("c_diff", cDiff).put("c_del", cDel)
                .put("s_add", sAdd).put("s_diff", sDiff).put("s_del", sDel).put("s_checksum", sChecksum);
        return new JSONObject().put("result", 0).put("version", store.nextId).put("mcc", 0).put("ct", section);
    }

    /**
     * The phone's contact photos (pt: by sid, cpt: by cid, each with its adler) against the kept
     * ones. This server keeps no contact photos (no photo upload is served), so every photo the
     * phone reports is new here: c_diff (sids) and c_add (cids) to upload; nothing to download.
     */
    private static JSONObject photoChecksum(JSONObject req) throws JSONException {
        JSONArray cDiff = new JSONArray();
        JSONArray cAdd = new JSONArray();
        JSONArray pt = req.optJSONArray("pt");
        JSONArray cpt = req.optJSONArray("cpt");
        for (int i = 0; pt != null && i < pt.length(); i++) cDiff.put(pt.getJSONObject(i).optString("sid"));
        for (int i = 0; cpt != null && i < cpt.length(); i++) cAdd.put(cpt.getJSONObject(i).optInt("cid"));
        return new JSONObject().put("result", 0).put("s_add", new JSONArray()).put("s_diff", new JSONArray())
                .put("s_del", new JSONArray()).put("c_diff", cDiff).put("c_add", cAdd)
                .put("exist", new JSONArray()).put("cexist", new JSONArray());
    }

    /** Each contact sid asked for under "ct_cg" comes back with the names of the groups it is in. */
    private static JSONObject categoryRevert(CloudServer.Store store, JSONObject req) throws JSONException {
        JSONArray asked = req.optJSONArray("ct_cg");
        JSONArray answer = new JSONArray();
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject contact = store.contacts.get(String.valueOf(asked.optLong(i)));
            if (contact == null) continue;
            JSONArray sids = contact.optJSONArray("cg"), names = new JSONArray();
            for (int j = 0; sids != null && j < sids.length(); j++) {
                JSONObject group = store.groups.get(String.valueOf(sids.optLong(j)));
                if (group != null) names.put(group.optString("n"));
            }
            answer.put(new JSONObject().put("sid", asked.optLong(i)).put("cg", names));
        }
        return new JSONObject().put("result", 0).put("ct_cg", answer);
    }

    private static JSONObject groupBackup(CloudServer.Store store, JSONObject req) throws JSONException {
        JSONArray cg = req.optJSONArray("cg");
        JSONArray answer = new JSONArray();
        for (int i = 0; cg != null && i < cg.length(); i++) {
            JSONObject g = cg.getJSONObject(i);
            String sid = null;
            for (Map.Entry<String, JSONObject> k : store.groups.entrySet()) {
                if (k.getValue().optString("n").equals(g.optString("n"))) sid = k.getKey();
            }
            if (sid == null) {
                sid = String.valueOf(store.newId());
                store.groups.put(sid, new JSONObject().put("sid", Long.parseLong(sid)).put("n", g.optString("n")));
            }
            answer.put(new JSONObject().put("cid", g.optInt("cid")).put("sid", Long.parseLong(sid)));
        }
        return new JSONObject().put("result", 0).put("cg", answer);
    }
}
