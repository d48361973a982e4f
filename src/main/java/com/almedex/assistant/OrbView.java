/*
 * Draws an animated circular assistant face whose color, ring, eyes and mouth are chosen from the
 * current state, mood, rest flag and festival. One ValueAnimator sweeps phase from 0 to 360 and
 * triggers throttled redraws, but it runs only while the state is not IDLE, so idle frames come
 * from invalidations by setState, setMood, refreshFest and the blink runnable. The blink runnable
 * starts on attach and also switches the orb to resting after REST_AFTER_MS without activity;
 * setState and an alert mood reset that clock. The festival comes from a "cfg" preference and the
 * calendar; when one is set, onDraw shrinks the face and drawFest paints an accessory inside the
 * same save/restore pair.
 */
package com.almedex.assistant;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Calendar;

/** Animated assistant orb: idle / listening / thinking / speaking states, glowing eyes and a speaking mouth. */
public class OrbView extends View {
    /**
     * State codes passed to setState; they pick the animator duration, pulse, ring style, eye
     * shape and default color.
     */
    public static final int IDLE = 0, LISTENING = 1, THINKING = 2, SPEAKING = 3;
    /**
     * Mood codes passed to setMood; most only change the look in combination with a particular
     * state.
     */
    public static final int MOOD_NONE = 0, MOOD_OK = 1, MOOD_SAD = 2, MOOD_INTERP = 3, MOOD_ALERT = 4;
    public static final int FEST_NONE = 0, FEST_CHRISTMAS = 1, FEST_NEWYEAR = 2,
            FEST_HALLOWEEN = 3, FEST_CNY = 4, FEST_VALENTINE = 5, FEST_SONGKRAN = 6,
            FEST_MOTHER = 7, FEST_LOY = 8;
    /**
     * Set on attach and by refreshFest; any value other than FEST_NONE shrinks the face and adds a
     * drawFest accessory.
     */
    int fest = FEST_NONE;

    /** after this much uninterrupted idle, the orb closes its eyes */
    static final long REST_AFTER_MS = 10 * 60 * 1000;
    /**
     * Uptime of the last setState call or alert mood; blink compares it against REST_AFTER_MS.
     */
    long activeAt = SystemClock.uptimeMillis();
    boolean resting = false;

    /**
     * Used only by drawFest, which resets its style on every call.
     */
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    int state = IDLE;
    int mood = MOOD_NONE;
    final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint faint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch rectangle reused for the ring arcs and the lens oval, reset before each use so
     * onDraw avoids allocating.
     */
    final RectF r = new RectF();
    /**
     * Shared by the eyes, mouth and drawFest; every shape calls reset first so earlier segments
     * are not redrawn.
     */
    final Path path = new Path();
    final ValueAnimator anim;
    /**
     * phase is the animator angle in degrees; level is the clamped 0..1 input level, read only in
     * LISTENING.
     */
    float phase = 0, level = 0;
    /**
     * Uptime of the last invalidate issued by the animator listener, used for throttling.
     */
    long lastFrame = 0;

    public OrbView(Context c) {
        super(c);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeCap(Paint.Cap.ROUND);
        glow.setStyle(Paint.Style.STROKE);
        eye.setStyle(Paint.Style.STROKE); eye.setStrokeCap(Paint.Cap.ROUND); eye.setStrokeJoin(Paint.Join.ROUND);
        eye.setColor(Color.WHITE);
        faint.setStyle(Paint.Style.STROKE);
        // A linear 0..360 sweep that repeats forever; setState changes only its duration, so one
        // revolution takes 1.5 s when thinking and 3 s when speaking.
        anim = ValueAnimator.ofFloat(0, 360);
        anim.setDuration(6000); anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(v -> {
            phase = (float) v.getAnimatedValue();
            // throttle redraws: ~15fps when idle, ~30fps otherwise
            long now = SystemClock.uptimeMillis();
            int frame = state == IDLE ? 66 : 33;
            // For example, with a 33 ms frame, an update 20 ms after the last redraw updates phase
            // but does not invalidate; the next one at 40 ms does.
            if (now - lastFrame >= frame) { lastFrame = now; invalidate(); }
        });
        // pause has no effect on an unstarted animator, so it is started first; after that,
        // setState's isPaused check and resume work.
        anim.start(); anim.pause(); // paused until a non-idle state is set
    }

