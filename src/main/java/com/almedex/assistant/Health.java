/*
 * Builds and sends an opt-in diagnostic report, then applies a signed reply. tick() is polled
 * often and cheaply decides whether a report is due, using consent, a start-up delay, the last
 * send time and the version code kept in the "cfg" preferences. runNow() guards with the shared
 * running flag, records the attempt and starts a background thread that calls collect(), post()
 * and finally apply(). apply() checks an ECDSA signature against the embedded key before it reads
 * anything, then enforces the car match, a rising sequence number, expiry and a whitelist of keys
 * and actions.
 */
package com.almedex.assistant;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.Signature;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Opt-in health report. With consent, the app periodically posts its versions, the self-test
 * results, which media and navigation apps resolve, and filtered log lines. The server may
 * answer with a signed config that sets a few whitelisted settings or triggers one-shot actions.
 * The app only pulls; nothing reaches in.
 */
public final class Health {

    static final String HEALTH_URL = "https://health.example/api/health";

    /**
     * Six hours in milliseconds: 6 × 3,600,000 = 21,600,000.
     */
    static final long EVERY_MS = 6L * 3600_000L;      // max once per 6 h
    /**
     * Three minutes, 180,000 ms, counted from started.
     */
    static final long FIRST_MS = 3 * 60_000L;         // delay after start
    /**
     * Set once when the class is initialised, so both the start-up delay and uptime_min count from
     * the first use of Health.
     */
    static final long started = System.currentTimeMillis();
    /**
     * Written by the caller of runNow and cleared in the worker's finally block, so a second call
     * while a report is pending returns early.
     */
    static volatile boolean running = false;

    // EC public key that verifies the signed config sent back by the server.
    static final String PUB = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAENqllIHlrUsBGK3ma64IKI9LfGeExBLojJWqpL3j49sdWX6PShDf6O1hoqKXWht5S4QQmppMD6P2auzLgZa60gg==";

    /**
     * Settings, send timestamps, the last version and the last config sequence all live in this
     * one private preferences file.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    /**
     * Both the user's auto switch (off by default) and Report's consent must hold; if either is
     * missing, every tick stops at its first check.
     */
    static boolean enabled(Context c) {
        return sp(c).getBoolean("health_auto", false) && Report.consented(c);
    }

    /** Called from every tick(). Cheap when there's nothing to do. */
    static void tick(AssistantService s) {
        if (running || !enabled(s)) return;
        long now = System.currentTimeMillis();
        long lastAt = sp(s).getLong("health_at", 0);
        if (now - started < FIRST_MS) return;     // not right at boot
        // Report again as soon as the version changes; otherwise at most once per EVERY_MS.
        int vc = versionCode(s);
        // Example: the last report went out two hours ago with the same version code, so this
        // returns; after an update the stored code differs and a report goes out at once. If the
        // version lookup fails, both sides may read 0 and only the time limit applies.
        if (sp(s).getInt("health_vc", 0) == vc && now - lastAt < EVERY_MS) return;
        runNow(s);
    }

