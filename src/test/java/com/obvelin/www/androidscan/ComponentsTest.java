/*
 * Runs the plug-in's page components as HostExample.create builds them from the registration, each
 * on a page over a Robolectric activity. Device supplies the camera, the permission and the sound
 * media, and pushes preview frames into the scanner. The stub page instance logs each fired event
 * under the WXSDKInstance tag, so events() turns what the page received into plain strings to
 * compare. The permission tests advance the main looper by hand to run work queued for later.
 */
package com.obvelin.www.androidscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.example.uniplugin.barscan.R;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The components as the host creates them from the registration. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    /**
     * JUnit builds a new test object for each test, so each test gets its own started activity and
     * page.
     */
    private final WXSDKInstance page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());

    private static List<String> events() {
        // Messages come back in logging order, each being the event type, a space and the event
        // data in JSON.
        return ShadowLog.getLogsForTag("WXSDKInstance").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void scannerFiresOnScanForDeliveredCodesUntilStartSpot() throws Exception {
        Device.setUp(true, true);
        AndroidZBarWXComponent component = (AndroidZBarWXComponent) HostExample.create("barscan-view", page);
        ZBarView scanner = component.getHostView().findViewById(R.id.zbarview);

        // The test expects 0123 to give no event and C-42 to give one; C-43 right after gives
        // none, because a successful decode turns spotting off in ZBarView.
        Device.show(scanner, "0123");
        Device.show(scanner, "C-42");
        Device.show(scanner, "C-43");
        assertEquals(List.of("onScan {\"detail\":{\"scanText\":\"C-42\"}}"), events());

        // startSpot, called by name as the page's JavaScript would, turns spotting back on, so the
        // next C-43 frame is decoded and becomes the second event.
        HostExample.callJS(component, "startSpot");
        Device.show(scanner, "C-43");
        assertEquals("onScan {\"detail\":{\"scanText\":\"C-43\"}}", events().get(1));
    }

    @Test
    public void scannerTorchToggleAndDestroy() throws Exception {
        Device.setUp(true, true);
        AndroidZBarWXComponent component = (AndroidZBarWXComponent) HostExample.create("barscan-view", page);
        // The camera is read from the scanner's private field, so it must already be open once
        // create returns.
        Camera camera = Device.camera(component.getHostView().findViewById(R.id.zbarview));
        TextView flashlight = component.getHostView().findViewById(R.id.tv_flashlight);

        flashlight.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flashlight.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // Destroying the component must reach the scanner's camera and release it.
        component.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void scannerDeniedCameraIsAskedAgainUntilTheUserSaysNever() throws Exception {
        Device.setUp(true, false);
        // With rationale on, a denial counts as one the user may be asked about again.
        ShadowPackageManager packageManager = shadowOf(page.getContext().getPackageManager());
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        HostExample.create("barscan-view", page);

        // The view's own request and the component's are both denied; only the component asks again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, ShadowToast.shownToastCount());
        // Turning rationale off stands for the user choosing never to be asked; over the next five
        // seconds exactly one more toast appears.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void scannerViewReleasesWhenDeniedAndStartsTheCameraWhenGranted() {
        Device.setUp(true, false);
        // Permission is not granted, so once the queued tasks run, the view shows the camera-error
        // toast.
        new AndroidZBarView(page.getContext());
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("打开相机出错", ShadowToast.getTextOfLatestToast());

        AndroidZBarView view = new AndroidZBarView(page.getContext());
        // The permission is granted only after this view is built, so the camera found afterwards
        // must have been opened by work the view queued on the main looper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertNotNull(Device.camera(view.findViewById(R.id.zbarview)));
    }

    @Test
    public void textShowsTelUntilCleared() throws Exception {
        AndroidTestText component = (AndroidTestText) HostExample.create("barscan-text", page);
        TextView text = component.getHostView();

        // setProp finds the setter by its WXComponentProp name; the text becomes the number behind
        // a tel: prefix, at 20 sp and in black.
        HostExample.setProp(component, "tel", "13800000000");
        assertEquals("tel: 13800000000", text.getText().toString());
        // applyDimension turns 20 sp into pixels with the display's scaled density, which is what
        // getTextSize reports; the tolerance absorbs float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, text.getResources().getDisplayMetrics()),
                text.getTextSize(), 0.01f);
        assertEquals(Color.BLACK, text.getCurrentTextColor());

        HostExample.callJS(component, "clearTel");
        assertEquals("", text.getText().toString());
    }

    @Test
    public void zbarHasNoViewAndDestroys() throws Exception {
        AndroidZBar component = (AndroidZBar) HostExample.create("barscan-zbar", page);
        // This plug-in builds no host view; the test passes as long as destroy, called by name,
        // throws nothing.
        assertNull(component.getHostView());

        HostExample.callJS(component, "destroy");
    }
}
