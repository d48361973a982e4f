/*
 * Drawable that paints one of COUNT asset images as a rounded square, outlined with a cyan ring
 * when constructed for listening. Decoded bitmaps sit in a static per-index cache shared by all
 * instances; a failed decode leaves the slot null and is retried on the next construction, and a
 * null bitmap paints a solid fill instead.
 */
package com.almedex.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

final class Avatar extends Drawable {
	final Bitmap bitmap;
	final boolean ring;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	int alpha = 255;

	Avatar(Context ctx, int key, boolean listening) {
		// Maps any int, negatives included, into 0..23: -1 becomes 23 and 25 becomes 1.
		key = Math.floorMod(key, COUNT);
		if (cache[key] == null) {
			try (InputStream in = ctx.getAssets().open("avatars/m" + key + ".jpg")) {
				cache[key] = BitmapFactory.decodeStream(in);
			} catch (Exception e) {/// a missing asset falls back to a solid fill
				Diag.w("avatar " + key + ": " + e);}
		}
		bitmap = cache[key];
		ring = listening;
	}

	@Override public void draw(Canvas c) {
		// Square inside the bounds, minus a 5% inset on each side
		Rect b = getBounds();
		// Example: 200x100 bounds give side 100, inset 5, a 90x90 rect at (left+5, top+5) and
		// corner radius 18.
		float side = Math.min(b.width(), b.height());
		float inset = side * 0.05f;
		RectF r = new RectF(b.left + inset, b.top + inset, b.left + side - inset, b.top + side - inset);
		float radius = r.width() * 0.20f;

		paint.setStyle(Paint.Style.FILL);
		if (bitmap != null) {
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix m = new Matrix();
			// Stretches the bitmap to fill the rect exactly, ignoring its aspect ratio, then moves
			// it to the rect's origin.
			m.setScale(r.width() / bitmap.getWidth(), r.height() / bitmap.getHeight());
					m.postTranslate(r.left, r.top);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
		} else {
			paint.setColor(0xFF1E293B);
		}
		// Applied after setColor, whose color carries its own alpha, so the stored alpha wins in
		// both branches.
		paint.setAlpha(alpha);
		c.drawRoundRect(r, radius, radius, paint);
		// Cleared so the ring stroke uses its color rather than the image.
		paint.setShader(null);

		if (ring) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(side * 0.04f);
			paint.setColor(0xFF00D8F0);
			paint.setAlpha(alpha);
			c.drawRoundRect(r, radius, radius, paint);
		}
	}

	@Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
	@Override public void setColorFilter(ColorFilter f) {}
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

	static final int COUNT = 24;
	private static final Bitmap[] cache = new Bitmap[COUNT];// decoded once per index
}
