/*
 * Tests SubscriptionShare's share text, QR payload and import parsing, along with the PublicIp and
 * Diagnostics helpers, Theme modes, the Onboarding pages, AppLock timing and the avatar's state
 * badge. Most checks are direct static calls with the Robolectric application as context. links
 * holds the plain text decoded from StubServer's base64 subscription, and the sharing tests
 * contrast that plain form with the base64 one. Each test begins from TestSupport.fresh, and the
 * theme and app-lock tests also write the settings preferences directly.
 */
package com.pritelix.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** Job 23: subscription sharing and import, public IP, diagnostics, theme, onboarding, app lock, avatar. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String SUB_URL = "https://vpn-portal.example/sub/k7-c2b7f1e04a9d";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The decoded subscription holds three links, one per line, as the parse test's server count
     * shows.
     */
    private final String links = new String(Base64.getDecoder().decode(StubServer.subscription()), UTF_8);

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    /** The part between the header and the hint. */
    private static String body(String shareText) {
        // Share text is a header, a blank line, the body, a blank line and a hint, so index 1 of a
        // split on blank lines is the body.
        return shareText.split("\n\n")[1];
    }

    @Test
    public void shareTextAndQrPayload() {
        // With a saved subscription and empty input, the share text carries the saved links.
        Account.saveSubscription(app, links);
        assertEquals(links, body(SubscriptionShare.shareText(app, "")));
        // A typed URL is trimmed and shared on the second line instead.
        assertEquals(SUB_URL, SubscriptionShare.shareText(app, " " + SUB_URL + "\n").split("\n")[1]);
        assertEquals(SUB_URL, SubscriptionShare.qrPayload(app, SUB_URL));
        // More than five servers go as base64 of the links.
        String six = links + "\n" + links;
        // Six links go as MIME base64, which may wrap lines, so the MIME decoder is used because
        // it accepts the breaks.
        assertEquals(six, new String(Base64.getMimeDecoder().decode(body(SubscriptionShare.savedShareText(six))), UTF_8));
        // Input already in base64 is shared unchanged, and text with no links gives null.
        assertEquals(StubServer.subscription(), body(SubscriptionShare.savedShareText(StubServer.subscription())));
        assertNull(SubscriptionShare.savedShareText("просто текст"));
        // QR: a typed URL over the limit gives nothing; an imported subscription is encoded itself.
        assertNull(SubscriptionShare.qrPayloadFor(false, "https://vpn-portal.example/" + "a".repeat(1800), links));
        // Once the links are saved as an imported subscription, qrPayload ignores the typed URL
        // and encodes the links.
        assertTrue(SubscriptionShare.save(app, SubscriptionShare.parse(links)));
        assertEquals(links, SubscriptionShare.qrPayload(app, SUB_URL));
        assertEquals(StubServer.subscription(), SubscriptionShare.qrPayloadFor(true, null, StubServer.subscription()));
        // Seven copies make 21 links, too many for one QR, so the result is null.
        assertNull(SubscriptionShare.qrPayloadFor(true, null, (links + "\n").repeat(7)));
    }

    @Test
    public void parseFindsLinksBase64WrapperAndUrl() throws Exception {
        // Links embedded in prose, split by commas and ending in a period, are still found and
        // rejoined with newlines.
        SubscriptionShare.Imported found = SubscriptionShare.parse("Ключи: " + links.replace("\n", ", ") + ".");
        assertEquals(links, found.body);
        assertEquals(3, found.servers);
        assertEquals(links, SubscriptionShare.parse(StubServer.subscription()).body);
        // The import link carries either the base64 body in data= or an encoded URL in url=.
        assertEquals(3, SubscriptionShare.parse("eclipsevpn://import?data=" + StubServer.subscription()).servers);
        found = SubscriptionShare.parse("eclipsevpn://import?url=" + URLEncoder.encode(SUB_URL, "UTF-8"));
        assertEquals(SUB_URL, found.url);
        // A bare URL is not ok until complete fetches it, after which it holds the three servers.
        assertFalse(found.ok());
        found = SubscriptionShare.complete(app, found);
        assertTrue(found.ok());
        assertEquals(3, found.servers);

        assertEquals("Пустой текст: подписка не найдена", SubscriptionShare.parse(" \n").error);
        assertEquals("В тексте нет ни ссылки подписки, ни ключей vless", SubscriptionShare.parse("привет").error);
        assertEquals("В подписке слишком много серверов (максимум 200)",
                SubscriptionShare.parse((links + "\n").repeat(67)).error);
        assertEquals("Сервер подписки ответил HTTP 404", SubscriptionShare.complete(app,
                SubscriptionShare.parse("https://vpn-portal.example/sub/unknown")).error);
    }

    @Test
    public void publicIpTraceAndDiagnostics() {
        // fromTrace takes the ip= line of a trace reply and accepts CRLF endings. A malformed
        // first ip= line gives null rather than a later match.
        assertEquals("127.0.0.1", PublicIp.fromTrace("fl=1\r\nip=127.0.0.1\r\nts=1"));
        assertNull(PublicIp.fromTrace("ip=bad\nip=127.0.0.1"));
        assertTrue(PublicIp.valid("::1"));
        // valid takes IPv4 and IPv6 text. It refuses out-of-range octets, wrong octet counts,
        // surrounding spaces, host names and the empty string.
        for (String bad : new String[] {"127.0.0.256", "127.0.0.", "127.0.0", "127.0.0.1.1", " 127.0.0.1", "localhost", ""})
            assertFalse(bad, PublicIp.valid(bad));

        // The error mixes a URL, an IPv4 endpoint, a UUID, an IPv6 address, a host name and a
        // token, so the report's masking of each kind can be checked.
        EclipseVpnService.lastError = "connect https://nl.vpn.example:8443/x to 127.0.0.2:8443, id "
                + "805c8421-65e8-4129-99d3-d2f3a703fd21, via 2001:db8::1 host de.vpn.example token QUJDREVGR0hJSktMTU5PUFFSU1RV";
        String report = Diagnostics.report(app);
        // With the tunnel stopped, the report states that the VPN is off.
        assertTrue(report.contains("\nVPN: отключён\n"));
        assertTrue(report.endsWith("\nПоследняя ошибка: connect [ссылка скрыта] to [адрес скрыт], id [идентификатор скрыт],"
                + " via [адрес скрыт] host [хост скрыт] token [данные скрыты]"));
        // A blank error reads as a word for "none"; a 400-character error comes back 301
        // characters long.
        assertEquals("нет", Diagnostics.sanitizeError(" "));
        assertEquals(301, Diagnostics.sanitizeError("x ".repeat(200)).length());
        assertEquals("999 Б", Diagnostics.formatBytes(999));
        // Units step by 1000: 1,500 bytes rounds to 2 KB, 1,500,000 to 1.5 MB and 3,210,000,000 to
        // 3.21 GB, and negative counts clamp to 0 B.
        assertEquals("2 КБ", Diagnostics.formatBytes(1_500));
        assertEquals("1.5 МБ", Diagnostics.formatBytes(1_500_000));
        assertEquals("3.21 ГБ", Diagnostics.formatBytes(3_210_000_000L));
        assertEquals("0 Б", Diagnostics.formatBytes(-5));
    }

    private static TextView find(View v, String text) {
        return (TextView) TestSupport.find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
    }

    @Test
    public void themeModesAndOnboarding() {
        // apply copies the light palette into static fields such as bg.
        Theme.setMode(app, Theme.Mode.LIGHT);
        Theme.apply(app);
        assertEquals(0xFFF4F5F9, Theme.bg);
        Theme.setMode(app, Theme.Mode.TIME);
        // TIME mode follows the clock hour: night covers 21 through 6 inclusive, as the checks at
        // 21, 0, 6, 7 and 20 show.
        assertEquals(Theme.isNight(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), Theme.wantsDark(app));
        assertTrue(Theme.isNight(21) && Theme.isNight(0) && Theme.isNight(6));
        assertFalse(Theme.isNight(7) || Theme.isNight(20));
        // An unknown stored mode falls back to SYSTEM, which follows the night qualifier set next.
        app.getSharedPreferences("settings", 0).edit().putString("theme", "AMOLED").commit();
        assertEquals(Theme.Mode.SYSTEM, Theme.mode(app));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(Theme.wantsDark(app));
        Theme.setMode(app, Theme.Mode.DARK);
        Theme.apply(app);
        assertTrue(Theme.dark);

        assertFalse(Onboarding.done(app));
        int[] finished = {0};
        // The callback counts finishes: the last page's button and skip each call it once.
        View screens = Onboarding.build(app, () -> finished[0]++);
        assertFalse(TestSupport.texts(screens).contains("Одна кнопка"));
        TextView next = find(screens, "Далее");
        next.performClick();
        assertTrue(TestSupport.texts(screens).contains("Одна кнопка"));
        // There are four pages: after three Next clicks the button shows the start label, and the
        // fourth click finishes.
        next.performClick();
        next.performClick();
        assertEquals("Начать", next.getText().toString());
        assertEquals(0, finished[0]);
        next.performClick();
        find(screens, "Пропустить").performClick();
        assertEquals(2, finished[0]);
        Onboarding.markDone(app);
        assertTrue(Onboarding.done(app));
    }

    @Test
    public void appLockAsksWhenOnAndAfterTheGrace() {
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        keyguard.setIsDeviceSecure(true);
        // A secure keyguard makes the lock worth offering, but while it is off nothing is asked.
        assertTrue(AppLock.shouldOffer(app));
        assertFalse(AppLock.mustAsk(app));
        // Turned on here: not asked right away, the offer is spent.
        AppLock.setEnabled(app, true);
        assertFalse(AppLock.shouldOffer(app));
        assertFalse(AppLock.mustAsk(app));
        // Leaving just now is still inside the grace period.
        AppLock.left();
        assertFalse(AppLock.mustAsk(app));
        // Moving leftAt 61 s into the past puts it beyond the grace period.
        ReflectionHelpers.setStaticField(AppLock.class, "leftAt", System.currentTimeMillis() - 61_000);
        assertTrue(AppLock.mustAsk(app));
        // Without a secure keyguard the lock is not asked for, even after the grace.
        keyguard.setIsDeviceSecure(false);
        assertFalse(AppLock.mustAsk(app));
        keyguard.setIsDeviceSecure(true);
        // unlock clears the pending request.
        AppLock.unlock();
        assertFalse(AppLock.mustAsk(app));
        // On from an earlier run: asked once per process.
        AppLock.setEnabled(app, false);
        // Enabled only through preferences, as if by an earlier run, the lock asks straight away.
        app.getSharedPreferences("settings", 0).edit().putBoolean("app_lock", true).commit();
        assertTrue(AppLock.mustAsk(app));
        // Turned off again so the flag does not reach later tests.
        AppLock.setEnabled(app, false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarDrawsTheStateBadge() {
        ProfileAvatarView avatar = new ProfileAvatarView(app);
        avatar.setAvatar(null, "tv");
        avatar.setState(ProfileAvatarView.STATE_EXPIRED);
        // An exact 96×96 measure and layout give the view its size before drawing.
        int exactly = View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY);
        avatar.measure(exactly, exactly);
        avatar.layout(0, 0, 96, 96);
        Bitmap drawn = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(drawn));
        // mdpi: the red badge is centred near (74, 74), its "!" in the middle.
        assertEquals(0xffe06a6a, drawn.getPixel(78, 74));
    }
}
