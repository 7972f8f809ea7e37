/*
 * Full-screen camera preview that decodes each preview frame as a QR code with ZXing and returns
 * the first text it reads in the extra "org.zalvovia.app.SCAN_RAW". Result 1 means no usable
 * camera, 2 means camera permission denied, and Back cancels.
 */
package org.zalvovia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows a full-screen camera preview, tries to decode every preview frame as a QR code, and
 * finishes with the text of the first frame that decodes. The camera and the preview surface can
 * become ready in either order: openCamera starts the preview only if surfaceReady is already set,
 * and surfaceCreated starts it only if a camera is already open. Permission is requested in
 * onCreate. The camera opens in onResume or after a grant, and it is released in onPause and on
 * every finishWith path.
 */
@SuppressWarnings("deprecation")
public class ScanQrActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String EXTRA_RAW = "org.zalvovia.app.SCAN_RAW";
    public static final int RESULT_NO_CAMERA = 1;
    public static final int RESULT_DENIED = 2;
    /**
     * Matched in onRequestPermissionsResult so that results for any other request are ignored.
     */
    private static final int REQUEST_CAMERA = 7101;

    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView preview;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera reads it to decide whether it
     * can start the preview itself.
     */
    private boolean surfaceReady;
    /**
     * The preview frame size is read once when the camera opens; onPreviewFrame skips frames while
     * either dimension is zero.
     */
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        if (!hasCameraPermission()) {
            // While the request is pending, onResume's own permission check fails, so the camera
            // waits for onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) openCamera();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) return;
        // An empty grantResults array, as from a cancelled request, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finishWith(RESULT_DENIED, null);
        }
    }

    private boolean hasCameraPermission() {
        // Below API 23 the permission is granted at install time, so no runtime check is needed.
        return Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Both onResume and a permission grant call this, so a second call while a camera is held
        // does nothing.
        if (camera != null || isFinishing()) return;
        try {
            if (Camera.getNumberOfCameras() == 0) {
                finishWith(RESULT_NO_CAMERA, null);
                return;
            }
            Camera opened = Camera.open();
            // Camera.open() returns null when there is no back-facing camera, so the first camera
            // by index is tried next.
            if (opened == null) opened = Camera.open(0);
            if (opened == null) {
                finishWith(RESULT_NO_CAMERA, null);
                return;
            }
            camera = opened;
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            camera.setPreviewCallback(this);
            if (surfaceReady) startPreview(preview.getHolder());
        } catch (RuntimeException e) {
            releaseCamera();
            finishWith(RESULT_NO_CAMERA, null);
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            releaseCamera();
            finishWith(RESULT_NO_CAMERA, null);
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        Camera c = camera;
        // The field is cleared before the stop calls, so the rest of the activity sees no camera
        // even if stopping throws.
        camera = null;
        try {
            c.stopPreview();
            c.setPreviewCallback(null);
        } catch (RuntimeException ignored) {
        }
        // release runs even when stopping the preview or clearing the callback threw.
        c.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null || width <= 0 || height <= 0 || isFinishing()) return;
        try {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            finishWith(RESULT_OK, new Intent().putExtra(EXTRA_RAW, result.getText()));
        } catch (Exception notFound) {
            // No QR in this frame; wait for the next one.
        } finally {
            // The reader is reset after every attempt, whether or not it found a code, so no state
            // carries into the next frame.
            reader.reset();
        }
    }

    private void finishWith(int resultCode, Intent data) {
        // Releasing first clears the preview callback, so no further frames are decoded after the
        // result is set.
        releaseCamera();
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
