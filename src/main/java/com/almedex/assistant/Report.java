/*
 * Builds and uploads a diagnostic report, but only after the user has accepted the current terms.
 * Consent and a generated car code are kept in the private "cfg" preferences. send reads the
 * newest part of the diagnostic log, topping it up from diag.old when it is short, and masks
 * key-like strings and long decimals. It then posts one JSON object with app, device and settings
 * details, and remembers the returned id as last_report.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * ระบบแจ้งปัญหาพร้อม log — ส่งท้าย diag.log (+ diag.old) และข้อมูลเครื่อง/แอพไปยังเซิร์ฟเวอร์รายงาน
 * ส่งได้เฉพาะเมื่อผู้ใช้ยอมรับข้อตกลงแล้ว
 */
public final class Report {
    /** ส่ง diag.log สูงสุดกี่ไบต์ (ท้ายไฟล์ = ใหม่สุด) */
    static final int MAX_LOG = 120 * 1024;
    /** เวอร์ชันข้อตกลง — ต้องยอมรับเวอร์ชันนี้ขึ้นไปจึงจะส่งได้ */
    static final int TERMS = 1;
    /**
     * Endpoint for the POST; any response other than 200 makes send throw.
     */
    static final String REPORT_URL = "https://reports.example/api/report";

    /**
     * Every preference read or written here goes through this "cfg" file, including lang,
     * voice_lang and the provider key entries read by send.
     */
    static SharedPreferences sp(Context c) { return c.getSharedPreferences("cfg", Context.MODE_PRIVATE); }

    // ── ความยินยอม/รหัสเครื่อง ──
    static boolean consented(Context c) { return sp(c).getInt("privacy_ok", 0) >= TERMS; }
    /**
     * Granting stores TERMS, so raising TERMS makes consented false until the user accepts again.
     * Withdrawing stores 0, turns off health_auto and err_shots in the same edit, and stops
     * Explorer before the edit is applied.
     */
    static void setConsent(Context c, boolean ok) {
        SharedPreferences.Editor e = sp(c).edit().putInt("privacy_ok", ok ? TERMS : 0);
        if (!ok) { e.putBoolean("health_auto", false).putBoolean("err_shots", false); } // เพิกถอน = ปิดสวิตช์ส่งอัตโนมัติ
        if (!ok) Explorer.stop("terms withdrawn");
        e.apply();
    }
    /** รหัสสั้น อ่านออกเสียงได้ เช่น J-7K2F — สร้างครั้งเดียวแล้วจำ แนบไปกับทุก report */
    static String carCode(Context c) {
        // A stored code is returned as is, so a code is generated once and then reused for every
        // report.
        SharedPreferences p = sp(c); String s = p.getString("car_code", null); if (s != null) return s;
        // The 32-character alphabet with 4 picks gives 32^4 = 1,048,576 possible codes.
        SecureRandom r = new SecureRandom(); String cs = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // ไม่มี I/O/0/1
        StringBuilder sb = new StringBuilder("J-"); for (int i = 0; i < 4; i++) sb.append(cs.charAt(r.nextInt(cs.length())));
        s = sb.toString(); p.edit().putString("car_code", s).apply(); return s;
    }

    /** ปิดบังความลับก่อนส่ง — gsk_/sk-or-/AIza/AQ./sb_ key, key/token=ค่า
     *  และตัดทศนิยมพิกัดให้เหลือ 2 ตำแหน่ง */
    static String scrub(String s) {
        // Prefix-specific patterns run before the generic key/token rule, which keeps the name and
        // separator and masks only the value. The last rule keeps two decimals when at least two
        // more digits follow: "13.756331" becomes "13.75" and "0.123456" becomes "0.12", but
        // "13.756" is left unchanged.
        return s.replaceAll("gsk_[A-Za-z0-9]+", "gsk_***")
                .replaceAll("sk-or-[A-Za-z0-9_-]+", "sk-or-***")
                .replaceAll("AIza[0-9A-Za-z_-]+", "AIza***")
                .replaceAll("AQ\\.[0-9A-Za-z_.-]+", "AQ.***")
                .replaceAll("(?i)(key|token|password|apikey)([=:]\\s*)\\S+", "$1$2***")
                .replaceAll("sb_(publishable|secret)_[A-Za-z0-9_-]+", "sb_***")
                .replaceAll("(-?\\d{1,3}\\.\\d{2})\\d{2,}", "$1");
    }

