/*
 * The voice commands the model may call, for Live and for the normal path's generate request.
 * declarations() describes them as function declarations; run() carries one out against the phone
 * apps (Google Maps, YouTube Music), the phone book, the trip log and the car adapter, and answers
 * {"ok", "message"} for the model to speak. Tools that act on the car or phone refuse when no
 * words were heard for the turn, so a stray call on music or chatter does nothing.
 */
package com.almedex.assistant;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the voice commands into function declarations for the model and carries out one call at a
 * time, always answering with a JSON object that holds ok and message. The caller sets heard for
 * the turn and then calls run, which refuses an action tool when heard is blank. Otherwise run
 * switches on the tool name to a helper that checks its arguments. The helper then either starts
 * an activity through start or writes to the car through CarAdapter. Any exception a helper throws
 * is caught in run and becomes a failure answer, so nothing escapes to the caller.
 */
class Tools {
    /**
     * Package names that pin intents to one app; MAPS is also what NavListener.isNav matches a
     * notification against.
     */
    static final String MAPS = "com.google.android.apps.maps";
    static final String YTM = "com.google.android.apps.youtube.music";
    static final String YT = "com.google.android.youtube";
    /** Tools that act on the car or phone: they need words heard for the turn. */
    static final List<String> ACTS = Arrays.asList("maps_voice_search", "play_music", "call_contact",
            "climate", "window", "sunroof", "seat_memory");
    /**
     * Both the enum offered to the model for trip_log and the list run checks the scope against
     * before TripLog.query sees it.
     */
    static final List<String> SCOPES = Arrays.asList("today", "yesterday", "week", "month",
            "since_charge", "last_trip", "last_charge", "parked");
    /**
     * Spoken wheel labels in the order fl, fr, rl, rr: window indexes this with the position it
     * finds, and status indexes it with the four tyre slots.
     */
    static final String[] WHEEL = {"หน้าซ้าย", "หน้าขวา", "หลังซ้าย", "หลังขวา"};
    // Open/close status for cabin windows, sunroof and sunshade, the coding the body service uses
    // for the tailgate (1 open, 2 closed).
    static final int OPEN = 1, CLOSE = 2;

    /**
     * Used for starting activities, reading prefs, looking up contacts and every CarAdapter call,
     * so it may be a service context rather than an activity.
     */
    final Context ctx;
    /** The user's words of this turn, set by the caller before run. */
    String heard = "";

    Tools(Context ctx) { this.ctx = ctx; }

    /** A CarAdapter.read text as a float; NaN for null, "ERR …" or junk. */
    static float fval(String s) { return DashboardActivity.fnum(s); }

    /**
     * Every tool answer is built by result, so the model always finds the same two keys; call adds
     * awaiting_confirmation on top of an ok answer.
     */
    static JSONObject ok(String message) { return result(true, message); }
    static JSONObject fail(String message) { return result(false, message); }
    static JSONObject result(boolean ok, String message) {
        try { return new JSONObject().put("ok", ok).put("message", message); }
        catch (JSONException e) { throw new IllegalStateException(e); } // only for a null key
    }

    // ── declarations ────────────────────────────────────────────────

