/* Stand-in for the Weex engine: the data the host creates a component from; nothing of it is read here. */
package com.taobao.weex.ui.action;

public class BasicComponentData {
}
