/*
 * Registers a Binder callback with the car adapter's "body" service and keeps the latest tyre
 * temperatures in the shared temps array. When the callback reports the tyre-temperature event, it
 * asks CarAdapter for a wheel index and a temperature and stores a reading that falls in range.
 * start does the one-time subscription. The callback runs on binder threads, and readers of temps
 * see Integer.MIN_VALUE until a valid reading arrives.
 */
package com.almedex.assistant;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

/**
 * อ่านอุณหภูมิยาง — subscribe callback ของ service "body" ใน CarAdapter (SUBSCRIBE 591)
 * เมื่อมี event PROP_TYRE_TEMP จะอ่านตำแหน่งยางและอุณหภูมิผ่าน CarAdapter แล้วเก็บไว้ใน temps
 */
public final class TyreWatcher {
    /**
     * Descriptor the callback enforces on incoming calls and reports back when asked.
     */
    static final String CB = "com.ts.lib.caradapter.body.ICarBodyCallback";
    /**
     * Transaction code sent to the body service to register the callback.
     */
    static final int SUBSCRIBE = 591;
    /** event id ของอุณหภูมิยาง */
    static final int PROP_TYRE_TEMP = 557875238;
    static final String TAG = "AlmeDex";

    /** Integer.MIN_VALUE = ยังไม่มีค่า; index = ตำแหน่งยาง 0..3 */
    public static final int[] temps = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * Volatile so a caller that is not synchronized sees the result; it is set only when the
     * service replies with a nonzero int.
     */
    static volatile boolean subscribed;
    /**
     * Set by start before the subscription and used by the callback for its CarAdapter queries.
     */
    static Context app;
    /**
     * Updated without locking; it only caps the debug logging at 40 events.
     */
    static int seen; // จำกัดจำนวน log event

    static final Binder callback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Answers this code with CB alone, before any interface check.
            if (code == IBinder.INTERFACE_TRANSACTION) { reply.writeString(CB); return true; }
            try {
                data.enforceInterface(CB);
                if (code == 1) {
                    int eventId = data.readInt();
                    if (seen < 40) { // debug: log eventId/arg ที่ body ส่งมา (สูงสุด 40 ครั้ง) แล้วถอยตำแหน่งอ่านกลับ
                        seen++;
                        Log.w(TAG, "body event " + eventId + " arg " + data.readInt());
                        // Steps back over the 4-byte int just logged, leaving the position as if
                        // only eventId had been read.
                        data.setDataPosition(data.dataPosition() - 4);
                    }
                    // อ่านตำแหน่งยาง (339) และอุณหภูมิ (352) ผ่าน CarAdapter
                    if (eventId == PROP_TYRE_TEMP) {
                        int idx = CarAdapter.callQuiet(app, 339);
                        int temp = CarAdapter.callQuiet(app, 352);
                        // Example: idx 2 and temp 35 are stored in temps[2]; idx -1 or temp 150 is
                        // dropped and the previous value kept.
                        if (idx >= 0 && idx < 4 && temp > -40 && temp < 150) {
                            temps[idx] = temp;
                            Log.w(TAG, "tyre temp area " + idx + " = " + temp);
                        }
                    }
                }
                // Written only when a reply parcel exists.
                if (reply != null) reply.writeNoException();
            } catch (Exception e) {
                Log.w(TAG, "tyre callback: " + e);
            }
            // Returns true for every code; errors are only logged, so no exception goes back to
            // the service.
            return true;
        }
    };

    /** subscribe service "body" ของ CarAdapter — ข้ามถ้า subscribe สำเร็จไปแล้ว */
    public static synchronized void start(Context c) {
        // Refreshed on every call, even when a subscription already exists.
        app = c.getApplicationContext();
        if (subscribed) return;
        try {
            IBinder svc = CarAdapter.service(app, "body");
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.ts.lib.caradapter.body.ICarBodyService");
                data.writeStrongBinder(callback);
                // Flags 0 make a synchronous call that waits for the reply.
                svc.transact(SUBSCRIBE, data, reply, 0);
                // A remote exception is rethrown here and caught below, so subscribed stays false
                // and a later start tries again.
                reply.readException();
                subscribed = reply.readInt() != 0;
            } finally { data.recycle(); reply.recycle(); }
            Log.w(TAG, "tyre watcher subscribed=" + subscribed);
        } catch (Exception e) {
            Log.w(TAG, "tyre watcher: " + e);
        }
    }

    private TyreWatcher() {}
}
