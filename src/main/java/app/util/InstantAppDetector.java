/*
 * Reports whether the running app is an instant app, caching the answer per application context.
 * The method is synchronized because the two static fields that hold the cache must change
 * together.
 */
package app.util;

import android.content.Context;

import platform.BuildUtils;

public class InstantAppDetector {

    private static Boolean cachedInstantApp;
    private static Context appContext;

    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The answer is recomputed when nothing is cached or a different application context is
        // passed; otherwise the cached value is returned.
        if (appContext == null || cachedInstantApp == null || appContext != applicationContext) {

            // The cache is cleared first, so if a lookup below throws, it stays empty and the next
            // call retries.
            cachedInstantApp = null;

            // Before Oreo, the instant apps runtime class being loadable marks an instant app
            if (BuildUtils.isAtLeastOreo()) {
                cachedInstantApp = applicationContext.getPackageManager().isInstantApp();
            } else {
                try {
                    context.getClassLoader().loadClass(
                            "com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedInstantApp = true;
                } catch (ClassNotFoundException e) {
                    cachedInstantApp = false;
                }
            }

        } else {
            return cachedInstantApp;
        }

        // The context is stored only after a lookup succeeds, which keeps it paired with its
        // result.
        appContext = applicationContext;
        return cachedInstantApp;
    }
}
