package stubserver;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calendar server of the cloud-server stand-in (paths under .../calendarapi/): calendars,
 * events and their exceptions ("partevent") are kept per user by server id, each with the checksum
 * the phone reported for it and the version it was last changed at.
 */
final class CalendarService {
    private static final String[] KINDS = {"calendar", "event", "partevent"};

    /** One user's calendar data: kind -> sid -> item; checksums the phone reported, by kind+"c"/"s"+id. */
    static final class Data {
        final Map<String, Map<String, JSONObject>> kept = new LinkedHashMap<>();
        final Map<String, String> reported = new LinkedHashMap<>();

        Map<String, JSONObject> of(String kind) {
            return kept.computeIfAbsent(kind, k -> new LinkedHashMap<>());
        }
    }

    private final CloudServer server;
    private final Map<String, Data> data = new java.util.concurrent.ConcurrentHashMap<>();

    CalendarService(CloudServer server) {
        this.server = server;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        int at = call.path.indexOf("/calendarapi/");
        if (at < 0) {
            return false;
        }
        if (call.user == null) {
            call.status(401);
            return true;
        }
        String op = call.path.substring(at + "/calendarapi/".length());
        CloudServer.Store store = server.store(call.user);
        JSONObject req = call.json();
        synchronized (store) {
            Data mine = data.computeIfAbsent(call.user, u -> new Data());
            switch (op) {
                case "v1/version.action":
                    call.json(new JSONObject().put("result", 0).put("version", store.nextId));
                    return true;
                case "v1/checksum.action":
                case "v3/checksum.action":
                    call.json(checksum(store, mine, req));
                    return true;
                case "v1/calendarbackup.action":
                    call.json(backup(store, mine, "calendar", req.optJSONArray("calendar")));
                    return true;
                case "v1/eventbackup.action":
                case "v3/eventbackup.action":
                    call.json(backup(store, mine, "event", req.optJSONArray("data")));
                    return true;
                case "v1/partbackup.action":
                    call.json(backup(store, mine, "partevent", req.optJSONArray("data")));
                    return true;
                case "v1/calendarrevert.action":
                    call.json(revert(store, mine, "calendar", req.optJSONArray("sid")));
                    return true;
                case "v1/eventrevert.action":
                    call.json(revert(store, mine, "event", req.optJSONArray("sid")));
                    return true;
                case "v1/partrevert.action":
                    call.json(revert(store, mine, "partevent", req.optJSONArray("sid")));
                    return true;
                case "v2/countinfo":
                    call.json(new JSONObject().put("result", 0).put("calendar", mine.of("calendar").size())
                            .put("event", mine.of("event").size()).put("partevent", mine.of("partevent").size()));
                    return true;
                default:
                    return false;
            }
        }
    }

    /** A calendar's checksum is its name and type; an event's, the one the phone computed. */
    private static String sumOf(String kind, JSONObject item) {
        return "calendar".equals(kind) ? item.optString("name", item.optString("n")) + "|" + item.optString("type", item.optString("t"))
                : item.optString("checksum");
    }

