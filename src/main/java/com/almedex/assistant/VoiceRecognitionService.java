/*
 * Serves platform speech-recognition requests: each start records one utterance on a worker
 * thread, transcribes it and reports the text through the callback. The capture is kept in a field
 * so that stop and cancel can end the recording early. The cancelled flag, or a newer request's
 * capture in that field, tells the worker to report nothing further. Callback calls go through
 * safe, so a failing client never kills the worker.
 */
package com.almedex.assistant;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Recognition-only RecognitionService. Runs bare capture -> Groq transcription
 * (Gemini as fallback) and returns the text.
 */
public class VoiceRecognitionService extends RecognitionService {
    static final String TAG = "AlmeDex";
    volatile AudioCapture capture;
    volatile boolean cancelled;

    @Override
    protected void onStartListening(Intent intent, Callback callback) {
        cancelled = false;
        String lang = intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
        Log.w(TAG, "recognizer start lang=" + lang + " from " + getCallingPackageSafe());
        Gemini gemini = new Gemini(this);
        Groq groq = new Groq(this);
        // With neither key the audio can't be transcribed, so it fails before recording starts.
        if (!gemini.hasKey() && !groq.hasKey()) {
            safe(() -> callback.error(SpeechRecognizer.ERROR_CLIENT));
            return;
        }
        AudioCapture capture = this.capture = new AudioCapture();
        safe(() -> callback.readyForSpeech(new Bundle()));
        new Thread(() -> {
            // Model loading runs on the worker, not the calling thread.
            Vad.init(this);
            AudioCapture.Result res = capture.record(12000, true, 7000, new AudioCapture.Listener() {
                @Override public void onSpeechStart() { safe(() -> callback.beginningOfSpeech()); }
                @Override public void onLevel(double db) {
                    // Maps decibels onto the callback's level scale, clamped to -2..10: -30 dB
                    // gives 6, and 0 dB gives 10.
                    float rms = (float) Math.max(-2, Math.min(10, (db + 60) / 5));
                    safe(() -> callback.rmsChanged(rms));
                }
            });
            // A cancel stops the capture so record returns, and after that no callback is sent;
            // neither is one once a newer request has taken over the capture.
            if (cancelled || this.capture != capture) return;
            safe(() -> callback.endOfSpeech());
            if (!res.speech) {
                safe(() -> callback.error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT));
                return;
            }
            try {
                String text;
                // groq is tried first; if it fails, gemini is used only when it has a key,
                // otherwise the exception reaches the outer handler.
                if (groq.hasKey()) {
                    try {
                        text = groq.transcribe(res.wav, lang);
                    } catch (Exception e) {
                        if (!gemini.hasKey()) throw e;
                        text = gemini.transcribe(res.wav, lang);
                    }
                } else {
                    text = gemini.transcribe(res.wav, lang);
                }
                Log.w(TAG, "recognizer result: " + text);
                if (cancelled || this.capture != capture) return;
                if (text.isEmpty()) {
                    safe(() -> callback.error(SpeechRecognizer.ERROR_NO_MATCH));
                } else {
                    Bundle b = new Bundle();
                    ArrayList<String> list = new ArrayList<>();
                    list.add(text);
                    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list);
                    b.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[]{0.9f});
                    safe(() -> callback.results(b));
                }
            } catch (Exception e) {
                Log.w(TAG, "recognizer gemini failed: " + e);
                // Any transcription failure is reported as a network error, unless the request was
                // cancelled meanwhile.
                if (!cancelled && this.capture == capture)
                    safe(() -> callback.error(SpeechRecognizer.ERROR_NETWORK));
            }
        }, "recognizer").start();
    }

    String getCallingPackageSafe() {
        try { return getPackageManager().getNameForUid(Binder.getCallingUid()); }
        catch (Exception e) { return "?"; }
    }

    /**
     * Stopping only ends the recording; the worker still transcribes what was captured.
     */
    @Override protected void onStopListening(Callback callback) {
        AudioCapture c = capture; if (c != null) c.stop();
    }

    @Override protected void onCancel(Callback callback) {
        // Set before stopping, so the worker sees it as soon as record returns.
        cancelled = true;
        AudioCapture c = capture; if (c != null) c.stop();
    }

    interface Call { void run() throws Exception; }
    /**
     * Logs and swallows exceptions from callback calls, such as when the client has gone away.
     */
    static void safe(Call c) {
        try { c.run(); } catch (Exception e) { Log.w(TAG, "recognizer callback: " + e); }
    }
}