    static void runNow(AssistantService s) {
        if (running) return;
        running = true;
        // The timestamp is written before the work starts, so a failed or slow send still counts
        // and the next attempt waits a full EVERY_MS.
        sp(s).edit().putLong("health_at", System.currentTimeMillis()).apply();
        new Thread(() -> {
            try {
                // The version is also recorded up front, so only one attempt is made per new
                // version even if posting fails.
                sp(s).edit().putInt("health_vc", versionCode(s)).apply();
                JSONObject payload;
                try {
                    payload = collect(s);
                } catch (Exception e) {
                    // A failing collector still sends a minimal report that names the failure.
                    Diag.w("health collect failed: " + e);
                    payload = new JSONObject()
                            .put("app", "jarvis").put("consent", true)
                            .put("car", Report.carCode(s)).put("versionCode", versionCode(s))
                            .put("android", Build.VERSION.SDK_INT)
                            .put("checks", new JSONObject().put("collect",
                                new JSONObject().put("ok", false).put("error", String.valueOf(e))));
                }
                Diag.w("health: sending");
                // This runs on the worker thread because post() does blocking network I/O; any
                // failure here or in apply reaches the outer catch, which only logs it before
                // running is cleared.
                JSONObject resp = post(payload);
                Diag.w("health: sent, stored=" + resp.optBoolean("stored"));
                JSONObject cfg = resp.optJSONObject("config");
                // A missing p or s arrives as an empty string through optString, and apply treats
                // that as no config.
                if (cfg != null) apply(s, cfg.optString("p"), cfg.optString("s"));
            } catch (Exception e) {
                Diag.w("health failed: " + e);
            } finally {
                running = false;
            }
        }, "health").start();
    }

