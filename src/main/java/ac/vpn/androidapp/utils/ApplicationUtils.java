/*
 * Asks the package manager for the app's own package info and returns its version code.
 */
package ac.vpn.androidapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    /** The installed version code, the one CommonUtilities.recordVersion records; -1 if unknown. */
    public static int getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed lookup is printed and reported as -1 rather than thrown.
            return -1;
        }
    }
}
