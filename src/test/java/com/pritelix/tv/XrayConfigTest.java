/*
 * Checks XrayConfig's subscription parser, its delay ranking and its config builder against fixed
 * inputs, as plain JUnit tests with no Android runner. BODY mixes seven valid links (VLESS, VMess,
 * Trojan, three Shadowsocks forms and hy2) with a non-link, a VLESS link with no port and an
 * unknown scheme. Parsing must keep exactly the seven, in input order. The config test checks that
 * the ad-blocking switch and a routing profile shape the dns, inbound, outbound and rule sections.
 */
package com.pritelix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class XrayConfigTest {
    private static final String VMESS = "{\"ps\":\"VM\",\"add\":\"b.example\",\"port\":\"8443\",\"id\":\"u2\","
            + "\"aid\":\"0\",\"scy\":\"auto\",\"net\":\"ws\",\"host\":\"cdn.example\",\"path\":\"/v\",\"tls\":\"tls\",\"sni\":\"s.example\"}";
    /**
     * The Shadowsocks lines cover base64 userinfo with its padding stripped, a plain
     * method:password with a percent-encoded key on a bracketed IPv6 host, and a whole
     * "method:password@host:port" encoded in base64.
     */
    private static final String BODY = String.join("\n",
            "vless://u1@a.example:443?security=reality&sni=r.example&pbk=KEY&sid=ab&flow=xtls-rprx-vision#%D0%9D%D0%9B+1",
            "vmess://" + b64(VMESS),
            "not a link",
            "trojan://p%40ss@c.example:443?type=grpc&serviceName=svc",
            "ss://" + b64("aes-256-gcm:pw").replace("=", "") + "@d.example:8388/?plugin=x#SS",
            "ss://2022-blake3-aes-128-gcm:k%2By@[2001:db8::1]:8389",
            "ss://" + b64("chacha20-ietf-poly1305:old@e.example:8390") + "#Old",
            "vless://u9@nohost-port",
            "hy2://secret@f.example:443/?sni=h.example&insecure=1#HY",
            "foo://x@g.example:1");

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null when the outbound has no streamSettings.
     */
    private static JSONObject stream(XrayConfig.Server s) { return s.outbound.optJSONObject("streamSettings"); }

    /**
     * Returns the first entry of the outbound's server list, which is "vnext" for VLESS and VMess
     * and "servers" for Trojan and Shadowsocks.
     */
    private static JSONObject first(XrayConfig.Server s, String list) throws Exception {
        return s.outbound.getJSONObject("settings").getJSONArray(list).getJSONObject(0);
    }

    @Test
    public void parsesEverySchemeAndSkipsBadLines() throws Exception {
        List<XrayConfig.Server> list = XrayConfig.parseSubscription(BODY);
        assertEquals(7, list.size());

        XrayConfig.Server vless = list.get(0);
        // The fragment is percent-decoded with '+' kept as a plus rather than turned into a space.
        assertEquals("НЛ+1", vless.name);
        assertEquals("vless", vless.outbound.getString("protocol"));
        assertEquals("proxy", vless.outbound.getString("tag"));
        assertEquals("a.example", vless.host());
        assertEquals(443, vless.port());
        JSONObject user = first(vless, "vnext").getJSONArray("users").getJSONObject(0);
        assertEquals("u1", user.getString("id"));
        assertEquals("xtls-rprx-vision", user.getString("flow"));
        // No type parameter on the link, so the network defaults to tcp.
        assertEquals("tcp", stream(vless).getString("network"));
        assertEquals("KEY", stream(vless).getJSONObject("realitySettings").getString("publicKey"));
        assertEquals("VLESS · REALITY", vless.protocolLabel());

        XrayConfig.Server vmess = list.get(1);
        assertEquals("VM", vmess.name);
        assertEquals(8443, vmess.port());
        assertEquals("ws", stream(vmess).getString("network"));
        assertEquals("/v", stream(vmess).getJSONObject("wsSettings").getString("path"));
        assertEquals("s.example", stream(vmess).getJSONObject("tlsSettings").getString("serverName"));
        assertEquals("VMESS · WS · TLS", vmess.protocolLabel());

        XrayConfig.Server trojan = list.get(2);
        // The Trojan link has no fragment, so the name falls back to host:port; with no security
        // parameter, TLS is still applied.
        assertEquals("c.example:443", trojan.name);
        assertEquals("p@ss", first(trojan, "servers").getString("password"));
        assertEquals("tls", stream(trojan).getString("security"));
        assertEquals("svc", stream(trojan).getJSONObject("grpcSettings").getString("serviceName"));

        assertEquals("aes-256-gcm", first(list.get(3), "servers").getString("method"));
        assertEquals("pw", first(list.get(3), "servers").getString("password"));
        assertEquals("SHADOWSOCKS", list.get(3).protocolLabel());
        assertEquals("2001:db8::1", list.get(4).host());
        // The percent-encoded %2B in the password decodes to '+'.
        assertEquals("k+y", first(list.get(4), "servers").getString("password"));
        assertEquals("old", first(list.get(5), "servers").getString("password"));
        assertEquals(8390, list.get(5).port());

        XrayConfig.Server hy = list.get(6);
        // The hy2 scheme yields protocol "hysteria"; insecure=1 becomes allowInsecure true.
        assertEquals("hysteria", hy.outbound.getString("protocol"));
        assertEquals("secret", stream(hy).getJSONObject("hysteriaSettings").getString("auth"));
        assertTrue(stream(hy).getJSONObject("tlsSettings").getBoolean("allowInsecure"));
        assertEquals("HYSTERIA2 · TLS", hy.protocolLabel());
    }

    @Test
    public void readsBase64BodiesAndRejectsJunk() {
        // URL-safe alphabet, no padding, wrapped lines.
        String safe = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(BODY.getBytes(StandardCharsets.UTF_8)).replaceAll("(.{60})", "$1\n");
        // All three base64 forms must decode to the same seven servers as the plain body.
        assertEquals(7, XrayConfig.parseSubscription(safe).size());
        String mime = Base64.getMimeEncoder().encodeToString(BODY.getBytes(StandardCharsets.UTF_8));
        assertEquals(7, XrayConfig.parseSubscription(mime).size());
        assertEquals(1, XrayConfig.parseSubscription("hysteria2://x@f.example:443").size());
        // Null, blank, undecodable text and a vmess link with a bad payload each give an empty
        // list rather than an error.
        for (String junk : new String[]{null, " ", "%%%", "vmess://bm90IGpzb24"})
            assertTrue(XrayConfig.parseSubscription(junk).isEmpty());
    }

    @Test
    public void ranksFastestFirstWithoutWaitingForStragglers() throws Exception {
        List<XrayConfig.Server> list = XrayConfig.parseSubscription(
                "vless://a@slow.example:1\nvless://a@fast.example:1\nvless://a@dead.example:1\nvless://a@hung.example:1");
        long start = System.currentTimeMillis();
        // The probe returns the sleep time as the delay: 20 ms for fast and 150 ms for slow. It
        // returns -1 at once for dead and sleeps 5000 ms for hung.
        List<XrayConfig.Server> ranked = XrayConfig.rankByDelay(list, s -> {
            String h = s.host();
            long ms = h.startsWith("slow") ? 150 : h.startsWith("fast") ? 20 : h.startsWith("hung") ? 5000 : 0;
            try { Thread.sleep(ms); } catch (InterruptedException e) { return -1; }
            return h.startsWith("dead") ? -1 : ms;
        }, 300L, 2000L);
        // Dead and hung are dropped and fast ranks before slow; finishing under 1.5 s shows the
        // ranking did not wait out the 5 s probe.
        assertEquals(Arrays.asList(list.get(1), list.get(0)), ranked);
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test
    public void configCarriesAdBlockOnlyWhenActiveAndProfileRules() throws Exception {
        XrayConfig.Server server = XrayConfig.parseSubscription("trojan://p@c.example:443").get(0);
        try {
            // AdBlock is switched with a null context; the finally block turns it back on so later
            // tests see it enabled.
            AdBlock.setEnabled(null, false);
            JSONObject off = XrayConfig.config(server, null);
            assertNull(off.getJSONObject("dns").optJSONObject("hosts"));
            // With ad blocking off and no profile, the dns section has no hosts and there are no
            // routing rules.
            assertEquals(0, off.getJSONObject("routing").getJSONArray("rules").length());
        } finally {
            AdBlock.setEnabled(null, true);
        }
        JSONObject profile = new JSONObject().put("DirectSites", new JSONArray().put("geosite:ru"))
                .put("DirectIp", new JSONArray().put("geoip:ru")).put("ProxySites", new JSONArray())
                .put("BlockSites", new JSONArray().put("geosite:category-ads"));
        JSONObject on = XrayConfig.config(server, profile);
        // With ad blocking on, the dns hosts map blocked domains to loopback.
        assertEquals("127.0.0.1", on.getJSONObject("dns").getJSONObject("hosts").getString("doubleclick.net"));

        JSONObject in = on.getJSONArray("inbounds").getJSONObject(0);
        assertEquals(38080, in.getInt("port"));
        assertTrue(in.getJSONObject("settings").getBoolean("udp"));
        JSONArray out = on.getJSONArray("outbounds");
        assertEquals("proxy|direct|block", out.getJSONObject(0).getString("tag") + "|"
                + out.getJSONObject(1).getString("tag") + "|" + out.getJSONObject(2).getString("tag"));

        JSONArray rules = on.getJSONObject("routing").getJSONArray("rules");
        // Rule order is block sites, then direct sites, then direct IPs; the empty ProxySites list
        // adds no rule, so no rule targets "proxy".
        assertEquals(3, rules.length());
        assertEquals("block", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("geosite:category-ads", rules.getJSONObject(0).getJSONArray("domain").getString(0));
        assertEquals("geosite:ru", rules.getJSONObject(1).getJSONArray("domain").getString(0));
        assertEquals("geoip:ru", rules.getJSONObject(2).getJSONArray("ip").getString(0));
        assertEquals("direct", rules.getJSONObject(2).getString("outboundTag"));
        assertFalse(rules.toString().contains("\"proxy\""));
    }
}
