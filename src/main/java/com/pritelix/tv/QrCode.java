/*
 * Encodes text as a square QR code using the ZXing encoder. matrix builds the module grid with
 * error-correction level M, UTF-8 and a four-module quiet zone, and bitmap paints that grid black
 * on white into an ARGB bitmap. Empty input, encoder failures and out-of-memory all make bitmap
 * return null.
 */
package com.pritelix.tv;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR-код через ZXing-core.
 */
public final class QrCode {
    static final int QUIET_ZONE = 4; // тихая зона, модулей
    private static final int MIN_SIZE = 64;
    private static final int MAX_SIZE = 2048; // Bitmap-allocation guard

    private QrCode() {
    }

    public static BitMatrix matrix(String text, int size) throws Exception {
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("QR: пустой текст");
        }
        // The requested size is clamped before encoding, so 10 becomes 64 and 5000 becomes 2048.
        int dimension = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, QUIET_ZONE);
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, dimension, dimension, hints);
    }

    public static Bitmap bitmap(String data, int size) {
        try {
            BitMatrix matrix = matrix(data, size);
            int width = matrix.getWidth();
            // The pixel count comes from the matrix width, not the requested size. Both sides were
            // requested equal, so the grid is treated as square.
            int[] pixels = new int[width * width];
            // Заливка белым фоном.
            Arrays.fill(pixels, Color.WHITE);
            for (int y = 0; y < width; y++) {
                int row = y * width;
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[row + x] = Color.BLACK;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
            return bitmap;
        } catch (Exception | OutOfMemoryError error) {
            return null; // ошибка кодирования или нехватка памяти
        }
    }
}
