/*
 * Weex component that adds no view of its own: the host view comes from the WXComponent default,
 * and destroy is exposed to page scripts so the page can tear the component down itself.
 */
package com.obvelin.www.androidscan;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

public class AndroidZBar extends WXComponent {

    public AndroidZBar(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public AndroidZBar(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        return super.initComponentHostView(context);
    }

    /**
     * Annotated so scripts can call it; it only delegates to the superclass teardown.
     */
    @JSMethod
    @Override
    public void destroy() {
        super.destroy();
    }
}
