/*
 * Checks that Explorer, fed warnings through Diag, sends exactly one problem report. A warning
 * logged before consent is not reported, and neither is a warning that names no failure. A second
 * failure that comes soon after the first is not sent either. Explorer.lastAt and stopped are
 * static, so they are reset first.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    @Test public void reportsOneFailureOnlyWithConsent() throws Exception {
        Hosts.start();
        Explorer.lastAt = 0;
        Explorer.stopped = false;
        Application app = RuntimeEnvironment.getApplication();
        Diag.init(app);
        app.getSharedPreferences("cfg", 0).edit().putBoolean("err_shots", true).commit();
        Diag.w("health failed: before consent");
        Report.setConsent(app, true);
        Diag.w("live: ready");
        Diag.w("apps check failed: boom");
        // Polls for up to 500 × 20 ms = 10 s for the first report. The later 500 ms sleep gives a
        // second report, if one were sent, time to arrive.
        for (int i = 0; Hosts.reports.isEmpty() && i < 500; i++) Thread.sleep(20);
        Diag.w("apps check failed: again");
        Thread.sleep(500);
        assertEquals(1, Hosts.reports.size());
        assertEquals("apps check failed: boom", Hosts.reports.get(0).getString("reason"));
    }
}
