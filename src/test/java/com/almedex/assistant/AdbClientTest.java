package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;
import java.io.File;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.Adbd;

@RunWith(RobolectricTestRunner.class)
public class AdbClientTest {
    Application app;

    @Before public void up() {
        app = RuntimeEnvironment.getApplication();
        Adbd.start(app);
        Adbd.reset();
    }

    @Test public void authThenShellAndInstall() throws Exception {
        // an unknown key: refused without wake, refused when the user says no, kept once allowed
        try { new AdbClient(app, "127.0.0.1", 5555, false).close(); fail(); }
        catch (AdbClient.NotAuthorized expected) { }
        Adbd.userAllows = false;
        try { new AdbClient(app, "127.0.0.1", 5555, true).close(); fail(); }
        catch (AdbClient.NotAuthorized expected) { }
        Adbd.userAllows = true;
        new AdbClient(app, "127.0.0.1", 5555, true).close();

        // the build's resource APK is this app itself: a replace install of it
        File apk = new File(new File(System.getProperty("javax.net.ssl.trustStore"))
                .getParentFile().getParentFile(), "resources.ap_");
        try (AdbClient a = new AdbClient(app, "127.0.0.1", 5555, false)) {
            assertEquals("", a.shell("settings put secure jarvis_x 'a b'"));
            assertEquals("a b\n", a.shell("settings get secure jarvis_x"));
            assertEquals("a b", Settings.Secure.getString(app.getContentResolver(), "jarvis_x"));
            String r = a.install(apk);
            assertTrue(r, r.contains("Success"));
        }
        assertTrue(Adbd.commands.toString(), Adbd.commands.contains("cmd package install -r -S " + apk.length()));

        // CarSvc's read through the same key: the rows its grep keeps, first value of each
        String row = "event count:7, lastEvent:Property:0x%s,status: 0,timestamp:1,zone:0x0,"
                + "floatValues: [%s],int32Values: [%s],int64Values: [],bytes: [],string:\n";
        Adbd.carServiceDump = String.format(row, "21604420", "78.5", "") + String.format(row, "21403407", "", "2, 0")
                + String.format(row, "11111111", "5", "");
        CarSvc.cache = null;
        assertEquals(Map.of("21604420", 78.5, "21403407", 2.0), CarSvc.read(app, false));
    }
}
