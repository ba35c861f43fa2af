/*
 * Robolectric UI tests that drive MainActivity, its dialogs and the home-screen widget toward the
 * VPN service. They cover choosing a server and narrowing by protocol and masking, toggling the
 * settings switches and split tunnelling, and the widget's toggle. Each test starts fresh with
 * consent granted, StubServer's subscription saved and the activity set up, and tearDown delivers
 * a stop. Service start intents are only recorded by Robolectric, so the tests hand them over with
 * TestSupport.deliverStarted or deliver.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

import stubs.ShadowVpnBuilder;
import stubs.StubServer;

/** Jobs 5, 8 and 14: server choice and filters, the settings switches, the widget's button. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.fresh();
        ShadowVpnService.setPrepareResult(null);
        Account.saveSubscription(app, StubServer.subscription());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.deliver("stop");
    }

    static View find(View v, String text) {
        // Matches by prefix, so labels must include their icon and spacing exactly as shown.
        return TestSupport.find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith(text));
    }

    private void click(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Searches the latest dialog while it is showing and the activity window otherwise, so one
        // helper serves both menu rows and dialog rows.
        View in = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        find(in, text).performClick();
    }

    private void pick(String item) {
        // Clicks the first list item whose text contains the given text; an AssertionError names
        // an option that is not offered.
        CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().contains(item)) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); return; }
        throw new AssertionError(item + " not offered");
    }

    /** Presses connect and delivers the service intent; returns once the tunnel is CONNECTED. */
    private void connect() {
        VpnServiceTest.button(activity.getWindow().getDecorView()).performClick();
        // Waits until the button's start request has been recorded, then hands it to the service
        // and waits for the CONNECTED status.
        TestSupport.await("the start intent", () -> shadowOf(app).peekNextStartedService() != null);
        TestSupport.deliverStarted();
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
    }

    @Test
    public void preferredServerGoesFirstAndFiltersNarrowTheList() {
        connect();
        TestSupport.deliver("stop");
        // The server picked in the Servers dialog is used on the next connect, here Germany.
        click("🌐  Серверы");
        pick("TROJAN");
        connect();
        assertEquals("Германия", EclipseVpnService.serverName);
        TestSupport.deliver("stop");

        click("⚙  Настройки");
        click("🔀  Протокол");
        pick("VLESS");
        click("⚙  Настройки");
        click("🎭  Маскировка");
        pick("REALITY");
        connect();
        // With VLESS chosen as protocol and REALITY as masking, one target remains, the
        // Netherlands server.
        assertEquals(1, EclipseVpnService.targets.size());
        assertEquals("Нидерланды", EclipseVpnService.serverName);
    }

    @Test
    public void settingsSwitchesAndSplitTunnelling() throws Exception {
        click("⚙  Настройки");
        for (String label : new String[]{"🛡  Блокировка рекламы", "⚡  Автоподключение", "🛑  Kill Switch"})
            ((ViewGroup) click(label, null)).getChildAt(1).performClick();
        assertFalse(AdBlock.enabled(app));
        assertTrue(AutoConnect.enabled(app));
        assertTrue(KillSwitch.enabled(app));
        XrayConfig.Server any = XrayConfig.parseSubscription(StubServer.subscription()).get(0);
        // With ad blocking off, the first server's generated config has no DNS hosts map.
        assertNull(EclipseVpnService.targetsFor(java.util.List.of(any), null).get(0).config.getJSONObject("dns").optJSONObject("hosts"));

        // A phone-style app and a TV app that has only the TV launcher entry.
        for (String[] entry : new String[][]{{"com.example.phoneapp", Intent.CATEGORY_LAUNCHER},
                {"com.example.tvapp", Intent.CATEGORY_LEANBACK_LAUNCHER}}) {
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = entry[0];
            pkg.applicationInfo = new android.content.pm.ApplicationInfo();
            pkg.applicationInfo.packageName = pkg.packageName;
            shadowOf(app.getPackageManager()).installPackage(pkg);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = pkg.packageName;
            launcher.activityInfo.name = "Main";
            // Each package gets a launch entry only under its own category, so the picker must
            // list both the phone-style app and the TV-only app.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(entry[1]).setPackage(pkg.packageName), launcher);
        }
        click("🧩  Туннелирование");
        pick("мимо VPN");
        // The app list is polled until both installed apps appear before items are clicked.
        TestSupport.await("the app list", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        connect();
        // After both apps are ticked and the dialog is confirmed, connecting passes both packages
        // to the VPN builder as disallowed.
        assertEquals(java.util.Set.of("com.example.phoneapp", "com.example.tvapp"),
                new java.util.HashSet<>(ShadowVpnBuilder.last.disallowed));
    }

    /** Finds the switch row of a label in the open dialog. */
    private View click(String label, Void row) {
        return (View) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), label).getParent();
    }

    @Test
    public void widgetButtonQuickStartsStopsOrOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(EclipseWidget.class, R.layout.widget);
        widgets.getViewFor(id).findViewById(R.id.widget_toggle).performClick();
        // With consent granted, the widget toggle starts the service with the "quick" action.
        assertEquals("quick", shadowOf(app).peekNextStartedService().getAction());
        TestSupport.deliverStarted();
        TestSupport.await("CONNECTED", () -> EclipseVpnService.status == EclipseVpnService.Status.CONNECTED);
        // The widget text is polled until it reports the connected state.
        TestSupport.await("the widget", () -> "VPN подключён".equals(
                ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_status)).getText().toString()));
        widgets.getViewFor(id).findViewById(R.id.widget_toggle).performClick();
        // A second press asks for "stop", and delivering it leaves the service STOPPED.
        assertEquals("stop", shadowOf(app).peekNextStartedService().getAction());
        TestSupport.deliverStarted();
        assertEquals(EclipseVpnService.Status.STOPPED, EclipseVpnService.status);

        // A non-null prepare result means consent is needed. After updateAll refreshes the widget,
        // the toggle opens MainActivity instead of starting the service.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        EclipseWidget.updateAll(app);
        widgets.getViewFor(id).findViewById(R.id.widget_toggle).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
