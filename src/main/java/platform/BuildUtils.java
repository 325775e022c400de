/*
 * Checks the device's API level against Android O, API 26.
 */
package platform;

import android.os.Build;

public final class BuildUtils {

    private BuildUtils() {
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
