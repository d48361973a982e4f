/*
 * Runs one spoken turn against a bidirectional streaming speech model. start() opens a WebSocket
 * on its own thread, sends a setup message built from the assistant's system prompt and tool
 * declarations, then flushes mic audio that audio() buffered before the socket was ready. loop()
 * reads server messages on that same thread: it collects the user and reply transcripts, runs tool
 * calls through svc.tools and streams reply PCM into an AudioTrack through play(). The caller
 * feeds audio(), calls endAudio() when the mic stops and blocks in await(), which wakes when the
 * session thread sets done under lock. The last successful exchange is kept in static fields and
 * is fed into the next session's setup.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gemini Live session: streams the mic audio to the model over a WebSocket,
 * plays the spoken reply back and runs the model's tool calls locally.
 */
public class Live {
    static final String HOST = "generativelanguage.googleapis.com";
    static final String PATH = "/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";
    /**
     * Used when the preference "live_model" is unset; it is sent as "models/" plus the name.
     */
    static final String DEFAULT_MODEL = "gemini-4-live";
    /**
     * Sample rate of the reply PCM and of the AudioTrack; together with MAX_PLAY_S it gives the
     * playback cap of 20 × 24000 = 480000 frames.
     */
    static final int OUT_RATE = 24000;
    static final int MAX_PLAY_S = 20;

    /**
     * Static, so these are shared by every instance in the process; only await() writes them,
     * after an ok turn, and setup() reads them for the next session.
     */
    static long prevAt;
    static String prevHeard = "";
    static String prevSaid = "";
    // Phrases in the spoken reply that claim an action was done; checked
    // against whether any tool was actually called.
    static final Pattern CLAIM = Pattern.compile(
            "(?i)(เรียบร้อย|ให้แล้ว|กำลัง(เริ่ม)?(เปิด|เล่น|ค้นหา|ปรับ|ปิด|นำทาง|โทร)|เริ่มนำทาง|นำทางไป|Google Maps ได้เลย|ทำแล้ว)");
    // A long run of Latin text in the reply transcript means the model
    // drifted into English; the rest of the reply is cut unless English
    // voice is switched on.
    static final java.util.regex.Pattern LEAK =
            java.util.regex.Pattern.compile("[A-Za-z][A-Za-z ,.'\"-]{45,}");

    /**
     * Called once per session on the session thread, just before the first reply audio is written;
     * the argument is the user transcript at that moment and is empty when playback starts from
     * held audio.
     */
    public interface Hooks { void onSpeaking(String heard); }

    /**
     * Filled by loop() on the session thread and returned by await(); ok is set only on a finished
     * turn or on a confirmation hand-off.
     */
    public static class Result {
        public boolean ok;
        public int tools;
        public boolean played;
        public String heard = "";   // transcribed user turn
        public String said = "";    // model's speech transcript
        public String error = "";
        public String confirm;      // confirmation prompt the local tool produced, to be spoken
        public String fixup;        // apology used when a claimed action had no tool call
        public boolean nothingHeard; // no transcript and no tool: the turn goes to the normal path
    }

    final AssistantService svc;
    final SharedPreferences sp;
    final Hooks hooks;
    final String model;

    /**
     * Volatile because the session thread writes these while the caller's thread reads them in
     * audio(), endAudio(), cancel() and await().
     */
    volatile LiveWs ws;
    /**
     * ready means setup is done and pending was flushed, ended means endAudio() ran, done means
     * the session thread finished, and anyReply means something beyond the user transcript came
     * back.
     */
    volatile boolean ready, ended, cancelled, done, anyReply;
    /**
     * Mic audio that arrives before ready, at most about 15 s; it is guarded by lock together with
     * ready and ended so that no chunk slips in between the flush and the direct send.
     */
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Monitor for ready, ended and pending, and for await()'s wait on done.
     */
    final Object lock = new Object();

