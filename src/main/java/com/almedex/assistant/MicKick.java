/*
 * A translucent, no-history activity that brings the app to the foreground for a moment after
 * boot: on Android 11 and later the microphone of a service started in the background is
 * silenced, so BootReceiver launches this, which starts the assistant and finishes at once.
 */
package com.almedex.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class MicKick extends Activity {
    /** Only the SDK level: safe before the user unlocks (no prefs, no files). */
    static boolean needed(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    static void launch(Context c) {
        try {
            c.startActivity(new Intent(c, MicKick.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } catch (Exception e) { Log.w("AlmeDex", "mic kick failed: " + e); }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try { AssistantService.start(this); }
        catch (Exception e) { Log.w("AlmeDex", "mic kick start failed: " + e); }
        finish();
    }
}
