/*
 * The service's voice turn against the stand-ins: a bubble tap records a spoken clip fed to the
 * microphone and answers through Gemini Live (reply audio on the AudioTrack), or with live_voice
 * off through speech to text, generate with a tool call and TextToSpeech.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;

import stubs.Car;
import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class AssistantServiceTest {
    /** The service, recording every state it passes through and the last Live turn it saw. */
    public static class Svc extends AssistantService {
        final List<State> seen = new CopyOnWriteArrayList<>();
        Live lastLive;
        @Override void setState(State s) { seen.add(s); if (live != null) lastLive = live; super.setState(s); }
    }

    ServiceController<Svc> sc;
    SharedPreferences sp;

    @Before public void setUp() throws Exception {
        Hosts.start();
        Fresh.mic(RuntimeEnvironment.getApplication(), false);   // not a BYD unit: the mic probe runs, mono first
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("cfg", 0);
        sp.edit().putBoolean("wake_word", false).putString("key", "good-key").commit();
        ShadowSettings.setCanDrawOverlays(true);
        // Every recorder hears 1.5 s of room noise (the mic probe takes 0.4 s of it, the spin-up
        // 0.6 s, the rest seeds the noise floor), 1.2 s of voiced sound, then noise again. The
        // provider is asked on every read, so each recorder's position is kept here.
        Map<AudioRecord, int[]> at = Collections.synchronizedMap(new WeakHashMap<>());
        Random rnd = new Random(1);
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                int[] pos = at.computeIfAbsent(r, k -> new int[1]);
                for (int i = 0; i < n; i++, pos[0]++) {
                    double t = pos[0] / 16000.0, v = rnd.nextGaussian() * 15;
                    for (int h = 1; t >= 1.5 && t < 2.7 && h <= 8; h++)
                        v += (0.6 + 0.4 * Math.sin(8 * Math.PI * t)) * 3000 / h * Math.sin(2 * Math.PI * 140 * h * t);
                    a[off + i] = (short) v;
                }
                return n;
            }
        });
    }

    @After public void tearDown() {
        if (sc != null) sc.destroy();
        Interpreter.target = null;
    }

    /** Starts the service, taps the bubble and runs the main looper until the turn is over. */
    Svc tapAndWait() throws Exception {
        sc = Robolectric.buildService(Svc.class).create();
        Svc s = sc.get();
        assertNotNull(s.bubble);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        s.seen.clear();
        s.bubble.performClick();
        for (int i = 0; i < 600 && (s.worker != null || s.state != AssistantService.State.IDLE); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(AssistantService.State.IDLE, s.state);
        return s;
    }

    List<String> generateBodies() {
        List<String> out = new ArrayList<>();
        for (Hosts.Req r : Hosts.requests) if (r.path.contains(":generateContent")) out.add(r.text());
        return out;
    }

    @Test public void liveTurnRunsTheToolAndPlaysTheReply() throws Exception {
        sp.edit().putBoolean("live_voice", true).commit();
        Fresh.car(RuntimeEnvironment.getApplication());
        Hosts.toolName = "climate";
        Hosts.toolArgs = "{\"action\":\"on\"}";
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((t, b, f) -> played.addAndGet(b.length));
        Svc s = tapAndWait();
        assertEquals(AssistantService.State.LISTENING, s.seen.get(0));
        assertTrue(s.seen.toString(), s.seen.contains(AssistantService.State.SPEAKING));
        assertTrue(String.join("\n", Hosts.liveSent), Hosts.liveSent.stream().anyMatch(m -> m.contains("audioStreamEnd")));
        // the priming noise (16800 bytes) and the stand-in's 0.2 s reply, all of it awaited
        assertTrue("played " + played, played.get() > 16800);
        assertEquals(played.get() / 2, s.lastLive.framesWritten);
        assertTrue(generateBodies().isEmpty());
        assertEquals(List.of("hvac 33"), Car.calls);
        assertTrue(String.join("\n", Hosts.liveSent), Hosts.liveSent.stream().anyMatch(m -> m.contains("toolResponse")));
    }

    @Test public void theBubbleAnimatesAgainAfterItIsReattached() {
        sc = Robolectric.buildService(Svc.class).create();
        Svc s = sc.get();
        WindowManager wm = s.getSystemService(WindowManager.class);
        ViewGroup.LayoutParams lp = s.bubble.getLayoutParams();
        wm.removeView(s.bubble);
        shadowOf(Looper.getMainLooper()).idle();
        wm.addView(s.bubble, lp);
        shadowOf(Looper.getMainLooper()).idle();
        s.setState(AssistantService.State.THINKING);
        assertTrue(s.bubble.anim.isStarted() && !s.bubble.anim.isPaused());
    }

    @Test public void normalPathRunsToolAndSpeaks() throws Exception {
        Hosts.toolName = "trip_log";
        Hosts.toolArgs = "{\"scope\":\"today\"}";
        Svc s = tapAndWait();
        assertEquals(List.of(AssistantService.State.LISTENING, AssistantService.State.THINKING,
                AssistantService.State.SPEAKING, AssistantService.State.IDLE), s.seen);
        assertEquals("ได้เลยค่ะ", shadowOf(s.tts).getLastSpokenText());
        // transcribe, the call, and the call's result sent back
        List<String> g = generateBodies();
        assertEquals(3, g.size());
        assertTrue(g.get(2), g.get(2).contains("functionResponse") && g.get(2).contains("trip_log"));
        assertEquals("เปิดแอร์", s.tools.heard);
    }

    /** The next turn, on a new service as after a restart. */
    Svc again() throws Exception {
        sc.destroy();
        sc = null;
        return tapAndWait();
    }

    static void phoneBook() {
        ProviderInfo book = new ProviderInfo();
        book.authority = "com.android.bluetooth";
        Robolectric.buildContentProvider(ToolsTest.Book.class).create(book);
    }

    @Test public void normalConfirmationIsTheNextTurnsContext() throws Exception {
        phoneBook();
        Hosts.heard = "โทรหาคุณแอนนา";
        Hosts.toolName = "call_contact";
        Hosts.toolArgs = "{\"name\":\"anna\"}";
        Svc s = tapAndWait();
        assertEquals("จะโทรหา Anna Lee ใช่ไหมคะ", shadowOf(s.tts).getLastSpokenText());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // the answer: the request that asks the model holds the question, and the call starts
        Hosts.heard = "ใช่ค่ะ";
        Hosts.toolArgs = "{\"name\":\"anna\",\"confirmed\":true}";
        Hosts.requests.clear();
        again();
        String ask = generateBodies().get(1);
        assertTrue(ask, ask.contains("ผู้ใช้: โทรหาคุณแอนนา | จาร์วิส: จะโทรหา Anna Lee ใช่ไหมคะ"));
        assertEquals(Intent.ACTION_CALL, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test public void interpreterTranslatesThePassengerOnBothPaths() throws Exception {
        for (boolean live : new boolean[]{false, true}) {
            sp.edit().putBoolean("live_voice", live).commit();
            Hosts.heard = "เปิดโหมดล่ามภาษาญี่ปุ่น";
            Hosts.reply = "ได้เลยค่ะ";
            Svc s = sc == null ? tapAndWait() : again();
            assertEquals(Interpreter.intro("ja"), shadowOf(s.tts).getLastSpokenText());
            // the passenger's Japanese is transcribed as spoken, kept, and translated into Thai
            Hosts.heard = "トイレはあそこです";
            Hosts.reply = "{\"src\":\"ja\",\"to\":\"th\",\"text\":\"ห้องน้ำอยู่ตรงนั้น\"}";
            Hosts.requests.clear();
            s = again();
            assertEquals("ห้องน้ำอยู่ตรงนั้น", shadowOf(s.tts).getLastSpokenText());
            assertTrue(generateBodies().get(0).contains("ในภาษาที่พูดจริง"));
            Interpreter.stop();
        }
    }

    @Test public void liveConfirmationIsTheNextTurnsContext() throws Exception {
        phoneBook();
        sp.edit().putBoolean("live_voice", true).commit();
        Hosts.toolName = "call_contact";
        Hosts.toolArgs = "{\"name\":\"anna\"}";
        Svc s = tapAndWait();
        assertEquals("จะโทรหา Anna Lee ใช่ไหมคะ", shadowOf(s.tts).getLastSpokenText());
        sc.destroy();
        // the answer's turn: its setup carries the question
        Hosts.toolName = null;
        Hosts.liveSent.clear();
        sc = null;
        tapAndWait();
        assertTrue(Hosts.liveSent.get(0), Hosts.liveSent.get(0).contains("จาร์วิส: จะโทรหา Anna Lee ใช่ไหมคะ"));
    }
}
