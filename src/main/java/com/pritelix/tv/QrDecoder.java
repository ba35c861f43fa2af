package com.pritelix.tv;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Распознавание QR на кадре камеры.
 */
public final class QrDecoder {
    private QrDecoder() {}

    /** Декодирует QR из Y-плоскости YUV-кадра. Возвращает null,
     *  если на кадре нет валидного QR. */
    public static String decodeYuv(byte[] yPlane, int width, int height) {
        // Only the Y plane is read, with row stride taken to equal width; padded rows must be
        // repacked by the caller.
        if (yPlane == null || width <= 0 || height <= 0) return null;
        // Грубая защита от truncated buffer — не дёргаем ZXing с битыми данными.
        if (yPlane.length < (long) width * (long) height) return null;

        try {
            // Crops to the full frame; false means no horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    yPlane, width, height,
                    0, 0, width, height,
                    false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
            // TRY_HARDER costs more time per frame for better recall.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

            // A new reader per call, so concurrent callers never share one.
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            Result result = reader.decodeWithState(bitmap);
            if (result == null) return null;
            String text = result.getText();
            // An empty result counts as no QR.
            return text == null || text.isEmpty() ? null : text;
        } catch (Exception | OutOfMemoryError ignored) {
            // QR не найден или не читается на текущем кадре. Молча пропускаем.
            return null;
        }
    }
}
