/*
 * Supplies an application startup hook whose onCreate does nothing.
 */
package com.obvelin.www.androidscan;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class RichAlert_AppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
    }
}
