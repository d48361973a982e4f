/*
 * Scores 16 kHz float audio for speech with a Silero ONNX model and turns the scores into a speech
 * span. init loads the model once into a shared session. probs runs it chunk by chunk, carrying
 * the recurrent state and a 64-sample tail of the previous chunk forward. scan applies on/off
 * thresholds to the resulting probabilities. Until init succeeds, probs returns null and ready is
 * false.
 */
package com.almedex.assistant;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

/** Silero VAD via ONNX Runtime over 16 kHz audio. Hysteresis postprocess
 * (ON 0.5 to start, ends when the probability drops below OFF 0.35), with a
 * 64-sample context window prepended to each chunk. */
public class Vad {
    static final String TAG = "AlmeDex";
    static final int CHUNK = 512;                  // 32 ms @ 16 kHz
    static final float ON = 0.5f, OFF = 0.35f;     // speech start / speech end
    static final int CTX = 64;                     // context, prepended per chunk

    /**
     * Result of scan; first and last are chunk indices, and both stay -1 when no chunk reads as
     * speech.
     */
    static class Scan {
        float maxP;
        int speechChunks;                          // chunks from fromChunk on that read as speech
        int first = -1, last = -1;                 // chunk range of the speech
        /**
         * Integer milliseconds: each chunk is 512 samples, 32 ms at 16 kHz, so 10 chunks give 320.
         */
        int ms() { return speechChunks * CHUNK * 1000 / AudioCapture.SR; }
    }

    private static OrtEnvironment env;
    private static OrtSession sess;
    /**
     * Synchronized and returns early once loaded, so the model is loaded once; on failure the
     * session stays null and a later call tries again.
     */
    static synchronized void init(Context ctx) {
        if (sess != null) return;
        try {
            byte[] data;
            try (InputStream in = ctx.getAssets().open("vad/silero_vad_16k_op15.onnx")) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
                data = o.toByteArray();
            }
            env = OrtEnvironment.getEnvironment();
            OrtSession.SessionOptions so = new OrtSession.SessionOptions();
            so.setIntraOpNumThreads(1);
            sess = env.createSession(data, so);
        } catch (Throwable t) {
            Log.w(TAG, "vad load failed", t);  Diag.w("vad load failed: " + t);
        }
    }
    static boolean ready() { return sess != null; }

    /** Per-chunk speech probabilities (576-sample input: 64 ctx + 512 chunk); null on failure. */
    static synchronized float[] probs(float[] s) {
        if (sess == null) return null;
        // A trailing partial chunk is dropped: 1000 samples yield one probability, and an empty
        // input yields an empty array.
        int n = s.length / CHUNK;
        float[] out = new float[n];
        // State starts at zeros on every call, so separate calls are scored independently.
        float[] state = new float[2 * 1 * 128];
        float[] input = new float[CTX + CHUNK];
        try (OnnxTensor sr = OnnxTensor.createTensor(env, LongBuffer.wrap(new long[]{AudioCapture.SR}),
                new long[0])) {
            for (int i = 0; i < n; i++) {
                // The first chunk keeps the zero-filled context; later chunks take the last 64
                // samples of the previous chunk, e.g. chunk 1 takes samples 448 to 511.
                if (i > 0) System.arraycopy(s, i * CHUNK - CTX, input, 0, CTX);
                System.arraycopy(s, i * CHUNK, input, CTX, CHUNK);
                try (OnnxTensor in = OnnxTensor.createTensor(env, FloatBuffer.wrap(input),
                             new long[]{1, CTX + CHUNK});
                     // a fresh state tensor each run, seeded with the previous output state
                     OnnxTensor st = OnnxTensor.createTensor(env, FloatBuffer.wrap(state),
                             new long[]{2, 1, 128})) {
                    Map<String, OnnxTensor> feed = new HashMap<>();
                    feed.put("input", in);
                    feed.put("state", st);
                    feed.put("sr", sr);
                    try (OrtSession.Result r = sess.run(feed)) {
                        // The probability is at [0][0] of the first output; the second output, the
                        // new state, is copied out before the result closes so the next run can
                        // use it.
                        out[i] = ((float[][]) r.get(0).getValue())[0][0];
                        FloatBuffer ns = ((OnnxTensor) r.get(1)).getFloatBuffer();
                        state = new float[ns.remaining()];
                        ns.get(state);
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            Log.w(TAG, "vad run failed", t);  Diag.w("vad run failed: " + t);
            return null;
        }
    }

    /** Apply the hysteresis postprocess to per-chunk probabilities and return the scan result. */
    static Scan scan(float[] s, int fromChunk) {
        Scan r = new Scan();
        boolean speech = false;
        for (int i = 0; i < s.length; i++) {
            if (i >= fromChunk) r.maxP = Math.max(r.maxP, s[i]);
            if (!speech && s[i] >= ON) speech = true;
            else if (speech && s[i] < OFF) speech = false;
            if (speech) {
                if (i >= fromChunk) r.speechChunks++;
                if (r.first < 0) r.first = i;
                r.last = i;
            }
        }
        return r;
    }
}
