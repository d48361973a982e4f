/*
 * Health's report goes to the health stand-in, and a config in its reply that the pinned key did
 * not sign changes nothing.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    final ServiceController<AssistantService> service = Robolectric.buildService(AssistantService.class);

    /**
     * Destroys the service the test created so it does not outlive the test.
     */
    @After public void tearDown() { service.destroy(); }

    @Test public void postsItsReportAndRefusesABadlySignedConfig() throws Exception {
        Hosts.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("cfg", 0);
        sp.edit().putBoolean("wake_word", false).commit();
        // Consent is set before the service is created so the report run below has it.
        Report.setConsent(app, true);
        AssistantService svc = service.create().get();
        String car = Report.carCode(app);
        // The payload names this car and expires an hour ahead (epoch seconds + 3600), so only the
        // signature can be the reason it is refused. keep_rec is the setting it would switch on.
        String p = new JSONObject().put("seq", 7).put("car", car)
                .put("exp", System.currentTimeMillis() / 1000 + 3600)
                .put("set", new JSONObject().put("keep_rec", true)).toString();
        // A well-formed ECDSA signature (r = s = 1) that no key made for this text.
        Hosts.healthConfig = new JSONObject().put("p", p).put("s", "MAYCAQECAQE=").toString();
        // runNow works in the background, so Health.running is polled for up to 600 × 50 ms = 30 s
        // before the run is checked as finished.
        Health.runNow(svc);
        for (int i = 0; Health.running && i < 600; i++) Thread.sleep(50);
        assertFalse(Health.running);
        // Exactly one report was posted, carrying this car's code and a checks entry.
        assertEquals(1, Hosts.health.size());
        JSONObject sent = Hosts.health.get(0);
        assertEquals(car, sent.getString("car"));
        assertTrue(sent.has("checks"));
        // Neither the carried setting nor seq 7 was stored: keep_rec keeps its default false and
        // cfg_seq stays 0.
        assertFalse(sp.getBoolean("keep_rec", false));
        assertEquals(0, sp.getLong("cfg_seq", 0));
    }
}
