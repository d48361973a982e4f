/*
 * Keeps one card overlay on the first presentation display and fills it from two sources: turn()
 * sets the guidance section and message() sets a timed reply or warning. Both post to the
 * main-thread Handler ui, so the turn and message fields and all view objects are only touched on
 * that thread. Both end in refresh(), which decides whether the window should exist, builds it
 * through add() or drops it through remove(), and then fills the views. The window is rebuilt
 * whenever the mode read from ClusterMode changes, because its size and position depend on that
 * mode. ensureMode() and wakeBydNav() prepare the cluster side so the card has something to sit
 * on.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Card on the BYD instrument cluster (first presentation display).
 * Shows timed reply/warning messages and turn-by-turn info while it is set.
 */
public class Cluster {
    static final String TAG = "AlmeDex";
    static final String BYD_NAV = "com.neusoft.na.navigation";
    static final int REPLY = 0, WARN = 1;

    /**
     * The single shared instance is created with the application context, so it never keeps an
     * activity alive, and every caller sees the same card state.
     */
    static Cluster self;
    static synchronized Cluster get(Context c) {
        if (self == null) self = new Cluster(c.getApplicationContext());
        return self;
    }

    final Context ctx;
    final SharedPreferences sp;
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * True only when the vehicle check in AudioCapture passes and a presentation display is found
     * through AudioCapture.ctx; a null context there yields false through display().
     */
    static boolean supported() {
        return com.almedex.assistant.AudioCapture.isByd() && display(com.almedex.assistant.AudioCapture.ctx) != null;
    }

    /**
     * Returns the first display in the presentation category, or null when the context is null or
     * no such display exists. refresh() calls this on every pass, so a display that disappears
     * makes the card go away.
     */
    static Display display(Context c) {
        if (c == null) return null;
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        Display[] ds = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return ds.length > 0 ? ds[0] : null;
    }

