/*
 * Files the stand-in server (StubServer) serves in place of the real sites' ones: the routing
 * profiles and the geoip.dat / geosite.dat they point at (routing.example), the QR picture of a
 * payment link (service.example) and the app package of the update offer (vpn-service.example).
 * All are made here, from their inputs.
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubFiles {

    private static final List<String> VARIANTS = List.of("smart", "whitelist");

    private StubFiles() {
    }

    /** Routing profile for v=smart or v=whitelist; null for any other variant. */
    static String profile(String variant) throws Exception {
        if (!VARIANTS.contains(variant)) return null;
        boolean smart = variant.equals("smart");
        JSONObject p = new JSONObject()
                .put("Name", smart ? "Умный" : "Белые списки")
                .put("DomainStrategy", "IPIfNonMatch")
                .put("Geoipurl", "https://routing.example/routing/geoip.dat")
                .put("Geositeurl", "https://routing.example/routing/geosite.dat");
        if (smart) {
            p.put("DirectSites", new JSONArray(List.of("geosite:category-ru", "geosite:private",
                    "domain:yandex.ru", "domain:vk.com", "domain:gosuslugi.ru")));
            p.put("DirectIp", new JSONArray(List.of("geoip:ru", "geoip:private")));
            p.put("ProxySites", new JSONArray(List.of("geosite:google", "geosite:youtube",
                    "domain:openai.com")));
            p.put("ProxyIp", new JSONArray(List.of("91.108.4.0/22", "149.154.160.0/20")));
        } else {
            // Only the allowed services go direct; everything else goes through the VPN.
            p.put("DirectSites", new JSONArray(List.of("geosite:category-gov-ru", "domain:gosuslugi.ru",
                    "domain:sberbank.ru", "domain:yandex.ru", "domain:vk.com")));
            p.put("DirectIp", new JSONArray(List.of("geoip:private", "77.88.8.0/24")));
            p.put("ProxySites", new JSONArray());
            p.put("ProxyIp", new JSONArray());
        }
        p.put("BlockSites", new JSONArray(List.of("geosite:category-ads-all")));
        p.put("BlockIp", new JSONArray());
        return p.toString();
    }

    /** The geoip:/geosite: tags (without the prefix) named by every profile. */
    private static Set<String> tags(String kind) throws Exception {
        Set<String> out = new TreeSet<>();
        for (String variant : VARIANTS) {
            Matcher m = Pattern.compile(kind + ":([\\w.!-]+)").matcher(profile(variant));
            while (m.find()) out.add(m.group(1));
        }
        return out;
    }

    /** geoip.dat in Xray's GeoIPList form: each geoip tag with 64 made-up /16 blocks. */
    static byte[] geoip() throws Exception {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (String tag : tags("geoip")) {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            field(entry, 1, tag.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            int base = Math.floorMod(tag.hashCode(), 150) + 20;
            for (int i = 0; i < 64; i++) {
                ByteArrayOutputStream cidr = new ByteArrayOutputStream();
                field(cidr, 1, new byte[] {(byte) (base + i / 16), (byte) (i * 16), 0, 0});
                varint(cidr, 2 << 3);  // prefix, a varint field
                varint(cidr, 16);
                field(entry, 2, cidr.toByteArray());
            }
            field(list, 1, entry.toByteArray());
        }
        return list.toByteArray();
    }

    /** geosite.dat in Xray's GeoSiteList form: each geosite tag with 16 domains of its own. */
    static byte[] geosite() throws Exception {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (String tag : tags("geosite")) {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            field(entry, 1, tag.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 16; i++) {
                ByteArrayOutputStream domain = new ByteArrayOutputStream();
                varint(domain, 1 << 3);  // type: Domain (2)
                varint(domain, 2);
                field(domain, 2, ("site" + i + "." + tag + ".example").getBytes(StandardCharsets.UTF_8));
                field(entry, 2, domain.toByteArray());
            }
            field(list, 1, entry.toByteArray());
        }
        return list.toByteArray();
    }

    /** A length-delimited protobuf field. */
    private static void field(ByteArrayOutputStream out, int number, byte[] data) {
        varint(out, number << 3 | 2);
        varint(out, data.length);
        out.writeBytes(data);
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** Base64 of a PNG holding the QR code of text. */
    static String qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The offered app package: a zip naming the version, with 8 KB of filler. */
    static byte[] apk(int versionCode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"com.pritelix.tv\" android:versionCode=\"" + versionCode + "\"/>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] filler = new byte[8192];
            new Random(versionCode).nextBytes(filler);
            zip.write(filler);
        }
        return out.toByteArray();
    }
}
