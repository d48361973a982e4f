/*
 * Captures a short utterance from the car's microphone array and turns it into one cleaned mono
 * WAV clip. open() finds a source and channel count that actually deliver signal, probing with
 * build() and hasSignal(). It caches the winner in the static okSrc/okCh so later calls skip the
 * probe. record() reads 100 ms chunks and tracks per-channel noise floors to detect speech and
 * decide when to stop. It then scores the channels, high-passes and gains the best one, lets vad()
 * confirm and trim it, and wraps the result with wav(). whySilent() and the static why/pick/sigCh
 * strings only feed diagnostics.
 */
package com.almedex.assistant;

import android.app.AppOpsManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records from the mic. Probes audio sources and channel counts for one that carries signal,
 * scores the channels by speech-to-noise, and returns the best one high-passed and gained as WAV.
 */
public class AudioCapture {
    static final String TAG = "AlmeDex";
    public static final int SR = 16000;
    /**
     * Set by stop(), possibly from another thread, and polled once per chunk in record(). record()
     * clears it on entry, so a stop() made before recording starts has no effect.
     */
    private volatile boolean stop;
    /** Slowly decaying peak of the PCM lane fed to the listener, for its auto-gain. */
    double livePeak = 2000;

    /** Last source and channel count that delivered signal; reused without probing. */
    static volatile int okSrc = -1;   // working audio source
    /**
     * Zero means there is no cached choice. open() resets okCh to 0 and okSrc to -1 when the
     * cached pair no longer builds.
     */
    static volatile int okCh;          // working channel count
    /** Application context, used for package, audio and app-op lookups. */
    static volatile Context ctx;
    /**
     * Every callback runs synchronously inside record()'s read loop, so a slow handler delays the
     * next read.
     */
    public interface Listener {
        /** Level of the loudest used channel in dBFS, once per 100 ms chunk. */
        void onLevel(double db);
        /** Fires once when speech is detected. */
        default void onSpeechStart() {}
        /** Mono PCM of the driver mic, auto-gained. */
        default void onPcm(byte[] pcm, int bytes) {}
        /**
         * Checked every chunk. When it returns false, the mono extraction and the livePeak update
         * are skipped entirely.
         */
        default boolean wantsPcm() { return false; }   // whether onPcm should be fed
    }
    /**
     * Filled by record() and vad(). The dB fields are dBFS from db(), and secs is frames captured
     * divided by SR. error is set when the recorder could not open, a read returned no data, or
     * the loop threw.
     */
    public static class Result {
        public boolean speech;          // energy detector heard speech
        public boolean maybeSpeech;     // some voice energy, or VAD found enough voice
        public double floorDb, maxDb, peakDb, rmsDb, gainDb, secs;
        /**
         * best indexes the interleaved capture. vadMs only carries meaning when vadChecked is
         * true.
         */
        public int best, channels, vadMs;
        public boolean vadChecked;
        public byte[] wav;              // trimmed if VAD found a voiced span, else full
        public String error;
        // Byte span of the gained PCM that goes into wav.
        int trimFrom, trimTo;
    }

    public void stop() { stop = true; }