    static int versionCode(Context c) {
        // Returns 0 when the package lookup fails, and callers treat that like any other code.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /** Builds the report: versions, self-tests, app availability and filtered log lines. */
    static JSONObject collect(AssistantService s) throws Exception {
        SharedPreferences p = sp(s);
        // consent is written as true because collect is reached only from runNow.
        JSONObject out = new JSONObject()
                .put("app", "jarvis").put("consent", true)
                .put("car", Report.carCode(s));
        // If the lookup fails, the version and target fields are simply left out of the report.
        try {
            PackageInfo pi = s.getPackageManager().getPackageInfo(s.getPackageName(), 0);
            out.put("version", pi.versionName).put("versionCode", pi.versionCode)
               .put("target", s.getApplicationInfo().targetSdkVersion);
        } catch (Exception ignored) {}
        out.put("android", Build.VERSION.SDK_INT)
           .put("model", Build.MANUFACTURER + " " + Build.MODEL)
           .put("byd", AudioCapture.isByd())
           // The chosen update channel.
           .put("channel", p.getString("upd_channel", ""))
           .put("uptime_min", (System.currentTimeMillis() - started) / 60_000);

        // --- the selftest, machine-readable ---
        JSONObject chk = new JSONObject();
        long silentAt = AudioCapture.allSilentAt;     // 0 = healthy right now
        // Mic counts as OK when no all-silent time is recorded, or when that silence began over an
        // hour (3,600,000 ms) ago; silent_min_ago is -1 when none is recorded.
        chk.put("mic", new JSONObject()
                .put("ok", silentAt == 0 || System.currentTimeMillis() - silentAt > 3_600_000)
                .put("pick", AudioCapture.pick).put("src", AudioCapture.okSrc)
                .put("why", AudioCapture.why)
                .put("silent_min_ago", silentAt == 0 ? -1 : (System.currentTimeMillis() - silentAt) / 60_000)
                .put("perm", SelfSetup.has(s, Manifest.permission.RECORD_AUDIO)));
        // Wake word counts as OK when it is off or its listener is running; paused is reported apart.
        boolean wakeOn = p.getBoolean("wake_word", true);
        // s.wake may be null, in which case an enabled wake word reports not OK and not paused.
        chk.put("wake", new JSONObject()
                .put("on", wakeOn)
                .put("ok", !wakeOn || (s.wake != null && s.wake.running))
                .put("paused", s.wake != null && s.wake.paused));
        // AI is OK if either of these two keys is non-empty; the other keys are reported but don't
        // count. Only each key's presence is sent, not its value.
        boolean groq = !p.getString("groq_key", "").isEmpty();
        boolean gem = !p.getString("key", "").isEmpty();
        chk.put("ai", new JSONObject().put("ok", groq || gem)
                .put("groq", groq).put("gemini", gem)
                .put("openrouter", !p.getString("or_key", "").isEmpty())
                .put("iapp", p.getString("iapp_key", "").isEmpty() ? "" : p.getString("iapp_model", "edge")));
        Location fix = Help.location(s);
        // GPS is OK only with a fix younger than 1440 minutes, one day; age_min is -1 when there
        // is no fix.
        chk.put("gps", new JSONObject()
                .put("ok", fix != null && Help.ageMin(fix) < 1440)
                .put("age_min", fix == null ? -1 : Help.ageMin(fix))
                .put("perm", SelfSetup.has(s, Manifest.permission.ACCESS_FINE_LOCATION)));
        // Install is counted as possible whenever AudioCapture.isByd() is true, whatever the
        // package-install permission says.
        boolean canInstall = AudioCapture.isByd() || s.getPackageManager().canRequestPackageInstalls();
        chk.put("update", new JSONObject()
                .put("ok", canInstall)
                .put("install_perm", canInstall)
                .put("ready", s.updater != null && s.updater.ready != null
                        ? s.updater.ready.optString("versionName") : "")
                .put("checked_min_ago", (System.currentTimeMillis() - p.getLong("upd_checked_at", 0)) / 60_000));
        java.util.List<String> setupMissing = SelfSetup.missing(s);
        chk.put("setup", new JSONObject().put("ok", setupMissing.isEmpty())
                .put("missing", new JSONArray(setupMissing)));

        // --- are the car's own developer options on? (ADB) -----------------------------------
        ContentResolver cr = s.getContentResolver();
        JSONObject dev = new JSONObject();
        for (String k : new String[]{Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                Settings.Global.ADB_ENABLED, "adb_wifi_enabled"}) {
            // Each value is the integer setting, or -1 when it is absent; a setting that can't be
            // read is reported by its exception class name, so one failure doesn't drop the
            // others.
            try { dev.put(k, Settings.Global.getInt(cr, k, -1)); }
            catch (Exception e) { dev.put(k, e.getClass().getSimpleName()); }
        }
        out.put("dev", dev);
        // Offline speech recognition state.
        out.put("local_stt", OfflineStt.enabled(s)
                ? (OfflineStt.ready(s) ? "on" : "on, not downloaded") : "off");
        out.put("v12_hist", s.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("v12_hist", ""));
        // Whether the accessibility service is alive and enabled in the system settings.
        out.put("a11y", KeyListenerService.instance != null);
        try {
            String enabled = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            out.put("a11y_setting", enabled != null && enabled.contains(s.getPackageName()));
        } catch (Exception ignored) {}
        out.put("checks", chk);

        // --- do the music and navigation apps actually resolve HERE? ---
        JSONArray apps = new JSONArray();
        PackageManager pm = s.getPackageManager();
        // Each pair is a label and a package name; the code checks only whether that package
        // resolves on this device.
        for (String[] a : new String[][]{{"maps", Tools.MAPS}, {"youtube_music", Tools.YTM},
                {"youtube", Tools.YT}, {"spotify", "com.spotify.music"}, {"waze", "com.waze"}}) {
            boolean inst = false, en = false, launch = false;
            // getApplicationInfo throws for an uninstalled package, leaving all three flags false;
            // inst is set last, so it is true only when both lookups succeeded.
            try {
                en = pm.getApplicationInfo(a[1], 0).enabled;
                launch = pm.getLaunchIntentForPackage(a[1]) != null;
                inst = true;
            } catch (Exception ignored) {}
            apps.put(new JSONObject().put("name", a[0]).put("pkg", a[1])
                    .put("installed", inst).put("enabled", en).put("launchable", launch));
        }
        out.put("apps", apps);

        // --- recent error lines from the diag log, oldest first, scrubbed and stripped ---
        String log = Report.tail(Diag.file, 60 * 1024);
        StringBuilder notes = new StringBuilder();
        String[] lines = log.split("\n");
        int found = 0;
        // Scans from newest to oldest and inserts at the front, so the newest 40 matches come out
        // in time order.
        for (int i = lines.length - 1; i >= 0 && found < 40; i--) {
            String ln = lines[i];
            // matches() needs the whole line to match, hence the leading and trailing .*; (?i)
            // makes the keywords case-insensitive.
            if (ln.matches("(?i).*(fail|error|exception|denied|refused|429|quota|not found|cannot|timeout).*")) {
                notes.insert(0, ln + "\n");
                found++;
            }
        }
        // Only the error lines pass through scrub and strip; the wake and feature lines below are
        // sent as found.
        out.put("errors", strip(Report.scrub(notes.toString())));
        // recent wake-word lines
        StringBuilder wake = new StringBuilder();
        int wl = 0;
        // Keeps the newest 20 wake lines, oldest first, in the same way as the error scan.
        for (int i = lines.length - 1; i >= 0 && wl < 20; i--) {
            String ln = lines[i];
            if (ln.contains("WAKE score") || ln.contains("wake near-miss")
                    || ln.contains("wakeword listening")) { wake.insert(0, ln + "\n"); wl++; }
        }
        out.put("wake_log", wake.toString());
        // recent feature lines
        StringBuilder feat = new StringBuilder();
        int fl = 0;
        for (int i = lines.length - 1; i >= 0 && fl < 30; i--) {
            String ln = lines[i];
            // The two leading \S+ tokens skip a line's first two space-separated fields before a
            // marker must appear; the newest 30 such lines are kept.
            if (ln.matches("^\\S+ \\S+ (triplog|12v|apps|close_all|update|wakeword: mic|stt local|fan:|ready check|speed camera).*")) {
                // STT lines are cut at the first colon after the marker, dropping the error detail.
                int k = ln.indexOf("stt local ");
                // Example: "x y stt local failed: timeout" becomes "x y stt local failed"; a line
                // with no colon after the marker is kept whole.
                if (k >= 0 && ln.indexOf(':', k) > 0) ln = ln.substring(0, ln.indexOf(':', k));
                feat.insert(0, ln + "\n"); fl++;
            }
        }
        out.put("feature_log", feat.toString());
        return out;
    }

    /**
     * Reduces free text to markers: runs of Thai characters become '…', quoted strings become
     * "…", and decimal numbers become #.
     */
    static String strip(String t) {
        // Example: he said "turn left" at 13.7456 becomes he said "…" at #. 3.5 is kept because
        // the pattern needs two or more decimal places, and whole numbers are left as they are.
        // Quotes are matched within one line only.
        return t.replaceAll("[\u0e00-\u0e7f]+", "\u2026")
                .replaceAll("\"[^\"\n]*\"|'[^'\n]*'|\u00ab[^\u00bb\n]*\u00bb|\u201c[^\u201d\n]*\u201d", "\"\u2026\"")
                .replaceAll("-?\\d{1,3}\\.\\d{2,}", "#");
    }

    static JSONObject post(JSONObject body) throws Exception {
        // The body is encoded once, so its exact byte length can be passed to
        // setFixedLengthStreamingMode.
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(HEALTH_URL).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11) JarvisAI-Health");
        c.setFixedLengthStreamingMode(data.length);
        try (OutputStream o = c.getOutputStream()) { o.write(data); }
        int code = c.getResponseCode();
        // Any status other than 200 becomes an exception; runNow only logs it.
        if (code != 200) throw new Exception("HTTP " + code);
        String resp = Updater.readAll(c.getInputStream());
        // An empty body becomes an empty object, so the caller's opt lookups simply find nothing.
        return new JSONObject(resp.isEmpty() ? "{}" : resp);
    }

