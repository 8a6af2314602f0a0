/*
 * Robolectric tests of the main screen's dashboard against the stub BMS device and platform from
 * AppTestSupport. The first test waits for the device's values to appear, then checks relay and
 * indicator colours, the realtime snapshot sent to the platform, the battery network display and
 * the warning icon. The second test sets power and temperature units in the default preferences
 * before opening the screen, and checks the converted values.
 */
package garnelia.freesafev2.main;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {
    @Test
    public void showsTheConnectedBatteryState() {
        MainActivity main = openMainScreen("Bluetooth", BmsDevice.DEMO_MAC);
        TextView soc = main.findViewById(R.id.textViewSoc);
        // Waits on the SOC only; the other fields are expected to be filled by the same record.
        runUntil("the BMS's SOC", () -> "76".equals(soc.getText().toString()));
        assertEquals("12.5", text(main, R.id.textViewPower));
        assertEquals("A", text(main, R.id.textViewUnitPower));
        assertEquals("97", text(main, R.id.textViewHealth));
        assertEquals("85", text(main, R.id.textViewBoost));
        assertEquals("26.4 V", text(main, R.id.textViewVolt));
        assertEquals("24.5", text(main, R.id.textViewTemp));
        assertEquals("°C", text(main, R.id.textViewUnitTemp));
        // discharge and charge relays closed, precharge open; cells balancing, fan off
        int discharge = ((TextView) main.findViewById(R.id.textViewDischarge)).getCurrentTextColor();
        assertEquals(discharge, ((TextView) main.findViewById(R.id.textViewCharge)).getCurrentTextColor());
        assertNotEquals(discharge, ((TextView) main.findViewById(R.id.textViewPrecharge)).getCurrentTextColor());
        // Balancing is on and the fan is off, so the two indicators differ in colour filter.
        assertNotEquals(((ImageView) main.findViewById(R.id.imageViewIndicatorBalance)).getColorFilter(),
                ((ImageView) main.findViewById(R.id.imageViewIndicatorAc)).getColorFilter());

        // the first record's snapshot reached the platform; the next ones wait for the 30 s timer
        runUntil("the realtime snapshot", () -> !platform.snapshots().isEmpty());
        JsonObject snapshot = platform.snapshots().get(0);
        assertEquals(BmsDevice.DEMO_MAC, snapshot.get("batteryId").getAsString());
        // The snapshot carries SOC in hundredths of a percent: 76 % is sent as 7600.
        assertEquals(7600, snapshot.get("soc").getAsInt());
        device.getState().soc = 61f;
        runUntil("the new SOC", () -> "61".equals(soc.getText().toString()));
        // The display already follows the device's new record, yet no second snapshot has gone
        // out.
        assertEquals(1, platform.snapshots().size());

        // the battery network display: the mean SOC of the network's two batteries
        main.findViewById(R.id.iv_batteryNetwork).performClick();
        assertTrue(ShadowToast.showedToast("Battery network display ON"));
        assertEquals("75", soc.getText().toString());

        // the short circuit error: the warnings icon leads to the Information tab
        ImageView warning = main.findViewById(R.id.imageViewWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        warning.performClick();
        assertEquals(1, main.mViewPager.getCurrentItem());
    }

    @Test
    public void showsPowerInWattsAndTemperatureInFahrenheit() {
        // commit() writes synchronously, so the screen reads both units when it opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("power_unit", "W").putString("temperature_unit", "°F").commit();
        MainActivity main = openMainScreen("Bluetooth", BmsDevice.DEMO_MAC);
        // 24.5 °C × 9/5 + 32 = 44.1 + 32 = 76.1 °F.
        runUntil("the temperature in °F", () -> "76.1".equals(text(main, R.id.textViewTemp)));
        assertEquals("°F", text(main, R.id.textViewUnitTemp));
        // -12.5 A at 26.415 V
        assertEquals("330", text(main, R.id.textViewPower));
        assertEquals("W", text(main, R.id.textViewUnitPower));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
