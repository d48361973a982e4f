/*
 * Listens to the microphone on a background thread and reports wake-word detections through
 * Listener.onWake. Each chunk of 1280 frames is read interleaved from AudioCapture, copied into a
 * ring that later feeds saved clips, reduced to one mono channel, and run through three ONNX
 * sessions in turn. Mel frames build up until 76 are present, each full window gives one
 * embedding, and sixteen embeddings give a score. The score drives a near-miss log and the fire
 * decision, and both can write the ring to a WAV file on a separate thread. start and stop toggle
 * the running flag that the loop polls; pause makes the loop release the recorder until it is
 * resumed.
 */
package com.almedex.assistant;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Wake-word detector using a three-stage ONNX pipeline:
 *   melspectrogram.onnx -> embedding_model.onnx -> hey_jarvis_v0.1.onnx
 * Feeds 1280-sample (80 ms) chunks from the mic into the mel model; the embedding and
 * wake-word models run once enough frames have been collected.
 * On BYD with 6+ channels the detection runs on the driverMic channel alone; other devices
 * use the loudest channel with automatic gain.
 */
public class WakeWord {
    /**
     * Invoked on the wakeword thread, not the caller's, with the score that reached threshold.
     */
    public interface Listener { void onWake(float score); }

    static final String TAG = "AlmeDex";
    static final int CHUNK = 1280; // 80 ms @ 16 kHz
    static final int MEL_CTX = 160 * 3; // samples carried over between chunks as mel context

    // channel index fed to the detector on BYD
    static volatile int driverMic = 2;

    // ── false-trigger sampling ──────────────────────────────────────────────
    // Ring buffer of the last 4 s of captured PCM, all channels interleaved.
    private static final int RING_SAMPLES = 64000; // 4 s per channel
    /**
     * Interleaved PCM of RING_SAMPLES frames, each frame holding ringChans shorts. The ring is
     * reallocated on every recorder open, so its length always matches the current channel count.
     * ringPos is the next slot to write and, once ringFull is set, also the oldest sample.
     */
    short[] ring;
    volatile int ringChans;
    int ringPos;
    boolean ringFull;
    volatile long ringAt; // wall-clock of the last write into the ring
    static final double AGC_TARGET = 3300.0; // target level for the AGC'd chunk RMS
    /**
     * Upper clamp on agcGain. With agcPeak resting at AGC_FLOOR the raw ratio 3300/80 = 41.25
     * would exceed it, so the quietest input gets x40.
     */
    static final double AGC_MAX = 40.0;
    static final float GAIN_GENERIC = 3.0f;
    static final double AGC_FLOOR = 80.0;  // ≈ -52 dBFS
    /**
     * Fixed multiplier on the driverMic path and the starting value of agcGain.
     */
    static final float GAIN = GAIN_GENERIC;
    /**
     * Decaying peak of chunk RMS on the generic path; it never drops below AGC_FLOOR.
     */
    double agcPeak = AGC_FLOOR;
    final double[] lvlRing = new double[40]; // ~3 s window of chunk RMS for loudest()
    int lvlPos;
    float agcGain = GAIN;
    final double[] chEnergy = new double[9]; // per-channel mean energy of the last chunk, for logs

    /**
     * Volatile because start, stop and pause write these from other threads while the loop reads
     * them.
     */
    volatile boolean running, paused;
    float threshold = 0.27f; // lowered to 0.15 on non-BYD devices when the mic opens
    /**
     * lastFire enforces a 2.5 s gap between wakes, and lastNearLog a 5 s gap between near-miss
     * logs.
     */
    long lastFire, lastNearLog;
    // near-miss event: peak score of a run of scores above 0.1
    float evPeak;
    long evStart;
    int evCh;
    volatile long collectUntil; // no wake fires until this wall-clock time
    /**
     * openFailAt and openFails time and count consecutive failed mic opens, only for log lines.
     */
    long openFailAt;
    int openFails;
    volatile Thread thread;
    OrtEnvironment env;
    /**
     * Created once by load() and reused for every chunk.
     */
    OrtSession mel, emb, ww;
    String melIn, embIn, wwIn;

