package com.almedex.assistant;

import android.app.Activity;
import android.content.Context;

// SKELETON: to be written (issue 7)
public class MicKick extends Activity {
    static boolean needed(Context c) { return false; }
    static void launch(Context c) { }
}
