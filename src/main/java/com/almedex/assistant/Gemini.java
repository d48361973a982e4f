/*
 * Talks to the Gemini REST API over plain HttpURLConnection, with its state kept in the "cfg"
 * SharedPreferences. setupKey tries each auth style until the model listing succeeds. It then
 * stores the key, the working auth mode and an ordered model chain built from that listing.
 * generate reads those values and walks the chain with per-model retries. It records the last
 * model that answered as "fast" and stores "ex_<model>" timestamps so models that are out of quota
 * or unknown are skipped. transcribe wraps a WAV clip into a prompt and returns the text of the
 * reply through generate. The static refreshed flag is shared by all instances, so the model list
 * is fetched at most once per process after a success.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plain HTTP helpers for the Gemini API (no SDK, no third party libs). */
public class Gemini {

    static final String TAG = "AlmeDex";
    static final String API = "https://generativelanguage.googleapis.com/v1beta/";
    /**
     * Parses durations such as "retry in 1h2m3.5s". Each unit is optional, so any subset of hours,
     * minutes and seconds matches.
     */
    static final Pattern RETRY = Pattern.compile("retry in (?:(\\d+)h)?(?:(\\d+)m)?(?:([\\d.]+)s)?");

    public static class Http {
        public int code;
        public String body;
    }

