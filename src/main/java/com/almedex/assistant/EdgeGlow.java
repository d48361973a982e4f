/*
 * Draws a full-size vertical gradient overlay that is transparent at the top and tinted at the
 * bottom. The tint's strength follows a breathing curve that is picked by state. setState and
 * setLevel only store values and trigger a redraw. Each onDraw pass eases the displayed intensity
 * towards on or off, then reposts itself about every 33 ms. The loop stops only once the state is
 * 0 and the intensity has faded to zero.
 */
package com.almedex.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/**
 * A breathing light that fades in towards the bottom edge of the view, in
 * state colours: cyan while listening, amber while thinking, blue while
 * speaking. Level-reactive while listening (driven by the mic level).
 */
public class EdgeGlow extends View {

    int state = 0;                       // 0=hidden 1=listening 2=thinking 3=speaking
    final Paint paint = new Paint();
    /**
     * Used only while state is 1; every other state resets it to 0.
     */
    float level;                         // 0..1, from the mic while listening
    /**
     * Each frame adds 0.15 while on and takes 0.08 while off, clamped to 0..1. From 0 it reaches
     * full after 7 frames, and from full it fades out over 13 frames.
     */
    float shown;                         // animated intensity, 0..1
    /**
     * Posted from onDraw to schedule the next frame, which keeps the animation running with no
     * timer.
     */
    final Runnable tick = this::invalidate;

    public EdgeGlow(Context c) {
        super(c);
    }

    public void setState(int s) {
        state = s;
        // Becoming visible lets the draw loop restart even after the view was hidden elsewhere.
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        if (s != OrbView.LISTENING) level = 0;
        invalidate();
    }

    public void setLevel(float l) {
        // Clamps to 0..1 so the listening alpha can never exceed the 230 cap. It does not
        // invalidate, because the running frame loop picks the value up.
        level = Math.max(0, Math.min(1, l));
    }

    int color() {
        switch (state) {
            case OrbView.LISTENING:
                return Color.rgb(0, 229, 255);    // cyan: listening
            case OrbView.THINKING:
                return Color.rgb(255, 176, 32);   // amber: thinking
            case OrbView.SPEAKING:
                return Color.rgb(80, 160, 255);   // blue: speaking
            default:
                // Used for state 0 during the fade-out frames, and for any unknown state.
                return Color.rgb(0, 190, 220);    // cyan
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean on = state != OrbView.IDLE;
        shown = Math.max(0, Math.min(1, shown + (on ? 0.15f : -0.08f)));
        // Ends the frame loop: returning before postOnAnimationDelayed means no further tick is
        // scheduled until setState invalidates again.
        if (!on && shown == 0) return;

        float w = getWidth(), h = getHeight();
        double t = SystemClock.uptimeMillis() / 1000.;
        float breath;
        if (state == OrbView.LISTENING) {
            // Ranges from 0.45 when silent to 1.0 at full level. For example, level 0.5 gives
            // 0.725, and with shown at 1 the bottom alpha becomes 166.
            breath = 0.45f + level * 0.55f;                         // mic-reactive
        } else if (state == OrbView.THINKING) {
            // One cycle per second, swinging between 0.2 and 0.9.
            breath = (float) (0.55 + Math.sin(t * 2 * Math.PI) * 0.35);
        } else {
            // One cycle every two seconds, between 0.45 and 0.85. This branch also runs for state
            // 0 while fading out.
            breath = (float) (0.65 + Math.sin(t * Math.PI) * 0.2);
        }
        float a = shown * breath;

        int c = color();
        int clear = Color.argb(0, Color.red(c), Color.green(c), Color.blue(c));
        int full = Color.argb((int) (230 * a), Color.red(c), Color.green(c), Color.blue(c));
        // A new shader is built every frame because both the height and the alpha can change.
        // CLAMP has no effect since the gradient spans exactly the view height.
        paint.setShader(new LinearGradient(0, 0, 0, h, clear, full, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);

        postOnAnimationDelayed(tick, 33);
    }
}
