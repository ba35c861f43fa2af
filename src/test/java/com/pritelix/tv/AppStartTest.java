/*
 * Robolectric tests that boot the app on a landscape TV-sized screen and check what a user sees
 * first. The main activity must show its ready status, the menu rows and the connect button, and a
 * freshly created home-screen widget must report the stopped state.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AppStartTest {

    @Test
    public void appStartsOnTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the posts queued during setup, so texts filled in after the
        // first layout are in place before the view tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = TestSupport.texts(activity.getWindow().getDecorView());
        assertTrue(shown.contains("Готово к подключению"));
        assertTrue(shown.containsAll(List.of("⌂  Главная", "⚙  Настройки", "○ VPN выключен", "👑 Гость · войдите")));
        // the connect button draws its own label
        assertTrue(VpnServiceTest.button(activity.getWindow().getDecorView()).isShown());
    }

    @Test
    public void widgetShowsTheStoppedStatus() {
        // The shadow widget manager inflates R.layout.widget and invokes the EclipseWidget
        // provider's update, so the status text set by the app can be read back from the returned
        // view.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(EclipseWidget.class, R.layout.widget);
        View view = widgets.getViewFor(id);
        assertEquals("VPN выключен", ((TextView) view.findViewById(R.id.widget_status)).getText().toString());
    }
}
