// Stand-in server for the app's backend, on one 127.0.0.1 port: the app API, images, the APK, webapp
// packages and dev pages, OSS uploads, and the push server (device update, websocket, message send).
// Replies are computed from each request and stubs/server/data.json (dir overridable: -Dzlwstub.dir).
package zlwstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
    private static final InetAddress LOOP = InetAddress.getLoopbackAddress();
    private static final Pattern ZIP = Pattern.compile("/packages/(.+)-(\\d+)\\.zip"), DEV = Pattern.compile("/([\\w-]+)/src/(.+)");
    private static final Random RND = new Random();

    private final File dir = new File(System.getProperty("zlwstub.dir", "stubs/server"));
    private final JSONObject db;
    private final Map<String, JSONObject> sids = new ConcurrentHashMap<>(), devices = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, Set<WebSocket>> sockets = new ConcurrentHashMap<>();
    private final CountDownLatch wsUp = new CountDownLatch(1);
    private final HttpServer http;
    private final WebSocketServer ws;
    private final ServerSocket front;

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        db = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        http = HttpServer.create(new InetSocketAddress(LOOP, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(StubServer::bg);
        http.start();
        ws = new WebSocketServer(new InetSocketAddress(LOOP, 0)) {
            public void onOpen(WebSocket c, ClientHandshake h) {
                Map<String, String> q = form(h.getResourceDescriptor().replaceFirst("^[^?]*\\??", ""));
                String key = q.get("appKey") + "/" + q.get("userId");
                c.setAttachment(key);
                sockets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(c);
            }
            public void onClose(WebSocket c, int code, String reason, boolean remote) {
                Set<WebSocket> s = sockets.get((String) c.getAttachment());
                if (s != null) s.remove(c);
            }
            public void onMessage(WebSocket c, String m) { }
            public void onError(WebSocket c, Exception e) { if (c == null) wsUp.countDown(); }
            public void onStart() { wsUp.countDown(); }
        };
        ws.setDaemon(true);
        ws.setReuseAddr(true);
        ws.start();
        try {
            wsUp.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        front = new ServerSocket(port, 50, LOOP);
        bg(this::accept);
    }

    public int port() { return front.getLocalPort(); }

    public String address() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        close(front);
        http.stop(0);
        try {
            ws.stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The body last PUT under this path (OSS upload), or null. */
    public byte[] stored(String path) { return objects.get(path); }

    /** The device info last reported for this app and user, or null. */
    public JSONObject device(String appName, long userId) { return devices.get(appName + "/" + userId); }

    /** The login code last issued for this account and not yet used, or null. */
    public String code(String account) { return codes.get(account); }

    /** Open push sockets of this user. */
    public int sockets(String appKey, long userId) { return sockets.getOrDefault(appKey + "/" + userId, Collections.emptySet()).size(); }

    /** Sends msg to every open push socket of this user; returns how many got it. */
    public int send(String appKey, long userId, JSONObject msg) {
        int n = 0;
        for (WebSocket s : sockets.getOrDefault(appKey + "/" + userId, Collections.emptySet())) {
            if (s.isOpen()) {
                s.send(msg.toJSONString());
                n++;
            }
        }
        return n;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).address());
        Thread.currentThread().join();
    }

    // ---- the front: reads the request line, then pipes the connection to the websocket or the HTTP server

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                bg(() -> route(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void route(Socket s) {
        try {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0 && b != '\n'; ) line.write(b);
            line.write('\n');
            String[] w = line.toString("ISO-8859-1").split(" ");
            Socket t = new Socket(LOOP, w.length > 1 && w[1].startsWith("/push-server/ws") ? ws.getPort() : http.getAddress().getPort());
            t.getOutputStream().write(line.toByteArray());
            AtomicInteger open = new AtomicInteger(2);
            bg(() -> pipe(in, t, s, open));
            pipe(t.getInputStream(), s, t, open);
        } catch (IOException e) {
            close(s);
        }
    }

    private static void pipe(InputStream in, Socket to, Socket from, AtomicInteger open) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
            if (open.decrementAndGet() > 0) return;
        } catch (IOException e) {
            // either side went away
        }
        close(to);
        close(from);
    }

    // ---- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            serve(x);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void serve(HttpExchange x) throws IOException {
        String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
        String host = "http://" + x.getRequestHeaders().getFirst("Host");
        byte[] body = read(x.getRequestBody());
        if (m.equals("PUT")) {
            objects.put(objectKey(x, p), body);
            x.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            send(x, 200, null, new byte[0]);
            return;
        }
        if (p.equals("/package.json")) {
            JSONArray a = new JSONArray();
            for (Object o : db.getJSONArray("sites")) {
                JSONObject s = new JSONObject(true);
                s.putAll((JSONObject) o);
                s.put("download", host + "/packages/" + s.getString("name") + "-" + s.get("version") + ".zip");
                a.add(s);
            }
            send(x, 200, "application/json;charset=utf-8", new JSONObject(Collections.singletonMap("packages", a)).toJSONString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (m.equals("POST")) {
            Map<String, String> f = form(x.getRequestURI().getRawQuery());
            f.putAll(form(new String(body, StandardCharsets.UTF_8)));
            JSONObject q = f.get("_json") == null ? null : JSON.parseObject(f.get("_json"), Feature.OrderedField);
            String sid = f.get("sid");
            try {
                Object d = api(p, q == null ? new JSONObject() : q, f, sid == null ? null : sids.get(sid), host);
                if (d != null) reply(x, "success", "ok", d, f.get("md5"));
                else send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } catch (Reply r) {
                reply(x, r.code, r.getMessage(), null, null);
            }
            return;
        }
        Matcher mt = ZIP.matcher(p);
        JSONObject app = db.getJSONObject("app");
        if (mt.matches() && site(mt.group(1), mt.group(2))) {
            send(x, 200, "application/zip", zip(new File(dir, "webapp/" + mt.group(1))));
        } else if (p.equals("/app/zlw-" + app.getString("versionName") + ".apk")) {
            // The APK served here is 40 KiB of pseudo-random bytes seeded by the path's hash, so
            // repeated downloads match byte for byte, but it is not a valid Android package, since
            // a real APK is a ZIP archive and this body has no ZIP structure.
            byte[] apk = new byte[40 * 1024];
            new Random(p.hashCode()).nextBytes(apk);
            send(x, 200, "application/vnd.android.package-archive", apk);
        } else {
            mt = DEV.matcher(p);
            File file = p.startsWith("/img/") ? new File(dir, p) : mt.matches() ? new File(dir, "webapp/" + mt.group(1) + "/" + mt.group(2)) : null;
            byte[] o = objects.get(objectKey(x, p));
            if (file != null && !p.contains("..") && file.isFile()) {
                String type = URLConnection.guessContentTypeFromName(p);
                send(x, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
            } else if (o != null) {
                send(x, 200, "application/octet-stream", o);
            } else {
                send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The reply's data for an API path, null for an unknown path; throws Reply for other codes. */
    private Object api(String p, JSONObject q, Map<String, String> f, JSONObject user, String host) {
        JSONObject d = new JSONObject(true);
        switch (p) {
            case "/config/info/v1": {
                JSONObject a = db.getJSONObject("app"), app = new JSONObject(true);
                int v = q.getIntValue("version");
                app.put("hasNew", v < a.getIntValue("versionCode"));
                app.put("force", v < a.getIntValue("minVersionCode"));
                app.put("url", host + "/app/zlw-" + a.getString("versionName") + ".apk");
                app.put("info", a.getString("info"));
                d.put("app", app);
                return d;
            }
            case "/main/info/v1":
            case "/publish/category/info/v1": {
                String k = p.startsWith("/main") ? "mainArray" : "categoryArray";
                d.put(k, abs(db.get(k), host));
                return d;
            }
            case "/customer/info/v1": {
                JSONObject u = need(user);
                JSONArray orgs = u.getJSONArray("orgs");
                d.put("userId", u.get("userId"));
                d.put("name", u.getString("name"));
                d.put("mobile", u.getString("account"));
                d.put("imageUrl", abs(u.get("imageUrl"), host));
                d.put("orgName", orgs.isEmpty() ? "" : orgs.getJSONObject(0).getString("orgName"));
                d.putAll((JSONObject) abs(db.get("service"), host));
                return d;
            }
            case "/customer/org/list/v1":
                d.put("orgArray", abs(need(user).get("orgs"), host));
                return d;
            case "/code/login/v1": {
                String account = q.getString("account");
                if (findUser(account) == null) throw new Reply("failed", "账号不存在");
                String c = String.format("%06d", RND.nextInt(1000000));
                codes.put(account, c);
                System.out.println("[stub] code for " + account + ": " + c);
                return d;
            }
            case "/project/account/login/v1": {
                String account = q.getString("account"), pw = q.getString("password"), c = q.getString("code");
                JSONObject u = findUser(account);
                if (u == null || !(pw != null && pw.equals(u.getString("password")) || c != null && codes.remove(account, c))) {
                    throw new Reply("failed", "账号或密码错误");
                }
                String sid = UUID.randomUUID().toString().replace("-", "");
                sids.put(sid, u);
                JSONObject pu = new JSONObject(true);
                pu.put("newSid", sid);
                pu.put("userId", u.get("userId"));
                d.put("projectUser", pu);
                return d;
            }
            case "/user/swList/v1": {
                JSONArray all = db.getJSONArray("swArray"), mine = new JSONArray();
                for (Object o : all) {
                    if (user != null && user.getJSONArray("swIds").contains(((JSONObject) o).get("swId"))) mine.add(o);
                }
                d.put("userSwArray", abs(mine, host));
                d.put("swArray", abs(all, host));
                return d;
            }
            case "/push-server/http/api/device/update/v1":
                devices.put(q.getString("appName") + "/" + q.getLongValue("userId"), q);
                return d;
            case "/push-server/http/api/message/send/v1":
                d.put("sent", send(f.get("appKey"), Long.parseLong(f.get("userId").trim()), q));
                return d;
            default:
                return null;
        }
    }

    private JSONObject findUser(String account) {
        for (Object o : db.getJSONArray("users")) {
            if (((JSONObject) o).getString("account").equals(account)) return (JSONObject) o;
        }
        return null;
    }

    private static JSONObject need(JSONObject user) {
        if (user == null) throw new Reply("unlogin", "请先登录");
        return user;
    }

    private boolean site(String name, String version) {
        for (Object o : db.getJSONArray("sites")) {
            JSONObject s = (JSONObject) o;
            if (s.getString("name").equals(name) && s.getString("version").equals(version)) return true;
        }
        return false;
    }

    /** A copy of o where each string starting with / is made absolute against host. */
    private static Object abs(Object o, String host) {
        if (o instanceof String && ((String) o).startsWith("/")) return host + o;
        if (o instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (Object e : (JSONArray) o) a.add(abs(e, host));
            return a;
        }
        if (o instanceof JSONObject) {
            JSONObject j = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) j.put(e.getKey(), abs(e.getValue(), host));
            return j;
        }
        return o;
    }

    /** Path of an OSS object; a Host like bucket.127.0.0.1:PORT puts /bucket in front. */
    private static String objectKey(HttpExchange x, String p) {
        String h = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        return h.matches("[^.]+\\.(127\\.0\\.0\\.1|localhost)") ? "/" + h.substring(0, h.indexOf('.')) + p : p;
    }

    private static byte[] zip(File root) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b); Stream<Path> files = Files.walk(root.toPath())) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                z.putNextEntry(new ZipEntry(root.toPath().relativize(f).toString().replace('\\', '/')));
                z.write(Files.readAllBytes(f));
            }
        }
        return b.toByteArray();
    }

    private static void reply(HttpExchange x, String code, String msg, Object data, String clientMd5) throws IOException {
        String md5 = data == null ? null : md5(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
        if (md5 != null && md5.equals(clientMd5)) {
            code = "unmodifyed";
            data = null;
        }
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        r.put("md5", md5);
        r.put("data", data);
        send(x, 200, "application/json;charset=utf-8", JSON.toJSONString(r, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                try {
                    if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static String md5(byte[] b) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bg(Runnable r) {
        Thread t = new Thread(r, "zlwstub");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** A reply with a code other than success. */
    private static class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Reply(String code, String msg) {
            super(msg, null, false, false);
            this.code = code;
        }
    }
}
