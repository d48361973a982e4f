/*
 * Stands in for the app's internet hosts: one TLS server on 127.0.0.1:443 that routes by the Host
 * header to Gemini REST and the Gemini Live WebSocket (generativelanguage.googleapis.com), Groq
 * speech-to-text (api.groq.com), iApp speech-to-text (api.iapp.co.th), the key pairing relay
 * (pairing.example), the problem report server (reports.example), the update server
 * (car-updates.example) and the health server (health.example). The speech and model hosts answer
 * from the script in the public fields; the others are small working replacements. The JVM maps
 * those names to 127.0.0.1 through its hosts file and trusts the certificate made by the build
 * (BUILD_DIR/stubs, found next to the trust store). Every request is recorded.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds one TLS socket once per class loader, then gives each connection its own thread that reads
 * a single request and either upgrades it to the Live WebSocket or passes it to route, which
 * answers by Host header and path. The public script fields decide what the speech and model hosts
 * say, and every request, Live message, report, file and health post goes into the record
 * collections, which reset empties; start calls reset before it binds, so it must run before the
 * app makes any request.
 */
public final class Hosts {

    // ---- the script a run or test sets ----
    public static volatile String heard;
    public static volatile String reply;
    public static volatile String toolName;
    public static volatile String toolArgs;
    public static volatile String liveRefuse;
    public static volatile String healthConfig;
    public static final Set<String> geminiKeys = ConcurrentHashMap.newKeySet();
    public static final Set<String> groqKeys = ConcurrentHashMap.newKeySet();
    public static final Set<String> iappKeys = ConcurrentHashMap.newKeySet();

    // ---- what was received and stored ----
    public static final List<Req> requests = new CopyOnWriteArrayList<>();
    public static final List<String> liveSent = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public static final List<JSONObject> health = new CopyOnWriteArrayList<>();

    /** One received request; path is the request target with its query, headers are lower-case. */
    public static final class Req {
        public String host, method, path;
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        @Override public String toString() { return method + " " + host + path; }
    }

    /** A pairing slot: the app's public key, its poll token and the key the phone sent. */
    static final class Slot { String pub, token, ct; }
    static final Map<String, Slot> slots = new ConcurrentHashMap<>();

    static final String GEMINI = "generativelanguage.googleapis.com";
    static final String LIVE_PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";
    static final String BAD_KEY = "API key not valid. Please pass a valid API key.";
    // Key under which the listening socket is kept in the system properties, so a second class
    // loader in the same JVM (another Robolectric sandbox) can take the port over.
    static final String OWNER = "stubs.Hosts.server";
    static ServerSocket server;

    static { reset(); }

    /** Starts the server once per class loader and resets the script. */
    public static synchronized void start() {
        reset();
        if (server != null) return;
        try {
            File dir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(dir, "server.jks"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            Object old = System.getProperties().get(OWNER);
            if (old instanceof ServerSocket) ((ServerSocket) old).close();
            InetSocketAddress at = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443);
            ServerSocket ss;
            // Another test JVM on this machine may hold the port: wait for it (up to 10 min).
            for (int i = 0; ; i++) {
                ss = ctx.getServerSocketFactory().createServerSocket();
                ss.setReuseAddress(true);
                try { ss.bind(at, 50); break; }
                catch (BindException e) {
                    ss.close();
                    if (i == 0) System.err.println("stubs.Hosts: 127.0.0.1:443 busy, waiting");
                    if (i >= 3000) throw e;
                    Thread.sleep(200);
                }
            }
            System.getProperties().put(OWNER, ss);
            server = ss;
            ServerSocket bound = ss;
            Thread t = new Thread(() -> acceptLoop(bound), "stub-hosts");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            throw new IllegalStateException("stubs.Hosts: cannot start: " + e, e);
        }
    }

    public static synchronized void reset() {
        heard = "เปิดแอร์";
        reply = "ได้เลยค่ะ";
        toolName = null;
        toolArgs = "{}";
        liveRefuse = null;
        healthConfig = null;
        geminiKeys.clear(); geminiKeys.add("good-key");
        groqKeys.clear(); groqKeys.add("gsk_good");
        iappKeys.clear(); iappKeys.add("iapp-good");
        requests.clear(); liveSent.clear(); reports.clear(); files.clear(); health.clear();
        slots.clear();
    }