    /** อ่านท้ายไฟล์ ไม่เกิน max ไบต์ ตัดบรรทัดแรกที่ขาดทิ้งถ้าอ่านไม่ถึงต้นไฟล์ */
    static String tail(File f, int max) {
        if (f == null || !f.exists()) return "";
        try (RandomAccessFile rf = new RandomAccessFile(f, "r")) {
            // For a file shorter than max, start is 0 and the whole file is read. For example,
            // with len 200000 and max 122880, start is 77120 and 122880 bytes are read, so the int
            // cast never exceeds max.
            long len = rf.length(), start = Math.max(0, len - max);
            byte[] b = new byte[(int) (len - start)];
            rf.seek(start); rf.readFully(b);
            // A cut at start can fall mid-line or mid-character. The next step drops everything up
            // to the first newline; if there is no newline, the partial text is kept.
            String s = new String(b, "UTF-8");
            if (start > 0) { int nl = s.indexOf('\n'); if (nl >= 0) s = s.substring(nl + 1); }
            return s;
        } catch (Exception e) { return "(log unreadable: " + e + ")\n"; }
    }

    /**
     * Reads a system property through reflection; any failure yields "", so the vehicle and
     * firmware fields become empty instead of aborting send.
     */
    static String prop(String k) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, k);
        } catch (Exception e) { return ""; }
    }

    /** ส่ง report ขึ้นเซิร์ฟเวอร์ — คืน reportId ถ้าสำเร็จ */
    static String send(Context c, String reason) throws Exception {
        // Checked before any file is read, so nothing is collected or sent without consent.
        if (!consented(c)) throw new IllegalStateException("no consent");
        File f = Diag.file;
        String log = tail(f, MAX_LOG);
        // Example: if diag.log yields 30000 characters, which is below 61440, up to 92880 bytes
        // from the end of diag.old are placed before it, keeping the older text first.
        if (log.length() < MAX_LOG / 2 && f != null)   // log ปัจจุบันยังสั้น → เติมท้าย diag.old ไว้ข้างหน้า
            log = tail(new File(f.getParentFile(), "diag.old"), MAX_LOG - log.length()) + log;
        // "?" and 0 remain when the package lookup fails.
        String ver = "?"; int vc = 0;
        try { PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            ver = pi.versionName; vc = pi.versionCode; } catch (Exception ignored) {}
        SharedPreferences sp = sp(c);
        // "consent" is always true here because of the earlier check. "ai" lists only providers
        // whose key is non-empty, for example "groq gemini". Only the log text is passed through
        // scrub.
        byte[] body = new JSONObject()
                .put("app", "jarvis").put("consent", true).put("terms", TERMS).put("car", carCode(c))
                .put("version", ver).put("versionCode", vc).put("reason", reason)
                .put("vehicle", prop("ro.vehicle.type"))
                .put("firmware", prop("ro.build.display.id"))
                .put("android", Build.VERSION.SDK_INT)
                .put("model", Build.MODEL)
                .put("missing", String.join(", ", SelfSetup.missing(c)))
                .put("menu_lang", sp.getString("lang", "en")).put("voice_lang", sp.getString("voice_lang", "th"))
                // ส่งเฉพาะชื่อ provider ที่ตั้งคีย์ไว้ ไม่ส่งตัวคีย์
                .put("ai", (sp.getString("groq_key", "").isEmpty() ? "" : "groq ")
                     + (sp.getString("or_key", "").isEmpty() ? "" : "openrouter ")
                     + (sp.getString("key", "").isEmpty() ? "" : "gemini"))
                .put("upd_channel", sp.getString("upd_channel", ""))
                .put("log", scrub(log))
                .toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
        // The connect timeout is 10 s and the read timeout 30 s. Fixed-length streaming sends
        // exactly body.length bytes.
        conn.setConnectTimeout(10000); conn.setReadTimeout(30000); conn.setDoOutput(true); conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11) JarvisAI-Report");
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream o = conn.getOutputStream()) { o.write(body); }
        int code = conn.getResponseCode();
        // A non-200 status throws "HTTP <code>", so last_report is left unchanged on failure.
        if (code != 200) throw new Exception("HTTP " + code);
        // The response must be JSON with a string "id"; getString throws when it is absent.
        String id = new JSONObject(Updater.readAll(conn.getInputStream())).getString("id");
        Diag.w("report sent: " + id + " (" + reason + ", " + body.length / 1024 + " KB)");
        // Written only after a successful upload and a parsed id.
        sp.edit().putString("last_report", id).apply();
        return id;
    }

}