    /**
     * play() creates track lazily and stopTrack() releases it, both on the session thread;
     * cancel() only pauses and flushes it.
     */
    Thread reader;
    AudioTrack track;
    /**
     * play() uses this count for the 20 s cap, and drain() compares it with the playback head.
     */
    long framesWritten; // PCM frames written to the track

    final Result res = new Result();
    /**
     * Failure text from the session thread or from sendAudio(); await() reports it when the turn
     * did not end ok.
     */
    volatile String fail;
    boolean dumped;
    /**
     * Copy of every mic byte sent, capped at 640000 bytes, which is 20 s at 32000 bytes/s (16 kHz,
     * 16-bit mono). It feeds the WAV dump and the on-device STT fallback.
     */
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // Reply audio held back until the user's words have been transcribed.
    final ByteArrayOutputStream held = new ByteArrayOutputStream();
    volatile Consumer<String> onSaid; // live transcript of the model's reply

    static SharedPreferences cfg(Context c) {
        return c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) {
        return cfg(c).getBoolean("live_voice", false);
    }

    /** Enabled, a key is set, the auth mode allows it, and no hard failure
     *  was recorded in the last 6 hours. */
    public static boolean usable(Context c) {
        // live_fail_at is written by start() after setup errors that point at a bad model, key or
        // permission. Auth mode 2 rules Live out entirely.
        SharedPreferences p = cfg(c);
        return enabled(c) && !p.getString("key", "").isEmpty()
                && p.getInt("auth", 0) != 2
                && System.currentTimeMillis() - p.getLong("live_fail_at", 0) > 21_600_000L;
    }

    public Live(AssistantService svc, Hooks hooks) {
        this.svc = svc;
        this.sp = cfg(svc);
        this.hooks = hooks;
        // The model is read once, so a changed preference takes effect only with the next
        // instance.
        this.model = sp.getString("live_model", DEFAULT_MODEL);
    }

