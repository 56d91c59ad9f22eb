/* Stand-in for the Weex engine's page instance: it holds the host's context and stands in for the page's
 * JavaScript, logging each event that reaches it as its type and its data in JSON. */
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String type, Map<String, Object> data) {
        Log.i("WXSDKInstance", type + " " + JSON.toJSONString(data));
    }
}
