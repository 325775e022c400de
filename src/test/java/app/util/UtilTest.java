/*
 * Checks under Robolectric that InstantAppDetector reports the installed test app as not instant,
 * and that PackageHelper returns the package manager's own package info and a denied camera
 * permission.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void installedAppIsNotInstant() {
        assertFalse(InstantAppDetector.isInstantApp(context));
        // A second call must give the same answer as the first.
        assertFalse(InstantAppDetector.isInstantApp(context));
    }

    @Test
    public void packageHelperAsksThePackageManager() throws Exception {
        PackageHelper helper = new PackageHelper(context);
        String own = context.getPackageName();
        assertEquals(own, helper.getPackageInfo(own, 0).packageName);
        assertEquals(PackageManager.PERMISSION_DENIED,
                helper.checkPermission(android.Manifest.permission.CAMERA, own));
    }
}
