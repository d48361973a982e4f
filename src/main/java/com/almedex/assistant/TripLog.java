/*
 * Samples gear, state of charge and odometer once a minute and keeps a two-state machine in
 * SharedPreferences: a driving flag, a trip book under the tl_d_* keys and a park book under the
 * tl_p_* keys. Leaving gear 1 closes the park book into a charge or drain row and opens a trip
 * book. Returning to gear 1 closes the trip book into a trip row and opens a park book. Rows are
 * appended as one JSON object per line, and query re-reads them to build spoken answers and
 * numeric totals. The per-kWh battery price learned when a charge closes also prices later trips
 * and drains.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Local usage log: samples gear, SOC and odometer once a minute and records
 * finished trips, charges and battery drain while parked as JSON lines,
 * priced in baht. Answers voice queries about totals per period and about the
 * last trip, charge or park, and speaks a short receipt when a trip ends or
 * when driving starts after a charge or a heavy drain.
 * All running state lives in prefs.
 */
class TripLog {
    /**
     * Name of the file inside the app's files directory; append writes it and rows reads it, so
     * both must use the same name.
     */
    static final String FILE = "triplog.jsonl";
    final AssistantService service;
    /**
     * The same object as service.sp; it holds both user settings (battery size, rates, loss,
     * trip_say) and the tl_* running state, so that state survives restarts.
     */
    final SharedPreferences prefs;

    TripLog(AssistantService service) {
        this.service = service;
        prefs = service.sp;
    }

    // ── background sampler (BYD only) ──

    final Runnable tick = new Runnable() {
        // step runs on a fresh thread so the car reads stay off the handler's thread. The repost
        // happens whether or not step has finished, and step is synchronized, so overlapping runs
        // wait for each other instead of interleaving their edits.
        @Override public void run() {
            new Thread(TripLog.this::step, "triplog").start();
            service.ui.postDelayed(this, 60000);
        }
    };

    /**
     * The first sample comes 30 s after start, then one every 60 s through tick reposting itself;
     * when isByd is false nothing is scheduled and no rows are ever written.
     */
    void start() { if (AudioCapture.isByd()) service.ui.postDelayed(tick, 30000); }

