/* Replacement for the scanner library (not served): opens the camera, shows its preview with the scan box,
 * and while spotting decodes its NV21 preview frames with ZXing; a decoded code stops spotting. */
package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.core.ScanBoxView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class ZBarView extends QRCodeView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /** Mean luminance below which a frame counts as dark. */
    private static final int DARK_LUMINANCE = 60;

    private final SurfaceView preview;
    private final ScanBoxView scanBoxView;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private Delegate delegate;
    private Camera camera;
    /** The open camera's preview size, read once rather than on every frame. */
    private Camera.Size previewSize;
    private boolean spotting;
    private Boolean dark;
    /** The preview's surface while it exists. */
    private SurfaceHolder surface;

    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        scanBoxView = new ScanBoxView(context);
        addView(scanBoxView);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    /** ONLY_CODE_128 decodes CODE_128 alone; with no type every format is decoded. */
    public void setType(BarcodeType type, Map<DecodeHintType, Object> hintMap) {
        hints.clear();
        if (type == BarcodeType.ONLY_CODE_128) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.CODE_128));
        }
        if (hintMap != null) {
            hints.putAll(hintMap);
        }
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.getNumberOfCameras() == 0 ? null : Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            delegate.onScanQRCodeOpenCameraError();
            return;
        }
        dark = null;
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
        showPreview();
    }

    public void stopCamera() {
        spotting = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        hiddenScanRect();
    }

    public void startSpot() {
        spotting = true;
        startCamera();
    }

    public void startSpotAndShowRect() {
        startSpot();
        showScanRect();
    }

    public void showScanRect() {
        scanBoxView.setVisibility(VISIBLE);
    }

    public void hiddenScanRect() {
        scanBoxView.setVisibility(GONE);
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = previewSize.width;
        int height = previewSize.height;
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += data[i] & 0xff;
        }
        boolean isDark = sum / (width * height) < DARK_LUMINANCE;
        if (dark == null || dark != isDark) {
            dark = isDark;
            delegate.onCameraAmbientBrightnessChanged(isDark);
        }
        if (!spotting) {
            return;
        }
        Rect area = scanBoxView.isOnlyDecodeScanBoxArea() ? ScanBoxView.box(width, height) : new Rect(0, 0, width, height);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                area.left, area.top, area.width(), area.height(), false);
        String result;
        try {
            // This stub decodes frames with ZXing over the luminance plane, while the library's
            // ZBarView decodes with the native ZBar library.
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        spotting = false;
        delegate.onScanQRCodeSuccess(result);
    }

    private void showPreview() {
        if (camera != null && surface != null) {
            try {
                camera.setPreviewDisplay(surface);
            } catch (IOException e) {
                delegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
    }
}
