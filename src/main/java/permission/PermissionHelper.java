package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/** The permission to post notifications, which opening a pushed message needs. */
public class PermissionHelper {

    /** True when granted; else asks for it with requestCode and returns false. */
    public static boolean checkPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        return false;
    }
}
