/* Stand-in for the Weex engine: a callback that hands data back to the page's JavaScript. */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