    final SharedPreferences sp;
    // model that last answered (exposed to callers)
    public String lastModel = "";
    public Gemini(Context c) {
        sp = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    public boolean hasKey() {
        return !sp.getString("key", "").isEmpty();
    }

    /**
     * @param authMode 0=x-goog-api-key header, 1=?key= query, 2=Bearer header
     */
    public static Http http(String method, String url, String key, String body, int authMode, int readTimeout) throws IOException {
        if (key != null && authMode == 1) {
            // Appends with & when the URL already has a query and with ? otherwise, and encodes
            // the key so reserved characters cannot break the URL.
            url += (url.contains("?") ? "&" : "?") + "key=" + Uri.encode(key);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(readTimeout);
        c.setRequestProperty("User-Agent", "AlmeDex/1.0");
        if (key != null && authMode == 0) c.setRequestProperty("x-goog-api-key", key);
        if (key != null && authMode == 2) c.setRequestProperty("Authorization", "Bearer " + key);
        if (body != null) {
            c.setDoOutput(true);
            // Bodies starting with "data=" are sent as form data and all others as JSON.
            c.setRequestProperty("Content-Type", body.startsWith("data=")
                    ? "application/x-www-form-urlencoded; charset=utf-8"
                    : "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Http r = new Http();
        r.code = c.getResponseCode();
        // Codes of 400 and above carry their body on the error stream. When that stream is null,
        // the body stays empty rather than failing.
        InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) bos.write(b, 0, n);
            in.close();
        }
        r.body = bos.toString("UTF-8");
        c.disconnect();
        return r;
    }

    /**
     * Returns error.message from a JSON error body, or the whole body if the message field is
     * missing. If the body is not JSON, it returns at most the first 200 characters.
     */
    public static String errMsg(Http h) {
        try {
            return new JSONObject(h.body).getJSONObject("error")
                    .optString("message", h.body);
        } catch (Exception e) {
            return h.body.length() > 200 ? h.body.substring(0, 200) : h.body;
        }
    }

    /**
     * Build the model chain from the models the key can use for
     * generateContent. Order: the override, the flash-lite alias, versioned
     * flash-lite models, the flash alias, versioned flash models; duplicates
     * are dropped.
     * @param override previously chosen model to put first, or null
     */
    static String modelChain(String override, JSONArray models) {
        // Keeps a model only if its supportedGenerationMethods lists generateContent. The
        // "models/" prefix is removed so names match the URL pattern used in generate.
        List<String> ok = new ArrayList<>();
        if (models != null) for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.optJSONObject(i);
            if (m == null) continue;
            JSONArray mm = m.optJSONArray("supportedGenerationMethods");
            if (mm != null && mm.toString().contains("generateContent"))
                ok.add(m.optString("name").replace("models/", ""));
        }
        List<String> chain = new ArrayList<>();
        if (override != null && !override.isEmpty()) chain.add(override);
        if (ok.contains("gemini-flash-lite-latest")) chain.add("gemini-flash-lite-latest");
        addVersioned(chain, ok, "^gemini-(\\d+(?:\\.\\d+)?)-flash-lite$");
        if (ok.contains("gemini-flash-latest")) chain.add("gemini-flash-latest");
        addVersioned(chain, ok, "^gemini-(\\d+(?:\\.\\d+)?)-flash$");
        List<String> uniq = new ArrayList<>();
        for (String m : chain) if (!uniq.contains(m)) uniq.add(m);
        // Never returns an empty chain, so later split(",")[0] calls always yield a model name.
        if (uniq.isEmpty()) uniq.add("gemini-flash-latest");
        return String.join(",", uniq);
    }

    /** Adds the models matching rx, newest version first; 1.x models are left
     *  out and 2.x models come after all newer ones. */
    static void addVersioned(List<String> chain, List<String> ok, String rx) {
        Pattern p = Pattern.compile(rx);
        List<String> vs = new ArrayList<>();
        for (String m : ok) if (p.matcher(m).matches()) vs.add(m);
        vs.sort((a, b) -> {
            Matcher ma = p.matcher(a), mb = p.matcher(b);
            // matches() must run before group(1) can be read. Every element already passed this
            // pattern, so group(1) is always present.
            ma.matches(); mb.matches();
            return Double.compare(Double.parseDouble(mb.group(1)), Double.parseDouble(ma.group(1)));
        });
        for (String m : vs) if (!m.startsWith("gemini-2.") && !m.startsWith("gemini-1.")) {
            chain.add(m);
        }
        for (String m : vs) if (m.startsWith("gemini-2.")) chain.add(m);
    }

    /**
     * Validate a key and store it + the model chain. Silent — never shows UI.
     * Returns null on success, else an error message (for the settings screen).
     */
    public String setupKey(String key) {
        Http h = null;
        int m = 0;
        try {
            // Tries auth modes 0, 1 and 2 in turn. Only 400, 401 and 403 move on to the next mode.
            // Any other code stops the loop and resets m, so on a later success the mode would be
            // recorded as 0.
            for (m = 0; m < 3; m++) {
                h = http("GET", API + "models?pageSize=200", key, null, m, 20000);
                Log.w(TAG, "key check auth mode " + m + " -> " + h.code);
                if (h.code == 200) break;
                if (h.code != 400 && h.code != 401 && h.code != 403) {
                    m = 0;
                    break;
                }
            }
            // If all three modes are rejected, h holds the response from mode 2 and that error is
            // reported.
            if (h.code != 200) {
                return "key ใช้ไม่ได้ (" + h.code + "): " + errMsg(h);
            }
            String chain = modelChain(null, new JSONObject(h.body).optJSONArray("models"));
            // Clearing "fast", "noSearch" and the "ex_" skip marks stops choices learned under the
            // old key from carrying over to the new one.
            SharedPreferences.Editor ed = sp.edit().putString("key", key)
                    .putInt("auth", m).putString("models", chain)
                    .putString("model", chain.split(",")[0])
                    .remove("fast").remove("noSearch");
            for (String k : sp.getAll().keySet()) if (k.startsWith("ex_")) ed.remove(k);
            ed.apply();
            // Marks the list as fresh so the next chain() call does not fetch it again.
            refreshed = true;
            Log.w(TAG, "key ok, chain=" + chain);
            return null;
        } catch (Exception e) {
            return "เชื่อมต่อ Google ไม่ได้: " + e.getMessage();
        }
    }

    /**
     * Volatile so a value written by one thread is seen by calls on other threads. It is static,
     * so it is shared across all Gemini instances.
     */
    static volatile boolean refreshed;

    /** Re-check available models until one refresh succeeds in this run. */
    void refreshModels() {
        // Each call before the first success costs one listing request. A failure leaves the flag
        // false, so the next call tries again.
        if (refreshed) return;
        try {
            // GET never sends a body, so only the key headers apply.
            Http h = http("GET", API + "models?pageSize=200", sp.getString("key", ""),
                    null, sp.getInt("auth", 0), 15000);
            if (h.code == 200) {
                String chain = modelChain(null, new JSONObject(h.body).optJSONArray("models"));
                // This replaces the chain and the default model but keeps "fast", which chain()
                // still puts first.
                sp.edit().putString("models", chain)
                        .putString("model", chain.split(",")[0]).apply();
                refreshed = true;
                Log.w(TAG, "model chain: " + chain);
            }
        } catch (Exception e) {
            Log.w(TAG, "model list refresh failed: " + e);
        }
    }

    /** Models to try in order: fast (last known good) first, then the list. */
    List<String> chain() {
        refreshModels();
        List<String> out = new ArrayList<>();
        String fast = sp.getString("fast", "");
        if (!fast.isEmpty()) out.add(fast);
        for (String m : sp.getString("models", "gemini-flash-lite-latest").split(",")) {
            if (!m.isEmpty() && !out.contains(m)) out.add(m);
        }
        // skip models that are marked exhausted (unless that is all we have)
        long now = System.currentTimeMillis();
        List<String> live = new ArrayList<>();
        // A missing ex_ entry reads as 0 and always counts as live. An entry stays skipped until
        // its timestamp has passed.
        for (String m : out) if (sp.getLong("ex_" + m, 0) < now) live.add(m);
        // If every model is marked, the full list comes back so the call still tries something.
        return live.isEmpty() ? out : live;
    }

    /** Mark a model as out of daily quota until the retry delay from the 429. */
    void markExhausted(String model, String msg) {
        // Only daily-quota messages mark a model. A per-minute 429 just moves generate on to the
        // next model without any skip.
        if (!msg.contains("per day") && !msg.contains("PerDay")) return;
        long ms = 21600000; // default 6h window
        Matcher mt = RETRY.matcher(msg);
        if (mt.find()) {
            // Once the phrase is found, only the parsed units count. For example, "retry in
            // 1h2m3.5s" gives 3600000 + 120000 + 3500 = 3723500 ms.
            ms = 0;
            if (mt.group(1) != null) ms += Long.parseLong(mt.group(1)) * 3600000;
            if (mt.group(2) != null) ms += Long.parseLong(mt.group(2)) * 60000;
            if (mt.group(3) != null) ms += (long) (Double.parseDouble(mt.group(3)) * 1000);
        }
        sp.edit().putLong("ex_" + model, System.currentTimeMillis() + ms).apply();
        Log.w(TAG, "quota: skip " + model + " for " + ms / 60000 + " min");
    }

    /**
     * Call generateContent with model fallback + one-shot tool downgrade from
     * the request body. Throws on non-retryable errors.
     */
    public JSONObject generate(JSONObject body, int timeout) throws Exception {
        String key = sp.getString("key", "");
        int am = sp.getInt("auth", 0);
        List<String> models = chain();
        String err = "";
        // Captures a model name that an error message suggests, such as "use models/<name>".
        Pattern mention = Pattern.compile("use models/([\\w.\\-]+)");
        for (int i = 0; i < models.size() && i < 8; i++) {
            String model = models.get(i);
            JSONObject b = new JSONObject(body.toString());
            // keep model thinking as low as the model allows
            JSONObject gc = b.optJSONObject("generationConfig");
            if (gc == null) {
                gc = new JSONObject();
                b.put("generationConfig", gc);
            }
            // Models starting with gemini-2.5 take a numeric budget, and all other models take a
            // level. When the model rejects the field, the 400 retry below drops it.
            if (model.startsWith("gemini-2.5")) {
                gc.put("thinkingConfig", new JSONObject().put("thinkingBudget", 0));
            } else {
                gc.put("thinkingConfig", new JSONObject().put("thinkingLevel", "minimal"));
            }
            String url = API + "models/" + model + ":generateContent";
            long t0 = System.currentTimeMillis();
            Http h;
            try {
                h = http("POST", url, key, b.toString(), am, timeout);
                if (h.code == 400) {
                    Log.w(TAG, "gemini " + model + " 400 " + errMsg(h));
                    gc.remove("thinkingConfig"); // retry without thinkingConfig
                    h = http("POST", url, key, b.toString(), am, timeout);
                    // still 400: drop google_search once and remember that
                    if (h.code == 400 && removeSearch(b)) {
                        Log.w(TAG, "gemini " + model + " 400 again, retry without google_search: " + errMsg(h));
                        sp.edit().putBoolean("noSearch", true).apply();
                        h = http("POST", url, key, b.toString(), am, timeout);
                    }
                }
            } catch (IOException e) {
                // A timeout or network error moves on to the next model instead of aborting, and
                // is reported only if every model fails.
                err = "หมดเวลา (" + model + ")";
                Log.w(TAG, "gemini " + model + " io: " + e);
                continue;
            }
            long ms = System.currentTimeMillis() - t0;
            if (h.code == 200) {
                // Stored as "fast" so chain() tries this model first next time.
                sp.edit().putString("fast", model).apply();
                lastModel = model;
                Log.w(TAG, "gemini " + model + " ok " + ms + "ms");
                return new JSONObject(h.body);
            }
            String msg = errMsg(h);
            Log.w(TAG, "gemini " + model + " " + h.code + " " + msg
                    + (h.code == 429 ? " BODY=" + h.body.replaceAll("\\s+", " ") : ""));
            err = h.code + " " + msg;
            // 503/429/500/504/404: fall through to the next model;
            // every other error fails immediately.
            if (h.code == 503 || h.code == 429 || h.code == 500 || h.code == 504 || h.code == 404) {
                // A failing model loses its "fast" spot, so the next call starts with the normal
                // order.
                if (sp.getString("fast", "").equals(model)) sp.edit().remove("fast").apply();
                if (h.code == 429) markExhausted(model, msg);
                // 404 = model retired/unknown: skip it for a week
                if (h.code == 404) sp.edit().putLong("ex_" + model, System.currentTimeMillis() + 604800000L).apply();
                Matcher mt = mention.matcher(msg);
                // Inserts the suggested model right after the current one, so it is tried next. A
                // model already in the list is not added again.
                if (mt.find() && !models.contains(mt.group(1))) models.add(i + 1, mt.group(1));
                continue;
            }
            // Any other status, including 400 and 401/403 after retries, ends the whole call
            // without trying further models.
            throw new Exception("Gemini " + h.code + ": " + msg);
        }
        throw new Exception("Gemini ไม่ว่าง: " + err);
    }

    /** Remove google_search from tools; false if there was nothing to remove. */
    static boolean removeSearch(JSONObject b) {
        JSONArray tools = b.optJSONArray("tools");
        if (tools == null) return false;
        JSONArray out = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < tools.length(); i++) {
            JSONObject t = tools.optJSONObject(i);
            if (t != null && (t.has("google_search") || t.has("googleSearch")))
                removed = true;
            else out.put(t);
        }
        if (removed) try { b.put("tools", out); } catch (Exception ignored) {}
        return removed;
    }

