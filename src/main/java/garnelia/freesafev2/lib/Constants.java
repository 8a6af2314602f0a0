/*
 * A single shared formatter for date and time to the minute, using the device's default locale.
 */
package garnelia.freesafev2.lib;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
}
