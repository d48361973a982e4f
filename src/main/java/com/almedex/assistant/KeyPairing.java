/*
 * Runs one pairing session on a background thread named keypair. It makes a fresh 2048-bit RSA key
 * pair, posts the public half to the relay to open a slot, and reports the slot code through
 * onCode. It then polls every three seconds until the relay returns a ciphertext, which is
 * decrypted with the private key and handed to onKey. start, cancel and running share the volatile
 * stop flag, and all Listener callbacks run on the worker thread, not the caller's.
 */
package com.almedex.assistant;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONObject;

/** Key pairing: generate an RSA key pair, open a slot at the pairing relay, show its code,
 *  poll until the key arrives encrypted with our public key, then decrypt it. */
public final class KeyPairing {

    static final String SITE = "https://pairing.example";
    static final String PAGE = "pairing.example/key";
    static final String API  = SITE + "/api/pair";

    public interface Listener {
        void onCode(String code);   // code to show
        void onKey(String key);      // decrypted key
        void onError(String msg);
    }

    /**
     * Set by cancel and by the worker itself once the key is delivered; the callback sites check
     * it so a stopped session reports nothing more.
     */
    private volatile boolean stop;
    private Thread th;
    volatile String code;

    /**
     * True only while the worker is alive and neither cancelled nor finished with a key.
     */
    boolean running() { return th != null && th.isAlive() && !stop; }
    void cancel() { stop = true; }

    void start(Listener l) {
        // Resetting the flag lets the same object start a new session; it does not end a thread
        // from an earlier start.
        stop = false;
        th = new Thread(() -> {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                KeyPair kp = gen.generateKeyPair();
                String pub = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);

                JSONObject open = post(new JSONObject().put("op", "open").put("pub", pub));
                if (open.has("error")) throw new Exception(open.getString("error"));
                code = open.getString("code");
                String token = open.getString("token");
                // Polling stops five seconds before the slot lifetime ends; with the default ttl
                // of 600 seconds the loop runs for at most 595 seconds, about 198 polls.
                long deadline = System.currentTimeMillis()
                        + open.optInt("ttl", 600) * 1000L - 5000L;
                if (stop) return;
                l.onCode(code);
                Diag.w("keypair: slot opened");

                int fails = 0;
                while (!stop && System.currentTimeMillis() < deadline) {
                    Thread.sleep(3000);
                    if (stop) return;
                    JSONObject r;
                    try {
                        r = post(new JSONObject().put("op", "take").put("code", code).put("token", token));
                        // Only consecutive failures count: a successful post resets the counter,
                        // and the tenth failure in a row is rethrown to the outer catch, which
                        // reports it through onError.
                        fails = 0;
                    } catch (Exception e) {
                        if (++fails >= 10) throw e;
                        continue;
                    }
                    if (r.has("ct")) {
                        // Both the OAEP digest and MGF1 use SHA-256, so the sender must encrypt
                        // with the same parameters or doFinal throws and the session ends with an
                        // error.
                        Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
                        c.init(Cipher.DECRYPT_MODE, kp.getPrivate(),
                               new OAEPParameterSpec("SHA-256", "MGF1",
                                   MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                        String k = new String(c.doFinal(
                                Base64.decode(r.getString("ct"), Base64.DEFAULT)), "UTF-8").trim();
                        Diag.w("keypair: key received (" + k.length() + " chars)");
                        // Setting stop before onKey makes running() false at once and keeps the
                        // outer catch silent if onKey throws.
                        stop = true;
                        l.onKey(k);
                        return;
                    }
                    // post turns HTTP failures into an error field instead of throwing, so relay
                    // rejections end the session here, while a reply with neither ct nor error
                    // means keep waiting.
                    if (r.has("error")) throw new Exception(r.getString("error"));
                }
                if (!stop) l.onError("expired");
            } catch (Exception e) {
                Diag.w("keypair failed: " + e);
                if (!stop) l.onError(String.valueOf(e.getMessage()));
            }
        }, "keypair");
        th.start();
    }

    /**
     * Always returns a JSON object for a completed request: status 400 or above reads the error
     * stream, a missing or empty body becomes {}, and "HTTP <status>" is added as error when the
     * server gave none. Malformed JSON still throws from the JSONObject constructor.
     */
    static JSONObject post(JSONObject body) throws Exception {
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 11) JarvisAI-Pair");
        c.setFixedLengthStreamingMode(data.length);
        try (OutputStream os = c.getOutputStream()) { os.write(data); }
        int code = c.getResponseCode();
        InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
        String s = is == null ? "{}" : Updater.readAll(is);
        JSONObject r = new JSONObject(s.isEmpty() ? "{}" : s);
        if (code >= 400 && !r.has("error")) r.put("error", "HTTP " + code);
        return r;
    }
}
