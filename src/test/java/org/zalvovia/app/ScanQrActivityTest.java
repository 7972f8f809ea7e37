/*
 * Tests ScanQrActivity as the pair bridge starts it: scanQr on ZalvoViaPair posts a
 * start-for-result, and the captured intent builds the scanner. One test feeds a synthetic camera
 * preview frame holding a pair QR code and expects the code's text back with RESULT_OK. The other
 * expects result code 1 when no camera exists and 2 after the camera permission request is
 * answered with a denial.
 */
package org.zalvovia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.zalvovia.app.pair.PairProtocol;

@RunWith(RobolectricTestRunner.class)
public class ScanQrActivityTest {
    private static ActivityController<ScanQrActivity> scanner(boolean granted, boolean camera) throws Exception {
        // Permission and camera info are set before setup, since the activity acts on both as it
        // starts.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        if (camera) ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity phone = AppStartTest.start(false);
        Object bridge = AppStartTest.web(phone).getJavascriptInterface("ZalvoViaPair");
        bridge.getClass().getMethod("scanQr").invoke(bridge);
        // The bridge posts its start to the main thread, so the looper must run before the started
        // intent can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(phone).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ScanQrActivity.class, started).setup();
    }

    @Test
    public void previewFrameWithPairQrReturnsItsText() throws Exception {
        ScanQrActivity scan = scanner(true, true).get();
        // The preview SurfaceView is the first child of the content view.
        SurfaceView view = (SurfaceView) ((android.view.ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        // Robolectric's fake holder never creates a surface, so its callbacks are fired by hand;
        // after this the activity's private camera field is read.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(holder);
        Field f = ScanQrActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        String uri = PairProtocol.buildPairUri("10.47.0.9", 8765, "1234", "0123456789abcdef", "tv1", "Den TV");
        // The QR code is drawn 240 by 240 at the frame's top-left; pixels outside it, or past the
        // preview edge, stay white.
        BitMatrix qr = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 240, 240);
        // The default preview format, NV21, holds width times height luma bytes plus half that
        // again for chroma, so 640 by 480 gives 460800 bytes. Only luma is written; chroma stays
        // zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean dark = x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y);
                // Dark modules are 0 and light ones 255 in the luma plane, which is what the
                // decoder reads.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The result is read straight after the callback, so decoding has to finish within it.
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(uri, shadowOf(scan).getResultIntent().getStringExtra("org.zalvovia.app.SCAN_RAW"));
    }

    @Test
    public void deniedPermissionAndMissingCameraGiveTheirResults() throws Exception {
        ScanQrActivity noCamera = scanner(true, false).get();
        // Result code 1 is the answer when no camera is registered.
        assertEquals(1, shadowOf(noCamera).getResultCode());
        // The grant from the first scanner still holds in this test, so it is revoked before the
        // denied case.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScanQrActivity denied = scanner(false, true).get();
        // Robolectric shows no permission dialog, so the denial is delivered to the activity
        // directly with request code 7101.
        denied.onRequestPermissionsResult(7101, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(2, shadowOf(denied).getResultCode());
    }
}