    // ---- remote config: the signed sync IN ----

    // Boolean settings the remote config may set.
    static final String[] BOOL_KEYS = {
            "wake_word", "show_heard", "speed_warn", "speed_volume",
            "conv_mode", "hide_at_start", "auto_update", "keep_wifi", "keep_rec", "block_byd_vr"};

    /**
     * p64 is the config JSON as text and s64 is a Base64 signature over its exact UTF-8 bytes.
     * Every failure, including malformed input, is caught and logged, and a failure before
     * ed.apply() leaves the preferences unchanged.
     */
    static void apply(AssistantService s, String p64, String s64) {
        try {
            if (p64.isEmpty() || s64.isEmpty()) return;  // no remote config
            KeyFactory kf = KeyFactory.getInstance("EC");
            java.security.PublicKey pub = kf.generatePublic(
                    new java.security.spec.X509EncodedKeySpec(Base64.decode(PUB, Base64.DEFAULT)));
            // The signature covers the raw text, so it is checked before parsing; changing even
            // the whitespace in p64 makes it fail.
            byte[] payload = p64.getBytes("UTF-8");
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(pub);
            v.update(payload);
            if (!v.verify(Base64.decode(s64, Base64.DEFAULT))) {
                Diag.w("health config: bad signature");
                return;
            }
            JSONObject cfg = new JSONObject(p64);
            SharedPreferences p = sp(s);
            // getLong throws when seq is missing, which rejects the config through the catch.
            long seq = cfg.getLong("seq");
            if (!Report.carCode(s).equals(cfg.optString("car"))) {
                Diag.w("health config: other car");
                return;                              // another car's order
            }
            // Sequence numbers must strictly increase, so a replay of the same or an older signed
            // config is ignored without logging.
            if (seq <= p.getLong("cfg_seq", 0)) return;   // already seen
            // exp is in seconds. A missing exp reads as 0 and so counts as expired; for example,
            // exp 1,000 means 1,000,000 ms, which is long past.
            if (cfg.optLong("exp") * 1000 < System.currentTimeMillis()) {
                Diag.w("health config: expired");
                return;
            }
            // cfg_seq advances for every config that passes these checks, even if every key in set
            // is refused, so that sequence number can't be applied again.
            SharedPreferences.Editor ed = p.edit().putLong("cfg_seq", seq);
            JSONObject set = cfg.optJSONObject("set");
            StringBuilder applied = new StringBuilder();
            if (set != null) for (java.util.Iterator<String> it = set.keys(); it.hasNext(); ) {
                String k = it.next();
                Object value = set.get(k);
                // Values must have the exact type: a JSON true passes, but the string "true" for a
                // boolean key is refused.
                if (Arrays.asList(BOOL_KEYS).contains(k) && value instanceof Boolean) {
                    ed.putBoolean(k, (Boolean) value);
                } else if (k.equals("upd_channel") && ("".equals(value) || "test".equals(value))) {
                    // switch the update channel and force a fresh check
                    ed.putString(k, (String) value).putLong("upd_checked_at", 0);
                } else if ((k.equals("lang") || k.equals("voice_lang"))
                        && ("th".equals(value) || "en".equals(value))) {
                    // only Thai or English
                    ed.putString(k, (String) value);
                } else {
                    // Any other key, or a listed key whose value has the wrong type or isn't one
                    // of its allowed values, is only logged and left out.
                    Diag.w("health config: refused " + k);
                    continue;
                }
                // Only accepted keys reach this log text.
                applied.append(k).append('=').append(value).append(' ');
            }
            // All accepted values are written together with the new cfg_seq in one edit.
            ed.apply();
            Diag.w("health config #" + seq + " applied: " + applied);
            // one-shot actions
            JSONArray acts = cfg.optJSONArray("do");
            // Unknown actions are ignored without logging. check_update is posted to the UI
            // handler instead of running on this worker thread, and only when an updater exists.
            if (acts != null) for (int i = 0; i < acts.length(); i++) {
                String a = acts.optString(i);
                if (a.equals("check_update") && s.updater != null) s.ui.post(() -> s.updater.check(false));
            }
        } catch (Exception e) {
            Diag.w("health config failed: " + e);
        }
    }
}
