/*
 * Bridges a head-unit settings service's key events into the app's Handler. start binds the
 * adapter service. On connection, the adapter is asked through transaction 2 with the argument
 * "key" for the key-settings binder, and three local Binder callbacks are registered on it with
 * transactions 1, 2 and 3. Events arrive on binder threads and are forwarded to Handler.onKey; a
 * long press sends a synthetic LONG click and suppresses the next ordinary click.
 * handleLearnOrTrigger either stores a pressed key as the voice trigger or runs the voice action
 * when the stored key and click match.
 */
package com.almedex.assistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

public class BydKeys {
    interface Handler { void onKey(int key, int click); }
    /**
     * keyService stays null until onServiceConnected obtains it and is cleared on disconnect, so
     * stop only transacts while a binder is held.
     */
    final Context ctx; final Handler handler; IBinder keyService;

    static final String TAG="AlmeDex";
    static final String ADAPTER="com.ts.lib.settings.ISettingsAdapterService";
    static final String KEYSVC="com.ts.lib.settings.key.IKeySettingsService";
    static final String KEYCB="com.ts.lib.settings.key.IKeySettingsCallback";
    static volatile String lastKey="";

    public BydKeys(Context c, Handler h){ ctx=c; handler=h; }

    public void start() {
        try {
            Intent i=new Intent(ADAPTER).setClassName("com.ts.appservice.settings","com.ts.appservice.settings.SettingsService");
            // bound records whether bindService succeeded, and stop unbinds only in that case.
            Log.w(TAG,"byd key bind="+(bound=ctx.bindService(i, conn, Context.BIND_AUTO_CREATE)));
        } catch(Exception e){ Log.w(TAG,"byd key bind failed: "+e); }
    }
    boolean bound;
    /**
     * Sends transaction 4 with the primary callback before unbinding. Any exception is swallowed,
     * and connected is cleared afterwards regardless.
     */
    public void stop(){ try { if(keyService!=null){ Parcel d=Parcel.obtain(),r=Parcel.obtain();
        d.writeInterfaceToken(KEYSVC); d.writeStrongBinder(callback); keyService.transact(4,d,r,0); d.recycle(); r.recycle(); }
        if(bound) ctx.unbindService(conn); } catch(Exception e){}
        connected=false; }
    static volatile boolean connected;

