/* Stand-in for the Weex engine: only the module base class that the plug-in extends. */
package com.taobao.weex;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        /** Set by the host when it creates the module for a page. */
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
