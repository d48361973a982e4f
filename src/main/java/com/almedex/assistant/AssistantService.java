package com.almedex.assistant;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

// SKELETON: to be written (issue 3)
public class AssistantService extends Service {
    enum State { IDLE, LISTENING, THINKING, SPEAKING }
    static volatile AssistantService self;
    final Handler ui = new Handler(Looper.getMainLooper());
    SharedPreferences sp;
    volatile State state = State.IDLE;
    OrbView bubble;
    EdgeGlow edge;
    TextView panelStatus;
    Tools tools;
    volatile boolean mediaTouched;
    WakeWord wake;
    Updater updater;

    static void start(Context c) { throw new UnsupportedOperationException(); }
    /** Starts a voice turn, or cancels the one running (a bubble tap, a steering key). */
    void listen() { throw new UnsupportedOperationException(); }
    void setState(State s) { state = s; }
    String L(String th, String en) { return th; }
    boolean male() { return false; }
    boolean voiceEn() { return false; }
    String systemPrompt(boolean full) { return ""; }
    void speakNotice(String text) { }
    int gear() { return 0; }
    boolean parked() { return gear() == 1; }
    static boolean touchesMedia(String tool) { return false; }
    static String maleThai(String s) { return s; }
    static int voiceUsage(SharedPreferences p) { return 0; }
    static float voiceLevel(SharedPreferences p) { return 1f; }
    static byte[] primeNoise(int bytes) { return new byte[bytes]; }
    void _lambda$onLocation$32$com_almedex_assistant_AssistantService(double lat, double lon) { }
    @Override public IBinder onBind(Intent i) { return null; }
}