    final Context ctx;
    final Listener listener;
    public WakeWord(Context ctx, Listener l) { this.ctx = ctx; this.listener = l; }

    // loudest chunk RMS in the last ~3 s; lvlRing is filled only on the generic AGC path
    double loudest() { double m = 0; for (double v : lvlRing) m = Math.max(m, v); return m; }

    /**
     * Synchronized with stop(). A call while already running does nothing; otherwise a fresh
     * thread runs loop().
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::loop, "wakeword");
        thread.start();
    }
    /**
     * The interrupt cuts short any Thread.sleep in loop(), which then exits through its
     * InterruptedException handler. Otherwise the loop exits at its next running check and
     * releases the recorder.
     */
    public synchronized void stop() {
        running = false;
        if (thread != null) thread.interrupt();
    }
    public void pause(boolean p) { paused = p; }

    /**
     * Reads the whole asset into memory. The loop ends when read returns -1 at end of stream.
     */
    byte[] asset(String name) throws Exception {
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }

    /**
     * Later calls return once the last input name is set, so a load that failed part-way is
     * tried again. Each session is limited to one intra-op thread, and the first declared input
     * name of each model is cached for run().
     */
    void load() throws Exception {
        if (wwIn != null) return;
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions so = new OrtSession.SessionOptions();
        so.setIntraOpNumThreads(1);
        mel = env.createSession(asset("oww/melspectrogram.onnx"), so);
        emb = env.createSession(asset("oww/embedding_model.onnx"), so);
        ww  = env.createSession(asset("oww/hey_jarvis_v0.1.onnx"), so);
        melIn = mel.getInputNames().iterator().next();
        embIn = emb.getInputNames().iterator().next();
        wwIn  = ww.getInputNames().iterator().next();
        Log.w(TAG, "wakeword models loaded: mel " + mel.getInputInfo() + " emb " + emb.getInputInfo() + " ww " + ww.getInputInfo());
    }

