/* Stand-in for the Weex engine: a container component, handed to components as their parent. */
package com.taobao.weex.ui.component;

public abstract class WXVContainer {
}
