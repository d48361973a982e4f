/*
 * Collects the voice pipeline's diagnostics and transcript-cleanup helpers. w logs to logcat, to
 * Explorer and to a size-capped file chosen by init. learn saves user corrections as a JSON map in
 * the "cfg" preferences under "learned", with entries of the form {to, n, whole}; learned reads
 * that same map to rewrite new transcripts. fixWords applies a fixed replacement table, and
 * isHallucination rejects transcripts that look like noise. Until init has run, w only logs and
 * notifies, because file is still null.
 */
package com.almedex.assistant;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Diag {
    private Diag() {}

    /**
     * Volatile so that a value set by init on one thread is seen by w on another thread; w skips
     * file output while this is null.
     */
    static volatile File file;

    /**
     * Also stores the application context in AudioCapture.ctx, so the static field never retains
     * the Activity or Service passed in as c.
     */
    static void init(Context c) {
        // เก็บ log ไว้ใน external files dir ถ้ามี ไม่งั้นใช้ internal files dir
        AudioCapture.ctx = c.getApplicationContext();
        File dir = c.getExternalFilesDir(null);
        if (dir == null) dir = c.getFilesDir();
        // Only the path is fixed here; the file itself is created by the first append in w.
        file = new File(dir, "diag.log");
    }

    /** เขียนลง logcat + ไฟล์ + แจ้ง Explorer; ไฟล์เกิน 512 KB ย้ายไปเป็น diag.old */
    static synchronized void w(String s) {
        // The method is synchronized, so the size check, the rename and the append from different
        // threads cannot interleave.
        Log.w("AlmeDex", s);
        // Catching Throwable means a failure inside Explorer.onError can never stop the logcat
        // line or the file write.
        try { com.almedex.assistant.Explorer.onError(s); } catch (Throwable ig) {}
        // The volatile is read once into a local, so the null check and the later use see the same
        // File.
        File f = file;
        if (f == null) return;
        try {
            // The limit is 524288 bytes. The result of renameTo is ignored: on success the append
            // below creates a fresh diag.log, and on failure writing simply continues into the
            // large file.
            if (f.length() > 512 * 1024) f.renameTo(new File(f.getParentFile(), "diag.old"));
            // Append mode, closed on every call, so each line reaches the file before w returns.
            // Locale.US keeps the timestamp digits ASCII, giving lines like "03-14 09:05:07 text".
            try (FileWriter w = new FileWriter(f, true)) {
                w.write(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + s + "\n");
            }
        } catch (Exception ig) {}
    }

    /**
     * เรียนได้เมื่อยาว 5–40 ตัวอักษร (หลัง norm) และมีคำไม่ซ้ำ ≥2 คำ หรือเป็นคำเดียว
     * นอกนั้นถือเป็นเสียงกวน
     */
    static boolean learnable(String s) {
        // The length bounds use the normalized form, but the word split below uses the raw string;
        // for example "a b" normalizes to "ab" (2 chars) and is rejected. A null s also fails
        // here, since norm gives "", before s.trim is reached.
        String t = norm(s);
        if (t.length() < 5 || t.length() > 40) return false;
        // A leading separator produces an empty first element. Empties are kept out of uniq but
        // still count in ws.length, so ", hello" gives ["", "hello"] and is rejected.
        String[] ws = s.trim().split("[\\s.,!?\u2026]+");
        java.util.Set<String> uniq = new java.util.HashSet<>();
        for (String w : ws) if (!w.isEmpty()) uniq.add(w);
        // Worked cases: "hello" gives uniq 1 and ws.length 1, so true. "ok ok ok" gives uniq 1 and
        // ws.length 3, so false, because repeating one word is rejected. "turn left" gives uniq 2,
        // so true.
        return uniq.size() >= 2 || (uniq.size() == 1 && ws.length == 1);
    }

    static String norm(String s) {
        // Strips whitespace, . , ! ? the ellipsis, and straight and curly quotes, then lowercases.
        // Locale.ROOT avoids locale-specific case rules such as the Turkish dotless i.
        return s == null ? "" : s.replaceAll("[\\s.,!?\u2026\"'\u201c\u201d]+", "").toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * เรียนจากการแก้ — ชั้น 1 เรียนทั้งประโยค + ชั้น 2 เรียนเฉพาะส่วนที่ต่างกัน
     * หลังตัดตัวอักษรที่ตรงกันด้านหน้าและด้านหลังออก
     */
    static void learn(Context c, String heard, String want) {
        // Any exception, including a stored value that is not valid JSON or a null heard, is
        // logged by the catch below, and nothing is saved.
        try {
            android.content.SharedPreferences p = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            // The whole map is read, changed and written back on each call, so two concurrent
            // calls can overwrite each other's result.
            org.json.JSONObject m = new org.json.JSONObject(p.getString("learned", "{}"));
            String h = heard.trim(), w = want.trim();
            // Only heard is tested; want may be any length.
            if (!learnable(h)) { w("learn skipped (noise): " + h + " \u2192 " + w); return; }
            // The full sentence is stored before the diff is computed, so it is kept even when no
            // partial rule follows.
            put(m, h, w, true); // ชั้น 1: ประโยคเต็ม
            // ตัดส่วนที่ตรงกันด้านหน้า แล้วด้านหลัง (ไม่ให้ทับส่วนหน้า)
            int l = 0, min = Math.min(h.length(), w.length());
            while (l < min && h.charAt(l) == w.charAt(l)) l++;
            // l now counts the common prefix. r counts the common suffix but is capped at length
            // minus l on each side, so prefix and suffix never overlap. Example: h="abXXXXXcd" and
            // w="abYcd" give l=2 and r=2, so hs="XXXXX" and ws="Y".
            int r = 0;
            while (r < h.length() - l && r < w.length() - l
                    && h.charAt(h.length() - 1 - r) == w.charAt(w.length() - 1 - r)) r++;
            // Trimmed because the diff boundary can fall next to a space.
            String hs = h.substring(l, h.length() - r).trim();
            String ws = w.substring(l, w.length() - r).trim();
            // When there is no common prefix or suffix, hs equals h and is already covered by the
            // first layer. An empty ws (pure deletion) is never stored, so partial rules never
            // remove text.
            if (hs.length() >= 4 && hs.length() <= 25 && !ws.isEmpty() && !hs.equals(h))
                put(m, hs, ws, false); // ชั้น 2: เฉพาะส่วนที่ต่าง
            while (m.length() > 200) m.remove(m.keys().next()); // เก็บไม่เกิน 200 รายการ
            // apply() updates the in-memory preferences immediately and writes to disk in the
            // background, so a later learned call in the same process already sees the new map.
            p.edit().putString("learned", m.toString()).apply();
            // The bracketed part shows the partial pair alongside the full-sentence pair.
            w("learned: " + h + " \u2192 " + w + ((hs.length() >= 4 && !hs.equals(h)) ? "  [" + hs + " \u2192 " + ws + "]" : ""));
        } catch (Exception e) { w("learn failed: " + e); }
    }

    /** คู่เดิมที่เคยเรียน → n+1 / ไม่เคย → n=1; whole=true ประโยคเต็ม, false ท่อนย่อย */
    static void put(org.json.JSONObject m, String heardKey, String want, boolean whole) throws Exception {
        // optJSONObject returns null for a missing key, or for a value that is not an object.
        org.json.JSONObject old = m.optJSONObject(heardKey);
        // The count grows only while the same key keeps getting the same target; a different
        // correction resets it to 1. Learning "XXXXX"→"Y" twice gives n=2, which is the threshold
        // learned requires for partial rules.
        int n = (old != null && old.optString("to").equals(want)) ? old.optInt("n") + 1 : 1;
        // The entry is replaced as a whole, so the whole flag comes from the latest call. A key
        // stored first as a sentence and later as a partial becomes a partial.
        m.put(heardKey, new org.json.JSONObject().put("to", want).put("n", n).put("whole", whole));
    }

    /** คำที่ได้ยินเพี้ยนบ่อย → คำที่ถูก (แทนตามลำดับ) */
    static final String[][] FIX = {
        {"\u0e41\u0e2b\u0e25\u0e21\u0e17\u0e23\u0e31\u0e25", "\u0e41\u0e2b\u0e25\u0e21\u0e17\u0e2d\u0e07"},
        {"\u0e1a\u0e23\u0e23\u0e17\u0e36\u0e01", "\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01"},
        {"\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e32\u0e01\u0e32\u0e23", "\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23"},
        {"\u0e2a\u0e21\u0e38\u0e14\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23", "\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23"},
        {"\u0e2a\u0e21\u0e38\u0e14\u0e1b\u0e32\u0e01\u0e32\u0e23", "\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23"},
        {"\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e30\u0e01\u0e32\u0e23", "\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23"},
        {"\u0e2a\u0e21\u0e38\u0e14\u0e1b\u0e32\u0e01\u0e01\u0e32\u0e23", "\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23"},
        {"\u0e2a\u0e21\u0e38\u0e14\u0e1b\u0e23\u0e30\u0e01\u0e31\u0e19", "\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23"},
        {"\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e20\u0e32\u0e04\u0e01\u0e32\u0e23", "\u0e2a\u0e21\u0e38\u0e17\u0e23\u0e1b\u0e23\u0e32\u0e01\u0e32\u0e23"},
        {"\u0e25\u0e07\u0e1e\u0e22\u0e32\u0e1a\u0e32\u0e25", "\u0e42\u0e23\u0e07\u0e1e\u0e22\u0e32\u0e1a\u0e32\u0e25"},
        {"\u0e25\u0e07\u0e1a\u0e23\u0e34\u0e1a\u0e32\u0e04", "\u0e42\u0e23\u0e07\u0e1e\u0e22\u0e32\u0e1a\u0e32\u0e25"},
        {"\u0e40\u0e0b\u0e47\u0e19\u0e17\u0e23\u0e31\u0e19\u0e1a\u0e31\u0e07\u0e19\u0e32", "\u0e40\u0e0b\u0e47\u0e19\u0e17\u0e23\u0e31\u0e25\u0e1a\u0e32\u0e07\u0e19\u0e32"},
        {"\u0e40\u0e0b\u0e47\u0e19\u0e17\u0e23\u0e31\u0e19", "\u0e40\u0e0b\u0e47\u0e19\u0e17\u0e23\u0e31\u0e25"},
        {"\u0e41\u0e1a\u0e48\u0e07\u0e07\u0e48\u0e32\u0e08\u0e2d", "\u0e41\u0e1a\u0e48\u0e07\u0e08\u0e2d"},
        {"\u0e1b\u0e34\u0e14\u0e25\u0e47\u0e2d\u0e01\u0e1b\u0e23\u0e30\u0e15\u0e39", "\u0e1b\u0e25\u0e14\u0e25\u0e47\u0e2d\u0e01\u0e1b\u0e23\u0e30\u0e15\u0e39"},
        {"\u0e1b\u0e38\u0e14\u0e25\u0e31\u0e01", "\u0e1b\u0e25\u0e14\u0e25\u0e47\u0e2d\u0e01"},
        {"\u0e25\u0e2d\u0e1a\u0e1b\u0e23\u0e30\u0e15\u0e39", "\u0e25\u0e47\u0e2d\u0e01\u0e1b\u0e23\u0e30\u0e15\u0e39"},
        {"\u0e25\u0e31\u0e01\u0e1b\u0e15\u0e31\u0e27", "\u0e25\u0e47\u0e2d\u0e01\u0e1b\u0e23\u0e30\u0e15\u0e39"},
        {"\u0e25\u0e47\u0e2d\u0e01\u0e1b\u0e30\u0e15\u0e31\u0e27", "\u0e25\u0e47\u0e2d\u0e01\u0e1b\u0e23\u0e30\u0e15\u0e39"},
        {"\u0e01\u0e31\u0e19\u0e25\u0e47\u0e01", "\u0e01\u0e31\u0e19\u0e25\u0e47\u0e2d\u0e01"},
        {"\u0e1b\u0e23\u0e15\u0e39", "\u0e1b\u0e23\u0e30\u0e15\u0e39"},
        {"\u0e1b\u0e30\u0e15\u0e39", "\u0e1b\u0e23\u0e30\u0e15\u0e39"},
        {"\u0e2a\u0e31\u0e19\u0e23\u0e39\u0e1b", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1b", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e41\u0e2a\u0e25\u0e38\u0e1b", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e41\u0e1c\u0e19\u0e25\u0e39\u0e1b", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e21\u0e39\u0e25\u0e25\u0e39\u0e1b", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e25\u0e07\u0e41\u0e22\u0e07", "\u0e25\u0e21\u0e22\u0e32\u0e07"},
        {"\u0e2a\u0e31\u0e19\u0e25\u0e39\u0e1b", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e2a\u0e19\u0e25\u0e39\u0e01", "\u0e40\u0e1b\u0e34\u0e14\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e1b\u0e34\u0e14\u0e41\u0e2a\u0e19\u0e25\u0e39\u0e01", "\u0e1b\u0e34\u0e14\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e1d\u0e48\u0e32\u0e17\u0e49\u0e32\u0e22", "\u0e1d\u0e32\u0e17\u0e49\u0e32\u0e22"},
        {"\u0e1e\u0e31\u0e1a\u0e01\u0e32\u0e08\u0e01", "\u0e1e\u0e31\u0e1a\u0e01\u0e23\u0e30\u0e08\u0e01"},
        {"\u0e20\u0e32\u0e1e\u0e01\u0e23\u0e30\u0e08\u0e01", "\u0e1e\u0e31\u0e1a\u0e01\u0e23\u0e30\u0e08\u0e01"},
        {"\u0e01\u0e32\u0e07\u0e01\u0e32\u0e08\u0e01", "\u0e01\u0e32\u0e07\u0e01\u0e23\u0e30\u0e08\u0e01"},
        {"\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07 \u0e1a\u0e48\u0e2d", "\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e40\u0e1a\u0e32\u0e30"},
        {"\u0e1b\u0e23\u0e31\u0e1a\u0e1a\u0e2d\u0e01", "\u0e1b\u0e23\u0e31\u0e1a\u0e40\u0e1a\u0e32\u0e30"},
        {"\u0e23\u0e16\u0e40\u0e2a\u0e35\u0e22\u0e07", "\u0e25\u0e14\u0e40\u0e2a\u0e35\u0e22\u0e07"},
        {"\u0e15\u0e31\u0e1a\u0e1a\u0e2d\u0e14", "\u0e1b\u0e23\u0e31\u0e1a\u0e40\u0e1a\u0e32\u0e30"},
        {"\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e40\u0e1a\u0e32\u0e2a\u0e2d\u0e07", "\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e40\u0e1a\u0e32\u0e30\u0e2a\u0e2d\u0e07"},
        {"\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07 \u0e1a\u0e48\u0e2d \u0e19\u0e34\u0e48\u0e07", "\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e40\u0e1a\u0e32\u0e30\u0e2b\u0e19\u0e36\u0e48\u0e07"},
        {"\u0e1a\u0e48\u0e2d \u0e19\u0e36\u0e07", "\u0e40\u0e1a\u0e32\u0e30\u0e2b\u0e19\u0e36\u0e48\u0e07"},
        {"\u0e41\u0e2a\u0e19\u0e25\u0e39\u0e1b", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e2a\u0e31\u0e19\u0e25\u0e39\u0e1f", "\u0e0b\u0e31\u0e19\u0e23\u0e39\u0e1f"},
        {"\u0e25\u0e21\u0e22\u0e31\u0e07\u0e40\u0e17\u0e48\u0e32", "\u0e25\u0e21\u0e22\u0e32\u0e07\u0e40\u0e17\u0e48\u0e32"},
        {"\u0e25\u0e49\u0e21\u0e22\u0e32\u0e07", "\u0e25\u0e21\u0e22\u0e32\u0e07"},
        {"\u0e01\u0e23\u0e30\u0e42\u0e08\u0e01", "\u0e01\u0e23\u0e30\u0e08\u0e01"},
        {"\u0e17\u0e31\u0e1a\u0e01\u0e23\u0e30\u0e08\u0e01", "\u0e1e\u0e31\u0e1a\u0e01\u0e23\u0e30\u0e08\u0e01"},
        {"\u0e1b\u0e31\u0e1a\u0e2d\u0e38\u0e13\u0e20\u0e39\u0e21\u0e34", "\u0e1b\u0e23\u0e31\u0e1a\u0e2d\u0e38\u0e13\u0e2b\u0e20\u0e39\u0e21\u0e34"},
        {"\u0e2d\u0e38\u0e13\u0e20\u0e39\u0e21\u0e34", "\u0e2d\u0e38\u0e13\u0e2b\u0e20\u0e39\u0e21\u0e34"},
        {"\u0e1a\u0e31\u0e08\u0e08\u0e38\u0e1a\u0e31\u0e19", "\u0e1b\u0e31\u0e08\u0e08\u0e38\u0e1a\u0e31\u0e19"},
        {"\u0e0a\u0e21\u0e1a\u0e38\u0e23\u0e35", "\u0e0a\u0e25\u0e1a\u0e38\u0e23\u0e35"},
        {"\u0e15\u0e48\u0e32\u0e07\u0e41\u0e2b\u0e19\u0e48\u0e07", "\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07"},
        {"\u0e15\u0e31\u0e21\u0e41\u0e2b\u0e19\u0e48\u0e07", "\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07"},
        {"\u0e19\u0e33\u0e17\u0e32\u0e07\u0e43\u0e1a\u0e49\u0e1a\u0e49\u0e32\u0e19", "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e4a\u0e32\u0e22\u0e1a\u0e32\u0e22", "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e32\u0e22\u0e1a\u0e32\u0e22", "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b \u0e1a\u0e4a\u0e32\u0e22\u0e1a\u0e32\u0e22", "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b \u0e1a\u0e32\u0e22\u0e1a\u0e32\u0e22", "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e25\u0e14\u0e1b\u0e01\u0e15\u0e34\u0e44\u0e2b\u0e21", "\u0e23\u0e16\u0e1b\u0e01\u0e15\u0e34\u0e44\u0e2b\u0e21"},
        {"\u0e25\u0e14\u0e1b\u0e01\u0e15\u0e34\u0e21\u0e31\u0e49\u0e22", "\u0e23\u0e16\u0e1b\u0e01\u0e15\u0e34\u0e21\u0e31\u0e49\u0e22"},
        {"\u0e25\u0e14\u0e1b\u0e01\u0e15\u0e34\u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e1b\u0e25\u0e48\u0e32", "\u0e23\u0e16\u0e1b\u0e01\u0e15\u0e34\u0e2b\u0e23\u0e37\u0e2d\u0e40\u0e1b\u0e25\u0e48\u0e32"},
        {"\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e41\u0e21\u0e17", "\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e43\u0e19\u0e41\u0e21\u0e1e"},
        {"\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e43\u0e19\u0e41\u0e21\u0e17", "\u0e04\u0e49\u0e19\u0e2b\u0e32\u0e43\u0e19\u0e41\u0e21\u0e1e"},
        {"\u0e2b\u0e32\u0e43\u0e19\u0e41\u0e21\u0e17", "\u0e2b\u0e32\u0e43\u0e19\u0e41\u0e21\u0e1e"},
        {"\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e21\u0e17", "\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e21\u0e1e"},
        {"\u0e19\u0e33\u0e17\u0e32\u0e07\u0e01\u0e25\u0e31\u0e1a\u0e1a\u0e4a\u0e32\u0e22\u0e1a\u0e32\u0e22", "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e01\u0e25\u0e31\u0e1a\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e01\u0e25\u0e31\u0e1a\u0e1a\u0e4a\u0e32\u0e22\u0e1a\u0e32\u0e22", "\u0e01\u0e25\u0e31\u0e1a\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e44\u0e1b\u0e1a\u0e4a\u0e32\u0e22\u0e1a\u0e32\u0e22", "\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19\u0e1a\u0e32\u0e22", "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e1a\u0e49\u0e32\u0e19"},
        {"\u0e41\u0e1c\u0e07\u0e40\u0e22\u0e25\u0e39", "\u0e40\u0e1e\u0e25\u0e07 Yellow"},
        {"\u0e41\u0e1c\u0e19\u0e40\u0e22\u0e25\u0e27", "\u0e40\u0e1e\u0e25\u0e07 Yellow"},
        {"\u0e40\u0e18\u0e07 \u0e22\u0e31\u0e25\u0e42\u0e2b", "\u0e40\u0e1e\u0e25\u0e07 Yellow"},
        {"\u0e40\u0e1e\u0e25\u0e07\u0e40\u0e22\u0e25\u0e42\u0e2b", "\u0e40\u0e1e\u0e25\u0e07 Yellow"},
    };

    /** แทนคำที่ได้ยินเพี้ยนตาม FIX */
    static String fixWords(String s) {
        // Null becomes "", so callers always get a non-null string.
        if (s == null) return "";
        // Pairs run in array order, and each one sees the output of the earlier ones. If a shorter
        // entry that is a substring of a longer one comes first, it can rewrite the text so that
        // the longer entry no longer matches; keep that in mind when reordering or adding rows.
        for (String[] f : FIX)
            if (s.contains(f[0])) s = s.replace(f[0], f[1]);
        return s;
    }

    /** วลีคำสั่ง — ถ้าเจอพร้อมกัน ≥3 วลีในข้อความเดียว ถือว่าเป็นข้อความหลอน */
    private static final String[] HALLUCINATION = {
        "\u0e19\u0e33\u0e17\u0e32\u0e07\u0e01\u0e25\u0e31\u0e1a\u0e1a\u0e49\u0e32\u0e19",
        "\u0e1b\u0e23\u0e31\u0e1a\u0e40\u0e1a\u0e32\u0e30\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07",
        "\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e40\u0e1a\u0e32\u0e30",
        "\u0e40\u0e1b\u0e34\u0e14\u0e41\u0e2d\u0e23\u0e4c",
        "\u0e1b\u0e34\u0e14\u0e2b\u0e19\u0e49\u0e32\u0e15\u0e48\u0e32\u0e07",
        "\u0e40\u0e1b\u0e34\u0e14\u0e40\u0e1e\u0e25\u0e07"
    };

    /**
     * Returning true means the transcript should be discarded.
     */
    static boolean isHallucination(String s) {
        // Null or blank input counts as a hallucination, so callers never act on empty text.
        if (s == null) return true;
        // Runs of whitespace and punctuation collapse to single spaces. Multi-word patterns and
        // the final split on " " depend on this form.
        String t = s.trim().toLowerCase(java.util.Locale.ROOT)
            .replaceAll("[\\s.,!?\u2026]+", " ").trim();
        if (t.isEmpty()) return true;
        int marker = 0;
        // Each phrase counts at most once, however often it repeats in t.
        for (String m : HALLUCINATION) if (t.contains(m)) marker++;
        // Three distinct command phrases, or either of two fixed phrases appearing anywhere, is
        // enough to reject.
        if (marker >= 3 || t.contains("\u0e04\u0e33\u0e2a\u0e31\u0e48\u0e07\u0e40\u0e2a\u0e35\u0e22\u0e07\u0e43\u0e19\u0e23\u0e16\u0e22\u0e19\u0e15\u0e4c")
            || t.contains("\u0e1c\u0e39\u0e49\u0e0a\u0e48\u0e27\u0e22\u0e0a\u0e37\u0e48\u0e2d\u0e08\u0e32\u0e23\u0e4c\u0e27\u0e34\u0e2a")) return true;
        // มีอักษรอาหรับ/ซีริลลิก/ญี่ปุ่น/จีน
        if (t.matches(".*[\u0600-\u06ff\u0400-\u04ff\u3040-\u30ff\u4e00-\u9fff].*")) return true;
        // ทั้งข้อความเป็นคำอุทาน/เสียงสั้นคำเดียว
        if (t.matches("(\u0e1b\u0e38\u0e4a\u0e1a|\u0e1b\u0e34\u0e4a\u0e1a|\u0e1b\u0e31\u0e4a\u0e1a|\u0e15\u0e34\u0e4a\u0e14|\u0e15\u0e37\u0e4a\u0e14|\u0e1a\u0e35\u0e4a\u0e1a|\u0e1b\u0e35\u0e4a\u0e1a|\u0e2d\u0e37\u0e21|\u0e40\u0e2d\u0e48\u0e2d|you)")) return true;
        // วลีท้ายคลิปวิดีโอ/คำบรรยาย
        if (t.matches(".*(\u0e42\u0e1b\u0e23\u0e14\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21\u0e15\u0e2d\u0e19\u0e15\u0e48\u0e2d\u0e44\u0e1b|\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21\u0e0a\u0e21\u0e15\u0e2d\u0e19\u0e15\u0e48\u0e2d\u0e44\u0e1b|\u0e02\u0e2d\u0e1a\u0e04\u0e38\u0e13\u0e17\u0e35\u0e48\u0e23\u0e31\u0e1a\u0e0a\u0e21|\u0e1d\u0e32\u0e01\u0e01\u0e14\u0e44\u0e25\u0e04\u0e4c|\u0e01\u0e14\u0e15\u0e34\u0e14\u0e15\u0e32\u0e21|"
            + "\u0e0b\u0e31\u0e1a\u0e44\u0e15\u0e40\u0e15\u0e34\u0e49\u0e25|subtitles by|thanks for watching|thank you for watching).*")) return true;
        // คำเดียวกันซ้ำทั้งข้อความ (≥3 คำ)
        String[] ws = t.split(" ");
        // String.matches anchors at both ends, so the short-sound check above rejects only a
        // transcript that is exactly one of those sounds, such as "you", and not "you there".
        // Here, fewer than three tokens never triggers the repeat rule: "no no" passes but "no no
        // no" is rejected.
        if (ws.length >= 3) {
            boolean all = true;
            for (String w : ws) if (!w.equals(ws[0])) { all = false; break; }
            if (all) return true;
        }
        // Anything that reaches this line is treated as real speech.
        return false;
    }

    /** แก้ข้อความตามสิ่งที่เรียนไว้ */
    static String learned(Context c, String t) {
        // Null becomes "", and an empty string is returned as is, without reading preferences.
        if (t == null || t.isEmpty()) return t == null ? "" : t;
        // Any failure, such as a malformed stored map, returns t unchanged.
        try {
            android.content.SharedPreferences p = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
            org.json.JSONObject m = new org.json.JSONObject(p.getString("learned", "{}"));
            // ชั้น 1: ตรงทั้งประโยค → แทนทันที
            org.json.JSONObject whole = learnable(t) ? m.optJSONObject(t.trim()) : null;
            // A sentence rule needs learnable(t), an exact match on t.trim() (case and spacing
            // matter, not the norm form) and the whole flag. One correction is enough, since n is
            // not checked here.
            if (whole != null && whole.optBoolean("whole")) {
                w("learned fix: " + t + " \u2192 " + whole.optString("to"));
                // Returns at once, so partial rules are never applied on top of a sentence rule.
                return whole.optString("to");
            }
            // ชั้น 2: ท่อนย่อยที่เรียนซ้ำ ≥2 ครั้ง → แทนกลางประโยค
            java.util.Iterator<String> it = m.keys();
            // Replacements build up in out in key order, so a later rule can match text produced
            // by an earlier one.
            String out = t;
            while (it.hasNext()) {
                String k = it.next();
                org.json.JSONObject e = m.getJSONObject(k);
                // Partial keys must also pass learnable, so a stored partial whose normalized form
                // is under 5 chars is never applied here.
                if (!learnable(k)) continue;
                // This requires at least two identical corrections, as counted by put.
                if (e.optBoolean("whole") || e.optInt("n") < 2) continue;
                // Every occurrence of the key is replaced.
                if (out.contains(k)) out = out.replace(k, e.optString("to"));
            }
            // Logs only when some rule actually changed the text.
            if (!out.equals(t)) w("learned fix: " + t + " \u2192 " + out);
            return out;
        } catch (Exception e) { return t; }
    }
}
