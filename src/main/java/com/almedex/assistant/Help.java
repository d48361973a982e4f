/*
 * Small shared helpers: the digits of a phone number (Contacts), the newest last-known location
 * fix of any provider and its age in minutes (Health).
 */
package com.almedex.assistant;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

final class Help {
    private Help() {}

    /** Digits only; Thai digits ๐–๙ count as 0–9. Null gives "". */
    static String digits(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') out.append(ch);
            else if (ch >= '\u0E50' && ch <= '\u0E59') out.append((char) ('0' + ch - '\u0E50'));
        }
        return out.toString();
    }

    /** Newest last-known fix over all providers, or null (no fix, no permission, no service). */
    static Location location(Context c) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            for (String p : lm.getAllProviders()) {
                // Each provider on its own: a refused one must not hide the others' fixes.
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
        return best;
    }

    /** Minutes since the fix was taken. */
    static long ageMin(Location l) { return (System.currentTimeMillis() - l.getTime()) / 60000; }
}
