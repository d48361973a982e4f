/*
 * DashboardActivity against the car stand-in: the values it reads are the ones it draws, the unit
 * button switches psi and bar, and an absent car adapter shows the error text.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Car;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void reset() {
        Fresh.car(app);
    }

    /** Waits for the background read to hand the view a snapshot other than old. */
    static DashboardActivity.Data next(DashboardActivity a, DashboardActivity.Data old) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (a.view.d != null && a.view.d != old) return a.view.d;
            Thread.sleep(20);
        }
        throw new AssertionError("no snapshot");
    }

    /** Everything the view draws as text, laid out on a wide 1920×720 screen. */
    static String drawn(DashboardActivity a) {
        List<String> out = new ArrayList<>();
        a.view.layout(0, 0, 1920, 720);
        a.view.draw(new Canvas() {
            @Override public void drawText(String s, float x, float y, Paint p) { out.add(s); }
        });
        return String.join("|", out);
    }

    @Test public void showsTheCarAndSwitchesUnits() throws Exception {
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        DashboardActivity.Data first = next(a, null);
        // the first read subscribed the tyre watcher; the car now reports each wheel's temperature
        Car.tyreEvent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next(a, first);
        String t = drawn(a);
        assertTrue(t, t.split("\\|36\\.0\\|", -1).length == 5);   // four tyres at 36.0 psi
        assertTrue(t, t.contains("30°C") && t.contains("|80|%|") && t.contains("|400|km|")
                && t.contains("12,345 km") && t.contains("|33|°C นอกรถ|") && t.contains("แอร์เปิด · ตั้ง 24°C"));

        float x = a.view.unitBtn.centerX(), y = a.view.unitBtn.centerY();
        long now = SystemClock.uptimeMillis();
        a.view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        t = drawn(a);
        assertTrue(t, t.contains("|2.48|bar|") && !t.contains("|36.0|"));
    }

    @Test public void showsTheErrorWithoutTheCarAdapter() throws Exception {
        Car.remove(app);
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        next(a, null);
        String t = drawn(a);
        assertTrue(t, t.contains("อ่านค่าไม่ได้: เชื่อมต่อระบบรถไม่ได้"));
    }
}
