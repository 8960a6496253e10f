/*
 * Stand-in for the app's backend: the api/service calls of ApiService, the translate path, the
 * speech files, the release record with its APK, and the OCR service that PhotoTranslateActivity
 * posts to. An in-process JDK HTTP server on loopback that keeps its state in memory, for the
 * tests and the start command. Billing is not rebuilt: an order stays unpaid, and no user becomes
 * VIP, unless a test calls markOrderPaid. Translation is a plain stand-in (target code + text).
 */
package com.pririto.trans.server.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** The setting that OkHttpUtil reads to send every request here. */
    public static final String PROPERTY = "trans.server";
    /** The app's own version code, the default release record. */
    static final int APP_VERSION = 111;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String V2 = "/api/service/v2/";

    private static final Product[] PRODUCTS = {
            new Product(1, "12.00", 1, "12"),
            new Product(2, "98.00", 12, "98"),
    };

    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int nextUserId = 10001;
    private int releaseVersion = APP_VERSION;
    private int releaseMinVersion = 0;
    private byte[] releaseApk;

    /** Starts on a free loopback port and points {@code trans.server} at it. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0 = a free one) and points {@code trans.server} at it. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        System.setProperty(PROPERTY, s.url);
        return s;
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        registerRoutes();
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (url.equals(System.getProperty(PROPERTY))) {
            System.clearProperty(PROPERTY);
        }
    }

    /** The billing side's confirmation: the only way an order is paid and a user becomes VIP. */
    public synchronized void markOrderPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("unknown order " + orderId);
        if (o.paid) throw new IllegalStateException("order already paid " + orderId);
        o.paid = true;
        User u = o.user;
        long now = System.currentTimeMillis();
        ZonedDateTime from = Instant.ofEpochMilli(Math.max(now, u.vipEnd)).atZone(ZoneId.systemDefault());
        u.vipEnd = from.plusMonths(o.product.duration).truncatedTo(ChronoUnit.SECONDS).toInstant().toEpochMilli();
        if (u.startTime.isEmpty()) u.startTime = format(now);
    }

    /** The release record that api/service/version answers; apk null = no download. */
    public synchronized void setRelease(int androidVersion, int androidMinVersion, byte[] apk) {
        releaseVersion = androidVersion;
        releaseMinVersion = androidMinVersion;
        releaseApk = apk == null ? null : apk.clone();
    }

    /** The session of the latest sign-in of the account with this phone, or null. */
    public synchronized String lastSessionOf(String tel) {
        User u = byTel(tel);
        return u == null ? null : u.session;
    }

    /** The id of the latest order of the account with this phone, or null. */
    public synchronized String lastOrderOf(String tel) {
        User u = byTel(tel);
        return u == null ? null : u.lastOrder;
    }

    // ---- routes -------------------------------------------------------------------------------

    private void registerRoutes() {
        form("productlist", r -> {
            JsonArray list = new JsonArray();
            for (Product p : PRODUCTS) list.add(p.json());
            return list;
        });
        form("ThirdAd", r -> obj("adhomeurl", "https://www.example/", "adshow", 1, "adcloseshow", 1,
                "ttstype", 0, "transtype", 0, "adapkdownurl", ""));
        // youdaourl / cibaurl are left out (null), so the app keeps its own dictionary prefixes
        form("sysconfig", r -> obj("ars", 2, "tts", 6, "click", 0));
        form("version", r -> release());
        form("SpeechFile", r -> obj("fileurl", speechUrl(r.need("word"), "en".equals(r.get("language")) ? "en" : "zh")));
        form("IsTelExist", r -> phoneState(r.need("tel"), byTel(r.get("tel")) != null));
        form("DeleteAccountCheckTel", r -> {
            User u = user(r);
            if (!r.need("tel").equals(u.tel)) throw new ApiError(1007, "手机号与当前账号不一致");
            return phoneState(u.tel, true);
        });
        // nothing here files a deletion request, so none is ever under review
        form("DeleteAccountCheckState", r -> {
            user(r);
            return obj("delete_state", 0);
        });

        v2("login", r -> {
            User u = byTel(r.need("tel"));
            if (u == null) throw new ApiError(1002, "该手机号未注册");
            if (u.password.isEmpty() || !u.password.equals(r.need("password"))) throw new ApiError(1001, "密码错误");
            return signIn(u);
        });
        v2("freelogin", r -> {
            User u = byTel(r.need("tel"));
            return signIn(u != null ? u : newUser(r.get("tel"), "", mask(r.get("tel")), ""));
        });
        v2("speciallogin", r -> {
            User u = byUnion(r.need("unionid"));
            return signIn(u != null ? u : newUser("", "", r.get("nickname"), r.get("unionid")));
        });
        v2("TelRegister", r -> {
            if (byTel(r.need("tel")) != null) throw new ApiError(1003, "该手机号已注册");
            String name = r.get("niname").isEmpty() ? mask(r.get("tel")) : r.get("niname");
            return signIn(newUser(r.get("tel"), r.need("password"), name, ""));
        });
        v2("ResetPassword", r -> {
            User u = byTel(r.need("tel"));
            if (u == null) throw new ApiError(1002, "该手机号未注册");
            u.password = r.need("password");
            return signIn(u);
        });
        v2("bindtel", r -> {
            User u = user(r);
            User other = byTel(r.need("tel"));
            if (other != null && other != u) throw new ApiError(1003, "该手机号已注册");
            u.tel = r.get("tel");
            return account(u, r.get("session"));
        });
        v2("ResetXmPassword", r -> {
            User u = user(r);
            u.password = r.need("password");
            return account(u, r.get("session"));
        });
        v2("bindAccount", r -> {
            User u = user(r);
            User other = byUnion(r.need("unionid"));
            if (other != null && other != u) throw new ApiError(1003, "该微信已绑定其他账号");
            u.unionId = r.get("unionid");
            if (u.nickname.isEmpty()) u.nickname = r.get("nickname");
            return account(u, r.get("session"));
        });
        v2("personalInfo", r -> {
            User u = user(r);
            u.nickname = r.need("niname");
            return account(u, r.get("session"));
        });
        v2("userinfo", r -> account(user(r), r.get("session")));
        v2("MakeMemberOrder", r -> {
            User u = user(r);
            Product p = product(r.need("productid"));
            if (p == null) throw new ApiError(1005, "套餐不存在");
            Order o = new Order(token(12), u, p);
            orders.put(o.id, o);
            u.lastOrder = o.id;
            return o.json();
        });
        v2("AlipayOrder", r -> {
            Order o = unpaidOrder(r.need("payno"));
            // Signed with a bare MD5 of the string, where Alipay order strings carry an RSA
            // signature made with the merchant's private key, so only the shape of the answer
            // matches.
            String info = "out_trade_no=" + o.id + "&total_amount=" + o.product.price
                    + "&subject=" + enc(o.product.friendly) + "&timestamp=" + enc(format(System.currentTimeMillis()));
            return obj("alipayinfo", info + "&sign=" + md5(info.getBytes(StandardCharsets.UTF_8)));
        });
        v2("Unifiedorder", r -> {
            Order o = unpaidOrder(r.need("payno"));
            String prepayId = "wx" + md5((o.id + token(4)).getBytes(StandardCharsets.UTF_8));
            String nonce = token(16);
            String stamp = String.valueOf(System.currentTimeMillis() / 1000);
            // The sign is an MD5 over these four fields with no key, where WeChat Pay's app sign
            // also covers appid and partnerid and takes the merchant key; this answer also carries
            // no appid or partnerid.
            String sign = md5(("noncestr=" + nonce + "&package=Sign=WXPay&prepayid=" + prepayId + "&timestamp=" + stamp)
                    .getBytes(StandardCharsets.UTF_8)).toUpperCase();
            return obj("prepayid", prepayId, "package", "Sign=WXPay", "noncestr", nonce, "timestamp", stamp, "paysign", sign);
        });

        raw("/api/service/TransBaiduRequest", this::translate);
        // No appid, salt or sign is read, so every request is answered, unlike the Baidu
        // translation API, which rejects a request with a bad sign.
        raw("/api/trans/vip/translate", this::translate);
        raw("/speech/tts.wav", r -> Reply.of(200, "audio/wav", StubMedia.wav(r.get("text"), r.get("lan"))));
        raw("/text2audio", r -> Reply.of(200, "audio/wav", StubMedia.wav(r.get("text"), r.get("lan"))));
        raw("/download/update.apk", r -> {
            byte[] apk = currentApk();
            return apk == null ? Reply.json(404, obj("code", 404, "desc", "no apk"))
                    : Reply.of(200, "application/vnd.android.package-archive", apk);
        });
        raw("/apistore/idlocr/ocr", this::ocr);
    }

    private void form(String name, Handler h) {
        routes.put("/api/service/" + name, new Route(Kind.FORM, h));
    }

    private void v2(String name, Handler h) {
        routes.put(V2 + name, new Route(Kind.V2, h));
    }

    private void raw(String path, Handler h) {
        routes.put(path, new Route(Kind.RAW, h));
    }

    private JsonObject translate(Req r) {
        String q = r.get("q");
        if (q.trim().isEmpty()) return obj("error_code", "1004", "error_msg", "翻译内容为空");
        String from = r.get("from");
        String to = r.get("to");
        // Detection knows only zh and en: one Han character anywhere in q gives zh, anything else
        // en, where the Baidu API detects many languages and reports the one it found.
        if (from.isEmpty() || "auto".equals(from)) from = q.codePoints().anyMatch(StubServer::isHan) ? "zh" : "en";
        if (to.isEmpty() || "auto".equals(to)) to = "zh".equals(from) ? "en" : "zh";
        String dst = "[" + to + "] " + q;
        JsonArray result = new JsonArray();
        result.add(obj("src", q, "dst", dst, "src_tts", speechUrl(q, from), "dst_tts", speechUrl(dst, to)));
        return obj("from", from, "to", to, "trans_result", result);
    }

    private Object ocr(Req r) throws Exception {
        String image = r.get("image").replace(' ', '+');
        if (image.isEmpty()) return obj("errNum", 300202, "errMsg", "image is empty", "retData", new JsonArray());
        byte[] jpeg;
        try {
            jpeg = Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            return obj("errNum", 300203, "errMsg", "image is not Base64", "retData", new JsonArray());
        }
        List<String> lines = StubMedia.ocr(jpeg, r.get("languagetype"));
        JsonArray words = new JsonArray();
        // the app joins the words as they are, so every line but the last keeps its line break
        for (int i = 0; i < lines.size(); i++) {
            words.add(obj("word", lines.get(i) + (i < lines.size() - 1 ? "\n" : "")));
        }
        return obj("errNum", 0, "errMsg", "success", "retData", words);
    }

    // ---- state --------------------------------------------------------------------------------

    private User user(Req r) throws ApiError {
        User u = sessions.get(r.get("session"));
        String userId = r.get("userid");
        if (u == null || (!userId.isEmpty() && !userId.equals(u.userId))) {
            throw new ApiError(401, "登录已失效，请重新登录");
        }
        return u;
    }

    private User byTel(String tel) {
        if (tel == null || tel.isEmpty()) return null;
        for (User u : users) if (tel.equals(u.tel)) return u;
        return null;
    }

    private User byUnion(String unionId) {
        for (User u : users) if (unionId.equals(u.unionId)) return u;
        return null;
    }

    private User newUser(String tel, String password, String nickname, String unionId) {
        User u = new User();
        u.userId = String.valueOf(nextUserId++);
        u.xmid = String.valueOf(100000000 + random.nextInt(900000000));
        u.tel = tel;
        u.password = password;
        u.nickname = nickname;
        u.unionId = unionId;
        users.add(u);
        return u;
    }

    private JsonObject signIn(User u) {
        u.session = token(16);
        sessions.put(u.session, u);
        return account(u, u.session);
    }

    private JsonObject account(User u, String session) {
        long now = System.currentTimeMillis();
        return obj("userid", u.userId, "xmid", u.xmid, "session", session, "tel", u.tel, "unionid", u.unionId,
                "niname", u.nickname, "ismember", u.vipEnd > now ? 1 : 0, "usertype", 0,
                "starttime", u.startTime, "endtime", u.vipEnd == 0 ? "" : format(u.vipEnd));
    }

    private Order unpaidOrder(String id) throws ApiError {
        Order o = orders.get(id);
        if (o == null || o.paid) throw new ApiError(1006, "订单不存在");
        return o;
    }

    private static Product product(String id) {
        for (Product p : PRODUCTS) if (String.valueOf(p.id).equals(id.replaceAll("\\.0+$", ""))) return p;
        return null;
    }

    private JsonObject release() {
        boolean hasApk = releaseApk != null;
        return obj("androidversion", releaseVersion, "androidminversion", releaseMinVersion,
                "androidurl", hasApk ? url + "/download/update.apk?v=" + releaseVersion : "",
                "android_md5", hasApk ? md5(releaseApk) : "",
                "androiddesc", "版本 " + releaseVersion, "indexurl", "",
                "date", format(System.currentTimeMillis()).substring(0, 10));
    }

    private synchronized byte[] currentApk() {
        return releaseApk;
    }

    private static JsonObject phoneState(String tel, boolean exist) {
        return obj("tel", tel, "exist", exist ? 1 : 0);
    }

    private String speechUrl(String text, String lan) {
        return url + "/speech/tts.wav?lan=" + enc(lan) + "&text=" + enc(text);
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        try {
            // a proxied request carries the absolute URL; getPath() is the path either way
            Route route = routes.get(ex.getRequestURI().getPath());
            Reply reply;
            if (route == null) {
                reply = Reply.json(404, obj("code", 404, "desc", "not found"));
            } else if (route.kind == Kind.RAW) {
                Object out = route.handler.apply(Req.read(ex));
                reply = out instanceof Reply ? (Reply) out : Reply.json(200, (JsonElement) out);
            } else {
                reply = Reply.json(200, envelope(route, Req.read(ex)));
            }
            send(ex, reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, Reply.json(500, obj("code", 500, "desc", String.valueOf(e))));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject envelope(Route route, Req r) throws Exception {
        synchronized (this) {
            try {
                Object data = route.handler.apply(r);
                String json = GSON.toJson((JsonElement) data);
                Object out = route.kind == Kind.V2
                        ? Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8))
                        : data;
                return obj("code", 0, "desc", "成功", "data", out);
            } catch (ApiError e) {
                return obj("code", e.code, "desc", e.getMessage());
            }
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String format(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String mask(String tel) {
        return tel.length() >= 11 ? tel.substring(0, 3) + "****" + tel.substring(tel.length() - 4) : tel;
    }

    private static boolean isHan(int cp) {
        return Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
    }

    // ---- types --------------------------------------------------------------------------------

    private enum Kind { FORM, V2, RAW }

    private interface Handler {
        Object apply(Req r) throws Exception;
    }

    private record Route(Kind kind, Handler handler) {
    }

    private static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** The fields of a request: query, form body, or the Base64 JSON of a v2 body. */
    private static final class Req {
        final Map<String, String> fields = new HashMap<>();

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.parseForm(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                JsonElement data = JsonParser.parseString(body).getAsJsonObject().get("data");
                if (data != null && data.isJsonPrimitive()) {
                    String json = new String(Base64.getUrlDecoder().decode(data.getAsString()), StandardCharsets.UTF_8);
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        if (!v.isJsonNull()) r.fields.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            } else {
                r.parseForm(body);
            }
            return r;
        }

        private void parseForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }

        /** The field, or error 1004 when it is missing or empty. */
        String need(String key) throws ApiError {
            String v = get(key).trim();
            if (v.isEmpty()) throw new ApiError(1004, "参数错误");
            return v;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        private Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply of(int status, String type, byte[] body) {
            return new Reply(status, type, body);
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class User {
        String userId, xmid, tel, password, nickname, unionId, session, lastOrder;
        String startTime = "";
        long vipEnd;
    }

    private record Product(int id, String price, int duration, String friendly) {
        JsonObject json() {
            return obj("id", id, "price", price, "duration", duration, "pricefriendly", friendly);
        }
    }

    private static final class Order {
        final String id;
        final User user;
        final Product product;
        boolean paid;

        Order(String id, User user, Product product) {
            this.id = id;
            this.user = user;
            this.product = product;
        }

        JsonObject json() {
            return obj("orderid", id, "price", product.price, "state", paid ? 1 : 0, "product", product.json());
        }
    }
}
