/*
 * Checks the key-learning path of KeyListenerService. While learnUntil lies in the future, the
 * next pressed key is saved as the trigger key with a click count of 1, and learning ends. After
 * that, only that key is consumed, and it starts one turn on the running assistant. Svc replaces
 * listen with a counter so a turn can be seen without recording.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class KeyListenerServiceTest {
    /** The assistant, counting the turns it is asked for. */
    public static class Svc extends AssistantService {
        /**
         * Written by listen on whatever thread calls it and read by the test, hence volatile.
         */
        volatile int turns;
        @Override void listen() { turns++; }
    }

    SharedPreferences sp;
    ServiceController<Svc> sc;

    @Before public void up() {
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("cfg", 0);
        sp.edit().putBoolean("wake_word", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void down() { if (sc != null) sc.destroy(); }

    /**
     * Sends a down and then an up 100 ms later for one key. It returns true only if both events
     * were consumed, and both are always sent because the down result is taken first.
     */
    static boolean press(KeyListenerService k, int code) {
        long t = SystemClock.uptimeMillis();
        boolean down = k.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        return k.onKeyEvent(new KeyEvent(t, t + 100, KeyEvent.ACTION_UP, code, 0)) && down;
    }

    @Test public void learntKeyStartsATurn() {
        KeyListenerService k = Robolectric.setupService(KeyListenerService.class);
        // Opens a five-second learning window from now.
        KeyListenerService.learnUntil = System.currentTimeMillis() + 5000;
        assertTrue(press(k, KeyEvent.KEYCODE_VOICE_ASSIST));
        assertEquals(KeyEvent.KEYCODE_VOICE_ASSIST, sp.getInt("byd_trigger_key", -1));
        assertEquals(1, sp.getInt("byd_trigger_click", -1));
        assertEquals(0, KeyListenerService.learnUntil);

        // A running Svc must exist for the learnt key to reach; its turns count is what the press
        // is checked against.
        sc = Robolectric.buildService(Svc.class).create();
        assertFalse(press(k, KeyEvent.KEYCODE_MEDIA_NEXT));   // other keys pass through
        assertTrue(press(k, KeyEvent.KEYCODE_VOICE_ASSIST));
        // Idling the main looper runs whatever the press posted there before turns is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sc.get().turns);
    }
}
