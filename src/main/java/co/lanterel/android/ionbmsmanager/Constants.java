/*
 * Holds shared constants: communication type codes, a reader revision string, a default value, and
 * Edison URLs taken from BuildConfig when compiled.
 */
package co.lanterel.android.ionbmsmanager;

public class Constants {
    public static final int COMMUNICATION_TYPE_WIFI = 0;
    public static final int COMMUNICATION_TYPE_BLUETOOTH = 1;
    public static final String EDISON_BASE_URL = BuildConfig.EDISON_BASE_URL;
    public static final String READER_REVISION = "0.2.0";
    public static final String EDISON_URL_IMAGE = BuildConfig.EDISON_BASE_URL + "/uploads/pictures/";
    public final static int DEFAULT_VALUE = 0;
}