    /** Runs every minute: gear changes close trips and parks; while parked, tracks the highest SOC. */
    synchronized void step() {
        try {
            int gear = service.gear();
            float soc = Tools.fval(CarAdapter.read(service, "general:128:f"));
            double odo = CarAdapter.odometer(service);
            // A sample is dropped unless gear is at least 1, soc is in (0, 100] and odo is
            // positive; the checks are written as negations so a NaN value also fails them.
            if (gear < 1 || !(soc > 0) || !(soc <= 100) || !(odo > 0)) return;
            long now = System.currentTimeMillis();
            boolean driving = prefs.getBoolean("tl_driving", false);
            SharedPreferences.Editor ed = prefs.edit();
            // Gear 1 counts as parked and any higher gear as driving; only a mismatch with the
            // stored flag triggers a close, so repeated samples in one state only do park-book
            // upkeep.
            if (gear > 1 && !driving) {
                // Drive started: close the park book (charge receipt if it rose),
                // open a trip book here.
                String say = closePark(soc, odo, now);
                // These values are the trip book that closeTrip reads back when gear returns to 1.
                // If closePark threw, this edit is never applied, so the same transition is
                // attempted again on the next sample.
                ed.putBoolean("tl_driving", true).putLong("tl_d_at", now)
                        .putFloat("tl_d_soc", soc).putFloat("tl_d_odo", (float) odo);
                ed.apply();
                // The notice is spoken after 8 s and only if the assistant is idle by then;
                // otherwise it is dropped, not retried.
                if (!say.isEmpty()) service.ui.postDelayed(() -> {
                    if (service.state == AssistantService.State.IDLE) service.speakNotice(say);
                }, 8000);
                return;
            } else if (gear == 1 && driving) {
                // Drive ended: trip receipt now, and the park book opens at this moment
                String say = closeTrip(soc, odo, now);
                // If closeTrip throws, the editor is never applied, so the driving flag stays set
                // and the next sample attempts the close again.
                ed.putBoolean("tl_driving", false);
                // The park book opens with its maximum equal to the current soc and the rise
                // marker cleared, so a charge is measured from this moment.
                ed.putLong("tl_p_at", now).putFloat("tl_p_soc", soc)
                        .putFloat("tl_p_odo", (float) odo).putFloat("tl_p_max", soc)
                        .putLong("tl_p_rise_at", 0);
                ed.apply();
                // trip_say only gates trip receipts; the charge and drain notices from closePark
                // are not affected by it.
                if (!say.isEmpty() && prefs.getBoolean("trip_say", true))
                    service.ui.post(() -> {
                        if (service.state == AssistantService.State.IDLE)
                            service.speakNotice(say);
                    });
                return;
            } else if (!driving) {
                // Reached, for example, on the first parked sample after install, before any drive
                // has opened a book.
                if (prefs.getLong("tl_p_at", 0) == 0) { // no park book open yet
                    ed.putLong("tl_p_at", now).putFloat("tl_p_soc", soc)
                            .putFloat("tl_p_odo", (float) odo).putFloat("tl_p_max", soc);
                }
                // prefs does not see values staged in ed, so on the sample that opens the book mx
                // falls back to soc and no rise can be recorded yet.
                float mx = prefs.getFloat("tl_p_max", soc);
                // Example: opened at 40%, samples at 40.5 and 41.2 both raise the maximum, and the
                // rise time is stamped at 41.2 because 41.2 >= 40 + 1.
                if (soc > mx) {
                    ed.putFloat("tl_p_max", soc);
                    // first rise of at least 1% above the opening SOC marks
                    // when charging began
                    if (prefs.getLong("tl_p_rise_at", 0) == 0
                            && soc >= prefs.getFloat("tl_p_soc", soc) + 1)
                        ed.putLong("tl_p_rise_at", now);
                }
            }
            ed.apply();
        } catch (Exception e) { Diag.w("triplog: " + e); }
    }

    // ── event handlers ───────────────────────────────────────────────

    String closeTrip(float soc, double odo, long now) throws Exception {
        // Each read defaults to the current value, so a missing trip book yields 0 km and is
        // dropped by the range check.
        float soc0 = prefs.getFloat("tl_d_soc", soc);
        double km = odo - prefs.getFloat("tl_d_odo", (float) odo);
        long since = prefs.getLong("tl_d_at", now);
        // Example: odometer 12345.0 then 12345.2 gives 0.2 km, so nothing is logged.
        if (km < 0.3 || km > 2000) return ""; // junk / implausible jump
        // socDrop is in percentage points, not energy; the next line converts it: an 80 kWh pack
        // going from 50% to 44% gives 6 points, or 4.8 kWh.
        double socDrop = soc0 - soc;
        double batt = battKwh() * socDrop / 100.0;
        // fuel-economy cross-check when SOC moved too little to trust it
        float ecAvg = Tools.fval(CarAdapter.read(service, "general:132:f"));
        // The value is treated as energy per 100 km: 15 per 100 km over 12 km gives 1.8 kWh.
        if (socDrop < 3 && ecAvg > 5 && ecAvg < 60) batt = ecAvg * km / 100.0;
        // SOC can end higher than it began, which would otherwise produce a negative energy and
        // cost.
        if (batt < 0) batt = 0;
        // battRate is a price per battery-side kWh, so charging loss is already folded into it.
        double cost = batt * battRate();
        append(new JSONObject().put("t", "trip").put("from", since).put("to", now)
                .put("km", round1(km)).put("soc0", soc0).put("soc1", soc)
                .put("kwh", round2(batt)).put("cost", round2(cost)));
        Diag.w(String.format(java.util.Locale.US, "triplog: trip %.1f km %.0f->%.0f%% %.2f kWh %.2f B",
                km, soc0, soc, batt, cost));
        // Trips from 0.3 to under 1 km are logged but get no spoken receipt.
        if (km < 1) return "";
        return String.format(java.util.Locale.US,
                "ทริปนี้ %s กิโล ใช้ไฟประมาณ %s หน่วย ค่าไฟราว %s บาท",
                nice(km), nice(batt), money(cost));
    }