    /**
     * For each kind: c_add (new on the phone), dup (new on the phone, equal to a kept one),
     * c_diff (changed on the phone), s_diff (changed here since the phone's version), s_delete
     * (deleted here), s_add (kept, not on the phone); c_delete stays empty; diff (the older form)
     * is c_diff and s_diff together.
     */
    private static JSONObject checksum(CloudServer.Store store, Data mine, JSONObject req) throws JSONException {
        long since = req.optLong("version", 0);
        JSONObject answer = new JSONObject().put("result", 0).put("version", store.nextId);
        for (String kind : KINDS) {
            JSONArray items = req.optJSONArray(kind);
            if (items == null) {
                continue;
            }
            Map<String, JSONObject> kept = mine.of(kind);
            JSONArray cAdd = new JSONArray(), dup = new JSONArray(), cDiff = new JSONArray(), sDiff = new JSONArray();
            JSONArray sDelete = new JSONArray(), sAdd = new JSONArray(), diff = new JSONArray();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.has("sid")) {
                    seen.add(String.valueOf(item.optLong("sid")));
                }
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String sum = sumOf(kind, item);
                if (item.has("sid")) {
                    String sid = String.valueOf(item.optLong("sid"));
                    JSONObject k = kept.get(sid);
                    if (k == null) {
                        sDelete.put(item.optLong("sid"));
                    } else if (!sum.equals(k.optString("sum"))) {
                        mine.reported.put(kind + "s" + sid, sum);
                        (k.optLong("ver") > since ? sDiff : cDiff).put(item.optLong("sid"));
                        diff.put(item.optLong("sid"));
                    }
                    continue;
                }
                mine.reported.put(kind + "c" + item.optLong("cid"), sum);
                String same = null;
                for (Map.Entry<String, JSONObject> k : kept.entrySet()) {
                    if (same == null && !seen.contains(k.getKey()) && sum.equals(k.getValue().optString("sum"))) {
                        same = k.getKey();
                    }
                }
                if (same != null) {
                    seen.add(same);
                    dup.put(new JSONObject().put("cid", item.optLong("cid")).put("sid", Long.parseLong(same)));
                } else {
                    cAdd.put(item.optLong("cid"));
                }
            }
            for (String sid : kept.keySet()) {
                if (!seen.contains(sid)) sAdd.put(Long.parseLong(sid));
            }
            answer.put(kind, new JSONObject().put("c_add", cAdd).put("s_add", sAdd).put("dup", dup).put("c_diff", cDiff)
                    .put("s_diff", sDiff).put("c_delete", new JSONArray()).put("s_delete", sDelete).put("diff", diff));
        }
        return answer;
    }

    /** Adds, updates (by sid) and deletes (by sid) what the phone sent; answers each item's cid, sid and op. */
    private static JSONObject backup(CloudServer.Store store, Data mine, String kind, JSONArray items) throws JSONException {
        Map<String, JSONObject> kept = mine.of(kind);
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String op = item.optString("op", "add");
            String sid = item.has("sid") ? String.valueOf(item.optLong("sid")) : null;
            if ("delete".equals(op)) {
                if (sid != null) kept.remove(sid);
            } else {
                if (sid == null || !kept.containsKey(sid)) {
                    sid = String.valueOf(store.newId());
                    op = "add";
                }
                String reportKey = kind + (item.has("sid") ? "s" + item.optLong("sid") : "c" + item.optLong("cid"));
                JSONObject k = new JSONObject(item.toString()).put("sid", Long.parseLong(sid)).put("ver", store.newId());
                if ("calendar".equals(kind)) {
                    k.put("name", item.optString("n")).put("type", item.optString("t"));
                }
                k.put("sum", "calendar".equals(kind) ? sumOf(kind, k) : mine.reported.getOrDefault(reportKey, ""));
                kept.put(sid, k);
            }
            out.put(new JSONObject().put("cid", item.optLong("cid")).put("sid", sid == null ? 0 : Long.parseLong(sid)).put("op", op));
        }
        return new JSONObject().put("result", 0).put("version", store.nextId).put("data", out);
    }

    /** A kept item without this server's own bookkeeping. */
    private static JSONObject shown(JSONObject kept) throws JSONException {
        JSONObject item = new JSONObject(kept.toString());
        item.remove("sum");
        item.remove("ver");
        item.remove("op");
        return item;
    }

    /** The kept items of the sids asked for (all when none are named). */
    private static JSONObject revert(CloudServer.Store store, Data mine, String kind, JSONArray sids) throws JSONException {
        Map<String, JSONObject> kept = mine.of(kind);
        JSONArray out = new JSONArray();
        if (sids == null || sids.length() == 0) {
            for (JSONObject k : kept.values()) out.put(shown(k));
        } else {
            for (int i = 0; i < sids.length(); i++) {
                JSONObject k = kept.get(String.valueOf(sids.optLong(i)));
                if (k != null) out.put(shown(k));
            }
        }
        return new JSONObject().put("result", 0).put("version", store.nextId).put("data", out);
    }
}