    {
        // software layer, needed for the BlurMaskFilter glow
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Radius the cached blur was built for; -1 forces the filter to be created on the first draw.
     */
    float blurR = -1;
    BlurMaskFilter blur;

    // Chinese New Year and Loy Krathong dates (yyyy-MM-dd)
    static final String[] CNY = {"2027-02-06","2028-01-26"};
    static final String[] LOY = {"2026-11-24"};

    /**
     * Parses each yyyy-MM-dd string at fixed character offsets into a clone of today (same time
     * zone) set to noon on that date. It then rounds the millisecond gap to whole days and returns
     * true if today lies from back days before to fwd days after that date. Example: today
     * 2027-02-04 noon against 2027-02-06 gives days = -2, which passes with back = 2. Rounding
     * absorbs leftover minutes and daylight-saving hour shifts.
     */
    static boolean near(Calendar today, String[] dateStrs, int back, int fwd) {
        for (String ds : dateStrs) {
            Calendar d = (Calendar) today.clone();
            d.set(Integer.parseInt(ds.substring(0,4)), Integer.parseInt(ds.substring(5,7))-1,
                  Integer.parseInt(ds.substring(8,10)), 12, 0, 0);
            long days = Math.round((today.getTimeInMillis() - d.getTimeInMillis()) / 86_400_000.0);
            if (days >= -back && days <= fwd) return true;
        }
        return false;
    }

    /**
     * Returns FEST_NONE when the fest_look preference is off (it defaults to on). Otherwise the
     * checks run in a fixed order and the first match wins; months are converted to 1-based, and
     * every range includes both ends.
     */
    static int festToday(android.content.Context c) {
        if (!c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getBoolean("fest_look", true)) return FEST_NONE;
        Calendar today = Calendar.getInstance();
        int m = today.get(Calendar.MONTH) + 1, d = today.get(Calendar.DAY_OF_MONTH);
        // fixed-date specials first
        if (m == 12 && d >= 22 && d <= 26) return FEST_CHRISTMAS;
        // This window wraps the year end: it covers 29–31 December and 1–2 January.
        if ((m == 12 && d >= 29) || (m == 1 && d <= 2)) return FEST_NEWYEAR;
        if ((m == 10 && d >= 29) || (m == 11 && d == 1)) return FEST_HALLOWEEN;
        today.set(Calendar.HOUR_OF_DAY, 12); // day math divides by 24h, compare noon to noon
        // Chinese New Year matches from two days before to two days after a listed date. Because
        // it is checked before Valentine, it would win if the two windows ever overlapped.
        if (near(today, CNY, 2, 2)) return FEST_CNY;
        if (m == 2 && d >= 13 && d <= 15) return FEST_VALENTINE;
        if (m == 4 && d >= 12 && d <= 16) return FEST_SONGKRAN;
        if (m == 8 && d >= 11 && d <= 13) return FEST_MOTHER;
        // Loy Krathong matches from one day before to one day after its listed date.
        if (near(today, LOY, 1, 1)) return FEST_LOY;
        return FEST_NONE;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any pending blink is removed before posting, so detaching and reattaching never leaves
        // two blink loops running.
        removeCallbacks(blink);
        postDelayed(blink, 2500);
        fest = festToday(getContext());
    }
    /**
     * Recomputes the festival and redraws only when it changed; postInvalidate allows the call
     * from a non-UI thread.
     */
    public void refreshFest() {
        int f = festToday(getContext());
        if (f != fest) { fest = f; postInvalidate(); }
    }

    boolean blinking = false;
    /**
     * A self-rescheduling loop. When enough idle time has passed it first decides whether to start
     * resting. Otherwise, while idle and awake, it closes the eyes for 140 ms and then schedules
     * itself again 3.5 to 6 seconds later.
     */
    final Runnable blink = new Runnable() {
        @Override public void run() {
            if (!isAttachedToWindow()) return; // off-screen: stop scheduling
            // rest after a long idle stretch (not while MOOD_INTERP is shown)
            if (state == IDLE && !resting && mood != MOOD_INTERP
                    && SystemClock.uptimeMillis() - activeAt > REST_AFTER_MS) {
                resting = true; invalidate();
            }
            // Resting may have been set just above, so no blink happens in the run where rest
            // begins.
            if (state == IDLE && !resting) {
                blinking = true; invalidate();
                postDelayed(() -> { blinking = false; invalidate(); }, 140);
            }
            // The loop is rescheduled in every state, so blinking resumes without a restart once
            // the orb returns to idle.
            postDelayed(this, 3500 + (long)(Math.random() * 2500));
        }
    };
    @Override protected void onDetachedFromWindow() {
        // Cancelling stops frame updates and removing the callback ends the blink loop, which also
        // guards itself with isAttachedToWindow.
        anim.cancel(); removeCallbacks(blink); super.onDetachedFromWindow();
    }

    public void setState(int s) {
        // Every state change counts as activity, so it wakes a resting orb and restarts the idle
        // timer.
        state = s; activeAt = SystemClock.uptimeMillis(); resting = false;
        // A shorter duration makes phase advance faster. For example, the thinking arcs turn by
        // phase*2, which is two full turns every 1.5 s.
        anim.setDuration(s == THINKING ? 1500 : s == LISTENING ? 2500 : s == SPEAKING ? 3000 : 8000);
        // Clears level outside LISTENING so that a stale input level cannot widen the ring or eyes
        // later.
        if (s != LISTENING) level = 0;
        // stop animating while idle; a detach cancels the animator, so it starts again here
        if (s == IDLE) anim.pause(); else if (!anim.isStarted()) anim.start(); else if (anim.isPaused()) anim.resume();
        invalidate();
    }
    public void setMood(int m) {
        // Only an alert resets the idle timer; other moods just change the look.
        if (m == MOOD_ALERT) { activeAt = SystemClock.uptimeMillis(); resting = false; } // an alert wakes the orb
        if (mood != m) { mood = m; postInvalidate(); }
    }
    /**
     * Clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0. No invalidate is issued; the next
     * animator frame picks the value up.
     */
    public void setLevel(float l) { level = Math.max(0, Math.min(1, l)); }

    /**
     * Priority order, first match wins: an alert beats everything, then idle rest, then
     * mood-and-state combinations, then the idle festival tints, and finally the per-state
     * default.
     */
    int color() {
        if (mood == MOOD_ALERT) return Color.rgb(255, 90, 60);
        if (resting && state == IDLE) return Color.rgb(70, 110, 140); // resting: dim cold blue
        if (mood == MOOD_OK && state == SPEAKING) return Color.rgb(61, 220, 132);
        if (mood == MOOD_SAD && state == SPEAKING) return Color.rgb(255, 154, 60);
        if (mood == MOOD_INTERP && (state == IDLE || state == SPEAKING)) return Color.rgb(169, 139, 255);
        if (state == IDLE && fest == FEST_VALENTINE) return Color.rgb(255, 122, 168); // pink
        if (state == IDLE && fest == FEST_LOY) return Color.rgb(255, 194, 74);        // krathong glow
        switch (state) {
            case LISTENING: return Color.rgb(0, 229, 255);
            case THINKING: return Color.rgb(255, 176, 32);
            case SPEAKING: return Color.rgb(80, 160, 255);
            default: return Color.rgb(0, 190, 220);
        }
    }
    /**
     * Keeps the RGB channels of c and replaces only its alpha with a.
     */
    static int alpha(int c, int a) {
        return Color.argb(a, Color.red(c), Color.green(c), Color.blue(c));
    }

    @Override protected void onDraw(Canvas canvas) {
        // R is half the shorter side minus a 4 px margin, so the glow stays inside the view.
        float w = getWidth(), h = getHeight(), cx = w/2f, cy = h/2f, R = Math.min(w, h)/2f - 4;
        int col = color();
        if (fest != FEST_NONE) {
            // scaled down toward the bottom so the decoration fits above the orb
            canvas.save();
            // The pivot is the bottom centre, so the face shrinks downward and leaves room above
            // it for the accessory.
            canvas.scale(0.78f, 0.78f, cx, h - 2);
        }

        double rad = Math.toRadians(phase);
        // pulse runs from 0.55 to 1.0 with the level when listening (level 0.5 gives 0.775) and is
        // fixed at 0.8 when idle. In other states it is 0.75 ± 0.25 on a sine of 8 cycles per turn
        // when speaking, or 3 cycles per turn when thinking.
        float pulse = state == LISTENING ? 0.55f + level * 0.45f
                : state == IDLE ? 0.8f
                : (float)(0.75 + 0.25 * Math.sin(rad * (state == SPEAKING ? 8 : 3)));

        // dark circular face
        core.setShader(new RadialGradient(cx, cy, R,
                new int[]{Color.argb(240, 8, 24, 36), Color.argb(230, 3, 10, 16)}, null, Shader.TileMode.CLAMP));
        // The shader is cleared right after drawing so the core paint does not keep a gradient
        // tied to the old centre.
        canvas.drawCircle(cx, cy, R*0.86f, core); core.setShader(null);
        // glow
        glow.setStrokeWidth(R*0.12f); glow.setColor(alpha(col, (int)(110*pulse)));
        // The blur filter is rebuilt only when R changes, so a fixed size allocates it once; glow
        // alpha is 110*pulse, for example 88 when idle.
        if (blurR != R) { blurR = R; blur = new BlurMaskFilter(R*0.12f, BlurMaskFilter.Blur.NORMAL); }
        glow.setMaskFilter(blur); canvas.drawCircle(cx, cy, R*0.86f, glow);
        glow.setMaskFilter(null);
        // ring, with rotating arcs while thinking
        float br = 0.84f + (state == LISTENING ? level*0.04f : state == SPEAKING ? pulse*0.02f : 0);
        ring.setStrokeWidth(R*0.09f); ring.setColor(alpha(col, 240));
        r.set(cx - R*br, cy - R*br, cx + R*br, cy + R*br);
        if (state == THINKING) {
            // Thinking draws a dim full track and then two bright 120° arcs on opposite sides that
            // rotate with phase.
            ring.setColor(alpha(col, 70)); canvas.drawCircle(cx, cy, R*br, ring);
            ring.setColor(alpha(col, 245));
            canvas.drawArc(r, phase*2, 120, false, ring);
            canvas.drawArc(r, phase*2+180, 120, false, ring);
        } else {
            canvas.drawCircle(cx, cy, R*br, ring);
        }

        if (mood == MOOD_INTERP) {
            // faint eye outline and scan lines
            faint.setStrokeWidth(Math.max(1.5f, R*0.025f)); faint.setColor(alpha(col, 80));
            // Reuses r for the lens oval; the ring arcs above no longer need it.
            r.set(cx - R*0.34f, cy - R*0.7f, cx + R*0.34f, cy + R*0.7f);
            canvas.drawOval(r, faint);      // the lens
            canvas.drawLine(cx - R*0.68f, cy, cx + R*0.68f, cy, faint); // aperture slit
            canvas.drawLine(cx - R*0.56f, cy - R*0.36f, cx + R*0.56f, cy - R*0.36f, faint);
            canvas.drawLine(cx - R*0.56f, cy + R*0.36f, cx + R*0.56f, cy + R*0.36f, faint);
        }

        // eyes
        float eyeOffx = R*0.22f, eyeY = cy - R*0.04f;
        // The happy and sad eye shapes appear only while speaking; in other states these moods
        // affect only the color.
        boolean happy = mood == MOOD_OK && state == SPEAKING;
        boolean sad = mood == MOOD_SAD && state == SPEAKING;
        if (happy || sad) {
            eye.setStrokeWidth(R*0.10f);
            for (int side = -1; side <= 1; side += 2) {
                float ex = cx + side*eyeOffx, ey = eyeY;
                path.reset();
                if (happy) {
                    path.moveTo(ex-R*0.12f, ey+R*0.05f);
                    // The control point sits above the end points, so each eye bends upward into a
                    // caret.
                    path.quadTo(ex, ey-R*0.13f, ex+R*0.12f, ey+R*0.05f);
                } else {
                    // Mirrored slants raise the inner end of each eye, since screen y grows
                    // downward.
                    path.moveTo(ex-R*0.12f, ey + (side<0? R*0.05f : -R*0.03f));
                    path.lineTo(ex+R*0.12f, ey + (side<0? -R*0.03f : R*0.05f));
                }
                canvas.drawPath(path, eye);
            }
        } else {
            eye.setStrokeWidth(R*0.15f);
            // eh is half the eye height: 0.15R to 0.20R with the level when listening, 0.08R when
            // thinking, 0.11R otherwise.
            float eh = state == LISTENING ? R*(0.15f + level*0.05f)
                    : state == THINKING ? R*0.08f : R*0.11f;
            float sx = 0, sy = 0; // pupil offset while thinking
            if (state == THINKING) { sx = R*0.08f; sy = -R*0.14f; }
            if (mood == MOOD_ALERT) eh = R*0.17f; // wide-eyed startled
            // Applied after the alert size, so a blink while idle still shuts the eyes to a
            // near-flat line.
            if (blinking && state == IDLE) eh = R*0.005f;
            if (resting && state == IDLE && mood != MOOD_ALERT) {
                // drawn closed: two short horizontal lines
                eye.setStrokeWidth(R*0.08f);
                for (int side = -1; side <= 1; side += 2) {
                    float ex = cx + side*eyeOffx, ey = eyeY + R*0.03f;
                    canvas.drawLine(ex-R*0.09f, ey, ex+R*0.09f, ey, eye);
                }
                // -1 is a sentinel that skips the vertical eyes, because the closed-eye lines were
                // already drawn.
                eh = -1;
            }
            // Draws each eye as a vertical stroke of half-height eh, shifted by the thinking pupil
            // offset.
            if (eh >= 0) {
                for (int side = -1; side <= 1; side += 2) {
                    float ex = cx + side*eyeOffx + sx;
                    float ey = eyeY + sy;
                    canvas.drawLine(ex, ey - eh, ex, ey + eh, eye);
                }
            }
        }
        // speaking mouth (animated smile)
        if (state == SPEAKING) {
            // The mouth reuses the eye paint with a thinner stroke.
            eye.setStrokeWidth(R*0.06f);
            float mw = R*0.13f, my = cy + R*0.30f;
            // open is the curve's control offset: negative bends the mouth into a frown, happy
            // keeps a fixed smile, and otherwise it moves from 0.04R to 0.12R at 8 cycles per
            // turn, in step with the speaking pulse.
            float open = sad ? -R*0.08f : happy ? R*0.12f :
                    R*(0.04f + 0.08f*(float)Math.abs(Math.sin(rad*8)));
            path.reset(); path.moveTo(cx-mw, my); path.quadTo(cx, my+open, cx+mw, my);
            canvas.drawPath(path, eye);
        }
        // festival decoration
        if (fest != FEST_NONE) {
            drawFest(canvas, cx, cy, R);
            // Matches the save made before the shrink, so the scale is undone after the accessory
            // is drawn.
            canvas.restore();
        }
    }

    /** Flat vector accessory drawn in a fixed 240-unit space, scaled to the orb radius. */
    void drawFest(Canvas canvas, float cx, float cy, float R) {
        // Design width of the accessory space; midX below is its horizontal centre at 120 units.
        final float designW = 240f;
        // 56 design units map to the ring radius R*0.84; for example, R = 100 gives s = 1.5, so
        // the 240-unit space spans 360 px.
        float s = (R * 0.84f) / 56f;
        canvas.save();
        // Puts design x = 120 on the face centre and design y = 92 at cy, so shapes drawn at
        // design y 0 to 68 sit on the upper half of the face.
        canvas.translate(cx - s*designW/2f, cy - 92f*s);
        canvas.scale(s, s);
        // The style is reset to FILL because the New Year branch leaves the paint in STROKE.
        fill.setStyle(Paint.Style.FILL); path.reset();
        float midX = designW/2f;
        if (fest == FEST_CHRISTMAS) {
            fill.setColor(Color.rgb(216, 52, 63));           // Santa hat
            path.moveTo(midX-42, 50); path.quadTo(100, 0, 150, 10);
            path.quadTo(172, 18, 166, 46); path.quadTo(midX, 30, midX-42, 50); path.close();
            canvas.drawPath(path, fill);
            fill.setColor(Color.WHITE);
            path.reset(); path.moveTo(midX-52, 50); path.quadTo(midX, 28, midX+52, 50);
            path.lineTo(midX+52, 62); path.quadTo(midX, 40, midX-52, 62); path.close();
            canvas.drawPath(path, fill);
            canvas.drawCircle(midX+36, 12, 10, fill);          // pompom
        } else if (fest == FEST_NEWYEAR) {
            fill.setColor(Color.rgb(255, 204, 51));           // party hat
            path.moveTo(96, 40); path.lineTo(120, 4); path.lineTo(144, 40); path.close();
            canvas.drawPath(path, fill);
            fill.setColor(Color.rgb(255, 111, 168));
            canvas.drawCircle(120, 6, 6, fill);
            // Switches to stroke for the confetti lines; the next drawFest call restores the fill
            // style.
            fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(4); fill.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(106, 26, 134, 32, fill);          // confetti strokes
            canvas.drawLine(112, 16, 130, 20, fill);
        } else if (fest == FEST_CNY) {
            fill.setColor(Color.rgb(231, 184, 74));           // lantern: gold hanger and caps
            canvas.drawRect(176, 22, 180, 30, fill);
            canvas.drawRect(170, 29, 186, 33, fill);
            canvas.drawRect(170, 56, 186, 60, fill);
            fill.setColor(Color.rgb(216, 58, 58));            // red lantern body
            canvas.drawOval(new RectF(midX+46, 30, midX+70, 58), fill);
        } else if (fest == FEST_VALENTINE) {
            fill.setColor(Color.rgb(255, 92, 138));           // heart
            path.moveTo(176, 58); path.cubicTo(160, 46, 162, 32, 171, 34);
            path.quadTo(175, 35, 176, 40); path.quadTo(177, 35, 181, 34);
            path.cubicTo(190, 32, 192, 46, 176, 58); path.close();
            canvas.drawPath(path, fill);
        } else if (fest == FEST_SONGKRAN) {
            fill.setColor(Color.WHITE);                        // flower: five petals + center
            float[][] dots = {{70,40},{80,47},{76,58},{64,58},{60,47}};
            for (float[] dp : dots) canvas.drawCircle(dp[0], dp[1], 9, fill);
            fill.setColor(Color.rgb(255, 210, 63));
            canvas.drawCircle(70, 50, 6, fill);
        } else if (fest == FEST_MOTHER) {
            fill.setColor(Color.WHITE);                        // white jasmine
            canvas.drawCircle(midX+50, 34, 7, fill);
            canvas.drawCircle(midX+62, 40, 7, fill);
            canvas.drawCircle(midX+52, 47, 7, fill);
            fill.setColor(Color.rgb(200,230,160));             // green glint
            canvas.drawCircle(midX+56, 40, 3, fill);
        } else if (fest == FEST_LOY) {
            fill.setColor(Color.rgb(47, 138, 76));             // banana-leaf bowl
            path.moveTo(midX+44, 56); path.quadTo(midX+58, 68, midX+72, 56); path.close();
            canvas.drawPath(path, fill);
            fill.setColor(Color.rgb(245, 230, 200));           // small candle on the rim
            canvas.drawRect(midX+56, 40, midX+60, 54, fill);
            fill.setColor(Color.rgb(255, 176, 32));            // flame
            canvas.drawOval(new RectF(midX+53, 26, midX+63, 42), fill);
        } else if (fest == FEST_HALLOWEEN) {
            fill.setColor(Color.rgb(255, 138, 31));           // pumpkin
            canvas.drawOval(new RectF(164, 34, 192, 56), fill);
            fill.setColor(Color.rgb(74, 140, 60));
            canvas.drawRect(176, 27, 180, 36, fill);
            fill.setColor(Color.rgb(60, 30, 10));             // face
            // Two closed triangles are added as subpaths and filled with a single drawPath call.
            path.moveTo(170, 44); path.lineTo(174, 39); path.lineTo(178, 44); path.close();
            path.moveTo(178, 44); path.lineTo(182, 39); path.lineTo(186, 44); path.close();
            canvas.drawPath(path, fill);
        }
        // Matches the save at the start of drawFest, undoing its translate and scale before
        // onDraw's own restore.
        canvas.restore();
    }
}