    String closePark(float soc, double odo, long now) throws Exception {
        // 0 means no park book is open, so there is nothing to close.
        long at = prefs.getLong("tl_p_at", 0);
        if (at == 0) return "";
        float soc0 = prefs.getFloat("tl_p_soc", soc);
        // The current soc is included in case the last rise happened after the previous sample.
        float max = Math.max(prefs.getFloat("tl_p_max", soc), soc);
        StringBuilder say = new StringBuilder();
        double hours = (now - at) / 3600000.0;
        // A rise of at least 2 points counts as a charge; a park that both charged and drained is
        // recorded only as a charge.
        if (max - soc0 >= 2) {
            double batt = (max - soc0) * battKwh() / 100.0;
            // Example: 80 kWh × (60 − 40) / 100 = 16 kWh into the battery; with loss 0.10 the wall
            // energy is 16 / 0.9 ≈ 17.78 kWh.
            double wall = batt / (1.0 - loss());
            // price: flat rate, or time-of-use by when charging began
            // (by the whole park span when no rise was marked)
            long riseAt = prefs.getLong("tl_p_rise_at", 0);
            boolean off;
            double rate;
            if ("flat".equals(prefs.getString("rate_mode", "tou"))) { off = false; rate = prefFloat("rate_flat", 4.5f); }
            else {
                // Example: a rise stamped at 23:10 on a weekday is off-peak, so the off-peak rate
                // is used.
                off = riseAt > 0 ? offPeak(riseAt) : spansOffPeak(at, now);
                rate = off ? prefFloat("rate_off", 2.64f) : prefFloat("rate_on", 5.8f);
            }
            // Example: 17.78 kWh × 2.64 ≈ 46.93 baht.
            double cost = wall * rate;
            append(new JSONObject().put("t", "charge").put("from", at).put("to", now)
                    .put("soc0", soc0).put("soc1", max).put("kwh", round2(wall))
                    .put("batt_kwh", round2(batt)).put("rate", rate).put("cost", round2(cost)));
            // effective cost per kWh at the battery, reused by battRate()
            prefs.edit().putFloat("tl_batt_rate", (float) (cost / batt)).apply();
            Diag.w(String.format(java.util.Locale.US, "triplog: charge %.0f->%.0f%% %.1f kWh %.2f B rate %.2f",
                    soc0, max, wall, cost, rate));
            say.append(String.format(java.util.Locale.US,
                    "ชาร์จรอบล่าสุด แบตเพิ่มจาก %.0f เป็น %.0f เปอร์เซ็นต์ ประมาณ %s หน่วย ค่าไฟราว %s บาท",
                    soc0, max, nice(wall), money(cost)));
        } else if (hours >= 4 && soc0 - soc >= 1) {
            // This branch needs a park of at least 4 hours and a drop of at least 1 point.
            double drained = soc0 - soc;
            double batt = drained * battKwh() / 100.0;
            // Example: 5 points lost over 10 hours gives 12 points per day.
            double perDay = drained / hours * 24.0; // %/24h
            append(new JSONObject().put("t", "park").put("from", at).put("to", now)
                    .put("soc0", soc0).put("soc1", soc).put("kwh", round2(batt))
                    .put("cost", round2(batt * battRate())).put("pct_day", round1(perDay)));
            Diag.w(String.format(java.util.Locale.US, "triplog: parked %.1f h drain %.0f%% (%.1f%%/day)",
                    hours, drained, perDay));
            if (drained >= 3 && perDay >= 4) // a notable drain while parked
                say.append(String.format(java.util.Locale.US,
                        "จอดไว้ %.0f ชั่วโมง แบตลดไป %.0f เปอร์เซ็นต์ มากกว่าปกติ ถ้าเปิดกล้องเฝ้ารถหรือแอร์ค้างไว้ อาจเป็นสาเหตุ",
                        hours, drained));
        }
        // The book is closed whether a charge, a drain or nothing was recorded. The rise marker is
        // left as is and is reset when the next park book opens.
        prefs.edit().putLong("tl_p_at", 0).apply();
        return say.toString();
    }

