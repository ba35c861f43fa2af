/*
 * Builds a remote-driven main screen entirely in code and keeps it in step with
 * EclipseVpnService's static status fields through a one-second tick. Network and disk work runs
 * on a single background executor, and every result is posted back to the main-thread handler
 * before any view is touched. A connect starts in toggleConnect, passes through the Android VPN
 * permission prompt, and reaches connectNow, which gets a fresh or saved subscription, filters and
 * ranks its servers, hands targets to the service and starts it. refreshAccount fills the account
 * field, which renderStatus and the menus read. Payment and phone-to-TV pairing each run a polling
 * loop guarded by a boolean flag, and settings live in the "settings" preferences file that
 * connectNow reads back.
 */
package com.pritelix.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Главный экран ECLIPSE для Android TV, рассчитанный на управление с пульта.
 */
public class MainActivity extends Activity {
    /**
     * ARGB colours shared by the view builders below; GOLD also draws the focus outline in
     * focusable and settingsAction and fills the active nav item.
     */
    private static final int BG = 0xFF07080D, CARD = 0xFF12131B, GOLD = 0xFFF3C75B,
            GOLD_DIM = 0xFFB98A35, TEXT = 0xFFF4F1EA, MUTED = 0xFF9A98A3;
    /**
     * Request code for the system VPN permission screen; onActivityResult tells it apart from
     * REQ_QR, so the two values must stay different.
     */
    private static final int REQ_VPN = 401;
    private static final int REQ_QR = 402;
    /**
     * Boolean intent extra that makes onResume run checkUpdates once; it is package-visible so
     * other classes in the package can set it on an intent for this activity.
     */
    static final String EXTRA_INSTALL_UPDATE="install_update";

    /**
     * One worker thread, so background jobs run one at a time in submission order; for example,
     * the refreshAccount queued after a login or payment runs only after that job has finished.
     * After onDestroy calls shutdownNow, further execute calls are rejected.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler: background work posts every view change through it, and the tick, the
     * pairing poll and payment polls are scheduled on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Top-level frame; the background, scrim, content and finally the login overlay are stacked in
     * it in that order, so the overlay draws above everything.
     */
    private FrameLayout root;
    /**
     * Last result of refreshAccount, or null when nothing has loaded or the load threw;
     * renderStatus and the menus treat null the same as LOGGED_OUT.
     */
    private Account account;
    /**
     * Views that renderStatus rewrites on every tick; they are created once in buildUi.
     */
    private TextView premiumPill, statusTitle, statusSub, chipText, speedText,
            serverText, pingText, clockText, subText, accountLine, hintLine, adblockLine,
            headline, subline;
    private EditText codeInput;
    /**
     * Central connect/disconnect control; renderStatus switches its label and mode from the tunnel
     * status.
     */
    private GoldButton connectButton;
    /**
     * Full-screen login layer, hidden until showLogin; onBackPressed closes it before it closes
     * the activity.
     */
    private LinearLayout loginOverlay;
    /**
     * searching is true from the start of connectNow until its background result is posted, so
     * renderStatus shows the busy state meanwhile. pendingConnect marks that this activity
     * launched the VPN permission screen, so only that result leads to a connect.
     */
    private boolean searching, pendingConnect;
    /**
     * Error from the last connect attempt, shown as the idle title; a new attempt clears it, and
     * so does a refresh that returns an ACTIVE account.
     */
    private String message;
    /**
     * Credentials of the current pairing session, read by pairPoll; the pairing dialog's dismiss
     * listener nulls both and clears pairPolling.
     */
    private String pairCode, pairToken; private boolean pairPolling; private AlertDialog pairDialog;
    /**
     * paymentStarted is the time the payment dialog opened and is the base of the 15-minute
     * polling limit in pollPayment.
     */
    private AlertDialog paymentDialog; private boolean paymentPolling; private long paymentStarted;
    /**
     * lastServers is the filtered and ranked list from the last connect that produced no error,
     * and it fills the server picker. uiScale starts at 1 and is recomputed in onCreate before any
     * view is built.
     */
    private List<XrayConfig.Server> lastServers = new ArrayList<>(); private float uiScale=1f;

