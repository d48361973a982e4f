/*
 * Sends a problem report by itself when the log shows a failure. Diag hands it every line; with
 * pref err_shots on and the report terms accepted, a line that reports a failure sends one report
 * through Report.send on a worker thread, with that line as the reason, at most once an hour.
 * stop, called when consent is withdrawn, turns it off until err_shots is switched on again.
 * Nothing here may throw into Diag.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

final class Explorer {
    static final long EVERY_MS = 3_600_000L;
    /** Words of the log lines that report a failure, e.g. "apps check failed: …". */
    static final Pattern FAILURE = Pattern.compile(
            "(?i)(\\bfail(ed|ure|s)?\\b|\\berror\\b|exception|bad signature|not authori[sz]ed)");

    /** When the last report was started; 0 = none yet. */
    static long lastAt;
    static volatile boolean stopped;

    /** Lifts the stop once err_shots is switched on again. Held here: preferences keep listeners weakly. */
    static final SharedPreferences.OnSharedPreferenceChangeListener WATCH = (p, k) -> {
        if ("err_shots".equals(k) && p.getBoolean(k, false)) stopped = false;
    };

    static void onError(String line) {
        try {
            Context c = AudioCapture.ctx;   // set by Diag.init
            if (c == null || line == null || !FAILURE.matcher(line).find()) return;
            boolean on = c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean("err_shots", false);
            // Once err_shots reads off after a stop, switching it on later counts as set again.
            if (stopped && !on) stopped = false;
            if (stopped || !on || !Report.consented(c)) return;
            synchronized (Explorer.class) {
                long now = System.currentTimeMillis();
                if (lastAt != 0 && now - lastAt < EVERY_MS) return;
                lastAt = now;
            }
            new Thread(() -> {
                try { Report.send(c, line); }
                catch (Exception e) { Diag.w("explorer: report not sent: " + e); }
            }, "explorer").start();
        } catch (Throwable ignored) { }
    }

    static void stop(String reason) {
        try {
            stopped = true;
            Context c = AudioCapture.ctx;
            if (c != null) c.getSharedPreferences("cfg", Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(WATCH);
            Diag.w("explorer: stopped (" + reason + ")");
        } catch (Throwable ignored) { }
    }
}
