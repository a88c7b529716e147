/*
 * Shows a full-screen camera preview with a guide box, a hint and a Cancel button, and feeds
 * preview frames to a ZXing reader that looks only for QR codes. The camera opens once both the
 * preview surface exists and camera permission is granted, so surfaceCreated, onResume and the
 * permission result each try to start it, and whichever comes last succeeds. onPause and surface
 * teardown release the camera. The first decoded text finishes the activity with RESULT_OK and the
 * text in EXTRA_TEXT; Cancel, a denied permission or a camera failure finish it with
 * RESULT_CANCELED.
 */
package com.weltaren;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Full-screen back-camera QR scanner (ZXing). Accepts one scan; returns the text in EXTRA_TEXT. */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String EXTRA_TEXT = "text";
    /**
     * Request code checked in onRequestPermissionsResult so that results for any other request are
     * ignored.
     */
    private static final int CAMERA_PERMISSION = 31;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(AppFont.wrap(base)); }

    /**
     * One reader serves every frame: the hints set in onCreate stay in place for decodeWithState,
     * and the reader is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView surface;
    private Camera camera;
    /**
     * Preview size as read back after the parameters are applied; it tells the luminance source
     * how to lay out each frame's bytes.
     */
    private int previewW, previewH;
    /**
     * done blocks further decoding once a result is taken, because frames can still arrive before
     * finish takes effect. surfaceReady tells onResume and the permission result whether the
     * holder exists yet.
     */
    private boolean done = false, surfaceReady = false;
    /**
     * Time of the last decode attempt, used to throttle frames in onPreviewFrame.
     */
    private long lastTry = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // TRY_HARDER trades decode speed for accuracy; the 250 ms throttle limits how often that
        // cost is paid.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A simple centred guide box.
        int side = (int) (getResources().getDisplayMetrics().widthPixels * 0.68f);
        View guide = new View(this);
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(Color.TRANSPARENT);
        g.setCornerRadius(dp(22));
        g.setStroke(dp(3), Color.WHITE);
        guide.setBackground(g);
        root.addView(guide, new FrameLayout.LayoutParams(side, side, Gravity.CENTER));

        TextView hint = new TextView(this);
        hint.setText("Point the camera at the QR code on the other phone");
        hint.setTextColor(Color.WHITE); hint.setTextSize(15);
        hint.setGravity(Gravity.CENTER); hint.setPadding(dp(24), dp(16), dp(24), dp(16));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        hp.topMargin = dp(48);
        root.addView(hint, hp);

        TextView cancel = new TextView(this);
        cancel.setText("Cancel"); cancel.setTextColor(Color.WHITE); cancel.setTextSize(16);
        cancel.setGravity(Gravity.CENTER); cancel.setPadding(dp(28), dp(14), dp(28), dp(14));
        android.graphics.drawable.GradientDrawable cg = new android.graphics.drawable.GradientDrawable();
        cg.setColor(Color.argb(90, 255, 255, 255)); cg.setCornerRadius(dp(24));
        cancel.setBackground(cg);
        cancel.setOnClickListener(v -> { setResult(RESULT_CANCELED); finish(); });
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        cp.bottomMargin = dp(48);
        root.addView(cancel, cp);

        setContentView(root);
        surface.getHolder().addCallback(this);
        // Without permission, the startCamera call from surfaceCreated returns early on its
        // permission check. The grant path then starts the camera if the surface already exists.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
    }

    /**
     * Converts dp to pixels. For example, at density 2.75, dp(22) = round(60.5) = 61 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != CAMERA_PERMISSION) return;
        // An empty result array, as on an interrupted request, is treated as a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            if (surfaceReady) startCamera();
        } else {
            Toast.makeText(this, "Allow the camera to scan the code, or type the code instead",
                    Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED); finish();
        }
    }

    @Override public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; startCamera(); }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; stopCamera(); }
    @Override protected void onPause() { super.onPause(); stopCamera(); }
    @Override protected void onResume() { super.onResume(); if (surfaceReady) startCamera(); }

    private void startCamera() {
        // Makes repeated calls harmless, since surfaceCreated, onResume and a permission grant can
        // each call this.
        if (camera != null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // With no argument, Camera.open returns the first back-facing camera, or null when the
            // device has none.
            camera = Camera.open();
            if (camera == null) throw new IllegalStateException("No back camera");
            Camera.Parameters p = camera.getParameters();
            // Continuous-picture focus is preferred. Plain auto focus is the fallback, and it only
            // focuses when autoFocus is called after the preview starts, as done below.
            if (p.getSupportedFocusModes() != null &&
                    p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (p.getSupportedFocusModes() != null &&
                    p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(p);
            Camera.Size s = camera.getParameters().getPreviewSize();
            previewW = s.width; previewH = s.height;
            // Rotates only what is shown on screen; the bytes passed to onPreviewFrame stay in
            // sensor orientation.
            camera.setDisplayOrientation(90); // portrait
            camera.setPreviewDisplay(surface.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode()))
                try { camera.autoFocus((ok, c) -> {}); } catch (Exception ignored) {}
        } catch (Exception e) {
            // Releases whatever was opened before the failure, so a half-set-up camera is not left
            // held.
            stopCamera();
            Toast.makeText(this, "Could not open the camera. Type the code instead.",
                    Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED); finish();
        }
    }

    private void stopCamera() {
        if (camera == null) return;
        // The callback is cleared before stopping so that no frame is delivered to a released
        // camera.
        try { camera.setPreviewCallback(null); camera.stopPreview(); } catch (Exception ignored) {}
        try { camera.release(); } catch (Exception ignored) {}
        camera = null;
    }

    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        long now = System.currentTimeMillis();
        // Skips frames within 250 ms of the last attempt. At 30 fps (about 33 ms per frame),
        // roughly every eighth frame is decoded.
        if (done || data == null || now - lastTry < 250) return;
        lastTry = now;
        try {
            // The default preview format is NV21, whose first previewW*previewH bytes are the
            // luminance plane. The full frame is used uncropped, so a code anywhere in view can be
            // read.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    data, previewW, previewH, 0, 0, previewW, previewH, false);
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
            if (r != null && r.getText() != null) {
                // Set before finish so that frames still queued return early instead of delivering
                // a second result.
                done = true;
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_TEXT, r.getText()));
                finish();
            }
        } catch (Exception ignored) {
            // Not found this frame — keep scanning.
        } finally { reader.reset(); }
    }
}
