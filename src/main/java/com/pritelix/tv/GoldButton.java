/*
 * Draws an animated circular connect button entirely on a canvas and switches its look between
 * idle, busy and connected states. set() stores the content and mode, runs the looping animator
 * only while busy or connected, and fires the one-shot burst animator on the change into
 * CONNECTED. The looping value t drives flicker and the spinner, and the loop's play time the ray
 * rotation. The burst value is shaped into a 0–1–0 envelope that scales every burst overlay. Both
 * animators only invalidate, and onDraw reads their current values. One Paint, Path and RectF are
 * shared by all drawing helpers, which clear the shader after each use.
 */
package com.pritelix.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * Procedurally drawn connect button: glowing halo with flickering rays, gold
 * rim, glossy sphere, and a one-shot sunrise burst when the connection comes up.
 */
public class GoldButton extends View {

    /**
     * IDLE keeps the looping animator off, BUSY adds the spinner ring, and CONNECTED switches to
     * the brighter live styling and the shield icon.
     */
    public enum Mode { IDLE, BUSY, CONNECTED }

    static final int GOLD = 0xFFF5C04A;
    static final int AMBER = 0xFFB8801F;
    static final int GREEN = 0xFF22C55E;
    static final int BG = 0xFF05070D;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
    private final ValueAnimator burstAnim = ValueAnimator.ofFloat(0f, 1f);
    /**
     * Per-ray length as a fraction of the sphere radius (0.10 to 0.32) and a flicker phase in 0–1;
     * rayPhase is indexed by the rayLen loop, so both arrays must stay the same length.
     */
    private final float[] rayLen = new float[90];
    private final float[] rayPhase = new float[90];
    private String label = "";
    private String sub = "";
    private Mode mode = Mode.IDLE;
    private boolean icon = true;
    /**
     * Progress of the burst animator, 0 to 1 while it runs; it is reset to 0 when the burst ends
     * or is cancelled, and when the view hides or detaches, and 0 means no burst overlays.
     */
    private float burst;

