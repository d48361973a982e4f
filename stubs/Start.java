/*
 * The start: runs the app in Robolectric, its host here, as Android would on the car, against the
 * stand-ins of this folder. It is the host's part only: it starts the stand-ins, plays the part
 * of the owner (a Gemini key entered, the overlay allowed) and of the device (a WAV file as the
 * microphone, a compositor for the screenshots), launches MainActivity, starts AssistantService
 * with its Start button, taps the bubble for one voice turn, opens the dashboard, prints the log
 * and writes settings.png, overlay.png and dashboard.png to BUILD_DIR/start/.
 *
 *   mvn -B -q test -Dtest=Start -Dwav=path/to/voice.wav
 *
 * Without -Dwav a spoken clip is made with espeak-ng. Any WAV sox reads will do; the words heard
 * are the speech-to-text stand-in's script (stubs.Hosts.heard).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;

import com.almedex.assistant.AssistantService;
import com.almedex.assistant.DashboardActivity;
import com.almedex.assistant.MainActivity;
import com.almedex.assistant.OrbView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")   // a 1920×1080 head-unit screen
public class Start {
    static final int SR = 16000;

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ts = System.getProperty("javax.net.ssl.trustStore");
        File out = new File(ts == null ? new File("target") : new File(ts).getParentFile().getParentFile(), "start");
        out.mkdirs();
        short[] voice = pcm(System.getProperty("wav"), out);

        // the stand-ins, and the reply script: the model turns the A/C on, then answers
        Hosts.start();
        Adbd.start(app);
        Car.install(app);
        Hosts.toolName = "climate";
        Hosts.toolArgs = "{\"action\":\"on\"}";
        // the owner entered a working Gemini key and allowed the overlay; the wake word stays
        // off so that the one turn is the tap's
        app.getSharedPreferences("cfg", 0).edit().putString("key", "good-key")
                .putBoolean("wake_word", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        microphone(voice);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        png(main.get().getWindow().getDecorView(), new File(out, "settings.png"));

        // the Start button asks for the service; Robolectric hands over the Intent Android would deliver
        button(main.get().getWindow().getDecorView(), "เริ่ม").performClick();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) throw new AssertionError("MainActivity did not start the service");
        ServiceController<AssistantService> svc = Robolectric.buildService(AssistantService.class, started)
                .create().startCommand(0, 1);
        idle(500);

        // one voice turn: tap the bubble, the microphone plays the WAV; the screen is taken the
        // moment the reply is handed to the speech engine, whose shadow finishes at once
        orb().performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.nanoTime() + 60_000_000_000L; shadowOf(tts).getLastSpokenText() == null
                && System.nanoTime() < end; ) {
            if (looper.isIdle()) Thread.sleep(20); else looper.runOneTask();
        }
        write(screen(main.get().getWindow().getDecorView()), new File(out, "overlay.png"));
        idle(500);

        // the dashboard, from its button, once the car has reported its tyre temperatures
        button(main.get().getWindow().getDecorView(), "แดชบอร์ด").performClick();
        ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        waitLog("dashboard battery=", 1);
        Car.tyreEvent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitLog("dashboard battery=", 2);
        idle(200);
        png(dash.get().getWindow().getDecorView(), new File(out, "dashboard.png"));

        System.out.println("──── log (Diag) ────");
        File log = new File(app.getExternalFilesDir(null), "diag.log");
        if (!log.exists()) log = new File(app.getFilesDir(), "diag.log");
        System.out.print(log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "(no log)\n");
        System.out.println("──── car calls: " + Car.calls);
        System.out.println("──── spoken: " + shadowOf(tts).getSpokenTextList());
        System.out.println("──── screens: " + new File(out, "settings.png") + ", "
                + new File(out, "overlay.png") + ", " + new File(out, "dashboard.png"));
        dash.pause().stop().destroy();
        svc.destroy();
        main.pause().stop().destroy();
        Adbd.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Runs the main looper for about ms of wall time, letting workers hand their results over. */
    static void idle(long ms) throws InterruptedException {
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the log holds n lines containing text. */
    static void waitLog(String text, int n) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(text)).count() >= n) return;
            idle(20);
        }
        throw new AssertionError("no log line " + text);
    }

    /** The voice as 16 kHz mono PCM: the given WAV through sox, or a clip spoken by espeak-ng. */
    static short[] pcm(String wav, File dir) throws Exception {
        if (wav == null || wav.isEmpty()) {
            File made = new File(dir, "voice.wav");
            exec("espeak-ng", "-v", "en-us", "hey jarvis, turn on the air conditioning", "-w", made.getPath());
            wav = made.getPath();
        }
        File raw = new File(dir, "voice.raw");
        exec("sox", wav, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.getPath());
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] s = new short[b.remaining() / 2];
        b.asShortBuffer().get(s);
        return s;
    }

    static void exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String o = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", cmd) + ": " + o);
    }

    /**
     * Every recorder hears, on each of its channels, 1.5 s of quiet room noise, the voice, then
     * room noise again (the app's mic probe and spin-up take the first second).
     */
    static void microphone(short[] voice) {
        Map<AudioRecord, int[]> at = Collections.synchronizedMap(new WeakHashMap<>());
        Random rnd = new Random(1);
        int lead = SR * 3 / 2;
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                int ch = r.getChannelCount();
                int[] pos = at.computeIfAbsent(r, k -> new int[1]);
                for (int i = 0; i < n / ch; i++, pos[0]++) {
                    int v = pos[0] - lead;
                    short s = (short) (v >= 0 && v < voice.length ? voice[v] : rnd.nextGaussian() * 15);
                    for (int c = 0; c < ch; c++) a[off + i * ch + c] = s;
                }
                return n / ch * ch;
            }
        });
    }

    /** The assistant's bubble among the windows on screen. */
    static OrbView orb() {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames())
            if (g.getRootView(name) instanceof OrbView) return (OrbView) g.getRootView(name);
        throw new AssertionError("no bubble on screen");
    }

    static Button button(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
        throw new AssertionError("no button " + label);
    }

    /**
     * The screen as the window manager composes it: every window in the order it was added, placed
     * by its gravity and offsets on a screen the size of the full-screen window given.
     */
    static Bitmap screen(View full) {
        int w = full.getWidth(), h = full.getHeight();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name);
            if (v == null || !v.isShown() || !(v.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            Rect at = new Rect();
            Gravity.apply(lp.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, at);
            c.save();
            c.translate(at.left, at.top);
            v.draw(c);
            c.restore();
        }
        return b;
    }

    static void png(View root, File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        write(b, f);
    }

    static void write(Bitmap b, File f) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
