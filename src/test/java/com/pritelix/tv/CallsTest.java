/*
 * Robolectric tests that call Login, Payments and Support directly against StubServer. They cover
 * OAuth sign-in with PKCE, phone-call and email-code sign-in, top-ups, order history and payment
 * refusals, support chat with screenshot limits, device disconnect and screenshot shrinking. Each
 * test starts from TestSupport.fresh(), and a sign-in is checked by reading the saved account back
 * with Account.load(null).
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/** Calls the TV screen does not make: sign-in ways, payments and support (jobs 21, 22). */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.fresh();
    }

    @Test
    public void oauthPkceSignsInOnce() throws Exception {
        assertEquals(List.of("google", "yandex"), Login.providers());
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                Login.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        // The start URL points at /auth/google/start and names the client as "app".
        Uri start = Login.startUrl(app, "google");
        assertEquals("/auth/google/start", start.getPath());
        assertEquals("app", start.getQueryParameter("client"));
        HttpURLConnection con = (HttpURLConnection) new URL(start.toString()).openConnection();
        // Redirects are not followed, so the 302's Location header, an eclipsevpn callback, can be
        // handed to Login.finish the way the system would deliver it.
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        Uri callback = Uri.parse(con.getHeaderField("Location"));
        assertEquals("eclipsevpn", callback.getScheme());
        // A null result means success, and the account email is now the one StubServer signs in.
        assertNull(Login.finish(app, callback));
        assertEquals("tv@example.com", Account.load(null).email);
        // Replaying the same callback is refused with "sign-in not started", so a started sign-in
        // is consumed by one finish.
        assertEquals("Вход не начат. Нажмите кнопку входа в приложении", Login.finish(app, callback));
        // A callback that carries an error but no code gets the "server returned no sign-in code"
        // message.
        assertEquals("Сервер не вернул код входа", Login.finish(app, Uri.parse("eclipsevpn://auth?error=denied")));
    }

    @Test
    public void phoneCallAndEmailCodeSignIn() throws Exception {
        String phone = "+79990001122";
        // The request reply carries call_id and code; the code is passed back later as the digits
        // the user entered.
        JSONObject call = Login.phoneRequest(phone);
        // Without the entered code the check only reports that it waits for one.
        assertEquals("pending", Login.phoneCheck(phone, call.get("call_id"), null).optString("status"));
        assertTrue(Login.phoneCheck(phone, call.get("call_id"), call.getString("code")).optBoolean("session_saved"));
        assertEquals(Account.State.ACTIVE, Account.load(null).state);

        // Logging out between the two flows means the ACTIVE state on the last line can only come
        // from the email sign-in.
        Account.logout();
        String email = "tv@example.com";
        assertTrue(Login.emailEnabled());
        // An unknown address gets a message, while a null result for the known address means a
        // code was sent.
        assertEquals("Аккаунт с этой почтой не найден", Login.emailStart("other@example.com"));
        assertNull(Login.emailStart(email));
        assertEquals("Код неверный", Login.emailVerify(email, "abc"));
        // StubServer.emailCode returns the code it issued for that address, which completes the
        // sign-in.
        assertNull(Login.emailVerify(email, StubServer.emailCode(email)));
        assertEquals(Account.State.ACTIVE, Account.load(null).state);
    }

    @Test
    public void paymentsTopUpHistoryAndRefusals() throws Exception {
        // Before any sign-in, topup throws with the "sign in again" message.
        assertEquals("Войдите заново", assertThrows(Exception.class, () -> Payments.topup(100)).getMessage());
        assertNull(Login.withCode(StubServer.LOGIN_CODE));
        Payments.Order order = Payments.topup(150);
        assertTrue(order.payUrl.startsWith("https://vpn-service.example/pay/"));
        assertEquals(150, order.amount, 0);
        // A fresh order is reported as pending, and it heads the payment history.
        assertEquals("pending", Payments.check(order));
        JSONObject item = Payments.history().getJSONObject(0);
        assertEquals(order.orderId, item.getString("order_id"));
        assertEquals("Пополнение баланса", item.getString("description"));
        // 5 ₽ is below the 10 ₽ minimum, so the top-up throws.
        assertEquals("Сумма пополнения — от 10 ₽", assertThrows(Exception.class, () -> Payments.topup(5)).getMessage());
        assertEquals("Пробный период доступен только новым аккаунтам", Payments.activateTrial());
        // tariff_not_found means "another key" only when a key was named.
        assertThrows(Payments.NotForThisKey.class, () -> Payments.create(11, 7));
        assertThrows(Payments.NotForThisKey.class, () -> Payments.payFromBalance(11, 7));
        // Without a named key, tariff_not_found surfaces as a plain exception with the "tariff
        // unavailable" text.
        Exception noKey = assertThrows(Exception.class, () -> Payments.create(99, null));
        assertFalse(noKey instanceof Payments.NotForThisKey);
        assertEquals("Тариф недоступен", noKey.getMessage());
        // Here the refusal comes back as a returned message, not an exception.
        assertEquals("Недостаточно средств на балансе", Payments.payFromBalance(1, 7));
    }

    @Test
    public void supportChatAndDeviceDisconnect() throws Exception {
        assertNull(Login.withCode(StubServer.LOGIN_CODE));
        // A null second argument sends the question without a screenshot; a plain question is not
        // escalated.
        Support.Reply reply = Support.ask("Не открывается YouTube", null);
        assertTrue(reply.text.startsWith("Вы спросили: «Не открывается YouTube»"));
        assertFalse(reply.escalate);
        assertTrue(Support.ask("Позовите оператора", null).escalate);
        // 2 MiB + 1 bytes encoded as a JPEG data URL exceed the screenshot limit, and ask throws.
        String big = "data:image/jpeg;base64," + Base64.encodeToString(new byte[2 * 1024 * 1024 + 1], Base64.NO_WRAP);
        assertEquals("Скриншот слишком большой", assertThrows(Exception.class, () -> Support.ask("", big)).getMessage());

        // The signed-in account lists two devices; after removing device 2 one remains (id 1), and
        // removing it again reports that the device was not found.
        assertEquals(2, Account.load(null).deviceList.length());
        assertNull(Support.disconnect(7, 2));
        Account account = Account.load(null);
        assertEquals(1, account.devicesUsed);
        assertEquals(1, account.deviceList.getJSONObject(0).getInt("id"));
        assertEquals("Устройство не найдено", Support.disconnect(7, 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsShrunkToJpeg() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3000×1500 PNG comes back as a 1280×640 JPEG: the width is capped at 1280 and the 2:1
        // shape is kept.
        Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = Support.encodeImage(new ByteArrayInputStream(png.toByteArray()));
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1280, sent.getWidth());
        assertEquals(640, sent.getHeight());
        // Bytes that do not decode as an image give null.
        assertNull(Support.encodeImage(new ByteArrayInputStream("не картинка".getBytes())));
        // The largest power of two that keeps the decoded side at or above the cap.
        assertEquals(1, Support.sampleSize(1000, 1280));
        assertEquals(2, Support.sampleSize(2560, 1280));
        // Worked case: 5119 / 2 ≈ 2559 stays at or above 1280 but 5119 / 4 ≈ 1279 does not, so the
        // result is 2.
        assertEquals(2, Support.sampleSize(5119, 1280));
        assertEquals(4, Support.sampleSize(5120, 1280));
    }
}
