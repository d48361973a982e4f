/*
 * The assistant's foreground service. onCreate starts everything that lives with it: the log, the
 * VAD model, the wake word, the BYD steering keys, the 12 V and trip watchers, the updaters, the
 * location fix, TextToSpeech and the overlay built in code (the orb bubble, the bottom edge glow
 * and a status panel beside the assistant's face). listen() runs one voice turn on a worker
 * thread: the utterance is recorded once and goes to Gemini Live when that is usable, else, or
 * when Live heard nothing or failed, through speech to text and one generate request with the
 * tools (the normal path), whose reply TextToSpeech speaks. Every turn, notice and tap ends back
 * in IDLE with the wake word listening again. A once-a-minute tick drives Health, AppUpdater
 * and the app's own update check.
 */
package com.almedex.assistant;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssistantService extends Service {
    /** In this order: OrbView and EdgeGlow take the ordinal as their state code. */
    enum State { IDLE, LISTENING, THINKING, SPEAKING }

    /**
     * The car adapter has no gear transaction of its own; the gear lever position (1 = P, higher =
     * in gear) is read from the general service, which holds the other driving values.
     */
    static final String GEAR = "general:127:i";
    /** A notice with these words is a warning: alert face and a warning card on the cluster. */
    static final Pattern WARN = Pattern.compile("ต่ำกว่าปกติ|มากกว่าปกติ|ควรให้ศูนย์");

    static volatile AssistantService self;
    final Handler ui = new Handler(Looper.getMainLooper());
    SharedPreferences sp;
    volatile State state = State.IDLE;
    OrbView bubble;
    EdgeGlow edge;
    TextView panelStatus;
    /** Overlay pieces; null without the overlay permission. */
    WindowManager wm;
    LinearLayout panel;
    ImageView face;
    Tools tools;
    volatile boolean mediaTouched;
    WakeWord wake;
    Updater updater;
    AppUpdater apps;
    BydKeys keys;
    TextToSpeech tts;
    /** Id of the utterance whose end returns to IDLE; null when none is wanted. */
    String utter;
    int utterSeq;
    LocationManager lm;
    /** Last known position for the prompt; NaN until a fix. */
    volatile double lat = Double.NaN, lon = Double.NaN;

    /** The running turn: its thread, the Live session and the recorder, for cancel. */
    volatile Thread worker;
    volatile Live live;
    volatile AudioCapture capture;
    volatile boolean cancelled;

    static void start(Context c) {
        c.startForegroundService(new Intent(c, AssistantService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        self = this;
        sp = getSharedPreferences("cfg", MODE_PRIVATE);
        Diag.init(this);
        AudioCapture.keepRecordings = sp.getBoolean("keep_rec", false);
        foreground();
        tools = new Tools(this);
        updater = new Updater(this);
        apps = new AppUpdater(this, updater);
        tts = new TextToSpeech(this, st -> Diag.w("tts init " + st));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { ui.post(() -> { if (id.equals(utter)) idle(); }); }
            @Override public void onError(String id) { onDone(id); }
            @Override public void onStop(String id, boolean interrupted) { onDone(id); }
        });
        overlay();
        new Thread(() -> Vad.init(this), "vad-init").start();
        wakeWord();
        sp.registerOnSharedPreferenceChangeListener(prefListener);
        // A stopped service's key callbacks may stay registered: only the running one acts.
        keys = new BydKeys(this, (key, click) -> { if (self == this) BydKeys.handleLearnOrTrigger(this, key, click, this::listen); });
        keys.start();
        new Battery12(this).start();
        new TripLog(this).start();
        locate();
        ui.postDelayed(tick, 60_000);
        Diag.w("service: started");
    }

    @Override public int onStartCommand(Intent i, int flags, int id) { return START_STICKY; }

    @Override public void onDestroy() {
        self = null;
        // Also drops the Battery12 and TripLog ticks, which repost through ui.
        ui.removeCallbacksAndMessages(null);
        sp.unregisterOnSharedPreferenceChangeListener(prefListener);
        cancelled = true;
        Live l = live; if (l != null) l.cancel();
        AudioCapture c = capture; if (c != null) c.stop();
        if (wake != null) wake.stop();
        keys.stop();
        if (lm != null) lm.removeUpdates(fixes);
        tts.shutdown();
        for (View v : new View[]{bubble, panel, edge})
            if (v != null) try { wm.removeView(v); } catch (Exception ignored) { }
        Diag.w("service: stopped");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /** The running service follows these switches when they change. */
    final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (p, k) -> {
        if ("wake_word".equals(k)) wakeWord();
        else if ("keep_rec".equals(k)) AudioCapture.keepRecordings = p.getBoolean(k, false);
    };

    /** Starts or stops the wake word as pref wake_word says; on the UI thread. */
    void wakeWord() {
        boolean on = sp.getBoolean("wake_word", true);
        if (on && wake == null) {
            wake = new WakeWord(this, score -> ui.post(() -> { if (state == State.IDLE) listen(); }));
            wake.pause(state != State.IDLE);
            wake.start();
        } else if (!on && wake != null) {
            wake.stop();
            wake = null;
        }
    }

    final Runnable tick = new Runnable() { @Override public void run() {
        try { Health.tick(AssistantService.this); } catch (Exception e) { Diag.w("tick: " + e); }
        // The app's own update, as often as AppUpdater checks the car apps; check() skips while busy.
        if (sp.getBoolean("auto_update", true)
                && System.currentTimeMillis() - sp.getLong("upd_checked_at", 0) >= AppUpdater.EVERY_MS) updater.check(false);
        // AppUpdater's tick may read the gear, a blocking car call: not on the UI thread.
        new Thread(() -> {
            try { apps.tick(); } catch (Exception e) { Diag.w("tick: " + e); }
        }, "apps-tick").start();
        ui.postDelayed(this, 60_000);
    }};

    void foreground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("jarvis", "Jarvis", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "jarvis")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(L("จาร์วิสพร้อมช่วยค่ะ", "Jarvis is ready"))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true).build();
        // The type comes from the manifest; a refusal must not take the whole service down.
        try { startForeground(1, n); } catch (Exception e) { Diag.w("foreground: " + e); }
    }

    // ── overlay ──

    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    WindowManager.LayoutParams lp(int w, int h, int gravity, int x, int y, boolean touchable) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(w, h,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | (touchable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                PixelFormat.TRANSLUCENT);
        p.gravity = gravity; p.x = x; p.y = y;
        return p;
    }

    /** Bubble at the top right, the panel to its left, the glow along the bottom edge. */
    void overlay() {
        panelStatus = new TextView(this);
        panelStatus.setTextColor(Color.WHITE);
        panelStatus.setTextSize(16);
        panelStatus.setMaxWidth(dp(420));
        panelStatus.setPadding(dp(10), 0, 0, 0);
        if (!Settings.canDrawOverlays(this)) { Diag.w("overlay: no permission"); return; }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int s = dp(88);
        edge = new EdgeGlow(this);
        wm.addView(edge, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(120), Gravity.BOTTOM, 0, 0, false));
        panel = new LinearLayout(this);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(10), dp(8), dp(14), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE0101820);
        bg.setCornerRadius(dp(16));
        panel.setBackground(bg);
        face = new ImageView(this);
        panel.addView(face, new LinearLayout.LayoutParams(dp(48), dp(48)));
        panel.addView(panelStatus);
        panel.setVisibility(View.GONE);
        wm.addView(panel, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END, s + dp(24), dp(100), false));
        bubble = new OrbView(this);
        bubble.setOnClickListener(v -> listen());
        wm.addView(bubble, lp(s, s, Gravity.TOP | Gravity.END, dp(16), dp(100), true));
        bubble.refreshFest();
        setState(State.IDLE);
    }

    /** On the UI thread. */
    void setState(State s) {
        state = s;
        if (bubble != null) bubble.setState(s.ordinal());
        if (edge != null) edge.setState(s.ordinal());
        if (face != null) face.setImageDrawable(new Avatar(this, sp.getInt("avatar", 0), s == State.LISTENING));
        if (panel != null) panel.setVisibility(s == State.IDLE ? View.GONE : View.VISIBLE);
    }

    void show(String text) { ui.post(() -> panelStatus.setText(text)); }

    void idle() {
        utter = null;
        if (bubble != null) bubble.setMood(Interpreter.on() ? OrbView.MOOD_INTERP : OrbView.MOOD_NONE);
        setState(State.IDLE);
        if (wake != null) wake.pause(false);
    }

    // ── settings and texts ──

    String L(String th, String en) { return "en".equals(sp.getString("lang", "th")) ? en : th; }
    boolean male() { return sp.getBoolean("male", false); }
    boolean voiceEn() { return "en".equals(sp.getString("voice_lang", "th")); }

    static boolean touchesMedia(String tool) { return "play_music".equals(tool); }

    /** Female particles and pronoun to male; "คะ" only where it ends a word (not "คะแนน"). */
    static String maleThai(String s) {
        return s == null ? null : s.replace("ค่ะ", "ครับ").replaceAll("คะ(?![\\u0E01-\\u0E4E])", "ครับ")
                .replace("ดิฉัน", "ผม");
    }

    static int voiceUsage(SharedPreferences p) { return p.getInt("voice_usage", AudioAttributes.USAGE_ASSISTANT); }
    static float voiceLevel(SharedPreferences p) { return Math.max(0f, Math.min(1f, p.getFloat("voice_level", 1f))); }

    /** Quiet PCM16 noise (about -60 dBFS) that wakes the output before a reply. */
    static byte[] primeNoise(int bytes) {
        byte[] b = new byte[bytes & ~1];
        Random r = new Random();
        for (int i = 0; i < b.length; i += 2) {
            int v = r.nextInt(61) - 30;
            b[i] = (byte) v; b[i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    /** The assistant's instructions; full adds the rules of the spoken text reply (normal path). */
    String systemPrompt(boolean full) {
        StringBuilder s = new StringBuilder("คุณคือ \"จาร์วิส\" ผู้ช่วยเสียงในรถยนต์ไฟฟ้า BYD ของผู้ใช้ ");
        s.append(male() ? "เป็นผู้ชาย พูดสุภาพ ลงท้ายด้วย 'ครับ' แทนตัวเองว่า 'ผม'\n"
                : "เป็นผู้หญิง พูดสุภาพ ลงท้ายด้วย 'ค่ะ' หรือ 'คะ' แทนตัวเองว่า 'จาร์วิส'\n");
        s.append("วันเวลาตอนนี้: ")
                .append(new SimpleDateFormat("EEEE d MMMM yyyy HH:mm", new Locale("th", "TH")).format(new Date())).append('\n');
        if (!Double.isNaN(lat)) s.append(String.format(Locale.US, "ตำแหน่งรถล่าสุด: %.5f, %.5f\n", lat, lon));
        s.append(voiceEn() ? "Reply in English.\n" : "ตอบเป็นภาษาไทย\n");
        if (full) s.append("ตอบสั้น 1-2 ประโยค เป็นข้อความสำหรับอ่านออกเสียง ไม่ใช้สัญลักษณ์ อีโมจิ หรือ markdown\n"
                + "ทุกคำสั่งที่มีฟังก์ชันรองรับ ต้องเรียกฟังก์ชันก่อนตอบ ห้ามบอกว่าทำแล้วถ้ายังไม่ได้เรียก\n"
                + "ถ้าผลของฟังก์ชันเป็นคำถามยืนยัน ให้ถามตามผลนั้น\n");
        // The previous exchange (this path's or Live's), as Live's setup carries it.
        if (full && System.currentTimeMillis() - Live.prevAt < 180_000 && !Live.prevSaid.isEmpty())
            s.append("บทสนทนาก่อนหน้า: ผู้ใช้: ").append(Live.prevHeard).append(" | จาร์วิส: ").append(Live.prevSaid).append('\n');
        return s.toString();
    }

    // ── speaking ──

    /** Speaks text (on the UI thread) and shows it: SPEAKING while it talks, then IDLE. loc null
     *  means the assistant's own voice, in voice_lang and male wording when male(). */
    boolean say(String text, int mood, Locale loc) {
        if (Looper.myLooper() != ui.getLooper()) { ui.post(() -> say(text, mood, loc)); return true; }
        String t = loc == null && male() ? maleThai(text) : text;
        panelStatus.setText(t);
        if (bubble != null) bubble.setMood(mood);
        if (wake != null) wake.pause(true);
        setState(State.SPEAKING);
        tts.setLanguage(loc != null ? loc : voiceEn() ? Locale.US : new Locale("th", "TH"));
        tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(voiceUsage(sp))
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        Bundle b = new Bundle();
        b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, voiceLevel(sp));
        utter = "u" + ++utterSeq;
        if (tts.speak(t, TextToSpeech.QUEUE_FLUSH, b, utter) != TextToSpeech.SUCCESS) idle();
        return true;
    }

    /** Called on ui by Battery12, TripLog, InstallReceiver and the updaters. */
    void speakNotice(String text) {
        boolean warn = WARN.matcher(text).find();
        cluster(text, warn ? Cluster.WARN : Cluster.REPLY);
        say(text, warn ? OrbView.MOOD_ALERT : OrbView.MOOD_NONE, null);
    }

    /** A turn's reply, unless the turn was cancelled meanwhile. */
    boolean reply(String text, int mood, Locale loc) {
        if (cancelled || text == null || text.trim().isEmpty()) return false;
        if (loc == null) cluster(text, Cluster.REPLY);
        return say(text, mood, loc);
    }

    void cluster(String text, int kind) {
        if (sp.getBoolean("cluster", false) && text != null)
            Cluster.get(this).message(male() ? maleThai(text) : text, kind);
    }

    // ── car and position ──

    /** 1 = P, above 1 = in gear, 0 = unknown. Blocking: not on the UI thread. */
    int gear() {
        try { return Integer.parseInt(CarAdapter.read(this, GEAR).trim()); } catch (Exception e) { return 0; }
    }

    boolean parked() { return gear() == 1; }

    final LocationListener fixes = l -> onLocation(l.getLatitude(), l.getLongitude());

    void locate() {
        Location l = Help.location(this);
        if (l != null) { lat = l.getLatitude(); lon = l.getLongitude(); }
        if (!SelfSetup.has(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !SelfSetup.has(this, Manifest.permission.ACCESS_COARSE_LOCATION)) return;
        try {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            for (String p : lm.getProviders(true)) lm.requestLocationUpdates(p, 60_000, 50, fixes, Looper.getMainLooper());
        } catch (Exception e) { Diag.w("location: " + e); }
    }

    void onLocation(double lat, double lon) {
        ui.post(new LocationFix(this, lat, lon));
    }

    void setLocation(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Runnable holding an AssistantService and two doubles, passed in as lat and lon, that hands them
     * in that order to the service's setLocation when run.
     */
    static final class LocationFix implements Runnable {
        final AssistantService service;
        final double lat;
        final double lon;

        LocationFix(AssistantService service, double lat, double lon) {
            this.service = service;
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public void run() {
            service.setLocation(lat, lon);
        }
    }

    // ── the voice turn ──

    /** Starts a voice turn, or cancels the one running (a bubble tap, a steering key). */
    void listen() {
        if (Looper.myLooper() != ui.getLooper()) { ui.post(this::listen); return; }
        if (worker != null || state != State.IDLE) { cancelTurn(); return; }
        cancelled = false;
        mediaTouched = false;
        tools.heard = "";
        if (wake != null) wake.pause(true);
        if (bubble != null) bubble.setMood(Interpreter.on() ? OrbView.MOOD_INTERP : OrbView.MOOD_NONE);
        panelStatus.setText(Interpreter.on() ? Interpreter.title() : L("กำลังฟัง…", "Listening…"));
        setState(State.LISTENING);
        worker = new Thread(this::turn, "turn");
        worker.start();
    }

    void cancelTurn() {
        cancelled = true;
        Live l = live; if (l != null) l.cancel();
        AudioCapture c = capture; if (c != null) c.stop();
        tts.stop();
        Diag.w("turn: cancelled");
        idle();
    }

    void turn() {
        boolean spoke = false;
        try {
            spoke = turnBody();
        } catch (Exception e) {
            Diag.w("turn failed: " + e);
            spoke = reply(L("ขอโทษค่ะ ตอนนี้ทำไม่ได้ ลองใหม่อีกครั้งนะคะ", "Sorry, that did not work. Please try again."),
                    OrbView.MOOD_SAD, null);
        } finally {
            boolean s = spoke;
            ui.post(() -> { worker = null; live = null; capture = null; if (!s && !cancelled) idle(); });
        }
    }

    /** True when a reply is being spoken (its end returns to IDLE). */
    boolean turnBody() throws Exception {
        // Interpreter mode runs on the normal path.
        Live lv = Live.usable(this) && !Interpreter.on() ? new Live(this, heard -> ui.post(() -> { if (!cancelled) setState(State.SPEAKING); })) : null;
        live = lv;
        if (lv != null) {
            lv.onSaid = s -> ui.post(() -> { if (!cancelled) panelStatus.setText(s); });
            lv.start();
        }
        AudioCapture cap = capture = new AudioCapture();
        AudioCapture.Result rec = cap.record(10_000, true, 6_000, new MicMeter(this, lv));
        capture = null;
        if (cancelled) return false;
        ui.post(() -> { if (state == State.LISTENING && !cancelled) setState(State.THINKING); });
        if (lv != null) {
            lv.endAudio();
            Live.Result r = lv.await(20_000, 5_000);
            if (cancelled) return false;
            if (r.ok) {
                if (Interpreter.START.matcher(r.heard).find() || Interpreter.EXIT.matcher(r.heard).find()) return normal(r.heard);
                if (r.confirm != null) return reply(r.confirm, OrbView.MOOD_NONE, null);
                cluster(r.said, Cluster.REPLY);
                if (r.fixup != null) return reply(r.fixup, OrbView.MOOD_SAD, null);
                return false;
            }
            Diag.w("turn: live " + (r.nothingHeard ? "heard nothing" : r.error) + " -> normal path");
        }
        if (rec.wav == null || !(rec.speech || rec.maybeSpeech)) {
            return reply(rec.wav == null ? rec.error : L("ไม่ได้ยินเสียงพูดค่ะ", "I did not hear anything"), OrbView.MOOD_SAD, null);
        }
        return normal(Diag.learned(this, Diag.fixWords(stt(rec.wav))));
    }

    /** Groq, else iApp, else Gemini, else the on-device model; a failing one hands over to the next. */
    String stt(byte[] wav) {
        // Interpreter mode: the language spoken is left to the recogniser.
        boolean any = Interpreter.on();
        String lang = any ? "auto" : voiceEn() ? "en-US" : "th-TH";
        Groq groq = new Groq(this);
        IApp iapp = new IApp(this);
        Gemini gem = new Gemini(this);
        try { if (groq.hasKey()) return groq.transcribe(wav, lang); } catch (Exception e) { Diag.w("stt groq: " + e); }
        try { if (!voiceEn() && !any && iapp.usable()) return iapp.transcribe(wav); } catch (Exception e) { Diag.w("stt iapp: " + e); }
        try { if (gem.hasKey()) return gem.transcribe(wav, any ? "auto" : voiceEn() ? "English" : null); } catch (Exception e) { Diag.w("stt gemini: " + e); }
        String s = OfflineStt.transcribe(this, wav);
        Diag.w("stt local: " + (s == null ? "none" : "'" + s + "'"));
        return s;
    }

    static JSONObject text(String role, String t) throws Exception {
        JSONObject o = new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", t)));
        return role == null ? o : o.put("role", role);
    }

    /** The normal path on the transcript: interpreter mode, or the model with the tools. */
    boolean normal(String heard) throws Exception {
        if (cancelled) return false;
        // An interpreter turn may be in any language: only an empty one is dropped.
        if (Interpreter.on() ? heard == null || heard.trim().isEmpty() : Diag.isHallucination(heard)) {
            Diag.w("turn: dropped '" + heard + "'");
            return reply(L("ฟังไม่ชัดค่ะ", "I did not catch that"), OrbView.MOOD_SAD, null);
        }
        Diag.w("turn: heard '" + heard + "'");
        show("“" + heard + "”");
        tools.heard = heard;
        // EXIT first: START is unanchored and also matches inside "ปิดโหมดล่าม".
        if (Interpreter.EXIT.matcher(heard).find()) {
            Interpreter.stop();
            return reply(L("ปิดโหมดล่ามแล้วค่ะ", "Interpreter mode is off"), OrbView.MOOD_OK, null);
        }
        if (Interpreter.START.matcher(heard).find()) {
            String code = Interpreter.code(heard);
            Interpreter.start(code);
            return reply(Interpreter.intro(code), OrbView.MOOD_INTERP, code.isEmpty() ? Locale.US : Interpreter.locale(code));
        }
        Gemini g = new Gemini(this);
        if (Interpreter.on()) {
            String t = Gemini.text(g.generate(new JSONObject()
                    .put("systemInstruction", text(null, Interpreter.system(Interpreter.target)))
                    .put("contents", new JSONArray().put(text("user", heard)))
                    .put("generationConfig", new JSONObject().put("responseMimeType", "application/json")), 15_000));
            JSONObject o = new JSONObject(t.substring(t.indexOf('{'), t.lastIndexOf('}') + 1));
            if (o.optBoolean("exit")) {
                Interpreter.stop();
                return reply(L("ปิดโหมดล่ามแล้วค่ะ", "Interpreter mode is off"), OrbView.MOOD_OK, null);
            }
            Interpreter.touch();
            String src = o.optString("src"), to = o.optString("to", "th");
            if ("".equals(Interpreter.target) && !src.isEmpty() && !src.equals("th")) Interpreter.start(src);
            return reply(o.optString("text"), OrbView.MOOD_INTERP, Interpreter.locale(to.isEmpty() ? "th" : to));
        }
        // Function calling: calls → tools.run → functionResponse parts → a second generate.
        JSONArray contents = new JSONArray().put(text("user", heard));
        JSONArray decl = new JSONArray().put(new JSONObject().put("functionDeclarations", Tools.declarations()));
        if (!sp.getBoolean("noSearch", false)) decl.put(new JSONObject().put("google_search", new JSONObject()));
        JSONObject body = new JSONObject().put("systemInstruction", text(null, systemPrompt(true)))
                .put("contents", contents).put("tools", decl);
        JSONObject resp = g.generate(body, 20_000);
        JSONArray cs = resp.optJSONArray("candidates");
        JSONObject content = cs == null || cs.length() == 0 ? null : cs.getJSONObject(0).optJSONObject("content");
        JSONArray parts = content == null ? null : content.optJSONArray("parts");
        JSONArray answers = new JSONArray();
        int mood = OrbView.MOOD_NONE;
        String last = "";
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject fc = parts.getJSONObject(i).optJSONObject("functionCall");
            if (fc == null || cancelled) continue;
            String name = fc.optString("name");
            JSONObject args = fc.optJSONObject("args");
            if (args == null) args = new JSONObject();
            if (touchesMedia(name)) mediaTouched = true;
            JSONObject tr = tools.run(name, args);
            Diag.w("tool " + name + " " + args + " -> " + tr);
            if (tr.optBoolean("awaiting_confirmation")) return answer(heard, tr.optString("message"), OrbView.MOOD_NONE);
            mood = tr.optBoolean("ok") && mood != OrbView.MOOD_SAD ? OrbView.MOOD_OK : OrbView.MOOD_SAD;
            last = tr.optString("message");
            if (male() && tr.has("message")) tr.put("message", maleThai(last));
            answers.put(new JSONObject().put("functionResponse", new JSONObject().put("name", name).put("response", tr)));
        }
        if (cancelled) return false;
        if (answers.length() > 0) {
            contents.put(content).put(new JSONObject().put("role", "user").put("parts", answers));
            resp = g.generate(body, 20_000);
        }
        String said = Gemini.text(resp);
        return answer(heard, said.isEmpty() ? last : said, mood);
    }

    /** A normal turn's reply; once spoken, its words and reply are the next turn's context, as Live's are. */
    boolean answer(String heard, String text, int mood) {
        if (!reply(text, mood, null)) return false;
        Live.prevHeard = heard;
        Live.prevSaid = text;
        Live.prevAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Mic capture listener bound to one Live session: it forwards raw PCM to that session and turns
     * level readings into a throttled listening meter posted to the UI thread.
     */
    static class MicMeter implements AudioCapture.Listener {
        final AssistantService service;
        final Live live;
        long last;

        /** Mic audio is forwarded only while a live session exists. */
        public boolean wantsPcm() {
            return live != null;
        }
        public void onPcm(byte[] pcm, int n) {
            live.audio(pcm, n);
        }
        public void onLevel(double dbfs) {
            // at most one UI update every 150 ms
            long now = System.currentTimeMillis();
            if (now - this.last < 150) return;
            this.last = now;
            // Example: -60 dBFS gives 0 bars; -30 gives 10 bars and level 0.667; -15 or louder fills
            // 20 bars and level 1.
            double aboveFloor = dbfs + 60;
            int filled = (int) Math.max(0, Math.min(20, aboveFloor / 3));
            StringBuilder bars = new StringBuilder(service.L("กำลังฟัง… ", "Listening… "));
            for (int i = 0; i < 20; i++) {bars.append(i < filled ? '▮' : '▯');}
            String line = bars.toString();
            float level = (float) Math.max(0, Math.min(1, aboveFloor / 45));
            service.ui.post(() -> {
                // State is rechecked when the post runs, so the meter stops once listening has ended.
                if (this.service.state == AssistantService.State.LISTENING) {
                    this.service.panelStatus.setText(line);
                    if (this.service.bubble != null) this.service.bubble.setLevel(level);
                    if (this.service.edge != null) this.service.edge.setLevel(level);
                }
            });
        }
        MicMeter(AssistantService service, Live live) {
            this.service = service;
            this.live = live;
        }
    }
}
