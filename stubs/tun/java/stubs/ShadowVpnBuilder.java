/*
 * Stand-in for the kernel tun device behind VpnService.Builder. Under Robolectric establish()
 * returns null, and the String forms of addAddress/addRoute fail for want of
 * InetAddress.parseNumericAddress, which the JVM lacks. This shadow, registered in
 * robolectric.properties, keeps what the builder was given and returns a working descriptor
 * (a pipe) from establish(). No packets flow through it.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder of the last established tunnel, null before one. */
    public static ShadowVpnBuilder last;

    @RealObject private VpnService.Builder real;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
            dns = new ArrayList<>(), allowed = new ArrayList<>(), disallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dns.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) {
        allowed.add(pkg);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String pkg) {
        disallowed.add(pkg);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = this;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }

    @Resetter
    public static void reset() { last = null; }
}
