package com.almedex.assistant;

import android.content.Context;
import android.location.Location;

// SKELETON: to be written (issue 4)
final class Help {
    static String digits(String s) { throw new UnsupportedOperationException(); }
    static Location location(Context c) { return null; }
    static long ageMin(Location l) { return 0; }
}
