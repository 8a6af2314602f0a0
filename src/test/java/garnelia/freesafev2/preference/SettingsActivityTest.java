/*
 * Tests that settings changed in SettingsActivity are read by the app and that the main screen
 * reconnects with them. The test opens the main screen over Bluetooth, opens settings with request
 * code 200, and takes the main activity through pause and stop as a covered activity would be. It
 * changes three list and three text preferences through their dialogs, checks each through
 * PrefUtils, then brings the main screen back with restart, the RESULT_CANCELED result and resume.
 * It expects the demo connection and the new temperature and power units.
 */
package garnelia.freesafev2.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;
import garnelia.freesafev2.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestSupport {

    /**
     * Set by the test before tap(), pick() or type() is called.
     */
    private PreferenceFragment settings;
    private ListView list;

    /** Taps the preference row of this key; returns the dialog it opens. */
    private AlertDialog tap(String key) {
        // Walks the adapter's items, not only the visible rows, and returns the latest dialog, on
        // the assumption that the click opened one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private void pick(String key, String value) {
        AlertDialog dialog = tap(key);
        ListPreference preference = (ListPreference) settings.findPreference(key);
        // The item is chosen by its visible entry; a label the preference does not list gives
        // index -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(preference.getEntries()).indexOf(value));
        dialog.dismiss(); // what the click posts to the dialog's window, which Robolectric does not run
        runUntil(key + " set", () -> value.equals(preference.getValue()));
    }

    private void type(String key, String value) {
        AlertDialog dialog = tap(key);
        EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
        // The text goes into the preference's own EditText, which the positive button then saves.
        preference.getEditText().setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(key + " set", () -> value.equals(preference.getText()));
    }

    @Test
    public void changedSettingsAreReadByTheAppAndTheConnectionRestarts() {
        MainActivity main = openMainScreen("Bluetooth", BmsDevice.DEMO_MAC);
        TextView soc = main.findViewById(R.id.textViewSoc);
        runUntil("the BMS's SOC", () -> "76".equals(soc.getText().toString()));

        main.findViewById(R.id.imageViewSettings).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, opened.requestCode);
        // The controller is read from the shadow's private field so that the test can drive the
        // main activity's lifecycle.
        ActivityController<?> mainController = ReflectionHelpers.getField(shadowOf(main), "controller");
        // The main activity is paused and stopped while settings is in front.
        mainController.pause().stop();

        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        settings = (PreferenceFragment) settingsActivity.getFragmentManager().findFragmentById(android.R.id.content);
        list = settings.getView().findViewById(android.R.id.list);
        pick("power_unit", "W");
        pick("temperature_unit", "°F");
        pick("default_connection_type", "Demo");
        type("bluetooth_name", BmsDevice.DEMO_NAME);
        type("wifi_ssid", "ION-AP");
        type("wifi_password", "ap-secret");
        assertEquals("W", PrefUtils.getPowerUnit(main));
        assertEquals("°F", PrefUtils.getTemperatureUnit(main));
        assertEquals("Demo", PrefUtils.getDefaultConnectionType(main));
        assertEquals(BmsDevice.DEMO_NAME, PrefUtils.getBluetoothName(main));
        assertEquals("ION-AP", PrefUtils.getWifiSsid(main));
        assertEquals("ap-secret", PrefUtils.getWifiPassword(main));

        // The order follows Android: the main activity restarts, receives its result, and only
        // then resumes.
        settingsActivity.onBackPressed();
        mainController.restart();
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        mainController.resume();
        TextView demo = main.findViewById(R.id.textViewDemo);
        // Both the Demo label and SOC 0 are needed, the latter differing from the Bluetooth BMS's
        // 76, so the old connection's reading cannot satisfy the wait.
        runUntil("the demo battery", () -> "Demo".equals(demo.getText().toString()) && "0".equals(soc.getText().toString()));
        assertEquals("°F", ((TextView) main.findViewById(R.id.textViewUnitTemp)).getText().toString());
        assertEquals("W", ((TextView) main.findViewById(R.id.textViewUnitPower)).getText().toString());
    }
}