    /** A fresh array on every call: Live upper-cases the types in place. */
    static JSONArray declarations() {
        try {
            // Nine declarations in all; car_status passes no properties, so fn gives it no
            // parameters object.
            return new JSONArray()
                .put(fn("maps_voice_search", "Search a place or destination in Google Maps (ค้นหาในแผนที่, นำทาง)",
                        new String[]{"query"}, "query", prop("string", "place or what to find")))
                .put(fn("play_music", "Play a song, artist or playlist in YouTube Music (เปิดเพลง)",
                        new String[]{"query"}, "query", prop("string", "song, artist or playlist")))
                .put(fn("call_contact", "Phone a contact from the car's phone book (โทรหา). Call first without"
                        + " confirmed; call again with confirmed=true only after the user says yes",
                        new String[]{"name"}, "name", prop("string", "contact name as spoken"),
                        "confirmed", prop("boolean", "the user agreed to the call")))
                .put(fn("trip_log", "Driving and charging log: distance, energy and electricity cost",
                        new String[]{"scope"}, "scope", prop("string", "period or last event",
                                SCOPES.toArray(new String[0]))))
                .put(fn("climate", "Air conditioning (แอร์): on, off, temperature, fan level, recirculation,"
                        + " max A/C, front or rear defrost",
                        new String[]{"action"}, "action", prop("string", "what to change", "on", "off",
                                "temperature", "fan", "recirculation", "max_ac", "defrost_front", "defrost_rear"),
                        "value", prop("number", "°C for temperature, level 1-7 for fan, 1 on / 0 off otherwise")))
                .put(fn("window", "Open or close windows (หน้าต่าง), fully or to a percentage",
                        new String[]{"action"}, "position", prop("string", "which window, default all",
                                "fl", "fr", "rl", "rr", "all"),
                        "action", prop("string", "open or close", "open", "close"),
                        "percent", prop("integer", "open to this percentage 0-100, only when said")))
                .put(fn("sunroof", "Open or close the sunroof (ซันรูฟ) or its sunshade (ม่านบังแดด)",
                        new String[]{"action"}, "part", prop("string", "default sunroof", "sunroof", "sunshade"),
                        "action", prop("string", "open or close", "open", "close")))
                .put(fn("seat_memory", "Save or recall a memorised seat position (ตำแหน่งเบาะ)",
                        new String[]{"action"}, "action", prop("string", "save or recall", "save", "recall"),
                        "seat", prop("string", "default driver", "driver", "passenger"),
                        "slot", prop("integer", "memory position 1-3, default 1")))
                .put(fn("car_status", "Tyre pressures and temperatures, battery, range and odometer (ลมยาง, แบต)",
                        new String[0]));
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** A declaration from property name/schema pairs; no parameters at all when there are none. */
    static JSONObject fn(String name, String desc, String[] required, Object... props) throws JSONException {
        // The name/schema pairs must come in even numbers, because an odd count makes the loop
        // read one past the end and throw. The required names are copied as given and are not
        // checked against the properties.
        JSONObject d = new JSONObject().put("name", name).put("description", desc);
        if (props.length == 0) return d;
        JSONObject p = new JSONObject();
        for (int i = 0; i < props.length; i += 2) p.put((String) props[i], props[i + 1]);
        return d.put("parameters", new JSONObject().put("type", "object").put("properties", p)
                .put("required", new JSONArray(Arrays.asList(required))));
    }

    /**
     * The enum is added only when values are given, so a free string or number carries just its
     * type and description.
     */
    static JSONObject prop(String type, String desc, String... values) throws JSONException {
        JSONObject o = new JSONObject().put("type", type).put("description", desc);
        if (values.length > 0) o.put("enum", new JSONArray(Arrays.asList(values)));
        return o;
    }

    // ── running a call ──────────────────────────────────────────────

    /** Never throws, never null: {"ok":false,"message":…} on any failure. */
    JSONObject run(String name, JSONObject args) {
        // A null name would make the string switch throw, and a null args would break every
        // optString, so both are replaced by empty values first.
        if (name == null) name = "";
        if (args == null) args = new JSONObject();
        try {
            // The gate runs before the switch, so an act tool with blank heard fails without
            // reading any argument.
            if (ACTS.contains(name) && (heard == null || heard.trim().isEmpty()))
                return fail("ไม่ได้ยินคำสั่งชัดเจน จึงยังไม่ได้ทำอะไรค่ะ");
            switch (name) {
                // Queries and names are trimmed here, and each helper rejects an empty result with
                // its own spoken failure.
                case "maps_voice_search": return maps(args.optString("query").trim());
                case "play_music": return music(args.optString("query").trim());
                case "call_contact": return call(args.optString("name").trim(), args.optBoolean("confirmed"));
                case "trip_log": {
                    // A missing scope counts as today, while an unknown one fails before TripLog
                    // is reached.
                    String scope = args.optString("scope", "today");
                    if (!SCOPES.contains(scope)) return fail("ไม่รู้จักช่วงเวลา " + scope + " ค่ะ");
                    return TripLog.query(ctx, scope);
                }
                // A missing value defaults to "1", so recirculation, max_ac or a defrost with no
                // value turns that feature on.
                case "climate": return climate(args.optString("action"), args.optString("value", "1"));
                case "window": return window(args);
                case "sunroof": return sunroof(args.optString("part", "sunroof"), args.optString("action"));
                case "seat_memory": return seat(args);
                case "car_status": return status();
                default: return fail("ไม่รู้จักคำสั่ง " + name + " ค่ะ");
            }
        } catch (Exception e) {
            // The failed call is logged with its arguments, and the exception message is appended
            // to the spoken failure when there is one.
            Diag.w("tool " + name + " " + args + ": " + e);
            return fail("ทำไม่สำเร็จค่ะ" + (e.getMessage() == null ? "" : " " + e.getMessage()));
        }
    }

    /** Starts an activity from the service; a missing app becomes a spoken failure. */
    JSONObject start(Intent it, String app, String said) {
        try {
            // The flag is needed because ctx may not be an activity, and starting an activity from
            // such a context requires a new task.
            ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return ok(said);
        } catch (ActivityNotFoundException e) {
            return fail("ไม่พบแอป " + app + " ในเครื่องค่ะ");
        }
    }

    JSONObject maps(String q) {
        if (q.isEmpty()) return fail("ไม่ได้บอกว่าจะค้นหาอะไรค่ะ");
        // The query is URI-encoded into a geo search around 0,0. Pinning the package means a phone
        // without Maps ends in the not-found failure instead of a chooser.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(q))).setPackage(MAPS);
        return start(it, "Google Maps", "ค้นหา " + q + " ใน Google Maps ให้แล้วค่ะ");
    }

    JSONObject music(String q) {
        if (q.isEmpty()) return fail("ไม่ได้บอกว่าจะเปิดเพลงอะไรค่ะ");
        // An installed but disabled YouTube Music counts as absent, so the search falls back to
        // YouTube.
        if (installed(YTM))
            return start(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                    .putExtra(SearchManager.QUERY, q).setPackage(YTM), "YouTube Music",
                    "เปิดเพลง " + q + " ใน YouTube Music ให้แล้วค่ะ");
        // No YouTube Music: a search in YouTube, where the user picks the clip.
        return start(new Intent(Intent.ACTION_SEARCH).putExtra("query", q).setPackage(YT), "YouTube",
                "ค้นหาเพลง " + q + " ใน YouTube ให้แล้วค่ะ");
    }

    boolean installed(String pkg) {
        // A package that is not found throws, and that case reads as not installed.
        try { return ctx.getPackageManager().getApplicationInfo(pkg, 0).enabled; }
        catch (Exception e) { return false; }
    }

    JSONObject call(String who, boolean confirmed) throws JSONException {
        if (who.isEmpty()) return fail("ไม่ได้บอกชื่อคนที่จะโทรหาค่ะ");
        // As used below, a match gives the display name in c[0] and the number in c[1]. On null,
        // the contact count decides between an empty phone book and a name that was not found.
        String[] c = Contacts.find(ctx, who);
        if (c == null)
            return fail(Contacts.count(ctx) == 0
                    ? "สมุดโทรศัพท์ยังว่างอยู่ค่ะ เชื่อมต่อโทรศัพท์กับรถผ่านบลูทูธก่อนนะคะ"
                    : "ไม่พบชื่อ " + who + " ในสมุดโทรศัพท์ค่ะ");
        // A first call without confirmed only asks the question. The model must call again with
        // confirmed=true before a number is dialled.
        if (!confirmed) return ok("จะโทรหา " + c[0] + " ใช่ไหมคะ").put("awaiting_confirmation", true);
        // ACTION_CALL places the call at once rather than opening the dialler.
        return start(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + c[1])), "โทรศัพท์",
                "กำลังโทรหา " + c[0] + " ค่ะ");
    }

