/*
 * Robolectric tests for the first-launch wizard, reached by signing in as the operator. Pages are
 * changed from code and the main looper is idled, so that the work a page switch posts runs before
 * the preferences and the dialog are checked.
 */
package garnelia.freesafev2.first_launch;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchActivityTest extends AppTestSupport {

    /**
     * The cast fails if signing in leads to any screen other than the wizard.
     */
    private FirstLaunchActivity wizard() {
        return (FirstLaunchActivity) signIn(OPERATOR, OPERATOR_PASSWORD, FirstLaunchActivity.class);
    }

    /**
     * Idling runs the work the page switch posted, such as saving the previous page's fields or
     * showing a dialog.
     */
    private static void goToPage(FirstLaunchActivity wizard, int page) {
        wizard.mViewPager.setCurrentItem(page);
        shadowOf(wizard.getMainLooper()).idle();
    }

    @Test
    public void choicesAreKeptAndFinishOpensTheMainScreen() {
        FirstLaunchActivity wizard = wizard();
        assertEquals(4, wizard.mViewPager.getAdapter().getCount());

        goToPage(wizard, 1);
        // On the connection page the Wi-Fi choice is hidden, Bluetooth is preselected, and tapping
        // Demo stores Demo as the default.
        assertEquals(View.GONE, wizard.findViewById(R.id.textViewWifi).getVisibility());
        assertEquals("Bluetooth", PrefUtils.getDefaultConnectionType(wizard));
        wizard.findViewById(R.id.textViewDemo).performClick();
        assertEquals("Demo", PrefUtils.getDefaultConnectionType(wizard));

        goToPage(wizard, 2);
        ((EditText) wizard.findViewById(R.id.editTextBluetoothName)).setText(BmsDevice.DEMO_NAME);
        ((EditText) wizard.findViewById(R.id.editTextWifiSSID)).setText("ION-AP");
        // Both names are filled before the last page, so no warning appears, and the typed values
        // are already saved.
        goToPage(wizard, 3);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(BmsDevice.DEMO_NAME, PrefUtils.getBluetoothName(wizard));
        assertEquals("ION-AP", PrefUtils.getWifiSsid(wizard));

        wizard.findViewById(R.id.buttonFinish).performClick();
        // Finish clears the first-launch flag to 0, starts the main screen and closes the wizard.
        assertEquals(0, PrefUtils.getFirstTimeApplicationLaunched(wizard));
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void noDeviceNamedWarnsOnTheLastPageAndNoGoesBack() {
        FirstLaunchActivity wizard = wizard();
        // Jumping to the last page with no Bluetooth name set raises the warning dialog.
        goToPage(wizard, 3);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("No Bluetooth device selected", ((TextView) warning.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) warning).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling applies the dismissal and the page change that the No button triggered, which
        // returns the wizard to page 2.
        shadowOf(wizard.getMainLooper()).idle();
        assertFalse(warning.isShowing());
        assertEquals(2, wizard.mViewPager.getCurrentItem());
    }
}