    /** The phone page's op: encrypts key with the public key of slot code and leaves it there. */
    public static void pairSend(String code, String key) {
        Slot s = slots.get(code);
        if (s == null) throw new IllegalStateException("no pairing slot " + code);
        try {
            PublicKey pub = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(s.pub)));
            Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
            c.init(Cipher.ENCRYPT_MODE, pub, new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            s.ct = Base64.getEncoder().encodeToString(c.doFinal(key.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("pairSend: " + e, e);
        }
    }

    // ---- HTTP ----

    static void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s), "stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!ss.isClosed()) System.err.println("stubs.Hosts accept: " + e);
            }
        }
    }

    /** One request per connection; the answer says Connection: close. */
    static void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            Req r = readRequest(in);
            if (r == null) return;
            requests.add(r);
            if (r.host.equals(GEMINI) && "websocket".equalsIgnoreCase(r.headers.get("upgrade"))
                    && r.path.split("\\?")[0].equals(LIVE_PATH)) {
                live(sock, in, out, r);
                return;
            }
            Object[] a = route(r);
            int code = (Integer) a[0];
            byte[] body = a[1] instanceof byte[] ? (byte[]) a[1]
                    : String.valueOf(a[1]).getBytes(StandardCharsets.UTF_8);
            String type = a[1] instanceof byte[] ? "application/octet-stream" : "application/json; charset=UTF-8";
            // Each answer closes the connection, so the app's client opens a new one for every
            // call here, while the real API hosts keep HTTP/1.1 connections open.
            out.write(("HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            if (!(e instanceof EOFException) && !(e instanceof javax.net.ssl.SSLException))
                System.err.println("stubs.Hosts: " + e);
        }
    }

    static Req readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        String[] rl = line.split(" ");
        Req r = new Req();
        r.method = rl[0];
        r.path = rl.length > 1 ? rl[1] : "/";
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        String host = r.headers.getOrDefault("host", "");
        r.host = host.replaceFirst(":\\d+$", "").toLowerCase();
        // The app's HttpURLConnection bodies always come with a Content-Length.
        if (r.headers.containsKey("content-length"))
            r.body = readN(in, Integer.parseInt(r.headers.get("content-length")));
        return r;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length < n) throw new EOFException();
        return b;
    }

    static String query(String path, String name) {
        int q = path.indexOf('?');
        if (q < 0) return null;
        for (String kv : path.substring(q + 1).split("&")) {
            int e = kv.indexOf('=');
            if (e > 0 && kv.substring(0, e).equals(name))
                return URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static String bearer(Req r) {
        String a = r.headers.get("authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
    }

    static Object[] ans(int code, Object body) { return new Object[]{code, body}; }

    static Object[] route(Req r) throws Exception {
        String p = r.path.split("\\?")[0];
        boolean post = r.method.equals("POST");
        switch (r.host) {
            case GEMINI: return gemini(r, p);
            case "api.groq.com":
                if (!post || !p.equals("/openai/v1/audio/transcriptions")) break;
                if (!groqKeys.contains(String.valueOf(bearer(r))))
                    return ans(401, new JSONObject().put("error", new JSONObject()
                            .put("message", "Invalid API Key").put("type", "invalid_request_error")
                            .put("code", "invalid_api_key")));
                // Whatever audio is uploaded, the answer is the scripted heard text, and the form
                // fields are not read at all, unlike Groq, which transcribes the file and rejects
                // a request without a model field.
                return ans(200, new JSONObject().put("text", heard));
            case "api.iapp.co.th":
                if (!post || !(p.equals("/v3/store/speech/speech-to-text/edge")
                        || p.equals("/v3/store/speech/speech-to-text/pro-v2"))) break;
                if (!iappKeys.contains(String.valueOf(r.headers.get("apikey"))))
                    return ans(401, new JSONObject().put("message", "Invalid API key"));
                // The uploaded audio is not read either: iApp would transcribe it, while this
                // answer always carries the scripted heard text as a single output entry.
                return ans(200, new JSONObject().put("output", new JSONArray()
                        .put(new JSONObject().put("text", heard))));
            case "pairing.example":
                if (post && p.equals("/api/pair")) return pair(new JSONObject(r.text()));
                break;
            case "reports.example":
                if (!post || !p.equals("/api/report")) break;
                reports.add(new JSONObject(r.text()));
                return ans(200, new JSONObject().put("id", "R" + reports.size()));
            case "car-updates.example": {
                byte[] f = files.get(p);
                if (r.method.equals("GET") && f != null) return ans(200, f);
                break;
            }
            case "health.example": {
                if (!post || !p.equals("/api/health")) break;
                health.add(new JSONObject(r.text()));
                JSONObject o = new JSONObject().put("stored", true);
                String cfg = healthConfig;
                if (cfg != null) o.put("config", new JSONObject(cfg));
                return ans(200, o);
            }
            default:
        }
        return ans(404, new JSONObject().put("error", new JSONObject().put("code", 404)
                .put("message", "Not found: " + r.method + " " + p)));
    }

    // ---- Gemini REST ----

    static final Pattern GENERATE = Pattern.compile("/v1beta/models/([^/:]+):generateContent");

    static Object[] gemini(Req r, String p) throws Exception {
        String key = r.headers.get("x-goog-api-key");
        if (key == null) key = query(r.path, "key");
        if (key == null) key = bearer(r);
        Matcher m = GENERATE.matcher(p);
        boolean list = r.method.equals("GET") && p.equals("/v1beta/models");
        boolean gen = r.method.equals("POST") && m.matches();
        if (!list && !gen) return ans(404, new JSONObject().put("error", new JSONObject()
                .put("code", 404).put("message", "Not found: " + p).put("status", "NOT_FOUND")));
        if (key == null || !geminiKeys.contains(key))
            return ans(400, new JSONObject().put("error", new JSONObject().put("code", 400)
                    .put("message", BAD_KEY).put("status", "INVALID_ARGUMENT")));
        if (list) {
            JSONArray ms = new JSONArray();
            // A fixed short list in one page with no nextPageToken and only names and methods,
            // unlike Gemini's models list, which pages its results and gives more fields for each
            // model.
            for (String n : new String[]{"gemini-flash-lite-latest", "gemini-flash-latest",
                    "gemini-2.5-flash-lite", "gemini-2.5-flash"})
                ms.put(new JSONObject().put("name", "models/" + n).put("supportedGenerationMethods",
                        new JSONArray().put("generateContent").put("countTokens")));
            ms.put(new JSONObject().put("name", "models/gemini-4-live")
                    .put("supportedGenerationMethods", new JSONArray().put("bidiGenerateContent")));
            return ans(200, new JSONObject().put("models", ms));
        }
        String body = r.text().replace("\\/", "/");
        JSONObject part;
        String tool = toolName;
        // The answer is chosen from markers found in the raw body text rather than from the
        // conversation, so a scripted tool call comes back on every request that holds no function
        // response, whatever the user asked.
        if ((body.contains("\"inline_data\"") || body.contains("\"inlineData\"")) && body.contains("\"audio/")) {
            String h = heard;
            part = new JSONObject().put("text", h.isEmpty() ? "[ไม่มีเสียงพูด]" : h);
        } else if (tool != null && !body.contains("functionResponse") && !body.contains("function_response")) {
            part = new JSONObject().put("functionCall", new JSONObject()
                    .put("name", tool).put("args", new JSONObject(toolArgs)));
        } else {
            part = new JSONObject().put("text", reply);
        }
        // Unlike Gemini, the answer carries no usageMetadata, and modelVersion is just the model
        // name taken from the path.
        return ans(200, new JSONObject()
                .put("candidates", new JSONArray().put(new JSONObject()
                        .put("content", new JSONObject().put("role", "model")
                                .put("parts", new JSONArray().put(part)))
                        .put("finishReason", "STOP").put("index", 0)))
                .put("modelVersion", m.group(1)));
    }

    // ---- pairing relay ----

    static Object[] pair(JSONObject q) throws Exception {
        SecureRandom rnd = new SecureRandom();
        switch (q.optString("op")) {
            case "open": {
                if (q.optString("pub").isEmpty()) return ans(400, new JSONObject().put("error", "pub required"));
                Slot s = new Slot();
                s.pub = q.getString("pub");
                s.token = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
                String code;
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 6; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32)));
                    code = b.toString();
                } while (slots.putIfAbsent(code, s) != null);
                return ans(200, new JSONObject().put("code", code).put("token", s.token).put("ttl", 600));
            }
            case "take": {
                Slot s = slots.get(q.optString("code"));
                if (s == null) return ans(404, new JSONObject().put("error", "no such code"));
                if (!s.token.equals(q.optString("token"))) return ans(403, new JSONObject().put("error", "bad token"));
                if (s.ct == null) return ans(200, new JSONObject());
                slots.remove(q.optString("code"));
                return ans(200, new JSONObject().put("ct", s.ct));
            }
            default:
                return ans(400, new JSONObject().put("error", "unknown op"));
        }
    }

    // ---- Gemini Live WebSocket (RFC 6455, server side) ----

    static void live(Socket sock, InputStream in, OutputStream out, Req r) throws Exception {
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                (r.headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                        .getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        sock.setSoTimeout(120000);
        String m = wsRead(in, out);
        if (m == null) return;
        String refuse = liveRefuse;
        if (refuse != null) {
            wsClose(out, 1008, refuse);
            // Wait for the app's close reply, so unread data does not reset the connection.
            sock.setSoTimeout(5000);
            while (wsRead(in, out) != null) { }
            return;
        }
        // The first message is not checked as a setup message, so any model or config gets
        // setupComplete, while the Live service rejects a setup it cannot accept.
        wsSend(out, "{\"setupComplete\":{}}");
        // Audio until the end of the user's stream.
        do {
            m = wsRead(in, out);
            if (m == null) return;
        } while (!m.contains("audioStreamEnd"));
        String h = heard, tool = toolName;
        // The input transcript comes once, in full, after the stream ends, where the Live service
        // sends transcription pieces while the audio is still arriving.
        wsSend(out, new JSONObject().put("serverContent", new JSONObject()
                .put("inputTranscription", new JSONObject().put("text", h))).toString());
        if (tool != null) {
            wsSend(out, new JSONObject().put("toolCall", new JSONObject().put("functionCalls",
                    new JSONArray().put(new JSONObject().put("id", "call-1").put("name", tool)
                            .put("args", new JSONObject(toolArgs))))).toString());
            do {
                m = wsRead(in, out);
                if (m == null) return;
            } while (!m.contains("toolResponse"));
            wsSend(out, "{\"serverContent\":{\"turnComplete\":true}}");
        }
        spoken(out);
        // Keep reading until the app closes; a nudge (text input) gets an empty turn.
        while ((m = wsRead(in, out)) != null)
            if (m.contains("\"text\"") && m.contains("realtimeInput"))
                wsSend(out, "{\"serverContent\":{\"turnComplete\":true}}");
    }

    /** The model's spoken reply: its transcript, a short quiet tone (PCM16 24 kHz), turn end. */
    static void spoken(OutputStream out) throws Exception {
        byte[] pcm = new byte[4800 * 2]; // 0.2 s
        for (int i = 0; i < 4800; i++) {
            int v = (int) (1000 * Math.sin(2 * Math.PI * 440 * i / 24000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        wsSend(out, new JSONObject().put("serverContent", new JSONObject()
                .put("outputTranscription", new JSONObject().put("text", reply))).toString());
        wsSend(out, new JSONObject().put("serverContent", new JSONObject().put("modelTurn",
                new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("inlineData",
                        new JSONObject().put("mimeType", "audio/pcm;rate=24000")
                                .put("data", Base64.getEncoder().encodeToString(pcm)))))))
                .toString());
        wsSend(out, "{\"serverContent\":{\"turnComplete\":true}}");
    }

    /** One whole client message (recorded in liveSent), or null on close or end of stream. */
    static String wsRead(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        for (;;) {
            int b0 = in.read(), b1 = in.read();
            if (b0 < 0 || b1 < 0) return null;
            int op = b0 & 0x0f;
            long len = b1 & 0x7f;
            if (len == 126) len = ((in.read() & 0xff) << 8) | (in.read() & 0xff);
            else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | (in.read() & 0xff); }
            // Unmasked client frames are accepted here, though RFC 6455 requires a server to close
            // the connection when a client frame comes without a mask.
            byte[] mask = (b1 & 0x80) != 0 ? readN(in, 4) : null;
            byte[] p = readN(in, (int) len);
            if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
            if (op == 8) {
                try { wsFrame(out, 8, p.length >= 2 ? new byte[]{p[0], p[1]} : new byte[0]); }
                catch (IOException ignored) { }
                return null;
            }
            if (op == 9) { wsFrame(out, 10, p); continue; }
            if (op == 10) continue;
            msg.write(p);
            if ((b0 & 0x80) != 0) {
                String s = msg.toString(StandardCharsets.UTF_8);
                liveSent.add(s);
                return s;
            }
        }
    }

    /** Server messages go as binary frames holding UTF-8 JSON, as Gemini sends them. */
    static void wsSend(OutputStream out, String s) throws IOException {
        wsFrame(out, 2, s.getBytes(StandardCharsets.UTF_8));
    }

    static void wsClose(OutputStream out, int code, String why) throws IOException {
        byte[] w = why.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[2 + Math.min(w.length, 123)];
        p[0] = (byte) (code >> 8);
        p[1] = (byte) code;
        System.arraycopy(w, 0, p, 2, p.length - 2);
        wsFrame(out, 8, p);
    }

    static void wsFrame(OutputStream out, int op, byte[] p) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x80 | op);
        if (p.length < 126) f.write(p.length);
        else if (p.length < 65536) { f.write(126); f.write(p.length >> 8); f.write(p.length); }
        else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) ((long) p.length >> (8 * i))); }
        f.write(p);
        out.write(f.toByteArray());
        out.flush();
    }
}
