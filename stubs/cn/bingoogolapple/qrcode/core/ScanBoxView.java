/* Replacement for the scanner library (not served): the centred square scan box and its tip text. */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ScanBoxView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean onlyDecodeScanBoxArea;
    private String tipText = "将条码放入框内，即可自动扫描";

    public ScanBoxView(Context context) {
        super(context);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The box in an area of the given size: a centred square, two thirds of its shorter side. */
    public static Rect box(int width, int height) {
        // This stub always makes the box a centred square of two thirds of the shorter side, while
        // the library's scan box takes its size and offset from its own attributes.
        int side = Math.min(width, height) * 2 / 3;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    public void setOnlyDecodeScanBoxArea(boolean onlyDecodeScanBoxArea) {
        this.onlyDecodeScanBoxArea = onlyDecodeScanBoxArea;
    }

    public boolean isOnlyDecodeScanBoxArea() {
        return onlyDecodeScanBoxArea;
    }

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect box = box(getWidth(), getHeight());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        canvas.drawRect(box, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        float y = box.bottom + paint.getTextSize() * 2;
        for (String line : tipText.split("\n")) {
            canvas.drawText(line, box.left, y, paint);
            y += paint.getTextSize() * 1.5f;
        }
    }
}