    /**
     * why holds the last explanation from whySilent(), and sigCh holds the channel list from the
     * last successful hasSignal(). All three are shared statics that are only read for logging.
     */
    static volatile String why = "", pick = "", sigCh = "";   // pick is logged when it changes
    /** Time of the last all-silent probe; within a minute of it the probe is skipped. */
    static volatile long allSilentAt;
    /**
     * Returns an initialized recorder or null. Any builder exception or uninitialized state yields
     * null, so callers simply try the next combination. Index mask example: ch=4 gives (1<<4)-1 =
     * 0b1111, which selects native channels 0 to 3.
     */
    static AudioRecord build(int src, int ch) {
        try {
            AudioFormat.Builder fb = new AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SR);
            // Mono uses the positional mask; more channels use an index mask (bit i = native ch i).
            if (ch == 1) fb.setChannelMask(AudioFormat.CHANNEL_IN_MONO);
            else fb.setChannelIndexMask((1 << ch) - 1);
        // The buffer holds one second: 16000 frames × 2 bytes × ch, for example 288000 bytes for 9
        // channels.
        AudioRecord r = new AudioRecord.Builder()
            .setAudioSource(src).setAudioFormat(fb.build())
            .setBufferSizeInBytes(SR * 2 * ch).build();  // 1 second
            if (r.getState() == AudioRecord.STATE_INITIALIZED) return r;
            // An uninitialized recorder still holds native resources, so it is released before
            // null is returned.
            r.release();
        } catch (Exception e) { Log.w(TAG, "recorder " + ch + "ch failed: " + e); }
        return null;
    }
    /** 4 reads × 100 ms, the first skipped; sets sigCh to the channels with energy, or why if silent. */
    static boolean hasSignal(AudioRecord r, int ch) {
        // Starts and stops the recorder but never releases it; the caller owns the release.
        try {
            r.startRecording();
            // One 100 ms chunk of interleaved samples: 1600 frames × ch shorts.
            short[] b = new short[SR / 10 * ch];
            int max = 0; int[] chmax = new int[ch];
            for (int i = 0; i < 4; i++) {
                int n = r.read(b, 0, b.length);
                // A failed or empty read ends the probe early with whatever has been measured so
                // far.
                if (n <= 0) break;
                if (i == 0) continue;    // skip initial transients
                for (int j = 0; j < n; j++) {
                    int a = Math.abs(b[j]);
                    if (a > max) max = a;
                    // Samples are interleaved, so j % ch is the channel. Absolute values of 2 or
                    // less count as silence.
                    if (a > 2) chmax[j % ch] = Math.max(chmax[j % ch], a);
                }
            }
            if (max <= 2) why = whySilent(r); else {
                StringBuilder sb = new StringBuilder("sig=");
                for (int i = 0; i < ch; i++) if (chmax[i] > 2) sb.append("ch").append(i).append(',');
                // Drops the trailing comma. max > 2 guarantees that at least one channel passed
                // the per-channel test, so there is always a comma to drop.
                sigCh = sb.substring(0, sb.length() - 1);
            }
            r.stop(); return max > 2;
        } catch (Exception e) {
            // On an exception the probe reports silence, and why is left unchanged.
            try { r.stop(); } catch (Exception ig) {}
            return false;
        }
    }
    /** BYD head unit detection by known system packages, else by manufacturer/brand; cached.
     * Treated as BYD while no context is bound. */
    private static volatile Boolean byd;
    /**
     * Before a context is bound this returns true on every call without caching, so the
     * many-channels-first probe order and the ch2-ch5 selection apply.
     */
    static boolean isByd() {
        Boolean b = byd; if (b != null) return b;
        Context c = ctx; if (c == null) return true;   // not bound yet, not cached
        b = false;
        for (String p : new String[]{ "com.ts.appservice.settings", "com.byd.mycar", "com.byd.uereport" }) {
            // getPackageInfo throws for an absent package, and that exception is swallowed. Any
            // listed package that is installed sets the flag.
            try { c.getPackageManager().getPackageInfo(p, 0); b = true; break; } catch (Exception ig) {} }
        // Fallback when no listed package exists: the concatenated manufacturer and brand strings
        // are searched case-insensitively.
        if (!b) b = (Build.MANUFACTURER + Build.BRAND).toLowerCase(Locale.ROOT).contains("byd");
        byd = b; return b;
    }

    /** Explains a silent capture: system silencing, other active recorders and the record-audio app-op. */
    static String whySilent(AudioRecord r) {
        // Builds a space-separated summary. Each part is best-effort, and any throwable appends
        // its class name instead of failing the probe.
        StringBuilder s = new StringBuilder();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                AudioRecordingConfiguration c = r.getActiveRecordingConfiguration();
                // Client silencing can only be queried from API 29.
                if (c != null && c.isClientSilenced()) s.append("silenced-by-system ");
            }
            Context c = ctx;
            if (c != null) {
                AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                List<AudioRecordingConfiguration> configs = am.getActiveRecordingConfigurations();
                StringBuilder o = new StringBuilder(); int n = 0;
                for (AudioRecordingConfiguration cfg : configs) {
                    // Skips our own session, so "others" counts only competing recorders.
                    if (cfg.getClientAudioSessionId() == r.getAudioSessionId()) continue;   // that's us
                    n++; o.append(srcName(cfg.getClientAudioSource())).append(',');
                }
                s.append("others=").append(n); if (n > 0) s.append('[').append(o.substring(0, o.length() - 1)).append(']');
                if (Build.VERSION.SDK_INT >= 29) {
                    AppOpsManager ao = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
                    // Checks the op without throwing. Modes other than the named ones print as
                    // their number.
                    int m = ao.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, android.os.Process.myUid(), c.getPackageName());
                    s.append(" op=").append(m == AppOpsManager.MODE_ALLOWED ? "allow"
                        : m == AppOpsManager.MODE_IGNORED ? "IGNORED"
                        : m == AppOpsManager.MODE_ERRORED ? "DENIED" : m == AppOpsManager.MODE_FOREGROUND ? "fg" : String.valueOf(m));
                }
            }
        } catch (Throwable e) { s.append(" err=").append(e.getClass().getSimpleName()); }
        return s.toString().trim();
    }
    /**
     * Short log names for MediaRecorder.AudioSource values: 0 DEFAULT, 1 MIC, 5 CAMCORDER, 6
     * VOICE_RECOGNITION, 7 VOICE_COMMUNICATION. Any other value prints as S plus the number.
     */
    static String srcName(int s) {
        switch (s) {
            case MediaRecorder.AudioSource.MIC: return "MIC";
            case MediaRecorder.AudioSource.CAMCORDER: return "CAM";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "VC";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION: return "VR";
            case MediaRecorder.AudioSource.DEFAULT: return "DEF";
        default: return "S" + s; }
    }
    /** Opens a recorder on the preferred source, probing other sources and channel counts for one with signal. */
    static AudioRecord open(int pref) {
        // Return previously working mic+ch immediately.
        if (okCh > 0 && okSrc >= 0) { AudioRecord r = build(okSrc, okCh); if (r != null) return r; okCh = 0; okSrc = -1; }
        // All silent within the last minute: skip the probe and take the first channel count that opens.
        if (System.currentTimeMillis() - allSilentAt < 60000) {
            // There is no hasSignal check here. The first channel count that builds on the
            // preferred source is returned even if it is silent, and nothing is cached.
            for (int c : new int[]{9, 8, 6, 4, 2, 1}) { AudioRecord r = build(pref, c); if (r != null) return r; }
            return null;
        }
        // Preferred source first, then the fallbacks.
        int[] probe = { pref, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT,
                MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION };
        // firstCh == 0 means nothing has opened yet. It records the first pair that built so the
        // all-silent fallback can rebuild it, because every probed recorder is released.
        int firstSrc = 0, firstCh = 0;
        for (int pi = 0; pi < probe.length; pi++) {
            int src = probe[pi];
            // If pref is also one of the fallback sources, this stops it from being probed twice.
            if (pi > 0 && src == pref) continue;       // already tried
            // Fallback sources only try 2 and 1 channels; the preferred source tries all,
            // most channels first on BYD, fewest first elsewhere.
            int[] tryCh = pi > 0 ? new int[]{2, 1} : isByd() ? new int[]{9, 8, 6, 4, 2, 1} : new int[]{1, 2, 4, 6, 8, 9};
            for (int ch : tryCh) {
                AudioRecord r = build(src, ch);
                if (r == null) continue;
                if (firstCh == 0) { firstSrc = src; firstCh = ch; }  // first that opens, for the fallback
                // hasSignal stops but does not release, so a silent recorder is released here
                // before the next count is tried.
                if (!hasSignal(r, ch)) {
                    Diag.w("mic: " + srcName(src) + " " + ch + "ch opens but is silent" + (why.isEmpty() ? "" : " (" + why + ")"));
                    r.release(); continue;
                }
                // Remember working src+ch. Next record skips the probe.
                String desc = srcName(src) + " " + ch + "ch " + sigCh + (isByd() ? "" : " generic");
                if (!desc.equals(pick)) Diag.w("mic: using " + desc);
                // Caching okCh/okSrc makes the next open() return this pair without probing. The
                // cache is dropped only if the pair later fails to build.
                pick = desc; okCh = ch; okSrc = src;
                return r;
            }
        }
        // Nothing had signal: fall back to the first recorder that opened.
        pick = "all silent (" + why + ")";
        // Marks the time so open() calls in the next 60 s skip probing. A fresh recorder is built
        // because the probed one was already released; the result is null if nothing opened at
        // all.
        allSilentAt = System.currentTimeMillis();
        return firstCh > 0 ? build(firstSrc, firstCh) : null;
    }

    /**
     * Converts a linear RMS or peak to dBFS. Values below 1 are clamped, so silence maps to about
     * -90.3 dB instead of minus infinity. For example, 32768 gives 0 dB and 3277 gives about -20
     * dB.
     */
    static double db(double rms) { return Math.log10(Math.max(rms, 1.0) / 32768.0) * 20; }

    static final int KEEP = 20;   // recordings kept
    // Save a copy of every recording in rec/ next to the diag file.
    static volatile boolean keepRecordings;
    /** Keeps a copy of a recording as rec/MMdd-HHmmss_<vadMs>_<send|skip>.wav; vadMs=-1 if VAD
     * didn't run. Needs Diag's file. Only the newest KEEP are kept. */
    static void keep(byte[] pcm, Result res) {
        File f = Diag.file;
        // pcm is gained mono at 2 bytes per sample, so SR*2/2 = 16000 bytes is 0.5 s. Shorter
        // clips, a disabled flag or a missing diag file skip saving.
        if (!keepRecordings || f == null || pcm.length < SR * 2 / 2) return;   // <0.5 s: nothing
        try {
            File dir = new File(f.getParentFile(), "rec");
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            // The name uses the VAD and speech flags as they stand after vad() has run.
            String name = new SimpleDateFormat("MMdd-HHmmss", Locale.US).format(new Date())
                + "_" + (res.vadChecked ? res.vadMs : -1) + "_" + (res.speech || res.maybeSpeech ? "send" : "skip") + ".wav";
            // The file holds the full gained clip, not the trimmed span that goes into res.wav.
            try (FileOutputStream o = new FileOutputStream(new File(dir, name))) { o.write(wav(pcm)); }
            Diag.w("rec file " + name);
            // Prune the oldest, by modification time, beyond KEEP.
            File[] all = dir.listFiles((d, n) -> n.endsWith(".wav")); if (all == null || all.length <= KEEP) return;
            java.util.Arrays.sort(all, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            // Files are sorted oldest first, so with 23 files the first 3 are deleted. Failures
            // from delete() are ignored.
            for (int i = 0; i < all.length - KEEP; i++) all[i].delete();
        } catch (Exception e) { Diag.w("rec keep failed: " + e); }
    }

    /**
     * Records for at most maxMs. With onSilent, stops once speech has been heard in at least 4
     * chunks and is followed by 11 quiet chunks. While no speech is detected, stops after
     * noSpeechMs if that is above 0.
     */
    public Result record(int maxMs, boolean onSilent, int noSpeechMs, Listener listener) {
        // Always returns a Result. If open fails, only error is set and nothing is measured.
        Result res = new Result();
        stop = false;
        // VOICE_RECOGNITION (6) is only the preference. open() may return another source or
        // channel count, so ch is read back from the recorder.
        AudioRecord rec = open(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        if (rec == null) { res.error = "เปิดไมค์ไม่ได้"; return res; }

        final int ch = rec.getChannelCount();
        res.channels = ch;
        // out keeps the raw interleaved capture of every channel. The best channel is extracted
        // from it only after recording ends.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] peak = new long[ch];
        double[] sumSq = new double[ch];
        short[] buf = new short[SR / 10 * ch];   // 0.1 s
        byte[] bb = new byte[buf.length * 2];
        // Channels used for levels and the best-mic choice: ch2-ch5 on the 9-ch BYD array, else all.
        int[] chOf;
        // Only ch2-ch5 feed the levels, speech detection and SNR choice here. The other channels
        // are still stored and appear in the per-channel RMS log.
        if (ch == 9 && isByd()) chOf = new int[]{2, 3, 4, 5};
        else { chOf = new int[ch]; for (int c = 0; c < ch; c++) chOf[c] = c; }

        // Per-channel slow-tracked floor and the energy of chunks more than 6 dB above it.
        double[] spNoise = new double[ch], spSum = new double[ch];
        int[] spCount = new int[ch];
        // NaN marks a floor that has not been seeded yet; the first counted chunk sets it.
        Arrays.fill(spNoise, Double.NaN);

        // One-pole high-pass for the level measurement.
        final double hpA = Math.exp(-Math.PI / 40);
        // The filter state is per channel and carried across chunks, so the filter never restarts
        // every 100 ms.
        double[] x1 = new double[ch], y1 = new double[ch];

        double noiseFloor = Double.NaN;     // slow-tracked floor of the loudest channel's level
        double maxDbv = -96;
        int weak = 0;                       // chunks more than 5 dB above the floor

        // consecLoud counts consecutive speech chunks, quiet counts consecutive non-speech chunks,
        // and chunks counts all speech chunks. chunksRead counts every chunk read and only drives
        // the spin-up skip.
        int consecLoud = 0, quiet = 0, chunks = 0, chunksRead = 0;
        long samples = 0;
        boolean sawSpeech = false;
        try {
            rec.startRecording();
            // The limit is in frames: maxMs 5000 gives 80000 frames. The long cast keeps SR*maxMs
            // from overflowing int.
            while (!stop && samples < (long) SR * maxMs / 1000) {
                int n = rec.read(buf, 0, buf.length);
                // A failed read ends recording but keeps what was captured, and the analysis below
                // still runs on it.
                if (n <= 0) { res.error = "read " + n; break; }
                double[] sum2 = new double[ch];
                for (int i = 0; i < n; i++) {
                    // Samples are interleaved, so i % ch is the channel.
                    int c = i % ch; short v = buf[i];
                    long av = Math.abs(v);
                    if (av > peak[c]) peak[c] = av;
                    double x = v;
                    sumSq[c] += x * x;
                    double hp = (y1[c] + x - x1[c]) * hpA;
                    x1[c] = x;
                    y1[c] = hp;
                    sum2[c] += hp * hp;
                    // PCM i16 LE
                    bb[i * 2] = (byte) (v & 0xff); bb[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
                }
                int frames = n / ch;
                samples += frames;
                // n shorts become n*2 bytes of interleaved little-endian PCM.
                out.write(bb, 0, n * 2);

                double[] db = new double[ch];
                double mx = -96;
                for (int c : chOf) {
                    // The level comes from the high-passed energy, not the raw sumSq. mx is the
                    // loudest used channel, with a floor of -96.
                    db[c] = db(Math.sqrt(sum2[c] / Math.max(frames, 1)));
                    mx = Math.max(mx, db[c]);
                }
                if (listener != null) listener.onLevel(mx);
                if (listener != null && listener.wantsPcm()) {
                    // One mic only, peak-normalized: the driver mic on the BYD array, else ch0.
                    int m = ch == 9 && isByd() ? WakeWord.driverMic : 0;
                    int pk = 1;
                    for (int i = 0; i < frames; i++) pk = Math.max(pk, Math.abs(buf[i * ch + m]));
                    // livePeak jumps to any new peak and otherwise decays by 3% per chunk, so it
                    // halves in about 23 chunks (2.3 s).
                    livePeak = Math.max(pk, livePeak * 0.97);
                    // Aims the peak at half scale, clamped to 1..16. livePeak 2000 gives
                    // 16383.5/2000 ≈ 8.2×; livePeak 500 would give 32.8 and is capped at 16.
                    double g = Math.max(1.0, Math.min(16.0, 32767 * 0.5 / livePeak));
                    int nb = frames * 2; byte[] wb = new byte[nb];
                    for (int i = 0; i < frames; i++) {
                        int v = (int) Math.max(-32768, Math.min(32767, Math.round(buf[i * ch + m] * g)));
                        wb[i * 2] = (byte) (v & 0xff); wb[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
                    }
                    listener.onPcm(wb, nb);
                }
                // Spin-up chunks still reach the listener and the stored PCM. They are only
                // excluded from floors, speech detection and SNR.
                if (++chunksRead <= 6) continue;   // skip ~600 ms mic spin-up
                double above = -96;
                for (int c : chOf) {
                    if (Double.isNaN(spNoise[c])) spNoise[c] = db[c];
                    else spNoise[c] = db[c] < spNoise[c] ? db[c] : spNoise[c] + 0.05;
                    double rise = db[c] - spNoise[c];
                    // above is the largest rise among channels louder than -62 dB. If all channels
                    // are quieter, it stays at -96 and the chunk counts as quiet.
                    if (db[c] > -62) above = Math.max(above, rise);   // ignore floor-to-floor
                    if (rise > 6) {
                        // Loud chunks accumulate linear power, 10^(dB/10), so their mean can be
                        // turned back into dB for the SNR score.
                        spSum[c] += Math.pow(10, db[c] / 10); spCount[c]++;
                    }
                }
                // The same instant-drop, slow-rise tracker, applied to the loudest level.
                noiseFloor = Double.isNaN(noiseFloor) || mx < noiseFloor ? mx : noiseFloor + 0.05;
                if (mx > maxDbv) maxDbv = mx;
                // weak needs no consecutive run, so scattered 5 dB rises still count toward
                // maybeSpeech.
                if (above > 5) weak++;
                // Speech: +6 dB above floor in at least 2 consecutive 100 ms chunks.
                if (above > 6) {
                    consecLoud++;
                    chunks++;
                    // Fires onSpeechStart on the second consecutive loud chunk. If the onset is
                    // later dropped as a transient, it can fire again.
                    if (!sawSpeech && consecLoud >= 2) {
                        sawSpeech = true;
                        if (listener != null) listener.onSpeechStart();
                    }
                    quiet = 0;
                } else {
                    quiet++;
                    consecLoud = 0;
                }
                long msNow = 1000 * samples / SR;
                // Ends after 1.1 s of quiet (11 chunks), once at least 4 loud chunks have been
                // seen in total.
                if (onSilent && sawSpeech && quiet >= 11 && chunks >= 4) break;
                // Lone transient: drop onset, re-arm onSilent instead of running to maxMs.
                if (onSilent && sawSpeech && chunks < 4 && quiet >= 11) { sawSpeech = false; consecLoud = 0; chunks = 0; }
                // msNow counts from the start, including spin-up. Once speech is seen, this
                // timeout no longer applies.
                if (!sawSpeech && noSpeechMs > 0 && msNow >= noSpeechMs) break;
            }
        } catch (Exception e) { res.error = e.toString(); }
        finally { try { rec.stop(); } catch (Exception ig) {} rec.release(); }

        res.speech = sawSpeech;
        res.floorDb = noiseFloor; res.maxDb = maxDbv;
        // maybeSpeech: several chunks 5 dB above the floor without the speech gate firing.
        res.maybeSpeech = !sawSpeech && weak >= 5;
        res.secs = (double) samples / SR;

        // Per-channel level, and SNR of the loud chunks over the floor; best = highest SNR.
        int best = chOf[0]; StringBuilder per = new StringBuilder();
        // Overall RMS per channel from the raw, unfiltered sumSq, used only for the log.
        for (int c = 0; c < ch; c++)
            per.append(String.format(" ch%d:%.0f", c, db(samples > 0 ? Math.sqrt(sumSq[c] / samples) : 0)));
        double[] score = new double[ch];
        for (int c : chOf) {
            // SNR is the mean power of the loud chunks in dB minus the final floor, for example
            // -40 over a -65 floor gives 25. With no loud chunks, it falls back to overall RMS
            // minus floor minus 20.
            double floor = Double.isNaN(spNoise[c]) ? -90 : spNoise[c], snr;
            if (spCount[c] > 0) {
                snr = Math.log10(spSum[c] / spCount[c]) * 10 - floor;
            } else snr = db(samples > 0 ? Math.sqrt(sumSq[c] / samples) : 0) - floor - 20;
            score[c] = snr;
            // The strict comparison keeps the earliest channel on ties. best starts at chOf[0],
            // which is always scored.
            if (score[c] > score[best]) best = c;
            per.append(String.format(" snr%d:%.0f", c, score[c]));
        }
        // On 9 channels the paired mic is averaged in when it is within 2 dB of the best.
        int mixPartner = ch == 9 ? (best == 2 ? 3 : best == 3 ? 2 : best == 4 ? 5 : 4) : -1;
        boolean mixed = mixPartner >= 0 && score[mixPartner] > score[best] - 2.0;
        res.best = best;
        // ch2/ch3 with speech: the better one becomes the driver mic.
        if (ch == 9 && sawSpeech && (best == 2 || best == 3) && WakeWord.driverMic != best)
            WakeWord.driverMic = best;

        byte[] pcm = out.toByteArray();

        // Best channel (or best+partner average) through a one-pole high-pass.
        int n = (int) samples;
        double[] amp = new double[n];
        // a = e^(-π/80) ≈ 0.961 puts the corner near SR/160 = 100 Hz, gentler than the level
        // filter.
        double hpB = Math.exp(-Math.PI / 80);
        // peakAmp starts at 1, so the gain division below never divides by zero.
        double hp = 0, prevX = 0, peakAmp = 1, s2 = 0;
        for (long i = 0; i < samples; i++) {
            long b = i * ch;
            // Frame i, channel c sits at byte (i·ch + c)·2, low byte first. For example, with 9
            // channels, frame 10, channel 3 is at byte 186.
            int p = (int) ((b + best) * 2);
            // The shifted high byte is sign-extended and OR-ed with the masked low byte. The cast
            // to short restores the signed sample.
            double x = (short) (pcm[p + 1] << 8 | pcm[p] & 0xff);
            if (mixed) {   // A+B avg
                int q = (int) ((b + mixPartner) * 2);
                x = (x + (short) (pcm[q + 1] << 8 | pcm[q] & 0xff)) / 2.0;
            }
            hp = (hp + x - prevX) * hpB;
            prevX = x;
            amp[(int) i] = hp;
            peakAmp = Math.max(peakAmp, Math.abs(hp));
            s2 += hp * hp;
        }
        res.peakDb = db(peakAmp);
        res.rmsDb = db(samples > 0 ? Math.sqrt(s2 / samples) : 0.0);
        // Gain toward a 0.7 FS peak, at most 31.6× (~30 dB), never below 1.
        double gain = Math.max(1, Math.min(31.6, 32767 * 0.70 / peakAmp));
        res.gainDb = Math.log10(gain) * 20;
        byte[] ob = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // Clamps to the int16 range so a rounding overshoot cannot wrap.
            int v = (int) Math.max(-32768, Math.min(32767, Math.round(amp[i] * gain)));
            ob[i * 2] = (byte) (v & 0xff); ob[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
        }

        // vad() may change the speech flags and sets trimFrom/trimTo, so it must run before wav()
        // and keep() read them.
        String vadTag = vad(res, ob);

        res.wav = wav(ob, res.trimFrom, res.trimTo);
        Diag.w(String.format("rec %.1fs ch=%d best=%d%s speech=%b maybe=%b floor=%.0f max=%.0f weak=%d peak=%.0f rms=%.0f%s%s",
            res.secs, ch, best, mixed ? "+" + mixPartner : "", sawSpeech, res.maybeSpeech,
            noiseFloor, maxDbv, weak, res.peakDb, res.rmsDb, per,
            res.error != null ? " err=" + res.error : ""));
        if (vadTag != null) Diag.w(vadTag);
        // keep() receives the untrimmed gained PCM.
        keep(ob, res);
        return res;
    }

    /**
     * Runs Vad over the gained PCM. Under 200 ms of voice an energy-only maybeSpeech is cleared
     * (energy speech is kept); 400 ms or more sets maybeSpeech. With 200 ms or more, the clip is
     * trimmed to the voiced span plus 0.3 s before and 0.5 s after, if that cuts over 0.5 s.
     * Returns a log line, or null if VAD didn't run.
     */
    static String vad(Result res, byte[] ob) {
        // The defaults are set before any early return, so record() always passes a valid span to
        // wav().
        res.trimFrom = 0; res.trimTo = ob.length;   // default: whole clip
        // VAD is skipped when Vad is not ready or the clip is under 4096 bytes (2048 samples, 128
        // ms).
        if (!Vad.ready() || ob.length < 512 * 8) return null;
        long t = System.currentTimeMillis();
        int n = ob.length / 2; float[] f = new float[n];
        // Decodes little-endian int16 into floats in [-1, 1).
        for (int i = 0; i < n; i++) { int lo = ob[i * 2] & 0xff; f[i] = (short) (lo | (ob[i * 2 + 1] << 8)) / 32768f; }
        float[] pr = Vad.probs(f); if (pr == null) return null;
        // first and last are used as indices of 512-sample frames (32 ms at 16 kHz).
        Vad.Scan s = Vad.scan(pr, 0);
        res.vadChecked = true;
        res.vadMs = s.ms();
        boolean speech0 = res.speech, maybe0 = res.maybeSpeech;
        String confNote;
        if (res.vadMs < 200) {
            if (res.speech) {
                confNote = " vad-disagree(kept)";   // VAD says no, but energy says speech — keep
            } else {
                res.maybeSpeech = false;
                confNote = "";
            }
        } else {
            if (!res.speech && res.vadMs >= 400) res.maybeSpeech = true;
            // Bounds are in samples: 0.3 s before and 0.5 s after, clamped to the clip. For n
            // 80000, first 20 and last 60, the span is 5440 to 39232, which cuts 46208 samples, so
            // trimFrom is 10880 and trimTo is 78464 bytes.
            int trimStart = Math.max(0, s.first * Vad.CHUNK - 4800);
            int trimEnd = Math.min(n, (s.last + 1) * Vad.CHUNK + 8000);
            // Trims only when more than 8000 samples (0.5 s) would be removed. The sample bounds
            // are doubled into byte offsets.
            if (n - ((trimEnd - trimStart)) > 8000) { res.trimFrom = trimStart * 2; res.trimTo = trimEnd * 2; }
            confNote = "";
        }
        return "vad" + confNote + String.format(" speech=%dms maxP=%.2f first=%.2fs last=%.2fs keep=%.2f-%.2fs energy=%b/%b -> %b/%b (%dms)",
            res.vadMs, s.maxP, s.first * Vad.CHUNK / (double) SR, (s.last + 1) * Vad.CHUNK / (double) SR,
            res.trimFrom / 2.0 / SR, res.trimTo / 2.0 / SR,
            speech0, maybe0, res.speech, res.maybeSpeech, System.currentTimeMillis() - t);
    }

    static byte[] wav(byte[] pcm) { return wav(pcm, 0, pcm.length); }

    /** Wraps [from,to) of a 16 kHz mono 16-bit PCM buffer in a RIFF/WAVE header. */
    static byte[] wav(byte[] pcm, int from, int to) {
        int len = to - from;
        ByteArrayOutputStream w = new ByteArrayOutputStream(len + 44);
        int byteRate = SR * 2;
        // The RIFF size is the file length minus 8: the 36 remaining header bytes plus the data.
        str(w, "RIFF"); i32(w, 36 + len);
        str(w, "WAVE"); str(w, "fmt "); i32(w, 16);
        // Format 1 is PCM, with one channel at SR. The byte rate is 16000 × 2 = 32000.
        i16(w, 1); i16(w, 1); i32(w, SR); i32(w, byteRate);
        // Block align is 2 bytes for one 16-bit channel.
        i16(w, 2); i16(w, 16);
        str(w, "data"); i32(w, len); w.write(pcm, from, len);
        return w.toByteArray();
    }
    /**
     * Writes exactly the first 4 ASCII bytes; every tag passed is 4 characters long.
     */
    static void str(ByteArrayOutputStream w, String s) { w.write(s.getBytes(StandardCharsets.US_ASCII), 0, 4); }
    /**
     * Little-endian order. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each
     * shift emits the next byte.
     */
    static void i32(ByteArrayOutputStream w, int v) { w.write(v); w.write(v >> 8); w.write(v >> 16); w.write(v >> 24); }
    static void i16(ByteArrayOutputStream w, int v) { w.write(v); w.write(v >> 8); }
}
