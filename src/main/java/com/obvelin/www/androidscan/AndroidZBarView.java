/*
 * LinearLayout that inflates a layout holding a ZBar camera view and a flashlight label, asks for
 * the camera permission and, once it is granted, starts the camera with decoding limited to the
 * scan box. It is the scanner's delegate: each decode plays a beep, then either goes to the
 * registered OnScanListener or restarts scanning. After a result is handed on, decoding stays
 * paused until startSpot is called, and finish destroys the camera view.
 */
package com.obvelin.www.androidscan;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.example.uniplugin.barscan.R;

import io.dcloud.common.adapter.util.PermissionUtil;

public class AndroidZBarView extends LinearLayout implements QRCodeView.Delegate{
    /**
     * Flashlight state as last set by the label's tap handler; it starts off.
     */
    private boolean isFlashlight = false;
    private Context mContext;
    private ZBarView zBarView;
    private TextView tvFlashlight;//手电筒图标
    private OnScanListener mListener;
    //震动时长
    private static final long VIBRATE_DURATION = 200L;
    //播放音量
    private static final float BEEP_VOLUME = 1.0f;

    /**
     * Only this constructor inflates the layout and requests the permission; start casts the
     * context to Activity, so it must be one.
     */
    public AndroidZBarView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.zbar_xml,this,true);
        zBarView = findViewById(R.id.zbarview);
        this.mContext =context;
        start();
    }

    public AndroidZBarView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public AndroidZBarView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public void start(){
        // The camera is initialised only from onGranted; on denial a toast is shown and finish
        // destroys the camera view.
        PermissionUtil.useSystemPermissions((Activity)mContext,new String[]{"android.permission.CAMERA"},new PermissionUtil.Request(){
            @Override
            public void onGranted(String permissionName) {
                if(zBarView!=null) {
                    initZbar();
                }
            }
            @Override
            public void onDenied(String permissionName) {
                Toast.makeText(mContext,"打开相机出错",Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    public void initZbar(){
        // The lookups are repeated here so that callers who invoke initZbar directly, as the Weex
        // component does, still get the views bound.
        zBarView = findViewById(R.id.zbarview);
        tvFlashlight = findViewById(R.id.tv_flashlight);
        zBarView.setDelegate(this);

        // 打开相机
        zBarView.startCamera();
        // 只识别中间正方形的内容
        zBarView.getScanBoxView().setOnlyDecodeScanBoxArea(true);
        //显示扫描框
        zBarView.showScanRect();
        //显示并启动扫描线
        zBarView.startSpotAndShowRect();

        tvFlashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFlashlight){
                    isFlashlight = true;
                    zBarView.openFlashlight();
                }else {
                    isFlashlight = false;
                    zBarView.closeFlashlight();
                }
            }
        });

    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        playerScanWav(mContext,0);
        // Empty results and those beginning with "0" are dropped: for "0123" or "" scanning
        // restarts at once, while "ABC" with a listener set goes to the listener and scanning
        // stays paused until startSpot is called.
        if (mListener!=null && !isEmpty(result) && !result.startsWith("0")){
            mListener.OnScanListener(result);
        }else {
            startSpot();
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        //当环境亮度改变时，会触发此回调方法，isDark是一个boolean值，
        // 用于表示当前环境是否为暗
        // 光线暗时在提示文字后追加提示，变亮后移除
        String tipText = zBarView.getScanBoxView().getTipText();
        // The hint starts with a newline so it sits on a new line after the existing tip.
        String ambientBrightnessTip ="\n环境过暗，请打开闪光灯";

        if (isDark){
            // The contains check stops repeated dark callbacks from appending the hint twice.
            if (!tipText.contains(ambientBrightnessTip)){
                zBarView.getScanBoxView().setTipText(tipText+ambientBrightnessTip);
            }
        }else {
            if (tipText.contains(ambientBrightnessTip)){
                // Cuts at the first occurrence, so "Scan here" plus the hint becomes "Scan here"
                // again.
                tipText = tipText.substring(0,tipText.indexOf(ambientBrightnessTip));
                zBarView.getScanBoxView().setTipText(tipText);
            }
        }

    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(mContext,"打开相机出错",Toast.LENGTH_SHORT).show();
    }

    public void finish(){
        zBarView.onDestroy();
    }

    /**
     * 必须重新开启扫描线否则无法解码下一组数据
     */
    public void startSpot(){
        zBarView.startSpot();
    }

    /**
     * 打开或关闭手电筒
     * @param isFlag true 打开，false 关闭
     */
    public void openFlashlight(boolean isFlag){
        if (isFlag) {
            zBarView.openFlashlight();
        }else {
            zBarView.closeFlashlight();
        }
    }

    /**
     * 判断字符串是否为空
     * @param str 要判断的字符串
     * @return 为 null 或长度为 0 时返回 true
     */
    public static boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and with null every result
     * restarts scanning.
     */
    public void setOnScanListener(OnScanListener listener){
        mListener = listener;
    }

    public interface OnScanListener{
        void OnScanListener(String result);
    }

    //播放扫描提示音
    private final void playerScanWav(Context mContext, int result) {

        // Only a result of 1 selects the error sound; any other value, including the 0 passed here,
        // plays the beep.
        MediaPlayer mediaPlayer = MediaPlayer.create(mContext, result == 1 ? R.raw.scan_err_two : R.raw.beep);

        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {

                // Each scan creates a new player, so releasing it on completion frees it once the
                // sound ends.
                player.release();

            }

        });

        mediaPlayer.start();// 播放

    }
}
