/*
 * Sends recorded WAV audio to the iApp speech-to-text service and returns the recognised Thai
 * text. The audio goes into a hand-built multipart POST, sent to the edge or pro endpoint
 * according to the stored model. The reply's output array is joined into one string. One
 * SharedPreferences file holds the key, the model choice and a pause-until timestamp. setupKey
 * stores a key only after a silent test clip transcribes, and an auth or credit failure of the
 * stored key sets the pause that usable() checks.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thai speech-to-text through the iApp API, uploaded as a multipart WAV.
 * The key and the chosen model are kept in preferences.
 */
public class IApp {
    static final String TAG = "AlmeDex";
    static final String PREF = "iapp_key";
    static final String MODEL_PREF = "iapp_model";   // pro | edge
    static final String API = "https://api.iapp.co.th/v3/store/speech/speech-to-text/pro-v2";
    static final String API_EDGE = "https://api.iapp.co.th/v3/store/speech/speech-to-text/edge";
    static final String SIGNUP = "https://iapp.co.th/register";

    // Vocabulary sent along with the pro model.
    static final String VOCAB = "จาร์วิส\nเบาะ\nซันรูฟ\nฝาท้าย\nกระจกมองข้าง\nล็อกประตู\nปลดล็อก\n"
            + "ลมยาง\nแหลมทอง\nเซ็นทรัล\nระยอง\nYouTube Music";

    /**
     * Cleared by each request and set when its reply is not 200, to the status code plus at most
     * 160 characters of the body; setupKey appends it to its failure text.
     */
    String lastError = "";
    final SharedPreferences sp;

    /**
     * All settings live in the private "cfg" preferences file, the same file InstallReceiver
     * writes.
     */
    IApp(Context c) { sp = c.getSharedPreferences("cfg", Context.MODE_PRIVATE); }

    boolean hasKey() { return !sp.getString(PREF, "").isEmpty(); }
    /** configured AND not in the pause set after an auth or credit failure */
    boolean usable() {
        // iapp_skip_until is an epoch time in milliseconds; the default 0 means no pause is
        // active.
        return hasKey() && System.currentTimeMillis() > sp.getLong("iapp_skip_until", 0);
    }

    /** "pro" or "edge" (the default) */
    String model() {
        // Any stored value other than exactly "pro", including a missing one, resolves to edge.
        return "pro".equals(sp.getString(MODEL_PREF, "edge")) ? "pro" : "edge";
    }

    String transcribe(byte[] wav) throws Exception {
        return transcribe(wav, sp.getString(PREF, ""), model());
    }

    String transcribe(byte[] wav, String key) throws Exception {
        return transcribe(wav, key, model());
    }

    String transcribe(byte[] wav, String key, String model) throws Exception {
        lastError = "";
        boolean edge = !"pro".equals(model);
        // The nanoTime suffix keeps the boundary unlikely to occur inside the audio bytes.
        String boundary = "----jarvis" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Groq.field(body, boundary, "language_code", "th");
        // Edge gets the head field, while pro gets speaker labels off and the custom vocabulary;
        // both share language_code first.
        if (edge) {
            Groq.field(body, boundary, "head", "accurate");
        } else {
            Groq.field(body, boundary, "speaker_labels", "false");
            // keywords and proper nouns to recognise
            Groq.field(body, boundary, "vocabulary", VOCAB);
        }
        // The file part comes last, and the closing boundary ends with "--" to close the form.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                + "filename=\"audio.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(wav);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        long t0 = System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(edge ? API_EDGE : API).openConnection();
        // Connecting may take up to 6 s and waiting for the reply up to 12 s before an exception
        // is thrown.
        c.setConnectTimeout(6000); c.setReadTimeout(12000); c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("apikey", key);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.getOutputStream().write(body.toByteArray());

        int code = c.getResponseCode();
        // Status 400 and above has its body on the error stream, which read() turns into "" when
        // it is null.
        String resp = read(code < 400 ? c.getInputStream() : c.getErrorStream());
        if (code != 200) {
            lastError = code + " " + (resp.length() > 160 ? resp.substring(0, 160) : resp);
            Log.w(TAG, "iapp stt " + lastError);
            // A bad key or exhausted credit pauses iApp for six hours, when that key is the stored
            // one (a candidate that setupKey tests does not block the stored key).
            if ((code == 401 || code == 402 || code == 403) && key.equals(sp.getString(PREF, ""))) {
                // Example: a 401 at time T sets the pause to T + 21,600,000 ms, so usable() is
                // false for six hours.
                sp.edit().putLong("iapp_skip_until", System.currentTimeMillis() + 6L * 3600 * 1000).apply();
            }
            throw new Exception("iApp " + (code == 401 ? "key ไม่ถูกต้อง"
                    : code == 402 || code == 403 ? "เครดิตหมด" : "ถอดเสียงไม่ได้ (" + code + ")"));
        }
        // A missing output array yields "". Otherwise non-blank texts are trimmed and joined by
        // single spaces, so ["a ", "", " b"] becomes "a b".
        JSONArray out = new JSONObject(resp).optJSONArray("output");
        StringBuilder sb = new StringBuilder();
        if (out != null) for (int i = 0; i < out.length(); i++) {
            String t = out.getJSONObject(i).optString("text").trim();
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t);
        }
        Log.w(TAG, "iapp " + model + " stt " + (System.currentTimeMillis() - t0) + "ms: " + sb);
        return sb.toString().trim();
    }

    /** Saves a key only after it transcribes. Returns null on success. */
    String setupKey(String key) {
        try {
            // The test uses the current model, and any failure, including a non-200 reply, lands
            // in the catch.
            transcribe(silence(), key);
            // Clearing the pause lets a newly validated key be used at once.
            sp.edit().putString(PREF, key).remove("iapp_skip_until").apply();
            return null;
        } catch (Exception e) {
            return "✗ " + e.getMessage() + (lastError.isEmpty() ? "" : "\n" + lastError);
        }
    }

    /** 0.5s of silence as a 16 kHz 16-bit mono WAV, used to validate a key. */
    static byte[] silence() {
        // 16000 data bytes are 8000 16-bit samples, which is 0.5 s at 16 kHz.
        int n = 16000;
        // allocate zero-fills the buffer, so every sample after the 44-byte header is silent.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Header values: RIFF size 36 + data, fmt size 16, PCM format 1, one channel, 16000 Hz,
        // 32000 bytes per second, block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes()).put("fmt ".getBytes())
         .putInt(16).putShort((short) 1).putShort((short) 1).putInt(AudioCapture.SR).putInt(AudioCapture.SR * 2)
         .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }

    static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192]; int n;
        while ((n = in.read(tmp)) > 0) o.write(tmp, 0, n);
        in.close();
        return o.toString("UTF-8");
    }
}
