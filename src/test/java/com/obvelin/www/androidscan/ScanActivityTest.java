package com.obvelin.www.androidscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.example.uniplugin.barscan.R;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private final List<Object> results = new ArrayList<>();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final ScanWXModule module = new ScanWXModule();

    /** The module on a page over the host activity; the screen started from the intent the module sent. */
    private ActivityController<ScanActivity> scan(boolean series) {
        module.mWXSDKInstance = new WXSDKInstance(host);
        if (series) {
            module.seriesScan(results::add);
        } else {
            module.scanCode(results::add);
        }
        Intent sent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ScanActivity.class, sent).setup();
    }

    private static ZBarView scanner(Activity activity) {
        return activity.findViewById(R.id.zbarview);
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
}