    double battKwh() { return prefFloat("bat_kwh", 80f); }

    /** Charging loss fraction, clamped to [0, 0.3]. */
    double loss() {
        double l = prefFloat("charge_loss", 0.10f);
        // Example: a stored 0.5 becomes 0.3, and −0.1 becomes 0.
        return Math.min(0.30, Math.max(0.0, l));
    }

    /** Float pref read as a double. */
    double prefFloat(String key, float def) { return prefs.getFloat(key, def); }

    /** Cost per kWh at the battery: the learned one, else the plain rate grossed up by the loss. */
    double battRate() {
        // 0 means no charge has been priced yet.
        float learned = prefs.getFloat("tl_batt_rate", 0f);
        if (learned > 0) return learned;
        double eff = 1.0 - loss();
        // Without a learned price, tou mode assumes every kWh was bought at the off-peak rate.
        return ("flat".equals(prefs.getString("rate_mode", "tou"))
                ? prefFloat("rate_flat", 4.5f) : prefFloat("rate_off", 2.64f)) / eff;
    }

    /** Off-peak: weekends, and 22:00–09:00 every day, local device time. */
    static boolean offPeak(long at) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        int dow = c.get(Calendar.DAY_OF_WEEK), h = c.get(Calendar.HOUR_OF_DAY);
        // Off-peak hours are 22 and 23 and 0 through 8.
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY || h >= 22 || h < 9;
    }

    /** Fallback for parks without a rise marker: at least half of the 15-minute steps off-peak. */
    static boolean spansOffPeak(long from, long to) {
        int off = 0, n = 0;
        // Probes are taken at from, from + 15 min, and so on while before to. A one-hour park
        // gives 4 probes and needs 2 of them off-peak.
        for (long t = from; t < to; t += 15 * 60000L, n++) if (offPeak(t)) off++;
        // n is 0 only when to <= from, and that case counts as off-peak.
        return n == 0 || off * 2 >= n;
    }

    // ── storage ──────────────────────────────────────────────────────

    void append(JSONObject row) {
        File f = new File(service.getFilesDir(), FILE);
        // The file is opened in append mode; a failure is only logged, so that row is lost.
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write((row.toString() + "\n").getBytes("UTF-8"));
        } catch (Exception e) { Diag.w("triplog write: " + e); }
        // The length is read after the write, so the trim threshold includes the new row.
        if (f.length() > 400000) { // rare trim: keep the newest half
            List<String> all = rows(service);
            try (FileOutputStream out = new FileOutputStream(f, false)) {
                // Example: with 9 lines, indices 4 to 8 are kept (5 lines), written over the old
                // content.
                for (String line : all.subList(all.size() / 2, all.size()))
                    out.write((line + "\n").getBytes("UTF-8"));
            } catch (Exception e) { Diag.w("triplog trim: " + e); }
        }
    }

    static List<String> rows(Context c) {
        List<String> out = new ArrayList<>();
        File f = new File(c.getFilesDir(), FILE);
        if (!f.exists()) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), "UTF-8"))) {
            // Blank lines are skipped so every entry is a row.
            for (String line; (line = r.readLine()) != null; )
                if (!line.trim().isEmpty()) out.add(line);
        } catch (Exception e) { Diag.w("triplog read: " + e); }
        return out;
    }

    // ── voice queries ────────────────────────────────────────────────

    static JSONObject query(Context ctx, String scope) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (String s : rows(ctx))
            try { all.add(new JSONObject(s)); } catch (Exception ignored) { } // skip malformed lines
        if (all.isEmpty())
            return Tools.ok("ยังไม่มีบันทึกการขับหรือชาร์จค่ะ จาร์วิสจะเริ่มจดตั้งแต่ทริปถัดไป");
        // Rows are appended in time order, so scanning from the end finds the newest row of the
        // matching type.
        if (scope.equals("last_trip") || scope.equals("last_charge") || scope.equals("parked")) {
            String type = scope.equals("last_trip") ? "trip"
                    : scope.equals("last_charge") ? "charge" : "park";
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject e = all.get(i);
                if (!type.equals(e.optString("t"))) continue;
                String when = when(e.optLong("to"));
                if (type.equals("trip"))
                    return Tools.ok(String.format(java.util.Locale.US,
                            "ทริปล่าสุด%s %s กิโล ใช้ไฟประมาณ %s หน่วย ค่าไฟราว %s บาท",
                            when, nice(e.optDouble("km")), nice(e.optDouble("kwh")), money(e.optDouble("cost"))));
                if (type.equals("charge"))
                    return Tools.ok(String.format(java.util.Locale.US,
                            "ชาร์จล่าสุด%s แบตจาก %.0f เป็น %.0f เปอร์เซ็นต์ ประมาณ %s หน่วย ค่าไฟราว %s บาท",
                            when, e.optDouble("soc0"), e.optDouble("soc1"), nice(e.optDouble("kwh")), money(e.optDouble("cost"))));
                // Only park rows reach this line; the hours are derived from the row's from and to
                // times.
                return Tools.ok(String.format(java.util.Locale.US,
                        "จอดครั้งล่าสุดที่แบตลด%s จอด %.0f ชั่วโมง แบตลด %.0f เปอร์เซ็นต์ ประมาณ %s หน่วย",
                        when, (e.optLong("to") - e.optLong("from")) / 3600000.0,
                        e.optDouble("soc0") - e.optDouble("soc1"), nice(e.optDouble("kwh"))));
            }
            return Tools.ok(type.equals("trip") ? "ยังไม่มีทริปที่บันทึกไว้ค่ะ"
                    : type.equals("charge") ? "ยังไม่มีบันทึกการชาร์จค่ะ"
                    : "ยังไม่เคยเห็นแบตลดตอนจอดค่ะ");
        }
        // totals for a period
        Calendar start = Calendar.getInstance();
        // start becomes local midnight today, the base for every period below.
        start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        long from = 0;
        long to = Long.MAX_VALUE;
        switch (scope) {
            // Covers today plus the six previous days.
            case "week": start.add(Calendar.DATE, -6); from = start.getTimeInMillis(); break;
            case "yesterday":
                // Half-open range: from midnight yesterday up to, but not including, midnight
                // today.
                to = start.getTimeInMillis(); start.add(Calendar.DATE, -1);
                from = start.getTimeInMillis();
                break;
            // The month starts at midnight on the 1st.
            case "month": start.set(Calendar.DATE, 1); from = start.getTimeInMillis(); break;
            case "since_charge":
                // The start becomes the end of the newest charge; with no charge, from stays 0 and
                // every row counts.
                for (int i = all.size() - 1; i >= 0; i--)
                    if ("charge".equals(all.get(i).optString("t"))) { from = all.get(i).optLong("to"); break; }
                break;
            // Covers the today scope and any unrecognised scope.
            default: from = start.getTimeInMillis();
        }
        String label = scope.equals("since_charge") ? (from == 0 ? "ตั้งแต่เริ่มบันทึก" : "ตั้งแต่ชาร์จล่าสุด")
                : scope.equals("yesterday") ? "เมื่อวาน"
                : scope.equals("month") ? "เดือนนี้" : scope.equals("week") ? "7 วันที่ผ่านมา" : "วันนี้";
        double km = 0, kwh = 0, cost = 0, cKwh = 0, cCost = 0;
        int trips = 0, charges = 0;
        for (JSONObject e : all) {
            // Rows are filtered by end time, so a trip that crosses midnight counts for the day it
            // ended.
            if (e.optLong("to") < from || e.optLong("to") >= to) continue;
            if ("trip".equals(e.optString("t"))) {
                trips++; km += e.optDouble("km"); kwh += e.optDouble("kwh"); cost += e.optDouble("cost");
            } else if ("charge".equals(e.optString("t"))) {
                charges++; cKwh += e.optDouble("kwh"); cCost += e.optDouble("cost");
            }
        }
        StringBuilder out = new StringBuilder(label);
        if (trips == 0)
            out.append(" ยังไม่มีการขับที่บันทึกไว้");
        else {
            out.append(String.format(java.util.Locale.US,
                    " ขับ %d ทริป รวม %s กิโล ใช้ไฟประมาณ %s หน่วย ค่าไฟราว %s บาท",
                    trips, nice(km), nice(kwh), money(cost)));
            // Example: 12 kWh over 80 km gives 150 Wh per km.
            if (km >= 5)
                out.append(String.format(java.util.Locale.US,
                        " เฉลี่ย %.0f วัตต์ชั่วโมงต่อกิโล", kwh * 1000.0 / km));
        }
        // Charges are left out for since_charge, because that period starts at a charge.
        if (charges > 0 && !scope.equals("since_charge"))
            out.append(String.format(java.util.Locale.US,
                    " และชาร์จ %d ครั้ง %s หน่วย ค่าไฟราว %s บาท", charges, nice(cKwh), money(cCost)));
        // The numeric fields sit alongside the spoken message for callers that need the figures.
        return new JSONObject().put("ok", true).put("message", out.toString())
                .put("km", round1(km)).put("kwh", round2(kwh)).put("cost_baht", round2(cost))
                .put("trips", trips).put("charges", charges)
                .put("charge_kwh", round2(cKwh)).put("charge_cost_baht", round2(cCost));
    }

    // ── helpers ──────────────────────────────────────────────────────

    static String when(long at) {
        Calendar now = Calendar.getInstance(), d = Calendar.getInstance();
        d.setTimeInMillis(at);
        String tod = String.format(java.util.Locale.US, " ตอน %d:%02d",
                d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE));
        // Day difference from day-of-year, with each year of difference counted as the length of
        // the earlier date's year (366 days in a leap year).
        int days = now.get(Calendar.DAY_OF_YEAR) - d.get(Calendar.DAY_OF_YEAR)
                + (now.get(Calendar.YEAR) - d.get(Calendar.YEAR)) * d.getActualMaximum(Calendar.DAY_OF_YEAR);
        if (days == 0) return " วันนี้" + tod;
        if (days == 1) return " เมื่อวาน" + tod;
        return " เมื่อ " + days + " วันก่อน";
    }

    /**
     * Example: round1(3.14159) is 3.1 and round2(3.14159) is 3.14.
     */
    static double round1(double v) { return Math.round(v * 10) / 10.0; }
    static double round2(double v) { return Math.round(v * 100) / 100.0; }
    /**
     * Example: 12.4 is spoken as "12" and 4.83 as "4.8".
     */
    static String nice(double v) { return v >= 10 ? String.format(java.util.Locale.US, "%.0f", v)
            : String.format(java.util.Locale.US, "%.1f", v); }
    /**
     * Example: 46.93 becomes "47" and 7.5 becomes "7.50".
     */
    static String money(double v) { return v >= 10 ? String.format(java.util.Locale.US, "%.0f", v)
            : String.format(java.util.Locale.US, "%.2f", v); }
}