    JSONObject climate(String action, String value) throws Exception {
        // The word forms are checked on their own because fval gives NaN for words, and NaN is
        // never equal to 0. For example, "0" and "off" both turn a feature off, while "1", "true"
        // and junk turn it on.
        float v = fval(value);
        boolean on = !(v == 0 || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("false"));
        String onOff = on ? "เปิด" : "ปิด";
        switch (action) {
            case "on": CarAdapter.hvacSet(ctx, CarAdapter.H_START); return ok("เปิดแอร์แล้วค่ะ");
            case "off": CarAdapter.hvacSet(ctx, CarAdapter.H_STOP); return ok("ปิดแอร์แล้วค่ะ");
            case "temperature":
                // The negated range test also rejects NaN. An accepted value is rounded, so 22.5
                // becomes 23 and 17.4 becomes 17.
                if (!(v >= 17 && v <= 33)) return fail("ตั้งอุณหภูมิได้ 17 ถึง 33 องศาค่ะ");
                CarAdapter.hvacSet(ctx, CarAdapter.H_SET_TEMP_BOTH, Math.round(v));
                return ok("ตั้งอุณหภูมิ " + Math.round(v) + " องศาแล้วค่ะ");
            case "fan":
                if (!(v >= 1 && v <= 7)) return fail("ปรับพัดลมได้ระดับ 1 ถึง 7 ค่ะ");
                CarAdapter.hvacSet(ctx, CarAdapter.H_SET_WIND_LEVEL, Math.round(v));
                Diag.w("fan: level " + Math.round(v));   // a feature line of Health's report
                return ok("ปรับพัดลมระดับ " + Math.round(v) + " แล้วค่ะ");
            case "recirculation":
                // The on flag from the value becomes 1 or 0 for each switch-like setting below.
                CarAdapter.hvacSet(ctx, CarAdapter.H_SET_CYCLE, on ? 1 : 0);
                return ok(onOff + "หมุนเวียนอากาศภายในแล้วค่ะ");
            case "max_ac":
                CarAdapter.hvacSet(ctx, CarAdapter.H_SET_MAX_AC, on ? 1 : 0);
                return ok(onOff + "แอร์เย็นสุดแล้วค่ะ");
            case "defrost_front":
                CarAdapter.hvacSet(ctx, CarAdapter.H_SET_DEFROST_FRONT, on ? 1 : 0);
                return ok(onOff + "ไล่ฝ้ากระจกหน้าแล้วค่ะ");
            case "defrost_rear":
                CarAdapter.hvacSet(ctx, CarAdapter.H_SET_DEFROST_REAR, on ? 1 : 0);
                return ok(onOff + "ไล่ฝ้ากระจกหลังแล้วค่ะ");
            default: return fail("ไม่เข้าใจคำสั่งแอร์ค่ะ");
        }
    }