    /** Saves the full ring (up to 6 channels) to rec/chavi/ if it was written within the
     *  last 500 ms; returns whether a save was started. */
    boolean saveSample(String tag) {
        // Reads ring and ringChans once into locals, so this method works on one consistent array
        // even if the loop reallocates it meanwhile.
        short[] r = ring; int ch = r == null ? 0 : ringChans;
        if (r == null || ch == 0 || !ringFull || Diag.file == null) return false;
        // Rejects a stale ring, for example while paused or after the mic closed, so the clip is
        // current audio.
        if (System.currentTimeMillis() - ringAt > 500) return false;
        short[] copy = new short[r.length];
        int pos = ringPos;
        // Unwraps oldest-first. With length 10 and pos 3, copy gets r[3..9] and then r[0..2].
        System.arraycopy(r, pos, copy, 0, r.length - pos);
        System.arraycopy(r, 0, copy, r.length - pos, pos);
        String stamp = new SimpleDateFormat("MMdd-HHmmss", Locale.US).format(new Date());
        String name = stamp + "_" + tag + "_ch" + curMic() + ".wav";
        new Thread(() -> {
            try {
                File dir = new File(Diag.file.getParentFile(), "rec/chavi");
                if (!dir.isDirectory() && !dir.mkdirs()) return;
                // Only the first six channels are written, but the stride through copy stays ch.
                int outCh = Math.min(ch, 6);
                int frames = copy.length / ch;
                byte[] data = new byte[frames * outCh * 2];
                int p = 0;
                for (int i = 0; i < frames; i++)
                    for (int c = 0; c < outCh; c++) {
                        short s = copy[i * ch + c];
                        // 16-bit little-endian: low byte first, then high byte.
                        data[p++] = (byte) s; data[p++] = (byte) (s >> 8);
                    }
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(wavHeader(data.length, outCh));
                    out.write(data);
                }
                Diag.w("wake sample " + name);
            } catch (Throwable t) { Diag.w("wake sample: " + t); }
        }, "wake-sample").start();
        return true;
    }

    void saveRing(float peak, boolean hit, int chans) {
        if (ring == null || !AudioCapture.keepRecordings || Diag.file == null) return;
        // Before the first wrap, only the written prefix 0..ringPos is copied.
        short[] copy = new short[ringFull ? ring.length : ringPos];
        if (ringFull) {
            System.arraycopy(ring, ringPos, copy, 0, ring.length - ringPos);
            System.arraycopy(ring, 0, copy, ring.length - ringPos, ringPos);
        } else System.arraycopy(ring, 0, copy, 0, ringPos);
        String stamp = new SimpleDateFormat("MMdd-HHmmss", Locale.US).format(new Date());
        String name = stamp + String.format(Locale.US, "_%.2f_%s_ch%d.wav", peak, hit ? "hit" : "miss", curMic());
        new Thread(() -> { // file IO runs on its own thread
            try {
                File dir = new File(Diag.file.getParentFile(), "rec/wake");
                if (!dir.isDirectory() && !dir.mkdirs()) return;
                int ch = Math.min(chans, 6); // at most 6 channels are written
                // Frames are counted with the full channel count, because copy is still
                // interleaved at chans per frame.
                int frames = copy.length / chans;
                byte[] data = new byte[frames * ch * 2];
                int p = 0;
                for (int i = 0; i < frames; i++)
                    for (int c = 0; c < ch; c++) {
                        short s = copy[i * chans + c];
                        data[p++] = (byte) s; data[p++] = (byte) (s >> 8);
                    }
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(wavHeader(data.length, ch));
                    out.write(data);
                }
                Diag.w("wake file " + name);
                // keep only the newest 40 clips
                File[] all = dir.listFiles((d, n) -> n.endsWith(".wav"));
                if (all != null && all.length > 40) {
                    // Sorts oldest first by modification time, so the loop deletes the surplus
                    // beyond 40.
                    java.util.Arrays.sort(all,
                        (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                    for (int i = 0; i < all.length - 40; i++) all[i].delete();
                }
            } catch (Exception e) { Diag.w("wake keep failed: " + e); }
        }, "wake-keep").start();
    }

    int curMic() { return driverMic; }

    /**
     * Builds a 44-byte header for 16-bit PCM at 16 kHz. Example: 6 channels and 64000 frames give
     * dataLen 768000, byte rate 192000, block align 12, and RIFF size 768036.
     */
    static byte[] wavHeader(int dataLen, int ch) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes())
         .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) ch)
         .putInt(AudioCapture.SR).putInt(AudioCapture.SR * ch * 2).putShort((short) (ch * 2)).putShort((short) 16)
         .put("data".getBytes()).putInt(dataLen);
        return b.array();
    }

    /**
     * Wraps data with the given shape, runs the session, and copies the first output into a new
     * array. The copy must happen before try-with-resources closes the tensor and result.
     */
    float[] run(OrtSession s, String n, float[] data, long[] shape) throws Exception {
        try (OnnxTensor t = OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape);
             OrtSession.Result r = s.run(Collections.singletonMap(n, t))) {
            FloatBuffer fb = ((OnnxTensor) r.get(0)).getFloatBuffer();
            float[] out = new float[fb.remaining()];
            fb.get(out);
            return out;
        }
    }

    /**
     * If load fails, running is cleared so a later start() can try again. Per-open state (ch,
     * read, recAt) lives in locals, while ring and the AGC fields live on the instance.
     */
    void loop() {
        try { load(); } catch (Throwable e) { Log.w(TAG, "wakeword load failed: " + e); running = false; return; }

        ArrayDeque<float[]> melFrames = new ArrayDeque<>();
        ArrayDeque<float[]> embFrames = new ArrayDeque<>();
        float[] melCtx = new float[MEL_CTX];
        int lastMic = -1;
        AudioRecord rec = null;
        int ch = 1;
        short[] read = null;
        long recAt = 0; // wall-clock of the last AudioCapture.open
        // A stop() then start() hands the loop to a new thread: this one then ends like on stop().
        Thread me = Thread.currentThread();

        while (running && thread == me) {
            try {
                // on non-BYD devices, periodically drop a multi-channel fallback and re-probe the mic
                if (rec != null && !paused && !AudioCapture.isByd()
                    && ch > 1 && System.currentTimeMillis() - recAt > 60000) {
                    Diag.w("wakeword: generic screen on " + ch + "ch fallback, re-probing the mic");
                    // Releases the multi-channel recorder and clears the feature queues, so the
                    // next iteration opens a new one.
                    rec.stop(); rec.release(); rec = null;
                    AudioCapture.okCh = 0; // force a fresh channel probe
                    melFrames.clear(); embFrames.clear();
                }
                if (paused) {
                    // While paused the mic is released entirely and polled every 200 ms. Clearing
                    // the queues means no stale audio adds to the first score after resuming.
                    if (rec != null) { rec.stop(); rec.release(); rec = null; }
                    melFrames.clear(); embFrames.clear();
                    Thread.sleep(200); continue;
                }
                if (rec == null) {
                    rec = AudioCapture.open(MediaRecorder.AudioSource.VOICE_RECOGNITION);
                    recAt = System.currentTimeMillis();
                    if (rec == null) {
                        // Logs the first failure and then every 60th; at a 1 s retry interval that
                        // is about once a minute.
                        if (openFails++ == 0) { openFailAt = System.currentTimeMillis(); Diag.w("wakeword: mic not ready, retrying"); }
                        else if (openFails % 60 == 0) Diag.w("wakeword: mic open failed " + openFails + "x");
                        Thread.sleep(1000); continue;
                    }
                    if (openFails > 0) Diag.w("wakeword: mic ready after " + ((System.currentTimeMillis() - openFailAt) / 1000) + " s (" + openFails + " tries)");
                    openFails = 0;
                    ch = rec.getChannelCount();
                    // One read holds CHUNK frames of ch interleaved shorts, for example 7680
                    // shorts for 6 channels.
                    read = new short[CHUNK * ch];
                    ringChans = ch;
                    ring = new short[RING_SAMPLES * ch];
                    ringPos = 0; ringFull = false;
                    // The threshold is set only here, at open time, and never raised again in this
                    // code.
                    if (!AudioCapture.isByd()) threshold = 0.15f;
                    rec.startRecording();
                    Log.w(TAG, "wakeword listening (" + ch + " ch)");
                    Diag.w("wakeword listening " + ch + "ch mic=ch" + driverMic + " thr=" + threshold);
                }

                int n = 0;
                // Keeps reading until a full chunk is present, because AudioRecord.read may return
                // fewer shorts than requested.
                while (n < read.length) {
                    if (paused || !running || thread != me) break;
                    int got = rec.read(read, n, read.length - n);
                    // A zero or negative return is turned into an exception, so the catch below
                    // releases the recorder and the next pass reopens it.
                    if (got <= 0) throw new IllegalStateException("read " + got);
                    n += got;
                }
                // A chunk cut short by pause or stop is dropped, not processed.
                if (paused || !running || thread != me) continue;
                if (ring != null) {
                    ringAt = System.currentTimeMillis();
                    // The write pointer wraps at ring.length, and ringFull is set on the first
                    // wrap.
                    for (int i = 0; i < read.length; i++) {
                        ring[ringPos++] = read[i];
                        if (ringPos == ring.length) { ringPos = 0; ringFull = true; }
                    }
                }

                // mono feed: the driverMic channel on BYD, else the loudest channel with AGC
                float[] mono = new float[CHUNK];
                if (ch >= 6 && AudioCapture.isByd()) {
                    // per-channel energy of the first six channels, for logs
                    for (int c = 0; c <= 5; c++) {
                        double e = 0;
                        for (int i = 0; i < CHUNK; i++) { double v = read[i * ch + c]; e += v * v; }
                        chEnergy[c] = e / CHUNK;
                    }
                    // driverMic is read once per chunk, so one chunk never mixes two channels.
                    int mic = driverMic;
                    if (mic != lastMic) { // channel switch invalidates the mel history
                        if (lastMic >= 0) Diag.w("wake mic ch" + lastMic + " -> ch" + mic);
                        melFrames.clear(); embFrames.clear(); java.util.Arrays.fill(melCtx, 0f);
                        lastMic = mic;
                    }
                    for (int i = 0; i < CHUNK; i++)
                        mono[i] = Math.max(-32768, Math.min(32767, read[i * ch + mic] * GAIN));
                } else {
                    // Picks the channel with the highest energy in this chunk. Because the
                    // comparison is strict, a tie keeps the lower index, and silence on all
                    // channels picks 0.
                    int pick = 0;
                    if (ch > 1) {
                        double best = -1;
                        for (int c = 0; c < ch; c++) {
                            double e = 0;
                            for (int i = 0; i < CHUNK; i++) { double v = read[i * ch + c]; e += v * v; }
                            if (e > best) { best = e; pick = c; }
                        }
                    }
                    double sum = 0;
                    for (int i = 0; i < CHUNK; i++) { double v = read[i * ch + pick]; sum += v * v; }
                    double rms = Math.sqrt(sum / CHUNK);
                    // Example: agcPeak 1000 and rms 500 give agcPeak = max(80, 998.7) = 998.7 and
                    // gain 3300/998.7 ≈ 3.30. A chunk louder than the peak resets it at once, so
                    // gain drops immediately but rises slowly.
                    agcPeak = rms > agcPeak ? rms : Math.max(AGC_FLOOR, agcPeak * 0.9987); // slow decay toward AGC_FLOOR
                    agcGain = (float) Math.max(1.0, Math.min(AGC_MAX, AGC_TARGET / agcPeak));
                    for (int i = 0; i < CHUNK; i++)
                        mono[i] = Math.max(-32768, Math.min(32767, read[i * ch + pick] * agcGain));
                    lvlRing[lvlPos] = rms * agcGain; lvlPos = (lvlPos + 1) % lvlRing.length;
                    chEnergy[0] = rms * agcGain * rms * agcGain; // slot 0 holds the AGC'd energy for logs
                }

                // melspectrogram on [480 context | 1280 chunk] = 1760 samples
                float[] input = new float[MEL_CTX + CHUNK];
                // The first chunk after a reset has a zero-filled context.
                System.arraycopy(melCtx, 0, input, 0, MEL_CTX);
                System.arraycopy(mono, 0, input, MEL_CTX, CHUNK);
                // The last 480 mono samples of this chunk become the prefix for the next call, so
                // mel frames stay continuous across chunks.
                System.arraycopy(mono, CHUNK - MEL_CTX, melCtx, 0, MEL_CTX);

                float[] melOut = run(mel, melIn, input, new long[]{1, input.length});
                int frames = melOut.length / 32; // 32 mel bins per frame, scaled x/10 + 2
                for (int f = 0; f < frames; f++) {
                    float[] mf = new float[32];
                    for (int i = 0; i < 32; i++) mf[i] = melOut[f * 32 + i] / 10.0f + 2.0f;
                    melFrames.addLast(mf);
                }
                // 76 mel frames -> one 96-dim embedding; 16 embeddings -> wake-word score
                while (melFrames.size() > 76) melFrames.removeFirst();
                // Until 76 frames exist no embedding is made. After that, every chunk yields one
                // embedding from the newest 76 frames.
                if (melFrames.size() < 76) continue;
                float[] embWindow = new float[76 * 32];
                int off = 0;
                for (float[] mf : melFrames) { System.arraycopy(mf, 0, embWindow, off, 32); off += 32; }

                // The window is shaped [1, 76, 32, 1].
                float[] embOut = run(emb, embIn, embWindow, new long[]{1, 76, 32, 1});
                embFrames.addLast(embOut); // 96 floats
                while (embFrames.size() > 16) embFrames.removeFirst();
                // Each chunk adds one embedding, so after a clear the first score comes 16 chunks
                // later, about 1.28 s.
                if (embFrames.size() < 16) continue;
                float[] wwWindow = new float[16 * 96];
                off = 0;
                for (float[] ef : embFrames) { System.arraycopy(ef, 0, wwWindow, off, 96); off += 96; }

                // Only the first output value is used as the score.
                float score = run(ww, wwIn, wwWindow, new long[]{1, 16, 96})[0];
                if (score > 0.2f) Log.w(TAG, String.format("wakeword score %.2f", score));

                // near-miss: track the peak of a run of scores above 0.1; once the run has lasted
                // over 1 s and the score drops, log it if it stayed below threshold, then reset
                long now = System.currentTimeMillis();
                if (score > 0.1f) {
                    // evPeak of 0 marks that no run is in progress, so the first score above 0.1
                    // stamps evStart.
                    if (evPeak == 0) evStart = now;
                    if (score > evPeak) evPeak = score;
                    evCh = lastMic;
                } else if (evPeak > 0 && now - evStart > 1000) {
                    // A drop before the run has lasted 1 s leaves evPeak alone, so the run
                    // continues. Example with threshold 0.27: scores 0.12 and 0.18, then 0.05 at
                    // 1.2 s, log peak 0.18 and save the ring as a miss.
                    if (evPeak < threshold && now - lastNearLog > 5000) {
                        lastNearLog = now;
                        if (evPeak >= 0.1f) saveRing(evPeak, false, ch);
                        if (AudioCapture.isByd())
                            Diag.w(String.format(
                                "wake near-miss peak %.2f mic=ch%d music=%.0fdB lvl ch2:%.0f ch3:%.0f ch4:%.0f ch5:%.0f",
                                evPeak, evCh, AudioCapture.db(Math.sqrt(chEnergy[0])),
                                AudioCapture.db(Math.sqrt(chEnergy[2])),
                                AudioCapture.db(Math.sqrt(chEnergy[3])),
                                AudioCapture.db(Math.sqrt(chEnergy[4])),
                                AudioCapture.db(Math.sqrt(chEnergy[5]))));
                        else
                            Diag.w(String.format(
                                "wake near-miss peak %.2f generic loudest=%.0fdB gain=x%.1f",
                                evPeak, AudioCapture.db(loudest()), agcGain));
                    }
                    // Ends the run whether or not it was logged.
                    evPeak = 0;
                }
                // Firing needs the score at threshold, 2.5 s since the last wake, and the time
                // past collectUntil.
                if (score >= threshold && now - lastFire > 2500 && now > collectUntil) {
                    lastFire = now;
                    // Clearing embeddings means the next score needs 16 fresh chunks, so the same
                    // utterance cannot fire again.
                    embFrames.clear();
                    Log.w(TAG, String.format("WAKE \"hey jarvis\" score %.2f", score));
                    if (AudioCapture.isByd())
                        Diag.w(String.format("WAKE score %.2f mic=ch%d music=%.0fdB",
                            score, lastMic, AudioCapture.db(Math.sqrt(chEnergy[0]))));
                    else
                        Diag.w(String.format(
                            "WAKE score %.2f generic loudest=%.0fdB gain=x%.1f",
                            score, AudioCapture.db(loudest()), agcGain));
                    saveRing(score, true, ch);
                    evPeak = 0;
                    // Runs synchronously on this thread, so a slow listener delays the next chunk
                    // read.
                    listener.onWake(score);
                }
            } catch (InterruptedException e) {
                // An interrupt from stop() ends the loop at once.
                break;
            } catch (Throwable t) {
                Log.w(TAG, "wakeword loop: " + t);
                Diag.w("wakeword loop: " + t);
                // Releases the recorder so the next pass reopens it; the 1 s sleep paces the
                // retries.
                if (rec != null) { try { rec.release(); } catch (Exception ignored) {} rec = null; }
                try { Thread.sleep(1000); } catch (InterruptedException e) { break; }
            }
        }
        // Cleanup once running is false, a newer start() took over or the thread was interrupted.
        if (rec != null) { try { rec.stop(); } catch (Exception ignored) {} rec.release(); }
        Log.w(TAG, "wakeword stopped");
    }
}
