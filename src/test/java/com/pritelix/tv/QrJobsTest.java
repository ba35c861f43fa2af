package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.fresh();
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        TestSupport.deliver("stop");
    }

    /** What a camera frame of the bitmap gives QrDecoder: the luminance of each pixel. */
    static String scan(Bitmap qr) {
        int w = qr.getWidth(), h = qr.getHeight();
        byte[] y = new byte[w * h];
        for (int i = 0; i < y.length; i++) {
            int c = qr.getPixel(i % w, i / w);
            y[i] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
        }
        return QrDecoder.decodeYuv(y, w, h);
    }

    /** Opens "▣  QR и подписка" from the side menu and picks an item. */
    private static void qrMenu(MainActivity activity, int item) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "▣  QR и подписка", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void scannedSubscriptionLinkIsImportedAndConnects() {
        String text = scan(QrCode.bitmap(BackgroundJobsTest.SUB_URL, 300));
        assertEquals(BackgroundJobsTest.SUB_URL, text);
        assertNull(QrDecoder.decodeYuv(new byte[300 * 300], 300, 300));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        qrMenu(activity, 0);
        assertEquals("На этом телевизоре нет камеры. Покажите QR на ТВ и отсканируйте его телефоном",
                ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        qrMenu(activity, 0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrScanActivity.class.getName(), camera.getComponent().getClassName());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("qr_text", text));
        TestSupport.await("the start intent", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(StubServer.subscription(), Account.savedSubscription(app));
        assertTrue(SubscriptionShare.isImported(app));
        TestSupport.deliverStarted();
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
    }

    @Test
    public void phoneSendsItsSubscriptionToThePairingCode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        qrMenu(activity, 1);
        String[] code = new String[1];
        TestSupport.await("the pairing dialog", () -> {
            for (String t : TestSupport.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()))
                if (t.startsWith("Код: ")) code[0] = t.substring(5);
            return code[0] != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> qr = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(qr, "QR-код для переноса", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap shown = ((BitmapDrawable) ((ImageView) qr.get(0)).getDrawable()).getBitmap();
        assertEquals("https://vpn-service.example/pair?code=" + code[0], scan(shown));
        // the phone's call
        HttpURLConnection send = (HttpURLConnection) new URL("https://vpn-service.example/api/public/tv-pair/send").openConnection();
        send.setDoOutput(true);
        send.getOutputStream().write(new JSONObject().put("code", code[0]).put("body", StubServer.subscription())
                .toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send.getResponseCode());
        TestSupport.await("the subscription from the phone", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return "Подписка получена с телефона".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(3, XrayConfig.parseSubscription(Account.savedSubscription(app)).size());
        TestSupport.await("the start intent", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("start", shadowOf(app).getNextStartedService().getAction());
    }
}
