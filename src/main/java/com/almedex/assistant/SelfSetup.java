package com.almedex.assistant;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * ตรวจและตั้งค่าสิทธิ์ที่แอพต้องใช้:
 *  1. ตรวจรายการที่ยังขาด (ไมค์/ตำแหน่ง/วงแหวนลอย/ตั้งค่าระบบ/สถานะนำทาง/ปุ่มพวงมาลัย/ตัวฟังเสียงหลัก/ทำงานเบื้องหลัง)
 *  2. ให้สิทธิ์ทั้งหมดผ่าน ADB ภายในเครื่อง: pm grant, appops, notification listener,
 *     voice_recognition_service, accessibility service, deviceidle whitelist
 *  3. microG: deviceidle whitelist ถ้าติดตั้งอยู่
 */
public final class SelfSetup {
    /** ชื่อแพ็กเกจ microG ที่ตรวจหา */
    static final String MICROG = "app.revanced.android.gms";

    /**
     * run calls step before each slow or interactive stage so the caller can show the user what is
     * happening.
     */
    public interface Progress { void step(String text); }

    // ── ชื่อแพ็กเกจ/คอมโพเนนต์ ──
    static String pkg(Context c) { return c.getPackageName(); }
    /**
     * The flattened "package/class" form is what the secure settings store, and it is matched
     * against them below.
     */
    static String listener(Context c) { return new ComponentName(c, NavListener.class).flattenToString(); }
    static String recognizer(Context c) { return new ComponentName(c, VoiceRecognitionService.class).flattenToString(); }
    static String a11y(Context c) { return new ComponentName(c, KeyListenerService.class).flattenToString(); }

