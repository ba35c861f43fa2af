/*
 * Builds a full-screen welcome overlay that shows the pages from PAGES one at a time, with a
 * bottom bar holding a skip link, a dot indicator and a next/start button, and keeps a separate
 * completion flag in private SharedPreferences. done reads that flag and markDone sets it. build
 * itself never sets the flag; it only runs the caller's onFinish. Both the button and horizontal
 * flings change the ViewFlipper's page and then run one shared refresh runnable, which recolours
 * the dots and relabels the button, so refresh must follow every page change.
 */
package com.pritelix.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Экраны приветствия: листание свайпом или кнопкой, отметка о показе
 * хранится в SharedPreferences.
 */
final class Onboarding {

    /**
     * The preferences file and key that done and markDone share.
     */
    private static final String PREF = "onboarding";
    private static final String KEY_DONE = "done";

    /**
     * Each row is {title, body} and becomes one flipper page, so the row count sets both the page
     * count and the dot count.
     */
    private static final String[][] PAGES = {
            {"Добро пожаловать", "Свободный интернет\nв одно касание"},
            {"Одна кнопка", "Приложение само найдёт лучший сервер\nи переподключится при обрыве"},
            {"Подписка внутри приложения", "Оплата картой, СБП или балансом.\nПродление в два тапа"},
            {"Всё под контролем", "Устройства, маршрутизация\nи AI-поддержка — в одном месте"},
    };

    private Onboarding() {
    }

    static boolean done(Context context) {
        // Returns false while the key has never been written, so a fresh install reports the
        // onboarding as not yet shown.
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false);
    }

    static void markDone(Context context) {
        // apply writes to disk asynchronously, but a later done call in the same process already
        // sees the new in-memory value.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply();
    }

    /** Строит оверлей онбординга; {@code onFinish} — завершить показ. */
    static View build(Context context, Runnable onFinish) {
        final FrameLayout root = new FrameLayout(context);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Theme.bg, Theme.bg2}));
        // A clickable root consumes ACTION_DOWN in View.onTouchEvent whenever the detector returns
        // false, so the later MOVE and UP events still arrive and a fling can be recognised;
        // touches also stop at the overlay.
        root.setClickable(true);
        root.setFocusable(true);

        final ViewFlipper flip = new ViewFlipper(context);
        // These two animations are used for both showNext and showPrevious, so every page change
        // slides in the same direction.
        flip.setInAnimation(context, android.R.anim.slide_in_left);
        flip.setOutAnimation(context, android.R.anim.slide_out_right);
        for (String[] p : PAGES) flip.addView(page(context, p[0], p[1]));
        FrameLayout.LayoutParams flipLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // The flipper stops 92dp above the bottom so the bottom bar, which is stacked in the same
        // FrameLayout, does not cover page text.
        flipLp.bottomMargin = dp(context, 92);
        root.addView(flip, flipLp);

        // низ: пропустить · точки · далее/начать
        final TextView dots = new TextView(context);
        dots.setGravity(Gravity.CENTER);
        dots.setTextSize(15);
        final TextView next = new TextView(context);
        TextView skip = new TextView(context);
        skip.setText("Пропустить");
        skip.setTextSize(14);
        skip.setTextColor(Theme.text2);
        skip.setPadding(dp(context, 8), dp(context, 12), dp(context, 8), dp(context, 12));
        // Skip finishes at once from any page.
        skip.setOnClickListener(v -> onFinish.run());
        next.setTextSize(15);
        next.setTextColor(Theme.ON_GOLD);
        next.setTypeface(Typeface.DEFAULT_BOLD);
        next.setGravity(Gravity.CENTER);
        next.setPadding(dp(context, 26), dp(context, 12), dp(context, 26), dp(context, 12));
        GradientDrawable nb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFD36B, 0xFFB8801F});
        nb.setCornerRadius(dp(context, 26));
        next.setBackground(nb);
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(context, 20), dp(context, 10), dp(context, 20), dp(context, 26));
        bottom.addView(skip, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // Zero width with weight 1 lets the dots fill all the space between skip and next, which
        // keeps them centred between the two.
        bottom.addView(dots, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bottom.addView(next, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        final Runnable refresh = () -> {
            int cur = flip.getDisplayedChild(), n = flip.getChildCount();
            // каждая точка — один символ и пробел, поэтому span на позиции i * 2
            SpannableString s = new SpannableString(repeat("\u25cf ", n).trim());
            for (int i = 0; i < n; i++) {
                s.setSpan(new ForegroundColorSpan(i == cur ? Theme.gold : Theme.text2), i * 2, i * 2 + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            dots.setText(s);
            // The last page shows "Начать", and the click handler below finishes instead of
            // advancing.
            next.setText(cur == n - 1 ? "Начать" : "Далее");
        };
        next.setOnClickListener(v -> {
            // On the last page the button calls onFinish, because showNext would otherwise wrap
            // back to the first page.
            if (flip.getDisplayedChild() == flip.getChildCount() - 1) onFinish.run();
            else {
                flip.showNext();
                refresh.run();
            }
        });

        // свайп влево/вправо
        final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flings are ignored when horizontal speed is under 400 pixels per second or the
                // gesture is more vertical than horizontal.
                if (Math.abs(vx) < 400 || Math.abs(vx) < Math.abs(vy)) return false;
                // A leftward fling (negative vx) advances and a rightward one goes back, and the
                // index bounds keep the pages from wrapping; for example a rightward fling on page
                // 0 returns false and leaves refresh unrun.
                if (vx < 0 && flip.getDisplayedChild() < flip.getChildCount() - 1) flip.showNext();
                else if (vx > 0 && flip.getDisplayedChild() > 0) flip.showPrevious();
                else return false;
                refresh.run();
                return true;
            }
        });
        root.setOnTouchListener((view, ev) -> gd.onTouchEvent(ev));

        // The first refresh sets the dots and the button label before the overlay is first shown.
        refresh.run();
        return root;
    }

    /**
     * Builds one page as a centred column of a round icon, a bold title and a body text.
     */
    private static View page(Context context, String title, String body) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(context, 32), dp(context, 24), dp(context, 32), 0);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.mipmap.ic_launcher);
        // круглая рамка под иконку
        GradientDrawable frame = new GradientDrawable();
        frame.setShape(GradientDrawable.OVAL);
        frame.setColor(Theme.cardFill);
        frame.setStroke(dp(context, 2), 0x66F5C04A);
        icon.setBackground(frame);
        // Clips the image to the outline of its oval background so the launcher icon shows as a
        // circle.
        icon.setClipToOutline(true);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP); // заполнить круг, обрезав края
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(context, 96), dp(context, 96));
        ilp.bottomMargin = dp(context, 36);
        page.addView(icon, ilp);

        TextView t = new TextView(context);
        t.setText(title);
        t.setTextSize(24);
        t.setTextColor(Theme.text);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        page.addView(t);

        TextView b = new TextView(context);
        b.setText(body);
        b.setTextSize(15);
        b.setTextColor(Theme.text2);
        b.setGravity(Gravity.CENTER);
        // Adds 4dp between body lines while keeping the default line-height multiplier.
        b.setLineSpacing(dp(context, 4), 1f);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = dp(context, 14);
        page.addView(b, bp);
        return page;
    }

    /**
     * Concatenates s n times; n of zero or less gives an empty string.
     */
    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    private static int dp(Context c, int v) {
        // Converts dp to pixels with rounding; at density 2.0, 92dp becomes 184 px, and at 1.5,
        // 26dp becomes 39 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
