/*
 * Full-screen camera preview that reads a QR code and returns its text. onCreate builds a preview
 * surface with a hint strip, and surfaceCreated opens the camera and registers this activity for
 * preview frames. onPreviewFrame decodes at most one frame per 250 ms, and the first decoded text
 * is set as the result before the activity finishes. Leaving the screen before a result releases
 * the camera and finishes without a result.
 */
package com.veltera.invertermonitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/** Camera QR scanner (ZXing core).  Frames are decoded directly from the
 *  preview callback buffers. */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    final QRCodeReader reader = new QRCodeReader();
    final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    Camera cam;
    /**
     * Set once a code is read, so later frames and onPause take no further action.
     */
    boolean done;
    /**
     * Time of the last decode attempt, used for throttling.
     */
    long last;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // TRY_HARDER makes ZXing search each frame more thoroughly at the cost of speed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        FrameLayout root = new FrameLayout(this);
        SurfaceView sv = new SurfaceView(this);
        root.addView(sv);
        TextView hint = new TextView(this);
        hint.setText("Point the camera at the pairing code on your PC screen");
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(0x99000000);
        hint.setPadding(32, 32, 32, 32);
        hint.setTextSize(18);
        root.addView(hint, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        sv.getHolder().addCallback(this);
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        try {
            cam = Camera.open();                 // rear camera
            Camera.Parameters p = cam.getParameters();
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            cam.setParameters(p);
            // Rotates only the on-screen preview for portrait; the bytes given to onPreviewFrame
            // keep the sensor's orientation.
            cam.setDisplayOrientation(90);
            cam.setPreviewDisplay(h);
            cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (Exception e) { finish(); }      // no camera → close
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) { release(); }

    /**
     * The camera is freed on every pause, and without a result the scan is abandoned instead of
     * resumed.
     */
    @Override protected void onPause() { super.onPause(); release(); if (!done) finish(); }

    void release() {
        // The callback is removed before stopping so no frame reaches a released camera; nulling
        // cam makes a second call, as from surfaceDestroyed after onPause, a no-op.
        if (cam != null) { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); cam = null; }
    }

    @Override public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || System.currentTimeMillis() - last < 250) return;   // ~4 decodes/s is plenty
        last = System.currentTimeMillis();
        try {
            // The size is read from the camera parameters on each frame, and the whole frame from
            // (0, 0) is used, no crop.
            Camera.Size sz = camera.getParameters().getPreviewSize();
            // Y plane only — QR needs luma; the buffer is already NV21.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                data, sz.width, sz.height, 0, 0, sz.width, sz.height, false);
            Result r = reader.decode(new BinaryBitmap(new HybridBinarizer(src)), hints);
            if (r != null && r.getText() != null) {
                done = true;
                setResult(RESULT_OK, new Intent().putExtra("", r.getText()));
                finish();
            }
        } catch (Exception ignored) { reader.reset(); }
    }
}
