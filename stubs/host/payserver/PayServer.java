/*
 * Stand-in for the pay server (a billing service that cannot be had here): a plain HTTP server on
 * 127.0.0.1 that answers what PayProcessor and StatisticsUploader send, computed from each
 * request. Per pay system (/jft, /yhb, /yzf, /wsf): services, paytypes, token, steppay,
 * payparams, paystatus; plus /statistics (POST) and /page (the pay page of non-wallet types).
 * Merchants (app id, key, vector, pay types, isopen) are given to it before it starts.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PayServer {
    private static final String SERVICES_KEY = "YOUR_KEY";

    private final String base;
    private final int uploadFew;
    private final Map<String, String[]> merchants = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> payTypes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<>());
    private volatile CountDownLatch held = new CountDownLatch(0);
    private HttpServer server;

    /**
     * @param base      the address it serves, http://127.0.0.1:PORT
     * @param uploadFew the statistics threshold it answers to an upload
     */
    public PayServer(String base, int uploadFew) {
        this.base = base;
        this.uploadFew = uploadFew;
    }

    /**
     * A merchant: its key and vector, "1" when wallet types open in the in-app page, and its pay
     * types, each {typeid, typename, remark, IsPilotRun}.
     */
    public PayServer merchant(String appId, String key, String vector, String isOpen, JSONArray types) {
        merchants.put(appId, new String[]{key, vector, isOpen});
        payTypes.put(appId, types);
        return this;
    }

    public PayServer start() throws IOException {
        URI uri = URI.create(base);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks the order of this token paid. */
    public void markPaid(String token) {
        paid.add(token);
    }

    /** Answers this path with 503 from now on, as a part of the server that is down. */
    public void refuse(String path) {
        refused.add(path);
    }

    /** Keeps every answer back until release(), as a slow server does. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    /** The paths asked so far, in order. */
    public List<String> requests() {
        return requests;
    }

    /** The statistics records received so far. */
    public List<JSONObject> uploads() {
        return uploads;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        params.putAll(query(body));
        try {
            held.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String answer;
        try {
            answer = answer(path, params);
        } catch (Exception e) {
            answer = fail("请求数据错误: " + e.getMessage());
        }
        if (answer == null || refused.contains(path)) {
            exchange.sendResponseHeaders(answer == null ? 404 : 503, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> params) throws Exception {
        if (path.equals("/statistics")) {
            return statistics(params);
        }
        if (path.equals("/page")) {
            return "<html><body>pay " + params.get("token") + "</body></html>";
        }
        String[] parts = path.split("/");
        if (parts.length != 3) {
            return null;
        }
        String system = parts[1];
        switch (parts[2]) {
            case "services":
                return services(system, params);
            case "paystatus":
                String token = params.get("token");
                if (token == null || !orders.containsKey(token)) {
                    return new JSONObject().put("flag", "fail").put("msg", "unknown token").toString();
                }
                return new JSONObject().put("flag", "success").put("msg", paid.contains(token) ? "1" : "0").toString();
            case "paytypes":
            case "token":
            case "steppay":
            case "payparams":
                return merchantCall(parts[2], params);
            default:
                return null;
        }
    }

    private String services(String system, Map<String, String> params) throws Exception {
        String info = desDecode(SERVICES_KEY + params.get("nonce"), params.get("info"));
        String name = new JSONObject(info).getString("SysFlag");
        if (!name.equalsIgnoreCase(system)) {
            return fail("unknown system " + name);
        }
        String nextSync = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + 3600_000L));
        JSONObject msg = new JSONObject().put("nextSync", nextSync)
                .put("servers", new JSONArray().put(base + "/" + system)).put("name", name);
        String nonce = md5(UUID.randomUUID().toString());
        return new JSONObject().put("flag", "1").put("nonce", nonce)
                .put("msg", desEncode(SERVICES_KEY + nonce, msg.toString())).toString();
    }

    private String merchantCall(String call, Map<String, String> params) throws Exception {
        String[] merchant = merchants.get(String.valueOf(params.get("appid")));
        if (merchant == null) {
            return fail("非法交易：未知商户");
        }
        JSONObject info;
        try {
            info = new JSONObject(aes(Cipher.DECRYPT_MODE, merchant, params.get("info")));
        } catch (Exception e) {
            return fail("info 无法解密");
        }
        Object msg;
        switch (call) {
            case "paytypes":
                msg = payTypes.get(params.get("appid"));
                break;
            case "token":
                msg = new JSONObject().put("token", newOrder(info));
                break;
            case "steppay":
                String token = newOrder(info);
                msg = new JSONObject().put("token", token)
                        .put("paramlist", paramList(token, info.getInt("ext_paytype"), merchant[2]));
                break;
            default:
                String known = info.getString("token");
                if (!orders.containsKey(known)) {
                    return fail("unknown token");
                }
                msg = new JSONObject().put("paramlist",
                        paramList(known, Integer.parseInt(info.getString("paytypeid")), merchant[2]));
        }
        return new JSONObject().put("flag", "1").put("msg", aes(Cipher.ENCRYPT_MODE, merchant, msg.toString())).toString();
    }

    private String newOrder(JSONObject order) {
        String token = md5(order.toString() + UUID.randomUUID());
        orders.put(token, order);
        return token;
    }

    private JSONArray paramList(String token, int payType, String isOpen) throws Exception {
        String url;
        switch (payType) {
            case 3:
                url = "weixin://wxpay/bizpayurl?pr=" + token;
                break;
            case 4:
                url = "alipays://platformapi/startapp?token=" + token;
                break;
            case 11:
                url = "mqqapi://forward/url?token=" + token;
                break;
            default:
                url = base + "/page?token=" + token;
        }
        return new JSONArray()
                .put(new JSONObject().put("paramcode", "img").put("paramvalue", url))
                .put(new JSONObject().put("paramcode", "isopen").put("paramvalue", isOpen))
                .put(new JSONObject().put("paramcode", "payToken").put("paramvalue", token))
                .put(new JSONObject().put("paramcode", "aliurl").put("paramvalue", base + "/page?ali=" + token));
    }

    private String statistics(Map<String, String> params) throws Exception {
        JSONArray records = new JSONObject(desDecode(SERVICES_KEY + params.get("nonce"), params.get("info")))
                .getJSONArray("info");
        for (int i = 0; i < records.length(); i++) {
            uploads.add(records.getJSONObject(i));
        }
        String nonce = md5(UUID.randomUUID().toString());
        JSONObject msg = new JSONObject().put("uploadfew", String.valueOf(uploadFew));
        return new JSONObject().put("flag", "1").put("nonce", nonce)
                .put("msg", desEncode(SERVICES_KEY + nonce, msg.toString())).toString();
    }

    private static String fail(String message) {
        return "{\"flag\":\"0\",\"msg\":" + JSONObject.quote(message) + "}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** AES/CBC with the merchant's key and vector, in the SDK's URL-safe Base64 (- _ ~). */
    private static String aes(int mode, String[] merchant, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(merchant[0].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(merchant[1].getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                    .replace("+", "-").replace("/", "_").replace("=", "~");
        }
        String b64 = text.replace("-", "+").replace("_", "/").replace("~", "=");
        return new String(cipher.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
    }

    /** DESede/ECB keyed by the first 24 bytes of the key string, URL-safe Base64 without padding. */
    private static Cipher des(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
        return cipher;
    }

    private static String desEncode(String key, String text) throws Exception {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(des(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String desDecode(String key, String text) throws Exception {
        return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.getUrlDecoder().decode(text)),
                StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
