package com.pritelix.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * AI support chat. `escalate` in the reply tells the app whether the
 * question should go on to a ticket.
 */
public final class Support {
    /** Longest side of an uploaded image, in pixels. */
    private static final int MAX_IMAGE_SIDE = 1280;

    private Support() {
    }

    public static final class Reply {
        public final String text;
        /** Whether the reply asks to escalate to a ticket. */
        public final boolean escalate;

        Reply(String text, boolean escalate) {
            this.text = text;
            this.escalate = escalate;
        }
    }

    /**
     * Sends one chat turn, optionally with an image. Throws on transport errors
     * and when the server returns no reply.
     */
    public static Reply ask(String message, String imageBase64) throws Exception {
        JSONObject request = new JSONObject()
                .put("message", message)
                .put("client", "app");
        // The image key is sent only when an image is given.
        if (imageBase64 != null) {
            request.put("image_base64", imageBase64);
        }

        JSONObject response = Http.post("/api/ai-consult", request, 90_000);
        String reply = response.optString("reply");
        // Error text is chosen in this order: the server's message, then a fixed text for
        // "image_too_large", then a generic retry hint. All are Russian strings shown to the user.
        if (reply.isEmpty()) {
            String serverMessage = response.optString("message");
            throw new Exception(serverMessage.isEmpty()
                    ? ("image_too_large".equals(response.optString("error"))
                        ? "Скриншот слишком большой"
                        : "Не удалось получить ответ, попробуйте ещё раз")
                    : serverMessage);
        }
        // A missing escalate flag reads as false.
        return new Reply(reply, response.optBoolean("escalate"));
    }

    /**
     * Disconnects one device from a key.
     *
     * Returns null on success; otherwise the Russian reason shown to the user.
     */
    public static String disconnect(int keyId, Object deviceId) {
        try {
            JSONObject response = Http.post("/api/public/account/key/device_disconnect",
                    new JSONObject().put("key_id", keyId).put("device_id", deviceId), 20_000);
            // Only status "ok" counts as success. Any other status returns the server message or a
            // fixed fallback.
            if ("ok".equals(response.optString("status"))) {
                return null;
            }
            return response.optString("message").isEmpty()
                    ? "Не удалось отключить устройство" : response.optString("message");
        } catch (Exception e) {
            // Every exception, including ones thrown while building the request, maps to the
            // no-connection text.
            return "Нет связи с сервером";
        }
    }

    /**
     * Reads, downscales and encodes a picked image into a JPEG data URL.
     * Returns null when the image cannot be decoded.
     */
    public static String encodeImage(InputStream raw) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int read;
        // The whole stream is buffered because it is decoded twice. The stream is not closed here.
        while ((read = raw.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        byte[] source = buffer.toByteArray();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // When the bounds pass fails, outWidth and outHeight are -1, so the sample size is 1 and
        // the second decode returns null.
        options.inSampleSize = sampleSize(Math.max(bounds.outWidth, bounds.outHeight), MAX_IMAGE_SIDE);
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (bitmap == null) {
            return null;
        }
        // Power-of-two sampling can leave a side up to twice the cap, so an exact scale finishes
        // the job. For example, 5000x3750 decodes at 2500x1875 and ends at 1280x960.
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest > MAX_IMAGE_SIDE) {
            float scale = MAX_IMAGE_SIDE / (float) largest;
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // NO_WRAP keeps the base64 on one line inside the data URL.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns the largest power of two that keeps largest/size at or above cap. For example, 4000
     * with cap 1280 gives 2, which decodes at 2000 px. cap must be positive.
     */
    static int sampleSize(int largest, int cap) {
        int size = 1;
        while (largest / (size * 2) >= cap) {
            size *= 2;
        }
        return size;
    }
}
