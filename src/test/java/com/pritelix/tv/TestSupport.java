package com.pritelix.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import stubs.StubServer;

/** Shared steps of the tests: a clean start, waiting for the app's threads, service delivery. */
final class TestSupport {
    private TestSupport() { }

    /** Stand-ins running and reset, no session, primary mirror, tunnel stopped. */
    static void fresh() {
        StubServer.start();
        StubServer.reset();
        CookieManager.getInstance().removeAllCookies(null);
        Mirrors.resetForTest();
        if (EclipseVpnService.status != EclipseVpnService.Status.STOPPED) deliver("stop");
        EclipseVpnService.status = EclipseVpnService.Status.STOPPED;
        EclipseVpnService.lastError = null;
    }

    /** Runs the main looper until done holds; fails after 15 s. */
    static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; tunnel "
                    + EclipseVpnService.status + " " + EclipseVpnService.serverName + " " + EclipseVpnService.lastError);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Hands an intent to EclipseVpnService as Android would for startService. */
    static void deliver(Intent intent) {
        Robolectric.buildService(EclipseVpnService.class, intent).create().startCommand(0, 1);
    }

    static void deliver(String action) {
        deliver(new Intent().setAction(action));
    }

    /** The service intents the app started since the last call, delivered in order. */
    static void deliverStarted() {
        for (Intent i; (i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            deliver(i);
    }

    /** The first view under v that is, or null. */
    static View find(View v, Predicate<View> is) {
        if (is.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), is);
                if (found != null) return found;
            }
        return null;
    }

    /** Texts of the visible text views under view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
