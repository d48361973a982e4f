package com.almedex.assistant;

import android.content.Context;

// SKELETON: to be written (issue 7)
final class AdbGate {
    static boolean portOpen() { return false; }
    static boolean open(Context c) throws Exception { return false; }
    static void close(Context c) { }
}
