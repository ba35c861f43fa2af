/*
 * Runs a landscape camera preview and hands throttled copies of each frame's luminance plane to
 * one background decoder thread, then returns the first decoded text as the activity result. The
 * camera opens only when every gate in openCameraIfReady holds: surface present, not paused,
 * permission granted, no latched failure, not finishing. It is released on surface loss, pause,
 * denial, delivery, failure and destroy. Decoder results come back through the main-thread
 * handler, so deliver and every view update run on the UI thread. The permission prompt is shown
 * at most once per instance; after that the denied panel replaces the scanner overlay.
 */
package com.pritelix.tv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Full-screen landscape camera QR-code scanner.
 * <p>
 * Contract: finish() with RESULT_OK and EXTRA_QR_TEXT on a decode, or
 * RESULT_CANCELED on Back / Cancel / camera error.
 */
public class QrScanActivity extends Activity {

    /**
     * Log tag for the warnings written when camera setup, preview start, torch, release or the
     * settings intent fails.
     */
    private static final String TAG = "Eclipse";

    /** Result extras. */
    static final String EXTRA_QR_TEXT = "qr_text";

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int REQ_CAMERA = 41;

    /** Preferred preview size; the closest supported size is picked. */
    private static final int TARGET_PREVIEW_W = 1280;
    /**
     * Scored in choosePreviewSize by summed absolute distance from these two values, so exact
     * 1280x720 scores 0.
     */
    private static final int TARGET_PREVIEW_H = 720;
    /** Minimum spacing between frames handed to the single decoder thread. */
    private static final long MIN_FRAME_INTERVAL_MS = 100;

    /** Auto-refocus cadence (auto focus only). */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500;

    /** Background dark slate. */
    private static final int BG = 0xFF05070D;
    private static final int AMBER = 0xFFB8801F;
    /**
     * Used for the overlay title, secondary pill labels and the ScanOverlay corner brackets.
     */
    private static final int GOLD = 0xFFF5C04A;

    /**
     * Colour for hint lines and the camera status line.
     */
    private static final int TEXT2 = 0xFF9BA4B5;
    /**
     * Label colour for primary pills; it holds the same value as BG.
     */
    private static final int ON_GOLD = 0xFF05070D;

    /** Delay (ms) before a missing/failed camera finishes the activity. */
    private static final long CAMERA_FAIL_DELAY_MS = 1000;

    /**
     * Main-thread handler that carries decoder results to deliver, the autofocus loop and the
     * delayed cancel after a camera failure; onDestroy clears everything pending on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** QR decoding off the UI thread. Single-thread daemon, never queued
     *  deeper than the one in-flight frame by the {@link #decoding} gate. */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(
            r -> {
                // Only one worker exists, so frames decode strictly one after another.
                Thread t = new Thread(r, "qr-decode");
                // A daemon thread does not keep the JVM alive on its own, so a decode that is
                // still running cannot hold the process open.
                t.setDaemon(true);
                return t;
            });

    /**
     * Volatile because previewCallback reads it on every frame, alongside state the decoder worker
     * touches.
     */
    private volatile boolean paused;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; openCameraIfReady refuses to open
     * without it because the preview needs the holder.
     */
    private boolean surfaceReady;      // surface Created since last free
    /**
     * Stops startPreviewSafely from starting a second time; releaseCamera clears it so the next
     * open can start again.
     */
    private boolean previewing;
    /**
     * Once true, previewCallback drops frames and deliver returns early, so at most one RESULT_OK
     * is set.
     */
    private boolean delivered;         // a QR was decoded: deliver exactly once
    /**
     * Cached torch state; releaseCamera sends FLASH_MODE_OFF only when this is true.
     */
    private boolean flashOn;
    private boolean flashAvailable;
    /**
     * Once latched, openCameraIfReady never opens the camera again in this instance and later
     * failCamera calls do nothing.
     */
    private boolean cameraFailed;      // fatal camera/preview error latched
    /**
     * Stays -1 until openCameraIfReady stores the index from findBackCamera; displayOrientation
     * reads camera info for this id.
     */
    private int cameraId = -1;
    /**
     * First the size requested by choosePreviewSize, then replaced by the size the camera reports
     * after setParameters; the callback and fitSurfaceToPreview both depend on it.
     */
    private Camera.Size previewSize;
    /**
     * Null when none of the three preferred modes is supported; only FOCUS_MODE_AUTO drives the
     * periodic refocus loop.
     */
    private String focusMode;

