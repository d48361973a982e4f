/*
 * Feeds NavListener a navigation notification from the Tools.MAPS package and follows it to the
 * instrument cluster. Cluster adds its view on the extra display and copies the title and text
 * into its turn fields. Later, Car records cluster mode 3, and removing the notification takes the
 * view down. Setup makes the unit look like one with the settings package, launchers for
 * Cluster.BYD_NAV and Tools.MAPS, the cluster preference on, and a 960×360 dp external display.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.Car;

@RunWith(RobolectricTestRunner.class)
public class NavListenerTest {
    Application app;
    int cluster;

    @Before public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cluster.self is static, so it is cleared before each test.
        Cluster.self = null;
        Car.install(app);
        // a BYD unit (its settings service, navigation app and Google Maps installed), the
        // cluster card on, and the cluster a presentation display
        Fresh.mic(app, true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Each of the two packages gets a MAIN/LAUNCHER activity so that lookups for its launch
        // intent find it.
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String p : new String[]{Cluster.BYD_NAV, Tools.MAPS}) {
            ComponentName main = new ComponentName(p, p + ".Main");
            pm.addActivityIfNotPresent(main);
            pm.addIntentFilterForActivity(main, f);
        }
        app.getSharedPreferences("cfg", 0).edit().putBoolean("cluster", true).commit();
        // addDisplay returns the new display's id, which is later compared with the display the
        // cluster view sits on.
        cluster = ShadowDisplayManager.addDisplay("w960dp-h360dp", Display.TYPE_EXTERNAL);
    }

    @Test public void mapsGuidanceGoesToTheCluster() throws Exception {
        NavListener l = Robolectric.setupService(NavListener.class);
        Notification n = new Notification.Builder(app, "nav")
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle("300 ม.").setContentText("ถนนสุขุมวิท")
                .setCategory(Notification.CATEGORY_NAVIGATION)
                .setLargeIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
                .build();
        // Posted as coming from Tools.MAPS, with the navigation category; the title carries the
        // distance and the text carries the road.
        StatusBarNotification sbn = new StatusBarNotification(Tools.MAPS, Tools.MAPS, 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0);
        l.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        Cluster c = Cluster.get(app);
        assertTrue(c.added);
        assertEquals(cluster, c.root.getContext().getDisplay().getDisplayId());
        assertEquals("300 ม.", c.turnDist.getText().toString());
        assertEquals("ถนนสุขุมวิท", c.turnRoad.getText().toString());

        // guidance start wakes the BYD navigation, then asks the cluster service for the map mode
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // After the clock is moved 2.6 s, the mode request finishes off the main thread, so
        // Car.clusterMode is polled for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && Car.clusterMode != 3; i++) Thread.sleep(50);
        assertEquals(3, Car.clusterMode);

        // Removing the same notification takes the cluster view off the display.
        l.onNotificationRemoved(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(c.added);
    }
}
