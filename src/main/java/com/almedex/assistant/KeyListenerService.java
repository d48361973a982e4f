/*
 * Accessibility service with key-event filtering on, for steering-wheel and other hardware keys
 * that reach the unit as ordinary KeyEvents. While learning (learnUntil in the future, shared
 * with BydKeys) the next released key becomes the voice trigger, stored as BydKeys stores a BYD
 * key; afterwards the trigger key starts a turn on the running assistant and is consumed.
 */
package com.almedex.assistant;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class KeyListenerService extends AccessibilityService {
    static final String TAG = "AlmeDex";
    /** Set while the system has the service connected (Health reports it). */
    static volatile KeyListenerService instance;
    /** Wall-clock ms until which the next key is learnt instead of matched. */
    static volatile long learnUntil;
    /** A press held this long counts as BydKeys' long click. */
    static final long LONG_MS = 600;

    @Override protected void onServiceConnected() {
        instance = this;
        Log.w(TAG, "key listener connected");
    }

    @Override public boolean onUnbind(Intent i) {
        instance = null;
        return super.onUnbind(i);
    }

    @Override public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) { }
    @Override public void onInterrupt() { }

    @Override protected boolean onKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        boolean learning = learnUntil > System.currentTimeMillis();
        // Other keys pass through untouched. The learnt key's down and repeats are consumed too,
        // so no app sees half a press; it acts on release, where the hold time is known.
        if (!learning && code != getSharedPreferences("cfg", MODE_PRIVATE).getInt("byd_trigger_key", -1)) return false;
        if (e.getAction() != KeyEvent.ACTION_UP) return true;
        int click = e.getEventTime() - e.getDownTime() >= LONG_MS ? BydKeys.LONG : 1;
        BydKeys.handleLearnOrTrigger(this, code, click, KeyListenerService::voice);
        return true;
    }

    /** The trigger: a turn on the running assistant. */
    static void voice() {
        AssistantService s = AssistantService.self;
        if (s == null) { Log.w(TAG, "key trigger: assistant not running"); return; }
        s.ui.post(s::listen);
    }
}
