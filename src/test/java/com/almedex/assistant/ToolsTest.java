/*
 * Calls Tools.run by tool name with JSON arguments and checks what each tool does. This covers the
 * activities started, the ask-first step before a call, the last-trip summary read from the trip
 * log, the property writes and reads that Car records, the spoken car status, and refusals. Each
 * test starts from Fresh.car, so cached car reads and tyre state are cleared and Car is
 * reinstalled. heard is set because a blank one is refused.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Car;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /** The car's Bluetooth phone book. */
    public static class Book extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"name", "number"});
            c.addRow(new Object[]{"Anna Lee", "+66 81 234 5678"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app;
    Tools tools;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Fresh.car(app);
        tools = new Tools(app);
        tools.heard = "ทดสอบ";
    }

    /**
     * Arguments may use unquoted keys and single quotes, which org.json accepts.
     */
    JSONObject run(String name, String args) throws Exception { return tools.run(name, new JSONObject(args)); }

    /**
     * Takes the next activity start Robolectric recorded, or null when none is pending.
     */
    Intent next() { return shadowOf(app).getNextStartedActivity(); }

    @Test public void mapsAndMusicStartTheirApps() throws Exception {
        assertTrue(run("maps_voice_search", "{query:'เซ็นทรัล ระยอง'}").getBoolean("ok"));
        Intent it = next();
        assertEquals(Tools.MAPS, it.getPackage());
        // The query is URI-encoded into a geo: search centred at 0,0.
        assertEquals("geo:0,0?q=" + Uri.encode("เซ็นทรัล ระยอง"), it.getDataString());
        // Without YouTube Music: a YouTube search.
        assertTrue(run("play_music", "{query:'Yellow'}").getBoolean("ok"));
        it = next();
        assertEquals(Tools.YT, it.getPackage());
        assertEquals("Yellow", it.getStringExtra("query"));
        // Once Tools.YTM is installed, play_music switches to a play-from-search intent aimed at
        // that package, with the query under SearchManager.QUERY.
        PackageInfo ytm = new PackageInfo();
        ytm.packageName = Tools.YTM;
        ytm.applicationInfo = new ApplicationInfo();
        ytm.applicationInfo.packageName = Tools.YTM;
        shadowOf(app.getPackageManager()).installPackage(ytm);
        assertTrue(run("play_music", "{query:'Yellow'}").getBoolean("ok"));
        it = next();
        assertEquals(Tools.YTM, it.getPackage());
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, it.getAction());
        assertEquals("Yellow", it.getStringExtra(SearchManager.QUERY));
    }

    @Test public void callContactAsksFirstThenCalls() throws Exception {
        ProviderInfo book = new ProviderInfo();
        book.authority = "com.android.bluetooth";
        // Registering Book under the com.android.bluetooth authority makes it the phone book that
        // call_contact searches.
        Robolectric.buildContentProvider(Book.class).create(book);
        // Matching ignores case, so anna finds Anna Lee. Without confirmed, the tool only asks and
        // starts no activity.
        JSONObject r = run("call_contact", "{name:'anna'}");
        assertTrue(r.getBoolean("awaiting_confirmation"));
        assertTrue(r.getString("message").contains("Anna Lee"));
        assertNull(next());
        assertTrue(run("call_contact", "{name:'anna', confirmed:true}").getBoolean("ok"));
        Intent it = next();
        assertEquals(Intent.ACTION_CALL, it.getAction());
        // The dialled number loses its spaces and +66 becomes a leading 0: +66 81 234 5678 turns
        // into 0812345678.
        assertEquals("tel:0812345678", it.getDataString());
    }

    @Test public void tripLogSpeaksTheLastTrip() throws Exception {
        long now = System.currentTimeMillis();
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), TripLog.FILE))) {
            // One trip line running from 30 minutes ago (1 800 000 ms) to now, covering 23.4 km
            // and using 3.6 kWh.
            out.write(("{\"t\":\"trip\",\"from\":" + (now - 1800000) + ",\"to\":" + now
                    + ",\"km\":23.4,\"kwh\":3.6,\"cost\":9.5}\n").getBytes("UTF-8"));
        }
        JSONObject r = run("trip_log", "{scope:'last_trip'}");
        assertTrue(r.getBoolean("ok"));
        // Distance is spoken as a whole number (23.4 gives 23), while energy keeps one decimal.
        assertTrue(r.getString("message"), r.getString("message").contains("23 กิโล ใช้ไฟประมาณ 3.6 หน่วย"));
    }

    @Test public void carToolsChangeTheCar() throws Exception {
        String[][] cmds = {{"climate", "{action:'temperature', value:22}"}, {"climate", "{action:'fan', value:5}"},
                {"window", "{position:'fr', action:'open'}"}, {"window", "{action:'open', percent:30}"},
                {"sunroof", "{part:'sunshade', action:'close'}"},
                {"seat_memory", "{action:'recall', seat:'passenger', slot:2}"}};
        for (String[] c : cmds) assertTrue(c[0], run(c[0], c[1]).getBoolean("ok"));
        // Car.calls lists each write as area, property id and value, in order. Opening window fr
        // writes cabin 2 1. An open that gives only a percent writes 30 to each of body 77 to 80.
        // The passenger seat recall for slot 2 writes two entries.
        assertEquals(List.of("hvac 29 22", "hvac 38 5", "cabin 2 1", "body 77 30", "body 78 30",
                "body 79 30", "body 80 30", "cabin 10 2", "setting 173 2"), Car.calls);
        // Reads back what the writes left in Car.
        assertEquals(22, Car.get("hvac", 15));
        assertEquals(1, Car.get("cabin", 23));
    }

    @Test public void carStatusSpeaksTheDashboardReads() throws Exception {
        // The watcher is started first so that Car.tyreEvent reaches it, and 31 at body 352 then
        // appears as a tyre temperature in the message.
        TyreWatcher.start(app);
        Car.set("body", 352, 31);
        Car.tyreEvent();
        Car.set("body", 344, 320f);
        String m = run("car_status", "{}").getString("message");
        for (String part : new String[]{"ลมยาง หน้าซ้าย 32.0 หน้าขวา 36.0", "อุณหภูมิยาง หน้าซ้าย 31",
                "แบตเตอรี่ 80 เปอร์เซ็นต์", "วิ่งได้อีก 400 กิโล", "เลขไมล์ 12345 กิโล"})
            assertTrue(m, m.contains(part));
        // With tyre_unit set to bar, the same 36.0 psi is spoken as 2.48 bar (36.0 × 0.06895 ≈
        // 2.48).
        app.getSharedPreferences("cfg", 0).edit().putString("tyre_unit", "bar").commit();
        m = run("car_status", "{}").getString("message");
        assertTrue(m, m.contains("หน้าขวา 2.48") && m.contains(" bar"));
    }

    @Test public void refusesUnheardUnknownAndBadCalls() throws Exception {
        // A blank heard text refuses a car command before any write reaches Car.
        tools.heard = " ";
        assertFalse(run("climate", "{action:'on'}").getBoolean("ok"));
        assertTrue(Car.calls.isEmpty());
        tools.heard = "เปิดแอร์";
        // An unknown name, a null name and args, a non-numeric temperature and an unknown window
        // position each return ok false with a non-empty message.
        for (JSONObject r : new JSONObject[]{run("no_such_tool", "{}"), tools.run(null, null),
                run("climate", "{action:'temperature', value:'hot'}"), run("window", "{position:'roof', action:'open'}")}) {
            assertFalse(r.getBoolean("ok"));
            assertFalse(r.getString("message").isEmpty());
        }
        // No phone-book provider is registered in this test, so call_contact answers with a
        // message rather than failing.
        assertTrue(run("call_contact", "{name:'anna'}").getString("message").contains("สมุดโทรศัพท์ยังว่าง"));
        // Without the car adapter, a car tool returns ok false with the connection message rather
        // than throwing.
        Car.remove(app);
        JSONObject r = run("window", "{action:'close'}");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getString("message"), r.getString("message").contains("เชื่อมต่อระบบรถไม่ได้"));
        // Live upper-cases the declarations in place: the next call must not see that.
        JSONArray d = Tools.declarations();
        Live.upperTypes(d);
        // declarations builds a new array on each call, so the object type is still lower-case
        // after Live.upperTypes changed the earlier copy.
        assertNotSame(d, Tools.declarations());
        assertEquals("object", Tools.declarations().getJSONObject(0).getJSONObject("parameters").getString("type"));
    }
}