    /**
     * Any lookup exception counts as not installed.
     */
    static boolean installed(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }
    static boolean has(Context c, String perm) {
        return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Substring match; an unset setting (null) counts as absent.
     */
    static boolean secureContains(Context c, String key, String token) {
        String v = Settings.Secure.getString(c.getContentResolver(), key);
        return v != null && v.contains(token);
    }

    /** รายการของที่ยังขาด (ว่าง = ตั้งค่าครบแล้ว) */
    @SuppressWarnings("deprecation")
    public static List<String> missing(Context c) {
        // Each label is user-visible text; an empty list means setup is complete, and run returns
        // early on it.
        List<String> m = new ArrayList<>();
        if (!has(c, Manifest.permission.RECORD_AUDIO)) m.add("ไมค์");
        // Location counts as granted only when both fine and background access are held.
        if (!(has(c, Manifest.permission.ACCESS_FINE_LOCATION)
                && has(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION))) m.add("ตำแหน่ง");
        if (!Settings.canDrawOverlays(c)) m.add("วงแหวนลอย");
        // AudioCapture.ctx is filled in when still null, before isByd is called.
        if (AudioCapture.ctx == null) AudioCapture.ctx = c.getApplicationContext();
        boolean byd = AudioCapture.isByd(); // รายการที่ต้องใช้ ADB ตรวจเฉพาะรถ BYD
        // On non-BYD units the secure-settings, steering-button, recognizer and microG items are
        // never listed. The notification listener and battery exemption are checked everywhere.
        if (byd && !has(c, Manifest.permission.WRITE_SECURE_SETTINGS)) m.add("ตั้งค่าระบบ");
        if (!secureContains(c, "enabled_notification_listeners", listener(c))) m.add("สถานะนำทาง");
        if (byd && !secureContains(c, "enabled_accessibility_services", a11y(c))) m.add("ปุ่มพวงมาลัย");
        String rec = Settings.Secure.getString(c.getContentResolver(), "voice_recognition_service");
        // Needs exact equality, because this setting holds a single component rather than a list.
        if (byd && (rec == null || !rec.equals(recognizer(c)))) m.add("ตัวฟังเสียงหลัก");
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // If PowerManager is unavailable, both battery-exemption items are skipped.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg(c))) m.add("ทำงานเบื้องหลัง");
        if (byd && pm != null && installed(c, MICROG)
                && !pm.isIgnoringBatteryOptimizations(MICROG)) m.add("microG ทำงานเบื้องหลัง");
        return m;
    }

    /** รันทั้งหมดแบบเงียบ คืนข้อความสรุป; ถ้า ADB ยังไม่ authorize → บอกวิธีทำ */
    @SuppressWarnings("deprecation")
    public static String run(Context c, Progress p) {
        // Returns before any ADB work when nothing is missing.
        List<String> before = missing(c);
        Diag.w("selfsetup: start, missing=" + before);
        if (before.isEmpty()) return "ตั้งค่าครบแล้วค่ะ ไม่ต้องทำอะไรเพิ่ม";

        // Becomes true only if this run opened the port, so finally closes only what this run
        // opened; a port that was already open stays open.
        boolean gateOpened = false;
        try {
            // 0) เปิดพอร์ต ADB ภายในรถถ้ายังปิดอยู่ (ปิดคืนตอนจบ)
            if (!AdbGate.portOpen()) {
                p.step("กำลังเปิดการเชื่อมต่อภายในรถ…");
                gateOpened = AdbGate.open(c);
            }
            // 1) ต่อ ADB ในเครื่องแล้วให้สิทธิ์ทั้งหมด
            p.step("ถ้ามีหน้าต่าง \"อนุญาตการแก้ไขข้อบกพร่อง\" ขึ้นบนจอ ให้ติ๊ก \"อนุญาตเสมอ\" แล้วกด \"อนุญาต\" (รอ 60 วินาที)");
            // try-with-resources closes the connection before the second missing check runs.
            try (AdbClient a = new AdbClient(c, AdbGate.HOST, AdbGate.PORT, true)) {
                p.step("กำลังให้สิทธิ์…");
                grantAll(c, a);
            }
        } catch (AdbClient.NotAuthorized na) {
            // Handled separately so the user gets the retry prompt instead of the generic failure
            // text.
            Diag.w("selfsetup: not authorised: " + na.getMessage());
            return "ยังไม่ได้กดอนุญาตบนหน้าต่างที่ขึ้นมา ลองกดตั้งค่าอัตโนมัติอีกครั้งนะคะ";
        } catch (Exception e) {
            Diag.w("selfsetup failed: " + e);
            return "ตั้งค่าอัตโนมัติไม่สำเร็จ (" + e.getMessage() + ") ใช้ตัวติดตั้งบนคอมพิวเตอร์จากเว็บจาร์วิสแทนได้ค่ะ";
        } finally {
            // Runs on every exit path, including the early returns from the catch blocks.
            if (gateOpened) AdbGate.close(c);
        }

        // Success is judged only by re-checking; partial success returns the remaining labels
        // joined with ", ".
        List<String> still = missing(c);
        Diag.w("selfsetup: done, still missing=" + still);
        if (still.isEmpty()) return "ตั้งค่าครบแล้วค่ะ จาร์วิสพร้อมใช้งาน";
        return "ตั้งค่าเกือบครบ ยังขาด: " + String.join(", ", still);
    }

    /** ให้สิทธิ์และตั้งค่าทั้งหมดผ่าน ADB shell */
    @SuppressWarnings("deprecation")
    static void grantAll(Context c, AdbClient a) throws Exception {
        String pkg = pkg(c);
        // The output of each command is not inspected. Only an exception from AdbClient.shell
        // stops the sequence. These steps run regardless of the BYD check in missing.
        for (String p : new String[]{"CALL_PHONE", "RECORD_AUDIO", "ACCESS_FINE_LOCATION",
                "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION", "WRITE_SECURE_SETTINGS"})
            sh(a, "pm grant " + pkg + " android.permission." + p);
        sh(a, "appops set " + pkg + " SYSTEM_ALERT_WINDOW allow");                  // วงแหวนลอย
        sh(a, "cmd notification allow_listener " + listener(c));                    // สถานะนำทาง
        sh(a, "settings put secure voice_recognition_service " + recognizer(c));    // ตัวฟังเสียงหลัก
        // Whitelisting exempts the app from device-idle restrictions; microG is added only when
        // installed.
        sh(a, "dumpsys deviceidle whitelist +" + pkg);                              // ยกเว้นการประหยัดแบตเตอรี่ (แอพ+microG)
        if (installed(c, MICROG))
            sh(a, "dumpsys deviceidle whitelist +" + MICROG);
        // ปุ่มพวงมาลัย — เพิ่ม KeyListenerService ต่อท้ายรายการ accessibility เดิม
        String compName = a11y(c);
        // The command prints the literal "null" when the setting is unset. Example: "a/b" becomes
        // "a/b:" + compName, while "null" or empty becomes just compName. Single quotes are
        // stripped so they cannot break the quoted shell argument.
        String acc = sh(a, "settings get secure enabled_accessibility_services").trim();
        if (!acc.contains(compName))
            sh(a, "settings put secure enabled_accessibility_services '"
                    + ((acc.isEmpty() || acc.equals("null")) ? compName : acc + ":" + compName).replace("'", "") + "'");
        // Written every time, even when the service was already listed.
        sh(a, "settings put secure accessibility_enabled 1");
    }

    // ── ADB shell ──

    static String sh(AdbClient a, String cmd) throws Exception {
        // The raw output is returned untrimmed; only the log copy is trimmed and flattened onto
        // one line.
        String out = a.shell(cmd);
        Diag.w("selfsetup: " + cmd + " -> " + out.trim().replace('\n', ' '));
        return out;
    }

}
