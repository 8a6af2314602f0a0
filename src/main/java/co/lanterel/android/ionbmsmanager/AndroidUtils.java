/*
 * Reports whether the device runs at least Lollipop, Marshmallow or Nougat by negating a less-than
 * comparison of the SDK level.
 */
package co.lanterel.android.ionbmsmanager;

import android.os.Build;

class AndroidUtils {
    public static boolean isMarshmallowOrHigher() {
        return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    public static boolean isNougatOrHigher() {
        return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    public static  boolean isLollipopOrHigher() { return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP); }
}
