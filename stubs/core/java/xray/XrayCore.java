/*
 * Stand-in for the Xray core, the native proxy engine the app runs inside its VPN service. No
 * registry serves that engine, so this small replacement does the part the app's own code can
 * observe: it opens the config's socks inbound on loopback and relays each connection directly
 * (the "proxy" outbound is not dialled), counting the bytes up and down. It handles no IP packets
 * from the tun descriptor, and checks only that the geo files the routing rules name are present.
 */
package xray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XrayCore {
    private static volatile String assetDir;

    private final AtomicLong up = new AtomicLong(), down = new AtomicLong();
    private volatile ServerSocket server;
    private Thread acceptor;

    /** Where geoip.dat and geosite.dat are read from. */
    public static void init(String dir) { assetDir = dir; }

    /** Starts the socks inbound of the config; throws when the config cannot run. */
    public synchronized void start(String config, int tunFd) throws IOException {
        stop();
        JSONObject socks;
        try {
            JSONObject cfg = new JSONObject(config);
            String text = cfg.optJSONObject("routing") == null ? "" : cfg.getJSONObject("routing").toString();
            for (String geo : new String[]{"geoip", "geosite"})
                if (text.contains(geo + ":") && (assetDir == null || !new File(assetDir, geo + ".dat").isFile()))
                    throw new IOException("failed to load " + geo + ".dat");
            socks = inbound(cfg.getJSONArray("inbounds"));
        } catch (org.json.JSONException e) {
            throw new IOException("bad config: " + e.getMessage());
        }
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(socks.optString("listen", "127.0.0.1")), socks.optInt("port")));
        server = s;
        Thread accept = new Thread(() -> {
            while (!s.isClosed()) {
                try { Socket c = s.accept(); daemon(() -> serve(c)); } catch (IOException e) { return; }
            }
        }, "xray-socks");
        accept.setDaemon(true);
        accept.start();
        acceptor = accept;
    }

    public synchronized void stop() {
        ServerSocket s = server;
        server = null;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
        // The port is released only once the thread blocked in accept() has left it.
        if (acceptor != null) try { acceptor.join(2_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        acceptor = null;
    }

    public long uplink() { return up.get(); }

    public long downlink() { return down.get(); }

    private static JSONObject inbound(JSONArray inbounds) throws IOException {
        for (int i = 0; i < inbounds.length(); i++)
            if ("socks".equals(inbounds.optJSONObject(i).optString("protocol"))) return inbounds.optJSONObject(i);
        throw new IOException("no socks inbound");
    }

    /** SOCKS5 without authentication, CONNECT only. */
    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            if (in.read() != 5) return;
            in.readNBytes(in.read());                 // offered methods
            out.write(new byte[]{5, 0});
            byte[] head = in.readNBytes(4);           // ver, cmd, rsv, atyp
            String host;
            if (head[3] == 1) host = InetAddress.getByAddress(in.readNBytes(4)).getHostAddress();
            else if (head[3] == 4) host = InetAddress.getByAddress(in.readNBytes(16)).getHostAddress();
            else host = new String(in.readNBytes(in.read()), java.nio.charset.StandardCharsets.US_ASCII);
            int port = (in.read() << 8) | in.read();
            if (head[1] != 1) { out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
            try (Socket remote = new Socket()) {
                try {
                    remote.connect(new InetSocketAddress(host, port), 10_000);
                } catch (IOException e) {
                    out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                    return;
                }
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread upstream = daemon(() -> pipe(in, remote, up));
                pipe(remote.getInputStream(), c, down);
                upstream.join(1_000);
            }
        } catch (Exception ignored) { }
    }

    private static void pipe(InputStream from, Socket to, AtomicLong counter) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = from.read(buf)) > 0; ) { out.write(buf, 0, n); counter.addAndGet(n); }
            to.shutdownOutput();
        } catch (IOException ignored) { }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "xray-relay");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
