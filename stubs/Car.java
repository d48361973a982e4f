/*
 * Stands in for the car's head-unit services, a device that is not rebuilt: the car adapter
 * (com.ts.appservice.caradapter) handing out its hvac, cabin, body, general and setting binders,
 * the cluster service (com.ts.appservice.cluster) and the BYD key-settings service
 * (com.ts.appservice.settings). Each is a plain Binder answering the raw transactions the app
 * sends, from a table of values that the set codes change. install registers them through
 * Robolectric's bind-service hooks with exactly the Intents the app builds.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Car {
    static final String ROOT = "com.ts.lib.caradapter.ICarAdapterService";
    static final ComponentName ADAPTER_CN = new ComponentName("com.ts.appservice.caradapter",
            "com.ts.appservice.caradapter.CarAdapterService");
    static final ComponentName CLUSTER_CN = new ComponentName("com.ts.appservice.cluster",
            "com.ts.appservice.cluster.service.ClusterCoreService");
    static final ComponentName KEYS_CN = new ComponentName("com.ts.appservice.settings",
            "com.ts.appservice.settings.SettingsService");
    static final String CLUSTER = "com.ts.lib.cluster.common.IClusterCommService";
    static final String SETTINGS = "com.ts.lib.settings.ISettingsAdapterService";
    static final String KEYSVC = "com.ts.lib.settings.key.IKeySettingsService";
    static final String KEYCB = "com.ts.lib.settings.key.IKeySettingsCallback";
    static final String LONGCB = "com.ts.lib.settings.key.IKeySettingsLongPressEventCallback";
    static final String BODYCB = "com.ts.lib.caradapter.body.ICarBodyCallback";
    static final int TYRE_TEMP_EVENT = 557875238, LONG_CLICK = 0x64;

    /** "svc code" → Integer, Float or int[] */
    static final Map<String, Object> values = new ConcurrentHashMap<>();
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile int clusterMode = -1;
    public static final List<Bundle> clusterCards = Collections.synchronizedList(new ArrayList<>());
    /** callbacks the app registered: body tyre events, the key click and the long press */
    static volatile IBinder bodyCallback, keyCallback, longCallback, sceneCallback;
    static volatile Application app;

    /** Reads of these codes are floats whatever type was set. */
    static final List<String> FLOATS = List.of("body 344", "body 345", "body 346", "body 347",
            "body 126", "general 128", "general 132", "general 139");

    /**
     * Set codes: "svc code" → the read code whose value they change (the first argument, or the
     * second for the seat ones that take an area first). hvac 33 and 34 switch the A/C state that
     * 23 reads. Every set call is recorded in calls and answers the int 0.
     */
    static final Map<String, String> SETS = new ConcurrentHashMap<>();
    static {
        String[][] s = {
            {"hvac 24", "hvac 13"}, {"hvac 51", "hvac 50"}, {"hvac 38", "hvac 40"}, {"hvac 42", "hvac 2"},
            {"hvac 43", "hvac 43"}, {"hvac 27", "hvac 15"}, {"hvac 28", "hvac 16"}, {"hvac 29", "hvac 15"},
            {"hvac 33", "hvac 23"}, {"hvac 34", "hvac 23"},
            {"cabin 1", "cabin 22"}, {"cabin 2", "cabin 23"}, {"cabin 3", "cabin 24"}, {"cabin 4", "cabin 25"},
            {"cabin 12", "cabin 21"}, {"cabin 10", "cabin 26"}, {"cabin 152", "cabin 151"}, {"cabin 154", "cabin 153"},
            {"body 77", "body 70"}, {"body 78", "body 71"}, {"body 79", "body 72"}, {"body 80", "body 73"},
            {"setting 172", "setting 172"}, {"setting 173", "setting 173"},
            {"setting 253", "setting 253"}, {"setting 254", "setting 254"}};
        for (String[] e : s) SETS.put(e[0], e[1]);
    }

    /** A plausible car, parked and healthy. There is no gear code: a test sets the one it reads. */
    static void defaults() {
        values.clear();
        Object[][] d = {
            // hvac: A/C on at 24 °C, 33 °C outside, fan 3, recirculation, max A/C and defrost off
            {"hvac 23", 1}, {"hvac 15", 24}, {"hvac 16", 24}, {"hvac 18", 33}, {"hvac 19", 0},
            {"hvac 40", 3}, {"hvac 14", 1}, {"hvac 13", 0}, {"hvac 2", 0}, {"hvac 50", 0},
            // cabin: windows, sunroof and sunshade closed (2, as the tailgate codes it), seat vent
            // and heat off
            {"cabin 21", 2}, {"cabin 22", 2}, {"cabin 23", 2}, {"cabin 24", 2}, {"cabin 25", 2},
            {"cabin 26", 2}, {"cabin 151", 0}, {"cabin 153", 0},
            // body: tyres 36.0 psi (raw ×10), 30 °C, windows 0 %, tailgate closed, 12 V OK, not charging
            {"body 344", 360f}, {"body 345", 360f}, {"body 346", 360f}, {"body 347", 360f},
            {"body 339", 0}, {"body 352", 30}, {"body 70", 0}, {"body 71", 0}, {"body 72", 0}, {"body 73", 0},
            {"body 57", 2}, {"body 305", 1}, {"body 125", 0}, {"body 126", 0f}, {"body 109", new int[]{0, 0}},
            {"body 515", 1},
            // general: SOC 80 %, range 400 km, odometer 12345 km, 15.5 kWh/100 km, 42 km/h average
            {"general 128", 80f}, {"general 126", 400}, {"general 139", 12345f}, {"general 132", 15.5f},
            {"general 146", 42}};
        for (Object[] e : d) values.put((String) e[0], e[1]);
    }

    /** Resets the table and records, then registers the three services for the Intents the app builds. */
    public static void install(Application a) {
        app = a;
        defaults();
        calls.clear();
        clusterCards.clear();
        clusterMode = -1;
        bodyCallback = keyCallback = longCallback = sceneCallback = null;
        shadowOf(a).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(a).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ROOT).setComponent(ADAPTER_CN), ADAPTER_CN, ROOT_BINDER);
        shadowOf(a).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(CLUSTER_CN), CLUSTER_CN, CLUSTER_BINDER);
        shadowOf(a).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SETTINGS).setComponent(KEYS_CN), KEYS_CN, SETTINGS_BINDER);
    }

    /** The car adapter is absent: binding to it fails. */
    public static void remove(Application a) {
        shadowOf(a).declareComponentUnbindable(ADAPTER_CN);
    }

    public static void set(String svc, int code, Object value) { values.put(svc + " " + code, value); }
    public static Object get(String svc, int code) { return values.get(svc + " " + code); }

    /** The car reports a tyre temperature for each wheel in turn (wheel 339, then 352 read back). */
    public static void tyreEvent() {
        IBinder cb = bodyCallback;
        if (cb == null) throw new IllegalStateException("no body callback subscribed");
        Object keep = values.get("body 339");
        try {
            for (int wheel = 0; wheel < 4; wheel++) {
                values.put("body 339", wheel);
                send(cb, BODYCB, 1, TYRE_TEMP_EVENT, wheel);
            }
        } finally { if (keep != null) values.put("body 339", keep); }
    }

    /** A steering-wheel key: a click through the key callback, click 100 as a long press. */
    public static void key(int key, int click) {
        if (click == LONG_CLICK) {
            IBinder cb = longCallback;
            if (cb == null) throw new IllegalStateException("no long-press callback subscribed");
            send(cb, LONGCB, 1, key, key, 0);
        } else {
            IBinder cb = keyCallback;
            if (cb == null) throw new IllegalStateException("no key callback subscribed");
            send(cb, KEYCB, 2, key, click);
        }
    }

    static void send(IBinder cb, String token, int code, int... args) {
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        try {
            d.writeInterfaceToken(token);
            for (int a : args) d.writeInt(a);
            cb.transact(code, d, r, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally { d.recycle(); r.recycle(); }
    }

    /** One sub-service of the adapter: reads answer from the table, set codes change it. */
    static final class Sub extends Binder {
        final String svc, descriptor;
        Sub(String svc, String descriptor) { this.svc = svc; this.descriptor = descriptor; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) { reply.writeString(descriptor); return true; }
            try {
                data.enforceInterface(descriptor);
                String key = svc + " " + code;
                if (svc.equals("body") && code == 591) {           // tyre-event subscription
                    bodyCallback = data.readStrongBinder();
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                }
                List<Integer> args = new ArrayList<>();
                while (data.dataAvail() >= 4) args.add(data.readInt());
                if (SETS.containsKey(key)) {
                    StringBuilder c = new StringBuilder(key);
                    for (int a : args) c.append(' ').append(a);
                    calls.add(c.toString());
                    String target = SETS.get(key);
                    if (code == 33 && svc.equals("hvac")) values.put(target, 1);
                    else if (code == 34 && svc.equals("hvac")) values.put(target, 0);
                    else if (!args.isEmpty()) {
                        int v = args.get(args.size() > 1 && (code == 152 || code == 154) ? 1 : 0);
                        values.put(target, v);
                        if (key.equals("hvac 29")) values.put("hvac 16", v);
                    }
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                }
                Object v = values.get(key);
                if (v == null) throw new IllegalStateException("no value for " + key);
                reply.writeNoException();
                if (v instanceof int[]) reply.writeIntArray((int[]) v);
                else if (FLOATS.contains(key) || v instanceof Float || v instanceof Double)
                    reply.writeFloat(((Number) v).floatValue());
                else reply.writeInt(((Number) v).intValue());
            } catch (Exception e) {
                if (reply != null) { reply.setDataPosition(0); reply.setDataSize(0); reply.writeException(e); }
            }
            return true;
        }
    }

    static final String[][] SUBS = {
        {"hvac", "com.ts.lib.caradapter.hvac.IHvacAdapterService"},
        {"cabin", "com.ts.lib.caradapter.cabin.ICabinService"},
        {"body", "com.ts.lib.caradapter.body.ICarBodyService"},
        {"general", "com.ts.lib.caradapter.general.ICarGeneralService"},
        {"setting", "com.ts.lib.caradapter.setting.ISettingService"},
        {"sensor", "com.ts.lib.caradapter.sensor.ICarSensorService"},
        {"drive_mode", "com.ts.lib.caradapter.drivemode.IDriveModeService"}};
    static final Map<String, Sub> subs = new ConcurrentHashMap<>();
    static {
        for (String[] s : SUBS) subs.put(s[0], new Sub(s[0], s[1]));
    }

    /** The adapter's root: transaction 2 hands out a sub-service binder by name, null when unknown. */
    static final Binder ROOT_BINDER = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) { reply.writeString(ROOT); return true; }
            if (code != 2) return false;
            data.enforceInterface(ROOT);
            reply.writeNoException();
            reply.writeStrongBinder(subs.get(data.readString()));
            return true;
        }
    };

    /** Cluster service: transaction 1 carries a Bundle; the mode goes to the global setting. */
    static final Binder CLUSTER_BINDER = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) { reply.writeString(CLUSTER); return true; }
            if (code != 1) return false;
            data.enforceInterface(CLUSTER);
            data.readInt();
            if (data.readInt() == 0) return true;            // null Bundle
            Bundle b = Bundle.CREATOR.createFromParcel(data);
            b.size();                                          // unparcel now, while data lives
            clusterCards.add(b);
            if (b.containsKey("mode")) {
                clusterMode = b.getInt("mode");
                Settings.Global.putInt(app.getContentResolver(), "moet_extension_navi_display_mode", clusterMode);
            }
            return true;
        }
    };

    /** Key-settings service: register (1), scene (2), long press (3) and unregister (4) callbacks. */
    static final Binder KEY_BINDER = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) { reply.writeString(KEYSVC); return true; }
            if (code < 1 || code > 4) return false;
            data.enforceInterface(KEYSVC);
            IBinder cb = data.readStrongBinder();
            if (code == 1) keyCallback = cb;
            else if (code == 2) sceneCallback = cb;
            else if (code == 3) longCallback = cb;
            else if (cb == keyCallback) keyCallback = null;
            if (reply != null) reply.writeNoException();
            return true;
        }
    };

    /** Settings adapter: transaction 2 with the name "key" hands out the key-settings binder. */
    static final Binder SETTINGS_BINDER = new Binder() {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) { reply.writeString(SETTINGS); return true; }
            if (code != 2) return false;
            data.enforceInterface(SETTINGS);
            String name = data.readString();
            reply.writeNoException();
            reply.writeStrongBinder("key".equals(name) ? KEY_BINDER : null);
            return true;
        }
    };

    private Car() {}
}
