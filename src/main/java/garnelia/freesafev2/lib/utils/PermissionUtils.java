/*
 * Static checks made before BMS work: whether every runtime permission the app needs is granted,
 * and whether the cached user is an admin.
 */
package garnelia.freesafev2.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.data.model.user.User;

public class PermissionUtils {

    // The permissions LoginActivity requests for the BMS SDK
    public static boolean areGlobalAppPermissionsGranted(Context context) {
        String[] permissions;
        // From API 31 (S), BLE access uses BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions
        // need location permissions instead. Storage and camera are checked on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        }
        for (String permission : permissions) {
            // Stops at the first missing permission, so true means all four are granted.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasSuperAdminPrivilege(Context context) {
        User user = IonApiUtils.getCachedUser(context);
        // false when no user is cached. Boolean.TRUE.equals also treats a null isAdmin as false
        // instead of unboxing it.
        return user != null && Boolean.TRUE.equals(user.isAdmin());
    }
}
