package com.almedex.assistant;

import android.content.Context;

// SKELETON: to be written (issue 6)
final class OfflineStt {
    static boolean enabled(Context c) { return false; }
    static boolean ready(Context c) { return false; }
    static String transcribe(Context c, byte[] wav) { return null; }
}
