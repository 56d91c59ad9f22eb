/*
 * Runs a full-screen camera scanner that decodes only Code 128 barcodes and reports results
 * through a static JS callback that ScanWXModule sets before launching it. In single mode the
 * first decoded code goes back as a success/result map and the activity finishes. In series mode
 * (seriesScanFlg) each new code is added to ScanWXModule's shared codeArrayHashSet and decoding
 * restarts. Leaving by the back key or the on-screen back button then sends the whole set as a
 * JSON array and clears it. Each resume sets the layout again, asks for the camera permission and
 * wires the views afresh.
 */
package com.obvelin.www.androidscan;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin.barscan.R;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.common.adapter.util.PermissionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ScanActivity extends Activity implements QRCodeView.Delegate {

    public static String TAG = "ScanActivity";
    /**
     * Set by ScanWXModule before each launch and invoked for every single result and for the
     * series summary, so it must be non-null whenever a scan or an exit reports.
     */
    public static JSCallback myCallback;
    ZBarView mZBarView;
    TextView tvCount;
    /**
     * Read on every decode and every exit to choose between reporting one code and finishing, or
     * collecting codes until the user leaves.
     */
    public static boolean seriesScanFlg = false; // 是否连续扫描
    LinearLayout llBack;
    CheckBox checkBox;
    HashSet<String> hashSet;

    /**
     * 提示音音量
     */
    private static final float BEEP_VOLUME = 1.00f;
    /**
     * 震动毫秒数
     */
    private static final long VIBRATE_DURATION = 200L;


    /**
     * android点击返回键调用
     */
    @Override
    public void onBackPressed() {
        // Only series mode reports on exit. With collected codes A and B, result is the JSON array
        // string of both, in the set's iteration order rather than scan order. An empty set still
        // sends success "true" with an empty array.
        if (seriesScanFlg){
            Log.e(TAG, "click back...");
            Map<String, String> map = new HashMap<>();
            map.put("success", "true");
            map.put("result", JSONObject.toJSONString(ScanWXModule.codeArrayHashSet.toArray()));
            myCallback.invoke(map);

            // Cleared after the callback so the next series starts empty and getCodeArray finds
            // nothing left over.
            ScanWXModule.codeArrayHashSet.clear();
        }
        finish();

    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * 加载布局，请求相机权限并初始化二维码组件
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The layout is set on every resume, so initQR's lookups find the views of this
            // layout. initQR runs here without waiting for the permission result, and onGranted
            // runs it again.
            setContentView(R.layout.activity_scan);
            start(this);
            initQR();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 请求相机权限，拒绝时提示并重新请求
     * @param activity
     */
    public void start( final Activity activity){
        // A denial shows a toast and asks again at once while the user can still be asked; once the
        // user has chosen not to be asked again, it stops asking until the next resume.
        PermissionUtil.useSystemPermissions(activity, new String[]{"android.permission.CAMERA"}, new PermissionUtil.Request(){
            @Override
            public void onGranted(String permissionName) {

                // A grant sets up the views and restarts spotting again, now that the camera may
                // be used.
                initQR();
            }
            @Override
            public void onDenied(String permissionName) {
                Toast.makeText(activity, "打开相机出错",Toast.LENGTH_SHORT).show();
                if (activity.shouldShowRequestPermissionRationale(permissionName)) {
                    ScanActivity.this.start(activity);
                }
            }
        });
    }

    /**
     * 初始化二维码组件
     */
    private void initQR() {

        // These lookups need setContentView to have run first, or they return null and the calls
        // below throw.
        mZBarView = findViewById(R.id.zbarview);
        tvCount = findViewById(R.id.tv_count);
        llBack = findViewById(R.id.ll_scan_back);
        checkBox = findViewById(R.id.iv_scan);
        hashSet = new HashSet<>();

        // Registers this activity to receive decode results, camera errors and brightness changes.
        mZBarView.setDelegate(this);
        //返回按钮事件
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors onBackPressed so both ways of leaving report and clear the series set
                // the same way.
                if (seriesScanFlg){
                    Map<String, String> map = new HashMap<>();
                    map.put("success", "true");
                    map.put("result", JSONObject.toJSONString(ScanWXModule.codeArrayHashSet.toArray()));
                    myCallback.invoke(map);

                    ScanWXModule.codeArrayHashSet.clear();
                }
                finish();
            }
        });

        //手电筒灯事件
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state after the click decides whether the torch turns on or off.
                if (checkBox.isChecked()) {
                    mZBarView.openFlashlight();
                } else {
                    mZBarView.closeFlashlight();
                }
            }
        });

        //显示扫描框
        pmaShowScanRect();

    }

    /**
     * 显示扫描框
     */
    private void pmaShowScanRect() {
        // Decoding is limited to the drawn box and to Code 128, and startSpot begins decoding;
        // series mode calls startSpot again after each hit to keep scanning.
        mZBarView.getScanBoxView().setOnlyDecodeScanBoxArea(true);
        mZBarView.setType(BarcodeType.ONLY_CODE_128, null);
        mZBarView.showScanRect();
        mZBarView.startSpot();
    }

    /**
     * 隐藏扫描框
     */
    private void pmaHiddenScanRect() {
        mZBarView.getScanBoxView().setOnlyDecodeScanBoxArea(false);
        mZBarView.setType(BarcodeType.ONLY_CODE_128, null);

        mZBarView.hiddenScanRect();
        mZBarView.startSpot();
    }

    /**
     * 界面显示可见时
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * 界面退入后台时
     */
    @Override
    protected void onStop() {
        // The camera is released whenever the activity leaves view; the next onResume builds the
        // views and starts spotting again.
        mZBarView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        super.onStop();
    }

    /**
     * 销毁扫描控件
     */
    @Override
    protected void onDestroy() {
        mZBarView.onDestroy(); // 销毁二维码扫描控件
        super.onDestroy();
    }

    @Override
    /**
     * 接收扫描结果
     */
    public void onScanQRCodeSuccess(String result) {

        // Vibration, beep and the on-screen text happen on every decode, including repeats that
        // series mode does not store.
        vibrate(); // 震动

        /**
         * 播放器
         */
        playerScanWav(this, 0);

        tvCount.setText(result);

        //创建成功返回H5的map
        Map<String, String> map = new HashMap<>();
        map.put("success", "true");
        map.put("result", result);

        // In series mode duplicates are dropped: scanning X three times keeps one X. The activity
        // stays open and the JS side hears nothing until exit or getCodeArray.
        if (seriesScanFlg){
            Log.e("------push--------", result);
            if (!ScanWXModule.codeArrayHashSet.contains(result)) {
                ScanWXModule.codeArrayHashSet.add(result);
            }
            mZBarView.startSpot();
        }
        else {
            // Single mode sends {success: "true", result: code} at once and closes the scanner.
            myCallback.invoke(map);
            finish();
        }
        Log.d("扫描结果:", result);

    }

    /**
     * 震动
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    /**
     * 根据光照改变打开指示灯提示字样
     * @param isDark
     */
    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // The dark hint is appended at most once, and when light returns it is removed. For
        // example, tip T becomes T plus the hint when dark, and back to T when bright.
        String tipText = mZBarView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                mZBarView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                // Cutting at the hint's first index also drops anything appended after it.
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                mZBarView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    /**
     * 打开相机失败
     */
    @Override
    public void onScanQRCodeOpenCameraError() {
        // Only a toast is shown; the JS callback gets no result on this path.
        Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * 扫描结果播放-成功或失败声音
     */
    private final void playerScanWav(Context context, int result) {
        // A result of 1 picks the error sound. Any other value, such as the 0 passed on success,
        // plays the beep.
        int sounds = R.raw.beep; // 默认成功的声音
        if (result == 1) {
            sounds = R.raw.scan_err_two;
        }
        // A new player is created for each sound, and the completion listener frees it once
        // playback ends.
        MediaPlayer player = MediaPlayer.create(context, sounds);
        player.setVolume(BEEP_VOLUME, BEEP_VOLUME);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release(); // 释放占用的资源
            }
        });
        player.start();
    }


}
