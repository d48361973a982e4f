/*
 * Runs SelfSetup on a unit that lacks all eight items its missing list names. Adbd is started only
 * once the adb setting turns on. run must grant every item in three reported steps, return its
 * ready message and switch adb back off.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.Adbd;

@RunWith(RobolectricTestRunner.class)
public class SelfSetupTest {
    Application app;
    /**
     * volatile, so the watcher thread sees down() set it and exits if adb never came on.
     */
    volatile boolean done;

    @Before public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a BYD unit: its settings service is installed
        Fresh.mic(app, true);
        Adbd.stop();
        Adbd.reset();
        // the unit's adbd listens once adb is switched on
        new Thread(() -> {
            while (!done) {
                if (Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                    Adbd.start(app);
                    return;
                }
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        }).start();
    }

    @After public void down() { done = true; }

    @Test public void runGrantsWhatWasMissing() {
        assertEquals(Arrays.asList("ไมค์", "ตำแหน่ง", "วงแหวนลอย", "ตั้งค่าระบบ", "สถานะนำทาง",
                "ปุ่มพวงมาลัย", "ตัวฟังเสียงหลัก", "ทำงานเบื้องหลัง"), SelfSetup.missing(app));
        List<String> steps = new ArrayList<>();
        String r = SelfSetup.run(app, steps::add);
        assertEquals(r, "ตั้งค่าครบแล้วค่ะ จาร์วิสพร้อมใช้งาน", r);
        // The callback receives three progress messages during this run.
        assertEquals(3, steps.size());
        assertTrue(SelfSetup.missing(app).isEmpty());
        // the gate it opened is shut again
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, -1));
    }
}
