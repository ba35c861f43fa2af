/*
 * Exercises the TV's QR flows under Robolectric. In the first test, a subscription link is drawn
 * as a QR bitmap and decoded back from a synthetic camera frame; the scanner activity then picks
 * it up, the subscription is imported, and the tunnel is brought to connected. In the second, the
 * pairing dialog shows a code, and a phone-style request to the server answers it with a
 * subscription. Each test starts from TestSupport.fresh with VPN consent already granted, and
 * tearDown delivers a stop so no tunnel carries into the next test.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.fresh();
        // A null prepare result means VpnService.prepare reports that no consent dialog is needed,
        // so starting the tunnel does not wait for user approval.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() {
        // fresh stops the service only when the status is not STOPPED; this stop always ends
        // whatever the test started.
        TestSupport.deliver("stop");
    }

    /** The luminance plane of a w×h camera frame showing the bitmap at its top left on white. */
    static byte[] frame(Bitmap qr, int w, int h) {
        // Every byte starts at 255 (white), so the area outside the bitmap acts as a quiet zone; w
        // and h must be at least the bitmap's size, since pixel (x, y) lands at index y*w + x.
        byte[] y = new byte[w * h];
        java.util.Arrays.fill(y, (byte) 255);
        // One flat index walks the bitmap row by row: i % width is x and i / width is y, so with
        // width 300, i = 601 is pixel (1, 2), written at 2*w + 1.
        for (int i = 0; i < qr.getWidth() * qr.getHeight(); i++) {
            int c = qr.getPixel(i % qr.getWidth(), i / qr.getWidth());
            // Luma uses the 299/587/114 weights in thousandths: black gives 0 and white gives
            // 255000/1000 = 255. The byte cast stores values above 127 as negative Java bytes,
            // which are the same bits a camera's Y plane carries.
            y[(i / qr.getWidth()) * w + i % qr.getWidth()] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
        }
        return y;
    }

    static String scan(Bitmap qr) {
        // Decodes a bitmap through the same luminance path the camera preview uses, with a frame
        // exactly the bitmap's size.
        return QrDecoder.decodeYuv(frame(qr, qr.getWidth(), qr.getHeight()), qr.getWidth(), qr.getHeight());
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
        // Encoding at 300 px and decoding back shows that encoder and decoder agree before any
        // screen is involved.
        String text = scan(QrCode.bitmap(BackgroundJobsTest.SUB_URL, 300));
        assertEquals(BackgroundJobsTest.SUB_URL, text);
        // An all-zero frame is uniformly dark and holds no code, so the decoder returns null.
        assertNull(QrDecoder.decodeYuv(new byte[300 * 300], 300, 300));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a camera feature, the first menu item only shows a toast and starts nothing.
        qrMenu(activity, 0);
        assertEquals("На этом телевизоре нет камеры. Покажите QR на ТВ и отсканируйте его телефоном",
                ShadowToast.getTextOfLatestToast());
        // Declaring any camera makes the same item start QrScanActivity instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        qrMenu(activity, 0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrScanActivity.class.getName(), camera.getComponent().getClassName());
        // The scanner as Android runs it: camera allowed, a back camera, the preview surface up.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The scanner is built from the exact intent the menu started, so its result can be routed
        // back to the main screen later.
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, camera).setup().get();
        SurfaceView surface = (SurfaceView) TestSupport.find(scanner.getWindow().getDecorView(), v -> v instanceof SurfaceView);
        // Firing every surfaceCreated callback is what makes the scanner open the camera and start
        // the preview here.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(surface.getHolder());
        // The opened camera is read from the scanner's private field. Its preview size sets the
        // frame, and the QR is drawn at the shorter side so it fits.
        Camera open = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = open.getParameters().getPreviewSize();
        shadowOf(open).invokePreviewCallback(frame(QrCode.bitmap(text, Math.min(size.width, size.height)), size.width, size.height));
        // One decoded preview frame is enough for the scanner to finish with RESULT_OK.
        TestSupport.await("the scan", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Passing the scanner's result intent back to the main activity starts the import; the
        // service start intent appears only after the subscription is saved.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        TestSupport.await("the start intent", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(StubServer.subscription(), Account.savedSubscription(app));
        assertTrue(SubscriptionShare.isImported(app));
        // The queued start intent is handed to the service, which connects using the imported
        // subscription.
        TestSupport.deliverStarted();
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
    }

    @Test
    public void phoneSendsItsSubscriptionToThePairingCode() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second item opens the pairing dialog. Its code appears only once the server has
        // issued it, so the dialog's texts are polled.
        qrMenu(activity, 1);
        String[] code = new String[1];
        TestSupport.await("the pairing dialog", () -> {
            for (String t : TestSupport.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()))
                if (t.startsWith("Код: ")) code[0] = t.substring(5);
            return code[0] != null;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> qr = new ArrayList<>();
        // The QR image is found by its content description, not by visible text.
        dialog.getWindow().getDecorView().findViewsWithText(qr, "QR-код для переноса", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap shown = ((BitmapDrawable) ((ImageView) qr.get(0)).getDrawable()).getBitmap();
        // The QR must encode the pair URL with that exact code as its query.
        assertEquals("https://vpn-service.example/pair?code=" + code[0], scan(shown));
        // the phone's call
        HttpURLConnection send = (HttpURLConnection) new URL("https://vpn-service.example/api/public/tv-pair/send").openConnection();
        send.setDoOutput(true);
        // The code and the subscription body go as UTF-8 JSON; a 200 reply means the server
        // accepted the pairing.
        send.getOutputStream().write(new JSONObject().put("code", code[0]).put("body", StubServer.subscription())
                .toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send.getResponseCode());
        TestSupport.await("the subscription from the phone", () -> {
            // Each poll advances the main looper two seconds, letting the TV's repeated check for
            // a paired subscription run until its toast appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return "Подписка получена с телефона".equals(ShadowToast.getTextOfLatestToast());
        });
        // The received body is stored as the account's subscription and parses into three servers.
        assertEquals(3, XrayConfig.parseSubscription(Account.savedSubscription(app)).size());
        TestSupport.await("the start intent", () -> shadowOf(app).peekNextStartedService() != null);
        // Receiving the subscription also asks the service to start.
        assertEquals("start", shadowOf(app).getNextStartedService().getAction());
    }
}
