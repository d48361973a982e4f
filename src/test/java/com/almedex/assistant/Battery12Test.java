/*
 * Battery12 with the service and the car stand-in: a wake reading that finds the 12 V battery low,
 * then a drive of over five minutes ending in P, gives the spoken warning.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.Car;

@RunWith(RobolectricTestRunner.class)
public class Battery12Test {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AssistantService> sc;

    @Before public void reset() {
        Fresh.car(app);
        app.getSharedPreferences("cfg", 0).edit().putBoolean("wake_word", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void stop() { if (sc != null) sc.destroy(); }

    /** The gear lever as the car reports it where the service reads it. */
    static void gear(int g) {
        String[] p = AssistantService.GEAR.split(":");
        Car.set(p[0], Integer.parseInt(p[1]), g);
    }

    @Test public void warnsWhenParkingAfterALowWake() throws Exception {
        sc = Robolectric.buildService(AssistantService.class).create();
        AssistantService s = sc.get();
        Battery12 b = new Battery12(s);
        Car.set("body", 305, 0);                      // the car flags the 12 V battery low
        b.read("wake+5s", "boot");
        gear(4);
        b.gearCheck();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        gear(1);
        b.gearCheck();
        shadowOf(Looper.getMainLooper()).idle();
        String said = shadowOf(s.tts).getLastSpokenText();
        assertTrue(said, said != null && said.contains("แบตเตอรี่ 12 โวลต์ต่ำกว่าปกติ"));
    }
}
