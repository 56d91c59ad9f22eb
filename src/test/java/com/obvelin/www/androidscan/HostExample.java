/*
 * Plays the uni-app host for the plug-in. It reads the first native plug-in entry from
 * dcloud_uniplugins.json in the assets, creates modules and components from it by reflection, and
 * calls their methods and properties by annotation as a page would. The other tests use these
 * static helpers, while run() chains them end to end and prints what the callbacks and page events
 * receive. In run(), the app hook's onCreate and Device.setUp come before any page is created.
 */
package com.obvelin.www.androidscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.uniplugin.barscan.R;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.weex.AppHookProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * Example: does the uni-app host's part for the plug-in under Robolectric, with the camera showing a CODE_128 code
 * given on the command line: {@code mvn test -Dtest=HostExample -Dcode=PCP-0042}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The plug-in's registration, as the host reads it from the assets. */
    static JSONObject registration() throws Exception {
        // try-with-resources closes the stream; a missing asset throws from open.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dcloud_uniplugins.json")) {
            // Only the first entry under nativePlugins is read, and it is decoded as UTF-8.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nativePlugins").getJSONObject(0);
        }
    }

    /** Creates the plug-in registered under the name for a page: a module on the page, or a component with its view. */
    static Object create(String name, WXSDKInstance page) throws Exception {
        // Entries are searched in order and the first with the name wins, so a later duplicate is
        // never reached.
        for (JSONObject plugin : registration().getJSONArray("plugins").toJavaList(JSONObject.class)) {
            if (plugin.getString("name").equals(name)) {
                Class<?> type = Class.forName(plugin.getString("class"));
                // Any type other than module is built as a component.
                if (plugin.getString("type").equals("module")) {
                    // A module needs a public no-argument constructor; the page is then set on its
                    // field, as the host does.
                    WXSDKEngine.DestroyableModule module = (WXSDKEngine.DestroyableModule) type.getConstructor().newInstance();
                    module.mWXSDKInstance = page;
                    return module;
                }
                // A component needs the constructor taking page, parent and data; the parent is
                // null here, so it sits in no container, and createView builds the host view that
                // callers then read through getHostView.
                WXComponent<?> component = (WXComponent<?>) type
                        .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                        .newInstance(page, null, new BasicComponentData());
                component.createView();
                return component;
            }
        }
        // An unknown name fails with the name as the message.
        throw new IllegalArgumentException(name);
    }

    /** Calls a method as the page's JavaScript does: by name, and only a JS method. */
    static void callJS(Object target, String name, Object... args) throws Exception {
        // getMethods lists public methods, inherited ones too, in no set order; the first with the
        // name and JSMethod is invoked, so among overloads the choice is not fixed, and anything
        // the method throws arrives wrapped in InvocationTargetException.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                method.invoke(target, args);
                return;
            }
        }
        // A name with only a plain public method, without JSMethod, also ends here.
        throw new NoSuchMethodException(name);
    }

    /** Sets a component property as the page does. */
    static void setProp(Object component, String name, Object value) throws Exception {
        for (Method method : component.getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            // The match is on the annotation's name, not the Java method name, and the value is
            // passed unconverted, so it must already have the setter's parameter type.
            if (prop != null && prop.name().equals(name)) {
                method.invoke(component, value);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void run() throws Exception {
        // Without -Dcode, the camera is shown PCP-0042.
        String code = System.getProperty("code", "PCP-0042");
        // The class named by hooksClass needs a public no-argument constructor.
        AppHookProxy hook = (AppHookProxy) Class.forName(registration().getString("hooksClass")).getConstructor().newInstance();
        hook.onCreate(RuntimeEnvironment.getApplication());
        Device.setUp(true, true);
        // The page sits over a started activity rather than the application, since starting the
        // scan screen from an application context fails, as ScanActivityTest checks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WXSDKInstance page = new WXSDKInstance(activity);

        JSCallback print = data -> System.out.println("scanCode callback: " + JSON.toJSONString(data));
        // scanCode sends its intent from that activity; the next line takes it off the shadow's
        // queue of started activities and builds the scan screen from it.
        callJS(create("barscan-module", page), "scanCode", print);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        // Decoding this frame makes the module call print with the result.
        Device.show(scan.findViewById(R.id.zbarview), code);

        WXComponent<?> scanner = (WXComponent<?>) create("barscan-view", page);
        // The component is shown the same code; its event reaches the stub page, which logs it,
        // and the loop below prints what was logged.
        Device.show((ZBarView) scanner.getHostView().findViewById(R.id.zbarview), code);
        for (ShadowLog.LogItem event : ShadowLog.getLogsForTag("WXSDKInstance")) {
            System.out.println("page event: " + event.msg);
        }

        WXComponent<?> text = (WXComponent<?>) create("barscan-text", page);
        // The tel property is set through its annotated setter, then the shown text is read back.
        setProp(text, "tel", "13800000000");
        System.out.println("text component shows: " + ((android.widget.TextView) text.getHostView()).getText());
    }
}
