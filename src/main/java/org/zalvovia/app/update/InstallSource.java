/*
 * Sorts the app's installer package into Google Play, an Amazon installer or sideload, and treats
 * a failed lookup as a sideload.
 */
package org.zalvovia.app.update;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Which store, if any, installed this app.
 */
public enum InstallSource {
    PLAY,     // installed from Google Play
    AMAZON,   // installed from an Amazon installer
    SIDELOAD; // any other or unknown installer

    public static InstallSource detect(Context context) {
        String installer = installerPackage(context);
        if (installer == null) return SIDELOAD;
        // Play is matched by exact package name, while Amazon is matched by the "com.amazon."
        // prefix, so any Amazon-named installer counts.
        if ("com.android.vending".equals(installer)) return PLAY;
        if (installer.startsWith("com.amazon.")) return AMAZON;
        return SIDELOAD;
    }

    /**
     * The package that installed this app. On API 34+ falls back to the
     * initiating package when the installing one is missing; null if unknown.
     */
    static String installerPackage(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // API 30 and later read InstallSourceInfo; older versions use getInstallerPackageName,
            // which was deprecated in API 30.
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info =
                        pm.getInstallSourceInfo(context.getPackageName());
                String installer = info.getInstallingPackageName();
                if (installer == null && Build.VERSION.SDK_INT >= 34) {
                    installer = info.getInitiatingPackageName();
                }
                return installer;
            }
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (Throwable t) {
            return null;
        }
    }
}
