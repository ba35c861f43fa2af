/*
 * Home-screen widget that shows the VPN state read from EclipseVpnService's static fields, plus a
 * button whose action depends on that state. The system calls onUpdate, and other code calls
 * updateAll after a state change; both rebuild every instance through render. Each render creates
 * a new RemoteViews and new PendingIntents. The label and button action therefore match the state
 * at the last render only.
 */
package com.pritelix.tv;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.RemoteViews;

/**
 * Виджет главного экрана: статус VPN, имя сервера/подписки и кнопка
 * подключения в один тап.
 */
public class EclipseWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        render(ctx, mgr, ids);
    }

    /** Перерисовать все экземпляры виджета после смены состояния. */
    static void updateAll(Context ctx) {
        // Any exception from the widget manager is swallowed, so callers need no error handling.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr == null) return;
            render(ctx, mgr, mgr.getAppWidgetIds(
                    new ComponentName(ctx, EclipseWidget.class)));
        } catch (Exception ignored) { }
    }

    private static void render(Context ctx, AppWidgetManager mgr, int[] ids) {
        // With no widget instances placed, there is nothing to build.
        if (ids == null || ids.length == 0) return;
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);

        EclipseVpnService.Status st = EclipseVpnService.status;
        // CONNECTING counts as on, so during a connection attempt the button offers to disconnect.
        boolean on = st == EclipseVpnService.Status.CONNECTED
                || st == EclipseVpnService.Status.CONNECTING;
        String status = st == EclipseVpnService.Status.CONNECTED
                ? "VPN подключён"
                : st == EclipseVpnService.Status.CONNECTING ? "Подключение…"
                : st == EclipseVpnService.Status.BLOCKED ? "Заблокировано (Kill Switch)"
                : st == EclipseVpnService.Status.FAILED ? "Ошибка подключения"
                : "VPN выключен";
        // When connected, shows the server and the download total; otherwise shows Notify's
        // subscription line.
        String sub = st == EclipseVpnService.Status.CONNECTED
                ? MainActivity.prettyServer(EclipseVpnService.serverName)
                + "  ·  ↓ " + Diagnostics.formatBytes(EclipseVpnService.downTotal)
                : Notify.subscriptionLine(ctx);

        v.setTextViewText(R.id.widget_status, status);
        v.setTextViewText(R.id.widget_sub, sub);
        v.setTextViewText(R.id.widget_toggle, on ? "Отключить" : "Подключить");

        // Кнопка: при включённом VPN отключает; при выключенном VPN, наличии
        // разрешения и сохранённой подписке подключает сразу;
        // иначе открывает приложение.
        Intent svc = new Intent(ctx, EclipseVpnService.class);
        PendingIntent act;
        if (on) {
            // Android 12 and later require an explicit mutability flag on PendingIntents, hence
            // FLAG_IMMUTABLE on each one.
            act = PendingIntent.getService(ctx, 2, svc.setAction("stop"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else if (VpnService.prepare(ctx) == null && Account.hasSavedSubscription(ctx)) {
            act = PendingIntent.getService(ctx, 2, svc.setAction("quick"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            act = PendingIntent.getActivity(ctx, 2,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        v.setOnClickPendingIntent(R.id.widget_toggle, act);

        // Тап по остальной части виджета — открыть приложение.
        v.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(ctx, 3,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The same views are pushed to every widget id at once.
        mgr.updateAppWidget(ids, v);
    }
}
