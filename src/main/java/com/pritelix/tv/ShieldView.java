/*
 * Draws a green shield with a white check mark over a round glow, centred in the view, with all
 * geometry scaled from the view's smaller side.
 */
package com.pritelix.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/** Векторный щит с галочкой и свечением. */
final class ShieldView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    ShieldView(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Before layout the size is zero, and RadialGradient rejects a radius that is not
        // positive.
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        // For a 200×100 view s is 30, giving a shield about 51 px wide (±0.85s) and 64.5 px tall
        // (from −s to +1.15s).
        float s = Math.min(w, h) * 0.30f;  // «радиус» формы

        float glow = Math.min(w, h) * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        // The first colour covers the inner 55% of the radius and the gradient runs through the
        // other two stops to the edge.
        paint.setShader(new RadialGradient(cx, cy, glow,
                new int[]{0x5522C55E, 0x2222C55E, 0x0022C55E},
                new float[]{0.55f, 0.8f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, glow, paint);
        paint.setShader(null);

        path.reset();
        // The outline goes clockwise from the top point, with straight shoulders and two quadratic
        // curves that meet at the bottom tip.
        path.moveTo(cx, cy - s);
        path.lineTo(cx + s * 0.85f, cy - s * 0.65f);
        path.lineTo(cx + s * 0.80f, cy + s * 0.10f);
        path.quadTo(cx + s * 0.60f, cy + s * 0.85f, cx, cy + s * 1.15f);
        path.quadTo(cx - s * 0.60f, cy + s * 0.85f, cx - s * 0.80f, cy + s * 0.10f);
        path.lineTo(cx - s * 0.85f, cy - s * 0.65f);
        path.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cx, cy - s, cx, cy + s,
                0xFF4ADE80, 0xFF15803D, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        // A paint with a shader ignores its colour, so clearing it lets the white stroke below
        // show.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(s * 0.20f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path.reset();
        path.moveTo(cx - s * 0.36f, cy + s * 0.02f);
        path.lineTo(cx - s * 0.06f, cy + s * 0.32f);
        path.lineTo(cx + s * 0.42f, cy - s * 0.30f);
        canvas.drawPath(path, paint);
    }
}