    /**
     * Kept only in this field, so a newly created instance starts at false and may prompt again.
     */
    private boolean permRequestedThisInstance;
    /**
     * True while the system prompt is up; onResume checks it so it does not show the denied panel
     * before the user has answered.
     */
    private boolean awaitingPermission; // runtime permission prompt is pending

    /** Back-pressure: set just before a frame is queued on {@link #decoder},
     *  cleared by the worker once the decode finished or failed. */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /** Throttle: elapsedRealtime of the last frame actually queued,
     *  see {@link #MIN_FRAME_INTERVAL_MS}. */
    private volatile long lastFrameQueuedAt;
    /** Reused luminance staging buffer, sized to the current {@link #previewSize}. */
    private byte[] frameBuf;

    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private FrameLayout root;
    private FrameLayout overlay;
    private LinearLayout denied;
    private TextView flashBtn;
    private TextView camStatus;

    /**
     * Ties camera lifetime to the SurfaceView's surface: open when it appears, restart preview on
     * change, free the device when it goes.
     */
    private final SurfaceHolder.Callback surfaceCb = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder h) {
            // Must be set before openCameraIfReady, which checks it.
            surfaceReady = true;
            openCameraIfReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            // The camera may still be closed here, for example when permission arrived after
            // surfaceCreated; otherwise only a stopped preview is restarted.
            if (camera == null) {
                openCameraIfReady();
            } else if (!previewing) {
                startPreviewSafely();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder h) {
            surfaceReady = false;
            // The preview display is bound to this holder, so the camera cannot outlive the
            // surface.
            releaseCamera();   // the camera device MUST be freed, not just paused
        }
    };

    /**
     * Non-null only between a successful Camera.open and releaseCamera, which nulls it before
     * tearing the device down.
     */
    private Camera camera;

    /**
     * Runs for each preview frame and applies, in order: state gates, the one-in-flight gate, the
     * 100 ms throttle, then a size check before copying.
     */
    private final Camera.PreviewCallback previewCallback = (data, cam) -> {
        // Drops frames after a result is delivered, while paused, or once the camera field has
        // been cleared by releaseCamera.
        if (data == null || paused || camera == null || delivered) return;
        // Back-pressure: while one frame is decoding, new frames are dropped rather than queued.
        if (decoding.get()) return;
        long now = android.os.SystemClock.elapsedRealtime();
        // Example: a frame queued at 1000 ms blocks frames at 1033 and 1066; the next accepted
        // frame is the first at or after 1100 ms.
        if (now - lastFrameQueuedAt < MIN_FRAME_INTERVAL_MS) return;
        Camera.Size size = previewSize;
        if (size == null || size.width <= 0 || size.height <= 0) return;
        // y is the luminance plane length; at 1280x720 it is 921600 bytes, the leading part of an
        // NV21 frame.
        int w = size.width, h = size.height, y = w * h;
        // A buffer shorter than one luminance plane cannot be copied and is skipped.
        if (data.length < y) return;
        lastFrameQueuedAt = now;
        byte[] buf = frameBuf;
        // Reuses the staging array unless the preview size changed. Reuse is sound only because
        // the decoding gate stops any new copy into it until the worker is done reading.
        if (buf == null || buf.length != y) {
            buf = frameBuf = new byte[y];
        }
        // Copies only the luminance bytes; the chroma part of the frame is never handed to the
        // decoder.
        System.arraycopy(data, 0, buf, 0, y);
        // Set before execute so a frame arriving before the worker starts is already rejected by
        // the check above.
        decoding.set(true);
        final byte[] frame = buf;
        decoder.execute(() -> {
            String qr = null;
            try {
                // w and h are captured from the size read at the start of this callback; a
                // non-null return is taken as the decoded text.
                qr = QrDecoder.decodeYuv(frame, w, h);
            } catch (Throwable t) {
                // A failed decode (including an Error) just skips this frame.
            } finally {
                // Cleared in finally so the gate reopens after success, a null result or a thrown
                // error alike.
                decoding.set(false);
            }
            if (qr != null) {
                final String found = qr;
                // A second frame can decode before the first posted deliver runs; deliver's
                // delivered check keeps the result to one.
                ui.post(() -> deliver(found));
            }
        });
    };

    /**
     * Self-reposting autofocus loop. It stops either by returning without reposting or through
     * removeCallbacks in releaseCamera and startAutoFocusLoop.
     */
    private final Runnable autoFocusTask = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick because the camera can be released between ticks.
            if (camera == null || paused || cameraFailed) return;
            if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) return;
            try {
                // A failing autoFocus call is ignored and the loop still reposts, so one error
                // does not end periodic refocusing.
                camera.autoFocus(null);
            } catch (Exception ignored) {
            }
            ui.postDelayed(this, AUTO_FOCUS_INTERVAL_MS);
        }
    };

    /**
     * Builds a FrameLayout stack: the preview surface at the bottom, then the scan overlay, then
     * the denied panel on top, hidden. The surface callback is registered before the permission
     * check, so the camera opens once both the surface and the permission exist, in whichever
     * order they arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to landscape, which the preview sizing and the portrait penalty in
        // choosePreviewSize assume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(surfaceView);

        overlay = buildOverlay();
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        denied = buildDenied();
        root.addView(denied, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Hidden until showDenied runs; as the top child it would cover the preview.
        denied.setVisibility(View.GONE);

        setContentView(root);

        holder = surfaceView.getHolder();

        holder.addCallback(surfaceCb);

        // Runs last, after flashBtn, camStatus and denied exist, because showDenied and later UI
        // updates use them.
        ensurePermission();
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests the camera permission once; a later miss shows the needs-permission state. */
    private void ensurePermission() {
        // Already granted: nothing to do; the camera opens through the surface callback or
        // onResume.
        if (hasCameraPermission()) return;
        // A second miss in the same instance shows the panel instead of prompting again.
        if (permRequestedThisInstance) {
            showDenied();
            return;
        }
        permRequestedThisInstance = true;
        // Set before requestPermissions because the prompt pauses and resumes the activity, and
        // onResume must not treat that as a denial.
        awaitingPermission = true;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    /**
     * An empty grantResults array counts as a denial here, the same as an explicit refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        awaitingPermission = false;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hideDenied();
            // Does nothing if the surface is not ready yet; surfaceCreated then opens the camera.
            openCameraIfReady();
            return;
        }
        showDenied();
    }

    /**
     * Releases the camera while the panel is shown. The null check covers calls made before
     * buildDenied has run.
     */
    private void showDenied() {
        if (denied == null) return;
        releaseCamera();
        overlay.setVisibility(View.GONE);
        denied.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the scanner overlay; each view is null-checked on its own.
     */
    private void hideDenied() {
        if (denied != null) denied.setVisibility(View.GONE);
        if (overlay != null) overlay.setVisibility(View.VISIBLE);
    }

    /**
     * The permission is checked again on each resume, since the user may grant it in system
     * settings from the denied panel. The scanner then comes back without another prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (hasCameraPermission()) {
            hideDenied();
            // Without a surface the open waits for surfaceCreated.
            if (surfaceReady) {
                openCameraIfReady();
            }
        } else if (permRequestedThisInstance && !awaitingPermission) {
            showDenied();
        }
    }

    /**
     * paused is set before releaseCamera, so any frame callback that still runs drops its frame.
     */
    @Override
    protected void onPause() {
        paused = true;
        releaseCamera();   // free the camera the instant the app hides
        super.onPause();
    }

    // ========================= Open / fail ==========================

    private void openCameraIfReady() {
        // Every precondition is checked up front. The call is idempotent, so the surface
        // callbacks, onResume and the permission result can all call it freely.
        if (camera != null || !surfaceReady || paused
                || !hasCameraPermission() || cameraFailed || isFinishing()) return;
        try {
            int index = findBackCamera();
            cameraId = index;
            // No camera on the device is reported through failCamera with a message string, which
            // cancels after the delay.
            if (index < 0) {
                failCamera("\u041a\u0430\u043c\u0435\u0440\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430");
                return;
            }
            camera = Camera.open(index);
        } catch (Exception | OutOfMemoryError e) {
            camera = null;
            failCamera("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043c\u0435\u0440\u0443");
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            // A null choice leaves the camera's default preview size in place; the re-read below
            // still fills previewSize.
            previewSize = choosePreviewSize(params.getSupportedPreviewSizes());
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            // NV21: the first width*height bytes are the luminance plane
            // handed to the decoder.
            try {
                // Rejection of the format is ignored and setup continues.
                params.setPreviewFormat(ImageFormat.NV21);
            } catch (Exception ignored) {
            }
            focusMode = chooseFocusMode(params.getSupportedFocusModes());
            if (focusMode != null) params.setFocusMode(focusMode);
            List<String> flash = params.getSupportedFlashModes();
            flashAvailable = flash != null
                    && flash.contains(Camera.Parameters.FLASH_MODE_TORCH);
            // A rejected parameter set throws into the catch below, which releases the device and
            // fails.
            camera.setParameters(params);
            // Re-read what the HAL actually kept.
            Camera.Size actual = camera.getParameters().getPreviewSize();
            // The camera may keep a different size than requested. Frame slicing and surface
            // fitting must use the kept one, or y would not match the frame layout.
            if (actual != null && actual.width > 0 && actual.height > 0) {
                previewSize = actual;
            }

            // The steps run in this order: orientation, display binding, surface fit, frame
            // callback, then preview start. The callback is set before the preview starts so the
            // first frames already reach it.
            camera.setDisplayOrientation(displayOrientation());

            camera.setPreviewDisplay(holder);
            fitSurfaceToPreview();
            camera.setPreviewCallback(previewCallback);
            startPreviewSafely();
            startAutoFocusLoop();
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "QR camera setup failed: " + e.getClass().getSimpleName(), e);
            failCamera("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043c\u0435\u0440\u0443");
            return;
        }
        // Reached only on success; the torch button stays hidden when TORCH is missing from the
        // supported flash modes.
        if (flashBtn != null) flashBtn.setVisibility(flashAvailable ? View.VISIBLE : View.GONE);
    }

    /** First back-facing camera, else camera 0, else -1 when there is none. */
    private int findBackCamera() {
        // One CameraInfo object is reused for every index; the loop returns the first back-facing
        // match.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        if (count > 0) return 0;
        return -1;
    }

    /**
     * Picks the valid size with the smallest distance score. With 1920x1080 (1000) and 640x480
     * (880) offered, 640x480 wins. Portrait 720x1280 scores 560+560+10000=11120, so it wins only
     * if every candidate is portrait. Ties keep the earlier entry because of strict less-than. It
     * returns null when no entry is valid.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size == null || size.width <= 0 || size.height <= 0) continue;
            long delta = Math.abs((long) size.width - TARGET_PREVIEW_W)
                    + Math.abs((long) size.height - TARGET_PREVIEW_H);
            if (size.width < size.height) delta += 10_000;   // reject portrait if avoidable
            if (delta < bestScore) {
                bestScore = delta;
                best = size;
            }
        }
        return best;
    }

    /**
     * Preference order: continuous picture, continuous video, then auto, which needs the manual
     * refocus loop. It returns null when none is supported, and focus mode is then left unset.
     */
    private static String chooseFocusMode(List<String> modes) {
        if (modes == null || modes.isEmpty()) return null;
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return null;
    }

    /**
     * Degrees to rotate so the preview shows upright on this device. Back-facing:
     * {@code (info.orientation - degrees + 360) % 360}.
     */
    private int displayOrientation() {
        // Example, back camera with sensor orientation 90 and display ROTATION_90: (90 - 90 + 360)
        // % 360 = 0. Front camera with orientation 270 and ROTATION_90: (360 - 360 % 360) % 360 =
        // 0. Any other rotation constant is treated as 0 degrees.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:  degrees = 90;  break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default:                   degrees = 0;   break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Sizes the SurfaceView to the preview's aspect ratio, letterboxed and centred. Example on a
     * 1920x1080 screen: 1280x720 gives height round(1920*720/1280)=1080 and fills the screen.
     * 640x480 gives 1440, which is too tall, so the view becomes round(1080*640/480)=1440 by 1080.
     */
    private void fitSurfaceToPreview() {
        Camera.Size size = previewSize;
        if (size == null || size.width <= 0 || size.height <= 0) return;
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        // At 90 or 270 degrees the preview is shown rotated, so width and height are swapped
        // before fitting.
        int rotation = displayOrientation() % 180;
        int w = rotation != 0 ? size.height : size.width;
        int h = rotation != 0 ? size.width  : size.height;
        if (w <= 0 || h <= 0) return;

        // Keep the preview's aspect ratio, fitted inside the screen.
        int targetW = screenW;
        int targetH = Math.round(screenW * (float) h / w);
        if (targetH > screenH) {
            targetW = Math.round(screenH * (float) w / h);
            targetH = screenH;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(targetW, targetH);
        lp.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(lp);
    }

    /**
     * previewing is set only after startPreview returns; a thrown exception routes to failCamera,
     * which latches and cancels.
     */
    private void startPreviewSafely() {
        if (camera == null || previewing) return;
        try {
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            Log.w(TAG, "QR preview failed: " + e.getClass().getSimpleName());
            failCamera("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043a\u0430\u043c\u0435\u0440\u0443");
        }
    }

    /**
     * Runs on the main thread through ui. The camera is released before finish so no more frames
     * arrive, and later posts are dropped by the delivered check.
     */
    private void deliver(String text) {
        if (paused || delivered || isFinishing()) return;
        delivered = true;
        releaseCamera();
        Intent result = new Intent().putExtra(EXTRA_QR_TEXT, text);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Removing first guarantees at most one pending autoFocusTask chain, even if setup runs more
     * than once.
     */
    private void startAutoFocusLoop() {
        if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) return;
        ui.removeCallbacks(autoFocusTask);
        ui.postDelayed(autoFocusTask, AUTO_FOCUS_INTERVAL_MS);
    }

    /**
     * flashOn and the label change only after setParameters succeeds; a failure resets the cached
     * state to off.
     */
    private void toggleFlash() {
        if (camera == null || !flashAvailable) return;
        boolean next = !flashOn;
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(next ? Camera.Parameters.FLASH_MODE_TORCH
                    : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            flashOn = next;
            if (flashBtn != null) {
                flashBtn.setText(next ? "\u0424\u043e\u043d\u0430\u0440\u0438\u043a: \u0432\u043a\u043b"
                        : "\u0424\u043e\u043d\u0430\u0440\u0438\u043a");
            }
        } catch (Exception e) {
            flashOn = false;
            Log.w(TAG, "QR torch failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Idempotent: previewing and the autofocus loop are cleared even when no camera is open. The
     * field is nulled first so other paths see the camera as closed while the device is torn down.
     */
    private void releaseCamera() {
        previewing = false;
        ui.removeCallbacks(autoFocusTask);
        if (camera == null) return;
        Camera cam = camera;
        camera = null;
        try {
            // The frame callback is detached before stopping, so no frame arrives mid-release.
            cam.setPreviewCallback(null);
        } catch (Exception ignored) {
        }
        // The torch is switched off before stopPreview and release; each teardown step has its own
        // catch so one failure does not skip the rest.
        if (flashOn) {
            flashOn = false;   // don't carry a cached "on" into the next open
            try {
                Camera.Parameters params = cam.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cam.setParameters(params);
            } catch (Exception ignored) {
            }
        }
        try {
            cam.stopPreview();
        } catch (Exception ignored) {
        }
        try {
            cam.release();
        } catch (Exception e) {
            Log.w(TAG, "QR camera release failed: " + e.getClass().getSimpleName());
        }
        if (flashBtn != null) {
            // The label reset is posted, so it runs on the main thread after the current work.
            ui.post(() -> flashBtn.setText("\u0424\u043e\u043d\u0430\u0440\u0438\u043a"));
        }
    }

    /** Latches a fatal camera error, shows it, then cancels after a short delay. */
    private void failCamera(String message) {
        // Only the first failure's message is shown and only one delayed cancel is scheduled.
        if (cameraFailed) return;
        cameraFailed = true;
        releaseCamera();
        ui.post(() -> {
            if (isFinishing()) return;
            // The denied panel is hidden so the status line in the overlay can be seen.
            if (denied != null) denied.setVisibility(View.GONE);
            if (camStatus != null) {
                camStatus.setText(message);
                camStatus.setVisibility(View.VISIBLE);
            }
            ui.postDelayed(() -> {
                // Skipped if the user already left through Cancel or Back during the delay.
                if (isFinishing()) return;
                setResult(RESULT_CANCELED);
                finish();
            }, CAMERA_FAIL_DELAY_MS);
        });
    }

    // ============================== Back ============================
    @Override
    protected void onDestroy() {
        // removeCallbacksAndMessages(null) drops every pending post: deliver, the delayed cancel,
        // autofocus and the label reset. shutdownNow interrupts the worker and discards queued
        // decodes.
        releaseCamera();
        ui.removeCallbacksAndMessages(null);
        decoder.shutdownNow();

        if (holder != null) holder.removeCallback(surfaceCb);
        super.onDestroy();
    }

    /**
     * Back cancels directly, the same as the Cancel pill.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    // ============================ Building ==========================

    private FrameLayout buildOverlay() {
        // Assigns flashBtn and camStatus as a side effect; onCreate calls this before any camera
        // open, so openCameraIfReady and failCamera find them set.
        FrameLayout layer = new FrameLayout(this);
        layer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        layer.addView(new ScanOverlay(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setPadding(dp(24), dp(52), dp(24), 0);
        TextView title = text("\u0421\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 QR-\u043a\u043e\u0434\u0430",
                21, GOLD);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        top.addView(title);
        TextView hint = text("\u041d\u0430\u0432\u0435\u0434\u0438\u0442\u0435 \u043a\u0430\u043c\u0435\u0440\u0443 \u043d\u0430 QR-\u043a\u043e\u0434",
                15, TEXT2);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(8), 0, 0);
        top.addView(hint);
        camStatus = text("", 15, TEXT2);
        camStatus.setGravity(Gravity.CENTER);
        camStatus.setPadding(0, dp(8), 0, 0);
        camStatus.setVisibility(View.GONE);
        top.addView(camStatus);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;
        layer.addView(top, topLp);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);

        flashBtn = pill("\u0424\u043e\u043d\u0430\u0440\u0438\u043a", false);
        // Stays hidden until openCameraIfReady finds torch support.
        flashBtn.setVisibility(View.GONE);
        flashBtn.setContentDescription("\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0444\u043e\u043d\u0430\u0440\u0438\u043a");
        flashBtn.setOnClickListener(v -> toggleFlash());
        bottom.addView(flashBtn, rowParams(0));

        TextView cancel = pill("\u041e\u0442\u043c\u0435\u043d\u0430", true);
        cancel.setContentDescription("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        bottom.addView(cancel, rowParams(10));

        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomLp.gravity = Gravity.BOTTOM;
        bottomLp.bottomMargin = dp(36);
        layer.addView(bottom, bottomLp);
        return layer;
    }

    /**
     * Fully opaque panel that covers the preview, with a settings pill and a cancel pill; on
     * return from settings, onResume checks the permission again.
     */
    private LinearLayout buildDenied() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(28), dp(28), dp(28), dp(28));
        box.setBackgroundColor(BG);

        TextView title = text("\u0411\u0435\u0437 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043a\u0430\u043c\u0435\u0440\u0435 QR \u043d\u0435 \u043e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
                21, 0xFFFFFFFF);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        box.addView(title);
        TextView hint = text(
                "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044e \u043a\u0430\u043c\u0435\u0440\u0443 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 Android \u2014 \u0438 \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0441\u044e\u0434\u0430. "
                        + "\u0421\u043a\u0430\u043d\u0435\u0440 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0441\u044f \u0441\u0440\u0430\u0437\u0443, \u0431\u0435\u0437 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0433\u043e \u0432\u043e\u043f\u0440\u043e\u0441\u0430.",
                15, TEXT2);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(14), 0, dp(28));
        box.addView(hint);

        TextView settings = pill("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", true);
        settings.setContentDescription("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f");
        settings.setOnClickListener(v -> openAppSettings());
        box.addView(settings, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView cancel = pill("\u041e\u0442\u043c\u0435\u043d\u0430", false);
        cancel.setContentDescription("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cancelLp.topMargin = dp(12);
        box.addView(cancel, cancelLp);
        return box;
    }

    /** "Open settings" escape hatch (denied permission). */
    private void openAppSettings() {
        // FLAG_ACTIVITY_NEW_TASK opens the app's details screen in its own task; a missing handler
        // is only logged.
        try {
            Intent i = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.fromParts("package", getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "QR settings intent failed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Primary pills get a left-to-right gradient fill; the others get a translucent fill with a
     * thin outline.
     */
    private TextView pill(String label, boolean primary) {
        TextView b = text(label, 16, primary ? ON_GOLD : GOLD);
        b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(22), dp(14), dp(22), dp(14));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(26));
        if (primary) {
            shape.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            shape.setColors(new int[]{0xFFFFD36B, AMBER});
        } else {
            shape.setColor(0x660A1020);
            shape.setStroke(dp(1), 0x66F5C04A);
        }
        b.setBackground(shape);
        return b;
    }

    /**
     * The left margin is in dp; the cancel pill uses 10 to keep a gap after the torch pill.
     */
    private LinearLayout.LayoutParams rowParams(int leftDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(leftDp);
        return lp;
    }

    /**
     * setTextSize(float) takes scaled pixels, so sizes follow the user's font scale.
     */
    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /**
     * Rounds to whole pixels; at density 2.0, dp(24) is 48.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** Darkens everything outside a centered square, with corner brackets. */
    private static final class ScanOverlay extends View {
        /**
         * The scrim is drawn as four rectangles around the box.
         */
        private final Paint scrim = new Paint();
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint corners = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        /**
         * Stroke widths are converted from dp once, here, not on each draw.
         */
        ScanOverlay(Context ctx) {
            super(ctx);
            scrim.setColor(0x99000000);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(dp(ctx, 1));
            frame.setColor(0x66F5C04A);
            corners.setStyle(Paint.Style.STROKE);
            corners.setStrokeCap(Paint.Cap.ROUND);
            corners.setStrokeWidth(dp(ctx, 3));
            corners.setColor(GOLD);
        }

        /**
         * Example at 1920x1080: side=712.8, left=603.6, top=496.8-356.4=140.4. The four scrim
         * rectangles do not overlap, so the translucent dark is applied once everywhere. Each
         * corner bracket arm is 14% of side, about 99.8 px here.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float side = Math.min(w, h) * 0.66f;
            float left = (w - side) / 2f;
            // Center the square slightly above mid-height.
            float top = h * 0.46f - side / 2f;
            box.set(left, top, left + side, top + side);
            canvas.drawRect(0, 0, w, box.top, scrim);
            canvas.drawRect(0, box.bottom, w, h, scrim);
            canvas.drawRect(0, box.top, box.left, box.bottom, scrim);
            canvas.drawRect(box.right, box.top, w, box.bottom, scrim);
            canvas.drawRect(box, frame);

            float arm = side * 0.14f;
            float r = box.right, b = box.bottom, l = box.left, t = box.top;
            canvas.drawLine(l, t, l + arm, t, corners);   canvas.drawLine(l, t, l, t + arm, corners);
            canvas.drawLine(r, t, r - arm, t, corners);   canvas.drawLine(r, t, r, t + arm, corners);
            canvas.drawLine(l, b, l + arm, b, corners);   canvas.drawLine(l, b, l, b - arm, corners);
            canvas.drawLine(r, b, r - arm, b, corners);   canvas.drawLine(r, b, r, b - arm, corners);
        }

        /**
         * Unrounded float version for stroke widths; it differs from the activity's dp, which
         * rounds to an int.
         */
        private static float dp(Context c, float v) {
            return v * c.getResources().getDisplayMetrics().density;
        }
    }
}
