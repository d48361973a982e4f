/*
 * Turns 16 kHz mono PCM into text offline with an ONNX encoder and a decoder/joint network. The
 * constructor loads the mel filterbank and window from frontend.npz, the token pieces from a
 * protobuf tokenizer, and the two ONNX sessions, so an instance is usable only after construction
 * succeeds. transcribe builds normalized log-mel features through features and fft, runs the
 * encoder once over the whole clip, then walks the encoder frames, calling the decoder once per
 * step. Across those steps it carries two recurrent state tensors and the last emitted token. pcm
 * is a separate static helper that pulls samples out of a WAV byte array, and close releases both
 * sessions.
 */
package com.almedex.assistant;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 离线语音识别：在 ONNX Runtime 上运行编码器 + 解码器/联合网络，做贪婪 TDT 解码。
 *
 * <p>模型目录需包含 {@code frontend.npz}（mel 滤波器组与窗函数）、
 * {@code tokenizer.model}、{@code encoder.onnx} 与 {@code decoder_joint.onnx}。
 */
public class EdgeAsr implements AutoCloseable {

    // --- 前端常量 ---
    static final int NMEL = 80;
    /**
     * Must stay a power of two because fft only handles radix-2 lengths.
     */
    static final int NFFT = 512;
    /**
     * At 16 kHz these mean a 25 ms window (400 samples) and a 10 ms hop (160 samples).
     */
    static final int WIN = 400;
    static final int HOP = 160;
    /**
     * A real input's spectrum is mirrored, so only bins 0..NFFT/2 are kept and summed against the
     * filterbank.
     */
    static final int NB = NFFT / 2 + 1;     // 257
    /**
     * Pre-emphasis coefficient used in features as x[i] - PRE * x[i-1].
     */
    static final float PRE = 0.97f;
    /**
     * Added to each mel energy before the logarithm so that a silent frame with zero power gives a
     * finite value.
     */
    static final float GUARD = 5.96046448e-08f;
    // --- 解码常量 ---
    static final int BLANK = 2048;           // 空白符 id
    /**
     * Once a frame reaches this many decoder steps, transcribe moves on by one frame.
     */
    static final int MAXSYM = 10;            // 每帧最多输出的符号数
    /**
     * Must match the last dimension of the decoder's input_states tensors, which start as zeros of
     * shape [1][1][H].
     */
    static final int H = 640;                // 解码器状态维度
    /**
     * Index i of the duration argmax maps to DUR[i] frames to advance; 0 keeps decoding on the
     * same frame.
     */
    static final int[] DUR = {0, 1, 2, 3, 4}; // 可选时长（帧）

    final OrtEnvironment env;
    /**
     * The encoder runs once per clip with the caller's thread count, while the decoder runs many
     * small calls on a single thread.
     */
    final OrtSession enc;
    final OrtSession dec;
    /** id → 文本片段；非 NORMAL 类型的片段为空串。 */
    final String[] pieces;
    /** [NMEL][NB] mel 滤波器组。 */
    final float[][] fb;
    /** [NFFT]，长度 WIN 的窗函数居中放置。 */
    final float[] window;

    public EdgeAsr(final File dir, final int threads) throws Exception {
        fb = new float[NMEL][NB];
        window = new float[NFFT];
        try (ZipFile z = new ZipFile(new File(dir, "frontend.npz"))) {
            // The filterbank is stored row-major, so mel row m is the slice starting at m * NB.
            float[] fbT = npy(z, "fb.npy", NMEL * NB);          // 按行存储的 [NMEL][NB]
            for (int m = 0; m < NMEL; m++) {
                System.arraycopy(fbT, m * NB, fb[m], 0, NB);
            }
            float[] w = npy(z, "window.npy", WIN);
            // The 400-point window is centred in the 512 zeroed slots at offset (512 - 400) / 2 =
            // 56, so each FFT frame only weights 400 samples.
            System.arraycopy(w, 0, window, (NFFT - WIN) / 2, WIN);
        }
        pieces = pieces(Files.readAllBytes(new File(dir, "tokenizer.model").toPath()));

        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions encOpts = new OrtSession.SessionOptions();
        encOpts.setIntraOpNumThreads(threads);
        encOpts.setInterOpNumThreads(1);
        encOpts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        enc = env.createSession(new File(dir, "encoder.onnx").getPath(), encOpts);
        OrtSession.SessionOptions decOpts = new OrtSession.SessionOptions();
        decOpts.setIntraOpNumThreads(1);
        decOpts.setInterOpNumThreads(1);
        decOpts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        try { dec = env.createSession(new File(dir, "decoder_joint.onnx").getPath(), decOpts); }
        catch (Exception e) { enc.close(); throw e; }
    }

