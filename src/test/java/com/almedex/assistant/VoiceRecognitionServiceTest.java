/*
 * The recognition service as another app reaches it: a RecognizerIntent with a client's callback,
 * the microphone fed through Robolectric's AudioRecord source, the text from the speech-to-text
 * stand-in.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.AttributionSource;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Process;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /** The first result text or error code the client got. */
    final LinkedBlockingQueue<Object> answer = new LinkedBlockingQueue<>();

    @Before public void setUp() {
        Hosts.start();
        // The tests bypass RecognitionService's own permission checks (see start), so RECORD_AUDIO
        // is granted here for the recording the service does.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The audio source is global to ShadowAudioRecord, so it is cleared after each test to keep
     * one test's mic from feeding the next.
     */
    @After public void tearDown() { ShadowAudioRecord.clearSource(); }

    /** Mic input: quiet hiss, then (when talking) 1.5 s of a loud 1 kHz tone from 2 s on. */
    static void mic(boolean talking) {
        // Each recorder gets its own frame counter, so a recorder created later still starts at
        // frame 0 and hears the hiss-then-tone sequence from the beginning.
        Map<AudioRecord, long[]> at = new ConcurrentHashMap<>();   // frames read per recorder
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                int ch = rec.getChannelCount();
                long[] f = at.computeIfAbsent(rec, r -> new long[1]);
                for (int i = 0; i < n; i += ch, f[0]++) {
                    // Loud frames run from 32000 to 55999, which is 24000 frames. At 16000 frames
                    // a second that starts 2 s in and lasts 1.5 s.
                    boolean loud = talking && f[0] >= 32000 && f[0] < 56000;
                    // The tone advances PI/8 per frame, a full cycle every 16 frames, with a peak
                    // of 8000. The hiss f*7919 % 61 - 30 stays within -30..30; for example frame 1
                    // gives 7919 % 61 = 50, so 20.
                    short v = (short) (loud ? 8000 * Math.sin(f[0] * Math.PI / 8) : f[0] * 7919 % 61 - 30);
                    // The check i + c < n keeps a frame that straddles the end of b from writing
                    // past n; the counter still advances by one frame.
                    for (int c = 0; c < ch && i + c < n; c++) b[off + i + c] = v;
                }
                // Always reports all n samples as read, never a short read.
                return n;
            }
        });
    }

    /** Starts a request whose client puts its text or error code into q and counts began down on speech. */
    void start(VoiceRecognitionService svc, LinkedBlockingQueue<Object> q, CountDownLatch began) throws Exception {
        // Only the beginning of speech, errors and results reach the test; the other callbacks do
        // nothing.
        IRecognitionListener client = new IRecognitionListener.Stub() {
            @Override public void onReadyForSpeech(Bundle b) { }
            @Override public void onBeginningOfSpeech() { began.countDown(); }
            @Override public void onRmsChanged(float db) { }
            @Override public void onBufferReceived(byte[] b) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onError(int e) { q.add(e); }
            @Override public void onResults(Bundle b) {
                // The first alternative in RESULTS_RECOGNITION is the text the tests compare.
                q.add(b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0));
            }
            @Override public void onPartialResults(Bundle b) { }
            @Override public void onSegmentResults(Bundle b) { }
            @Override public void onEndOfSegmentedSession() { }
            @Override public void onLanguageDetection(Bundle b) { }
            @Override public void onEvent(int t, Bundle b) { }
        };
        // The callback as RecognitionService makes it once its permission checks pass (the
        // permission checker service is absent under Robolectric).
        Constructor<RecognitionService.Callback> cb = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        // The Callback constructor is not public, so reflection opens it.
        cb.setAccessible(true);
        svc.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "th-TH"), cb.newInstance(svc, client,
                new AttributionSource.Builder(Process.myUid()).setPackageName(app.getPackageName()).build()));
    }

    Object recognize() throws Exception {
        // Each call builds and creates a new service. poll returns null after 60 s, so a hang
        // shows up as an assertEquals failure against null.
        start(Robolectric.buildService(VoiceRecognitionService.class).create().get(), answer, new CountDownLatch(1));
        return answer.poll(60, TimeUnit.SECONDS);
    }

    @Test public void answersWithTheTranscribedText() throws Exception {
        app.getSharedPreferences("cfg", 0).edit().putString("groq_key", "gsk_good").commit();
        Hosts.heard = "นำทางไปบ้าน";
        mic(true);
        assertEquals("นำทางไปบ้าน", recognize());
        // The last recorded request went to api.groq.com, so the transcript came through Groq with
        // the good key.
        assertEquals("api.groq.com", Hosts.requests.get(Hosts.requests.size() - 1).host);
    }

    @Test public void groqRefusedFallsBackToGemini() throws Exception {
        app.getSharedPreferences("cfg", 0).edit().putString("groq_key", "gsk_revoked")
                .putString("key", "good-key").commit();
        mic(true);
        assertEquals("เปิดแอร์", recognize());
        // The last request going to the Gemini host shows that Gemini was asked after the revoked
        // Groq key was refused.
        assertEquals("generativelanguage.googleapis.com", Hosts.requests.get(Hosts.requests.size() - 1).host);
    }

    @Test public void withoutKeysTheClientGetsAnError() throws Exception {
        mic(true);
        assertEquals(SpeechRecognizer.ERROR_CLIENT, recognize());
        // No request at all may be sent when neither groq_key nor key is set.
        assertEquals(0, Hosts.requests.size());
    }

    @Test public void silenceTimesOut() throws Exception {
        app.getSharedPreferences("cfg", 0).edit().putString("groq_key", "gsk_good").commit();
        mic(false);
        // With only hiss there is no speech, so the error must come without any request being
        // made.
        assertEquals(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, recognize());
        assertEquals(0, Hosts.requests.size());
    }

    @Test public void aCancelledRequestGetsNothingOnceANewOneStarts() throws Exception {
        app.getSharedPreferences("cfg", 0).edit().putString("groq_key", "gsk_good").commit();
        mic(true);
        VoiceRecognitionService svc = Robolectric.buildService(VoiceRecognitionService.class).create().get();
        LinkedBlockingQueue<Object> first = new LinkedBlockingQueue<>();
        CountDownLatch began = new CountDownLatch(1);
        start(svc, first, began);
        // Waiting for onBeginningOfSpeech means the first request is mid-utterance when it is
        // cancelled, at 2 s of fed audio or later.
        assertTrue(began.await(60, TimeUnit.SECONDS));
        svc.onCancel(null);
        start(svc, answer, new CountDownLatch(1));
        assertEquals("เปิดแอร์", answer.poll(60, TimeUnit.SECONDS));
        // After the second request has answered, the cancelled client must still get nothing
        // within a further second.
        assertNull(first.poll(1, TimeUnit.SECONDS));
    }
}
