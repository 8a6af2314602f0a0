package garnelia.freesafev2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;
import garnelia.freesafev2.main.command_manager.CommandManagerFragment;

import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;
import co.lanterel.android.ionbmsmanager.IonWifiManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.BmsDevice;
import stubs.IonPlatform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: starts the ION platform replacement and the BMS device stand-in, signs in through
 * the app's own login screen and runs the main looper until what the user waits for is there.
 */
public abstract class AppTestSupport {
    /**
     * The account the platform accepts with this password; other passwords are refused, as
     * LoginActivityTest checks.
     */
    public static final String OPERATOR = "operator@company.example";
    public static final String OPERATOR_PASSWORD = "operator-pass";

    protected IonPlatform platform;
    protected BmsDevice device;

    @Before
    public void startStandIns() throws Exception {
        System.setProperty("java.vm.name", "Dalvik"); // as on Android: Retrofit answers on the main thread
        platform = IonPlatform.start();
        device = BmsDevice.demo().start();
    }

    @After
    public void stopStandIns() throws Exception {
        device.stop();
        platform.stop();
        // the next test is a new app process: its singletons and statics start over
        for (Class<?> manager : new Class<?>[]{IonBluetoothLeManager.class, IonWifiManager.class}) {
            // The field name must match the managers' singleton field; if it is renamed,
            // getDeclaredField throws and every test fails in teardown.
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Static fields outlive a test in the same JVM; without this a mode or configuration file
        // chosen in one test would show up in the next.
        CommandManagerFragment.actualMode = CommandManagerFragment.NO_MODE;
        CommandManagerFragment.confFile = "";
        BaseActivity.isBackPressed = false;
    }

    /** Runs the main looper's tasks, a few at a time, until the condition holds; fails after 30 s. */
    public static void runUntil(String what, BooleanSupplier condition) {
        // The condition is checked before any task runs, so one that already holds returns at
        // once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Twenty tasks, then a short sleep, so other threads have time to post their replies
            // to the main looper before the next check.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in on the launcher screen as the user would; returns the screen the app opens next. */
    public static Activity signIn(String user, String password, Class<? extends Activity> expected) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        // An array, as the lambda may only capture effectively final locals; it keeps the intent
        // found for the checks below.
        final Intent[] next = new Intent[1];
        // Each getNextStartedActivity call removes the intent it returns, so intents without a
        // component are dropped while waiting.
        runUntil("the screen after sign-in", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && next[0].getComponent() != null); // the permission request comes first
        assertTrue(next[0].getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** The main screen of a signed-in operator whose settings name this connection type and Bluetooth name. */
    public MainActivity openMainScreen(String connectionType, String bluetoothName) {
        // commit() writes at once, so the setting is there when the main screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("default_connection_type", connectionType).commit();
        // Zero marks the first-launch wizard as done, so sign-in opens MainActivity rather than
        // FirstLaunchActivity.
        PrefUtils.setFirstTimeApplicationLaunched(RuntimeEnvironment.getApplication(), 0);
        PrefUtils.setBluetoothName(RuntimeEnvironment.getApplication(), bluetoothName);
        return (MainActivity) signIn(OPERATOR, OPERATOR_PASSWORD, MainActivity.class);
    }
}
