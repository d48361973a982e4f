/*
 * Drives Updater against an apps.json entry and an APK put in Hosts.files, and checks what the
 * asserts demand. A wrong sha256, or versionCode 1 (which the test treats as not newer), must
 * leave no PackageInstaller session. A matching digest with versionCode 2 must set ready, open one
 * session and set upd_announce and upd_checked_at. The second test back-dates upd_checked_at, runs
 * the service's tick, and checks that a second tick right after sends no request. Both tests poll
 * the busy flag because the check finishes off the calling thread.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Test public void installsOnlyAVerifiedNewerBuild() throws Exception {
        Hosts.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("cfg", 0);
        // The service is built without create(), so its onCreate does not run here. sp is assigned
        // by hand so Updater uses the same cfg preferences that the asserts read.
        AssistantService svc = Robolectric.buildService(AssistantService.class).get();
        svc.sp = sp;
        Updater u = new Updater(svc);
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        byte[] apk = "APK bytes".getBytes("UTF-8");
        File f = File.createTempFile("apk", null);
        Files.write(f.toPath(), apk);
        // "ab" repeated 32 times is a 64-character hex string, the length of a SHA-256 digest, but
        // it does not match the APK bytes, so the first check has to reject the download.
        JSONObject entry = new JSONObject().put("versionCode", 2).put("versionName", "2.0")
                .put("url", "https://car-updates.example/apk/app.apk").put("sha256", "ab".repeat(32));
        Hosts.files.put("/apk/app.apk", apk);

        publish(entry);                                  // newer, but the APK's hash differs
        run(u);
        assertNull(u.ready);
        assertTrue(pi.getAllSessions().isEmpty());
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());

        // JSONObject.put changes entry in place and returns it. From here on the entry carries the
        // real digest of f, which holds the same bytes as the published APK, and versionCode 1.
        publish(entry.put("sha256", Updater.sha256(f)).put("versionCode", 1));   // not newer
        run(u);
        assertTrue(pi.getAllSessions().isEmpty());

        // Only versionCode changes back to 2; the matching digest set above stays.
        publish(entry.put("versionCode", 2));
        run(u);
        assertEquals("2.0", u.ready.optString("versionName"));
        assertEquals(1, pi.getAllSessions().size());
        assertTrue(sp.getBoolean("upd_announce", false));
        assertTrue(sp.getLong("upd_checked_at", 0) > 0);
        Intent st = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(InstallReceiver.class.getName(), st.getComponent().getClassName());
        // The stand-in installer reports no status: InstallReceiver takes it as a failure.
        shadowOf(Looper.getMainLooper()).idle();
        // upd_announce is read with a default of true, so this passes only if false was written,
        // not if the key was removed.
        assertFalse(sp.getBoolean("upd_announce", true));
    }

    @Test public void theServiceTickChecksWhenDue() throws Exception {
        Hosts.start();
        Application app = RuntimeEnvironment.getApplication();
        Fresh.mic(app, false);   // an earlier test's cached BYD check would start AppUpdater's check too
        SharedPreferences sp = app.getSharedPreferences("cfg", 0);
        sp.edit().putBoolean("wake_word", false)
                .putLong("upd_checked_at", System.currentTimeMillis() - AppUpdater.EVERY_MS - 1000).commit();
        byte[] apk = "APK bytes".getBytes("UTF-8");
        Hosts.files.put("/apk/app.apk", apk);
        File f = File.createTempFile("apk", null);
        Files.write(f.toPath(), apk);
        publish(new JSONObject().put("versionCode", 2).put("versionName", "2.0")
                .put("url", "https://car-updates.example/apk/app.apk").put("sha256", Updater.sha256(f)));
        ServiceController<AssistantService> sc = Robolectric.buildService(AssistantService.class).create();
        AssistantService svc = sc.get();
        svc.tick.run();
        // tick runs directly on the test thread while the check it starts finishes elsewhere, so
        // busy is polled for up to 1000 × 20 ms = 20 s.
        for (int i = 0; svc.updater.busy && i < 1000; i++) Thread.sleep(20);
        assertEquals("2.0", svc.updater.ready.optString("versionName"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // checked just now: the next tick does not fetch again
        Hosts.requests.clear();
        svc.tick.run();
        // busy is false straight after the second tick and no request is recorded. This shows that
        // the upd_checked_at written by the first check made the next check not due.
        assertFalse(svc.updater.busy);
        assertTrue(Hosts.requests.toString(), Hosts.requests.isEmpty());
        sc.destroy();
    }

    /**
     * apps.json holds the entry under the key "app". Each call replaces the whole file, so only
     * the latest entry is published.
     */
    static void publish(JSONObject app) throws Exception {
        Hosts.files.put("/update/apps.json", new JSONObject().put("app", app).toString().getBytes("UTF-8"));
    }

    static void run(Updater u) throws Exception {
        u.check(false);
        // Polls busy every 20 ms and gives up after 1000 rounds (20 s). The assert then fails, so
        // a hung check cannot pass.
        for (int i = 0; u.busy && i < 1000; i++) Thread.sleep(20);
        assertFalse(u.busy);
    }
}
