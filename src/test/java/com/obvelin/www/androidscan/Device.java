package com.obvelin.www.androidscan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;
import android.hardware.Camera;

import cn.bingoogolapple.qrcode.core.ScanBoxView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.example.uniplugin.barscan.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The host's part under Robolectric: the device's camera, permission and sounds, and what the camera sees. */
final class Device {

    /** A back camera, the camera permission as given, and media info for the two sounds. */
    static void setUp(boolean camera, boolean cameraGranted) {
        ShadowCamera.clearCameraInfo();
        if (camera) {
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        }
        Application app = RuntimeEnvironment.getApplication();
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        for (int sound : new int[] {R.raw.beep, R.raw.scan_err_two}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(150, 0));
        }
    }

    static Camera camera(ZBarView scanner) {
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** Shows the scanner's camera a bright frame with a CODE_128 code inside the scan box. */
    static void show(ZBarView scanner, String code) throws WriterException {
        show(scanner, 255, code, BarcodeFormat.CODE_128, true);
    }

    /** Shows the camera an NV21 frame of the given luminance; a code, if any, is drawn inside or above the scan box. */
    static void show(ZBarView scanner, int luminance, String code, BarcodeFormat format, boolean inBox)
            throws WriterException {
        Camera camera = camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) luminance);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        if (code != null) {
            Rect box = ScanBoxView.box(size.width, size.height);
            Rect area = inBox ? box : new Rect(0, 0, size.width, box.top);
            BitMatrix matrix = new MultiFormatWriter().encode(code, format, area.width(), area.height());
            for (int y = 0; y < area.height(); y++) {
                for (int x = 0; x < area.width(); x++) {
                    if (matrix.get(x, y)) {
                        frame[(area.top + y) * size.width + area.left + x] = 0;
                    }
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
