/*
 * Shared AppCompat base for app screens, with one static back-press flag for the whole process.
 */
package garnelia.freesafev2;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public static boolean isBackPressed = false;
}