    /**
     * Repaints the status once a second and reposts itself; only onDestroy's
     * removeCallbacksAndMessages stops it, so it keeps running while the activity is paused.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // renderStatus also sets the clock, so the shown minute trails the real one by at most
            // about a second.
            renderStatus();
            ui.postDelayed(this, 1_000);
        }
    };
    /**
     * Polls the pairing endpoint with the current code and token. When the phone has sent a
     * subscription it imports it and closes the dialog; otherwise it reschedules itself.
     */
    private final Runnable pairPoll = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the dialog's dismiss listener has cleared the flag or the code.
            if (!pairPolling || pairCode == null) return;
            // Copied on the main thread, so the background request uses this session's values even
            // if the fields change while it runs.
            String code = pairCode, token = pairToken;
            io.execute(() -> {
                try {
                    // Both values are URL-encoded so any reserved characters survive the query
                    // string.
                    String q = "/api/public/tv-pair/get?code=" + URLEncoder.encode(code, "UTF-8")
                            + "&token=" + URLEncoder.encode(token, "UTF-8");
                    Http.Reply reply = Http.send("https://vpn-service.example" + q, null,
                            15000, null, null);
                    JSONObject payload = new JSONObject(reply.text);
                    // Both conditions are required; a reply with ready true and an empty body
                    // keeps the loop polling.
                    if (payload.optBoolean("ready") && payload.optString("body").length() > 0) {
                        SubscriptionShare.Imported imported = SubscriptionShare.parse(payload.optString("body"));
                        // The import is saved only when parsing reported no error; the error text
                        // is shown instead.
                        if (imported.error == null) SubscriptionShare.save(MainActivity.this, imported);
                        ui.post(() -> {
                            // Dismissing runs the dialog's dismiss listener, which clears
                            // pairPolling and the code, so no further poll survives the guard.
                            if (pairDialog != null) pairDialog.dismiss();
                            if (imported.error == null) {
                                toast("Подписка получена с телефона");
                                refreshAccount();
                                // An active tunnel is reconnected with the new subscription and a
                                // stopped one is started, as chosen in connectWithNewSubscription.
                                connectWithNewSubscription();
                            } else toast(imported.error);
                        });
                        // Returning here skips the reschedule below, so a successful import ends
                        // the loop.
                        return;
                    }
                } catch (Exception ignored) {}
                // The poll is rescheduled whatever the HTTP status was. The guard at the top of
                // run decides whether it continues. A poll still pending, such as the new code's
                // first one after "Обновить QR", is replaced, so only one loop runs.
                ui.removeCallbacks(pairPoll); ui.postDelayed(pairPoll, 2_000);
            });
        }
    };

    /**
     * Sizes the UI for the screen, builds it, then starts the account load, the status tick and
     * the changelog check, in that order.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Configuration cfg=getResources().getConfiguration();
        // Scale against a 960x540 dp reference, clamped to 0.28–1. For example, a 1280x720 dp
        // screen gives min(1.33, 1.33), capped to 1, while 640x360 dp gives 0.667, so every dp()
        // and text size shrinks by a third.
        uiScale=Math.max(.28f,Math.min(1f,Math.min(cfg.screenWidthDp/960f,cfg.screenHeightDp/540f)));
        // Runs before buildUi, so it takes effect before any view is created.
        Theme.apply(this);
        buildUi();
        refreshAccount();
        // The first tick runs on the next main-loop pass and then repeats every second.
        ui.post(tick);
        // The callback is wrapped in ui.post so the dialog is built on the main thread; nothing is
        // shown when the activity is finishing or the log is null or blank.
        Updater.checkChangelog(this, log -> ui.post(() -> {
            if (!isFinishing() && log != null && !log.trim().isEmpty())
                new AlertDialog.Builder(this).setTitle("Что нового в 1.0.45-tv")
                    .setMessage(log).setPositiveButton("ОК", null).show();
        }));
    }

    @Override
    protected void onResume() {
        // uiVisible tells the service this screen is in front. The account is reloaded on each
        // resume, so changes made while away, such as a payment finished in a browser, show on
        // return.
        super.onResume(); EclipseVpnService.uiVisible = true; refreshAccount();
        // The update notice's extra and a retry left pending by UpdateReceiver each retry the
        // install once; | rather than || so the pending request is consumed either way.
        if (getIntent().getBooleanExtra(EXTRA_INSTALL_UPDATE, false) | InstallFlow.consumePending(this)) { getIntent().removeExtra(EXTRA_INSTALL_UPDATE); checkUpdates(); }
    }

    /**
     * Stores the newer intent so onResume reads its install-update extra rather than the extra of
     * the intent that first launched the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }

    /**
     * Clears the flag before the base pause runs, the reverse of the order in onResume.
     */
    @Override
    protected void onPause() { EclipseVpnService.uiVisible=false; super.onPause(); }

    @Override
    protected void onDestroy() {
        // Removes the tick, pairing polls and delayed payment polls. shutdownNow also drops queued
        // work and interrupts the running task; clearing the polling flags ends a poll whose reply
        // comes back after this.
        paymentPolling = pairPolling = false; ui.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy();
    }

    /**
     * Back first hides the login overlay and returns focus to the connect button; only when the
     * overlay is already hidden does it reach the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (loginOverlay.getVisibility() == View.VISIBLE) {
            loginOverlay.setVisibility(View.GONE);
            connectButton.requestFocus();
        } else super.onBackPressed();
    }

    /**
     * Converts dp to pixels with uiScale applied; for example, dp(36) at density 2 and uiScale 0.5
     * gives round(36 × 0.5 × 2) = 36 px.
     */
    private int dp(int value) { return Math.round(value * uiScale * getResources().getDisplayMetrics().density); }

    /**
     * Builds a label whose size is the given sp multiplied by uiScale, so text shrinks together
     * with the layout on small screens.
     */
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp * uiScale);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * Rounded background; a stroke colour of 0 means no outline, and otherwise the outline is 2 dp
     * wide, also scaled by uiScale.
     */
    private GradientDrawable round(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * Focus is not taken in touch mode, so the highlight follows remote navigation only. On focus
     * the view gets a gold outline and a 3% zoom, and on blur the plain background returns.
     */
    private void focusable(View view, final int normal, final int focused) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        view.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(round(hasFocus ? focused : normal, hasFocus ? GOLD : 0, 14));
            v.setScaleX(hasFocus ? 1.03f : 1f);
            v.setScaleY(hasFocus ? 1.03f : 1f);
        });
    }

    /**
     * Base button style used by the login card and the settings buttons; settingsAction later
     * replaces the focus listener installed here.
     */
    private Button action(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(17 * uiScale);
        button.setTextColor(TEXT);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(18), dp(10), dp(18), dp(10));
        button.setBackground(round(CARD, 0, 14));
        button.setOnClickListener(listener);
        focusable(button, CARD, 0xFF2A2415);
        return button;
    }

    /**
     * Assembles the whole screen: a header row, a content row with the nav column and main panel,
     * and a hint line. The login overlay is added last so it sits on top.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        ImageView star = new ImageView(this);
        star.setImageResource(R.drawable.tv_space_bg); star.setScaleType(ImageView.ScaleType.CENTER_CROP);
        star.setContentDescription("Космический фон ECLIPSE"); root.addView(star, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View scrim = new View(this); scrim.setBackgroundColor(0x33000000); root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        LinearLayout app = new LinearLayout(this);
        app.setOrientation(LinearLayout.VERTICAL);
        app.setPadding(dp(36), dp(24), dp(36), dp(22)); root.addView(app, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        app.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ImageView logo = new ImageView(this); logo.setImageResource(R.mipmap.ic_launcher);
        top.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(dp(12),0,0,0);
        LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.addView(text("ECLIPSE", 26, TEXT, true)); brand.addView(text(" Unlimited", 26, GOLD, true));
        titles.addView(brand);
        titles.addView(text("TV · премиальный VPN для телевизора", 12, MUTED, false));
        top.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Placeholder text; renderStatus replaces it from the account state on the first tick.
        premiumPill = text("👑 Premium · до —", 13, GOLD, true);
        premiumPill.setPadding(dp(14),dp(8),dp(14),dp(8));
        premiumPill.setBackground(round(0xAA10131C,0xFFB98A35,18));
        premiumPill.setFocusable(true);
        premiumPill.setOnClickListener(v -> showAccountMenu());
        top.addView(premiumPill);
        subText=text("",14,MUTED,false);
        clockText = text("--:--", 18, TEXT, true); clockText.setPadding(dp(18),0,dp(6),0);
        top.addView(clockText);

        // The content row takes all height left after the header and hint (weight 1); inside it
        // the nav column is a fixed 250 dp and the panel takes the rest.
        LinearLayout content=new LinearLayout(this); content.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams contentParams=new LinearLayout.LayoutParams(MATCH_PARENT,0,1); contentParams.topMargin=dp(18);
        app.addView(content,contentParams);
        LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.VERTICAL); nav.setPadding(dp(12),dp(12),dp(12),dp(12));
        nav.setBackground(round(0x77101420,0x22F3C75B,18));
        content.addView(nav,new LinearLayout.LayoutParams(dp(250),MATCH_PARENT));
        // Only the first item is built as active; the others get the plain style.
        nav.addView(navButton("⌂  Главная",true,v->refreshAccount()));
        nav.addView(navButton("🌐  Серверы",false,v->showServersInfo()));
        nav.addView(navButton("▥  Статистика",false,v->showStats()));
        nav.addView(navButton("💳  Оплата",false,v->showPayments())); nav.addView(navButton("👤  Аккаунт",false,v->showAccountMenu()));nav.addView(navButton("▣  QR и подписка",false,v->qrMenu()));
        nav.addView(navButton("⚙  Настройки",false,v->showSettings()));
        nav.addView(navButton("ⓘ  О приложении",false,v->showAbout()));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(26), dp(20), dp(26), dp(18));
        panel.setBackground(round(0xC20C1322, 0x66F3C75B, 24));
        LinearLayout.LayoutParams panelParams=new LinearLayout.LayoutParams(0,MATCH_PARENT,1); panelParams.leftMargin=dp(18);
        content.addView(panel,panelParams);

        LinearLayout status = new LinearLayout(this); status.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        status.addView(new ShieldView(this), new LinearLayout.LayoutParams(dp(58), dp(58)));
        LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(dp(14),0,0,0);
        statusTitle = text("Подключение…", 28, TEXT, true); labels.addView(statusTitle);
        statusSub = text("Проверяем подписку и сервер", 14, MUTED, false); labels.addView(statusSub);
        status.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        chipText = text("○ VPN выключен", 12, MUTED, false);
        chipText.setPadding(dp(12), dp(7), dp(12), dp(7));
        chipText.setBackground(round(0x99101520, 0x336FE39A, 14));
        status.addView(chipText);

        // A TextView used only as a 1 dp horizontal rule through its background colour.
        TextView divider = text("", 1, 0x33F3C75B, false); divider.setBackgroundColor(0x33F3C75B);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
        divParams.topMargin = dp(16); panel.addView(divider, divParams);

        LinearLayout metrics = new LinearLayout(this); metrics.setGravity(Gravity.CENTER_VERTICAL);
        metrics.setPadding(0, dp(14), 0, dp(14)); panel.addView(metrics, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Each assignment inside the argument keeps a reference to the value view, which
        // renderStatus later updates.
        metrics.addView(metricBox("⚡","Скорость", speedText = text("0.0 Мбит/с", 19, TEXT, true)));
        metrics.addView(metricBox("🌐","Протокол", serverText = text("Авто", 19, TEXT, true)));
        metrics.addView(metricBox("◔","Пинг", pingText = text("—", 19, TEXT, true)));

        connectButton = new GoldButton(this);
        // Idle start state; renderStatus overwrites it on the first tick.
        connectButton.set("ПОДКЛЮЧИТЬСЯ", "", GoldButton.Mode.IDLE, true);
        connectButton.setFocusable(true); connectButton.setFocusableInTouchMode(false);
        connectButton.setOnClickListener(v -> toggleConnect());
        connectButton.setOnFocusChangeListener((v, hasFocus) -> { v.setScaleX(hasFocus ? 1.03f : 1f); v.setScaleY(hasFocus ? 1.03f : 1f); });
        LinearLayout gem = new LinearLayout(this); gem.setGravity(Gravity.CENTER); gem.setPadding(0,0,0,dp(8));
        // Weight 1 gives the gem area whatever panel height is left under the status row and
        // metrics.
        panel.addView(gem, new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        LinearLayout.LayoutParams gemParams = new LinearLayout.LayoutParams(dp(300), dp(300));
        gemParams.gravity = Gravity.CENTER;
        gem.addView(connectButton, gemParams);
        // Подгоняем размер кнопки под свободное место панели
        gem.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob) -> {
            // Sizes the square button from the space available. With density 1 and uiScale 1, a
            // 400×600 px area with 8 px bottom padding gives usable 392, 392 / .78 = 502 and 600 ×
            // .72 = 432, so the size is min(320, 502, 432) = 320. A 200 px tall area gives 192 /
            // .78 = 246, so the button is 246 px.
            int usable = Math.max(0, gem.getHeight() - gem.getPaddingBottom());
            int size = Math.min(dp(320), Math.min((int)(usable / .78f), (int)(gem.getWidth() * .72f)));
            size = Math.max(dp(140), size);
            // Layout params are reset only when the size changes; setLayoutParams triggers another
            // layout pass, and this check keeps that from looping.
            if (gemParams.width != size) { gemParams.width = gemParams.height = size; connectButton.setLayoutParams(gemParams); }
        });

        LinearLayout bottom = new LinearLayout(this); bottom.setGravity(Gravity.CENTER); bottom.setPadding(0,dp(8),0,0);
        app.addView(bottom, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        bottom.addView(text("Пульт: ← → ↑ ↓ — выбор · OK — действие · Back — выход", 11, 0xFF6D6B78, false));
        // The overlay is added after the main content so it draws above it; initial focus then
        // goes to the connect button.
        buildLoginOverlay(); setContentView(root); connectButton.requestFocus();
    }

    /**
     * Nav item whose height is a share of the column; the active item stays gold, and its focus
     * listener restores that gold when focus leaves.
     */
    private TextView navButton(String label, boolean active, View.OnClickListener listener) {
        TextView item=text(label,16,active?0xFF20190A:TEXT,active); item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(16),dp(8),dp(16),dp(8));
        item.setBackground(round(active?GOLD:0x3310141B,active?GOLD:0,12));
        item.setFocusable(true); item.setFocusableInTouchMode(false); item.setOnClickListener(listener);
        item.setOnFocusChangeListener((v,hasFocus)->v.setBackground(round(hasFocus?0x33F3C75B:active?GOLD:0x3310141B,hasFocus||active?GOLD:0,12)));
        // Weight 1 with zero height splits the nav column's height evenly between the items.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,0,1); params.bottomMargin=dp(4); item.setLayoutParams(params); return item;
    }

    /**
     * Label-over-value column; weight 1 splits the metrics row into equal thirds.
     */
    private LinearLayout metricBox(String icon, String label, TextView value) {
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(10),0,dp(10),0);
        box.addView(text(icon+"  "+label,12,MUTED,false)); box.addView(value);
        box.setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); return box;
    }

    /**
     * With no server list yet, only the current protocol is shown. Otherwise the picker's item 0
     * is auto and item i+1 maps to lastServers[i]. The choice is stored by server name, with an
     * empty string meaning auto, and connectNow moves that name to the front on the next connect;
     * servers sharing that name are all ticked.
     */
    private void showServersInfo(){
        if(lastServers.isEmpty()){String proto=prettyProtocol(EclipseVpnService.protocolLabel);new AlertDialog.Builder(this).setTitle("Протокол").setMessage("Текущий протокол: "+proto+"\n\nСервер выбирается автоматически по задержке и доступности. После подключения можно сменить сеть — ECLIPSE переподключится сам.").setPositiveButton("ОК",null).show();return;}String current=getSharedPreferences("settings",MODE_PRIVATE).getString("preferred_server","");String[]items=new String[lastServers.size()+1];items[0]=(current.isEmpty()?"✓  ":"")+"Авто (быстрейший)";for(int i=0;i<lastServers.size();i++){String label=prettyProtocol(lastServers.get(i).protocolLabel());items[i+1]=(lastServers.get(i).name.equals(current)?"✓  ":"")+label;}new AlertDialog.Builder(this).setTitle("Выбор сервера").setItems(items,(dialog,which)->{getSharedPreferences("settings",MODE_PRIVATE).edit().putString("preferred_server",which==0?"":lastServers.get(which-1).name).apply();toast(which==0?"Сервер: автоподбор":"Сервер выбран — переподключитесь");}).setNegativeButton("Закрыть",null).show();}

    /**
     * A one-time snapshot of the service's static counters; the dialog text does not update while
     * it stays open.
     */
    private void showStats(){String text="Скорость: "+mbps(EclipseVpnService.downBps)+" ↓ / "+mbps(EclipseVpnService.upBps)+" ↑\nПинг: "+(EclipseVpnService.pingMs>0?EclipseVpnService.pingMs+" мс":"—")+"\nПротокол: "+prettyProtocol(EclipseVpnService.protocolLabel)+"\n\nВсего: ↓ "+Diagnostics.formatBytes(EclipseVpnService.downTotal)+" / ↑ "+Diagnostics.formatBytes(EclipseVpnService.upTotal);new AlertDialog.Builder(this).setTitle("Статистика").setMessage(text).setPositiveButton("ОК",null).show();}

    /**
     * The shown name falls back from email to phone to the brand name. Both the list item and the
     * neutral button lead to the logout confirmation. The account lines are a view rather than the
     * dialog's message, since a message would hide the list.
     */
    private void showAccountMenu(){if(account==null||account.state==Account.State.LOGGED_OUT){showLogin();return;}String name=account.email!=null?account.email:account.phone!=null?account.phone:"ECLIPSE";String tariff=account.tariffName!=null&&!account.tariffName.isEmpty()?account.tariffName:account.tariff;String message="Аккаунт: "+name+(tariff!=null&&!tariff.isEmpty()?"\nТариф: "+tariff:"")+(account.balance!=null?"\nБаланс: "+account.balance:"");TextView info=text(message,16,TEXT,false);info.setPadding(dp(24),dp(8),dp(24),dp(8));new AlertDialog.Builder(this).setTitle("Аккаунт").setView(info).setItems(new String[]{"💳  Купить или продлить","🚪  Выйти из аккаунта"},(dialog,which)->{if(which==0)showPayments();else logoutAccount();}).setNeutralButton("Выйти",(dialog,which)->logoutAccount()).setNegativeButton("Закрыть",null).show();}

    /**
     * After confirmation, the background thread signs out and deletes the saved subscription. The
     * UI thread then drops the in-memory account, error and server list, sends stop to the VPN
     * service, and shows the login overlay. A failure to start the stop intent is ignored so the
     * rest of the logout still runs.
     */
    private void logoutAccount(){new AlertDialog.Builder(this).setTitle("Выйти из аккаунта?").setMessage("Подписка и ключ будут отвязаны от телевизора. Чтобы войти в другой аккаунт, получите новый код в боте.").setPositiveButton("Выйти",(dialog,which)->io.execute(()->{Account.logout();Account.clearSavedSubscription(this);ui.post(()->{account=null;message=null;lastServers.clear();try{startService(new Intent(this,EclipseVpnService.class).setAction("stop"));}catch(Exception ignored){}renderStatus();showLogin();toast("Вы вышли из аккаунта");});})).setNegativeButton("Отмена",null).show();}

    /**
     * Requires a signed-in account and a non-empty tariffs array; otherwise it opens login or
     * shows a toast.
     */
    private void showPayments(){if(account==null||account.state==Account.State.LOGGED_OUT){showLogin();return;}if(account.tariffs==null||account.tariffs.length()==0){toast("Тарифы временно недоступны — обновите данные");return;}
        // Builds each label from tariff fields; for example, short_name "Старт", duration_days 30
        // and price_rub 199 give "Старт · 1 мес. · 199 ₽", with a tick in front when is_current is
        // true. short_name falls back to name, then to "Тариф".
        String[] labels=new String[account.tariffs.length()];for(int i=0;i<account.tariffs.length();i++){JSONObject tariff=account.tariffs.optJSONObject(i);String name=tariff.optString("short_name",tariff.optString("name","Тариф"));labels[i]=(tariff.optBoolean("is_current")?"✓  ":"")+name+" · "+periodLabel(tariff.optInt("duration_days"))+" · "+rub(tariff.optDouble("price_rub"));}
        // With NO_SUBSCRIPTION the key id is null, so the purchase is a new key; in any other
        // state it extends the account's current key.
        new AlertDialog.Builder(this).setTitle("Купить или продлить").setItems(labels,(dialog,which)->{JSONObject tariff=account.tariffs.optJSONObject(which);Integer keyId=account.state==Account.State.NO_SUBSCRIPTION?null:account.keyId;showPayMethod(tariff.optInt("id"),keyId);}).setNegativeButton("Закрыть",null).show();}

    private void showPayMethod(int tariffId,Integer keyId){
        // The "0 ₽" fallback affects only the label; it does not check whether the balance is
        // enough.
        String balance=account!=null&&account.balance!=null?account.balance:"0 ₽";
        new AlertDialog.Builder(this).setTitle("Способ оплаты")
            .setItems(new String[]{"С баланса ("+balance+")","Картой или СБП"},(d,which)->{
                // Item 0 pays from the balance and item 1 opens an external card or SBP payment;
                // Back returns to the tariff list.
                if(which==0)payFromBalance(tariffId,keyId);else startPayment(tariffId,keyId);
            }).setNegativeButton("Назад",(d,w)->showPayments()).show();
    }

    private void payFromBalance(int tariffId,Integer keyId){
        toast("Оплачиваем…");
        // A null result means the balance payment went through and the account is reloaded; a
        // non-null result is shown as an error text.
        io.execute(()->{try{String err=Payments.payFromBalance(tariffId,keyId);
                ui.post(()->{if(err!=null)toast(err);else{toast("Оплачено. Обновляем подписку…");refreshAccount();}});}
            catch(Payments.NotForThisKey e){ui.post(()->offerNewKey(tariffId));}});
    }

    /** Тариф нельзя применить к текущему ключу — предлагаем купить его отдельным ключом. */
    private void offerNewKey(int tariffId){
        // The positive button restarts the method choice with a null key id, so the tariff is
        // bought as a separate key.
        new AlertDialog.Builder(this).setTitle("Тариф из другой группы")
            .setMessage("Этот тариф нельзя применить к текущему ключу. Купить его отдельным ключом?")
            .setPositiveButton("Купить новый",(d,w)->showPayMethod(tariffId,null))
            .setNegativeButton("Отмена",null).show();
    }

    private void startPayment(int tariffId, Integer keyId){toast("Создаём платёж…");
        // Three outcomes: an order opens the payment dialog, NotForThisKey offers a new key, and
        // any other failure shows its message or a generic text.
        io.execute(()->{try{Payments.Order order=Payments.create(tariffId,keyId);ui.post(()->showPayment(order));}
            catch(Payments.NotForThisKey e){ui.post(()->offerNewKey(tariffId));}
            catch(Exception e){ui.post(()->toast(e.getMessage()==null?"Не удалось создать платёж":e.getMessage()));}});}

    /**
     * qrImage is read as a data URI such as "data:image/png;base64,AAAA…", and only the part after
     * the first comma is decoded. The QR is added only when a comma appears after position 0; a
     * decode failure leaves the dialog with just the hint and buttons.
     */
    private void showPayment(Payments.Order order){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER_HORIZONTAL);box.setPadding(dp(18),dp(12),dp(18),dp(4));int comma=order.qrImage==null?-1:order.qrImage.indexOf(',');if(comma>0){try{byte[]png=Base64.decode(order.qrImage.substring(comma+1),Base64.DEFAULT);ImageView qr=new ImageView(this);qr.setImageBitmap(BitmapFactory.decodeByteArray(png,0,png.length));qr.setBackgroundColor(0xFFFFFFFF);qr.setContentDescription("QR для оплаты");box.addView(qr,new LinearLayout.LayoutParams(dp(300),dp(300)));}catch(Exception ignored){}}
        TextView hint=text("Отсканируйте QR телефоном в приложении банка.\nПодписка включится автоматически после подтверждения.",14,MUTED,false);hint.setGravity(Gravity.CENTER);hint.setPadding(0,dp(12),0,0);box.addView(hint);
        // The flag and start time are set before the dialog and the first poll, so that poll
        // passes both checks in pollPayment.
        paymentPolling=true;paymentStarted=System.currentTimeMillis();
        // Closing the dialog does not clear paymentPolling, so checks continue until paid, failed
        // or the time limit; the positive button opens payUrl on the TV itself.
        paymentDialog=new AlertDialog.Builder(this).setTitle("Оплата: "+rub(order.amount)).setView(box)
        .setPositiveButton("Оплатить на этом ТВ",(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(order.payUrl)));}catch(Exception e){toast("Не удалось открыть страницу оплаты");}}).setNegativeButton("Закрыть",null).show();
        pollPayment(order);
    }

    /**
     * Stops after 15 × 60 × 1000 = 900,000 ms from paymentStarted. Each check runs in the
     * background and a failed check counts as "pending". "paid" closes the dialog and reloads the
     * account, "failed" closes it with a notice, and any other state polls again 5 s later,
     * roughly 180 checks at most.
     */
    private void pollPayment(Payments.Order order){if(!paymentPolling)return;if(System.currentTimeMillis()-paymentStarted>15*60*1000L){paymentPolling=false;return;}
        io.execute(()->{String state;try{state=Payments.check(order);}catch(Exception e){state="pending";}String result=state;ui.post(()->{if(!paymentPolling)return;if("paid".equals(result)){paymentPolling=false;if(paymentDialog!=null)paymentDialog.dismiss();toast("Оплата получена — подписка обновляется");refreshAccount();}else if("failed".equals(result)){paymentPolling=false;if(paymentDialog!=null)paymentDialog.dismiss();toast("Платёж отменён");}else ui.postDelayed(()->pollPayment(order),5_000);});});}

    /**
     * Whole roubles with no decimals; for example, 199.5 is formatted as "200 ₽".
     */
    private String rub(double value){return String.format(Locale.US,"%.0f ₽",value);}
    /**
     * Rounds a day count down to a period name: 365 → "12 мес.", 180 → "6 мес.", 90 → "3 мес.", 30
     * → "1 мес.", and anything under 28, such as 7, becomes "7 дн.".
     */
    private String periodLabel(int days){if(days>=360)return"12 мес.";if(days>=170)return"6 мес.";if(days>=85)return"3 мес.";if(days>=28)return"1 мес.";return days+" дн.";}

    /**
     * Switches write their setting as soon as they are toggled. The protocol and mask labels are
     * read when the dialog is built, so a new choice shows only in a settings dialog opened later,
     * such as the one the pickers' Back button opens.
     */
    private void showSettings(){LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(20),dp(6),dp(20),dp(6));
        page.setClipChildren(false);page.setClipToPadding(false);
        page.addView(switchRow("🛡  Блокировка рекламы",AdBlock.enabled(this),enabled->{AdBlock.setEnabled(this,enabled);toast(enabled?"Блокировка рекламы включена":"Блокировка рекламы выключена");}));
        page.addView(switchRow("⚡  Автоподключение при запуске",AutoConnect.enabled(this),enabled->{AutoConnect.setEnabled(this,enabled);toast(enabled?"Автоподключение включено":"Автоподключение выключено");}));
        page.addView(switchRow("🛑  Kill Switch",KillSwitch.enabled(this),enabled->{KillSwitch.setEnabled(this,enabled);toast(enabled?"Kill Switch включён":"Kill Switch выключен");}));
        page.addView(settingsPair(settingsAction("🔀  Протокол: "+protocolTitle(),v->showProtocolDialog()),settingsAction("🎭  Маскировка: "+maskTitle(),v->showMaskDialog())));
        page.addView(settingsPair(settingsAction("🌍  Сервер",v->showServersInfo()),settingsAction("🧩  Туннелирование",v->showSplitTunnel())));
        page.addView(settingsPair(settingsAction("⬆  Обновить приложение",v->checkUpdates()),settingsAction("👤  Аккаунт",v->showAccountMenu())));
        page.addView(settingsPair(settingsAction("🌐  Сайт",v->openSite()),settingsAction("↻  Обновить подписку",v->refreshAccount())));
        // The last row depends on the account: signed in shows logout, and null or LOGGED_OUT
        // shows login.
        if(account!=null&&account.state!=Account.State.LOGGED_OUT){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(40));p.topMargin=dp(8);page.addView(settingsAction("🚪  Выйти из аккаунта",v->logoutAccount()),p);} else {LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(40));p.topMargin=dp(8);page.addView(settingsAction("👤  Войти в аккаунт",v->showLogin()),p);}
        // The scroll view lets every row be reached on short screens; clipping is turned off on it
        // and on the page so the focus outlines of edge buttons are not cut.
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipChildren(false);scroll.setClipToPadding(false);scroll.addView(page,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Настройки").setView(scroll).setNegativeButton("Закрыть",null).create();dialog.show();
        // Widens the dialog to 72% of the screen after show(); if that fails, the default width
        // stays.
        try{int width=(int)(getResources().getDisplayMetrics().widthPixels*0.72f);dialog.getWindow().setLayout(width,WRAP_CONTENT);}catch(Exception ignored){}
    }
    /**
     * Two buttons with equal weight and a 4 dp gap on each inner side, 8 dp in total, in a 40 dp
     * row.
     */
    private LinearLayout settingsPair(Button left,Button right){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setPadding(dp(16),0,dp(16),0);row.setClipChildren(false);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(40));rp.topMargin=dp(4);row.setLayoutParams(rp);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);lp.rightMargin=dp(4);row.addView(left,lp);LinearLayout.LayoutParams rightParams=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);rightParams.leftMargin=dp(4);row.addView(right,rightParams);return row;}

    /**
     * The listener receives the new checked state on every toggle, so settings are saved without a
     * save button.
     */
    private LinearLayout switchRow(String label,boolean checked,Consumer<Boolean>listener){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(10),dp(2),dp(10),dp(2));row.addView(text(label,14,TEXT,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));Switch toggle=new Switch(this);toggle.setChecked(checked);toggle.setFocusable(true);toggle.setFocusableInTouchMode(false);toggle.setOnCheckedChangeListener((v,c)->listener.accept(c));row.addView(toggle);return row;}

    /**
     * Smaller text and padding for settings rows. The replacement focus listener keeps the scale
     * at 1, so focused buttons in the tight rows do not grow into their neighbours; focus is shown
     * only by colour and outline.
     */
    private Button settingsAction(String label,View.OnClickListener listener){Button button=action(label,listener);button.setTextSize(13*uiScale);button.setIncludeFontPadding(false);button.setMinHeight(0);button.setMinimumHeight(0);button.setPadding(dp(6),dp(2),dp(6),dp(2));button.setOnFocusChangeListener((v,hasFocus)->{v.setScaleX(1f);v.setScaleY(1f);v.setBackground(round(hasFocus?0xFF2A2415:CARD,hasFocus?GOLD:0,14));});return button;}

    /**
     * The result dialog appears only for a non-null, non-empty log; the toast is the only feedback
     * otherwise.
     */
    private void checkUpdates() {
        toast("Проверяем обновление…");
        Updater.checkNow(this, log -> ui.post(() -> {
            if (log != null && !log.isEmpty())
                new AlertDialog.Builder(this).setTitle("Обновление").setMessage(log)
                    .setPositiveButton("ОК", null).show();
        }));
    }

    /**
     * Empty means auto, "hysteria" is shown as "Hysteria2", and any other value is upper-cased,
     * for example "vless" → "VLESS".
     */
    private String protocolTitle(){String value=getSharedPreferences("settings",MODE_PRIVATE).getString("protocol_filter","");if(value.isEmpty())return"Авто";if("hysteria".equals(value))return"Hysteria2";return value.toUpperCase(Locale.ROOT);}
    /**
     * An empty value or any value outside the four known masks is shown as "Авто".
     */
    private String maskTitle(){String value=getSharedPreferences("settings",MODE_PRIVATE).getString("mask_filter","");if(value.isEmpty())return"Авто";switch(value){case"reality":return"REALITY";case"tls":return"TLS";case"ws":return"WebSocket";case"grpc":return"gRPC";default:return"Авто";}}
    /**
     * values and labels are parallel arrays, and index i stores values[i]; index 0 stores the
     * empty string that means no filter.
     */
    private void showProtocolDialog(){String[]values={"","vless","vmess","trojan","shadowsocks","hysteria"};String[]labels={"Авто (быстрейший)","VLESS","VMess","Trojan","Shadowsocks","Hysteria2"};new AlertDialog.Builder(this).setTitle("Протокол").setItems(labels,(d,i)->{getSharedPreferences("settings",MODE_PRIVATE).edit().putString("protocol_filter",values[i]).apply();toast(i==0?"Протокол: автоподбор":"Протокол: "+labels[i]);}).setNegativeButton("Назад",(d,w)->showSettings()).show();}
    private void showMaskDialog(){String[]values={"","reality","tls","ws","grpc"};String[]labels={"Авто","REALITY (лучшая маскировка)","TLS","WebSocket","gRPC"};new AlertDialog.Builder(this).setTitle("Маскировка трафика").setItems(labels,(d,i)->{getSharedPreferences("settings",MODE_PRIVATE).edit().putString("mask_filter",values[i]).apply();toast(i==0?"Маскировка: авто":"Маскировка: "+labels[i]);}).setNegativeButton("Назад",(d,w)->showSettings()).show();}
    /**
     * With both filters empty the input list is returned unchanged. Otherwise each server must
     * match the protocol, compared in lower case with the outbound's protocol. Its mask must also
     * match: reality and tls against streamSettings.security, ws and grpc against
     * streamSettings.network. For example, "vless" with "ws" keeps only vless outbounds whose
     * network is ws. A missing streamSettings counts as empty security and network.
     */
    private List<XrayConfig.Server> filterServers(List<XrayConfig.Server>servers){SharedPreferences prefs=getSharedPreferences("settings",MODE_PRIVATE);String protocol=prefs.getString("protocol_filter","");String mask=prefs.getString("mask_filter","");if(protocol.isEmpty()&&mask.isEmpty())return servers;List<XrayConfig.Server>out=new ArrayList<>();for(XrayConfig.Server server:servers){String p=server.outbound.optString("protocol","").toLowerCase(Locale.ROOT);JSONObject stream=server.outbound.optJSONObject("streamSettings");String security=stream==null?"":stream.optString("security","").toLowerCase(Locale.ROOT);String network=stream==null?"":stream.optString("network","").toLowerCase(Locale.ROOT);if((protocol.isEmpty()||protocol.equals(p))&&("reality".equals(mask)?"reality".equals(security):true)&&("tls".equals(mask)?"tls".equals(security):true)&&("ws".equals(mask)?"ws".equals(network):true)&&("grpc".equals(mask)?"grpc".equals(network):true))out.add(server);}return out;}
    private void toggleAutoConnect(){AutoConnect.setEnabled(this,!AutoConnect.enabled(this));toast(AutoConnect.enabled(this)?"Автоподключение включено":"Автоподключение выключено");showSettings();}
    private void toggleKillSwitch(){KillSwitch.setEnabled(this,!KillSwitch.enabled(this));toast(KillSwitch.enabled(this)?"Kill Switch включён: при обрыве трафик будет заблокирован":"Kill Switch выключен");showSettings();}
    /**
     * Item 0 turns the feature off, items 1 and 2 set the include or exclude mode and then open
     * the picker, and item 3 opens the picker while keeping the current mode.
     */
    private void showSplitTunnel(){String[]labels={"Выключено","Только выбранные приложения через VPN","Выбранные приложения мимо VPN","Выбрать приложения"};new AlertDialog.Builder(this).setTitle("Раздельное туннелирование").setItems(labels,(d,i)->{if(i==0){SplitTunnel.setMode(this,SplitTunnel.Mode.OFF);toast("Раздельное туннелирование выключено");}else if(i==1){SplitTunnel.setMode(this,SplitTunnel.Mode.INCLUDE);showSplitApps();}else if(i==2){SplitTunnel.setMode(this,SplitTunnel.Mode.EXCLUDE);showSplitApps();}else showSplitApps();}).setNegativeButton("Назад",(d,w)->showSettings()).show();}
    /**
     * The installed-app list is loaded on the background thread and then shown from the main
     * thread.
     */
    private void showSplitApps(){toast("Загружаем список приложений…");io.execute(()->{List<SplitTunnel.AppInfo>apps=SplitTunnel.installed(this);ui.post(()->showSplitAppsDialog(apps));});}
    /**
     * Works on a copy of the saved packages, so Cancel discards changes and Save writes the whole
     * set at once; an empty app list ends with a toast.
     */
    private void showSplitAppsDialog(List<SplitTunnel.AppInfo>apps){if(apps.isEmpty()){toast("Приложения не найдены");return;}Set<String>selected=new HashSet<>(SplitTunnel.packages(this));String[]labels=new String[apps.size()];boolean[]checked=new boolean[apps.size()];for(int i=0;i<apps.size();i++){labels[i]=apps.get(i).label;checked[i]=selected.contains(apps.get(i).pkg);}new AlertDialog.Builder(this).setTitle("Выберите приложения").setMultiChoiceItems(labels,checked,(d,which,isChecked)->{if(isChecked)selected.add(apps.get(which).pkg);else selected.remove(apps.get(which).pkg);}).setPositiveButton("Сохранить",(d,w)->{SplitTunnel.setPackages(this,selected);toast("Список приложений сохранён");}).setNegativeButton("Отмена",null).show();}

    private void showAbout() {
        new AlertDialog.Builder(this).setTitle("ECLIPSE TV")
            .setMessage("Версия 1.0.45-tv\n\nПремиальный VPN для Android TV: автоподбор сервера, Kill Switch, блокировка рекламы и трекеров, перенос подписки по QR.")
            .setPositiveButton("ОК", null).show();
    }

    /**
     * Builds the full-screen, nearly opaque login layer and adds it to root; it starts hidden.
     */
    private void buildLoginOverlay() {
        loginOverlay = new LinearLayout(this);
        loginOverlay.setOrientation(LinearLayout.VERTICAL); loginOverlay.setGravity(Gravity.CENTER);
        loginOverlay.setPadding(dp(40), dp(30), dp(40), dp(30));
        loginOverlay.setBackgroundColor(0xF207080D); loginOverlay.setVisibility(View.GONE);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        card.setBackground(round(CARD, GOLD_DIM, 20));
        loginOverlay.addView(card, new LinearLayout.LayoutParams(dp(600), WRAP_CONTENT));
        card.addView(text("Вход в ECLIPSE TV", 24, TEXT, true));
        TextView hint = text("Введите код из бота или email, на который оформлена подписка.", 13, MUTED, false);
        hint.setPadding(0, dp(8), 0, dp(12)); card.addView(hint);
        // Single-line plain-text field; the same field accepts a bot code or an email.
        codeInput = new EditText(this); codeInput.setHint("Код из бота"); codeInput.setTextSize(18 * uiScale);
        codeInput.setTextColor(TEXT); codeInput.setHintTextColor(MUTED);
        codeInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT); codeInput.setSingleLine(true);
        codeInput.setPadding(dp(14), dp(10), dp(14), dp(10)); codeInput.setBackground(round(0xFF1A1B24, 0x44F3C75B, 10));
        card.addView(codeInput, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        Button login = action("ВОЙТИ", v -> loginWithCode()); login.setTextColor(Theme.ON_GOLD);
        login.setBackground(round(GOLD, GOLD, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)); lp.topMargin = dp(12); card.addView(login, lp);
        card.addView(action("НАЗАД", v -> { loginOverlay.setVisibility(View.GONE); connectButton.requestFocus(); }), new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        TextView info = text("Код можно получить в боте @sample_access_bot: «Личный кабинет» → «Войти по коду».", 11, MUTED, false);
        info.setPadding(0, dp(10), 0, 0); card.addView(info);
        root.addView(loginOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Clears any earlier entry and moves focus to the field so the on-screen keyboard can be used
     * straight away.
     */
    private void showLogin() { loginOverlay.setVisibility(View.VISIBLE); codeInput.setText(""); codeInput.requestFocus(); }

    /**
     * A trimmed empty entry is rejected locally. Otherwise the code is checked in the background,
     * a null result means success, and success hides the overlay and reloads the account.
     */
    private void loginWithCode() {
        String code = codeInput.getText().toString().trim();
        if (code.isEmpty()) { toast("Введите код из бота"); return; }
        toast("Проверяем код…");
        io.execute(() -> {
            String error = Login.withCode(code);
            ui.post(() -> {
                if (error != null) { toast(error); return; }
                loginOverlay.setVisibility(View.GONE);
                refreshAccount();
            });
        });
    }

    private void toggleAdBlock() {
        boolean enabled = !AdBlock.enabled(this);
        AdBlock.setEnabled(this, enabled);
        renderStatus(); toast(enabled ? "Блокировка рекламы включена" : "Блокировка рекламы выключена");
        if (EclipseVpnService.status == EclipseVpnService.Status.CONNECTED)
            toast("Переподключите VPN, чтобы применить настройку");
    }

    private void openSite() {
        try {
            // A missing browser or any launch failure ends in a toast instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-service.example/app")));
        } catch (Exception e) { toast("Не удалось открыть браузер"); }
    }

    /**
     * Loads the account in the background and caches it through Notify. Any exception leaves it
     * null, which renders as a guest. An ACTIVE result also clears the last connect error.
     */
    private void refreshAccount() {
        io.execute(() -> {
            Account account = null;
            try { account = Account.load(null); Notify.cache(this, account); } catch (Exception ignored) {}
            Account loaded = account;
            ui.post(() -> { this.account = loaded; if(loaded!=null&&loaded.state==Account.State.ACTIVE)message=null; renderStatus(); });
        });
    }

    /**
     * Maps the static tunnel status and the local searching flag to the screen, checked in
     * priority order: connected, then connecting or searching, then blocked, then idle. It runs
     * every second from tick, as well as after each state change.
     */
    private void renderStatus() {
        EclipseVpnService.Status tunnel = EclipseVpnService.status;
        boolean connected = tunnel == EclipseVpnService.Status.CONNECTED;
        boolean working = tunnel == EclipseVpnService.Status.CONNECTING || searching;

        if (connected) {
            statusTitle.setText("Подключено"); statusTitle.setTextColor(0xFF6FE39A);
            statusSub.setText("Ваш интернет защищён");
            chipText.setText("● VPN активен"); chipText.setTextColor(0xFF6FE39A);
            connectButton.set("ОТКЛЮЧИТЬСЯ", "", GoldButton.Mode.CONNECTED, false);
        } else if (working) {
            statusTitle.setText(searching?"Ищем лучший сервер…":"Подключение…"); statusTitle.setTextColor(GOLD);
            statusSub.setText(searching?"Обычно это занимает пару секунд":"Проверяем тоннель");
            chipText.setText("● Подключение"); chipText.setTextColor(GOLD);
            connectButton.set("ПОДОЖДИТЕ", "", GoldButton.Mode.BUSY, true);
        } else if (tunnel == EclipseVpnService.Status.BLOCKED) {
            statusTitle.setText("Интернет заблокирован"); statusTitle.setTextColor(0xFFFF7B72);
            statusSub.setText("Kill Switch: серверы недоступны, пробуем снова");
            chipText.setText("● Kill Switch"); chipText.setTextColor(0xFFFF7B72);
            connectButton.set("ОСТАНОВИТЬ", "", GoldButton.Mode.IDLE, false);
        } else {
            // In the idle state the last connect error replaces the title and the subtitle is left
            // empty.
            statusTitle.setText(message == null ? "Готово к подключению" : message); statusTitle.setTextColor(TEXT);
            statusSub.setText(message == null ? "Один тап — и весь трафик идёт через ECLIPSE" : "");
            chipText.setText("○ VPN выключен"); chipText.setTextColor(MUTED);
            connectButton.set("ПОДКЛЮЧИТЬСЯ", "", GoldButton.Mode.IDLE, true);
        }

        // Speed is shown only while connected; the protocol label is shown in every state, with
        // "Авто" when the service has none.
        speedText.setText(connected ? mbps(EclipseVpnService.downBps) : "0.0 Мбит/с"); serverText.setText(prettyProtocol(EclipseVpnService.protocolLabel));
        pingText.setText(connected && EclipseVpnService.pingMs > 0 ? EclipseVpnService.pingMs + " мс" : "—");
        // The account pill and line follow the account state; null is treated the same as
        // LOGGED_OUT.
        if (account == null || account.state == Account.State.LOGGED_OUT) {
            premiumPill.setText("👑 Гость · войдите");
            subText.setText("📅  Войдите, чтобы купить или продлить подписку");
        } else if (account.state == Account.State.NO_SUBSCRIPTION) {
            premiumPill.setText("👑 Нет подписки");
            subText.setText("📅  Нет ключа — откройте «Оплата» и купите подписку");
        } else if (account.state == Account.State.EXPIRED) {
            premiumPill.setText("⌛ Подписка истекла");
            subText.setText("📅  Подписка истекла"+(account.expires!=null?" · "+day(account.expires):"")+" — продлите в «Оплата»");
        } else {
            // The tariff's display name is preferred, then its code, then "Premium" when both are
            // missing or empty.
            String tariff=account.tariffName!=null&&!account.tariffName.isEmpty()?account.tariffName:account.tariff;
            if(tariff==null||tariff.isEmpty())tariff="Premium";
            premiumPill.setText("👑 "+tariff+(account.expires!=null?" · до "+day(account.expires):""));
            subText.setText("📅  Подписка "+tariff+(account.expires!=null?" · до "+day(account.expires):"")+(account.balance!=null?"  ·  баланс "+account.balance:""));
        }
        clockText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
    }

    /**
     * For a subscription just received: a stopped or failed tunnel goes through toggleConnect, and
     * an active one is reconnected with the new subscription rather than stopped.
     */
    private void connectWithNewSubscription() {
        // STOPPED and FAILED go through toggleConnect so the permission check and login check
        // still apply; any other state reconnects directly.
        EclipseVpnService.Status tunnel = EclipseVpnService.status;
        if (tunnel == EclipseVpnService.Status.STOPPED || tunnel == EclipseVpnService.Status.FAILED) toggleConnect();
        else connectNow();
    }

    /**
     * Acts as stop for CONNECTED, CONNECTING and BLOCKED. Otherwise it needs an account or a saved
     * subscription, asks for VPN permission when prepare returns an intent, and connects when
     * permission is already granted.
     */
    private void toggleConnect() {
        EclipseVpnService.Status tunnel = EclipseVpnService.status;
        if (tunnel == EclipseVpnService.Status.CONNECTED || tunnel == EclipseVpnService.Status.CONNECTING || tunnel == EclipseVpnService.Status.BLOCKED) {
            // Stop is sent as an intent action to the service; the status change then reaches the
            // screen through the tick.
            startService(new Intent(this, EclipseVpnService.class).setAction("stop"));
            return;
        }
        if (account == null || account.state == Account.State.LOGGED_OUT) {
            if (Account.hasSavedSubscription(this)) {
                // Сохранённой подписки хватает для подключения без входа
            } else { showLogin(); return; }
        }
        Intent permission = VpnService.prepare(this);
        // pendingConnect ties the permission result back to this request; connectNow runs only
        // after RESULT_OK.
        if (permission != null) { pendingConnect = true; startActivityForResult(permission, REQ_VPN); return; }
        connectNow();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The request is handled only when this activity asked for permission; the flag is cleared
        // whatever the result.
        if (request == REQ_VPN && pendingConnect) {
            pendingConnect = false;
            if (result == RESULT_OK) connectNow(); else toast("Без разрешения Android VPN подключиться нельзя");
            return;
        }
        // The scanner returns its text under "qr_text"; a blank or missing value is ignored.
        if(request==REQ_QR&&result==RESULT_OK&&data!=null){String qr=data.getStringExtra("qr_text");if(qr!=null&&!qr.trim().isEmpty())importQr(qr);}
    }

    /**
     * Item 0 scans a code with this device's camera, and item 1 shows a code for a phone to scan.
     */
    private void qrMenu(){new AlertDialog.Builder(this).setTitle("QR и перенос подписки").setItems(new String[]{"Сканировать QR с телефона","Показать QR для телефона"},(d,i)->{if(i==0)scanQr();else showPairQr();}).setNegativeButton("Отмена",null).show();}

    /**
     * Without any camera feature the scanner is not launched, and the user is sent to the pairing
     * QR instead.
     */
    private void scanQr(){if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){toast("На этом телевизоре нет камеры. Покажите QR на ТВ и отсканируйте его телефоном");return;}startActivityForResult(new Intent(this,QrScanActivity.class),REQ_QR);}

    /**
     * Requests a pairing session and needs both HTTP 200 and ok true in the reply. The returned
     * url is drawn as a 600-pixel QR on the background thread. The code and token are stored on
     * the main thread before the dialog opens, so the first poll sees them.
     */
    private void showPairQr(){toast("Готовим QR для телефона…");io.execute(()->{try{Http.Reply reply=Http.send("https://vpn-service.example/api/public/tv-pair/create","{}",15000,null,null);JSONObject payload=new JSONObject(reply.text);if(reply.code!=200||!payload.optBoolean("ok"))throw new Exception("Сервер не выдал код");String url=payload.optString("url"),code=payload.optString("code"),token=payload.optString("token");Bitmap bitmap=QrCode.bitmap(url,600);ui.post(()->{pairCode=code;pairToken=token;showPairDialog(bitmap,code);});}catch(Exception e){ui.post(()->toast("Не удалось создать QR: "+e.getMessage()));}});}

    /**
     * pairPolling is set before the first poll, 1.5 s later. The Refresh button closes the dialog,
     * whose dismiss listener clears the old code first. The new request starts 350 ms later, so
     * its code is not cleared by that listener. A poll of the old code still pending is dropped.
     */
    private void showPairDialog(Bitmap bitmap,String code){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER);box.setPadding(dp(24),dp(18),dp(24),dp(10));ImageView qr=new ImageView(this);qr.setImageBitmap(bitmap);qr.setBackgroundColor(0xFFFFFFFF);qr.setContentDescription("QR-код для переноса подписки на TV");box.addView(qr,new LinearLayout.LayoutParams(dp(300),dp(300)));TextView manual=text("Код: "+code,18,TEXT,true);manual.setGravity(Gravity.CENTER);manual.setPadding(0,dp(10),0,0);box.addView(manual);TextView guide=text("Откройте ECLIPSE на телефоне → QR-сканер и наведите на этот код.\nПодписка перенесётся автоматически.",13,MUTED,false);guide.setGravity(Gravity.CENTER);guide.setPadding(0,dp(8),0,0);box.addView(guide);pairPolling=true;pairDialog=new AlertDialog.Builder(this).setTitle("Передать подписку с телефона").setView(box).setPositiveButton("Обновить QR",(d,w)->ui.postDelayed(this::showPairQr,350)).setNegativeButton("Отмена",null).create();pairDialog.setOnDismissListener(d->{pairPolling=false;pairCode=null;pairToken=null;});pairDialog.show();ui.removeCallbacks(pairPoll);ui.postDelayed(pairPoll,1_500);}

    /**
     * Parses the scanned text, completes it through its url when it has one, then saves it. saved
     * is false when any step reported an error or save returned false, and the toast then shows
     * that error or a no-subscription text.
     */
    private void importQr(String text){toast("Разбираем QR…");io.execute(()->{SubscriptionShare.Imported imported=SubscriptionShare.parse(text);if(imported.error==null&&imported.url!=null)imported=SubscriptionShare.complete(this,imported);boolean saved=imported.error==null&&SubscriptionShare.save(this,imported);SubscriptionShare.Imported result=imported;ui.post(()->{if(!saved){toast(result.error!=null?result.error:"В QR нет подписки ECLIPSE");return;}toast("Подписка перенесена на TV");refreshAccount();connectWithNewSubscription();});});}

    /**
     * Marks the screen as searching and then, in the background, builds a server list: fresh or
     * saved subscription, parse, filter, rank, preferred server first. Back on the main thread it
     * hands the list to the service and starts it. current is captured first so the background
     * work uses this account even if a refresh replaces the field.
     */
    private void connectNow() {
        searching = true; message = null; renderStatus();
        Account current = account;
        io.execute(() -> {
            String error = null; List<XrayConfig.Server> servers = new ArrayList<>(); JSONObject routing = null;
            try {
                String fresh = null;
                // A fresh copy is fetched only when the account has a subscription URL; the
                // request carries the device's ANDROID_ID. A successful fetch is saved as the new
                // fallback, and a failed fetch falls back to the saved copy.
                if (current != null && current.subUrl != null)
                    try { fresh = Account.fetchSubscription(current.subUrl,
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        if (fresh != null) Account.saveSubscription(this, fresh);
                    } catch (Exception ignored) { fresh = Account.savedSubscription(this); }
                // Also covers a signed-out start with a saved subscription, and a fetch that
                // returned null.
                if (fresh == null) fresh = Account.savedSubscription(this);
                if (fresh == null) throw new Exception("Нет подписки — войдите в аккаунт");
                servers = XrayConfig.parseSubscription(fresh);
                if (servers.isEmpty()) throw new Exception("В подписке нет поддерживаемых серверов");
                // Filters and ranking replace the list only when they leave something, so a filter
                // that matches nothing still connects with the full list.
                List<XrayConfig.Server> filtered = filterServers(servers); if (!filtered.isEmpty()) servers = filtered;
                List<XrayConfig.Server> ranked = EclipseVpnService.fastRank(this, servers); if (!ranked.isEmpty()) servers = ranked;
                // Moves servers named like the stored preference to the front and keeps the ranked
                // order of the rest; for example, ranked [A, B, C] with preference B becomes [B,
                // A, C]. An unknown name leaves the order as it was.
                String pref=getSharedPreferences("settings",MODE_PRIVATE).getString("preferred_server","");if(!pref.isEmpty()){List<XrayConfig.Server>ordered=new ArrayList<>();for(XrayConfig.Server s:servers)if(pref.equals(s.name))ordered.add(s);for(XrayConfig.Server s:servers)if(!pref.equals(s.name))ordered.add(s);if(!ordered.isEmpty())servers=ordered;}
            } catch (Exception e) { error = e.getMessage() == null ? "Не удалось получить подписку" : e.getMessage(); }
            // Routing is loaded only when a server list exists; a failure leaves it null and the
            // connect still goes ahead.
            if (error == null) try{routing = Routing.load(this,Routing.current(this),true);}catch(Exception ignored){}
            final String finalError = error; final List<XrayConfig.Server> finalServers = servers; final JSONObject finalRouting = routing;
            ui.post(() -> {
                // searching ends and the error, or null, becomes the idle title in the same step,
                // so the next render shows either the error or the connecting state.
                searching = false; message = finalError;
                if (finalError == null) {
                    try {
                        // The copy becomes the server picker's list.
                        lastServers = new ArrayList<>(finalServers);
                        // Targets are set before the service is started, and status is set to
                        // CONNECTING so the render at the end already shows the busy state. An
                        // exception here becomes the idle message.
                        EclipseVpnService.targets = EclipseVpnService.targetsFor(finalServers, finalRouting);
                        EclipseVpnService.status = EclipseVpnService.Status.CONNECTING;
                        startForegroundService(new Intent(this, EclipseVpnService.class)
                            .setAction("start"));
                    } catch (Exception e) { message = "Ошибка конфигурации: " + e.getMessage(); }
                }
                renderStatus();
            });
        });
    }

    /**
     * Converts bits per second to megabits with one decimal; for example, 12,345,678 → "12.3
     * Мбит/с". Locale.US keeps the decimal point a dot.
     */
    private String mbps(long bps) { return String.format(Locale.US, "%.1f Мбит/с", bps / 1_000_000.0); }
    /**
     * Date with day first in the device locale's digits, for example "05.03.2025"-style output.
     */
    private String day(Date date) { return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date); }
    /**
     * Short toast; it must be called on the main thread, which is why background code wraps it in
     * ui.post.
     */
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }

    /**
     * Returns "Сервер" for a null or empty name and the name unchanged otherwise.
     */
    static String prettyServer(String value){if(value==null||value.isEmpty())return"Сервер";return value;}
    /**
     * Null or blank gives "Авто". Double spaces are collapsed, the text is trimmed, and the
     * upper-case prefixes HYSTERIA2 and SHADOWSOCKS are re-cased while the rest is kept; for
     * example, "SHADOWSOCKS  TCP" → "Shadowsocks TCP".
     */
    static String prettyProtocol(String value){if(value==null||value.trim().isEmpty())return"Авто";String fixed=value.replace("  "," ").trim();if(fixed.startsWith("HYSTERIA2"))return"Hysteria2"+fixed.substring("HYSTERIA2".length());if(fixed.startsWith("SHADOWSOCKS"))return"Shadowsocks"+fixed.substring("SHADOWSOCKS".length());return fixed;}
    /**
     * Chooses the Russian plural from the last two digits of the absolute value: 11–19 → "дней",
     * then ending 1 → "день", ending 2–4 → "дня", and anything else → "дней". For example, 21 →
     * "21 день", 112 → "112 дней", 23 → "23 дня"; a negative count keeps its sign, as in "-1
     * день".
     */
    static String daysRu(long count) { int n = (int)Math.abs(count) % 100, d = n % 10;
        if (n > 10 && n < 20) return count + " дней";
        if (d == 1) return count + " день";
        if (d >= 2 && d <= 4) return count + " дня";
        return count + " дней"; }
}