    /** Concatenated text parts of the first candidate. */
    public static String text(JSONObject resp) {
        StringBuilder sb = new StringBuilder();
        JSONArray cs = resp.optJSONArray("candidates");
        // An empty string also covers responses without candidates, for example when the prompt
        // was blocked.
        if (cs == null || cs.length() == 0) return "";
        JSONObject cand = cs.optJSONObject(0);
        JSONObject content = cand.optJSONObject("content");
        JSONArray parts = content == null ? null : content.optJSONArray("parts");
        if (parts == null) return "";
        for (int i = 0; i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            // Parts flagged as thought are skipped so only the answer text is returned.
            if (p == null || p.optBoolean("thought")) continue;
            if (p.has("text")) sb.append(p.optString("text"));
        }
        return sb.toString().trim();
    }

    public static JSONObject audioPart(byte[] wav) throws Exception {
        // NO_WRAP keeps line breaks out of the base64, so the data sits in the JSON as one plain
        // string.
        return new JSONObject().put("inline_data", new JSONObject()
                .put("mime_type", "audio/wav")
                .put("data", Base64.encodeToString(wav, Base64.NO_WRAP)));
    }

    /**
     * Transcribe WAV audio. language: a name like "English" (prompt forces
     * that language), "auto" (model keeps the spoken language); null or a
     * value starting with "th" means Thai.
     */
    public String transcribe(byte[] wav, String language) throws Exception {
        // Selects the Thai language phrase for the prompt. "auto" asks the model to keep the
        // spoken language without translating, and any other value is inserted as the language
        // name.
        String lang = (language == null || language.startsWith("th"))
                ? "ภาษาไทย (อาจมีคำภาษาอังกฤษหรือชื่อสถานที่ปน)"
                : "auto".equals(language)
                ? "ในภาษาที่พูดจริง (ไทยหรือภาษาอื่น เขียนด้วยตัวอักษรของภาษานั้น ห้ามแปล)"
                : "ภาษา " + language;
        // The prompt asks for the exact words only and for a fixed bracketed marker when no one is
        // speaking. The audio follows as a second part of the same user turn.
        JSONArray parts = new JSONArray()
                .put(new JSONObject().put("text", "ถอดเสียงพูด" + lang
                        + " ในไฟล์เสียงนี้ให้ตรงตามที่พูดทุกคำ ตอบเฉพาะข้อความที่ถอดได้เท่านั้น"
                        + " ไม่ต้องอธิบาย ไม่ต้องใส่เครื่องหมายคำพูด ถ้าไม่มีเสียงคนพูดเลย"
                        + " ให้ตอบว่า [ไม่มีเสียงพูด]"))
                .put(audioPart(wav));
        JSONObject resp = generate(new JSONObject()
                .put("contents", new JSONArray().put(new JSONObject()
                        .put("role", "user").put("parts", parts)))
                .put("generationConfig", new JSONObject().put("temperature", 0)), 15000);
        String out = text(resp);
        // A reply that contains the no-speech marker becomes an empty string, so callers can treat
        // silence as no input.
        return out.contains("ไม่มีเสียงพูด") ? "" : out;
    }
}
