/*
 * The settings screen against the stand-ins: a typed Gemini key is checked, a key paired from the
 * phone page is set up, and a problem report goes out only with consent.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity a;

    @Before public void open() {
        Hosts.start();
        Hosts.reset();
        // Cluster.self is static, so it is cleared before the activity is built to keep a previous
        // test's instance out.
        Cluster.self = null;
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the workers have put s into t (at most 30 s). */
    static void until(TextView t, String s) throws Exception {
        // Idles the main looper on each of up to 600 rounds with 50 ms sleeps so that posted UI
        // updates land. If s never appears, the assertion message shows the text actually
        // displayed.
        for (int i = 0; i < 600 && !t.getText().toString().contains(s); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(t.getText().toString(), t.getText().toString().contains(s));
    }

    @Test public void geminiKeyIsChecked() throws Exception {
        a.gemKey.setText("bad-key");
        a.gemCheck.performClick();
        until(a.keyStatus, "API key not valid");
        // The surrounding spaces are trimmed before the key is checked and saved, as the stored
        // value shows.
        a.gemKey.setText(" good-key ");
        a.gemCheck.performClick();
        until(a.keyStatus, "✓");
        assertEquals("good-key", a.sp.getString("key", ""));
    }

    @Test public void aMistypedIappKeyLeavesTheStoredOneInUse() throws Exception {
        a.iappKey.setText("iapp-good");
        a.iappCheck.performClick();
        until(a.keyStatus, "✓");
        // A failing check must not overwrite a key that was accepted earlier: iapp-good stays
        // stored and IApp still counts as usable.
        a.iappKey.setText("iapp-typo");
        a.iappCheck.performClick();
        until(a.keyStatus, "✗");
        assertEquals("iapp-good", a.sp.getString(IApp.PREF, ""));
        assertTrue(new IApp(a).usable());
    }

    @Test public void pairedKeyIsSetUp() throws Exception {
        a.pairBtn.performClick();
        // The status first shows the pairing page, and only then can the code be sent.
        until(a.pairStatus, KeyPairing.PAGE);
        // Hosts delivers good-key under the activity's pairing code; the activity then checks it
        // and saves it under key.
        Hosts.pairSend(a.pairing.code, "good-key");
        until(a.pairStatus, "✓");
        assertEquals("good-key", a.sp.getString("key", ""));
    }

    @Test public void reportNeedsConsent() throws Exception {
        // Without consent, the status asks for it and Hosts receives no report.
        a.sendBtn.performClick();
        until(a.reportStatus, "ยอมรับข้อตกลง");
        assertTrue(Hosts.reports.isEmpty());
        // Clicking consent turns it on. The second send then produces one report, and the status
        // shows a report id starting with R.
        a.consent.performClick();
        a.sendBtn.performClick();
        until(a.reportStatus, "รหัสรายงาน R");
        assertEquals(1, Hosts.reports.size());
    }
}
