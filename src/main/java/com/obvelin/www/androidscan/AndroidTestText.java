/*
 * Weex component whose host view is a plain TextView, black at size 20, with a "tel" property from
 * the page that writes a prefixed label into it and a script-callable method that blanks it. Both
 * setters go through getHostView, so they rely on initComponentHostView having run first.
 */
package com.obvelin.www.androidscan;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

public class AndroidTestText extends WXComponent<TextView> {

    public AndroidTestText(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public AndroidTestText(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    @Override
    protected TextView initComponentHostView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextSize(20f);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    @WXComponentProp(name = "tel")
    public void setTel(String tel){
        // String concatenation means "123" shows as "tel: 123" and a null value shows as "tel:
        // null".
        getHostView().setText("tel: " + tel);
    }

    @JSMethod
    public void clearTel(){
        getHostView().setText("");
    }
}