    @Override
    public void close() {
        // Each close has its own try, so a failure on the encoder still lets the decoder close;
        // the shared environment is not closed here.
        try { enc.close(); } catch (Exception ignored) { /* best effort */ }
        try { dec.close(); } catch (Exception ignored) { /* best effort */ }
    }

    // =====================================================================
    // 读取 npz 中的 .npy 条目：仅支持小端 float32、C 顺序；
    // 每个条目为 npy 标头 + 原始小端数据。
    // =====================================================================

    static float[] npy(ZipFile z, String name, int expectFloats) throws Exception {
        ZipEntry e = z.getEntry(name);
        if (e == null) throw new Exception(name + " missing");
        byte[] b;
        try (InputStream in = z.getInputStream(e)) {
            b = readAll(in);
        }
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // In the npy format the version bytes follow the 6-byte magic, and the little-endian
        // header length starts at offset 8.
        int major = b[6];                        // npy 主版本号：1 为 2 字节标头长度，否则 4 字节
        int hlen = major == 1 ? bb.getShort(8) & 0xffff : bb.getInt(8);
        // Data starts right after the header. For example, a version 1 file with hlen 118 has its
        // data at offset 10 + 118 = 128.
        int data = (major == 1 ? 10 : 12) + hlen;
        String hdr = new String(b, major == 1 ? 10 : 12, hlen, "ISO-8859-1");
        // Only little-endian float32 in C order is accepted; the shape in the header is not
        // checked, only the byte count below.
        if (!hdr.contains("'<f4'") || hdr.contains("'fortran_order': True")) {
            throw new Exception(name + ": unexpected " + hdr.trim());
        }
        // Trailing bytes beyond expectFloats are ignored, so a larger array silently yields its
        // first expectFloats values.
        if (b.length - data < expectFloats * 4) throw new Exception(name + ": short");
        ((Buffer) bb).position(data);
        float[] out = new float[expectFloats];
        for (int i = 0; i < out.length; i++) out[i] = bb.getFloat();
        return out;
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        return os.toByteArray();
    }

    // =====================================================================
    // tokenizer.model 是 protobuf，这里只读顶层第 1 字段（pieces 列表）。
    // wire 格式：varint 标签 = field<<3 | wt；wt 2 为 varint 长度 + 负载。
    // 每个 piece 只取文本（字段 1）与类型（字段 3，varint）。
    // =====================================================================

