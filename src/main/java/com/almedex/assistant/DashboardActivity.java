/*
 * Shows a fullscreen car status screen that refreshes itself while it is visible. Every 5 seconds
 * a Runnable on the main thread hands one read job to a single background thread. That job fills a
 * fresh Data snapshot from CarAdapter, TyreWatcher and CarSvc and posts it back to CarView.update
 * on the main thread. CarView keeps only the latest snapshot and repaints everything from it in
 * onDraw, picking one of three car layouts by which asset pictures decode, and records the button
 * and car hit areas that onTouchEvent tests on the next tap. onResume starts the cycle, onPause
 * stops the reposting and onDestroy shuts the worker down.
 */
package com.almedex.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fullscreen car dashboard: the car, 4 tyre pressures (psi/bar switchable) with temperatures,
 * battery level + charging, range and odometer, plus climate and car status cards on wide screens.
 * Refreshes in the background every 5 seconds while visible.
 */
public class DashboardActivity extends Activity {
    /**
     * Log tag shared by every Log.w call in the activity and in CarView.
     */
    static final String TAG = "AlmeDex";

    // One snapshot of the values read from the car
    static class Data {
        /**
         * Every Data field starts at a "not read" sentinel (Integer.MIN_VALUE, -1, Float.NaN or
         * null), and the drawing code checks each one against its sentinel or a plausible range
         * before showing it.
         */
        int[] temps;                       // per-wheel tyre temperature FL,FR,RL,RR
        int tempAny = Integer.MIN_VALUE;   // single tyre temperature reported by the car
        float battery = -1;                // % battery
        int range = -1;                    // km
        float odo = -1;                    // kilometers
        /**
         * Indexed FL, FR, RL, RR like temps and win; when non-null, the drawing loops read exactly
         * four entries.
         */
        float[] psi;                       // tyre pressures FL,FR,RL,RR
        /**
         * Set only when the pressure read throws; the header then shows this text instead of the
         * update time.
         */
        String error;                      // why the pressures could not be read

        // info card: outside temperature, climate, PM2.5, average consumption, charging power + time
        int outTemp = Integer.MIN_VALUE;   // outside temperature (hvac:18)
        int acTemp = Integer.MIN_VALUE;    // A/C set temperature (hvac:15)
        int acOn = Integer.MIN_VALUE;      // A/C state 1=on, 0/2=off (hvac:23)
        float avgCons = Float.NaN;         // average consumption kWh/100km (general:132)
        int avgSpeed = Integer.MIN_VALUE;  // average speed (general:146)
        /**
         * Both stay -1 when CarSvc returns no map, and -1 is also the default passed to CarSvc.get
         * for a missing key.
         */
        int pmIn = -1, pmOut = -1;         // PM2.5 inside / outside
        int gun = Integer.MIN_VALUE;       // charge connector state, 1..5 = plugged (body:125)
        float chargeKw = Float.NaN;        // charging power kW (body:126)
        /**
         * Filled from text like "[h, m]"; when the text does not match, both stay -1 and the
         * charging line leaves out the time to full.
         */
        int restH = -1, restM = -1;        // time until full (body:109)

