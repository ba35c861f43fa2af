package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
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

    static GoldButton button(View v) {
        if (v instanceof GoldButton) return (GoldButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GoldButton b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void connectButtonConnectsAndCountsBytes() throws Exception {
        Account.saveSubscription(app, StubServer.subscription());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button(activity.getWindow().getDecorView()).performClick();
        TestSupport.await("the start intent", () -> shadowOf(app).peekNextStartedService() != null);
        TestSupport.deliverStarted();
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        assertNotEquals("Недоступный", EclipseVpnService.serverName);
        assertEquals("127.0.0.1", PublicIp.read());
        TestSupport.await("bytes counted", () -> EclipseVpnService.downTotal > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).contains("Подключено"));
    }
}