    Cluster(Context c) {
        ctx = c;
        sp = c.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    /**
     * The card needs both the "cluster" preference, which is off by default, and the vehicle
     * check. refresh() removes the window as soon as either is false.
     */
    boolean enabled() { return sp.getBoolean("cluster", false) && com.almedex.assistant.AudioCapture.isByd(); }

    /** Switch the cluster navigation display mode to 3 unless it is already 3 or 4. */
    void ensureMode() {
        if (!enabled()) return;
        // Runs on its own thread because ClusterMode.set() blocks for up to 4 s waiting for a
        // service binding. Modes 3 and 4 are left as they are; anything else, including -1 for an
        // unreadable setting, gets a request for 3.
        new Thread(() -> {
            try {
                int cur = ClusterMode.get(ctx);
                if (cur == 3 || cur == 4) return;
                boolean ok = ClusterMode.set(ctx, 3);
                Diag.w("cluster: nav display mode " + cur + " -> 3 sent=" + ok);
            } catch (Exception e) {
                Diag.w("cluster: set mode failed " + e);
            }
        }, "cluster-mode").start();
    }

    // Turn info, shown alongside messages
    String turnTitle, turnText;
    Drawable turnDrawable;

    void turn(String distance, String road, Drawable icon) {
        // Guidance start is detected as a non-null distance while turnTitle is still null, so the
        // navigation wake happens only on that transition and not on every update. A null distance
        // clears the turn section and may remove the card.
        ui.post(() -> {
            if (distance != null && turnTitle == null && enabled()) wakeBydNav(false);
            turnTitle = distance; turnText = road; turnDrawable = icon;
            refresh();
        });
    }

    // Message (reply or warning), timed
    String msg; int msgKind; long msgUntil;

    void message(String text, int kind) {
        if (text == null || text.trim().isEmpty()) return;
        String clean = text.trim().replaceAll("\\s+", " ");
        // Long text is cut at the last space at or before index 88 when that space lies past index
        // 40, otherwise hard at 88, and an ellipsis is added. For example, a 100-character text
        // whose last such space is at 85 becomes 85 characters plus the ellipsis.
        if (clean.length() > 90) {
            int cut = clean.lastIndexOf(' ', 88);
            clean = clean.substring(0, cut > 40 ? cut : 88) + "\u2026";
        }
        final String finalText = clean;
        // Warnings stay 9 s. Other messages stay 3.5 s plus 70 ms per character, capped at 10 s,
        // so a 30-character reply holds 3500 + 2100 = 5600 ms.
        long hold = (kind == WARN) ? 9000
                : Math.min(10000L, 3500L + (long) finalText.length() * 70);
        ui.post(() -> {
            msg = finalText; msgKind = kind;
            msgUntil = System.currentTimeMillis() + hold;
            // Dropping the pending expire first keeps one timer tied to the newest deadline. The
            // extra 50 ms ensures the clock is past msgUntil when refresh() runs; otherwise the
            // message could be judged still live and stay up with no timer left.
            ui.removeCallbacks(expire);
            ui.postDelayed(expire, hold + 50);
            refresh();
        });
    }

    // Launches the BYD navigation once per boot (unless forced), then brings
    // Google Maps back to front and re-checks the cluster mode and the card.
    void wakeBydNav(boolean force) {
        // The boot moment is estimated as wall clock minus time since boot. It shifts with clock
        // adjustments, hence the 60 s tolerance against the stored value. A match means the launch
        // already ran in this boot, and it is skipped unless force is set.
        android.content.SharedPreferences pref = ctx.getSharedPreferences("cluster_wake", Context.MODE_PRIVATE);
        long boot = System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime();
        if (!force && Math.abs(pref.getLong("nav_woke_boot", 0) - boot) < 60_000L) return;
        android.content.Intent launch = ctx.getPackageManager()
                .getLaunchIntentForPackage(BYD_NAV);
        if (launch == null) {
            Diag.w("cluster: no " + BYD_NAV);
            return;
        }
        // The boot is recorded before the launch attempt, so a launch that throws is not retried
        // until the next boot or a forced call.
        pref.edit().putLong("nav_woke_boot", boot).apply();
        try {
            launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(launch);
            Diag.w("cluster: woke BYD nav");
        } catch (Exception e) {
            Diag.w("cluster: wake BYD nav failed " + e);
            return;
        }
        // Bring Maps back to front
        ui.postDelayed(() -> {
            try {
                android.content.Intent maps = ctx.getPackageManager()
                        .getLaunchIntentForPackage(Tools.MAPS);
                if (maps == null) return;
                maps.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        | android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ctx.startActivity(maps);
                Diag.w("cluster: Google Maps back to front");
            } catch (Exception e) {
                Diag.w("cluster: maps back failed " + e);
            }
            ensureMode();
            refresh();
        }, 2500);
    }

    /**
     * Timer target for message expiry. It only re-runs refresh(), which clears msg once msgUntil
     * has passed, and is one fixed instance so removeCallbacks can cancel it.
     */
    final Runnable expire = this::refresh;

    // ---- view --------------------------------------------------------------

    WindowManager wm;
    LinearLayout root, turnBox;
    ImageView turnIcon;
    TextView turnDist, turnRoad, msgView;
    /**
     * added tells whether root is currently in wm; addedMode is the cluster mode the window was
     * sized for.
     */
    boolean added;
    int addedMode;

    /**
     * Window size and top-left position, in pixels, used for any mode other than 4.
     */
    static final int SMALL_W = 520, SMALL_H = 430, SMALL_X = 1340, SMALL_Y = 160;

    void refresh() {
        try {
            // An expired message is cleared here rather than in the timer, so any later refresh
            // also drops it.
            boolean showMsg = msg != null && System.currentTimeMillis() < msgUntil;
            if (!showMsg) msg = null;
            boolean showTurn = turnTitle != null;

            // When there is nothing to show, the feature is off, or there is no display, the
            // window is removed instead of leaving an empty card.
            if (!enabled() || (!showMsg && !showTurn)) {
                remove();
                return;
            }
            Display d = display(ctx);
            if (d == null) { remove(); return; }
            int mode = ClusterMode.get(ctx);
            // A mode change since the window was added forces a rebuild, because add() picks size
            // and position from the mode.
            if (added && mode != addedMode) remove();
            if (!added) add(d, mode);

            turnBox.setVisibility(showTurn ? View.VISIBLE : View.GONE);
            if (showTurn) {
                turnDist.setText(turnTitle);
                turnRoad.setText(turnText == null ? "" : turnText);
                turnRoad.setVisibility(turnText == null || turnText.isEmpty() ? View.GONE : View.VISIBLE);
                turnIcon.setImageDrawable(turnDrawable);
                turnIcon.setVisibility(turnDrawable == null ? View.GONE : View.VISIBLE);
            }
            msgView.setVisibility(showMsg ? View.VISIBLE : View.GONE);
            if (showMsg) {
                msgView.setText(msg);
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(18);
                bg.setColor(msgKind == WARN ? Color.rgb(176, 110, 0) : Color.rgb(0, 92, 140));
                msgView.setBackground(bg);
                // With the turn section visible the message shrinks to 34 px. Alone it uses 40 px
                // above 45 characters and 48 px otherwise, so a 60-character reply gets 40 px.
                msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        showTurn ? 34 : (msg.length() > 45 ? 40 : 48));
            }
        } catch (Exception e) {
            // Any failure, such as wm.addView throwing, is only logged. added is set only after a
            // successful add, so the next refresh tries again.
            Log.w(TAG, "cluster refresh: " + e);
        }
    }

