/*
 * Tests the scan module together with its full-screen ScanActivity. scan() sets the module's page,
 * calls scanCode or seriesScan, and builds the activity from the intent the module sent, so each
 * test runs module, screen and scanner; Device then feeds frames and every callback payload lands
 * in results. A single scan answers once and closes, while a series keeps codes in the static
 * ScanWXModule.codeArrayHashSet until the user goes back or getCodeArray takes them. That set
 * outlives each test, so destroyModule empties it after every test.
 */
package com.obvelin.www.androidscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.alibaba.fastjson.JSON;
import com.example.uniplugin.barscan.R;
import com.google.zxing.BarcodeFormat;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Callbacks are results::add, so each payload lands here in call order.
     */
    private final List<Object> results = new ArrayList<>();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final ScanWXModule module = new ScanWXModule();

    /** The module on a page over the host activity; the screen started from the intent the module sent. */
    private ActivityController<ScanActivity> scan(boolean series) {
        // The page is set before each call because the module starts the screen from the page's
        // context; an application context makes that fail, as launchFailureCallsBackTheMessage
        // checks.
        module.mWXSDKInstance = new WXSDKInstance(host);
        if (series) {
            module.seriesScan(results::add);
        } else {
            module.scanCode(results::add);
        }
        // getNextStartedActivity takes the module's intent off the host's queue of started
        // activities.
        Intent sent = shadowOf(host).getNextStartedActivity();
        // setup() drives the activity through create, start and resume, so tests can read the
        // camera and feed frames right away.
        return Robolectric.buildActivity(ScanActivity.class, sent).setup();
    }

    private static ZBarView scanner(Activity activity) {
        return activity.findViewById(R.id.zbarview);
    }

    /** The codes of a series result, which come as a JSON array string. */
    private static Set<Object> codes(Object result) {
        Map<?, ?> map = (Map<?, ?>) result;
        // Success and result both come as strings, and the codes go into a set, so their order in
        // the array does not matter.
        assertEquals("true", map.get("success"));
        return new HashSet<>(JSON.parseArray((String) map.get("result")));
    }

    private ScanActivity seriesOf(String... codes) throws Exception {
        Device.setUp(true, true);
        ScanActivity activity = scan(true).get();
        for (String code : codes) {
            Device.show(scanner(activity), code);
        }
        return activity;
    }

    /**
     * ScanWXModule.codeArrayHashSet is static; destroy empties it so codes kept by one test never
     * reach the next.
     */
    @After
    public void destroyModule() {
        module.destroy();
    }

    @Test
    public void singleScanCallsBackTheCodeAndCloses() throws Exception {
        Device.setUp(true, true);
        ScanActivity activity = scan(false).get();

        Device.show(scanner(activity), "PCP-0042");

        assertEquals(List.of(Map.of("success", "true", "result", "PCP-0042")), results);
        assertEquals("PCP-0042", ((TextView) activity.findViewById(R.id.tv_count)).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchFailureCallsBackTheMessage() {
        // An application context is not an activity, so starting the screen without
        // FLAG_ACTIVITY_NEW_TASK throws; each call must catch that and answer at once with success
        // false and the exception's message.
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        module.scanCode(results::add);
        module.seriesScan(results::add);

        assertEquals(2, results.size());
        for (Object result : results) {
            Map<?, ?> map = (Map<?, ?>) result;
            assertEquals("false", map.get("success"));
            assertTrue(((String) map.get("result")).contains("FLAG_ACTIVITY_NEW_TASK"));
        }
    }

    @Test
    public void seriesScanKeepsEachCodeOnceUntilBack() throws Exception {
        // A1 comes twice but is kept once; nothing is answered and the screen stays open while the
        // series runs.
        ScanActivity activity = seriesOf("A1", "B2", "A1");
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());

        // Going back answers once with every kept code, empties the static set and closes the
        // screen.
        activity.onBackPressed();

        assertEquals(1, results.size());
        assertEquals(Set.of("A1", "B2"), codes(results.get(0)));
        assertTrue(ScanWXModule.codeArrayHashSet.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAreaDeliversLikeTheBackKey() throws Exception {
        ScanActivity activity = seriesOf("A1");

        // The back area in the layout does the same as the back key.
        activity.findViewById(R.id.ll_scan_back).performClick();

        assertEquals(Set.of("A1"), codes(results.get(0)));
        assertTrue(ScanWXModule.codeArrayHashSet.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getCodeArrayHandsOverTheKeptCodesOnce() throws Exception {
        // With nothing kept, getCodeArray answers with success false and a message.
        module.getCodeArray(results::add);
        assertEquals(Map.of("success", "false", "result", "没有获取到数据"), results.remove(0));

        // seriesOf never goes back, so the codes stay in the static set for getCodeArray to take,
        // and taking them empties it.
        seriesOf("A1", "B2");
        module.getCodeArray(results::add);
        assertEquals(Set.of("A1", "B2"), codes(results.remove(0)));
        assertTrue(ScanWXModule.codeArrayHashSet.isEmpty());

        // destroy also empties codes that were added directly.
        ScanWXModule.codeArrayHashSet.add("C3");
        module.destroy();
        assertTrue(ScanWXModule.codeArrayHashSet.isEmpty());
    }

    @Test
    public void decodesOnlyCode128InsideTheScanBox() throws Exception {
        Device.setUp(true, true);
        ZBarView scanner = scanner(scan(false).get());

        // The test expects no result from a QR code inside the box, nor from a CODE_128 code drawn
        // above the box. For a 640×480 preview, the box is the 320-pixel square from (160, 80), so
        // the outside code fills rows 0 to 79.
        Device.show(scanner, 255, "QR-1", BarcodeFormat.QR_CODE, true);
        Device.show(scanner, 255, "OUT-1", BarcodeFormat.CODE_128, false);
        assertTrue(results.isEmpty());

        // Frames that decode nothing leave spotting on in ZBarView, so the same scanner still
        // answers with the code inside the box.
        Device.show(scanner, "IN-1");
        assertEquals("IN-1", ((Map<?, ?>) results.get(0)).get("result"));
    }

    @Test
    public void checkboxTurnsTheTorchOnAndOff() {
        Device.setUp(true, true);
        ScanActivity activity = scan(false).get();
        Camera camera = Device.camera(scanner(activity));
        // Each click on this CheckBox flips its state, and the flash mode with it.
        CheckBox torch = activity.findViewById(R.id.iv_scan);

        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void darkFramesAddTheHintOnceAndABrightOneRemovesIt() throws Exception {
        Device.setUp(true, true);
        ZBarView scanner = scanner(scan(false).get());
        String tip = scanner.getScanBoxView().getTipText();

        // Luminance 20 is under ZBarView's dark threshold of 60. The second dark frame changes
        // nothing, because the scanner reports only a change of brightness, so the hint is
        // appended once.
        Device.show(scanner, 20, null, null, true);
        Device.show(scanner, 20, null, null, true);
        assertEquals(tip + "\n环境过暗，请打开闪光灯", scanner.getScanBoxView().getTipText());

        // The bright frame reports the change back, and the tip returns to its first text.
        Device.show(scanner, 255, null, null, true);
        assertEquals(tip, scanner.getScanBoxView().getTipText());
    }

    @Test
    public void noCameraShowsToast() {
        // With no camera registered, getNumberOfCameras is 0 and the scanner reports an open
        // error; the resulting toast text differs from the permission-error one.
        Device.setUp(false, true);
        scan(false);

        assertEquals("打开相机失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionIsAskedAgainUntilGranted() throws Exception {
        Device.setUp(true, false);
        // With rationale on, a denial is one the user may be asked about again.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ScanActivity activity = scan(false).get();

        // runToNextTask runs one queued task at a time, so each step of the ask-again loop can be
        // checked.
        shadowOf(Looper.getMainLooper()).runToNextTask();
        assertEquals("打开相机出错", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Looper.getMainLooper()).runToNextTask();
        assertEquals(2, ShadowToast.shownToastCount());

        // Once permission is granted, the next task opens the camera instead of showing a toast,
        // and the scanner then answers with a code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(Looper.getMainLooper()).runToNextTask();
        assertEquals(2, ShadowToast.shownToastCount());
        Device.show(scanner(activity), "OK-1");
        assertEquals("OK-1", ((Map<?, ?>) results.get(0)).get("result"));
    }

    @Test
    public void deniedPermissionIsNotAskedAgainOnceTheUserSaysNever() {
        Device.setUp(true, false);
        // Rationale stays off, which stands for the user choosing never to be asked; five seconds
        // of queued work then bring only the first toast.
        scan(false);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraStopsOnStopAndRestartsOnResume() throws Exception {
        Device.setUp(true, true);
        ActivityController<ScanActivity> controller = scan(false);
        Camera first = Device.camera(scanner(controller.get()));

        // Pausing and stopping releases the camera.
        controller.pause().stop();
        assertTrue(shadowOf(first).isReleased());

        // Restarting and resuming opens a new camera; Device.camera reads the scanner's current
        // one, so the frame goes to it and is decoded.
        controller.restart().resume();
        Device.show(scanner(controller.get()), "BACK-1");
        assertEquals("BACK-1", ((Map<?, ?>) results.get(0)).get("result"));
    }
}
