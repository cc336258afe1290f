/*
 * Stand-in for the app's cloud servers: the *.example service hosts (contacts, SMS, call log,
 * calendar, MMS, configuration, user space, account verification, self-update, ads (one plain splash
 * ad, whose placeholder picture it serves) and notices, reporting), the LDS server-address lookup,
 * the pilot object storage (auth and storage hosts) and the vendor hosts. One small HTTP/HTTPS server on
 * 127.0.0.1 ports 443 and 80, to which the JVM hosts file (stubs/server/hosts) points every host the
 * code names. It keeps what the app sends, per user (told from the sign-in stand-in's ticket
 * "ST-<user id>-<32 hex>"), and answers from what it keeps. Nothing is kept across runs.
 */
package stubserver;

import com.lenovo.lsf.lenovoid.data.DataStorage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public final class CloudServer {
    /** A ticket of the sign-in stand-in: "ST-<user id>-<32 hex>". */
    private static final Pattern TICKET = Pattern.compile("ST-(\\d+)-[0-9a-f]{32}");
    /** Space each user has before buying any (a free account). */
    static final long FREE_SPACE = 10L * 1024 * 1024 * 1024;
    /**
     * The auto-backup configuration the server holds for every phone (active/v2/terminalconfig), as
     * AutoBackupConfigDownloader and AutoSyncServerConfigService read it: the values the app takes when a
     * server gives none (each module on, interval 0: six hours, network strategy 0: Wi-Fi only; photo's
     * minBattery 30 %; no barred account types nor contact merge time, so the app keeps its own).
     */
    private static final String AUTO_BACKUP_CONFIG = "{\"result\":0,\"auto_config\":["
            + "{\"module\":\"contact\",\"enable\":true,\"interval\":0,\"network_strategy\":0},"
            + "{\"module\":\"sms\",\"enable\":true,\"interval\":0,\"network_strategy\":0},"
            + "{\"module\":\"callhistory\",\"enable\":true,\"interval\":0,\"network_strategy\":0},"
            + "{\"module\":\"calendar\",\"enable\":true,\"interval\":0,\"network_strategy\":0},"
            + "{\"module\":\"photo\",\"enable\":true,\"interval\":0,\"network_strategy\":0,\"minBattery\":30}]}";

    private static CloudServer running;

    /** What one user has stored. */
    static final class Store {
        final List<JSONObject> calls = new ArrayList<>();
        final List<JSONObject> sms = new ArrayList<>();
        /** The app's settings, by "<device id>|<package>". */
        final Map<String, String> settings = new LinkedHashMap<>();
        /** The numbers whose messages the user blocks. */
        final List<String> blacklist = new ArrayList<>();
        final Map<String, JSONObject> contacts = new LinkedHashMap<>();
        final Map<String, JSONObject> groups = new LinkedHashMap<>();
        /** Contacts deleted by a sync or backup, by sid, until recovered or cleared. */
        final Map<String, JSONObject> recycle = new LinkedHashMap<>();
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        /** Contact checksums last reported by the phone, by "c"+cid or "s"+sid. */
        final Map<String, String> reportedSums = new LinkedHashMap<>();
        long nextId = 1;
        /** When the user was last active (ms). */
        long lastActive;
        /** The user came back after a long time unused and has not passed the verification since. */
        boolean longUnused;
        boolean vip;
        long vipLevel;

        synchronized long newId() {
            return nextId++;
        }
    }

    private final Map<String, Store> stores = new ConcurrentHashMap<>();
    private final Map<String, String[]> directory = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> config = new ConcurrentHashMap<>();
    /** Feedback sent, by user. */
    private final Map<String, List<JSONObject>> feedback = new ConcurrentHashMap<>();
    /** The account name that last checked the account on each phone, by its X-imei. */
    private final Map<String, String> phoneAccounts = new ConcurrentHashMap<>();
    /** Self-update: package name -> its latest published release (with its file). */
    private final Map<String, JSONObject> releases = new ConcurrentHashMap<>();
    private final Map<String, byte[]> releaseFiles = new ConcurrentHashMap<>();
    private final PimService pim = new PimService(this);
    private final PilotService pilot = new PilotService(this);
    private final CalendarService calendar = new CalendarService(this);
    private final MmsService mms = new MmsService(this);
    private final PhotoService photo = new PhotoService(this);
    private final AppService app = new AppService(this);
    private final DiskService disk = new DiskService(this);
    private final ZuibakService zuibak = new ZuibakService(this);
    private final TransferService transfer = new TransferService();
    private HttpsServer https;
    private HttpServer http;

    private CloudServer() {
        // The address directory that the LDS lookup answers from: each service id's servers.
        directory.put("rpim001", new String[]{"https://api.sync.example/pimapi/"});
        directory.put("rpms001", new String[]{"https://pimapi.example/smsapi/"});
        directory.put("rmms001", new String[]{"https://pimapi.example/mmsapi/"});
        directory.put("rpcd002", new String[]{"https://api.sync.example/calendarapi/"});
        directory.put("rpca001", new String[]{"https://api.sync.example/appapi/"});
        directory.put("rpco001", new String[]{"https://api.sync.example/appconfigapi/"});
        directory.put("rpcp001", new String[]{"https://api.sync.example/photoapi/"});
        directory.put("rpat001", new String[]{"https://api.sync.example/active/"});
        directory.put("rpdo001", new String[]{"https://api.sync.example/docapi/"});
        directory.put("rpcx001", new String[]{"https://api.sync.example/shareapi/"});
        directory.put("rpng001", new String[]{"https://api.sync.example/userspaceapi/"});
        directory.put("rdisk001", new String[]{"https://storage.example"});
        directory.put("rdisk002", new String[]{"https://auth.example"});
        directory.put("rdisk003", new String[]{"https://storage.example"});
        directory.put("russ001", new String[]{"https://uss.vendor.example/"});
        directory.put("rpsb001", new String[]{"http://psb.vendor.example/"});
        directory.put("rpsbrow", new String[]{"http://prw.vendor.example/"});
        directory.put("rpbs001", new String[]{"http://pbs.vendor.example/"});
        directory.put("rfus001", new String[]{"http://fus.vendor.example/"});
        directory.put("rpay001", new String[]{"https://pay.vendor.example/"});
        directory.put("rwthr01", new String[]{"http://wth.vendor.example/"});
        directory.put("rapp001", new String[]{"http://ams.vendor.example/"});
        directory.put("russpid", new String[]{"http://uss-pid.vendor.example/"});
        directory.put("rsus001", new String[]{"https://updates.example/"});
        directory.put("lesyncupd001", new String[]{"https://api.sync.example/upgradeapi/"});
    }

    /** Starts the server once per JVM (waiting while another run holds the ports) and returns it. */
    public static synchronized CloudServer start() {
        if (running == null) {
            CloudServer server = new CloudServer();
            server.open();
            running = server;
        }
        return running;
    }

    /** Stops the server and forgets everything it kept. */
    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.http.stop(0);
            running = null;
        }
    }

    /** Sets a user's VIP state (by default no user is VIP); only a test's own call does this. */
    public static void setVip(String userId, boolean vip, int level) {
        Store store = start().store(userId);
        synchronized (store) {
            store.vip = vip;
            store.vipLevel = vip ? level : 0;
        }
    }

    /**
     * Keeps a configuration document, answered for "/omsapi/v1/uniconfig/<api>?path=<path>" (and
     * "/omsapi/v1/zuibak/<x>" as api "zuibak/<x>"; the phone-transfer addresses as api "onekeymigt",
     * path the role; the contact server's client configuration "/pimapi/getconfig.action" as api
     * "getconfig.action" with no path).
     */
    public static void putConfig(String api, String path, JSONObject data) {
        start().config.put(api + "?" + (path == null ? "" : path), data);
    }

    /** Makes a user's account long unused: last active longer ago than the verification's limit. */
    public static void makeLongUnused(String userId) {
        Store store = start().store(userId);
        synchronized (store) {
            store.lastActive = System.currentTimeMillis() - LONG_TERM_UNUSED - 24L * 3600 * 1000;
        }
    }

    /** The feedback a user (id, or the account name sent) has sent, oldest first. */
    public static List<JSONObject> feedback(String user) {
        return start().feedback.getOrDefault(user, new ArrayList<>());
    }

    /** The configuration document kept for api (with no path), or null. */
    JSONObject config(String api) {
        return config.get(api + "?");
    }

    /** Publishes a release of a package on the self-update server (none is published unless a test does). */
    public static void publishRelease(String packageName, int verCode, String verName, byte[] apk) {
        CloudServer server = start();
        try {
            server.releases.put(packageName, new JSONObject().put("VerCode", String.valueOf(verCode))
                    .put("VerName", verName).put("FileName", packageName + "-" + verName + ".apk")
                    .put("Size", String.valueOf(apk.length)).put("PackageId", packageName)
                    .put("DownloadURL", "https://updates.example/sus/download/" + packageName));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.releaseFiles.put(packageName, apk);
    }

    private void open() {
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try {
                InetAddress loopback = InetAddress.getByName(System.getProperty("stubserver.loopback", "127.0.0.1"));
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
                break;
            } catch (BindException e) {
                // Another build on this machine holds the ports: wait for it.
                if (https != null) {
                    https.stop(0);
                    https = null;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("ports 443/80 of 127.0.0.1 stay busy", e);
                }
                sleep(250);
            } catch (Exception e) {
                throw new IllegalStateException("cloud-server stand-in could not start", e);
            }
        }
        https.createContext("/", this::handle);
        http.createContext("/", this::handle);
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.start();
        http.start();
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        };
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stubserver.keystore", "target/stubserver/server.p12");
        char[] pass = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        // Robolectric installs Conscrypt ahead of the JDK's providers; the JDK's TLS, set up after
        // that, fails on Conscrypt's EC parameters. So: Conscrypt's TLS when it is installed, else
        // the JDK's, set up at once (while its own EC parameters still come first).
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt)
                : SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        context.createSSLEngine();
        return context;
    }

    PilotService pilot() {
        return pilot;
    }

    Store store(String userId) {
        return stores.computeIfAbsent(userId, k -> new Store());
    }

    /** One request: its parts, its body (un-gzipped), the user its ticket names, and the answer. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        final String user;
        /** The answer is gzipped (no Content-Encoding): asked for with gzip=true / ys=true, or sent gzipped. */
        boolean gzip;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            query = params(exchange.getRequestURI().getRawQuery());
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();
            }
            // Stored objects and uploaded files are kept as sent, gzip or not.
            boolean gzipped = !isUpload(path) && raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b;
            body = gzipped ? gunzip(raw) : raw;
            user = userOf(exchange, query);
            gzip = gzipped || "true".equals(query.get("gzip")) || "true".equals(query.get("ys"));
        }

        private static boolean isUpload(String path) {
            return path.startsWith("/v2/object") || path.contains("/upload/part/") || path.contains("/block/upload/")
                    || path.contains("/clouddiskapi/v3/upload/") || path.startsWith("/v2/chunked_upload") || path.contains("/zuibakapi/v1/config/upload/");
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as JSON, or its form fields as a JSON object. */
        JSONObject json() {
            String text = text().trim();
            try {
                if (text.startsWith("{")) {
                    return new JSONObject(text);
                }
                JSONObject form = new JSONObject();
                for (Map.Entry<String, String> e : params(text).entrySet()) {
                    form.put(e.getKey(), e.getValue());
                }
                return form;
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        void reply(int status, String contentType, byte[] data) throws IOException {
            byte[] out = gzip && data.length > 0 ? gzip(data) : data;
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            System.out.println("CLOUD " + method + " " + exchange.getRequestHeaders().getFirst("Host") + path
                    + " user=" + user + " -> " + status);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }

        void json(Object json) throws IOException {
            reply(200, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void status(int status) throws IOException {
            reply(status, null, new byte[0]);
        }

        /** Whether the request names a user; if not, it is answered 401. */
        boolean signed() throws IOException {
            if (user == null) {
                status(401);
            }
            return user != null;
        }
    }

    /** The user id in the request's ticket (Authorization / X-Lenovows-Authorization header, cookie or query). */
    static String userOf(HttpExchange exchange, Map<String, String> query) {
        List<String> places = new ArrayList<>();
        for (String name : new String[]{"Authorization", "X-Lenovows-Authorization", "Cookie", "lpsust"}) {
            List<String> values = exchange.getRequestHeaders().get(name);
            if (values != null) {
                places.addAll(values);
            }
        }
        for (String name : new String[]{"lpsust", "LPSUST", "st", "token", "ust"}) {
            if (query.get(name) != null) {
                places.add(query.get(name));
            }
        }
        for (String place : places) {
            Matcher m = TICKET.matcher(place);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            if (call.user != null) {
                Store store = store(call.user);
                synchronized (store) {
                    long now = System.currentTimeMillis();
                    store.longUnused |= store.lastActive > 0 && now - store.lastActive > LONG_TERM_UNUSED;
                    store.lastActive = now;
                }
            }
            String path = call.path;
            if (path.equals("/addr/2.1/query")) {
                lds(call);
            } else if (path.startsWith("/sus/")) {
                selfUpdate(call);
            } else if (path.endsWith("/upgradeapi/v1/upgradecheck")) {
                upgradeCheck(call);
            } else if (path.startsWith("/v1/app/") || path.startsWith("/v2/bucket") || path.startsWith("/v2/object")) {
                pilot.handle(call);
            } else if (path.contains("/omsapi/") || path.endsWith("/onekeymigt/v1/getconfig")) {
                oms(call);
            } else if (path.endsWith("/active/v2/terminalconfig")) {
                call.json(new JSONObject(AUTO_BACKUP_CONFIG));
            } else if (transfer.handle(call)) {
                // Phone transfer: its status, data and restore.
            } else if (path.contains("/docapi/v1/query")) {
                // Documents: what the document backup wrote to the object storage into the folder asked.
                if (call.signed()) {
                    call.json(new JSONObject().put("result", 0)
                            .put("doclist", pilot.documents(call.user, call.query.getOrDefault("dir", ""))));
                }
            } else if (path.contains("/userspaceapi/")) {
                space(call);
            } else if (path.endsWith("/zuibakapi/v1/cloudConfig")) {
                cloudConfig(call);
            } else if (path.endsWith("/pimapi/v6/accountcheck")) {
                accountCheck(call);
            } else if (path.contains("/verificationapi/")) {
                verification(call);
            } else if (path.endsWith("/feedback/logreport/LenovoSync/submit.action")) {
                // Feedback: kept per user (the ticket's, else the account name the app sends as submitMail).
                JSONObject text = call.json();
                feedback.computeIfAbsent(call.user != null ? call.user : text.optString("submitMail"),
                        k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(text);
                call.json(new JSONObject().put("result", 0));
            } else if (isReport(path)) {
                // Analytics and reporting: accepted and dropped.
                call.json(new JSONObject().put("result", 0));
            } else if (!photo.handle(call) && !app.handle(call) && !disk.handle(call) && !zuibak.handle(call) && !pim.handle(call) && !calendar.handle(call) && !mms.handle(call)) {
                call.status(404);
            }
        } catch (Exception e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, msg.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(msg);
            }
        } finally {
            exchange.close();
        }
    }

    private static boolean isReport(String path) {
        return path.contains("/report") || path.contains("/track") || path.contains("/logreport/")
                || path.contains("/reaper/") || path.contains("/analytics");
    }

    /** LDS: the servers of a service id, as XML, from the directory; an unknown id is a bad request. */
    private void lds(Call call) throws IOException {
        String sid = call.query.get("sid");
        String[] addresses = sid == null ? null : directory.get(sid);
        if (addresses == null) {
            call.status(400);
            return;
        }
        StringBuilder xml = new StringBuilder("<Services><SID>").append(sid).append("</SID><TTL>86400</TTL>");
        for (String a : addresses) {
            xml.append("<Address>").append(a).append("</Address>");
        }
        xml.append("</Services>");
        call.reply(200, "text/xml;charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Self-update server: sus/query answers the latest release when it is newer than the caller's
     * version (RES SUCCESS), LATESTVERSION when it is not, NOTFOUND for a package never published;
     * sus/download/<package> gives the release's file.
     */
    private void selfUpdate(Call call) throws IOException, JSONException {
        if (call.path.startsWith("/sus/download/")) {
            byte[] apk = releaseFiles.get(call.path.substring("/sus/download/".length()));
            if (apk == null) {
                call.status(404);
            } else {
                call.reply(200, "application/vnd.android.package-archive", apk);
            }
            return;
        }
        JSONObject release = releases.get(String.valueOf(call.query.get("packagename")));
        int asked;
        try {
            asked = Integer.parseInt(call.query.get("vercode"));
        } catch (RuntimeException e) {
            asked = 0;
        }
        if (release == null) {
            call.json(new JSONObject().put("RES", "NOTFOUND"));
        } else if (Integer.parseInt(release.getString("VerCode")) > asked) {
            call.json(new JSONObject(release.toString()).put("RES", "SUCCESS"));
        } else {
            call.json(new JSONObject().put("RES", "LATESTVERSION"));
        }
    }

    /**
     * The app's own update check (upgradeapi/v1/upgradecheck?pkg=&verc=&source=): the latest release
     * published for the package, offered as an upgrade when newer than the caller's version.
     */
    private void upgradeCheck(Call call) throws IOException, JSONException {
        JSONObject release = releases.get(String.valueOf(call.query.get("pkg")));
        int asked;
        try {
            asked = Integer.parseInt(call.query.get("verc"));
        } catch (RuntimeException e) {
            asked = 0;
        }
        JSONObject data = new JSONObject().put("upgrade", false).put("pkg", call.query.get("pkg"));
        if (release != null && Integer.parseInt(release.getString("VerCode")) > asked) {
            data.put("upgrade", true).put("force", false).put("verc", release.getString("VerCode"))
                    .put("vern", release.getString("VerName")).put("size", Long.parseLong(release.getString("Size")))
                    .put("dldUrl", release.getString("DownloadURL")).put("evts", new JSONArray("[1,2,3,4]"));
        }
        call.json(new JSONObject().put("result", true).put("data", data));
    }

    /**
     * Operations server: configuration documents (what a test stored, else the system backup's and
     * the phone transfer's own: see ZuibakService.config, TransferService.config), the splash ad (one plain
     * ad, its picture a placeholder served here) and notices (none are kept, so none answer).
     */
    private void oms(Call call) throws IOException, JSONException {
        JSONObject envelope = new JSONObject().put("result", true).put("errcode", "").put("errmsg", "");
        if (call.path.endsWith("/onekeymigt/v1/getconfig")) {
            // Phone transfer: the addresses stored for the role asked ("onekeymigt"), else the server's own.
            JSONObject data = config.get("onekeymigt?" + call.query.getOrDefault("role", ""));
            data = data != null ? data : transfer.config(call.query.getOrDefault("role", ""), call);
            call.json(data == null ? new JSONObject().put("result", false).put("errcode", "NO_CONFIG")
                    : new JSONObject().put("result", true).put("data", data));
            return;
        }
        String path = call.path.substring(call.path.indexOf("/omsapi/"));
        if (path.startsWith("/omsapi/v1/uniconfig/") || path.startsWith("/omsapi/v1/zuibak/")) {
            String api = path.startsWith("/omsapi/v1/zuibak/") ? path.substring("/omsapi/v1/".length())
                    : path.substring("/omsapi/v1/uniconfig/".length());
            Object data = config.get(api + "?" + (call.query.get("path") == null ? "" : call.query.get("path")));
            if (data == null) {
                data = zuibak.config(api, call);
            }
            if (data != null) {
                envelope.put("data", data);
            }
        } else if (path.startsWith("/omsapi/v2/card/packages")) {
            envelope.put("data", new JSONObject().put("packages", new JSONArray()));
        } else if (path.equals("/omsapi/v2/adrequest") && "app_start".equals(call.json().optJSONObject("imp").optString("positionid"))) {
            // The splash's slot (InterAdData.Response): one plain ad, no target, its picture served below.
            envelope.put("data", new JSONObject().put("sid", "1").put("showtime", 5)
                    .put("imgurl", "https://" + call.header("Host") + AD_IMAGE).put("imgw", 90).put("imgh", 160));
        } else if (path.equals(AD_IMAGE)) {
            call.reply(200, "image/png", adImage());
            return;
        }
        // other ad slots, noti, noti/check, notificationcheck...: nothing to show, no data.
        call.json(envelope);
    }

    /** Where the splash ad's picture is served. */
    private static final String AD_IMAGE = "/omsapi/v2/adimage/1.png";

    /** The splash ad's picture: a placeholder, one solid orange 90x160 PNG. */
    private static byte[] adImage() throws IOException {
        BufferedImage image = new BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF9800));
        g.fillRect(0, 0, 90, 160);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The user's space: the bytes each user has stored, against the free space; VIP state. */
    private void space(Call call) throws IOException, JSONException {
        String path = call.path.substring(call.path.indexOf("/userspaceapi/"));
        if (call.user == null) {
            call.status(401);
            return;
        }
        Store store = store(call.user);
        if (path.equals("/userspaceapi/device/register")) {
            // A device (told by its IMEI, Android id and serial) keeps its registration id.
            JSONObject device = call.json();
            String name = device.optString("imei1") + "|" + device.optString("androidid") + "|" + device.optString("sn");
            JSONObject kept;
            synchronized (store) {
                kept = store.devices.get(name);
                if (kept == null) {
                    kept = device.put("deRegId", "dev" + store.newId());
                    store.devices.put(name, kept);
                }
            }
            call.json(new JSONObject().put("result", true).put("data", new JSONObject().put("deRegId", kept.optString("deRegId"))));
            return;
        }
        long used = pim.bytesOf(store) + pilot.bytesOf(call.user) + mms.bytesOf(call.user) + photo.bytesOf(call.user)
                + app.bytesOf(call.user) + disk.bytesOf(call.user)
                + zuibak.bytesOf(call.user);
        if (path.equals("/userspaceapi/v2/queryspace")) {
            // The older screens' space query: the whole space and the bytes used, at the top.
            call.json(new JSONObject().put("max", FREE_SPACE).put("used", used));
            return;
        }
        JSONObject data = new JSONObject();
        JSONObject answer = new JSONObject().put("code", 0).put("message", "");
        switch (path) {
            case "/userspaceapi/storage/info":
            case "/userspaceapi/storage/userinfo":
                // Read both ways by the app: the sizes themselves, and under "profile".
                data.put("totalSize", String.valueOf(FREE_SPACE)).put("usedSize", String.valueOf(used))
                        .put("availableSize", String.valueOf(FREE_SPACE - used))
                        .put("profile", new JSONObject().put("totalSize", String.valueOf(FREE_SPACE))
                                .put("usedSize", String.valueOf(used)));
                break;
            case "/userspaceapi/storage/getavailablespace":
                data.put("profile", new JSONObject().put("totalSize", String.valueOf(FREE_SPACE))
                        .put("usedSize", String.valueOf(used)));
                break;
            case "/userspaceapi/storage/getuservipstatus":
                synchronized (store) {
                    data.put("vipStatus", store.vip).put("vipLevel", store.vipLevel);
                }
                break;
            case "/userspaceapi/storage/userpackageinfo":
                data.put("packages", new JSONArray()).put("totalSize", String.valueOf(FREE_SPACE));
                break;
            default:
                // Orders and activities: this stand-in sells nothing.
                answer.put("code", 1).put("message", "not available");
        }
        call.json(answer.put("data", data));
    }

    /**
     * The app's settings kept per user and device (zuibakapi/v1/cloudConfig): a POST keeps the body's
     * "content" for its deviceId and pkg; a GET answers it as "data" ("" before any was kept).
     */
    private void cloudConfig(Call call) throws IOException, JSONException {
        if (!call.signed()) {
            return;
        }
        Store store = store(call.user);
        synchronized (store) {
            if ("POST".equals(call.method)) {
                JSONObject body = call.json();
                store.settings.put(body.optString("deviceId") + "|" + body.optString("pkg"), body.optString("content"));
                call.json(new JSONObject().put("result", true));
            } else {
                String kept = store.settings.get(call.query.get("deviceId") + "|" + call.query.get("pkg"));
                call.json(new JSONObject().put("result", true).put("data", kept == null ? "" : kept));
            }
        }
    }

    /**
     * The account check (pimapi/v6/accountcheck): the asking user's account name (the sign-in stand-in's, by the
     * ticket's user id) and the one that checked last on this phone (its X-imei; "" for a phone new here), which
     * the asking account then becomes; an unknown user is answered 401.
     */
    private void accountCheck(Call call) throws IOException, JSONException {
        String name = call.user == null ? null
                : DataStorage.getInstance().findName(RuntimeEnvironment.getApplication(), "Userid", call.user);
        if (name == null) {
            call.status(401);
            return;
        }
        String last = phoneAccounts.put(call.header("X-imei"), name);
        call.json(new JSONObject().put("result", true).put("data", new JSONObject().put("acctinfo",
                new JSONObject().put("curacctname", name).put("lastacctname", last == null ? "" : last))));
    }

    /** An account unused this long must be verified again. */
    private static final long LONG_TERM_UNUSED = 180L * 24 * 3600 * 1000;

    /**
     * Verification of a long-unused account: needed once the user comes back after more than
     * {@link #LONG_TERM_UNUSED} without a request, until an automatic verification passes;
     * automatic by contact checksums matching kept contacts, manual by the numbers of kept calls.
     */
    private void verification(Call call) throws IOException, JSONException {
        if (call.user == null) {
            call.status(401);
            return;
        }
        Store store = store(call.user);
        String path = call.path.substring(call.path.indexOf("/verificationapi/"));
        JSONObject answer = new JSONObject().put("result", true);
        synchronized (store) {
            switch (path) {
                case "/verificationapi/v1/longTermUnused/needVerifyCheck":
                    boolean need = store.longUnused;
                    answer.put("data", new JSONObject().put("needVerify", need)
                            .put("enableAutoVerify", !store.contacts.isEmpty()).put("enableManualVerify", !store.calls.isEmpty()));
                    break;
                case "/verificationapi/v1/longTermUnused/autoVerify":
                    JSONArray sums = new JSONArray(call.text().trim().isEmpty() ? "[]" : call.text());
                    boolean match = false;
                    for (int i = 0; i < sums.length() && !match; i++) {
                        JSONObject sum = sums.getJSONObject(i);
                        String value = sum.optString("crc") + "$" + sum.optString("adler");
                        for (JSONObject c : store.contacts.values()) {
                            match |= value.equals(c.optString("sum"));
                        }
                    }
                    store.longUnused &= !match;
                    answer.put("data", match);
                    break;
                case "/verificationapi/v1/longTermUnused/getManualVerifyInfo":
                    // The numbers of kept calls (checkCode 1) mixed with as many numbers the user never called
                    // (0), ordered by number: the user must pick exactly the real ones.
                    Map<String, JSONObject> info = new TreeMap<>();
                    for (JSONObject c : store.calls) {
                        info.put(c.optString("number"), new JSONObject().put("name", c.optString("cached_name"))
                                .put("phone", c.optString("number")).put("checkCode", 1));
                    }
                    for (String real : new ArrayList<>(info.keySet())) {
                        StringBuilder other = new StringBuilder(real);
                        for (int i = Math.max(0, other.length() - 4); i < other.length(); i++) {
                            char d = other.charAt(i);
                            other.setCharAt(i, Character.isDigit(d) ? (char) ('0' + (d - '0' + 5) % 10) : d);
                        }
                        info.putIfAbsent(other.toString(), new JSONObject().put("name", "").put("phone", other.toString()).put("checkCode", 0));
                    }
                    answer.put("data", new JSONArray(info.values()));
                    break;
                default:
                    call.status(404);
                    return;
            }
        }
        call.json(answer);
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                map.put(key, value);
            }
        }
        return map;
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
