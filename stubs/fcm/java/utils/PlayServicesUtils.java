// Stand-in for the Google Play services check that push delivery needs: with the FCM stand-in
// (FcmTokenService) in the build, push is always there, so both checks answer available and no
// resolution dialog is shown.
package utils;

import android.app.Activity;
import android.content.Context;

public class PlayServicesUtils {

    /** Whether push can be used; on a real device a missing Play services would ask the user (requestCode). */
    public static boolean checkPlayServices(Activity activity, int requestCode) {
        return isAvailable(activity);
    }

    public static boolean isAvailable(Context context) {
        return context != null;
    }
}