    JSONObject window(JSONObject args) throws Exception {
        String pos = args.optString("position", "all"), action = args.optString("action");
        // The position is looked up in the order fl, fr, rl, rr, so one is 0 to 3 for a single
        // window and -1 for all.
        int one = Arrays.asList("fl", "fr", "rl", "rr").indexOf(pos);
        if (one < 0 && !pos.equals("all")) return fail("ไม่เข้าใจว่าหน้าต่างบานไหนค่ะ");
        String where = one < 0 ? "ทุกบาน" : WHEEL[one];
        // A given percent wins over action, which is not checked in that branch. The percent is
        // read as text and parsed, so 50 and "50" both work, and 42.6 is sent as 43.
        if (!args.isNull("percent")) {
            float p = fval(args.optString("percent"));
            if (!(p >= 0 && p <= 100)) return fail("เปิดหน้าต่างได้ 0 ถึง 100 เปอร์เซ็นต์ค่ะ");
            for (int i = 0; i < 4; i++)
                if (one < 0 || one == i) CarAdapter.bodyCall(ctx, CarAdapter.B_SET_WIN_FL + i, Math.round(p));
            return ok("เปิดหน้าต่าง" + where + " " + Math.round(p) + " เปอร์เซ็นต์แล้วค่ะ");
        }
        if (!action.equals("open") && !action.equals("close")) return fail("ไม่เข้าใจว่าจะเปิดหรือปิดหน้าต่างค่ะ");
        for (int i = 0; i < 4; i++)
            if (one < 0 || one == i)
                CarAdapter.cabinSet(ctx, CarAdapter.C_SET_WIN_FL + i, action.equals("open") ? OPEN : CLOSE);
        return ok((action.equals("open") ? "เปิด" : "ปิด") + "หน้าต่าง" + where + "แล้วค่ะ");
    }

    JSONObject sunroof(String part, String action) throws Exception {
        // Both checks run before anything is sent to the car, so a bad part or action changes
        // nothing.
        if (!part.equals("sunroof") && !part.equals("sunshade")) return fail("ไม่เข้าใจว่าซันรูฟหรือม่านบังแดดค่ะ");
        if (!action.equals("open") && !action.equals("close")) return fail("ไม่เข้าใจว่าจะเปิดหรือปิดค่ะ");
        boolean roof = part.equals("sunroof");
        CarAdapter.cabinSet(ctx, roof ? CarAdapter.C_SET_SUNROOF : CarAdapter.C_SET_SUNSHADE,
                action.equals("open") ? OPEN : CLOSE);
        return ok((action.equals("open") ? "เปิด" : "ปิด") + (roof ? "ซันรูฟ" : "ม่านบังแดด") + "แล้วค่ะ");
    }

