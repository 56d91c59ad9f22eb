/* Stand-in for the uni-app runtime: the app hook that the host calls when the application starts. */
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