    static String[] pieces(byte[] pb) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        // A one-element array serves as a shared cursor that varint and skip advance in place.
        int[] at = {0};
        while (at[0] < pb.length) {
            long tag = varint(pb, at);
            int field = (int) (tag >>> 3), wt = (int) (tag & 7);
            if (field == 1 && wt == 2) {
                // end is an absolute offset: payload length plus the position just after the
                // length varint.
                int end = (int) varint(pb, at) + at[0];
                String piece = "";
                // A piece with no type field is kept as text, the same as an explicit type 1.
                long type = 1; // NORMAL
                while (at[0] < end) {
                    long t = varint(pb, at);
                    int f = (int) (t >>> 3), w = (int) (t & 7);
                    if (f == 1 && w == 2) {
                        int n = (int) varint(pb, at);
                        piece = new String(pb, at[0], n, "UTF-8");
                        at[0] += n;
                    } else if (f == 3 && w == 0) {
                        type = varint(pb, at);
                    } else skip(pb, at, w);
                }
                // Every piece adds exactly one entry, even if it is empty, so a list index always
                // equals the token id.
                out.add(type == 1 ? piece : ""); // 仅 NORMAL 类型保留文本，其他类型 → 空串
            } else skip(pb, at, wt);
        }
        // Fewer pieces than BLANK is rejected; ids at or beyond the table length are skipped in
        // transcribe.
        if (out.size() < BLANK) throw new Exception("tokenizer: " + out.size() + " pieces");
        return out.toArray(new String[0]);
    }

    /**
     * Reads a base-128 varint: each byte adds its low 7 bits, least significant first, and a set
     * high bit means another byte follows. For example, bytes 0xAC 0x02 give 44 | 2 << 7 = 300.
     */
    static long varint(byte[] b, int[] at) {
        long r = 0;
        int shift = 0;
        byte c;
        do {
            c = b[at[0]++];
            r |= (long) (c & 0x7f) << shift;
            shift += 7;
        } while ((c & 0x80) != 0);
        return r;
    }

    /**
     * Advances past a field the parser does not use: wire type 0 is a varint, 1 is 8 bytes, 2 is
     * length-prefixed and 5 is 4 bytes. Group types 3 and 4 throw.
     */
    static void skip(byte[] b, int[] at, int wt) throws Exception {
        if (wt == 0) varint(b, at);
        else if (wt == 1) at[0] += 8;
        else if (wt == 2) {
            int n = (int) varint(b, at);
            at[0] += n;
        } else if (wt == 5) at[0] += 4;
        else throw new Exception("tokenizer: wire type " + wt);
    }

    // =====================================================================
    // 16 位单声道 16 kHz PCM WAV → float[]。其他格式或无法解析时返回 null。
    // =====================================================================

    public static float[] pcm(byte[] wav) {
        // 44 bytes is the size of the smallest canonical WAV header.
        if (wav == null || wav.length < 44) return null;
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return null; // RIFF/WAVE
        int rate = 0, bits = 0, channels = 0;
        // Walks chunks of an 8-byte id+size header followed by the payload, starting after the
        // 12-byte RIFF/WAVE preamble.
        for (int at = 12; at + 8 <= wav.length; ) {
            int id = b.getInt(at), size = b.getInt(at + 4);
            if (id == 0x20746d66) {             // 'fmt'
                // Offsets count from the chunk start, so the 8-byte chunk header shifts the format
                // fields by 8.
                channels = b.getShort(at + 10);
                rate = b.getInt(at + 12);
                bits = b.getShort(at + 22);
            } else if (id == 0x61746164) {      // 'data'
                // The fmt chunk must come before data; otherwise the fields are still 0 and null
                // is returned.
                if (channels == 1 && rate == AudioCapture.SR && bits == 16) {
                    // A size claiming more bytes than the array holds, as an unsigned value, is
                    // clamped to what is present, then halved to get the sample count.
                    int n = (int) Math.min(size & 0xffffffffL, wav.length - at - 8) / 2;
                    float[] out = new float[n];
                    // Dividing by 32768 maps signed 16-bit samples into [-1, 1).
                    for (int i = 0; i < n; i++) out[i] = b.getShort(at + 8 + i * 2) / 32768f;
                    return out;
                }
                return null;                    // 不支持的格式，不做重采样
            }
            // RIFF chunks are padded to an even length, so an odd size skips one extra byte.
            at += 8 + size + (size & 1);
        }
        return null;
    }

    // =====================================================================
    // 特征提取 → [NMEL][T]：预加重、反射填充、加窗 FFT 功率谱、
    // mel 滤波、取对数，再按特征做零均值单位方差归一化。
    // =====================================================================

    /** 就地(in place) radix-2 FFT，n = 2 次幂。 */
    static void fft(double[] re, double[] im) {
        // First permutes the elements into bit-reversed order, then runs butterfly passes with
        // doubling span. No scaling is applied, so the output is the unnormalized forward DFT.
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            // This increments j as a bit-reversed counter: it clears the high set bits and then
            // sets the first clear one.
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // The negative angle selects the forward transform. The twiddle is advanced by complex
            // multiplication inside the loop instead of calling cos/sin for every k.
            double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k, c = a + len / 2;
                    double xr = re[c] * cr - im[c] * ci, xi = re[c] * ci + im[c] * cr;
                    re[c] = re[a] - xr; im[c] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                    double r = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = r;
                }
            }
        }
    }

    float[][] features(float[] x) {
        // One frame per hop plus one. For example, 4800 samples give 4800 / 160 + 1 = 31 frames.
        int seq = x.length / HOP + 1;                   // 帧数
        int n = x.length;
        // 预加重：第一个样本原样保留。
        float[] emph = new float[n];
        // x must be non-empty; transcribe only calls this with at least 4800 samples.
        emph[0] = x[0];
        for (int i = 1; i < x.length; i++) emph[i] = x[i] - PRE * x[i - 1];

        // 两端各 NFFT/2 个样本的反射填充。
        int mlen = x.length + NFFT;
        float[] pad = new float[mlen];
        // This is a mirror reflection that excludes the edge sample. For example, i = 0 reads
        // emph[256], and src = n reads emph[n - 2].
        for (int i = 0; i < mlen; i++) {
            int src = i - NFFT / 2;
            if (src < 0) src = -src;
            else if (src >= n) src = (n - 1) * 2 - src;
            pad[i] = emph[src];
        }

        int T = Math.min(seq, x.length / HOP + 1);
        float[][] mel = new float[NMEL][T];
        double[] fre = new double[NFFT], fim = new double[NFFT];
        float[] pwr = new float[NB];
        for (int t = 0; t < T; t++) {
            // The last frame starts at most at n and ends before n + NFFT, so it stays inside pad.
            for (int j = 0; j < NFFT; j++) {           // 第 t 帧从 pad[t*HOP] 开始
                fre[j] = pad[t * HOP + j] * window[j];
                fim[j] = 0;
            }
            fft(fre, fim);
            for (int k = 0; k < NB; k++) {
                float re = (float) fre[k], im = (float) fim[k];
                pwr[k] = re * re + im * im;
            }
            for (int m = 0; m < NMEL; m++) {           // mel 滤波器与功率谱的点积
                float[] f = fb[m];
                float s = 0;
                for (int k = 0; k < NB; k++) s += pwr[k] * f[k];
                // Natural log of the filterbank energy.
                mel[m][t] = (float) Math.log(s + GUARD);
            }
        }
        for (int m = 0; m < NMEL; m++) {              // 按特征归一化（样本标准差，ddof=1）
            double sum = 0;
            for (int t = 0; t < T; t++) sum += mel[m][t];
            double mean = sum / T;
            double v = 0;
            for (int t = 0; t < T; t++) {
                double d = mel[m][t] - mean;
                v += d * d;
            }
            // 只有一帧时分母取 1，避免除零。
            float sd = (float) (Math.sqrt(v / Math.max(T - 1, 1)) + 1e-5);
            for (int t = 0; t < T; t++) mel[m][t] = (float) ((mel[m][t] - mean) / sd);
        }
        return mel;
    }

    // =====================================================================
    // 贪婪 TDT 解码。
    // =====================================================================
    static int argmax(float[] a, int from, int to) {
        // Returns the winner's position relative to from, not the absolute index; ties keep the
        // earliest.
        int bi = from;
        for (int i = from + 1; i < to; i++) if (a[i] > a[bi]) bi = i;
        return bi - from;
    }

    public synchronized String transcribe(float[] x) throws Exception {
        // Short clips return an empty string without running any model.
        if (x == null || x.length < 4800) return "";  // 不足 0.3 s（16 kHz 下 4800 个样本）：返回空串
        float[][][] feat = {features(x)};               // [1][NMEL][T]
        final int T = feat[0][0].length;
        float[][][] eo;
        int tPrime;
        try (OnnxTensor xi = OnnxTensor.createTensor(env, feat);
             OnnxTensor li = OnnxTensor.createTensor(env, new long[]{T})) {
            Map<String, OnnxTensor> encIn = new HashMap<>();
            encIn.put("audio_signal", xi);
            encIn.put("length", li);
            try (OrtSession.Result er = enc.run(encIn)) {
                // Output 0 is the encoder features per channel and frame. Output 1 is the valid
                // frame count, which bounds the decoding loop instead of the array width.
                eo = (float[][][]) er.get(0).getValue();  // [1][L][T']
                tPrime = (int) ((long[]) er.get(1).getValue())[0];
            }
        }
        final int L = eo[0].length;                  // 编码器输出的通道数

        // Both states start as zeros and the previous token starts as BLANK on every call, so
        // calls do not share decoding context.
        float[][][] state1 = new float[1][1][H];
        float[][][] state2 = new float[1][1][H];
        List<Integer> tokens = new ArrayList<>();
        int t = 0, token = BLANK;
        // The target_length tensor is the same for every decoder step, so it is created once and
        // closed after the loop.
        try (OnnxTensor tl = OnnxTensor.createTensor(env, new int[]{1})) {
            while (t < tPrime) {
                // The decoder sees one encoder frame at a time, shaped [1][L][1].
                float[][][] frame = new float[1][L][1];  // 当前帧的编码器输出
                for (int c = 0; c < L; c++) frame[0][c][0] = eo[0][c][t];
                int symbols = 0;
                while (symbols < MAXSYM) {
                    float[] vec;
                    float[][][] next1;
                    float[][][] next2;
                    try (OnnxTensor ei = OnnxTensor.createTensor(env, frame);
                         OnnxTensor ti = OnnxTensor.createTensor(env, new int[][]{{token}});
                         OnnxTensor s1 = OnnxTensor.createTensor(env, state1);
                         OnnxTensor s2 = OnnxTensor.createTensor(env, state2)) {
                        Map<String, OnnxTensor> decIn = new HashMap<>();
                        decIn.put("encoder_outputs", ei);
                        decIn.put("targets", ti);
                        decIn.put("target_length", tl);
                        decIn.put("input_states_1", s1);
                        decIn.put("input_states_2", s2);
                        try (OrtSession.Result jr = dec.run(decIn)) {
                            // Output 1 of the decoder is not read; outputs 2 and 3 are the
                            // candidate next states.
                            vec = ((float[][][][]) jr.get(0).getValue())[0][0][0]; // 词表 logits + 时长 logits
                            next1 = (float[][][]) jr.get(2).getValue();
                            next2 = (float[][][]) jr.get(3).getValue();
                        }
                    }
                    // The last DUR.length logits score durations and everything before them scores
                    // tokens, so best is a token id and dur comes from a separate argmax.
                    int best = argmax(vec, 0, vec.length - DUR.length);
                    int dur = DUR[argmax(vec, vec.length - DUR.length, vec.length)];
                    // States and the fed-back token change only on a non-blank; after a blank the
                    // next step reuses the same inputs.
                    if (best != BLANK) {
                        // 非空白：记录符号，并以它和新状态继续解码
                        tokens.add(best);
                        token = best;
                        state2 = next2;
                        state1 = next1;
                    } else if (dur == 0) {
                        // A blank with zero duration would repeat the exact same call forever, so
                        // this exits and lets the MAXSYM check push t forward by one.
                        symbols = MAXSYM;             // 空白且时长为 0：强制前进一帧
                        break;
                    }
                    symbols++;
                    t += dur;
                    // A non-blank with duration 0 stays on the same frame to emit further symbols,
                    // up to MAXSYM.
                    if (dur != 0) break;
                }
                // Whenever the inner loop leaves with symbols at MAXSYM, one extra frame is added
                // on top of any duration already applied.
                if (symbols == MAXSYM) t += 1;        // 本帧符号数达到上限，前进一帧
            }
        }
        // 超出片段表的 id 不输出文本。
        StringBuilder sb = new StringBuilder();
        for (int id : tokens) if (id < pieces.length) sb.append(pieces[id]);
        // Each '▁' in the joined pieces becomes a space, and trimming removes the space left by a
        // marker on the first piece.
        return sb.toString().replace('▁', ' ').trim();
    }
}
