package com.almedex.assistant;

// SKELETON: to be written (issue 6)
final class Explorer {
    static void onError(String line) { }
    static void stop(String reason) { }
}
