/* A stand-in for the device's adbd: the unit's own ADB daemon in tcpip mode on 127.0.0.1:5555.
 * It speaks the ADB wire protocol (24-byte little-endian headers; CNXN, AUTH, OPEN, OKAY, WRTE,
 * CLSE). AUTH sends a random token and accepts a signature from a trusted key; an offered public
 * key is trusted when userAllows (the "allow USB debugging" answer), and the connection is dropped
 * when not. OPEN "shell:" and "exec:" streams carry out the few commands the app sends against the
 * Robolectric device it runs beside, and record them in commands.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Adbd {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int TOKEN = 1, SIGNATURE = 2, RSAPUBLICKEY = 3;
    static final int VERSION = 0x01000001, MAX_DATA = 256 * 1024;
    static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};

    /** The "allow USB debugging" dialog's answer when a key is offered. */
    public static volatile boolean userAllows = true;
    /** Every command received on a shell: or exec: stream. */
    public static final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** What `dumpsys … car_service` prints (before any grep). */
    public static volatile String carServiceDump = "";

    static final Set<PublicKey> trusted = new CopyOnWriteArraySet<>();
    static volatile Application app;
    static ServerSocket server;

    public static synchronized void start(Application a) {
        app = a;
        if (server != null && !server.isClosed()) return;
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5555));
            server = ss;
        } catch (IOException e) { throw new IllegalStateException("adbd stand-in: cannot bind 5555", e); }
        ServerSocket ss = server;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Thread c = new Thread(() -> serve(s), "adbd-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { /* closed */ }
            }
        }, "adbd");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) {}
        server = null;
    }

    public static void reset() {
        trusted.clear();
        commands.clear();
        userAllows = true;
        carServiceDump = "";
    }

    // ── one connection ──

    static final class Msg { int cmd, arg0, arg1; byte[] data; }

    static void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            Msg m = read(in);
            if (m.cmd != CNXN) return;
            if (!auth(in, out)) return;
            // The banner is fixed and the client's CNXN version and payload limit are never read.
            // Real adbd reports the device's own properties and uses the smaller of both sides'
            // payload limits.
            send(out, CNXN, VERSION, MAX_DATA, "device::ro.product.name=robolectric;features=cmd,shell_v2\0"
                    .getBytes(StandardCharsets.UTF_8));
            int nextId = 1;
            // open streams: the client's id → [our id, command, expected stdin bytes, stdin so far]
            Map<Integer, Object[]> open = new HashMap<>();
            while (true) {
                m = read(in);
                if (m.cmd == OPEN) {
                    String svc = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
                    int id = nextId++;
                    String cmd;
                    // Only shell: and exec: services open here. Others that adbd serves, such as
                    // sync:, tcp:, and the shell,v2 form that the shell_v2 feature invites, are
                    // answered with CLSE.
                    if (svc.startsWith("shell:")) cmd = svc.substring(6);
                    else if (svc.startsWith("exec:")) cmd = svc.substring(5);
                    else { send(out, CLSE, 0, m.arg0, null); continue; }
                    commands.add(cmd);
                    send(out, OKAY, id, m.arg0, null);
                    long stdin = stdinSize(cmd);
                    // Stdin is collected only for install commands with -S. For any other command
                    // the stream is already closed, and written bytes are dropped without an OKAY,
                    // whereas adbd would pipe them to the process.
                    if (stdin > 0) open.put(m.arg0, new Object[]{id, cmd, stdin, new ByteArrayOutputStream()});
                    else finish(out, id, m.arg0, run(cmd, null));
                } else if (m.cmd == WRTE) {
                    Object[] st = open.get(m.arg0);
                    if (st == null) continue;
                    ByteArrayOutputStream got = (ByteArrayOutputStream) st[3];
                    got.write(m.data);
                    send(out, OKAY, (Integer) st[0], m.arg0, null);
                    if (got.size() >= (Long) st[2]) {
                        open.remove(m.arg0);
                        finish(out, (Integer) st[0], m.arg0, run((String) st[1], got.toByteArray()));
                    }
                } else if (m.cmd == CLSE) {
                    open.remove(m.arg0);
                }
                // OKAY: the client took our WRTE
            }
        } catch (Exception e) { /* the client went away */ }
    }

    /** Token, signature check, and the key offer; false drops the connection. */
    static boolean auth(DataInputStream in, OutputStream out) throws Exception {
        SecureRandom rnd = new SecureRandom();
        while (true) {
            byte[] token = new byte[20];
            rnd.nextBytes(token);
            send(out, AUTH, TOKEN, 0, token);
            Msg m = read(in);
            if (m.cmd != AUTH) return false;
            if (m.arg0 == SIGNATURE) {
                for (PublicKey k : trusted) if (verify(k, token, m.data)) return true;
                continue;   // refused: a new token, as adbd does
            }
            if (m.arg0 != RSAPUBLICKEY) return false;
            PublicKey k = parseKey(m.data);
            if (!userAllows) return false;
            trusted.add(k);
            return true;
        }
    }

    static boolean verify(PublicKey k, byte[] token, byte[] sig) {
        try {
            Signature v = Signature.getInstance("NONEwithRSA");
            v.initVerify(k);
            v.update(SHA1_INFO);
            v.update(token);
            return v.verify(sig);
        } catch (Exception e) { return false; }
    }

    /** Android's RSAPublicKey struct (len, n0inv, n, rr, exponent), base64, then " name\0". */
    static PublicKey parseKey(byte[] data) throws Exception {
        String s = new String(data, StandardCharsets.UTF_8).replace("\0", "").trim();
        int sp = s.indexOf(' ');
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(sp < 0 ? s : s.substring(0, sp)))
                .order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();   // n0inv
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < words; i++)
            n = n.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
        b.position(b.position() + words * 4);   // rr
        int e = b.getInt();
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(e)));
    }

    static void finish(OutputStream out, int id, int peer, String output) throws IOException {
        byte[] b = output.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i += MAX_DATA)
            send(out, WRTE, id, peer, java.util.Arrays.copyOfRange(b, i, Math.min(b.length, i + MAX_DATA)));
        send(out, CLSE, id, peer, null);
    }

    // ── commands against the Robolectric device ──

    static final Pattern INSTALL = Pattern.compile("(?:cmd package|pm) install .*-S (\\d+).*");
    static final Pattern GREP = Pattern.compile("\\|\\s*grep\\s+(-\\w+\\s+)*'([^']*)'\\s*$");

    static long stdinSize(String cmd) {
        Matcher m = INSTALL.matcher(cmd);
        return m.matches() ? Long.parseLong(m.group(1)) : 0;
    }

    /**
     * No shell runs: a handful of fixed command forms act on the Robolectric device, and only a
     * trailing grep on car_service output is honoured. Anything else, even a real binary, gets the
     * not-found text.
     */
    static String run(String cmd, byte[] stdin) {
        Application a = app;
        ContentResolver cr = a.getContentResolver();
        String[] w = cmd.trim().split("\\s+");
        try {
            if (cmd.contains("car_service")) {
                String dump = carServiceDump == null ? "" : carServiceDump;
                Matcher g = GREP.matcher(cmd);
                if (!g.find()) return dump;
                Pattern p = Pattern.compile(g.group(2), Pattern.CASE_INSENSITIVE);
                StringBuilder sb = new StringBuilder();
                for (String line : dump.split("\n")) if (p.matcher(line).find()) sb.append(line).append('\n');
                return sb.toString();
            }
            if (stdin != null) return install(a, stdin);
            if (w.length >= 4 && w[0].equals("pm") && w[1].equals("grant")) {
                shadowOf(a).grantPermissions(w[3]);
                return "";
            }
            if (w.length >= 4 && w[0].equals("settings")) {
                String key = w[3];
                if (w[1].equals("get")) {
                    String v = w[2].equals("global") ? Settings.Global.getString(cr, key)
                            : w[2].equals("system") ? Settings.System.getString(cr, key)
                            : Settings.Secure.getString(cr, key);
                    return (v == null ? "null" : v) + "\n";
                }
                if (w[1].equals("put") && w.length >= 5) {
                    String v = unquote(cmd.trim().split("\\s+", 5)[4]);
                    if (w[2].equals("global")) Settings.Global.putString(cr, key, v);
                    else if (w[2].equals("system")) Settings.System.putString(cr, key, v);
                    else Settings.Secure.putString(cr, key, v);
                    return "";
                }
            }
            if (w.length >= 5 && w[0].equals("appops") && w[1].equals("set")) {
                if (w[3].equals("SYSTEM_ALERT_WINDOW")) ShadowSettings.setCanDrawOverlays(w[4].equals("allow"));
                return "";
            }
            if (w.length >= 4 && w[0].equals("cmd") && w[1].equals("notification") && w[2].equals("allow_listener")) {
                String old = Settings.Secure.getString(cr, "enabled_notification_listeners");
                if (old == null || old.isEmpty()) old = w[3];
                else if (!old.contains(w[3])) old = old + ":" + w[3];
                Settings.Secure.putString(cr, "enabled_notification_listeners", old);
                return "";
            }
            if (w.length >= 4 && w[0].equals("dumpsys") && w[1].equals("deviceidle") && w[2].equals("whitelist")) {
                String pkg = w[3].substring(1);
                shadowOf((PowerManager) a.getSystemService(PowerManager.class))
                        .setIgnoringBatteryOptimizations(pkg, w[3].startsWith("+"));
                return (w[3].startsWith("+") ? "Added: " : "Removed: ") + pkg + "\n";
            }
            return "/system/bin/sh: " + w[0] + ": inaccessible or not found\n";
        } catch (Exception e) {
            return "Exception occurred while executing '" + w[0] + "':\n" + e + "\n";
        }
    }

    /** pm's replace install: the streamed APK is parsed and its package put in the package manager. */
    static String install(Application a, byte[] apk) throws IOException {
        File f = File.createTempFile("adbd-install", ".apk");
        try {
            Files.write(f.toPath(), apk);
            PackageInfo pi = a.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
            if (pi == null) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse]\n";
            // The parsed package is added to the shadow package manager without the signature and
            // version checks that pm applies to a replace install.
            shadowOf(a.getPackageManager()).installPackage(pi);
            return "Success\n";
        } finally { f.delete(); }
    }

    static String unquote(String v) {
        v = v.trim();
        if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\"")))
            return v.substring(1, v.length() - 1);
        return v;
    }

    // ── messages ──

    static synchronized void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        if (data == null) data = new byte[0];
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        out.write(h.array());
        out.flush();
    }

    static Msg read(DataInputStream in) throws IOException {
        byte[] hb = new byte[24];
        in.readFully(hb);
        ByteBuffer h = ByteBuffer.wrap(hb).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = h.getInt(); m.arg0 = h.getInt(); m.arg1 = h.getInt();
        int len = h.getInt();
        h.getInt();
        if (h.getInt() != ~m.cmd || len < 0 || len > MAX_DATA) throw new IOException("bad header");
        m.data = new byte[len];
        in.readFully(m.data);
        return m;
    }
}
