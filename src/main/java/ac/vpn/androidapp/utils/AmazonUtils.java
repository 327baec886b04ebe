package ac.vpn.androidapp.utils;

import android.content.Context;

public final class AmazonUtils {

    private AmazonUtils() {
    }

    /** Fire TV devices declare this system feature. */
    public static boolean isAmazonFireTv(Context context) {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }
}
