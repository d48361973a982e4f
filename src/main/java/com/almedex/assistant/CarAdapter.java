/*
 * Talks to the car adapter service through raw Binder transactions. rootBinder binds to the
 * service once and waits up to 4 seconds for the connection. service then asks that root binder
 * for a named sub-service binder and caches the hvac, cabin and body ones. call and its float and
 * quiet variants write an interface token and int arguments, send a transaction code and read one
 * reply value. The typed wrappers fix the service name and descriptor. tyreTemps polls until each
 * wheel is read, read replays a text spec, and probe logs a batch of readings.
 */
package com.almedex.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** car adapter — bind service แล้ว transact ตรงๆ */
public class CarAdapter {
    static final String TAG = "AlmeDex";
    /**
     * Used both as the bind Intent action and as the interface token of the name-lookup
     * transaction in service.
     */
    static final String ROOT = "com.ts.lib.caradapter.ICarAdapterService";
    /**
     * Static binder cache shared by every caller. service reuses an entry while its binder is
     * alive, and rootBinder clears hvac and cabin after a fresh bind so they are fetched again
     * from the new root.
     */
    static IBinder root, hvac, cabin, body;
    static final Object lock = new Object();
    /** The connection of the last bind; rootBinder unbinds it before it binds again. */
    static ServiceConnection bound;

    /**
     * Returns the cached root while it is alive. Otherwise it binds with BIND_AUTO_CREATE and
     * blocks this thread until onServiceConnected counts the latch down or 4 seconds pass. A
     * refused bind or a timeout throws; the next call unbinds that connection, as it does one
     * whose binder died, before binding again. Holding lock for the whole wait stops two concurrent
     * callers from starting two binds.
     */
    static IBinder rootBinder(Context ctx) throws Exception {
        synchronized (lock) {
            if (root != null && root.isBinderAlive()) return root;
            CountDownLatch latch = new CountDownLatch(1);
            ServiceConnection conn = new ServiceConnection() {
                public void onServiceConnected(ComponentName n, IBinder b) {
                    // root is assigned before countDown, so the waiting thread reads the new
                    // binder when await returns.
                    root = b; latch.countDown();
                }
                // Clearing these forces the next rootBinder call to bind again and the next
                // service call to fetch the sub-services again.
                public void onServiceDisconnected(ComponentName n) { root = null; hvac = null; cabin = null; }
            };
            // Setting the package and class makes the Intent explicit, so it targets that one
            // component.
            Intent it = new Intent(ROOT).setClassName("com.ts.appservice.caradapter", "com.ts.appservice.caradapter.CarAdapterService");
            if (bound != null) try { ctx.getApplicationContext().unbindService(bound); } catch (Exception ignored) { }
            bound = conn;
            boolean ok = ctx.getApplicationContext().bindService(it, conn, Context.BIND_AUTO_CREATE);
            Log.w(TAG, "car adapter bind=" + ok);
            // If bindService returns false, the check short-circuits and throws without waiting on
            // the latch.
            if (!ok || !latch.await(4, TimeUnit.SECONDS)) throw new Exception("เชื่อมต่อระบบรถไม่ได้");
            hvac = null; cabin = null;
            return root;
        }
    }

