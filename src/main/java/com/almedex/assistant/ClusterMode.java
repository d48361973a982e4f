/*
 * Reads the cluster navigation display mode from a global setting and changes it by sending one
 * raw binder transaction to a cluster service. set() binds, waits on a latch for the connection
 * callback, writes the request parcel by hand and unbinds again, so each call is a full bind, send
 * and unbind cycle.
 */
package com.almedex.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Navigation display mode of the instrument cluster, read from global
 * settings and set through the cluster service binder (IClusterCommService).
 *
 * Call set() off the main thread: it waits up to 4 s for the service to bind,
 * sends, then unbinds.
 */
public class ClusterMode {
    static final String DESC = "com.ts.lib.cluster.common.IClusterCommService";

    /** Current global mode, -1 if unknown. */
    static int get(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), "moet_extension_navi_display_mode", -1);
    }

    /** Switch the cluster display mode; true if the transaction was sent. */
    static boolean set(Context c, int mode) throws Exception {
        // The latch hands the binder from the connection callback to this thread and makes the
        // write to holder visible here. Connection callbacks arrive on the main thread, so waiting
        // on the main thread would always time out.
        CountDownLatch bound = new CountDownLatch(1);
        IBinder[] holder = new IBinder[1];
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { holder[0] = b; bound.countDown(); }
            public void onServiceDisconnected(ComponentName n) {}
        };
        Intent i = new Intent().setComponent(
                ComponentName.unflattenFromString("com.ts.appservice.cluster/.service.ClusterCoreService"));
        Context app = c.getApplicationContext();
        try {
            if (!app.bindService(i, conn, Context.BIND_AUTO_CREATE))
                throw new Exception("bind refused");
            if (!bound.await(4, TimeUnit.SECONDS) || holder[0] == null)
                throw new Exception("no cluster service");
            Bundle b = new Bundle();
            b.putInt("msgType", 3);
            b.putInt("subtype", 3);
            b.putInt("DataType", 30);
            b.putInt("mode", mode);
            Parcel p = Parcel.obtain();
            try {
                // The parcel is written by hand in the layout transaction 1 of the service reads:
                // interface token, two fixed ints, then the bundle. The call is one-way, so true
                // only confirms the send, not that the mode changed.
                p.writeInterfaceToken(DESC);
                p.writeInt(16);
                p.writeInt(1);
                b.writeToParcel(p, 0);
                return holder[0].transact(1, p, null, IBinder.FLAG_ONEWAY);
            } finally {
                p.recycle();
            }
        } finally {
            // Unbinding runs on every exit, including a refused bind (the platform keeps the
            // connection even then), the timeout and a failed transact.
            try { app.unbindService(conn); } catch (Exception ignored) {}
        }
    }
}
