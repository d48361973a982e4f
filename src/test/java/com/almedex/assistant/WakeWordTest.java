/*
 * WakeWord on the real models: a spoken "hey jarvis" (espeak-ng, resampled with sox) fed to the
 * microphone through Robolectric's audio-record shadow fires it and the service's turn follows;
 * silence does not fire it.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioRecord;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    /** frames handed so far to the recorder that has read the most */
    final AtomicLong served = new AtomicLong();

    /** Every recorder hears mono from its start on each of its channels, then silence. */
    void feed(short[] mono) {
        // Positions are keyed by recorder identity, so every AudioRecord reads mono from its own
        // index 0; the map is synchronized in case several recorders read at once.
        Map<AudioRecord, int[]> pos = Collections.synchronizedMap(new IdentityHashMap<>());
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                int ch = r.getChannelCount();
                int[] p = pos.computeIfAbsent(r, k -> new int[1]);
                // Only whole frames are written. For example, n = 5 with 2 channels fills 2 frames
                // (4 samples), and the read returns 4.
                for (int i = 0; i < n / ch; i++, p[0]++)
                    for (int c = 0; c < ch; c++) b[off + i * ch + c] = p[0] < mono.length ? mono[p[0]] : 0;
                // served keeps the largest position of any recorder, which is what fires and
                // heyJarvisStartsATurn compare with seconds × AudioCapture.SR.
                served.accumulateAndGet(p[0], Math::max);
                return n / ch * ch;
            }
        });
    }

    @After public void clear() { ShadowAudioRecord.clearSource(); }

    static void run(String... cmd) throws Exception {
        // stderr is merged into stdout so a non-zero exit fails with the tool's own output as the
        // message; espeak-ng and sox must be on the PATH.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    /** "hey jarvis" as 16 kHz mono PCM, peak at -20 dBFS, after 2 s of silence. */
    static short[] heyJarvis() throws Exception {
        File dir = Files.createTempDirectory("wake").toFile();
        File raw = new File(dir, "raw.wav"), wav = new File(dir, "hey.wav");
        run("espeak-ng", "-v", "en-us", "hey jarvis", "-w", raw.getPath());
        // sox resamples to 16000 Hz, mono, 16-bit, normalizes the peak to -20 dBFS, and pads 2 s
        // of silence before the clip and 1 s after it.
        run("sox", raw.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath(), "gain", "-n", "-20", "pad", "2", "1");
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // walk the RIFF chunks to "data"
        for (int at = 12; at + 8 <= b.limit(); at += 8 + b.getInt(at + 4)) {
            if (b.get(at) == 'd' && b.get(at + 1) == 'a' && b.get(at + 2) == 't' && b.get(at + 3) == 'a') {
                // The data size is in bytes and samples are 16-bit, so the chunk holds size / 2
                // samples.
                short[] s = new short[b.getInt(at + 4) / 2];
                b.position(at + 8);
                // asShortBuffer starts at the current position and keeps the buffer's
                // little-endian order.
                b.asShortBuffer().get(s);
                return s;
            }
        }
        throw new AssertionError("no data chunk");
    }

    /** Runs the detector over the fed audio until it fires or seconds of audio have gone by. */
    boolean fires(short[] mono, int seconds) throws Exception {
        feed(mono);
        CountDownLatch woke = new CountDownLatch(1);
        WakeWord w = new WakeWord(RuntimeEnvironment.getApplication(), score -> woke.countDown());
        w.start();
        try {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            // Waits in 50 ms steps until the detector has been served that many seconds of audio,
            // at AudioCapture.SR frames a second, or until 120 s of wall time pass.
            while (served.get() < (long) seconds * AudioCapture.SR && System.nanoTime() < end)
                if (woke.await(50, TimeUnit.MILLISECONDS)) return true;
            // Guards the negative case: without this, a detector that never read the microphone
            // would pass as quiet.
            assertTrue("the detector did not read the microphone", served.get() >= (long) seconds * AudioCapture.SR);
            // Also catches a wake that arrived after the last wait ended.
            return woke.getCount() == 0;
        } finally { w.stop(); }
    }

    @Test public void heyJarvisStartsATurn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Fresh.mic(app, false);
        app.getSharedPreferences("cfg", 0).edit().putBoolean("wake_word", true).commit();
        feed(heyJarvis());
        // Svc records the service's states in seen; the turn counts as started only when the first
        // recorded state is LISTENING.
        ServiceController<AssistantServiceTest.Svc> sc = Robolectric.buildService(AssistantServiceTest.Svc.class).create();
        try {
            AssistantServiceTest.Svc s = sc.get();
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            while (s.seen.isEmpty() && served.get() < 6L * AudioCapture.SR && System.nanoTime() < end) {
                // The main looper is idled each round so that work posted to it runs. The loop
                // ends on the first state, after 6 s of audio served, or after 120 s.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("no turn: " + s.seen, !s.seen.isEmpty() && s.seen.get(0) == AssistantService.State.LISTENING);
        } finally { sc.destroy(); }
    }

    @Test public void staysQuietOnSilence() throws Exception {
        // An empty clip means every frame is 0 for the whole 6 seconds.
        assertTrue(!fires(new short[0], 6));
    }

    @Test public void aRestartLoadsAFailedModelAgainAndEndsTheOldThread() throws Exception {
        CountDownLatch woke = new CountDownLatch(1);
        WakeWord w = new WakeWord(RuntimeEnvironment.getApplication(), score -> woke.countDown()) {
            boolean failed;
            @Override byte[] asset(String name) throws Exception {
                // Only the first load of the hey_jarvis model throws. The failed flag makes every
                // later load succeed, so the next start can recover.
                if (!failed && name.contains("hey_jarvis")) { failed = true; throw new FileNotFoundException(name); }
                return super.asset(name);
            }
        };
        w.start();
        w.thread.join(60000);   // the wake-word model is missing this once: the thread ends
        // The clip is fed only now, so the restarted detector hears it from its first read.
        feed(heyJarvis());
        w.start();
        // Waits up to 1200 × 50 ms = 60 s for the restarted thread to begin reading.
        for (int i = 0; i < 1200 && served.get() == 0; i++) Thread.sleep(50);
        // The thread is saved before stop and start so that, after the restart, the old one can
        // still be checked to have ended.
        Thread old = w.thread;
        w.stop();
        w.start();
        try {
            old.join(10000);
            assertFalse("the stopped thread still runs", old.isAlive());
            assertTrue("no wake", woke.await(120, TimeUnit.SECONDS));
        } finally { w.stop(); }
    }
}
