/*
 * TripLog with the service and the car stand-in: parked while the SOC rises, driven 12 km and
 * parked again records a charge and a trip, which query answers.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import stubs.Car;

@RunWith(RobolectricTestRunner.class)
public class TripLogTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AssistantService> sc;

    @Before public void reset() {
        Fresh.car(app);
        app.getSharedPreferences("cfg", 0).edit().putBoolean("wake_word", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void stop() { if (sc != null) sc.destroy(); }

    /** One sample with the car showing this gear, SOC and odometer. */
    static void sample(TripLog t, int gear, float soc, float odo) {
        String[] p = AssistantService.GEAR.split(":");
        Car.set(p[0], Integer.parseInt(p[1]), gear);
        Car.set("general", 128, soc);
        Car.set("general", 139, odo);
        t.step();
    }

    @Test public void recordsAChargeAndATrip() throws Exception {
        sc = Robolectric.buildService(AssistantService.class).create();
        TripLog t = new TripLog(sc.get());
        sample(t, 1, 40f, 12345f);      // parked
        sample(t, 1, 60f, 12345f);      // charging
        sample(t, 4, 60f, 12345f);      // drives off: the charge is closed
        sample(t, 1, 55f, 12357f);      // parked 12 km later: the trip is closed
        String charge = TripLog.query(app, "last_charge").getString("message");
        String trip = TripLog.query(app, "last_trip").getString("message");
        assertTrue(charge, charge.contains("แบตจาก 40 เป็น 60 เปอร์เซ็นต์"));
        assertTrue(trip, trip.contains(" 12 กิโล ใช้ไฟประมาณ 4.0 หน่วย"));
    }
}