    public GoldButton(Context c) {
        super(c);
        // The fixed seed gives every instance the same ray layout, so the rays don't reshuffle
        // when the view is recreated.
        Random r = new Random(7);
        for (int i = 0; i < rayLen.length; i++) {
            rayLen[i] = 0.10f + r.nextFloat() * 0.22f;
            rayPhase[i] = r.nextFloat();
        }
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        anim.setDuration(2400);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        // The listener only redraws and onDraw reads the value itself, so t makes one linear 0–1
        // sweep every 2.4 s, forever.
        anim.addUpdateListener(a -> invalidate());

        burstAnim.setDuration(1700);
        burstAnim.setInterpolator(new LinearInterpolator());
        burstAnim.addUpdateListener(a -> {
            burst = (float) a.getAnimatedValue();
            invalidate();
        });
        // Resetting to 0 here leaves burst at its idle value whether the run finished or was
        // cancelled.
        burstAnim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                burst = 0f;
                invalidate();
            }
        });
    }

    /**
     * Set button content. Switching into CONNECTED fires a one-shot sunrise
     * burst (spokes + gold shockwaves + flare) that settles back into the
     * normal glow.
     */
    public void set(String label, String sub, Mode mode, boolean icon) {
        // This is computed before this.mode is overwritten, so the burst fires only on the change
        // into CONNECTED and repeated set() calls while connected don't replay it.
        boolean connecting = mode == Mode.CONNECTED && this.mode != Mode.CONNECTED;
        this.label = label;
        // A null sub becomes "" so onDraw can call isEmpty() on it.
        this.sub = sub == null ? "" : sub;
        this.mode = mode;
        this.icon = icon;
        setContentDescription(label);
        if (connecting) startSunrise();
        updateAnimation();
        invalidate();
    }

    private void updateAnimation() {
        boolean needs = mode == Mode.BUSY || mode == Mode.CONNECTED;
        // The loop starts only in a visible window and only if it isn't already running, so
        // repeated set() calls don't jump t back to 0; a hidden window defers the start to
        // onWindowVisibilityChanged.
        if (needs && getWindowVisibility() == VISIBLE && !anim.isStarted()) {
            anim.start();
        } else if (!needs) {
            anim.cancel();
        }
    }

    private void startSunrise() {
        // If the view isn't attached and visible, the burst is skipped rather than queued;
        // cancel-then-start replays it from 0 when one is already running.
        if (!isAttachedToWindow() || getWindowVisibility() != VISIBLE) return;
        burst = 0f;
        burstAnim.cancel();
        burstAnim.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Height is always 0.78 of the given width and the height spec is not consulted; e.g. 1000
        // px wide measures 780 px tall.
        setMeasuredDimension(w, (int) (w * 0.78f));
    }

    /**
     * The glow halo extends beyond the button itself. Only touches that start
     * inside the button circle (radius * 1.1) are handled; touches on the halo
     * return false so they reach the views beneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Centre and radius must match onDraw; in a 1000×780 view r = 780 × 0.29 = 226.2 and
            // the hit radius is about 248.8 px.
            float r = Math.min(getWidth(), getHeight()) * 0.29f;
            float cx = getWidth() / 2f, cy = getHeight() * 0.54f;
            float dx = e.getX() - cx, dy = e.getY() - cy;
            float touch = r * 1.1f;
            // Returning false on ACTION_DOWN means the view gets no further events of that
            // gesture; later actions aren't tested, so a drag that began inside keeps reaching
            // super.
            if (dx * dx + dy * dy > touch * touch) return false;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Stop the animations and clear the burst state on detach.
     */
    @Override protected void onDetachedFromWindow() {
        anim.cancel();
        burstAnim.cancel();
        burst = 0f;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            updateAnimation();
        } else {
            // Hiding cancels both animators so no frames are produced offscreen; a burst in
            // progress is dropped, not resumed.
            anim.cancel();
            burstAnim.cancel();
            burst = 0f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() * 0.54f;
        float r = Math.min(getWidth(), getHeight()) * 0.29f;
        float t = (float) anim.getAnimatedValue();
        // Cycles of the loop since it started; unlike t it does not wrap back to 0, so the rays and
        // spokes turn on without a jump.
        double turns = anim.getCurrentPlayTime() / (double) anim.getDuration();
        boolean live = mode == Mode.CONNECTED;

        // Sunrise burst → 0–1 envelope for spoke/shockwave/flare overlays.
        // The sine turns linear progress into a rise and fall: burst 0.25 gives 0.71, 0.5 gives
        // the peak 1, and 1 gives back about 0.
        float burstMix = (float) Math.sin(Math.min(1f, Math.max(0f, burst)) * Math.PI);

        // Paired with restore() at the end so the burst scale lasts only for this frame.
        canvas.save();
        // Burst "kick" — a quick stretch that springs back to normal.
        if (burstMix > 0.001f) {
            // At the peak the whole drawing is 9% wider and 4.5% shorter, scaled about the sphere
            // centre.
            float s = 1f + burstMix * 0.09f;
            float squash = 1f - burstMix * 0.045f;
            canvas.scale(s, squash, cx, cy);
        }

        // E.g. connected with no burst the halo reaches 1.42r, growing to 1.64r at the burst peak.
        float outerR = r * ((live ? 1.42f : 1.30f) + burstMix * 0.22f);

        paint.setStyle(Paint.Style.FILL);
        // An opaque colour keeps the paint alpha at 255, since the Paint alpha multiplies the
        // shader's colours.
        paint.setColor(0xFF000000);

        // Alpha runs from 51 to 136 as burstMix goes from 0 to 1; connected starts higher, at 89.
        int gOuter = withAlpha(0xFFD98A1C, (int) (51 + 85 * burstMix));
        if (live) gOuter = withAlpha(0xFFF5A524, (int) (89 + 85 * burstMix));
        int gMid = withAlpha(0xFFD98A1C, (int) (26 + 51 * burstMix));
        if (live) gMid = withAlpha(0xFFF5A524, (int) (46 + 51 * burstMix));
        // Stops are fractions of outerR so the glow begins at the sphere edge; for outerR = 1.42r
        // they fall near 0.70 and 0.83, then fade to transparent.
        paint.setShader(new RadialGradient(cx, cy, outerR,
                new int[]{ gOuter, gMid, 0 },
                new float[]{ r / outerR, 1.18f * r / outerR, 1f }, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, outerR, paint);
        paint.setShader(null);

        // 90 flickering rays, brighter after connect.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        int rays = rayLen.length;
        for (int i = 0; i < rays; i++) {
            // The whole ray set turns by 0.6 rad over each 2.4 s cycle.
            double ang = (i * Math.PI * 2 / rays) + turns * 0.6;
            // Two sine periods per cycle keep the flicker continuous when t wraps; the factor
            // swings from 0.2 to 1.0, and each ray is offset by its phase.
            float flick = 0.6f + 0.4f * (float) Math.sin(Math.PI * 2 * (t * 2f + rayPhase[i]));
            // E.g. rayLen 0.2, flick 1, connected, at the burst peak: 0.2 × 1 × 1 × 3.1 = 0.62r.
            float len = rayLen[i] * r * flick * (live ? 1f : 0.75f) * (1f + burstMix * 2.1f);
            float r0 = r * 1.02f;
            float r1 = r0 + len;
            paint.setStrokeWidth(r * 0.012f);
            paint.setColor(withAlpha(live ? 0xFFFFC857 : 0xFFF0A030,
                    (int) ((live ? 89 : 51) + 112 * burstMix)));
            canvas.drawLine(cx + r0 * (float) Math.cos(ang), cy + r0 * (float) Math.sin(ang),
                    cx + r1 * (float) Math.cos(ang), cy + r1 * (float) Math.sin(ang), paint);
        }

        // Faint radial spokes, shown only during the burst.
        if (burstMix > 0.01f) {
            int spokes = 36;
            for (int i = 0; i < spokes; i++) {
                double ang = (i * Math.PI * 2 / spokes) + turns * 0.25;
                float r0 = r * 1.03f;
                float r1 = r * (1.08f + burstMix * 0.95f);
                paint.setStrokeWidth(r * 0.008f);
                paint.setColor(withAlpha(0xFFFFE2A0, (int) (125 * burstMix)));
                canvas.drawLine(cx + r0 * (float) Math.cos(ang), cy + r0 * (float) Math.sin(ang),
                        cx + r1 * (float) Math.cos(ang), cy + r1 * (float) Math.sin(ang), paint);
            }
            // Gets the raw progress rather than burstMix, so the rings keep expanding while the
            // envelope fades them.
            drawShockwaves(canvas, cx, cy, r, burst);
        }

        // Solid glossy sphere.
        paint.setStyle(Paint.Style.FILL);
        // Opaque again for the shader pass, as for the halo.
        paint.setColor(0xFF000000);
        // The gradient centre sits 0.3r above the sphere centre, so the highlight falls near the
        // top; drawn after the halo and rays, the sphere covers everything inside radius r.
        paint.setShader(new RadialGradient(cx, cy - r * 0.3f, r * 1.2f, 0xFF15110A, BG, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);

        // Bright outer gold rim.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * (live ? 0.05f : 0.03f));
        paint.setColor(0xFF000000);
        paint.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, 0xFFFFE08A, AMBER, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);

        // Sunrise arc across the rim + flare.
        if (burstMix > 0.01f) drawSunriseOverlay(canvas, cx, cy, r, burst, burstMix);

        // Busy spinner ring.
        if (mode == Mode.BUSY) {
            paint.setColor(GOLD);
            paint.setStrokeWidth(r * 0.04f);
            rect.set(cx - r * 1.14f, cy - r * 1.14f, cx + r * 1.14f, cy + r * 1.14f);
            // A start angle of t × 720 makes two full turns per cycle, so the 230° arc spins with
            // no jump when t wraps.
            canvas.drawArc(rect, t * 720f, 230f, false, paint);
        }

        // Connected always shows the shield; the power symbol appears only when not connected and
        // icon is true.
        if (live) drawShield(canvas, cx, cy - r * 0.38f, r * 0.24f);
        else if (icon) drawPower(canvas, cx, cy - r * 0.28f, r * 0.24f);

        boolean sublabel = live || icon;
        text.setColor(live ? GOLD : 0xFFFFFFFF);
        // Labels longer than 11 characters drop from 0.15r to 0.13r.
        text.setTextSize(r * (label.length() > 11 ? 0.13f : 0.15f));
        text.setLetterSpacing(0.04f);
        // With a shield or power icon the label sits below centre; otherwise ascent and descent
        // centre the text vertically on cy.
        float labelY = sublabel ? cy + r * 0.20f : cy - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(label, cx, labelY, text);
        if (!sub.isEmpty()) {
            text.setColor(0xFFFFFFFF);
            text.setTextSize(r * 0.12f);
            // The sub-label goes 0.22r below the label's baseline, whichever position the label
            // took.
            canvas.drawText(sub, cx, labelY + r * 0.22f, text);
        }
        canvas.restore();
    }

    private static int withAlpha(int rgb, int a) {
        // The alpha is clamped to 0–255 before it replaces the top byte, so computed values can't
        // spill into the colour bits; e.g. 300 becomes 255 and −5 becomes 0.
        return (rgb & 0x00FFFFFF) | (Math.max(0, Math.min(255, a)) << 24);
    }

    /** Concentric gold rings expanding outward and fading — the sunrise pulse. */
    private void drawShockwaves(Canvas canvas, float cx, float cy, float r, float t) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The same sine envelope as onDraw, built from the raw progress.
        float envelope = (float) Math.sin(Math.min(1f, t) * Math.PI);
        for (int wave = 0; wave < 3; wave++) {
            // Rings are offset by 0.22 and wrap modulo 1; at t = 0.9, ring 1 sits at 0.12 and
            // starts again near the sphere.
            float tt = (t + wave * 0.22f) % 1f;
            float radius = r * (1.06f + tt * 0.95f);
            paint.setStrokeWidth(r * 0.018f * (1f - tt * 0.4f));
            // Rings fade as they grow and are scaled by the envelope; at tt = 0.5 and envelope 1
            // the alpha is 75.
            int a = (int) ((1f - tt) * 150 * envelope);
            paint.setColor(withAlpha(0xFFFFD98A, a));
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /** Golden arc + hot flare moving along the ring during the burst window. */
    private void drawSunriseOverlay(Canvas canvas, float cx, float cy, float r, float burstT, float mix) {
        // Arc along the upper-left rim, growing with the burst envelope.
        rect.set(cx - r * 1.02f, cy - r * 1.02f, cx + r * 1.02f, cy + r * 1.02f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Width, alpha and sweep all scale with mix, so the arc grows from nothing to 210° and
        // shrinks back.
        paint.setStrokeWidth(r * 0.06f * mix);
        paint.setColor(withAlpha(0xFFFFE9B0, (int) (235 * mix)));
        float startDeg = -235f;
        float sweep = 210f * mix;
        canvas.drawArc(rect, startDeg, sweep, false, paint);

        // Flare travelling a quarter turn around the rim over the burst.
        double flareStart = -Math.PI * 0.78;
        double flareAngle = flareStart + burstT * Math.PI * 0.5;
        // The flare centre rides the sphere edge at radius r.
        float fx = cx + r * (float) Math.cos(flareAngle);
        float fy = cy + r * (float) Math.sin(flareAngle);
        float flareR = r * 0.55f;
        paint.setStyle(Paint.Style.FILL);
        RadialGradient flare = new RadialGradient(fx, fy, flareR,
                new int[]{ withAlpha(0xFFFFFFFF, (int) (230 * mix)),
                           withAlpha(0xFFFFD36B, (int) (120 * mix)), 0 },
                new float[]{ 0f, 0.4f, 1f }, Shader.TileMode.CLAMP);
        paint.setShader(flare);
        canvas.drawCircle(fx, fy, flareR, paint);
        paint.setShader(null);

        // Tight white-hot core.
        paint.setColor(withAlpha(0xFFFFFFFF, (int) (240 * mix)));
        // The core radius grows from 0.6 to 1.4 times 0.055r as mix rises.
        canvas.drawCircle(fx, fy, r * 0.055f * (0.6f + mix * 0.8f), paint);

        // Cross-shaped glint through the flare.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r * 0.014f);
        paint.setColor(withAlpha(0xFFFFE9B0, (int) (200 * mix)));
        float streak = flareR * mix;
        canvas.drawLine(fx - streak, fy, fx + streak, fy, paint);
        canvas.drawLine(fx, fy - streak, fx, fy + streak, paint);
    }

    /** Power symbol: open gold ring with a vertical stroke. */
    private void drawPower(Canvas canvas, float cx, float cy, float r) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(GOLD);
        paint.setStrokeWidth(r * 0.16f);
        rect.set(cx - r, cy - r, cx + r, cy + r);
        // Starting at −60° and sweeping 300° clockwise leaves a 60° gap centred at the top for the
        // vertical stroke.
        canvas.drawArc(rect, -60f, 300f, false, paint);
        // The stroke runs from 1.25r above centre down to just above centre, passing through the
        // gap.
        canvas.drawLine(cx, cy - 1.25f * r, cx, cy - r * 0.1f, paint);
    }

    /** Green shield holding a white check mark. */
    private void drawShield(Canvas canvas, float cx, float cy, float r) {
        // path is shared with the check mark below, so each shape resets it before building.
        path.reset();
        path.moveTo(cx, cy - r);
        path.lineTo(cx + r * 0.85f, cy - r * 0.65f);
        path.lineTo(cx + r * 0.8f, cy + r * 0.1f);
        path.quadTo(cx + r * 0.6f, cy + r * 0.8f, cx, cy + r * 1.1f);
        path.quadTo(cx - r * 0.6f, cy + r * 0.8f, cx - r * 0.8f, cy + r * 0.1f);
        path.lineTo(cx - r * 0.85f, cy - r * 0.65f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setShader(new LinearGradient(cx, cy - r, cx, cy + r, 0xFF4ADE80, 0xFF15803D, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);

        // Check mark.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(r * 0.18f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        path.reset();
        path.moveTo(cx - r * 0.38f, cy + r * 0.02f);
        path.lineTo(cx - r * 0.08f, cy + r * 0.32f);
        path.lineTo(cx + r * 0.42f, cy - r * 0.3f);
        canvas.drawPath(path, paint);
    }
}
