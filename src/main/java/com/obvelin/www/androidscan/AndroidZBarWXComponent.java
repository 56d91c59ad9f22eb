/*
 * Weex component that hosts an AndroidZBarView, requests the camera permission for it and relays
 * each accepted scan to the page as an "onScan" event. The page calls startSpot to resume decoding
 * after each result, and destroy shuts down the camera before the component is torn down.
 */
package com.obvelin.www.androidscan;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.common.adapter.util.PermissionUtil;

import java.util.HashMap;
import java.util.Map;

public class AndroidZBarWXComponent extends WXComponent<AndroidZBarView> implements AndroidZBarView.OnScanListener {

    private AndroidZBarView zBarView;

    public AndroidZBarWXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public AndroidZBarWXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    @Override
    protected AndroidZBarView initComponentHostView(Context context) {
        // The view's constructor already requests the permission; this call requests it again,
        // initZbar then runs straight away, and the listener is attached last.
        zBarView = new AndroidZBarView(context);
        start(context);
        zBarView.initZbar();
        zBarView.setOnScanListener(this);
        return zBarView;
    }

    public void start(Context context){
        // The context must be an Activity, since both the request and the rationale check cast it.
        PermissionUtil.useSystemPermissions((Activity) context,new String[]{"android.permission.CAMERA"},new PermissionUtil.Request(){
            @Override
            public void onGranted(String permissionName) {
                if(zBarView!=null) {
                    zBarView.initZbar();
                }
            }
            @Override
            public void onDenied(String permissionName) {
                Toast.makeText(context,"打开相机出错",Toast.LENGTH_SHORT).show();
                // A denial repeats the request while the user can still be asked.
                if (((Activity) context).shouldShowRequestPermissionRationale(permissionName)) {
                    start(context);
                }
            }
        });

    }

    @Override
    public void destroy() {
        if (zBarView!=null){
            // finish destroys the camera view before the superclass releases the component.
            zBarView.finish();
        }
        super.destroy();
    }

    //接受到扫描信息返回的消息
    @Override
    public void OnScanListener(String result) {
        // The event payload is nested: result "ABC" gives {detail: {scanText: "ABC"}}.
        Map<String,Object> map = new HashMap<>();
        Map<String,Object> detail = new HashMap<>();
        detail.put("scanText",result);
        map.put("detail",detail);
        fireEvent("onScan",map);
    }

    @JSMethod
    public void startSpot(){
        // Null until initComponentHostView has run, so earlier calls do nothing.
        if (zBarView!=null) {
            zBarView.startSpot();
        }
    }
}
