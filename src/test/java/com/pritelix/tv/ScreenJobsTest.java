/*
 * Drives MainActivity through the login, account, statistics, payment, settings and about screens
 * against StubServer, checking on-screen texts, toasts and dialog titles. Helpers find views by
 * exact text anywhere under a decor view, read the latest AlertDialog, and press its buttons
 * followed by a looper idle. Network work runs off the main thread, so results are awaited through
 * TestSupport.await, which keeps idling the main looper. Tests write EclipseVpnService's static
 * status and counters directly, so tearDown puts them back to stopped and zero.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** The TV screen's login, account, statistics, payment and about jobs (2, 3, 6, 7, 12). */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); the click and shows helpers read its window.
     */
    private MainActivity activity;
    /**
     * Kept so a test can drive the lifecycle itself, as the polling test does with pause, stop and
     * destroy.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @After
    public void tearDown() {
        // Only status, rates, totals and the label are reset here; lastError is cleared by fresh.
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        EclipseVpnService.downBps = EclipseVpnService.upBps = EclipseVpnService.pingMs = 0;
        EclipseVpnService.downTotal = EclipseVpnService.upTotal = 0;
        EclipseVpnService.protocolLabel = null;
    }

    /** Clicks the view reading text under v (the screen, or a dialog's custom view). */
    static void click(View v, String text) {
        // Searches depth first for a TextView whose whole text equals the string. If none matches,
        // find returns null and the click throws, failing the test.
        TestSupport.find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString())).performClick();
    }

    private void click(String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    private boolean shows(String text) {
        // texts skips views that are not visible, so a hidden overlay does not count as shown.
        return TestSupport.texts(activity.getWindow().getDecorView()).contains(text);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        // With no dialog, String.valueOf gives the string "null", which never equals an expected
        // title, so an await on the title keeps polling.
        CharSequence t = dialog() == null ? null : shadowOf(dialog()).getTitle();
        return String.valueOf(t);
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    private static void press(int which) {
        dialog().getButton(which).performClick();
        // idle runs only tasks already due, not ones posted with a delay.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pill of key #7 with the stand-in's default 30 days left. */
    private static String premiumPill() {
        // Adds 30 × 86,400,000 ms to now and formats the date as day.month.year in the default
        // locale, as the screen is expected to show it.
        return "👑 Premium · до " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 30 * 86_400_000L));
    }

    private void start() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    private void startLoggedIn() {
        // Logging in before the activity starts stores the session first. withCode returns null
        // for this code, so the screen opens signed in and only the account fetch is awaited.
        assertNull(Login.withCode(StubServer.LOGIN_CODE));
        start();
        TestSupport.await("the account", () -> shows(premiumPill()));
    }

    @Test
    public void logsInWithTheBotCode() {
        start();
        click("👤  Аккаунт");
        assertTrue(shows("Вход в ECLIPSE TV"));
        EditText code = (EditText) TestSupport.find(activity.getWindow().getDecorView(), v -> v instanceof EditText);
        // Blank input is refused at once with a toast; the count of one proves no other toast
        // appeared.
        code.setText("  ");
        click("ВОЙТИ");
        assertEquals("Введите код из бота", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // A wrong code goes to the server, so the refusal is awaited rather than asserted, and the
        // login overlay must stay.
        code.setText("000000");
        click("ВОЙТИ");
        TestSupport.await("the refusal", () -> "Неверный или устаревший код. Получите новый код в боте"
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows("Вход в ECLIPSE TV"));
        code.setText(StubServer.LOGIN_CODE);
        click("ВОЙТИ");
        // The pill needs the session cookie Login stored, read back by Http for the account host.
        TestSupport.await("the tariff in the pill", () -> shows(premiumPill()));
        assertFalse(shows("Вход в ECLIPSE TV"));
    }

    @Test
    public void accountMenuShowsTheAccountAndLogsOut() throws Exception {
        // A saved subscription lets the test prove that logout erases it.
        Account.saveSubscription(app, StubServer.subscription());
        startLoggedIn();
        // The cookie is captured before logout so the server can be asked about it afterwards.
        String cookie = Http.sessionCookie();
        click(premiumPill());
        assertTrue(TestSupport.texts(dialog().getWindow().getDecorView()).contains("Аккаунт: tv@example.com\nТариф: Premium\nБаланс: 0 ₽"));
        // The account dialog's neutral button opens a logout confirmation, whose positive button
        // logs out.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Выйти из аккаунта?", title());
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await("the login overlay", () -> shows("Вход в ECLIPSE TV"));
        assertTrue(shows("👑 Гость · войдите"));
        assertFalse(Account.hasSavedSubscription(app));
        // Logout also asks the service to stop, recorded as the next started-service intent.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop", stop.getAction());
        // The server forgot the session, not only the app its cookie.
        Http.Reply r = Http.send(Account.SITE + "/api/public/account/session", null, 5000, cookie, null);
        assertTrue(r.text, r.text.contains("\"logged_in\":false"));
    }

    @Test
    public void refreshInSettingsShowsAnExpiredKey() {
        startLoggedIn();
        // The expiry is moved into the past only after login, so the pill changes solely because
        // of the refresh in settings.
        StubServer.keyExpiresInDays(-1);
        click("⚙  Настройки");
        click(dialog().getWindow().getDecorView(), "↻  Обновить подписку");
        TestSupport.await("the expired pill", () -> shows("⌛ Подписка истекла"));
    }

    @Test
    public void statisticsAndLiveMetricsFollowTheService() {
        start();
        // The activity reads these static fields on its own tick; one second of looper time lets
        // it redraw.
        EclipseVpnService.status = EclipseVpnService.Status.CONNECTED;
        // Rates are shown divided by 1,000,000 with one decimal: 12,500,000 reads 12.5 and
        // 1,000,000 reads 1.0.
        EclipseVpnService.downBps = 12_500_000;
        EclipseVpnService.upBps = 1_000_000;
        EclipseVpnService.pingMs = 42;
        // The upper-case label is expected back as "Hysteria2 · TLS", so the screen reformats the
        // first word.
        EclipseVpnService.protocolLabel = "HYSTERIA2 · TLS";
        EclipseVpnService.downTotal = 1_500_000;
        EclipseVpnService.upTotal = 999;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).containsAll(
                Arrays.asList("Подключено", "12.5 Мбит/с", "Hysteria2 · TLS", "42 мс")));
        click("▥  Статистика");
        assertEquals("Скорость: 12.5 Мбит/с ↓ / 1.0 Мбит/с ↑\nПинг: 42 мс\nПротокол: Hysteria2 · TLS"
                + "\n\nВсего: ↓ 1.5 МБ / ↑ 999 Б", shadowOf(dialog()).getMessage().toString());
        // Speed and ping are live figures only while connected.
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once stopped, speed reads zero and ping a dash, even though the static values are still
        // set.
        assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).containsAll(
                Arrays.asList("0.0 Мбит/с", "—")));
    }

    @Test
    public void paysFromBalanceOrByQrAndOffersANewKey() {
        startLoggedIn();
        click("💳  Оплата");
        assertEquals(Arrays.asList("✓  1 месяц · 1 мес. · 199 ₽", "3 месяца · 3 мес. · 499 ₽",
                "12 месяцев · 12 мес. · 1690 ₽", "Семейный · 1 мес. · 349 ₽"),
                Arrays.asList(shadowOf(dialog()).getItems()).stream().map(String::valueOf).toList());
        // The first click picks the one-month plan. The second picks item 0 of the next list,
        // paying from the balance, which is refused here with a toast.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(0);
        TestSupport.await("the balance refusal",
                () -> "Недостаточно средств на балансе".equals(ShadowToast.getTextOfLatestToast()));

        click("💳  Оплата");
        shadowOf(dialog()).clickOnItem(0);
        // Item 1 of that second list orders payment by QR; the order dialog carries a drawn QR
        // image.
        shadowOf(dialog()).clickOnItem(1);
        TestSupport.await("the payment dialog", () -> "Оплата: 199 ₽".equals(title()));
        AlertDialog payment = dialog();
        assertNotNull(TestSupport.find(payment.getWindow().getDecorView(),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null));
        // A pending order keeps the dialog open and the polls going.
        awaitNextPoll();
        // Five seconds of looper time let the pending check run and schedule the next one, which
        // the second wait then sees.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitNextPoll();
        assertTrue(payment.isShowing());

        click("💳  Оплата");
        // The family plan (item 3) is in another tariff group, so choosing it first asks about a
        // new key. Accepting shows the payment list again.
        shadowOf(dialog()).clickOnItem(3);
        shadowOf(dialog()).clickOnItem(1);
        TestSupport.await("the new key offer", () -> "Тариф из другой группы".equals(title()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Item 1 again chooses payment by QR, now at the new key's price.
        shadowOf(dialog()).clickOnItem(1);
        TestSupport.await("the order for a new key", () -> "Оплата: 349 ₽".equals(title()));
    }

    @Test
    public void aPaymentCheckAnsweredAfterTheScreenClosesEndsThePolling() throws Exception {
        startLoggedIn();
        click("💳  Оплата");
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        // The activity's private io executor is fetched; waiting on an empty task gives the order
        // request time to come back.
        ExecutorService io = ReflectionHelpers.getField(activity, "io");
        io.submit(() -> { }).get();
        // The order is back; the stand-in holds its first check until the screen is gone.
        synchronized (StubServer.class) {
            // While this block holds StubServer's class lock, the server's first payment check
            // stays blocked. The dialog is confirmed and the activity destroyed before the lock is
            // released.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Оплата: 199 ₽", title());
            screen.pause().stop().destroy();
        }
        // Destroying the screen must shut the executor down; termination within 15 s shows the
        // held check has finished.
        assertTrue(io.awaitTermination(15, TimeUnit.SECONDS));
        // A reply that scheduled the next check would hand it to the shut-down worker, which throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Waits for a payment check to come back pending: the next one is then 5 s away (the tick only 1 s). */
    private static void awaitNextPoll() {
        // A task scheduled more than 4 s ahead cannot be the 1 s tick. For example, at uptime
        // 10,000 ms, a check at 15,000 passes the 14,000 threshold.
        long after = SystemClock.uptimeMillis() + 4_000;
        TestSupport.await("the next poll", () ->
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() > after);
    }

    @Test
    public void aboutAndTheSite() {
        start();
        click("ⓘ  О приложении");
        assertEquals("ECLIPSE TV", title());
        // Only the version line at the start of the message is checked.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Версия 1.0.45-tv\n"));
        click("⚙  Настройки");
        click(dialog().getWindow().getDecorView(), "🌐  Сайт");
        // The settings site button starts an ACTION_VIEW intent for the site's app page.
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://vpn-service.example/app", site.getDataString());
    }
}
