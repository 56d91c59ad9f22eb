/* Stand-in for the uni-app runtime's permission helper. A permission already granted is answered at once;
 * otherwise it is asked for, and answered on the main thread after a short delay: granted if it is by then. */
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class PermissionUtil {
    static final long ANSWER_DELAY_MS = 500;

    public interface Request {
        void onGranted(String permissionName);

        void onDenied(String permissionName);
    }

    public static void useSystemPermissions(Activity activity, String[] permissions, Request request) {
        if (granted(activity, permissions)) {
            request.onGranted(permissions[0]);
            return;
        }
        activity.requestPermissions(permissions, 1);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (granted(activity, permissions)) {
                request.onGranted(permissions[0]);
            } else {
                request.onDenied(permissions[0]);
            }
        }, ANSWER_DELAY_MS);
    }

    private static boolean granted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
