package com.almedex.assistant;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** อ่านค่า VehicleProperty จาก dumpsys car_service ผ่าน ADB ภายในเครื่อง */
public class CarSvc {
    static final String TAG = "AlmeDex";
    // VehicleProperty id (hex)
    public static final String SOC = "21604420";
    public static final String PM_IN = "21403005", PM_OUT = "21403006";
    public static final String REST_H = "21403440", REST_M = "21403441";
    public static final String KW = "21603408";
    public static final String STATE = "2140461c";
    public static final String V12 = "2140460c";
    public static final String GUN = "21403407";
    public static final String LOCK_LF = "21404627", LOCK_RF = "2140506e", LOCK_LR = "2140506f", LOCK_RR = "21405070";
    /**
     * Every id here is included in the grep pattern, including two that have no named constant.
     */
    static final String[] ALL = {GUN, STATE, KW, REST_H, REST_M, SOC, LOCK_LF, LOCK_RF, LOCK_LR, LOCK_RR, V12,
            PM_IN, PM_OUT, "2140500e", "21404a14"};
    /**
     * Group 1 is the property id, 2 the status, 3 the float list and 4 the int32 list.
     */
    static final Pattern ROW = Pattern.compile(
            "lastEvent:Property:0x([0-9a-fA-F]+),status: (-?\\d+),.*?floatValues: \\[([^\\]]*)\\],int32Values: \\[([^\\]]*)\\]");
    static Map<String, Double> cache; static long cacheAt;

    /** อ่านค่าดิบ prop hex→value (cache 5 วินาที) */
    public static synchronized Map<String, Double> read(android.content.Context ctx, boolean wake) {
        long now = System.currentTimeMillis();
        // Within 5 seconds of the last successful read, the same map is returned and wake has no
        // effect. A failed read leaves cacheAt unchanged, so the next call tries again.
        if (cache != null && now - cacheAt < 5000) return cache;
        StringBuilder pat = new StringBuilder();
        // Joins the ids with "|" into one alternation, for example "21403407|2140461c|...".
        for (String id : ALL) pat.append(pat.length() == 0 ? "" : "|").append(id);
        String r;
        try (AdbClient c = new AdbClient(ctx, AdbGate.HOST, AdbGate.PORT, wake)) {
            r = c.shell("dumpsys -t 3 car_service | grep -iE 'lastEvent:Property:0x(" + pat + "),'");
        } catch (Exception e) { Log.w(TAG, "carsvc: " + e); return null; }

        Map<String, Double> out = new HashMap<>();
        java.util.regex.Matcher m = ROW.matcher(r);
        while (m.find()) {
            if (!"0".equals(m.group(2))) continue; // เอาเฉพาะ status 0
            // The float list is used unless it is blank, and then the int list is used. Only the
            // first element is kept, so "[1, 0]" yields 1.
            String v = m.group(3).trim().isEmpty() ? m.group(4) : m.group(3);
            v = v.split(",")[0].trim();
            if (v.isEmpty()) continue;
            try { out.put(m.group(1).toLowerCase(), Double.parseDouble(v)); } catch (NumberFormatException ignored) {}
        }
        // Returns null both when ADB fails and when no row parses. Callers handle null through
        // get's fallback.
        if (out.isEmpty()) { Log.w(TAG, "carsvc: no rows (" + r.length() + " chars)"); return null; }
        cacheAt = now;
        return cache = out;
    }

    /**
     * Returns fb when the map is null or has no entry for id.
     */
    public static double get(Map<String, Double> p, String id, double fb) {
        if (p == null) return fb;
        Double v = p.get(id);
        return v != null ? v : fb;
    }
}
