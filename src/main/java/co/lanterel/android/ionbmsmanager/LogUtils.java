package co.lanterel.android.ionbmsmanager;

/**
 * Utility class for logging. Everything is no-op'd out.
 */
class LogUtils {
    /**
     * Callers still build their message strings even though nothing is written.
     */
    public static void logD(String TAG, String message) {
    }

    public static void logI(String TAG, String message) {
    }

    public static void logE(String TAG, String message) {
    }

    public static void logW(String TAG, String message) {
    }
}
