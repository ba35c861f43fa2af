/*
 * Draws a round profile avatar: a shadowed, glowing gold ring around a dark disc, with either a
 * centre-cropped photo or one capital letter inside, and a small corner badge picked by the state.
 * Callers set the content with setAvatar and the badge and accent colour with setState. Both only
 * store fields and invalidate; onDraw rebuilds every shader from the current size, state and pulse
 * on each frame. A one-shot animator briefly brightens the glow. It starts on attach and on each
 * real state change while attached, and it is cancelled on detach.
 */
package com.pritelix.tv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

final class ProfileAvatarView extends View {
    /**
     * These values are passed to setState. Any value outside 0..5 gets the guest look: a grey
     * accent and a dark badge with "?".
     */
    static final int STATE_GUEST = 0;
    static final int STATE_PREMIUM = 1;
    static final int STATE_EXPIRED = 2;
    static final int STATE_NO_SUB = 3;
    static final int STATE_SIMPLE = 4;
    static final int STATE_ADMIN = 5;

    /**
     * There is one Paint per drawn layer, reused across frames. onDraw replaces or clears each
     * shader on every pass, so nothing is allocated for the paints themselves.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint baseRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeGlyph = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * When this is null or recycled, the initial letter is drawn instead.
     */
    private Bitmap photo;
    /**
     * This holds one upper-cased character. It keeps its previous value when setAvatar gets a null
     * or empty letter.
     */
    private String initial = "E";
    private int state = STATE_GUEST;
    private ValueAnimator pulseAnimator;
    /**
     * This is the latest animator value in 0..1 and scales the glow alpha. After a cancel it keeps
     * whatever value it had reached.
     */
    private float pulse;

    ProfileAvatarView(Context context) {
        super(context);
        init();
    }

    ProfileAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A software layer lets the shadow layers on shadowPaint and badgePaint render on circles,
        // which hardware rendering does not support on every API level.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        baseRingPaint.setStyle(Paint.Style.STROKE);
        // The dark base stroke (3.6dp) is wider than the gold stroke (2.6dp), so it shows as an
        // outline on both sides of the gold ring.
        baseRingPaint.setStrokeWidth(dp(3.6f));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(2.6f));
        ringLightPaint.setStyle(Paint.Style.STROKE);
        ringLightPaint.setStrokeWidth(dp(1.1f));
        ringLightPaint.setStrokeCap(Paint.Cap.ROUND);
        letterPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        letterPaint.setTextAlign(Paint.Align.CENTER);
        badgeGlyph.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        badgeGlyph.setTextAlign(Paint.Align.CENTER);
        // These make the view able to take D-pad focus and clicks.
        setClickable(true);
        setFocusable(true);
    }

    void setAvatar(Bitmap bitmap, String letter) {
        photo = bitmap;
        // Only the first character is kept, upper-cased with Locale.ROOT so the result does not
        // depend on the device locale; "anna" becomes "A". Passing a null bitmap switches back to
        // letter mode.
        if (letter != null && !letter.isEmpty()) initial = letter.substring(0, 1).toUpperCase(Locale.ROOT);
        invalidate();
    }

    void setState(int nextState) {
        // Setting the same state again is a no-op, so repeated calls do not restart the pulse.
        if (state == nextState) return;
        state = nextState;
        invalidate();
        pulse();
    }

    void pulse() {
        // Before attach there is no window to animate in. onAttachedToWindow calls this again, so
        // a state set before attach still gets one pulse.
        if (!isAttachedToWindow()) return;
        // The previous run is cancelled so that only one animator writes pulse at a time.
        if (pulseAnimator != null) pulseAnimator.cancel();
        // The value goes 0 → 1 → 0 over 1100 ms, so the glow swells and returns to rest. The
        // decelerate curve spans the whole run.
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f, 0f);
        pulseAnimator.setDuration(1100);
        pulseAnimator.setInterpolator(new DecelerateInterpolator());
        pulseAnimator.addUpdateListener(animation -> {
            pulse = (float) animation.getAnimatedValue();
            invalidate();
        });
        pulseAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        pulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling first stops the update callbacks from invalidating the view after it leaves
        // the window.
        if (pulseAnimator != null) pulseAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Drawing is skipped until the view has been laid out with a nonzero size.
        if (width <= 0 || height <= 0) return;

        float cx = width / 2f;
        float cy = height / 2f - dp(0.8f);
        // With a 48dp square at density 2 (96 px), outerR = 48 − 2.4 = 45.6, ringR = 45.6 − 8.4 =
        // 37.2 and innerR = 37.2 − 5.2 = 32 px.
        float outerR = Math.min(width, height) / 2f - dp(1.2f);
        float ringR = outerR - dp(4.2f);
        float innerR = ringR - dp(2.6f);
        // The accent tints both the glow and the letter: gold for admin, premium and simple, red
        // for expired, grey otherwise.
        int accent = state == STATE_ADMIN || state == STATE_PREMIUM || state == STATE_SIMPLE ? Theme.gold
                : (state == STATE_EXPIRED ? 0xffe06a6a : 0xff8a93a5);
        // At the peak pulse of 1, pulseAmount is 1.3, so the glow alphas rise from 62 and 20 to
        // 142 and 46.
        float pulseAmount = pulse * 1.3f;

        shadowPaint.setColor(0xff05070d);
        // The shadow comes from the circle's own 1.6dp downward shift plus the layer's 3.2dp
        // offset. It is cleared so it applies only to this circle.
        shadowPaint.setShadowLayer(dp(6), 0, dp(3.2f), 0x99000000);
        canvas.drawCircle(cx, cy + dp(1.6f), innerR, shadowPaint);
        shadowPaint.clearShadowLayer();

        // The glow is transparent inside 55% of outerR, peaks at 78% and fades to nothing at the
        // edge, so it shows as a halo around the ring.
        glowPaint.setShader(new RadialGradient(cx, cy, outerR,
                new int[]{withAlpha(accent, 0), withAlpha(accent, (int) (62 * (1f + pulseAmount))),
                        withAlpha(accent, (int) (20 * (1f + pulseAmount))), withAlpha(accent, 0)},
                new float[]{0.55f, 0.78f, 0.90f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, outerR, glowPaint);

        baseRingPaint.setColor(0x73000000);
        canvas.drawCircle(cx, cy, ringR, baseRingPaint);

        // The ring uses the same diagonal gold gradient in every state, light at the top-left and
        // dark at the bottom-right.
        ringPaint.setShader(new LinearGradient(cx - ringR, cy - ringR, cx + ringR, cy + ringR,
                new int[]{0xfffff0c0, 0xffffd36b, 0xffb27a16, 0xff6e430a},
                new float[]{0f, 0.32f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, ringR, ringPaint);
        ringPaint.setShader(null);

        ringLightPaint.setColor(0xd9ffffff);
        // Angles run clockwise from three o'clock, so the arc from 196° to 300° puts a highlight
        // on the upper-left of the ring.
        canvas.drawArc(cx - ringR, cy - ringR, cx + ringR, cy + ringR, 196f, 104f, false, ringLightPaint);

        // The gradient centre is offset to the upper-left, and its radius of 1.45 × innerR lets
        // the far edge reach the darkest stop.
        discPaint.setShader(new RadialGradient(cx - innerR * 0.34f, cy - innerR * 0.40f, innerR * 1.45f,
                new int[]{0xff24324c, 0xff0b1526, 0xff03060b},
                new float[]{0f, 0.50f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, innerR, discPaint);
        discPaint.setShader(null);

        canvas.save();
        clipToCircle(canvas, cx, cy, innerR);
        // The shade centre sits low in the disc. Points farther than about 0.58 × innerR from it
        // darken toward 80% black, and CLAMP keeps that colour beyond the radius.
        shadePaint.setShader(new RadialGradient(cx, cy + innerR * 0.65f, innerR * 1.05f,
                new int[]{0x00000000, 0x00000000, 0xcc000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, innerR, shadePaint);
        shadePaint.setShader(null);
        canvas.restore();

        // A recycled bitmap cannot be drawn, so it falls through to the letter.
        if (photo != null && !photo.isRecycled()) {
            BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            float size = innerR * 2f;
            // The larger scale makes the shorter side fill the diameter (centre-crop). With innerR
            // 32 and a 200×100 photo, scale = max(0.32, 0.64) = 0.64, giving 128×64 centred on
            // (cx, cy), and the circle trims the sides.
            float scale = Math.max(size / photo.getWidth(), size / photo.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - photo.getWidth() * scale / 2f, cy - photo.getHeight() * scale / 2f);
            shader.setLocalMatrix(matrix);
            photoPaint.setShader(shader);
            canvas.drawCircle(cx, cy, innerR, photoPaint);
            photoPaint.setShader(null);
        } else {
            letterPaint.setColor(accent);
            letterPaint.setTextSize(innerR * 1.02f);
            Paint.FontMetrics metrics = letterPaint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their midpoint centres the
            // glyph box on cy. With ascent −30 and descent 8, the baseline is cy + 11.
            float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(initial, cx, baseline, letterPaint);
        }

        // The gloss is drawn after the photo or letter, so the upper-left highlight lies over
        // them. The clip keeps it inside the disc.
        glossPaint.setShader(new RadialGradient(cx - innerR * 0.40f, cy - innerR * 0.55f, innerR * 1.10f,
                new int[]{0x40ffffff, 0x14ffffff, 0x00ffffff},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.save();
        clipToCircle(canvas, cx, cy, innerR);
        canvas.drawCircle(cx, cy, innerR, glossPaint);
        canvas.restore();
        glossPaint.setShader(null);

        // The badge is offset 0.62 × ringR on both axes, about 0.88 × ringR diagonally, so it
        // overlaps the lower-right of the ring.
        float badgeDistance = ringR * 0.62f;
        drawBadge(canvas, cx + badgeDistance, cy + badgeDistance, ringR);
    }

    /**
     * Each branch fills an 8.2dp disc with a state-specific look and leaves the paint with no
     * shader or shadow. The shared outline at the end then restores FILL style for the next frame.
     */
    private void drawBadge(Canvas canvas, float cx, float cy, float ringR) {
        float badgeR = dp(8.2f);
        // The shadow is set before the fill so only the base disc casts it. Every branch clears it
        // right after drawing that disc.
        badgePaint.setShadowLayer(dp(2.6f), 0, dp(1.2f), 0x88000000);

        // Admin gets a dark disc with gold strokes: a small ring above a stem with two short
        // rightward teeth, in a key shape.
        if (state == STATE_ADMIN) {
            badgePaint.setShader(new RadialGradient(cx, cy - badgeR * 0.3f, badgeR * 1.35f,
                    new int[]{0xff14213a, 0xff0a1020, 0xff05070d}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, badgeR, badgePaint);
            badgePaint.setShader(null);
            badgePaint.clearShadowLayer();
            badgePaint.setStyle(Paint.Style.STROKE);
            badgePaint.setStrokeCap(Paint.Cap.ROUND);
            // The stroke width scales with the badge radius so the mark keeps its proportions
            // across densities.
            badgePaint.setStrokeWidth(badgeR * 0.19f);
            badgePaint.setColor(0xffffd36b);
            canvas.drawCircle(cx, cy - badgeR * 0.40f, badgeR * 0.23f, badgePaint);
            canvas.drawLine(cx, cy - badgeR * 0.17f, cx, cy + badgeR * 0.56f, badgePaint);
            canvas.drawLine(cx, cy + badgeR * 0.28f, cx + badgeR * 0.24f, cy + badgeR * 0.28f, badgePaint);
            canvas.drawLine(cx, cy + badgeR * 0.46f, cx + badgeR * 0.30f, cy + badgeR * 0.46f, badgePaint);
            badgePaint.setStyle(Paint.Style.FILL);
        } else if (state == STATE_PREMIUM) {
            badgePaint.setShader(new RadialGradient(cx, cy - badgeR * 0.3f, badgeR * 1.4f,
                    new int[]{0xfffff0b8, 0xffffd36b, 0xffc79020}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, badgeR, badgePaint);
            badgePaint.setShader(null);
            badgePaint.clearShadowLayer();
            Path crown = new Path();
            crown.moveTo(cx - badgeR * 0.64f, cy + badgeR * 0.34f);
            crown.lineTo(cx - badgeR * 0.56f, cy - badgeR * 0.36f);
            crown.lineTo(cx - badgeR * 0.22f, cy - badgeR * 0.02f);
            crown.lineTo(cx, cy - badgeR * 0.52f);
            crown.lineTo(cx + badgeR * 0.22f, cy - badgeR * 0.02f);
            crown.lineTo(cx + badgeR * 0.56f, cy - badgeR * 0.36f);
            crown.lineTo(cx + badgeR * 0.64f, cy + badgeR * 0.34f);
            crown.close();
            badgePaint.setColor(0xff05070d);
            canvas.drawPath(crown, badgePaint);
            canvas.drawRect(cx - badgeR * 0.58f, cy + badgeR * 0.40f, cx + badgeR * 0.58f, cy + badgeR * 0.56f, badgePaint);
        } else if (state == STATE_SIMPLE) {
            badgePaint.setShader(new RadialGradient(cx - badgeR * 0.32f, cy - badgeR * 0.38f, badgeR * 1.35f,
                    new int[]{0xfff4ce96, 0xffd49b58, 0xffa9662c}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, badgeR, badgePaint);
            badgePaint.setShader(null);
            badgePaint.clearShadowLayer();
            badgePaint.setColor(0xff5a3117);
            // Each triple is an x offset, a y offset and a radius, all as fractions of badgeR. The
            // first dot sits at (cx + 0.30 × badgeR, cy − 0.18 × badgeR) with radius 0.17 ×
            // badgeR.
            float[][] dots = {{0.30f, -0.18f, 0.17f}, {-0.24f, 0.12f, 0.15f}, {0.02f, 0.38f, 0.12f}, {-0.34f, -0.28f, 0.11f}, {0.18f, 0.10f, 0.10f}};
            for (float[] dot : dots) {
                canvas.drawCircle(cx + dot[0] * badgeR, cy + dot[1] * badgeR, dot[2] * badgeR, badgePaint);
            }
        } else {
            // The remaining states use a flat fill: expired is red with "!", no-sub is grey with
            // "+", and guest or any unknown value is dark with a light "?".
            int color = state == STATE_EXPIRED ? 0xffe06a6a : (state == STATE_NO_SUB ? 0xff7c879b : 0xff2a3242);
            String glyph = state == STATE_EXPIRED ? "!" : (state == STATE_NO_SUB ? "+" : "?");
            int glyphColor = state == STATE_NO_SUB ? 0xffffffff : (state == STATE_EXPIRED ? 0xffffffff : 0xffb9c2d0);
            badgePaint.setColor(color);
            canvas.drawCircle(cx, cy, badgeR, badgePaint);
            badgePaint.clearShadowLayer();
            badgeGlyph.setColor(glyphColor);
            badgeGlyph.setTextSize(dp(9.2f));
            Paint.FontMetrics metrics = badgeGlyph.getFontMetrics();
            // The glyph is centred vertically with the same ascent/descent method as the initial
            // letter.
            canvas.drawText(glyph, cx, cy - (metrics.ascent + metrics.descent) / 2f, badgeGlyph);
        }

        badgePaint.setStyle(Paint.Style.STROKE);
        badgePaint.setStrokeWidth(dp(1.3f));
        // The outline is gold only for admin and near-black for every other state.
        badgePaint.setColor(state == STATE_ADMIN ? 0xffffd36b : 0xff05070d);
        canvas.drawCircle(cx, cy, badgeR, badgePaint);
        badgePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Alpha is clamped to 0..255 before shifting, so a boosted or negative value cannot spill into
     * the colour bits; for example, 300 becomes 255. The colour's own alpha is discarded.
     */
    private static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00ffffff);
    }

    /**
     * This intersects the current clip, so callers wrap it in save and restore.
     */
    private static void clipToCircle(Canvas canvas, float cx, float cy, float radius) {
        Path path = new Path();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(path);
    }

    /**
     * The density is read on each call, so values follow the current display metrics.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
