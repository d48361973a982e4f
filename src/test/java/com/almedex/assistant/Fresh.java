/*
 * Puts back what AudioCapture keeps across recordings in one process (the probed source and
 * channel count, the all-silent mark, the cached BYD check) so a test starts as on a fresh unit.
 */
package com.almedex.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

final class Fresh {
    /** byd: the BYD settings service is installed, so isByd() holds. */
    static void mic(Application app, boolean byd) throws Exception {
        if (byd) {
            PackageInfo p = new PackageInfo();
            p.packageName = "com.ts.appservice.settings";
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        AudioCapture.ctx = app;
        AudioCapture.okSrc = -1;
        AudioCapture.okCh = 0;
        AudioCapture.allSilentAt = 0;
        java.lang.reflect.Field f = AudioCapture.class.getDeclaredField("byd");
        f.setAccessible(true);
        f.set(null, null);
    }
}
