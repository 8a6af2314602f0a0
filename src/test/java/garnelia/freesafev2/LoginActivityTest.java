/*
 * Runs the login screen through Robolectric on top of AppTestSupport, which starts IonPlatform and
 * BmsDevice before each test and resets shared statics after it. Each test launches LoginActivity
 * from the package's launcher intent, fills both fields and clicks the login button. It then runs
 * the main looper until the expected next screen or toast appears. Results come from the platform
 * asynchronously, so every check waits through runUntil rather than reading them at once.
 */
package garnelia.freesafev2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import garnelia.freesafev2.first_launch.FirstLaunchActivity;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;

import co.lanterel.android.ionbmsmanager.IonApiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    /** The launcher screen of the manifest, as the home screen starts it. */
    private static LoginActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Builds the activity from the manifest's launcher intent, after checking that it names
        // LoginActivity, rather than building the class directly.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static void login(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        // The click only starts sign-in; its result arrives later through the main looper.
        login.findViewById(R.id.bt_login).performClick();
    }

    /**
     * Reads started intents until it finds one naming a component, skipping ones without it such
     * as the permission request. Each intent read is consumed, so a later call will not see it
     * again. Returns null once the queue is empty.
     */
    private static String nextScreen(Activity login) {
        Intent next;
        while ((next = shadowOf(login).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    /**
     * Waits for the toast, then checks that the button is back, the progress bar is hidden and no
     * screen was started.
     */
    private static void assertToastAndLoginButtonBack(Activity login, String toast) {
        runUntil("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.pb_login).getVisibility());
        assertNull(nextScreen(login));
    }

    @Test
    public void operatorSignsInToTheWizardOnFirstRunThenToTheMainScreen() {
        LoginActivity login = launch();
        // On a first launch with nothing granted, the request must include at least these three
        // permissions.
        assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.CAMERA)));
        login(login, OPERATOR, OPERATOR_PASSWORD);
        // The first successful sign-in opens the first-launch wizard and caches the user returned
        // by the platform.
        runUntil("the first-launch wizard", () -> FirstLaunchActivity.class.getName().equals(nextScreen(login)));
        assertEquals("Client Company", IonApiUtils.getCachedUser(login).getPerson().getCompany().getName());

        // Setting the first-launch value to 0 makes the next sign-in go to the main screen instead
        // of the wizard.
        PrefUtils.setFirstTimeApplicationLaunched(login, 0); // the wizard is done
        LoginActivity again = launch();
        // The new login screen starts with the last signed-in email already filled in.
        assertEquals(OPERATOR, ((EditText) again.findViewById(R.id.et_username)).getText().toString());
        login(again, OPERATOR, OPERATOR_PASSWORD);
        runUntil("the main screen", () -> MainActivity.class.getName().equals(nextScreen(again)));
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // With these four granted up front, launching requests no permission at all.
        assertNull(shadowOf(launch()).getLastRequestedPermission());
    }

    @Test
    public void anEmptyFieldIsRefused() {
        LoginActivity login = launch();
        // An empty password must be refused with a toast, and no next screen starts.
        login(login, OPERATOR, "");
        assertToastAndLoginButtonBack(login, "Please enter your email and password");
    }

    @Test
    public void aWrongPasswordIsRefusedByThePlatform() {
        LoginActivity login = launch();
        login(login, OPERATOR, "wrong-pass");
        assertToastAndLoginButtonBack(login, "Authentication failed: check your email and password");
        // A failed sign-in leaves no user cached.
        assertNull(IonApiUtils.getCachedUser(login));
    }

    @Test
    public void anUnreachableServerIsToldToTheUser() {
        // The platform is stopped before launch, so the sign-in request cannot reach any server.
        platform.stop();
        LoginActivity login = launch();
        login(login, OPERATOR, OPERATOR_PASSWORD);
        assertToastAndLoginButtonBack(login, "The server cannot be reached");
    }

    @Test
    public void forgotPasswordPointsToTheCompanyAdmin() {
        LoginActivity login = launch();
        login.findViewById(R.id.tv_forgotPassword).performClick();
        // The link only shows this toast; the test does not look for a started screen.
        assertTrue(ShadowToast.showedToast("This feature is not available for now. Please contact your company admin to reset your password."));
    }
}
