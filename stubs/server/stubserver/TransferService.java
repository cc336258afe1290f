package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone-transfer server of the cloud-server stand-in (paths under /onekeymigt/v1/). Where a test
 * stored no configuration, getconfig answers its own addresses, on this server as the request reached
 * it: for the scanning phone (role backup) the report and upload addresses, for the phone showing the
 * code (role reverter) the download page its code carries, the status query, report and restore
 * addresses. Per transfer id (the code's) it keeps the status the code's phone polls (0 not scanned;
 * the event the scanning phone reports: 1 scanned, 2 cancelled; 3 once its data is uploaded) and the
 * uploaded data, which the restore reads back.
 */
final class TransferService {
    private static final String API = "/onekeymigt/v1/";
    private final Map<String, Integer> status = new ConcurrentHashMap<>();
    private final Map<String, String> data = new ConcurrentHashMap<>();

    /** The server's own addresses for a role, or null for another role. */
    JSONObject config(String role, CloudServer.Call call) throws JSONException {
        String base = "https://" + call.header("Host") + API;
        if ("backup".equals(role)) {
            return new JSONObject().put("reporturl", base + "report").put("backupurl", base + "backup");
        }
        if ("reverter".equals(role)) {
            return new JSONObject().put("syncitdldurl", base + "syncit").put("queryurl", base + "query")
                    .put("reporturl", base + "report").put("reverturl", base + "revert");
        }
        return null;
    }

    boolean handle(CloudServer.Call call) throws IOException, JSONException {
        int at = call.path.indexOf(API);
        if (at < 0) {
            return false;
        }
        String op = call.path.substring(at + API.length());
        // The upload comes gzipped; its readers take the answer plain.
        call.gzip = false;
        // The upload carries its transfer id in the data it sends; the other calls in the query.
        JSONObject sent = op.equals("backup") ? call.json() : null;
        String id = sent != null ? sent.optString("transferid") : call.query.getOrDefault("transferid", "");
        if (id.isEmpty()) {
            call.json(new JSONObject().put("result", false).put("errcode", "NO_TRANSFERID"));
            return true;
        }
        JSONObject done = new JSONObject().put("result", true);
        switch (op) {
            case "report":
                status.put(id, Integer.parseInt(call.query.getOrDefault("event", "2")));
                break;
            case "backup":
                data.put(id, call.text());
                status.put(id, 3);
                break;
            case "query":
                done.put("statuscode", status.getOrDefault(id, 0));
                break;
            case "revert":
                if (data.get(id) == null) {
                    call.status(404);
                } else {
                    call.reply(200, "application/json;charset=UTF-8", data.get(id).getBytes(StandardCharsets.UTF_8));
                }
                return true;
            default:
                call.status(404);
                return true;
        }
        call.json(done);
        return true;
    }
}
