/*
 * Stands in for io.rong.imkit.utilities.PermissionCheckUtil of the Rong IM kit 2.x, which can't be
 * had (not served by Maven Central, native): checks runtime permissions and words the ones refused.
 */
package io.rong.imkit.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionCheckUtil {

    public static boolean checkPermissions(Context context, String[] permissions) {
        if (context == null || permissions == null) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String getNotGrantedPermissionMsg(Context context, String[] permissions, int[] grantResults) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = grantResults != null && i < grantResults.length ? grantResults[i] == PackageManager.PERMISSION_GRANTED
                    : context != null && ContextCompat.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_GRANTED;
            if (granted) continue;
            String name = permissions[i].substring(permissions[i].lastIndexOf('.') + 1);
            if (names.length() > 0) names.append("、");
            names.append(name);
        }
        return "需要以下权限才能使用：" + names + "，请在设置中开启";
    }
}
