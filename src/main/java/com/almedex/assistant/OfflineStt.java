/*
 * On-device speech to text ("car stt") over EdgeAsr. It is switched on by pref local_stt and
 * usable once the model folder in the app's files holds the four files EdgeAsr reads. One EdgeAsr
 * is loaded on first use and kept. transcribe never throws: off, not ready, a clip that is not
 * 16 kHz mono PCM16, or any failure gives null.
 */
package com.almedex.assistant;

import android.content.Context;

import java.io.File;

final class OfflineStt {
    static final String DIR = "edge_asr";
    static final String[] FILES = {"frontend.npz", "tokenizer.model", "encoder.onnx", "decoder_joint.onnx"};

    /** Loaded once, on the first transcription. */
    static EdgeAsr asr;

    static File dir(Context c) { return new File(c.getFilesDir(), DIR); }

    static boolean enabled(Context c) {
        return c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean("local_stt", false);
    }

    static boolean ready(Context c) {
        File d = dir(c);
        for (String f : FILES) if (!new File(d, f).isFile()) return false;
        return true;
    }

    static synchronized String transcribe(Context c, byte[] wav) {
        try {
            if (!enabled(c) || !ready(c)) return null;
            float[] x = EdgeAsr.pcm(wav);
            if (x == null) return null;
            if (asr == null)
                asr = new EdgeAsr(dir(c), Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors())));
            long t0 = System.currentTimeMillis();
            String text = asr.transcribe(x).trim();
            Diag.w("car stt " + (System.currentTimeMillis() - t0) + " ms: " + text);
            return text;
        } catch (Throwable e) {
            // Native libraries that do not load surface as Errors, so Throwable is caught here.
            Diag.w("car stt failed: " + e);
            return null;
        }
    }
}