    /** ขอบริการย่อยด้วยชื่อ แล้ว cache (hvac / cabin / body) */
    static IBinder service(Context ctx, String name) throws Exception {
        // Only hvac, cabin and body are cached. Other names such as general or setting go through
        // the root lookup on every call.
        if (name.equals("hvac")   && hvac   != null && hvac.isBinderAlive())   return hvac;
        if (name.equals("cabin")  && cabin  != null && cabin.isBinderAlive())  return cabin;
        if (name.equals("body")   && body   != null && body.isBinderAlive())   return body;
        IBinder r = rootBinder(ctx);
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            // The lookup request is the ROOT token followed by the service name, sent as
            // transaction 2.
            data.writeInterfaceToken(ROOT);
            data.writeString(name);
            r.transact(2, data, reply, 0);
            // If the remote side reported an exception, readException throws it here before the
            // binder is read.
            reply.readException();
            IBinder b = reply.readStrongBinder();
            // A null binder means the root does not offer that name. Nothing is cached and the
            // caller gets an exception.
            if (b == null) throw new Exception("ระบบรถไม่มีบริการ " + name);
            if (name.equals("hvac"))  hvac  = b;
            if (name.equals("cabin")) cabin = b;
            if (name.equals("body"))  body  = b;
            return b;
        } finally { data.recycle(); reply.recycle(); }
    }

    /** เรียก transaction ส่ง int ทุกตัวใน args — ret=true อ่าน int กลับ, false คืน 0 */
    public static int call(Context ctx, String svc, String iface, int txn, boolean ret, int... args) throws Exception {
        // For example, call(ctx, "cabin", CABIN, 152, true, 1, 2) writes the CABIN token, then 1
        // and then 2, sends transaction 152 and returns the int in the reply. With ret false the
        // reply is never read and 0 is returned.
        IBinder b = service(ctx, svc);
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(iface);
            // Arguments are written in the order given. With no varargs, only the token is sent.
            for (int a : args) data.writeInt(a);
            b.transact(txn, data, reply, 0);
            reply.readException();
            int v = ret ? reply.readInt() : 0;
            // Every call is logged with its service, code, arguments and result. callQuiet exists
            // to skip this in tight loops.
            Log.w(TAG, "car " + svc + "#" + txn + Arrays.toString(args) + " -> " + v);
            return v;
        } finally { data.recycle(); reply.recycle(); }
    }

    /* ── AC / HVAC ─────────────────────────────── */
    public static final String HVAC = "com.ts.lib.caradapter.hvac.IHvacAdapterService";
    /**
     * Transaction codes for the HVAC descriptor, passed as txn to hvacGet and hvacSet.
     */
    public static final int H_GET_AC_START = 23, H_START = 33, H_STOP = 34, H_GET_CYCLE = 13, H_SET_CYCLE = 24,
            H_GET_MAX_AC = 50, H_SET_MAX_AC = 51, H_GET_WIND_LEVEL = 40, H_SET_WIND_LEVEL = 38,
            H_GET_WIND_MODE = 14, H_GET_DEFROST_FRONT = 2, H_SET_DEFROST_FRONT = 42, H_SET_DEFROST_REAR = 43,
            H_GET_TEMP_MAIN = 15, H_GET_TEMP_DEPUTY = 16, H_GET_TEMP_OUT = 18, H_GET_TEMP_UNIT = 19,
            H_SET_TEMP_MAIN = 27, H_SET_TEMP_DEPUTY = 28, H_SET_TEMP_BOTH = 29;

    /** อ่าน HVAC (คืนเลขดิบ) */
    public static int hvacGet(Context ctx, int txn) throws Exception { return call(ctx, "hvac", HVAC, txn, true); }
    /** ตั้ง HVAC (set คืน int status ต้อง read ด้วย) */
    public static int hvacSet(Context ctx, int txn, int... a) throws Exception { return call(ctx, "hvac", HVAC, txn, true, a); }

    /* ── หน้าต่าง / กระจก / ซันรูฟ (cabin) ─────────────────────────────── */
    public static final String CABIN = "com.ts.lib.caradapter.cabin.ICabinService";
    /**
     * Transaction codes for the CABIN descriptor, used with cabinGet, cabinSet and cabinSetVoid.
     */
    public static final int C_GET_WIN_FL = 22, C_GET_WIN_FR = 23, C_GET_WIN_RL = 24, C_GET_WIN_RR = 25,
            C_SET_WIN_FL = 1, C_SET_WIN_FR = 2, C_SET_WIN_RL = 3, C_SET_WIN_RR = 4,
            C_GET_SUNROOF = 21, C_SET_SUNROOF = 12, C_GET_SUNSHADE = 26, C_SET_SUNSHADE = 10;
    // body: หน้าต่างแบบเปอร์เซ็นต์
    public static final String BODY = "com.ts.lib.caradapter.body.ICarBodyService";
    /**
     * Transaction codes for the BODY descriptor, used with bodyCall. probe also reads
     * B_WIN_PERCENT_CONFIG.
     */
    public static final int B_GET_WIN_FL = 70, B_GET_WIN_FR = 71, B_GET_WIN_RL = 72, B_GET_WIN_RR = 73,
            B_SET_WIN_FL = 77, B_SET_WIN_FR = 78, B_SET_WIN_RL = 79, B_SET_WIN_RR = 80,
            B_WIN_PERCENT_CONFIG = 515;

    /** อ่าน property ของ body (คืนเลขดิบ) */
    public static int bodyCall(Context ctx, int txn, int... a) throws Exception { return call(ctx, "body", BODY, txn, true, a); }

    /** หน้าต่าง/ซันรูฟ (cabin) */
    public static int cabinGet(Context ctx, int txn, int... a) throws Exception { return call(ctx, "cabin", CABIN, txn, true, a); }
    /**
     * Sends a single status int and reads no reply value, unlike cabinSet, which reads one back.
     */
    public static void cabinSetVoid(Context ctx, int txn, int status) throws Exception { call(ctx, "cabin", CABIN, txn, false, status); }

    /* ── เบาะ (setting) ─────────────────────────────── */
    public static final String SETTING = "com.ts.lib.caradapter.setting.ISettingService";
    /**
     * Codes for the setting service. That name is not cached, so every settingVoid call first
     * repeats the root lookup.
     */
    public static final int S_SEAT_RECALL_DRIVER = 172, S_SEAT_RECALL_PASSENGER = 173,
            S_SEAT_SAVE_DRIVER = 253, S_SEAT_SAVE_PASSENGER = 254;
    /* ── เบาะ vent/warm (cabin) ── */
    public static final int C_GET_SEAT_VENT = 151, C_SET_SEAT_VENT = 152,
            C_GET_SEAT_WARM = 153, C_SET_SEAT_WARM = 154;

    /**
     * Same path as cabinGet. The separate name only marks calls that change state.
     */
    public static int cabinSet(Context ctx, int txn, int... a) throws Exception { return call(ctx, "cabin", CABIN, txn, true, a); }
    /** void command (save/recall เบาะ) */
    public static void settingVoid(Context ctx, int txn, int... a) throws Exception { call(ctx, "setting", SETTING, txn, false, a); }

    /* ── ลมยาง / แบต / ระยะ / เลขไมล์ ─────────────────────────────── */
    public static final String GENERAL = "com.ts.lib.caradapter.general.ICarGeneralService";

    /** ลมยาง 4 ล้อ (ค่าดิบ /10) */
    public static float[] tyres(Context ctx) throws Exception {
        // Reads body transactions 344 to 347 in order, one per index, as floats and divides each
        // by 10. A raw value of 235 becomes 23.5.
        float[] p = new float[4];
        for (int i = 0; i < 4; i++) p[i] = callFloat(ctx, "body", BODY, 344 + i) / 10f;
        return p;
    }
    /** แบต */
    public static float battery(Context ctx) throws Exception { return callFloat(ctx, "general", GENERAL, 128); }
    /** ระยะวิ่งได้ */
    public static int range(Context ctx) throws Exception { return call(ctx, "general", GENERAL, 126, true); }
    /** เลขไมล์รวม */
    public static float odometer(Context ctx) throws Exception { return callFloat(ctx, "general", GENERAL, 139); }

    /** อุณหภูมิยางทั้ง 4 — อ่านล้อ (339) กับอุณหภูมิ (352) ซ้ำจนได้ครบ 4 ล้อหรือหมดเวลา ms
        ล้อที่ยังอ่านไม่ได้คงค่าจาก prev (หรือ Integer.MIN_VALUE) */
    public static int[] tyreTemps(Context ctx, int[] prev, long ms) throws Exception {
        // A clone is taken so the caller's prev array is never modified. Without prev, unread
        // wheels stay at Integer.MIN_VALUE.
        int[] t = prev != null ? prev.clone()
                : new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        // got tracks only the wheels read during this call. Values carried over from prev do not
        // count toward stopping the loop.
        boolean[] got = new boolean[4];
        long end = System.currentTimeMillis() + ms;
        // The loop ends once all four wheels are read or the deadline passes. With ms 0 or less,
        // it returns the copy of prev without any transaction.
        while (System.currentTimeMillis() < end && (!got[0] || !got[1] || !got[2] || !got[3])) {
            int wheel = callQuiet(ctx, 339);
            int temp = callQuiet(ctx, 352);
            // อ่านล้อซ้ำเพื่อยืนยันว่าอุณหภูมิเป็นของล้อเดียวกัน
            if (wheel == callQuiet(ctx, 339) && wheel >= 0 && wheel < 4 && temp > -40 && temp < 150) {
                t[wheel] = temp;
                got[wheel] = true;
            }
            // Pauses 60 ms between polls. An interrupt ends the loop and returns whatever has been
            // collected.
            try { Thread.sleep(60); } catch (InterruptedException e) { break; }
        }
        return t;
    }
    /** อ่าน int ตรงจาก body โดยไม่ log */
    static int callQuiet(Context ctx, int txn) throws Exception {
        // Same request shape as call with no arguments, always on body and always reading an int,
        // but without the log line.
        IBinder b = service(ctx, "body");
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(BODY);
            b.transact(txn, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally { data.recycle(); reply.recycle(); }
    }
    /** อุณหภูมิยางเรียกสด (สั้น) */
    public static int tyreTemp(Context ctx) throws Exception { return call(ctx, "body", BODY, 352, true); }

    /** ชื่อบริการ → interface descriptor */
    static String descriptor(String svc) {
        // Any name not listed falls through to the assist descriptor.
        switch (svc) {
            case "body": return "com.ts.lib.caradapter.body.ICarBodyService";
            case "general": return "com.ts.lib.caradapter.general.ICarGeneralService";
            case "setting": return "com.ts.lib.caradapter.setting.ISettingService";
            case "cabin": return "com.ts.lib.caradapter.cabin.ICabinService";
            case "hvac": return "com.ts.lib.caradapter.hvac.IHvacAdapterService";
            case "sensor": return "com.ts.lib.caradapter.sensor.ICarSensorService";
            case "drive_mode": return "com.ts.lib.caradapter.drivemode.IDriveModeService";
            case "cloud": return "com.ts.lib.caradapter.cloud.ICarCloudService";
            case "selfstudy": return "com.ts.lib.caradapter.selfstudy.ISelfStudyService";
            default: return "com.ts.lib.caradapter.assist.ICarAssistAdapterService";
        }
    }
    /** replay: "svc:txn:fmt[:intarg]"  fmt = i(int)|f(float)|a(array) → คืนค่าสด */
    public static String read(Context ctx, String spec) {
        // For example, "cabin:151:i:1" looks up cabin, writes its descriptor and the int 1, sends
        // transaction 151 and returns the reply int as text. Any failure, including a malformed
        // spec, returns "ERR " plus the message instead of throwing.
        try {
            String[] p = spec.split(":");
            IBinder b = service(ctx, p[0]);
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor(p[0]));
                // The fourth field is optional. When present, it is the single int argument.
                if (p.length > 3) data.writeInt(Integer.parseInt(p[3]));
                b.transact(Integer.parseInt(p[1]), data, reply, 0);
                reply.readException();
                // The format "a" reads an int array and "f" reads a float. Any other value reads
                // an int.
                return p[2].equals("a") ? Arrays.toString(reply.createIntArray())
                        : p[2].equals("f") ? String.valueOf(reply.readFloat())
                        : String.valueOf(reply.readInt());
            } finally { data.recycle(); reply.recycle(); }
        } catch (Exception e) { return "ERR " + e.getMessage(); }
    }

    /** เรียก transaction ไม่มีอาร์กิวเมนต์ คืน float */
    static float callFloat(Context ctx, String svc, String iface, int txn) throws Exception {
        // Like call without arguments, but reads a float reply and does not log.
        IBinder b = service(ctx, svc);
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        try { data.writeInterfaceToken(iface); b.transact(txn, data, reply, 0); reply.readException(); return reply.readFloat(); }
        finally { data.recycle(); reply.recycle(); }
    }


    /** ทดสอบค่าสถานะจริง (อ่านล้วน ไม่แตะอะไร) — ดูใน logcat */
    public static String probe(Context ctx) {
        // Each reading has its own try, so one failing service or code adds an ERR entry and the
        // rest still run.
        StringBuilder sb = new StringBuilder();
        // HVAC
        int[][] h = { {H_GET_AC_START},{H_GET_TEMP_MAIN},{H_GET_TEMP_DEPUTY},{H_GET_TEMP_OUT},{H_GET_TEMP_UNIT},
                {H_GET_WIND_LEVEL},{H_GET_WIND_MODE},{H_GET_CYCLE},{H_GET_DEFROST_FRONT},{H_GET_MAX_AC} };
        // The names line up by index with the codes in h.
        String[] hn = {"acStart","tempMain","tempDeputy","tempOut","tempUnit","windLevel","windMode","cycle","defrostFront","maxAc"};
        for (int i = 0; i < h.length; i++) try { sb.append(hn[i]).append('=').append(hvacGet(ctx, h[i][0])).append(' '); }
            catch (Exception e) { sb.append(hn[i]).append("=ERR(").append(e).append(") "); }
        // หน้าต่าง / ซันรูฟ
        int[] cw = { C_GET_WIN_FL, C_GET_WIN_FR, C_GET_WIN_RL, C_GET_WIN_RR, C_GET_SUNROOF, C_GET_SUNSHADE };
        String[] cn = {"winFL","winFR","winRL","winRR","sunroof","sunshade"};
        for (int i = 0; i < cw.length; i++) try { sb.append(cn[i]).append('=').append(cabinGet(ctx, cw[i])).append(' '); }
            catch (Exception e) { sb.append(cn[i]).append("=ERR(").append(e).append(") "); }
        // body: % หน้าต่าง + config
        int[] bb = { B_GET_WIN_FL, B_GET_WIN_FR, B_GET_WIN_RL, B_GET_WIN_RR, B_WIN_PERCENT_CONFIG };
        String[] bn = {"bodyWinFL","bodyWinFR","bodyWinRL","bodyWinRR","winPercentCfg"};
        for (int i = 0; i < bb.length; i++) try { sb.append(bn[i]).append('=').append(bodyCall(ctx, bb[i])).append(' '); }
            catch (Exception e) { sb.append(bn[i]).append("=ERR(").append(e).append(") "); }
        // เบาะ: ลมเย็น / อุ่น ของแต่ละที่นั่ง (area 0/1/2)
        for (int area = 0; area <= 2; area++) {
            // The seat area is sent as the only int argument to each vent and warm read.
            try { sb.append("seat").append(area).append("vent=").append(cabinGet(ctx, C_GET_SEAT_VENT, area)).append(' '); }
            catch (Exception e) { sb.append("ventERR "); }
            try { sb.append("seat").append(area).append("warm=").append(cabinGet(ctx, C_GET_SEAT_WARM, area)).append(' '); }
            catch (Exception e) { sb.append("warmERR "); }
        }
        // The whole summary goes to logcat in one line and is also returned to the caller.
        Log.w(TAG, "car probe: " + sb);
        return sb.toString();
    }
}
