/*
 * Puts back what AudioCapture keeps across recordings in one process (the probed source and
 * channel count, the all-silent mark, the cached BYD check), and what the car classes cache, so a
 * test starts as on a fresh unit.
 */
package com.almedex.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import stubs.Car;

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

    /** Forgets the car adapter's binders and the cached car reads, then installs the car stand-ins. */
    static void car(Application app) {
        CarAdapter.root = CarAdapter.hvac = CarAdapter.cabin = CarAdapter.body = null;
        TyreWatcher.subscribed = false; TyreWatcher.seen = 0;
        Arrays.fill(TyreWatcher.temps, Integer.MIN_VALUE);
        CarSvc.cache = null; CarSvc.cacheAt = 0;
        Cluster.self = null;
        Car.install(app);
    }
}