        // car status
        final int[] win = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}; // opening 0=closed .. 100
        int tailgate = Integer.MIN_VALUE;  // Tailgate 2=closed, 1/3=open
        int v12 = Integer.MIN_VALUE;       // 12V battery 1=OK, 0=low
        /**
         * Both conditions are needed: a connector state in 1..5 and more than 0.2 kW. A NaN
         * chargeKw fails the comparison, so unread power never counts as charging; for example gun
         * 3 with 0.1 kW gives false.
         */
        boolean charging() { return gun >= 1 && gun <= 5 && chargeKw > 0.2f; }
    }

    /**
     * Main-looper handler used both to repost refresh and to hand snapshots to the view, so
     * CarView is only touched on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs the reads one at a time in order; if a read takes longer than 5
     * seconds, later jobs queue behind it.
     */
    final ExecutorService bg = Executors.newSingleThreadExecutor();
    /**
     * Written only by onResume and onPause on the main thread; refresh checks it so a run that is
     * already pending after pause does nothing.
     */
    boolean visible;
    CarView view;
    int[] lastTemps;
    /**
     * Runs on the main thread: it queues one background read and then reposts itself 5000 ms
     * later, without waiting for the read to finish.
     */
    final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            bg.execute(() -> {
                // A new Data object on each cycle means a snapshot is never written to after it
                // has been posted to the view.
                final Data d = new Data();
                // Only a pressure failure becomes visible error text; the other reads log or
                // ignore their failure and keep the field's sentinel.
                try { d.psi = CarAdapter.tyres(DashboardActivity.this); } catch (Exception e) { d.error = e.getMessage(); }
                // Called on every cycle; temps is cloned so later writes by the watcher cannot
                // change a snapshot that has already been posted.
                TyreWatcher.start(DashboardActivity.this);                      // start collecting per-wheel temperatures
                d.temps = TyreWatcher.temps.clone();
                try { d.tempAny = CarAdapter.tyreTemp(DashboardActivity.this); } catch (Exception ignore) { }
                try { d.battery = CarAdapter.battery(DashboardActivity.this); } catch (Exception e) { Log.w(TAG, "battery: " + e); }
                try { d.range = CarAdapter.range(DashboardActivity.this); } catch (Exception e) { Log.w(TAG, "range: " + e); }
                try { d.odo = CarAdapter.odometer(DashboardActivity.this); } catch (Exception ignore) { }
                // ── climate, charging and body values for the info cards ──
                Context ctx = DashboardActivity.this;
                // Raw reads come back as text; num and fnum turn anything unparsable, including
                // null, into the MIN_VALUE or NaN sentinel.
                d.outTemp = num(CarAdapter.read(ctx, "hvac:18:i"));
                d.acTemp  = num(CarAdapter.read(ctx, "hvac:15:i"));
                d.acOn    = num(CarAdapter.read(ctx, "hvac:23:i"));
                d.avgCons = fnum(CarAdapter.read(ctx, "general:132:f"));
                d.avgSpeed = num(CarAdapter.read(ctx, "general:146:i"));
                d.gun     = num(CarAdapter.read(ctx, "body:125:i"));
                d.chargeKw= fnum(CarAdapter.read(ctx, "body:126:f"));
                // charging time: value of body:109:a = "[h, m]"
                String rest = CarAdapter.read(ctx, "body:109:a");
                // The pattern needs exactly a comma and one space between the numbers; for example
                // "[2, 35]" gives restH 2 and restM 35.
                java.util.regex.Matcher rm = java.util.regex.Pattern.compile("\\[(\\d+), (\\d+)\\]").matcher(rest);
                if (rm.find()) { d.restH = Integer.parseInt(rm.group(1)); d.restM = Integer.parseInt(rm.group(2)); }
                // Reads keys body:70 through body:73, so i=0 reads body:70 and i=3 reads body:73,
                // matching the FL,FR,RL,RR slots.
                for (int i = 0; i < 4; i++) d.win[i] = num(CarAdapter.read(ctx, "body:" + (70 + i) + ":i")); // FL,FR,RL,RR
                d.tailgate = num(CarAdapter.read(ctx, "body:57:i"));
                d.v12      = num(CarAdapter.read(ctx, "body:305:i"));
                // A null map leaves pmIn and pmOut at -1; the (int) cast truncates the double
                // values.
                java.util.Map<String, Double> hv = CarSvc.read(ctx, false);      // PM2.5 air in/out
                if (hv != null) { d.pmIn = (int) CarSvc.get(hv, CarSvc.PM_IN, -1); d.pmOut = (int) CarSvc.get(hv, CarSvc.PM_OUT, -1); }
                // Logged at warning level on every cycle, so this line repeats every 5 seconds
                // while the dashboard is open.
                Log.w(TAG, "dashboard battery=" + d.battery + " range=" + d.range + " odo=" + d.odo
                        + " temps=" + java.util.Arrays.toString(d.temps));
                // Handing the snapshot to the view on the main looper keeps d and invalidate off
                // the worker thread.
                ui.post(() -> view.update(d));
            });
            // Reposted on every run; onPause removes the pending copy, so the chain stops while
            // the activity is hidden.
            ui.postDelayed(this, 5000);
        }
    };

    /**
     * Builds the single CarView and wires its close button to finish the activity.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // keep the screen on while the dashboard is shown
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        view = new CarView(this);
        view.onClose = this::finish;
        setContentView(view);
    }
    /**
     * visible must be set before run(), because run() returns at once when visible is false;
     * calling run() directly reads the values without waiting 5 seconds.
     */
    @Override protected void onResume() { super.onResume(); visible = true; refresh.run(); }
    /**
     * Removes only the pending repost; a read already queued on bg still posts its snapshot, and
     * that post only redraws the view.
     */
    @Override protected void onPause() { super.onPause(); visible = false; ui.removeCallbacks(refresh); }
    /**
     * Interrupts any running read and drops queued ones.
     */
    @Override protected void onDestroy() { super.onDestroy(); bg.shutdownNow(); }

    /**
     * Trims before parsing, so " 23 " gives 23; null or "abc" throws inside the try and yields
     * Integer.MIN_VALUE.
     */
    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return Integer.MIN_VALUE; } }
    /**
     * Same pattern for floats, yielding Float.NaN on null or unparsable text.
     */
    static float fnum(String s) { try { return Float.parseFloat(s.trim()); } catch (Exception e) { return Float.NaN; } }
    /**
     * With VERY_LOW_PSI these give the bands used by tyreColour: below 29 danger, 29 up to under
     * 33 warning, 33..45 normal, above 45 warning.
     */
    static final float LOW_PSI = 33f, HIGH_PSI = 45f;  // psi threshold
    static final float VERY_LOW_PSI = 29f;             // psi
    /**
     * Every drawing helper shares the single Paint p, so each one sets the shader, style and
     * colour it needs, since the previous helper may have left them changed.
     */
    static class CarView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Null until the first snapshot arrives; every drawing path checks it before reading
         * fields.
         */
        Data d;
        String time = "";
        boolean bar;                       // show pressures in bar instead of psi
        Runnable onClose;                  // called by the close button
        /**
         * Filled at most once by bydBackground; it stays null when no candidate picture decodes.
         */
        Bitmap bg;                         // background picture from the com.byd.mycar package
        // car picture from assets (car3d.png)
        Bitmap car3d; boolean carTried;
        /**
         * Positions are set during onDraw; before the first draw they are empty RectFs, whose
         * contains() is false, so early taps do nothing.
         */
        final RectF unitBtn = new RectF(), closeBtn = new RectF(), view3dBtn = new RectF(), carArea = new RectF();
        final SharedPreferences sp;
        /**
         * True only when the saved language is "en"; the default "th" and any other value give the
         * Thai strings. It is read once, at construction.
         */
        final boolean en;

        CarView(Context c) {
            super(c);
            sp = c.getSharedPreferences("cfg", MODE_PRIVATE);
            en = "en".equals(sp.getString("lang", "th"));
            // Any saved value other than "bar" shows psi.
            bar = "bar".equals(sp.getString("tyre_unit", "psi"));
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Only the finger-up event acts; returning true for every event keeps the view
            // receiving the gesture, so ACTION_UP arrives.
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            if (unitBtn.contains(e.getX(), e.getY())) {
                // Flips the unit, saves it with apply() (asynchronous) and invalidates so all
                // pressure labels redraw in the new unit.
                bar = !bar; sp.edit().putString("tyre_unit", bar ? "bar" : "psi").apply(); invalidate();
            } else if (closeBtn.contains(e.getX(), e.getY()) && onClose != null) {
                onClose.run();
            } else if (view3dBtn.contains(e.getX(), e.getY()) || carArea.contains(e.getX(), e.getY())) {
                open3d(); // 3D button or the car → open the mycar app
            }
            return true;
        }
        /** Opens the car app (com.byd.mycar) for its 3D view */
        void open3d() {
            try {
                // Null when the package is missing or has no launch activity, and then nothing
                // happens; exceptions are only logged.
                android.content.Intent i = getContext().getPackageManager().getLaunchIntentForPackage("com.byd.mycar");
                if (i != null)
                    getContext().startActivity(i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) { Log.w(TAG, "open mycar: " + e); }
        }

        Bitmap carTop;
        boolean topTried;
        /**
         * topTried is set before loading, so a failed or null decode is not retried; a null result
         * makes onDraw fall back to car3d().
         */
        Bitmap carTop() {
            if (topTried) return carTop;
            topTried = true;
            // try-with-resources closes the asset stream even when decoding throws.
            try (java.io.InputStream in = getContext().getAssets().open("car_top.webp")) {
                carTop = android.graphics.BitmapFactory.decodeStream(in);
            } catch (Exception e) { Log.w(TAG, "car_top: " + e); }
            return carTop;
        }
        // Light background picture loaded → dark text.
        boolean light() { return bydBackground() != null; }
        /**
         * Calls light() on every use, which is cheap after the first call because bydBackground
         * caches its result.
         */
        int ink() { return light() ? 0xFF10263E : MainActivity.C_TEXT; }        // dark text on the light background
        int inkSoft() { return light() ? 0xFF304A66 : MainActivity.C_MUTED; }
        /** tyre colour, with darker variants on the light background */
        int status(float psi) {
            int c = tyreColour(psi);
            if (!light()) return c;
            if (c == MainActivity.C_OK) return 0xFF0E8042;
            if (c == MainActivity.C_WARN) return 0xFFB86800;
            if (c == MainActivity.C_DANGER) return 0xFFC42424;
            return 0xFF5A6E82;
        }
        /** psi tyre label colour (normal/low/high/very low psi) */
        static int tyreColour(float p) {
            if (p <= 0) return MainActivity.C_MUTED;
            if (p < VERY_LOW_PSI) return MainActivity.C_DANGER;                 // low danger
            if (p < LOW_PSI || p > HIGH_PSI) return MainActivity.C_WARN;        // below / above target
            return MainActivity.C_OK;
        }

        /**
         * Same load-once pattern as carTop, for the fallback front picture.
         */
        Bitmap car3d() {
            if (carTried) return car3d;
            carTried = true;
            try (java.io.InputStream in = getContext().getAssets().open("car3d.png")) {
                car3d = android.graphics.BitmapFactory.decodeStream(in);
            } catch (Exception e) { Log.w(TAG, "car3d: " + e); }
            return car3d;
        }
        // Background picture from the mycar app's resources; null when not found (scenery is drawn instead).
        // Looked up only once.
        boolean bgTried;
        /**
         * Loads through another package's context; createPackageContext throws when that package
         * is absent, which is caught and leaves bg null. Candidates are tried in array order.
         */
        Bitmap bydBackground() {
            if (bgTried) return bg;
            bgTried = true;
            try {
                android.content.res.Resources r = getContext()
                        .createPackageContext("com.byd.mycar", 0).getResources();
                // first candidate that decodes wins
                String[] cand = {"bg_light_land_uke", "bg_light_land_2_uke", "bg_light_land_pa_rtl"};
                for (String name : cand) {
                    int id = r.getIdentifier(name, "drawable", "com.byd.mycar");
                    // getIdentifier returns 0 when the name does not exist, so that candidate is
                    // skipped.
                    if (id == 0) continue;
                    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel instead of 4, which is enough for an opaque
                    // background.
                    o.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = android.graphics.BitmapFactory.decodeResource(r, id, o);
                    if (bmp != null) { bg = bmp;
                        Log.w(TAG, "dashboard bg " + name + " " + bmp.getWidth() + "x" + bmp.getHeight());
                        break; }
                }
            } catch (Exception e) { Log.w(TAG, "byd bg: " + e); }
            return bg;
        }

        /** Background: the mycar picture, or a drawn sky / mountain / ground scene. */
        void drawScenery(Canvas c, int w, int h) {
            // 1) mycar picture scaled to cover the full screen (center-crop)
            Bitmap pic = bydBackground();
            // s is the larger of the two ratios, so the picture covers the whole screen. For a
            // 1920x720 screen and a 1000x500 picture the ratios are 1.92 and 1.44, so s=1.92, the
            // drawn size is 1920x960 and 120 px are cropped at the top and at the bottom.
            if (pic != null) {
                float s = Math.max(w / (float) pic.getWidth(), h / (float) pic.getHeight());
                float dw = pic.getWidth() * s, dh = pic.getHeight() * s;
                // Clears any shader left by an earlier draw before the bitmap is drawn.
                p.setShader(null);
                p.setFilterBitmap(true);
                c.drawBitmap(pic, null, new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2), p);
                // darkening gradient so the text stays readable
                p.setShader(new android.graphics.LinearGradient(0, 0, 0, h,
                        new int[]{0x46 << 24 | 0x0A1423, 0x00000000, 0x5A << 24 | 0x050C18}, new float[]{0, .35f, 1},
                        android.graphics.Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, p); p.setShader(null);
                // Returns so the drawn fallback scenery is skipped whenever the picture exists.
                return;
            }
            // 2) fallback: drawn sky, mountains and ground
            float hy = h * .42f;
            p.setStyle(Paint.Style.FILL);
            p.setShader(new android.graphics.LinearGradient(0, 0, 0, hy,
                    new int[]{0xFF96ACC4, 0xFFC4D4E2, 0xFFD6E2EC},
                    new float[]{0, .7f, 1}, android.graphics.Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, hy, p);
            Path ridge = new Path();
            // Low ridge across the left 30% of the width, rising at most 7% of the height above
            // the horizon.
            ridge.moveTo(0, hy); ridge.lineTo(0, hy - h * .05f);
            ridge.lineTo(w * .08f, hy - h * .07f); ridge.lineTo(w * .16f, hy - h * .03f);
            ridge.lineTo(w * .30f, hy - h * .015f); ridge.lineTo(w * .30f, hy); ridge.close();
            p.setShader(new android.graphics.LinearGradient(0, hy - h * .07f, 0, hy,
                    0xFF60748C, 0xFF465A74, android.graphics.Shader.TileMode.CLAMP));
            c.drawPath(ridge, p);
            Path peak = new Path();
            // Taller range from 42% of the width to the right edge, highest at 64% of the width,
            // 11% of the height above the horizon.
            peak.moveTo(w * .42f, hy); peak.lineTo(w * .52f, hy - h * .04f);
            peak.lineTo(w * .60f, hy - h * .09f); peak.lineTo(w * .64f, hy - h * .11f);
            peak.lineTo(w * .69f, hy - h * .085f); peak.lineTo(w * .78f, hy - h * .05f);
            peak.lineTo(w * .90f, hy - h * .035f); peak.lineTo(w, hy - h * .02f);
            peak.lineTo(w, hy); peak.close();
            p.setShader(new android.graphics.LinearGradient(0, hy - h * .11f, 0, hy,
                    0xFFE8EEF4, 0xFF546882, android.graphics.Shader.TileMode.CLAMP));
            c.drawPath(peak, p);
            // Ground from the horizon to the bottom, shaded in four colour stops.
            p.setShader(new android.graphics.LinearGradient(0, hy, 0, h,
                    new int[]{0xFF7892AC, 0xFF466280, 0xFF243C58, 0xFF182C44},
                    new float[]{0, .25f, .7f, 1}, android.graphics.Shader.TileMode.CLAMP));
            c.drawRect(0, hy, w, h, p);
            Path glare = new Path();
            // Translucent sheen just below the horizon on the right half, fading out over 6% of
            // the height.
            glare.moveTo(w * .5f, hy); glare.lineTo(w * .64f, hy + h * .06f);
            glare.lineTo(w * .8f, hy + h * .02f); glare.lineTo(w, hy + h * .01f); glare.lineTo(w, hy); glare.close();
            p.setShader(new android.graphics.LinearGradient(0, hy, 0, hy + h * .06f,
                    0x46DCE6F0, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            c.drawPath(glare, p);
            // Full-screen vertical overlay that shades top and bottom and is clear at 35% of the
            // height, like the overlay drawn over the picture.
            p.setShader(new android.graphics.LinearGradient(0, 0, 0, h,
                    new int[]{0x5A0A1423, 0x00000000, 0x3C050C18},
                    new float[]{0, .35f, 1}, android.graphics.Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p); p.setShader(null);
        }
        /** Frosted glass card: translucent #1C2E46 fill + light stroke */
        void glass(Canvas c, RectF r, float rad) {
            p.setShader(null); p.setStyle(Paint.Style.FILL);
            p.setColor(0x781C2E46); c.drawRoundRect(r, rad, rad, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f);
            p.setColor(0x46FFFFFF); c.drawRoundRect(r, rad, rad, p);
        }
        /**
         * A corner radius of half the height gives fully round ends. The text is 0.42 of the
         * height, and its baseline sits 0.17 of the height below the centre so the text looks
         * vertically centred. hi selects the accent fill and stroke.
         */
        void pill(Canvas c, RectF r, String s, boolean hi) {
            p.setShader(null);
            p.setStyle(Paint.Style.FILL); p.setColor(hi ? 0x3C00D8F0 : 0x28FFFFFF);
            c.drawRoundRect(r, r.height()/2, r.height()/2, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f);
            p.setColor(hi ? MainActivity.C_ACCENT : MainActivity.C_STROKE);
            c.drawRoundRect(r, r.height()/2, r.height()/2, p);
            text(c, s, r.centerX(), r.centerY() + r.height()*0.17f, r.height()*0.42f, MainActivity.C_TEXT, true, Paint.Align.CENTER);
        }

        /**
         * Created once and shared; text() picks NUM when bold and LABEL otherwise.
         */
        static final Typeface NUM = Typeface.create("sans-serif-medium", Typeface.NORMAL); // numerals
        static final Typeface LABEL = Typeface.create("sans-serif", Typeface.NORMAL);

        /** Number + smaller unit, aligned as one block */
        void numberUnit(Canvas c, String num, String unit, float x, float by, float numPx, int numCol, int unitCol, Paint.Align a) {
            p.setTypeface(NUM); p.setTextSize(numPx);
            float wn = p.measureText(num);
            p.setTypeface(LABEL); p.setTextSize(numPx * 0.36f);
            // An empty unit adds neither width nor gap, so the number alone is aligned.
            float wu = unit.isEmpty() ? 0 : p.measureText(unit) + numPx * .08f;
            float total = wn + wu;
            float cx = a == Paint.Align.LEFT ? x : (a == Paint.Align.RIGHT ? x - total : x - total / 2);
            text(c, num, cx, by, numPx, numCol, true, Paint.Align.LEFT);
            if (!unit.isEmpty()) text(c, unit, cx + wn + numPx * .08f, by, numPx * 0.36f, unitCol, false, Paint.Align.LEFT);
        }

        /** The info card on the left + car status on the right - only in wide layout */
        void drawInfoCards(Canvas c, int w, int h, float S) {
            // ── card left: outside temperature / climate / PM2.5 ──
            RectF left = new RectF(40*S, 225*S, 460*S, 440*S);
            // Layout in reference units times S: the left card spans 40..460 from the left edge,
            // and the right card mirrors it from the right edge.
            glass(c, left, 24*S);
            int col = 0xD2E6EEF6;
            text(c, en ? "Climate" : "อากาศ", left.left + 30*S, left.top + 44*S, 24*S, col, false, Paint.Align.LEFT);
            // The range check also filters out the MIN_VALUE sentinel, so an unread temperature
            // draws nothing.
            if (d.outTemp > -50 && d.outTemp < 70)
                numberUnit(c, String.valueOf(d.outTemp), "°C " + (en ? "outside" : "นอกรถ"),
                        left.left + 30*S, left.top + 118*S, 64*S, Color.WHITE, col, Paint.Align.LEFT);
            // 1 means on, 0 or 2 means off; any other value, including the sentinel, gives an
            // empty string.
            String airc = (d.acOn == 1) ? (en ? "A/C on" : "แอร์เปิด")
                    : (d.acOn == 0 || d.acOn == 2) ? (en ? "A/C off" : "แอร์ปิด") : "";
            // Set temperature shown only from 11 to 39 °C; the " · " separator is added only when
            // the A/C state text exists.
            String setT = (d.acTemp > 10 && d.acTemp < 40)
                    ? (airc.isEmpty() ? "" : " · ") + (en ? "set " : "ตั้ง ") + d.acTemp + "°C" : "";
            text(c, airc + setT, left.left + 30*S, left.top + 166*S, 26*S, Color.WHITE, false, Paint.Align.LEFT);
            // Readings count only from 1 to 999; the line turns the warning colour when the larger
            // valid reading is above 37.
            boolean pmOk = d.pmIn > 0 && d.pmIn < 1000, pmOkO = d.pmOut > 0 && d.pmOut < 1000;
            if (pmOk || pmOkO) {
                int worst = Math.max(pmOk ? d.pmIn : 0, pmOkO ? d.pmOut : 0);
                String pm = "PM2.5 " + (pmOk ? (en ? "in " : "ใน ") + d.pmIn : "") + (pmOk && pmOkO ? " · " : "")
                        + (pmOkO ? (en ? "out " : "นอก ") + d.pmOut : "");
                text(c, pm, left.left + 30*S, left.top + 200*S, 24*S,
                        worst > 37 ? 0xFFFFBE5A : col, false, Paint.Align.LEFT);
            }
            // ── card right: windows / tailgate / 12V battery ──
            RectF right = new RectF(w - 460*S, 225*S, w - 40*S, 440*S);
            glass(c, right, 24*S);
            text(c, en ? "Car status" : "สถานะรถ", right.left + 30*S, right.top + 44*S, 24*S, col, false, Paint.Align.LEFT);
            int open = 0, known = 0;
            // Example: win {0, 5, MIN_VALUE, 100} gives known 3 and open 2, so the text reads "2
            // window(s) open"; all unknown gives empty text.
            for (int wv : d.win) if (wv >= 0 && wv <= 100) { known++; if (wv > 2) open++; }
            String win = known == 0 ? "" : open == 0
                ? (en ? "Windows closed" : "หน้าต่างปิด")
                : (en ? open + " window(s) open" : "หน้าต่างเปิด " + open + " บาน");
            String tg = d.tailgate == 2 ? (en ? "Tailgate closed" : "ฝาท้ายปิด")
                      : (d.tailgate == 1 || d.tailgate == 3) ? (en ? "Tailgate OPEN" : "ฝาท้ายเปิดอยู่") : "";
            String v12 = d.v12 == 1 ? (en ? "12V battery OK" : "แบต 12V ปกติ")
                       : d.v12 == 0 ? (en ? "12V battery LOW" : "แบต 12V ต่ำ") : "";
            // Unknown values never count as an issue, so a car with nothing read shows "All OK".
            boolean issue = open > 0 || d.tailgate == 1 || d.tailgate == 3 || d.v12 == 0;
            text(c, issue ? (en ? "Check" : "ควรตรวจ") : (en ? "All OK" : "ปกติ"),
                    right.left + 30*S, right.top + 110*S, 44*S, issue ? 0xFFFFBE5A : 0xFF78E6A0, true, Paint.Align.LEFT);
            // The separator appears only when both the window text and the tailgate text are
            // non-empty.
            text(c, win + (win.isEmpty() || tg.isEmpty() ? "" : " · ") + tg, right.left + 30*S, right.top + 150*S, 24*S, Color.WHITE, false, Paint.Align.LEFT);
            // Average consumption is added to the 12V line only when it is a positive number, with
            // the separator only if the 12V text exists.
            text(c, v12 + (Float.isNaN(d.avgCons) || d.avgCons <= 0 ? "" : (v12.isEmpty() ? "" : " · ") + String.format(java.util.Locale.US, "%.1f kWh/100km", d.avgCons)),
                    right.left + 30*S, right.top + 180*S, 24*S, col, false, Paint.Align.LEFT);
        }

        /** tyre tile: name, pressure + temperature with a coloured status strip */
        void tyreChip(Canvas c, RectF r, boolean right, String name, float psi, int col, int temp, float S) {
            // When right is true the status strip sits at the chip's right edge and the text
            // starts 26*S in; otherwise the strip is at the left edge and the text shifts 12*S
            // further in to clear it.
            glass(c, r, 22*S);
            float sw = 6*S;
            p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(col);
            RectF strip = right ? new RectF(r.right - sw - 10*S, r.top + 20*S, r.right - 10*S, r.bottom - 20*S)
                                : new RectF(r.left + 10*S, r.top + 20*S, r.left + 10*S + sw, r.bottom - 20*S);
            c.drawRoundRect(strip, sw, sw, p);
            float l = right ? r.left + 26*S : r.left + 26*S + 12*S, y = r.top + 40*S;
            text(c, name, l, y, 24*S, 0xD2E6EEF6, false, Paint.Align.LEFT);
            // 1 psi is 0.0689476 bar: 36 psi gives 2.48 bar, while psi shows one decimal, as in
            // "36.0". Zero or unknown shows a dash.
            String v = psi <= 0 ? "–" : bar ? String.format(java.util.Locale.US, "%.2f", psi * 0.0689476f)
                                            : String.format(java.util.Locale.US, "%.1f", psi);
            numberUnit(c, v, bar ? "bar" : "psi", l, r.top + 104*S, 62*S, Color.WHITE, 0xC8DCE6F0, Paint.Align.LEFT);
            // A missing temperature draws nothing, rather than a placeholder.
            String tv = temp == Integer.MIN_VALUE ? "" : temp + "°C";
            if (!tv.isEmpty()) text(c, tv, r.right - 26*S - (right ? 12*S : 0), y, 24*S, 0xD2E6EEF6, false, Paint.Align.RIGHT);
        }

        /** Whether to show the car's single tyre temperature (only when per-wheel values are missing). */
        boolean showTempAny() { return d != null && d.tempAny > -40 && d.tempAny < 150 && (d.temps == null || d.temps[0] == Integer.MIN_VALUE); }
        /**
         * Stamps the time when the snapshot arrives on the main thread; invalidate() schedules
         * onDraw rather than drawing now.
         */
        void update(Data data) {
            d = data;
            time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new java.util.Date());
            invalidate();
        }

        /** Battery level colour */
        static int batteryColour(float b) {
            if (b < 0) return MainActivity.C_MUTED;
            if (b < 15) return MainActivity.C_DANGER;
            if (b < 30) return MainActivity.C_WARN;
            return MainActivity.C_OK;
        }

        boolean bar() { return bar; }

        /**
         * Resets the shader and style on each call because the paint is shared. Colours whose
         * weighted brightness is below 110 of 255 get a white halo; white scores 255 and gets
         * none. clearShadowLayer keeps the halo from spreading to later draws.
         */
        void text(Canvas c, String s, float x, float y, float size, int color, boolean bold, Paint.Align a) {
            p.setShader(null); p.setStyle(Paint.Style.FILL);
            p.setTextAlign(a);
            p.setTypeface(bold ? NUM : LABEL);
            p.setTextSize(size);
            p.setColor(color);
            // Dark text gets a light halo so it stays readable on the background.
            if (0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color) < 110)
                p.setShadowLayer(size * 0.1f, 0, 0, 0x8CFFFFFF);
            c.drawText(s, x, y, p);
            p.clearShadowLayer();
        }

        @Override protected void onDraw(Canvas c) {
            // Recomputed on every frame, so resizing or rotation needs no extra handling.
            int w = getWidth(), h = getHeight();
            drawScenery(c, w, h);                          // background
            // Layout numbers are in a 1000-unit-high reference; for h=720, S=0.72 and 60*S is 43.2
            // px.
            float S = h / 1000f;                           // reference height 1000
            // Examples: 1280x720 gives 1280 ≥ 1044, so the wide layout; 1024x768 gives 1024 <
            // 1113.6, so narrow.
            boolean narrow = w < 1.45f * h;                // narrow screen: smaller car, no info cards
            float cs = S * (narrow ? 0.6f : 1f);           // car drawing scale
            float tagScale = narrow ? 0.8f : 1f;           // tyre label scale

            // Header
            text(c, en ? "My car" : "รถของฉัน", 60*S, 105*S, 46*S, ink(), true, Paint.Align.LEFT);
            // Priority: no snapshot yet, then a pressure error, then the update time; the total
            // tyre temperature is added only in the wide layout.
            String sub = d == null ? (en ? "Reading…" : "กำลังอ่านค่า…")
                : d.error != null ? (en ? "Cannot read: " : "อ่านค่าไม่ได้: ") + d.error
                : (en ? "Updated " : "อัปเดต ") + time
                  + (narrow || !showTempAny() ? "" : (en ? "  ·  tyre temp (car total) " : "  ·  อุณหภูมิยาง (ค่ารวมจากรถ) ") + d.tempAny + "°C");
            text(c, sub, 60*S, 152*S, 26*S, inkSoft(), false, Paint.Align.LEFT);
            // btn unit + close + 3D
            closeBtn.set(w - 60*S - 90*S, 60*S, w - 60*S, 150*S); pill(c, closeBtn, "✕", false);
            unitBtn.set(closeBtn.left - 24*S - (narrow ? 220 : 300)*S, 60*S, closeBtn.left - 24*S, 150*S);
            pill(c, unitBtn, bar ? "bar ⇄ PSI" : "PSI ⇄ bar", true);
            view3dBtn.set(unitBtn.left - 24*S - (narrow ? 150 : 230)*S, 60*S, unitBtn.left - 24*S, 150*S);
            pill(c, view3dBtn, narrow ? "3D" : (en ? "3D view" : "มุมมอง 3D"), false);

            float cx = w / 2f;
            float carY = narrow ? h * .66f : h/2f + 60*S;
            // Layout priority: the top-view photo, else the front picture, else the drawn car;
            // car3d() is only loaded when the top photo is missing.
            Bitmap top = carTop();
            Bitmap front = top == null ? car3d() : null;
            if (top != null) drawTopPhotoLayout(c, w, h, S, narrow, top);      // top-view photo + tyre tiles
            else if (front != null) drawPictureLayout(c, w, h, S, narrow, front);
            else {
            drawCar(c, cx, carY, cs);

            // tyre labels beside each wheel (FL, RL left; FR, RR right)
            carArea.set(cx - 160*cs, carY - 380*cs, cx + 160*cs, carY + 380*cs);
            // Wheel centres relative to the car centre, in the same units as drawCar's outline.
            float wheelDx = 170*cs, wheelDyF = -205*cs, wheelDyR = 215*cs;
            float[][] pos = {
                {cx - wheelDx, carY + wheelDyF},   // FL
                {cx + wheelDx, carY + wheelDyF},   // FR
                {cx - wheelDx, carY + wheelDyR},   // RL
                {cx + wheelDx, carY + wheelDyR}};  // RR
            String[] names = en ? new String[]{"Front left","Front right","Rear left","Rear right"}
                           : new String[]{"หน้าซ้าย","หน้าขวา","หลังซ้าย","หลังขวา"};
            for (int i = 0; i < 4; i++) {
                // With no data psi is 0, which gives the dash and the muted colour.
                float psi = d == null || d.psi == null ? 0 : d.psi[i];
                int col = tyreColour(psi);
                float x = pos[i][0], y = pos[i][1];
                // tire picture (rounded rectangle) + psi-coloured border
                p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xFFD6DAE0);
                RectF tire = new RectF(x - 24*cs, y - 62*cs, x + 24*cs, y + 62*cs);
                c.drawRoundRect(tire, 16*cs, 16*cs, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6*cs); p.setColor(col);
                c.drawRoundRect(tire, 16*cs, 16*cs, p);
                // tag next to the wheel (exterior side)
                boolean leftSide = (i % 2 == 0);
                // The offset uses S, not cs, so the gap to the wheel stays the same size in both
                // layouts.
                float lx = leftSide ? x - (narrow ? 44 : 64)*S : x + (narrow ? 44 : 64)*S;
                Paint.Align align = leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT;
                text(c, names[i], lx, y - 40*S*tagScale, 28*S*tagScale, MainActivity.C_TEXT, false, align);
                String v = psi <= 0 ? "–" : bar ? String.format(java.util.Locale.US, "%.2f", psi * 0.0689476f)
                                                : String.format(java.util.Locale.US, "%.1f", psi);
                text(c, v, lx, y + 42*S*tagScale, 80*S*tagScale, col, true, align);
                int t = d == null || d.temps == null ? Integer.MIN_VALUE : d.temps[i];
                String unitTemp = (bar ? "bar" : "psi") + "   ·   " + (t == Integer.MIN_VALUE ? "–" : t + "°C");
                text(c, unitTemp, lx, y + 86*S*tagScale, 30*S*tagScale, MainActivity.C_TEXT, false, align);
            }
            }

            // Battery card (left) + range card (right)
            boolean charging = d != null && d.charging();
            // Narrow puts the card near the top at 215 units; wide anchors it 250 units above the
            // bottom and lifts it another 50 while charging to fit the extra line.
            float bl = (narrow ? 50 : 70)*S, bt = narrow ? 215*S : (h - 250*S - (charging ? 50*S : 0));
            float ts = narrow ? 0.7f : 1f;     // smaller cards on narrow screens
            float battery = d == null ? -1 : d.battery;
            int col = batteryColour(battery);
            // The card's bottom padding grows from 60 to 100 units when an extra line (charging,
            // or the narrow tyre temperature) will be drawn below the bar.
            RectF bcard = new RectF(bl - 30*S, bt - 60*S, bl + 390*S*ts,
                bt + 160*S*ts + ((narrow && showTempAny()) || charging ? 100 : 60)*S);
            glass(c, bcard, 28*S);
            text(c, en ? "Battery" : "แบตเตอรี่", bl, bt, 28*S, 0xD2E6EEF6, false, Paint.Align.LEFT);
            // %.0f rounds, so 62.6 shows "63"; unknown shows a dash.
            String pct = battery >= 0 ? String.format(java.util.Locale.US, "%.0f", battery) : "–";
            numberUnit(c, pct, "%", bl, bt + 120*S*ts, 120*S*ts, col, 0xDCE6EEF6, Paint.Align.LEFT);
            // level bar
            RectF levelBar = new RectF(bl, bt + 160*S*ts, bl + 360*S*ts, bt + 160*S*ts + 30*S);
            p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xFF192434);
            c.drawRoundRect(levelBar, 16*S, 16*S, p);
            if (d != null && d.charging()) {
                // ชาร์จอยู่: โชว์อัตรา + เวลาเข้าเต็ม ใต้แถบ
                String msg = String.format(java.util.Locale.US, "⚡ %.1f kW", d.chargeKw)
                    + (d.restH >= 0 ? String.format(java.util.Locale.US,
                        en ? " · full in %d:%02d h" : " · เต็มใน %d:%02d ชม.", d.restH, d.restM) : "");
                text(c, msg, levelBar.left, levelBar.bottom + 44*S, 25*S, 0xFF78E6A0, true, Paint.Align.LEFT);
            }
            // Shares the line under the bar with the charging text, so it appears only in the
            // narrow layout when not charging.
            if (narrow && showTempAny() && !charging)
                text(c, (en ? "Tyre temp " : "อุณหภูมิยาง ") + d.tempAny + "°C", levelBar.left,
                    levelBar.bottom + 50*S, 28*S, MainActivity.C_TEXT, false, Paint.Align.LEFT);
            // Fill width is the battery share of the bar, clamped at 100%; 62 fills 62% of the
            // bar, and zero or unknown draws no fill.
            if (battery > 0) {
                p.setColor(col);
                c.drawRoundRect(new RectF(levelBar.left, levelBar.top, levelBar.left + levelBar.width() * Math.min(battery,100) / 100f, levelBar.bottom), 16*S, 16*S, p);
            }

            // Card info left + car status right (wide layout)
            if (!narrow && d != null) drawInfoCards(c, w, h, S);

            // Mirrors the battery card's horizontal position from the right edge; unlike that
            // card, its height never grows.
            RectF rcard = new RectF(w - bl - 390*S*ts, bt - 60*S, w - bl + 30*S, bt + 160*S*ts + 60*S);
            glass(c, rcard, 28*S);
            float rx = w - bl;
            text(c, en ? "Range" : "วิ่งได้อีก", rx, bt, 28*S, 0xD2E6EEF6, false, Paint.Align.RIGHT);
            int range = d == null ? -1 : d.range;
            // Range shown only from 1 to 1999 km; anything else, including -1, shows a dash.
            String rangeS = range > 0 && range < 2000 ? String.valueOf(range) : "–";
            numberUnit(c, rangeS, "km", rx, bt + 120*S*ts, 120*S*ts, Color.WHITE, 0xDCE6EEF6, Paint.Align.RIGHT);
            // %,.0f in the US locale groups thousands, so 12345.6 shows "12,346 km".
            if (d != null && d.odo > 0)
                text(c, (en ? "Odometer " : "เลขไมล์ ") + String.format(java.util.Locale.US, "%,.0f km", d.odo),
                    rx, bt + 160*S*ts + 28*S, 26*S, MainActivity.C_TEXT, false, Paint.Align.RIGHT);
        }

        /** Top-view car photo + a tyre chip beside each wheel */
        void drawTopPhotoLayout(Canvas c, int w, int h, float S, boolean narrow, Bitmap pic) {
            // The picture height is 56% or 80% of the screen, and its width follows the picture's
            // aspect ratio. Wheel points sit 9% in from the body's sides, at 19% and 80% of its
            // height.
            float ch = narrow ? h * .56f : h * .80f;
            float cw = pic.getWidth() * ch / pic.getHeight();
            float cx = w / 2f, cy = h * (narrow ? .69f : .53f);
            RectF body = new RectF(cx - cw/2, cy - ch/2, cx + cw/2, cy + ch/2);

            p.setStyle(Paint.Style.FILL);                                // soft shadow under the car
            p.setShader(new android.graphics.RadialGradient(cx, cy, ch * .5f,
                0x3C001428, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            c.drawOval(new RectF(cx - cw*.6f, body.top, cx + cw*.6f, body.bottom), p);

            p.setShader(null); p.setFilterBitmap(true);
            c.drawBitmap(pic, null, body, p);
            // The tap area is the photo itself, so tapping the car opens the other app.
            carArea.set(body);

            // chips beside the wheels: FL/RL on the left, FR/RR on the right
            String[] names = en ? new String[]{"Front left","Front right","Rear left","Rear right"}
                                 : new String[]{"หน้าซ้าย","หน้าขวา","หลังซ้าย","หลังขวา"};
            float chipScale = narrow ? .72f : 1f;           // smaller chips on narrow screens
            float yF = body.top + ch * .19f, yR = body.top + ch * .80f;
            float[][] pos = {
                {body.left + cw * .09f, yF}, {body.right - cw * .09f, yF},    // FL, FR
                {body.left + cw * .09f, yR}, {body.right - cw * .09f, yR}};   // RL, RR
            for (int i = 0; i < 4; i++) {
                float psi = d == null || d.psi == null ? 0 : d.psi[i];
                status(psi);
                int col = tyreColour(psi);
                boolean leftSide = (i % 2 == 0);
                // chip beside the wheel, outside the body
                float chipW = 250*S*chipScale, chipH = 128*S*chipScale;
                RectF chip = leftSide
                    ? new RectF(pos[i][0] - 22*S*chipScale - chipW, pos[i][1] - chipH/2,
                                pos[i][0] - 22*S*chipScale, pos[i][1] + chipH/2)
                    : new RectF(pos[i][0] + 22*S*chipScale, pos[i][1] - chipH/2,
                                pos[i][0] + 22*S*chipScale + chipW, pos[i][1] + chipH/2);
                int t = d == null || d.temps == null ? Integer.MIN_VALUE : d.temps[i];
                // draw the chip scaled around its centre
                c.save(); c.scale(chipScale, chipScale, chip.centerX(), chip.centerY());
                RectF r = new RectF(chip.centerX() - chipW/2/chipScale, chip.centerY() - chipH/2/chipScale,
                                    chip.centerX() + chipW/2/chipScale, chip.centerY() + chipH/2/chipScale);
                tyreChip(c, r, leftSide, names[i], psi, col, t, S);
                // Pairs with save() so the scale does not affect the next chip.
                c.restore();
            }
        }

        /** Car picture layout - tyre labels placed beside the body picture */
        void drawPictureLayout(Canvas c, int w, int h, float S, boolean narrow, Bitmap pic) {
            // limit the picture width to leave room for the tyre labels
            float ch = narrow ? h * .34f : h * .45f;
            float cw = pic.getWidth() * ch / pic.getHeight();
            if (cw > (narrow ? .62f : .42f) * w) { cw = w * (narrow ? .62f : .42f); ch = pic.getHeight() * cw / pic.getWidth(); }
            float cx = w / 2f, cy = h * (narrow ? .66f : .47f);
            RectF body = new RectF(cx - cw/2, cy - ch/2, cx + cw/2, cy + ch/2);

            // ground shadow (oval) + picture
            p.setStyle(Paint.Style.FILL);
            p.setShader(new android.graphics.RadialGradient(cx, body.bottom - ch*.08f, cw*.55f,
                0x5A001428, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            c.drawOval(new RectF(cx - cw*.55f, body.bottom - ch*.20f, cx + cw*.55f, body.bottom + ch*.06f), p);
            p.setShader(null); p.setFilterBitmap(true);
            c.drawBitmap(pic, null, body, p);
            carArea.set(body);

            String[] names = en ? new String[]{"Front left","Front right","Rear left","Rear right"}
                                 : new String[]{"หน้าซ้าย","หน้าขวา","หลังซ้าย","หลังขวา"};
            // Labels sit 40 units outside the body sides, with the front row 30% of the picture
            // height above centre and the rear row 22% below.
            float gap = 40*S, chipY = cy - ch*.30f;
            float[][] pos = {
                {body.left - gap, chipY}, {body.right + gap, chipY},         // front
                {body.left - gap, cy + ch*.22f}, {body.right + gap, cy + ch*.22f}};  // rear
            float ts = narrow ? 0.72f : 1f;     // smaller labels on narrow screens
            for (int i = 0; i < 4; i++) {
                float psi = d == null || d.psi == null ? 0 : d.psi[i];
                // Uses status() rather than tyreColour, so the colours darken on the light
                // background.
                int col = status(psi);
                boolean right = (i % 2 == 1);
                float x = pos[i][0], y = pos[i][1];
                Paint.Align align = right ? Paint.Align.LEFT : Paint.Align.RIGHT;
                // status dot beside the tyre name
                p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(col);
                // Measures the name at label size so the status dot lands 18*S beyond the outer
                // end of the text.
                p.setTextSize(28*S*ts); float nw = p.measureText(names[i]);
                c.drawCircle(right ? x + nw + 18*S : x - nw - 18*S, y - 50*S*ts, 8*S*ts, p);
                // gap doubles as the vertical offset of the name above the value.
                text(c, names[i], x, y - gap*ts, 28*S*ts, inkSoft(), true, align);
                String v = psi <= 0 ? "–" : bar ? String.format(java.util.Locale.US, "%.2f", psi * 0.0689476f)
                                                : String.format(java.util.Locale.US, "%.1f", psi);
                text(c, v, x, y + 42*S*ts, 80*S*ts, col, true, align);
                int t = d == null || d.temps == null ? Integer.MIN_VALUE : d.temps[i];
                text(c, (bar ? "bar" : "psi") + "   ·   " + (t == Integer.MIN_VALUE ? "–" : t + "°C"),
                    x, y + 86*S*ts, 30*S*ts, ink(), false, align);
            }
        }

        // Closed smooth outline: L holds the right half's points, mirrored (x = -x) for the left half;
        // points are scaled by ox around (cx, cy) and joined with quadratic curves through the midpoints.
        static Path sym(float cx, float cy, float ox, float[][]L) {
            int n = L.length; float[][]P = new float[2*n][];
            for (int i = 0; i < n; i++) P[i] = L[i];
            for (int i = 0; i < n; i++) { float[]q = L[n-1-i]; P[n+i] = new float[]{ -q[0], q[1] }; }
            Path path = new Path(); int m = P.length;
            path.moveTo(cx + ox*(P[m-1][0]+P[0][0])/2, cy + ox*(P[m-1][1]+P[0][1])/2);
            for (int i = 0; i < m; i++) { float[]a = P[i], b = P[(i+1)%m];
                path.quadTo(cx + ox*a[0], cy + ox*a[1], cx + ox*(a[0]+b[0])/2, cy + ox*(a[1]+b[1])/2); }
            path.close(); return path;
        }

        /** Drawn top view of the car: body, side mirrors, dark cabin, headlights and tail light. */
        void drawCar(Canvas c, float cx, float cy, float ox) {
            // 1) shadow under the car
            p.setStyle(Paint.Style.FILL);
            // Radial shadow slightly larger than the body, drawn first so the body covers its
            // centre.
            p.setShader(new android.graphics.RadialGradient(cx, cy, 420*ox,
                0x96000000, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            c.drawOval(new RectF(cx - 230*ox, cy - 400*ox, cx + 230*ox, cy + 400*ox), p);

            // body outline, shaded across its width
            Path body = sym(cx, cy, ox, new float[][]{
                {0,-372},{70,-370},{118,-350},{142,-300},{152,-245},{156,-170},{146,-110},{140,-20},
                {146,80},{158,150},{162,230},{156,300},{138,352},{90,368},{0,372}});
            // Horizontal gradient across 320 units that is dark at both sides and light in the
            // middle, which suggests a rounded body.
            p.setShader(new android.graphics.LinearGradient(cx - 160*ox, 0, cx + 160*ox, 0,
                new int[]{0xFF6E7682, 0xFFC4CAD2, 0xFFE8EBF0, 0xFFC4CAD2, 0xFF6E7682},
                new float[]{0, .25f, .5f, .75f, 1}, android.graphics.Shader.TileMode.CLAMP));
            c.drawPath(body, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f*ox);
            p.setColor(0x78DCE6F5); c.drawPath(body, p);              // light contour

            // 2) front body lines
            p.setStrokeWidth(2f*ox); p.setColor(0x5A5A6473);
            c.drawLine(cx - 52*ox, cy - 352*ox, cx - 72*ox, cy - 210*ox, p);
            c.drawLine(cx + 52*ox, cy - 352*ox, cx + 72*ox, cy - 210*ox, p);

            // 3) side mirrors
            p.setStyle(Paint.Style.FILL); p.setColor(0xFF1E242E);
            // Each mirror is rotated 18° around its own point in opposite directions; save/restore
            // keeps the rotation from reaching later drawing.
            c.save();
            c.rotate(-18, cx - 160*ox, cy - 150*ox);
            RectF mirrorL = new RectF(cx - 190*ox, cy - 160*ox, cx - 140*ox, cy - 138*ox);
            c.drawRoundRect(mirrorL, 10*ox, 10*ox, p); c.restore();
            c.save();
            c.rotate(18, cx + 160*ox, cy - 150*ox);
            c.drawRoundRect(new RectF(cx + 140*ox, cy - 160*ox, cx + 190*ox, cy - 138*ox), 10*ox, 10*ox, p);
            c.restore();

            // 4) dark cabin / glass roof
            Path cabin = sym(cx, cy, ox, new float[][]{
                {0,-200},{60,-198},{104,-180},{116,-120},{118,-20},{116,100},{110,190},{94,262},{50,282},{0,285}});
            p.setShader(new android.graphics.LinearGradient(0, cy - 200*ox, 0, cy + 285*ox,
                new int[]{0xFF28303C, 0xFF06080C, 0xFF080A0E, 0xFF242C38},
                new float[]{0, .25f, .75f, 1}, android.graphics.Shader.TileMode.CLAMP));
            c.drawPath(cabin, p); p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(5f*ox); p.setColor(0xFF14181E);
            // cabin frame lines
            c.drawLine(cx - 112*ox, cy - 110*ox, cx - 112*ox, cy + 180*ox, p);
            c.drawLine(cx + 112*ox, cy - 110*ox, cx + 112*ox, cy + 180*ox, p);
            c.drawLine(cx - 104*ox, cy - 120*ox, cx + 104*ox, cy - 120*ox, p);
            c.drawLine(cx - 106*ox, cy + 200*ox, cx + 106*ox, cy + 200*ox, p);

            // 5) glint (diagonal)
            p.setStyle(Paint.Style.FILL);
            // Gradient runs along the triangle's diagonal so the glint fades toward the cabin's
            // centre.
            p.setShader(new android.graphics.LinearGradient(cx - 100*ox, cy - 120*ox, cx + 40*ox, cy + 60*ox,
                0x3CFFFFFF, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            Path glint = new Path();
            glint.moveTo(cx - 96*ox, cy - 112*ox); glint.lineTo(cx - 30*ox, cy - 112*ox);
            glint.lineTo(cx - 96*ox, cy + 40*ox); glint.close();
            c.drawPath(glint, p); p.setShader(null);

            // 6) LED headlights (front = top of the screen)
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(7f*ox); p.setColor(0xFFE1F5FF);
            Path led = new Path();
            led.moveTo(cx + 34*ox, cy - 368*ox);
            led.quadTo(cx + 104*ox, cy - 362*ox, cx + 134*ox, cy - 318*ox);
            c.drawPath(led, p);
            led.reset(); led.moveTo(cx - 34*ox, cy - 368*ox);
            led.quadTo(cx - 104*ox, cy - 362*ox, cx - 134*ox, cy - 318*ox);
            c.drawPath(led, p);

            // 7) tail light across the rear
            p.setColor(0xFFEF283C); p.setStrokeWidth(8f*ox);
            Path tail = new Path();
            tail.moveTo(cx - 142*ox, cy + 336*ox);
            tail.quadTo(cx, cy + 364*ox, cx + 142*ox, cy + 336*ox);
            c.drawPath(tail, p);
            p.setStrokeCap(Paint.Cap.BUTT);
        }
    }
}
