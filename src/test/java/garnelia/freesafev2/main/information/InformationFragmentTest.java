/*
 * Walks the battery information page, page 1 of the main screen, against the demo BMS over
 * Bluetooth. The test checks the cell, error, event and temperature lists, then the serial number
 * and equivalent cycle labels that change on each tap, the cell sort order that changes on each
 * long press, and the error tap that opens BmsErrorInformationActivity with the error index. List
 * rows are read through the adapter, and long presses call the list's listener directly.
 */
package garnelia.freesafev2.main.information;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import garnelia.freesafev2.AppTestSupport;
import garnelia.freesafev2.R;
import garnelia.freesafev2.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BmsDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationFragmentTest extends AppTestSupport {
    @Test
    public void showsTheBatteryInformation() {
        MainActivity main = openMainScreen("Bluetooth", BmsDevice.DEMO_MAC);
        main.mViewPager.setCurrentItem(1);
        ListView cells = main.findViewById(R.id.listViewCells);
        // 8 cells, with the first showing 3301 mV, the demo's first cell voltage.
        runUntil("the cells", () -> cells.getAdapter().getCount() == 8 && "3301".equals(row(cells, 0, R.id.textViewCellValue)));
        assertEquals("(1) Cell 1", row(cells, 0, R.id.textViewCellTitle));

        // errors and events named from the platform's maps
        ListView errors = main.findViewById(R.id.listViewErrors);
        // Error names come from the platform's map, so the wait covers its arrival; the demo sets
        // only error 4, shown as "Error", while error 0 stays "Clear".
        runUntil("the error names", () -> "Short circuit".equals(row(errors, 4, R.id.textViewErrorTitle)));
        assertEquals("Error", row(errors, 4, R.id.textViewErrorValue));
        assertEquals("Clear", row(errors, 0, R.id.textViewErrorValue));
        ListView events = main.findViewById(R.id.listViewEvents);
        // Event 1 is 1 in the demo state, so it shows ON.
        assertEquals("Discharge relay closed", row(events, 1, R.id.textViewEventTitle));
        assertEquals("ON", row(events, 1, R.id.textViewEventValue));

        // a long press on the second sensor makes it the one the dashboard shows
        ListView temperatures = main.findViewById(R.id.listViewTemperatures);
        // "  >  " marks the sensor the dashboard shows, which is the first one at the start.
        assertEquals("  >  (1) BMS External 1", row(temperatures, 0, R.id.textViewCellTitle));
        longPress(temperatures, 1);
        // 25.1 is the demo's second temperature.
        runUntil("the second sensor on the dashboard", () -> "25.1".equals(text(main, R.id.textViewTemp)));
        assertEquals("  >  (1) BMS External 2", row(temperatures, 1, R.id.textViewCellTitle));

        // serial number cycling: battery SN, BLE name, BMS SN, MAC
        TextView serialNumber = main.findViewById(R.id.textViewSerialNumber);
        // Four taps go round the four values, and a fifth shows the battery SN again.
        String[] shown = {"SN-0001", BmsDevice.DEMO_NAME, "BMS-0001", BmsDevice.DEMO_MAC, "SN-0001"};
        String[] titles = {"Battery SN", "BLE name", "BMS SN", "MAC address", "Battery SN"};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], serialNumber.getText().toString());
            assertEquals(titles[i], text(main, R.id.textViewSerialNumberTitle));
            serialNumber.performClick();
        }

        // equivalent cycles / distance
        TextView eqCycle = main.findViewById(R.id.textViewEqCycle);
        assertEquals("123.50", eqCycle.getText().toString());
        eqCycle.performClick();
        // 1520 m of distance shows as 1.52 km.
        assertEquals("1.52", eqCycle.getText().toString());
        assertEquals("Distance travelled (km)", text(main, R.id.textViewEqCycleTitle));

        // a long press on the cells sorts them: highest first, lowest first, then by index
        String[] firstCell = {"3310", "3296", "3301"};
        for (String voltage : firstCell) {
            longPress(cells, 0);
            runUntil("cell " + voltage + " first", () -> voltage.equals(row(cells, 0, R.id.textViewCellValue)));
        }

        // a tap on an error opens its description
        errors.performItemClick(errors.getAdapter().getView(4, null, errors), 4, 4);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BmsErrorInformationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("EXTRA_BMS_ERROR_INDEX", -1));
    }

    // The text a row of the list shows
    private static String row(ListView list, int position, int id) {
        // A new view is built from the adapter on each call instead of a laid-out child being
        // read, so any position can be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void longPress(ListView list, int position) {
        // The listener is called directly with the row's view and the position as its id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
