package com.pritelix.tv;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

/**
 * Bootstrap. Schedules the maintenance job and watches default-network changes: each new network
 * gives AutoConnect a chance to start; a new non-VPN network triggers a health check of a connected
 * tunnel or an immediate retry of a blocked one.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Every start passes here, the widget's and the background jobs' included.
        // Writes the stored ad-block flag back, so whatever setEnabled does also runs on every
        // launch.
        AdBlock.setEnabled(this, AdBlock.enabled(this));
        EclipseVpnService.initCore(getApplicationContext());
        MaintenanceJob.schedule(this);

        try {
            // A null manager or a refused registration ends up in the catch below.
            getSystemService(ConnectivityManager.class)
                    .registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // This runs for every new network, the VPN's own included; tryStart's checks
                    // decide whether anything starts.
                    AutoConnect.tryStart(App.this);
                    ConnectivityManager mgr = App.this.getSystemService(ConnectivityManager.class);
                    NetworkCapabilities caps =
                            mgr == null ? null : mgr.getNetworkCapabilities(network);
                    // our own VPN network coming up is not a real network change
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return;
                    // Status is read once, so both branches test the same value.
                    EclipseVpnService.Status st = EclipseVpnService.status;
                    // Only CONNECTED and BLOCKED react here; other states are left to tryStart
                    // above.
                    if (st == EclipseVpnService.Status.CONNECTED) {
                        EclipseVpnService.requestHealthCheck();
                    } else if (st == EclipseVpnService.Status.BLOCKED) {
                        EclipseVpnService.requestRetryNow();
                    }
                }
            });
        } catch (Exception e) {
            // registration is not critical — log it instead of failing silently
            Log.w("Eclipse", "network callback not registered: "
                    + e.getClass().getSimpleName(), e);
        }
    }
}