    /**
     * All network work runs on one thread named "live": connect, setup, flush, then loop(). Call
     * start() once per instance.
     */
    public void start() {
        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            try {
                String key = sp.getString("key", "");
                // With auth mode 0 the key goes in the x-goog-api-key header; any other mode sends
                // it URL-encoded as the key query parameter.
                boolean hdr = sp.getInt("auth", 0) == 0;
                ws = new LiveWs(HOST, PATH + (hdr ? "" : "?key=" + URLEncoder.encode(key, "UTF-8")),
                        hdr ? "x-goog-api-key: " + key + "\r\n" : "", 5000);
                ws.send(setup().toString());
                // Only the setup reply must arrive within 6 s; after that each receive may wait 30
                // s, which covers pauses while the user speaks.
                ws.timeout(6000);
                String first = ws.receive();
                // Any first message without "setupComplete" aborts the session, and its first 200
                // characters go into the error.
                if (first == null || !first.contains("setupComplete"))
                    throw new Exception("setup: " + (first == null ? ws.lastClose
                            : first.substring(0, Math.min(200, first.length()))));
                ws.timeout(30000);
                Diag.w("live: ready " + model + " in " + (System.currentTimeMillis() - t0) + " ms");
                // Flushing under lock makes audio() wait, so buffered audio goes out before any
                // newer chunk. ended is checked here because endAudio() returns early while the
                // session is not ready.
                synchronized (lock) {
                    ready = true;
                    byte[] a = pending.toByteArray();
                    pending.reset();
                    // A 3200-byte chunk is 1600 samples, which is 100 ms at 16 kHz. For example,
                    // 10000 pending bytes go out as 3200, 3200, 3200 and 400.
                    for (int o = 0; o < a.length; o += 3200)
                        sendAudio(a, o, Math.min(3200, a.length - o));
                    if (ended) ws.send("{\"realtimeInput\":{\"audioStreamEnd\":true}}");
                }
                reader = Thread.currentThread();
                loop(ws);
            } catch (Exception e) {
                fail = String.valueOf(e.getMessage());
                Diag.w("live: failed " + fail);
                // live_fail_at is set only for failures that happen before ready, were not caused
                // by cancel(), and whose text has 1008, not found, 403, 404 or PERMISSION. That
                // makes usable() false for 6 h; timeouts and dropped connections leave it alone.
                if (!ready && !cancelled && (fail.contains("1008") || fail.contains("not found")
                        || fail.contains(" 403") || fail.contains(" 404") || fail.contains("PERMISSION")))
                    sp.edit().putLong("live_fail_at", System.currentTimeMillis()).apply();
            } finally {
                // Done is signalled before the socket closes and the track is released, so await()
                // returns as soon as the loop ends. drain() has already waited for playback on an
                // ok turn.
                dumpOnce();
                synchronized (lock) { done = true; lock.notifyAll(); }
                if (ws != null) ws.close();
                stopTrack();
            }
        }, "live").start();
    }

    /**
     * Builds the single setup message. It holds the model, audio-only replies at temperature 0.3,
     * a voice chosen by svc.male(), the system instruction, the tool declarations, and empty input
     * and output transcription objects that request both transcripts.
     */
    JSONObject setup() throws Exception {
        StringBuilder si = new StringBuilder(svc.systemPrompt(false));
        boolean male = svc.male();
        // The only answer allowed when the audio was unclear or not meant for the assistant.
        String unclearReply = male ? "ขอโทษครับ ฟังไม่ชัด ช่วยพูดอีกครั้งได้ไหมครับ"
                : "ขอโทษค่ะ ฟังไม่ชัด ช่วยพูดอีกครั้งได้ไหมคะ";
        // The live-mode rules are appended after the assistant's own prompt. They cover gendered
        // politeness, one short sentence, the fixed reply for unclear audio, calling a function
        // before saying an action is done, and speaking a confirmation result as given.
        si.append("\nกติกาโหมดเสียงสด:\n").append(male
                ? "- คุณเป็นผู้ชาย ลงท้ายทุกประโยคด้วย 'ครับ' เท่านั้น ห้ามใช้ 'ค่ะ' หรือ 'คะ' แทนตัวเองว่า 'ผม'\n"
                : "- คุณเป็นผู้หญิง ลงท้ายด้วย 'ค่ะ' หรือ 'คะ' ห้ามใช้ 'ครับ'\n");
        si.append("- ตอบสั้นที่สุด 1 ประโยค ไม่เกิน 15 คำ\n"
                + "- พูดด้วยน้ำเสียงนุ่มนวล อบอุ่น สุภาพ ช้าลงเล็กน้อย ไม่ตื่นเต้น\n"
                + "- ถ้าเสียงที่ได้ยินเป็นเพลง วิทยุ หรือคนคุยกันที่ไม่ได้พูดกับจาร์วิส หรือฟังไม่ชัด ห้ามเดา ห้ามเรียกฟังก์ชัน ให้ตอบแค่ '"
                + unclearReply + "'\n"
                + "- ทุกคำสั่งที่ต้องทำ ต้องเรียกฟังก์ชันก่อนพูดเสมอ ห้ามพูดว่าทำแล้วหรือกำลังทำถ้ายังไม่ได้เรียกฟังก์ชัน (เช่น 'ค้นหาในแผนที่' = maps_voice_search)\n"
                + "- ถ้าผลของฟังก์ชันเป็นคำถามยืนยัน ให้พูดคำถามนั้นตามผลเท่านั้น\n");
        // Carry the previous exchange over if it was less than 3 minutes ago.
        if (System.currentTimeMillis() - prevAt < 180_000 && !prevSaid.isEmpty()) {
            si.append("บทสนทนาก่อนหน้า: ผู้ใช้: ").append(prevHeard)
                    .append(" | จาร์วิส: ").append(prevSaid).append('\n');
        }
        JSONArray decls = Tools.declarations();
        // The declarations are changed in place before they are put into the message.
        upperTypes(decls); // Live's schema subset declares types in upper case
        // The voice is picked by the same male() flag as the politeness rule, so voice and wording
        // agree.
        String voice = svc.male() ? "Achird" : "Achernar";
        return new JSONObject().put("setup", new JSONObject()
            .put("model", "models/" + model)
            .put("generationConfig", new JSONObject()
                .put("responseModalities", new JSONArray().put("AUDIO"))
                .put("temperature", 0.3)
                .put("speechConfig", new JSONObject().put("voiceConfig",
                    new JSONObject().put("prebuiltVoiceConfig",
                        new JSONObject().put("voiceName", voice)))))
            .put("systemInstruction", new JSONObject().put("parts",
                new JSONArray().put(new JSONObject().put("text", si.toString()))))
            .put("tools", new JSONArray().put(new JSONObject()
                .put("functionDeclarations", decls)))
            .put("inputAudioTranscription", new JSONObject())
            .put("outputAudioTranscription", new JSONObject()));
    }

    // Upper-cases every string "type" value, recursively, in place.
    static void upperTypes(Object o) throws Exception {
        // Recurses through arrays and objects and changes only a String stored under the key
        // "type", so nested property schemas and array items are covered. Example:
        // {"type":"object","properties":{"q":{"type":"string"}}} becomes OBJECT and STRING.
        // Locale.ROOT keeps the result independent of the device locale.
        if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            for (int i = 0; i < a.length(); i++) upperTypes(a.get(i));
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            java.util.Iterator<String> it = j.keys();
            // The keys are copied first so that put() never runs while the object's key iterator
            // is in use.
            java.util.List<String> ks = new java.util.ArrayList<>();
            while (it.hasNext()) ks.add(it.next());
            for (String k : ks) {
                Object v = j.get(k);
                if (k.equals("type") && v instanceof String) j.put(k, ((String) v).toUpperCase(java.util.Locale.ROOT));
                else upperTypes(v);
            }
        }
    }

    /** Mic PCM, 16 kHz mono s16le. Buffered until the socket is ready. */
    public void audio(byte[] b, int n) {
        // Chunks are dropped after cancel(), after endAudio() and once reply playback has started,
        // so speaker output is not streamed back to the model.
        if (cancelled || ended || res.played) return;
        synchronized (lock) {
            if (!ready) {
                // 480000 bytes is 15 s at 32000 bytes/s. The size check comes before the write, so
                // one chunk can overshoot the cap slightly; after that, chunks are dropped.
                if (pending.size() < 480_000) pending.write(b, 0, n); // 15 s cap
                return;
            }
        }
        // Once ready, audio is sent outside the lock in the same 100 ms chunks that start() uses.
        for (int o = 0; o < n; o += 3200)
            sendAudio(b, o, Math.min(3200, n - o));
    }

    /** Once per session, when recordings are kept: writes the audio that was
     *  sent to the model as a WAV next to the log. */
    void dumpOnce() {
        // Called from play() and from start()'s finally block. dumped lets only the first call
        // write, so the WAV holds the audio sent up to the first reply playback or the end of the
        // session.
        if (dumped || !AudioCapture.keepRecordings || Diag.file == null) return;
        dumped = true;
        try {
            File dir = new File(Diag.file.getParentFile(), "rec");
            if (dir.isDirectory() || dir.mkdirs())
                try (java.io.FileOutputStream fo = new java.io.FileOutputStream(new File(dir, "live_last.wav"))) {
                    fo.write(AudioCapture.wav(sentBytes()));
                }
        } catch (Exception e) {
            Diag.w("live dump: " + e);
        }
    }

    byte[] sentBytes() {
        // The caller's thread writes sent through audio() and the session thread reads it, so both
        // sides lock on sent.
        synchronized (sent) { return sent.toByteArray(); }
    }

    void sendAudio(byte[] b, int o, int n) {
        synchronized (sent) {
            // The copy is recorded even when ws is null, so it matches what was meant to be sent.
            if (sent.size() < 640_000) sent.write(b, o, n); // 20 s cap
        }
        LiveWs w = ws;
        if (w == null) return;
        // A send error only records fail; the loop keeps reading, and await() reports the error if
        // the turn does not finish ok.
        try {
            w.send("{\"realtimeInput\":{\"audio\":{\"mimeType\":"
                    + "\"audio/pcm;rate=16000\",\"data\":\""
                    + Base64.encodeToString(b, o, n, Base64.NO_WRAP) + "\"}}}");
        } catch (Exception e) { fail = "send: " + e.getMessage(); }
    }

    public void endAudio() {
        // A second call returns at once. Before ready, start() sends audioStreamEnd after its
        // flush instead.
        synchronized (lock) {
            if (ended) return;
            ended = true;
            if (!ready) return; // flushed on connect
        }
        // Errors are ignored here; a broken socket shows up in the reader's receive.
        try { ws.send("{\"realtimeInput\":{\"audioStreamEnd\":true}}"); }
        catch (Exception ignored) { }
    }

    public void cancel() {
        // Closing the socket makes receive in loop() return null or throw, which ends the session
        // thread. pause and flush silence the speaker at once; the release is left to stopTrack()
        // on that thread.
        cancelled = true;
        LiveWs w = ws;
        if (w != null) w.close();
        AudioTrack t = track;
        if (t != null) {
            try { t.pause(); t.flush(); } catch (Exception ignored) { }
        }
    }

    public boolean cancelled() { return cancelled; }

    /** Blocks until the turn completes, fails, or the deadline passes.
     *  Gives up early only if nothing at all has come back from Live within
     *  the idle grace time. */
    public Result await(long maxMs, long graceIdleMs) {
        // Example: with maxMs 8000 and graceIdleMs 3000, it gives up at 3 s if nothing but the user
        // transcript has arrived, and otherwise waits up to 8 s. The wait runs in slices of at
        // most 200 ms, so the idle check happens even without a notify.
        long t0 = System.currentTimeMillis(), end = t0 + maxMs;
        synchronized (lock) {
            while (!done) {
                long now = System.currentTimeMillis();
                if (now >= end || (!anyReply && now - t0 >= graceIdleMs)) break;
                try { lock.wait(Math.min(200, end - now)); } catch (InterruptedException e) { break; }
            }
        }
        // On a timeout the session is cancelled so its thread stops, and the error names the limit
        // that was hit.
        if (!done) {
            res.error = anyReply ? "timeout" : "no reply in " + graceIdleMs + " ms";
            cancel();
        } else if (!res.ok && res.error.isEmpty())
            res.error = fail != null ? fail : "no reply";
        // Only ok turns become context for a session that starts within 3 minutes.
        if (res.ok) {
            prevHeard = res.heard;
            prevSaid = res.said;
            prevAt = System.currentTimeMillis();
        }
        return res;
    }

    /**
     * Reads messages until a turn ends, a confirmation is handed off, the socket closes or
     * cancel() runs. inBuf collects the user transcript and outBuf the reply transcript. Once
     * silenced is set it stays set, and later reply transcript and audio are ignored.
     */
    void loop(LiveWs w) throws Exception {
        StringBuilder inBuf = new StringBuilder();
        StringBuilder outBuf = new StringBuilder(); // current spoken transcript (parts concatenate)
        boolean silenced = false;
        boolean toolTurn = false;
        boolean nudged = false;
        int graceTurns = 0; // ≤1 extra turnComplete after a tool call
        for (;;) {
            if (cancelled) break;
            String m = w.receive();
            if (m == null) {
                // A close after an ok turn is not recorded as a failure.
                if (!res.ok) fail = "closed " + w.lastClose;
                break;
            }
            // A plain substring check on the raw text, done before parsing: a message that carries
            // only the input transcription does not count, so await()'s idle grace still applies
            // while the user is talking.
            if (!m.contains("inputTranscription") || m.contains("toolCall") || m.contains("modelTurn"))
                anyReply = true; // the user-turn transcript alone is not an answer
            JSONObject msg = new JSONObject(m);

            JSONObject tc = msg.optJSONObject("toolCall");
            if (tc != null) {
                // Show the thinking state while tools run, unless reply audio already plays.
                if (track == null)
                    svc.ui.post(() -> { if (svc.state == AssistantService.State.LISTENING) svc.setState(AssistantService.State.THINKING); });
                JSONArray calls = tc.optJSONArray("functionCalls");
                JSONArray responses = new JSONArray();
                // No usable user transcript yet: take the words for the tools'
                // guards from on-device STT over the audio sent so far.
                if (inBuf.toString().trim().length() < 2 && !svc.voiceEn()) {
                    String stt = OfflineStt.transcribe(svc, AudioCapture.wav(sentBytes()));
                    if (stt != null) {
                        inBuf.setLength(0);
                        inBuf.append(stt);
                        Diag.w("live: guard words from car stt '" + stt + "'");
                    }
                }
                // The lookarounds remove whitespace only between two characters in the Thai block
                // U+0E00–U+0E7F, rejoining Thai words the transcript split with spaces. Spaces
                // next to Latin letters or digits stay.
                svc.tools.heard = inBuf.toString().trim().replaceAll(
                        "(?<=[\\u0E00-\\u0E7F])\\s+(?=[\\u0E00-\\u0E7F])", "");
                // Calls run in order and each one is counted in res.tools. A confirmation request
                // returns at once, so later calls in the same message do not run and no
                // toolResponse is sent.
                for (int i = 0; calls != null && i < calls.length(); i++) {
                    JSONObject c = calls.getJSONObject(i);
                    String name = c.optString("name");
                    JSONObject targs = c.optJSONObject("args");
                    if (targs == null) targs = new JSONObject();
                    if (AssistantService.touchesMedia(name)) svc.mediaTouched = true;
                    JSONObject tr = svc.tools.run(name, targs);
                    res.tools++;
                    if (tr.optBoolean("awaiting_confirmation")) {
                        // The tool asked for confirmation: the turn ends here
                        // and the prompt is spoken through TTS.
                        res.confirm = tr.optString("message");
                        res.said = res.confirm;   // the question is the context of the answer to come
                        res.heard = inBuf.toString().trim();
                        res.ok = true;
                        Diag.w("live tool " + name + " " + targs + " -> confirmation, handed to TTS");
                        return;
                    }
                    String js = tr.toString();
                    Diag.w("live tool " + name + " " + targs + " -> " + js.substring(0, Math.min(200, js.length())));
                    // A result whose JSON exceeds 1500 characters is replaced by its message
                    // alone, or by the first 1500 characters of the JSON when it has no message.
                    if (js.length() > 1500) tr = new JSONObject()
                            .put("message", tr.optString("message", js.substring(0, 1500)));
                    if (svc.male() && tr.has("message"))
                        tr.put("message", AssistantService.maleThai(tr.optString("message")));
                    responses.put(new JSONObject().put("id", c.optString("id"))
                            .put("name", name).put("response", tr));
                }
                // One toolResponse answers every call in the message, matched by id.
                w.send(new JSONObject().put("toolResponse",
                        new JSONObject().put("functionResponses", responses)).toString());
                // Audio held back for lack of a transcript plays now, because a tool call shows
                // that the turn was a command.
                flushHeld();
                // toolTurn lets one turnComplete pass before the spoken reply to the tool result
                // arrives.
                toolTurn = true;
                continue;
            }

            JSONObject sc = msg.optJSONObject("serverContent");
            if (sc == null) continue;
            JSONObject in = sc.optJSONObject("inputTranscription");
            if (in != null) {
                inBuf.append(in.optString("text"));
                // Held audio is released as soon as the user transcript reaches 2 characters.
                if (inBuf.toString().trim().length() >= 2) flushHeld();
            }
            JSONObject out = sc.optJSONObject("outputTranscription");
            if (out != null && !silenced) {
                outBuf.append(out.optString("text"));
                Consumer<String> s = onSaid;
                // The listener gets the whole transcript so far, not the new fragment, and gets
                // nothing once a Latin run is present.
                if (s != null && !LEAK.matcher(outBuf).find()) s.accept(outBuf.toString());
                java.util.regex.Matcher lk = LEAK.matcher(outBuf);
                if (!svc.voiceEn() && lk.find()) {
                    Diag.w("live: English leak cut '" + outBuf + "'");
                    // The transcript is cut where the leak starts. Setting framesWritten to the
                    // cap makes every later play() return before writing.
                    outBuf.setLength(lk.start());
                    framesWritten = MAX_PLAY_S * OUT_RATE; // nothing later plays either
                    AudioTrack rt = track;
                    if (rt != null) try { rt.pause(); rt.flush(); } catch (Exception ignored) { }
                    silenced = true;
                }
            }
            JSONObject mt = sc.optJSONObject("modelTurn");
            JSONArray parts = mt == null ? null : mt.optJSONArray("parts");
            for (int i = 0; parts != null && i < parts.length(); i++) {
                JSONObject inline = parts.getJSONObject(i).optJSONObject("inlineData");
                if (inline == null) continue;
                if (!silenced) {
                    byte[] pcm = Base64.decode(inline.optString("data"), Base64.DEFAULT);
                    // Before any user transcript or tool call, reply audio goes to held instead of
                    // the speaker. It either plays later through flushHeld() or is discarded when
                    // the turn goes to the normal path.
                    if (inBuf.toString().trim().length() < 2 && res.tools == 0)
                        held.write(pcm, 0, pcm.length);
                    else {
                        flushHeld();
                        play(pcm, inBuf.toString());
                    }
                }
                toolTurn = false; // audio after a tool call is its reply
            }
            if (!sc.optBoolean("turnComplete")) continue;
            // Only the first turnComplete seen while toolTurn is set is skipped. graceTurns is
            // never reset, so this happens once per session.
            if (toolTurn && graceTurns++ < 1) continue; // allow one extra turnComplete after a tool call
            // A reply that claims an action without any tool call: silence
            // it and nudge the model once to call the function.
            String heardS = inBuf.toString().trim(), saidS = outBuf.toString().trim();
            // The nudge is sent at most once, as realtime text input, and the loop keeps reading
            // for the model's next turn. Held audio is played before the rest of the reply is
            // silenced.
            if (!nudged && res.tools == 0 && CLAIM.matcher(saidS).find()) {
                flushHeld();
                Diag.w("live: claim without tool '" + saidS + "' -> nudge");
                w.send(new JSONObject().put("realtimeInput", new JSONObject().put("text",
                        "(ระบบ) คุณยังไม่ได้เรียกฟังก์ชัน ถ้าผู้ใช้สั่งงาน ให้เรียกฟังก์ชันที่ตรงกับคำสั่งตอนนี้เลยโดยไม่ต้องพูด ถ้าไม่ใช่คำสั่ง ไม่ต้องทำอะไร")).toString());
                silenced = true;
                nudged = true;
                continue;
            }
            // No user-turn transcript, no tool call and nothing played yet:
            // drop the reply and let the normal path run the turn.
            if (heardS.length() < 2 && res.tools == 0 && !res.played) {
                res.nothingHeard = true;
                held.reset();
                res.said = saidS;
                Diag.w("live: no transcript, reply dropped '" + saidS + "' -> normal path");
                break;
            }
            // The nudge did not lead to a tool call: apologise instead.
            if (nudged && res.tools == 0) {
                res.fixup = "ขอโทษค่ะ เมื่อกี้ยังไม่ได้ทำตามคำสั่ง ช่วยบอกอีกครั้งได้ไหมคะ";
                Diag.w("live: claim stayed without tool -> fixup");
            }
            flushHeld();
            res.heard = heardS;
            res.said = saidS;
            res.ok = true;
            // Blocks for up to 3 s so that the finally block in start() does not stop the track
            // before the reply has played.
            drain();
            Diag.w("live: heard '" + res.heard + "' said '" + res.said + "' tools=" + res.tools);
            break;
        }
    }

    /**
     * Plays held audio with an empty heard text. The buffer is reset before play(), so a second
     * call does not repeat it.
     */
    void flushHeld() {
        if (held.size() == 0) return;
        byte[] b = held.toByteArray();
        held.reset();
        play(b, "");
    }

    void play(byte[] p, String heard) {
        if (cancelled) return;
        dumpOnce();
        // The cap is 20 × 24000 = 480000 frames; once it is reached, all later reply audio is
        // dropped.
        if (framesWritten >= (long) MAX_PLAY_S * OUT_RATE) return;
        // Only the first play() creates the track, so onSpeaking and res.played happen once.
        if (track == null) {
            if (hooks != null) hooks.onSpeaking(heard);
            res.played = true;
            int bufMin = AudioTrack.getMinBufferSize(OUT_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(AssistantService.voiceUsage(sp))
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(OUT_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(Math.max(bufMin, OUT_RATE))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.setVolume(AssistantService.voiceLevel(sp));
            track.play();
            // Prime the output with a short stretch of noise before the reply,
            // except on devices where AudioCapture.isByd() holds.
            if (!AudioCapture.isByd()) {
                byte[] pad = AssistantService.primeNoise(16800);
                track.write(pad, 0, pad.length, AudioTrack.WRITE_BLOCKING);
                framesWritten += pad.length / 2;
            }
        }
        // An odd trailing byte is dropped to keep writes on 16-bit sample boundaries: 4801 bytes
        // become 4800 bytes, or 2400 frames.
        int n = p.length & ~1;
        louder(p, n); // boost with soft clipping before playback
        track.write(p, 0, n, AudioTrack.WRITE_BLOCKING);
        framesWritten += n / 2;
    }

    // About +4 dB of gain with a tanh soft clip, in place, on 16-bit
    // little-endian PCM.
    static void louder(byte[] p, int n) {
        double gain = 1.6;
        for (int i = 0; i + 1 < n; i += 2) {
            // Decodes a little-endian signed sample: the low byte is masked and the sign comes
            // from the high byte. Example: 16384 gives x = 0.8, tanh 0.664, y ≈ 21758. Full scale
            // 32767 gives x ≈ 1.6, y ≈ 30201, so peaks are compressed instead of wrapping.
            double x = (short) (p[i] & 0xff | p[i + 1] << 8) * gain / 32768.0;
            int y = (int) Math.round(Math.tanh(x) * 32767);
            // y is written back little-endian; because tanh stays below 1, y always fits in 16
            // bits.
            p[i] = (byte) y;
            p[i + 1] = (byte) (y >> 8);
        }
    }

    /**
     * Waits, at most 3 s, until the written audio has been played; a track paused by a cut reply
     * plays no further and is not waited for.
     */
    void drain() {
        AudioTrack t = track;
        if (t == null) return;
        long deadline = System.currentTimeMillis() + 3000;
        while (!cancelled && System.currentTimeMillis() < deadline
                && t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && (t.getPlaybackHeadPosition() & 0xffffffffL) < framesWritten) {
            try { Thread.sleep(40); } catch (InterruptedException e) { break; }
        }
    }

    void stopTrack() {
        // track is cleared first so later readers see null. Stop errors are ignored, and release
        // always runs.
        AudioTrack t = track; track = null;
        if (t == null) return;
        try { t.stop(); } catch (Exception ignored) { }
        t.release();
    }
}
