/*
 * Opens and closes the unit's own adb TCP port (127.0.0.1:5555) that AdbClient talks to: open()
 * turns on the global adb settings (the ones Health reports) and waits for the port, close() turns
 * them back off. Callers close only when their open() returned true.
 */
package com.almedex.assistant;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.net.InetSocketAddress;
import java.net.Socket;

final class AdbGate {
    static final String HOST = "127.0.0.1";
    static final int PORT = 5555;
    /** how long open() waits for adbd to listen */
    static final long OPEN_MS = 10_000;

    /** A quick TCP probe of the port. */
    static boolean portOpen() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(HOST, PORT), 300);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Turns adb on and waits for the port; true only when this call opened it. */
    static boolean open(Context c) throws Exception {
        if (portOpen()) return false;
        ContentResolver cr = c.getContentResolver();
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
        Settings.Global.putInt(cr, "adb_wifi_enabled", 1);
        long end = System.currentTimeMillis() + OPEN_MS;
        while (System.currentTimeMillis() < end) {
            if (portOpen()) { Diag.w("adbgate: port opened"); return true; }
            Thread.sleep(250);
        }
        // nothing answered: turn them back off
        close(c);
        throw new Exception("adb port " + PORT + " did not open");
    }

    /** Turns the adb settings back off. */
    static void close(Context c) {
        try {
            ContentResolver cr = c.getContentResolver();
            Settings.Global.putInt(cr, "adb_wifi_enabled", 0);
            Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 0);
            Diag.w("adbgate: closed");
        } catch (Exception e) { Diag.w("adbgate: close failed: " + e); }
    }
}