    JSONObject seat(JSONObject args) throws Exception {
        String action = args.optString("action"), seat = args.optString("seat", "driver");
        // The range is checked before rounding, so 2.6 becomes slot 3, while 3.4 and 0.6 are
        // rejected.
        float slot = fval(args.optString("slot", "1"));
        boolean driver = seat.equals("driver");
        if (!driver && !seat.equals("passenger")) return fail("ไม่เข้าใจว่าเบาะไหนค่ะ");
        if (!(slot >= 1 && slot <= 3)) return fail("ตำแหน่งเบาะมี 1 ถึง 3 ค่ะ");
        int n = Math.round(slot);
        String who = driver ? "เบาะคนขับ" : "เบาะผู้โดยสาร";
        // Save is tested first, and any action other than save or recall fails only after seat and
        // slot have passed their checks.
        if (action.equals("save")) {
            CarAdapter.settingVoid(ctx, driver ? CarAdapter.S_SEAT_SAVE_DRIVER : CarAdapter.S_SEAT_SAVE_PASSENGER, n);
            return ok("บันทึกตำแหน่ง" + who + "เป็นตำแหน่ง " + n + " แล้วค่ะ");
        }
        if (!action.equals("recall")) return fail("ไม่เข้าใจว่าจะบันทึกหรือปรับเบาะค่ะ");
        CarAdapter.settingVoid(ctx, driver ? CarAdapter.S_SEAT_RECALL_DRIVER : CarAdapter.S_SEAT_RECALL_PASSENGER, n);
        return ok("ปรับ" + who + "ไปตำแหน่ง " + n + " แล้วค่ะ");
    }

    /** The dashboard's reads, in one spoken sentence; pressures in the unit the dashboard shows. */
    JSONObject status() {
        String err = null;
        float[] psi = null;
        // A failed tyre read keeps its message, which is used only when nothing at all could be
        // read.
        try { psi = CarAdapter.tyres(ctx); } catch (Exception e) { err = e.getMessage(); }
        TyreWatcher.start(ctx);
        // The temperatures are cloned after TyreWatcher.start, so the loop below reads a copy that
        // later updates cannot change.
        int[] t = TyreWatcher.temps.clone();
        // These sentinels mark a value as unread. Each read has its own try, so one failed read
        // does not lose the others.
        int tempAny = Integer.MIN_VALUE;
        float battery = -1, odo = -1;
        int range = -1;
        try { tempAny = CarAdapter.tyreTemp(ctx); } catch (Exception ignore) { }
        try { battery = CarAdapter.battery(ctx); } catch (Exception ignore) { }
        try { range = CarAdapter.range(ctx); } catch (Exception ignore) { }
        try { odo = CarAdapter.odometer(ctx); } catch (Exception ignore) { }
        // The unit pref defaults to psi, and only the exact value "bar" switches the output.
        boolean bar = "bar".equals(ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("tyre_unit", "psi"));
        StringBuilder say = new StringBuilder();
        StringBuilder p = new StringBuilder(), tt = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Wheels with no pressure or a zero reading are left out. In bar, 32.0 psi times
            // 0.0689476 is 2.2063, which is spoken as 2.21; in psi it stays 32.0.
            if (psi != null && psi[i] > 0)
                p.append(' ').append(WHEEL[i]).append(' ').append(String.format(Locale.US,
                        bar ? "%.2f" : "%.1f", bar ? psi[i] * 0.0689476f : psi[i]));
            // A wheel temperature counts only strictly between -40 and 150, so sentinels and
            // out-of-range values are skipped.
            if (t[i] > -40 && t[i] < 150) tt.append(' ').append(WHEEL[i]).append(' ').append(t[i]);
        }
        if (p.length() > 0) say.append("ลมยาง").append(p).append(bar ? " bar" : " psi");
        // Like the dashboard: the car's single tyre temperature only when no wheel has one.
        if (tt.length() > 0) say.append(" อุณหภูมิยาง").append(tt).append(" องศา");
        else if (tempAny > -40 && tempAny < 150) say.append(" อุณหภูมิยาง ").append(tempAny).append(" องศา");
        // Each value is spoken only when it passes its own check, and %.0f rounds it, so a battery
        // of 80.6 is spoken as 81.
        if (battery >= 0) say.append(String.format(Locale.US, " แบตเตอรี่ %.0f เปอร์เซ็นต์", battery));
        if (range > 0 && range < 2000) say.append(" วิ่งได้อีก ").append(range).append(" กิโล");
        if (odo > 0) say.append(String.format(Locale.US, " เลขไมล์ %.0f กิโล", odo));
        // An empty sentence means every read failed or was rejected, and only the tyre error is
        // available to add to the failure.
        if (say.length() == 0) return fail("อ่านข้อมูลรถไม่ได้ค่ะ" + (err == null ? "" : " " + err));
        // Each part is appended with a leading space, so trim removes the first one before the
        // closing word is added.
        return ok(say.toString().trim() + "ค่ะ");
    }
}