    void add(Display d, int mode) {
        // A context bound to the target display makes its WindowManager place the overlay there
        // instead of on the default screen.
        Context dc = ctx.createDisplayContext(d);
        wm = (WindowManager) dc.getSystemService(Context.WINDOW_SERVICE);
        root = new LinearLayout(dc);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(22, 18, 22, 18);
        GradientDrawable rounded = new GradientDrawable();
        rounded.setCornerRadius(28);
        rounded.setColor(Color.rgb(18, 24, 34));
        root.setBackground(rounded);

        // Turn row (only visible while navigating)
        turnBox = new LinearLayout(dc);
        turnBox.setOrientation(LinearLayout.VERTICAL);
        turnBox.setGravity(Gravity.CENTER);
        turnIcon = new ImageView(dc);
        turnIcon.setColorFilter(Color.WHITE);
        turnBox.addView(turnIcon, new LinearLayout.LayoutParams(150, 150));
        turnDist = new TextView(dc);
        turnDist.setTextColor(Color.WHITE);
        turnDist.setTypeface(Typeface.DEFAULT_BOLD);
        turnDist.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64);
        turnDist.setGravity(Gravity.CENTER);
        turnDist.setMaxLines(1);
        turnBox.addView(turnDist);
        turnRoad = new TextView(dc);
        turnRoad.setTextColor(Color.rgb(200, 215, 230));
        turnRoad.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36);
        turnRoad.setGravity(Gravity.CENTER);
        turnRoad.setMaxLines(2);
        turnRoad.setEllipsize(android.text.TextUtils.TruncateAt.END);
        turnBox.addView(turnRoad);
        // Height 0 with weight 1 lets the turn section take whatever height the message view
        // leaves.
        root.addView(turnBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Message view
        msgView = new TextView(dc);
        msgView.setTextColor(Color.WHITE);
        msgView.setGravity(Gravity.CENTER);
        msgView.setPadding(18, 12, 18, 12);
        msgView.setMaxLines(4);
        msgView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mp.topMargin = 10;
        root.addView(msgView, mp);

        // Mode 4 gets a 900 x 440 card centered on a 1920-pixel width, x = (1920 - 900) / 2 = 510,
        // at y 140. Other modes get the small card at 1340, 160.
        boolean big = mode == 4;
        int vw = big ? 900 : SMALL_W, vh = big ? 440 : SMALL_H;
        // The window is an application overlay that takes neither focus nor touches, so the
        // display keeps its own input. This overlay type requires the draw-over-other-apps
        // permission.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(vw, vh,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.graphics.PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = big ? (1920 - vw) / 2 : SMALL_X;
        lp.y = big ? 140 : SMALL_Y;
        lp.setTitle("JarvisCluster");
        wm.addView(root, lp);
        added = true; addedMode = mode;
        Diag.w("cluster: card on display " + d.getDisplayId() + " mode " + mode);
    }

    /**
     * Removal errors are swallowed and added is reset regardless, so the next refresh() builds a
     * fresh window.
     */
    void remove() {
        if (!added) return;
        try { wm.removeView(root); } catch (Exception ignored) {}
        added = false;
    }
}