    final Binder callback = new Binder(){
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags){
            try{
                // Answers the descriptor query itself. Every other code must carry the KEYCB
                // token, or enforceInterface throws and the call is only logged.
                if(code==IBinder.INTERFACE_TRANSACTION){ reply.writeString(KEYCB); return true; }
                data.enforceInterface(KEYCB);
                // Code 2 carries a key id followed by a click value. Code 1 carries a wheel value
                // that is only logged.
                if(code==2){
                    int kc=data.readInt(), click=data.readInt();
                    lastKey="BYD key "+kc+" click "+click;
                    Log.w(TAG,"byd key "+kc+" click="+click);
                    // a click right after a long-press is the same press; drop it once
                    if(System.currentTimeMillis()<ignoreClickUntil) ignoreClickUntil=0;
                    else handler.onKey(kc, click);
                } else if(code==1){ Log.w(TAG,"byd wheel "+data.readInt()); }
                if(reply!=null) reply.writeNoException();
            }catch(Exception e){ Log.w(TAG,"byd key callback: "+e); }
            // True is returned even when reading fails, so errors surface only in the log.
            return true; }};

    static final String SCENECB="com.ts.lib.settings.key.IKeySettingsEventCallback";
    static final String LONGCB="com.ts.lib.settings.key.IKeySettingsLongPressEventCallback";
    /**
     * Wall-clock deadline shared by all instances. A long press sets it 8000 ms ahead, and the
     * first click arriving before then resets it to 0.
     */
    static volatile long ignoreClickUntil=0;
    /**
     * Click value used for long presses. 0x64 is the 100 that handleLearnOrTrigger tests.
     */
    static final int LONG=0x64;
    Binder sceneCb, longCb;

    /**
     * Requires a non-null keyService. A remote failure rethrown by readException is logged rather
     * than propagated, so one failed subscription never blocks the next.
     */
    void subscribe(int txn, Binder cb, String tag){
        Parcel d=Parcel.obtain(),r=Parcel.obtain();
        try{ d.writeInterfaceToken(KEYSVC); d.writeStrongBinder(cb); keyService.transact(txn,d,r,0); r.readException(); Log.w(TAG,"byd subscribed "+tag);}
        catch(Exception e){ Log.w(TAG,"byd subscribe "+tag+" failed: "+e);}
        finally{ d.recycle(); r.recycle(); } }

    Binder makeCallback(final String iface, final String tag, final boolean isLong){
        return new Binder(){ protected boolean onTransact(int code, Parcel data, Parcel reply, int flags){
            try{ if(code==IBinder.INTERFACE_TRANSACTION){ reply.writeString(iface); return true; }
                data.enforceInterface(iface);
                // Scene events only log these three ints and store them in lastKey.
                int a=data.readInt(), b=data.readInt(), c=data.readInt();
                Log.w(TAG,"byd "+tag+" "+a+","+b+","+c);
                lastKey="BYD "+tag+" "+a+","+b+","+c;
                // For example, (3, 11, 0) yields key 11, while (3, 70, 0) yields key 3 because 70
                // lies outside 1..60.
                if(isLong){
                    int kc = (b>=1&&b<=0x3C)?b:a;       // key id: b when in 1..60, else a
                    ignoreClickUntil=System.currentTimeMillis()+8000;
                    handler.onKey(kc, LONG);            // deliver one synthetic "long" click
                }
                if(reply!=null) reply.writeNoException();
            }catch(Exception e){ Log.w(TAG,"byd "+tag+" callback: "+e); }
            return true; }};
    }

    final ServiceConnection conn = new ServiceConnection(){
        public void onServiceConnected(ComponentName n, IBinder adapter){
            Parcel d=Parcel.obtain(), r=Parcel.obtain();
            try{
                d.writeInterfaceToken(ADAPTER); d.writeString("key");
                // readException rethrows a remote failure into the outer catch, leaving connected
                // false.
                adapter.transact(2,d,r,0); r.readException(); keyService=r.readStrongBinder();
                if(keyService!=null){
                    // primary key subscription
                    Parcel d2=Parcel.obtain(), r2=Parcel.obtain();
                    try{ d2.writeInterfaceToken(KEYSVC); d2.writeStrongBinder(callback);
                        keyService.transact(1,d2,r2,0); r2.readException();
                        // connected is set only after the primary registration succeeds. Later
                        // scene or long-press failures don't clear it.
                        connected=true; Log.w(TAG,"byd key service subscribed");}
                    finally{ d2.recycle(); r2.recycle(); }
                    // additional subscriptions (scene / long-press)
                    sceneCb=makeCallback(SCENECB,"scene",false);
                    longCb=makeCallback(LONGCB,"long",true);
                    subscribe(2, sceneCb, "scene");
                    subscribe(3, longCb, "longpress");
                } else Log.w(TAG,"byd key service: null"); } catch(Exception e){ Log.w(TAG,"byd key subscribe failed: "+e);} finally{ d.recycle(); r.recycle(); } }
        // connected is reset and keyService dropped so that stop skips the remote call.
        public void onServiceDisconnected(ComponentName n){ connected=false; keyService=null; Log.w(TAG,"byd key service disconnected"); }};

    // --- helper: learn-then-match a BYD face button ---
    static boolean handleLearnOrTrigger(Context c, int keyCode, int click, Runnable voice){
        // While KeyListenerService.learnUntil is still in the future, the next key is stored
        // instead of matched.
        SharedPreferences p=c.getSharedPreferences("cfg",Context.MODE_PRIVATE); long now=System.currentTimeMillis();
        if(KeyListenerService.learnUntil>now){
            // Zeroing the deadline makes learning one-shot, so only the first key after arming is
            // kept.
            KeyListenerService.learnUntil=0;
            // The label branches on key 11 and on click 100 versus any other click value.
            p.edit().putInt("byd_trigger_key",keyCode).putInt("byd_trigger_click",click)
              .putString("trigger_name", (keyCode==11?"\u0e1b\u0e38\u0e48\u0e21\u0e40\u0e2a\u0e35\u0e22\u0e07":"\u0e1b\u0e38\u0e48\u0e21 BYD "+keyCode) + (click==LONG?" (\u0e01\u0e14\u0e04\u0e49\u0e32\u0e07)":" (\u0e01\u0e14\u0e2a\u0e31\u0e49\u0e19)")).apply();
            Log.w(TAG,"learned BYD key "+keyCode+" click "+click); return true;
        }
        // Returning true tells the caller the event was consumed, either by learning or by
        // triggering.
        if(keyCode==p.getInt("byd_trigger_key",-1) && click==p.getInt("byd_trigger_click",1)){voice.run(); return true;}
        return false;
    }
}
